/*
 * Periodically sends a $0902 message of type 9 with empty content to the inhe-ami-tp tag of
 * ws_node. A configured cycle in seconds throttles the sends, and setting getvendcmd.active to 0
 * switches them off. FLastScan holds the time of the last send. init backdates it by one cycle, so
 * the first check after startup finds a send already due.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.dao.SysEventTypeMapper;
import com.syviren.ctr.service.ICheck;
import com.syviren.utils.CodeUtil;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;

@Service
public class CheckVendCmd implements ICheck, ApplicationRunner {
    private final Logger logger = LoggerFactory.getLogger(CheckVendCmd.class);
    /**
     * With no properties set, sending is active and the cycle is 10 seconds.
     */
    @Value("${getvendcmd.active:1}")
    private Short FActive;
    @Value("${getvendcmd.cycle:10}")
    private Short FCycle;
    @Value("${spring.application.name}")
    private String name;
    @Autowired
    ProducerNode producerNode;
    @Autowired
    SysEventTypeMapper sysEventTypeMapper;
    /**
     * Null until init runs; check calls init itself when it finds null.
     */
    private Date FLastScan;
    public synchronized void check() {
        try {
            if (FLastScan == null) {
                init();
            }
            // The inactive case returns before sending, but only after FLastScan has been set.
            if (FActive == 0) {
                return;
            }
            Calendar execTime = Calendar.getInstance();
            execTime.setTime(FLastScan);
            execTime.add(Calendar.SECOND, FCycle);
            Date currTime = new Date();
            // The check uses a strict before, e.g. a last scan at 12:00:00 with cycle 10 sends on
            // the first check later than 12:00:10.
            if (execTime.getTime().before(currTime)) {
            	JSONObject root = new JSONObject();
            	JSONObject content = new JSONObject();
            	root.put("cmd", "$0902");
            	root.put("type", "9");
            	root.put("content", content);
            	root.put("timestamp", System.currentTimeMillis());
            	root.put("source", "inhe-ami-ctr");
            	root.put("sign", DigestUtils.md5Hex(root.toString()));
            	Message msg_obj = new Message("ws_node","inhe-ami-tp", CodeUtil.getMqCode(), root.toString().getBytes());
                
            	// The send result is not checked; if send throws, FLastScan is left unchanged, so
            	// the next check tries again.
            	producerNode.send(msg_obj);
                // Uses the time read before building the message, so the next send falls due cycle
                // seconds after it.
                FLastScan = currTime;
            }

        }
        catch (Exception e) {
            logger.error("ctr check vend cmd error.", e);
        }
    }
    @Override
    public void run(ApplicationArguments args) throws Exception {
        init();
    }
    /**
     * E.g. called at 12:00:00 with cycle 10, FLastScan becomes 11:59:50, so the first check after
     * that is already due.
     */
    public void init(){
        Calendar execTime = Calendar.getInstance();
        execTime.add(Calendar.SECOND, - FCycle);
        FLastScan = execTime.getTime();
    }
}

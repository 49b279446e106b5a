/*
 * Keeps periodic sync tasks in memory, keyed by task code, and on each scan sends a "$0103" create
 * message over RocketMQ for every task whose next run time has passed. After a send returns
 * SEND_OK, finishEx advances the task's cycle count and next time and writes the task back. At
 * startup run calls init, which calls the mapper's initExecuting and then streams the
 * selectExecuting rows into the map. check is synchronized so scans never overlap. operation sends
 * a one-off $0103 message built from caller parameters and does not read or change the map.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.dao.AmrSyncMapper;
import com.syviren.ctr.service.ICheck;
import com.syviren.model.AmrSync;
import com.syviren.utils.CodeUtil;
import com.syviren.utils.DateUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;

@Service
public class CheckSyncTime implements ICheck, ApplicationRunner {
    private final static Logger logger = LoggerFactory.getLogger(CheckSyncTime.class);
    /**
     * Shared task state: init fills it, while check and finishEx change the stored objects in
     * place, so a scan sees the flags and times the previous scan left.
     */
    private final ConcurrentHashMap<String, AmrSync> taskList = new ConcurrentHashMap<String, AmrSync>();

    @Autowired
    AmrSyncMapper amrSyncMapper;
    @Autowired
    ProducerNode producerNode;
    @Autowired
    SqlSessionTemplate template;

    @Override
    public void init(){
        // Clearing first makes init reload the map rather than merge into what an earlier call
        // left behind.
        taskList.clear();
        // The mapper's initExecuting update runs before the rows are read, so the select below
        // sees its result.
        amrSyncMapper.initExecuting();
        // A ResultHandler receives each row in turn instead of a full list; the statement id
        // string must match the mapper namespace and select id exactly.
        template.select("com.syviren.ctr.dao.AmrSyncMapper.selectExecuting", new ResultHandler() {
            public void handleResult(ResultContext context) {
                try {
                    AmrSync amrSync = (AmrSync) context.getResultObject();
                    // If two rows share a code, the first one read stays in the map.
                    taskList.putIfAbsent(amrSync.getCode(), amrSync);
                }catch (Exception e){
                    // Catching inside the handler means a bad row is logged and loading goes on
                    // with the next row.
                    logger.error("ctr init sync task error.", e);
                }
            }
        });
    }

    @Override
    public void operation(JSONObject params) throws Exception{
        //send sync async message
        JSONObject taskJson = new JSONObject();
        taskJson.put("code", params.getString("code"));
        taskJson.put("dev", params.getString("dev"));

        JSONObject rootJson = new JSONObject();
        // operation takes the message type from the caller, while check always sends type "0".
        rootJson.put("cmd", "$0103");
        rootJson.put("type", params.getString("type"));
        rootJson.put("content", taskJson);
        rootJson.put("timestamp", System.currentTimeMillis());
        // The MD5 hex is taken over the JSON text as it stands here, with cmd, type, content and
        // timestamp but no sign field.
        rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));

        // RocketMQ Message arguments are topic, tag, key and body; getBytes() encodes the JSON
        // with the platform default charset.
        Message msg_obj = new Message("ws_node", "inhe-ami-control", CodeUtil.getMqCode(), rootJson.toString().getBytes());
        // A send failure is thrown to the caller; a non-OK status is only left unlogged.
        SendResult result = producerNode.send(msg_obj);
        if (result.getSendStatus().equals(SendStatus.SEND_OK)){
            logger.info("ctr->control-0103 success. " +rootJson.toString());
        }
    }

    @Override
    public synchronized void check() {
        Iterator<Map.Entry<String, AmrSync>> entrys = taskList.entrySet().iterator();
        while (entrys.hasNext()){
            // The try sits inside the loop so a failing task is logged and the scan moves on to
            // the next entry.
            try{
                Map.Entry<String, AmrSync> entry = entrys.next();
                AmrSync amrSync = entry.getValue();
                // A task is due when its flag is "N" and its next time is at or before now: next
                // time 10:00:00 and a scan at 10:00:05 sends it. A null next time throws and that
                // task is skipped by the catch below.
                if ("N".equals(amrSync.getIsExecing()) && amrSync.getNextTime().getTime() <= (new Date()).getTime()){
                    //1.create the task
                    amrSync.setIsExecing("Y");

                    //2.create the task message
                    JSONObject taskJson = new JSONObject();
                    //task info
                    taskJson.put("code", amrSync.getCode());
                    taskJson.put("dev_type", amrSync.getDeviceType());
                    taskJson.put("try_times", amrSync.getTryTimes());
                    taskJson.put("try_cycle", amrSync.getTryCycle());
                    taskJson.put("cycle_times", amrSync.getCycleTimes());
                    taskJson.put("tolerance", amrSync.getTolerance());
                    taskJson.put("cycle", amrSync.getCycle());
                    taskJson.put("cycle_type", amrSync.getCycleType());
                    //user's info
                    taskJson.put("operator", amrSync.getCoperator());
                    taskJson.put("ip", amrSync.getIp());
                    taskJson.put("mac", amrSync.getMac());

                    JSONObject rootJson = new JSONObject();
                    rootJson.put("cmd", "$0103");
                    // Scheduled runs always use type "0".
                    rootJson.put("type", "0");
                    rootJson.put("content", taskJson);
                    rootJson.put("timestamp", System.currentTimeMillis());
                    rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));

                    //3.send the task
                    Message msg_obj = new Message("ws_node", "inhe-ami-control", CodeUtil.getMqCode(), rootJson.toString().getBytes());
                    SendResult result;
                    try {
                        result = producerNode.send(msg_obj);
                    } catch (Exception e) {
                        amrSync.setIsExecing("N");// not sent: the next scan sends it again
                        throw e;
                    }
                    if (result.getSendStatus().equals(SendStatus.SEND_OK)){
                        logger.info("ctr->control-0103 success. " +rootJson.toString());

                        //4.update task status
                        finishEx(rootJson);
                    }
                }
            }catch (Exception e){
                logger.error("ctr check sync task error.", e);
            }
        }
    }

    /**
     * Looks the task up again by the code carried in the message content and throws if the map has
     * no entry for it. It then counts the run, computes the next time and sets the flag back to
     * "N" so a later scan can pick the task up again.
     */
    private void finishEx(JSONObject root){
        //1.update executing execute count
        JSONObject content = root.getJSONObject("content");
        AmrSync amrSync = taskList.get(content.getString("code"));
        if (amrSync == null) {
            throw new InheExceptionBase(-100000, "can not find read task.");
        }

        // The count is a short, so it wraps: 32767 + 1 is stored as -32768.
        amrSync.setCycleTimes((short)(amrSync.getCycleTimes() + 1));

        //2.update executing task execute next time
        Date nextTime = null;
        if (amrSync.getCycle() > 0) {
            // The next time is computed from the task's start time, cycle and cycle type. A cycle
            // type that is not a number makes parseInt throw NumberFormatException.
            nextTime = DateUtil.getNextTime(amrSync.getStartTime(), amrSync.getCycle(), Integer.parseInt(amrSync.getCycleType()));
        } else {
            throw new InheExceptionBase(-100000, "read task cycle error.");
        }

        amrSync.setNextTime(nextTime);
        amrSync.setIsExecing("N");

        amrSyncMapper.updateByPrimaryKeySelective(amrSync);
    }

    /**
     * Spring Boot calls this once after the context has started, so tasks are loaded before any
     * scan.
     */
    public void run(ApplicationArguments args) throws Exception {
        init();
    }
}

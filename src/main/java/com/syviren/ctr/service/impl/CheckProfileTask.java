/*
 * Keeps an in-memory map of profile tasks keyed by code and turns their state into signed $0107
 * messages sent to the "ws_node" RocketMQ topic with tag "inhe-ami-control". At startup Spring
 * Boot calls run, which calls init to fill the map from the selectExecuting query. Each check call
 * then sends a type "0" start message for every cached task whose executing flag is "0", and marks
 * that task "1" in the database and in memory. finish takes a message whose content holds a code,
 * drops that task from the map and stores status "6". operation sends a $0107 message built from
 * caller parameters and leaves the map alone. Only check is synchronized, so the concurrent map is
 * the state shared across these calls.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.dao.AmrProfileTaskMapper;
import com.syviren.ctr.service.ICheck;
import com.syviren.model.AmrProfileTask;
import com.syviren.utils.CodeUtil;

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
public class CheckProfileTask implements ICheck, ApplicationRunner {
    private final Logger logger = LoggerFactory.getLogger(CheckProfileTask.class);
    /**
     * Cached tasks keyed by task code. init fills it, check reads and flags it, and finish and
     * init's status "5" branch remove entries one by one. A ConcurrentHashMap lets check iterate
     * while the other methods change it, without a ConcurrentModificationException.
     */
    private final ConcurrentHashMap<String,AmrProfileTask> taskList = new ConcurrentHashMap<>();

    @Autowired
    ProducerNode producerNode;
    @Autowired
    AmrProfileTaskMapper amrProfileTaskMapper;
    @Autowired
    SqlSessionTemplate template;

    @Override
    public void init() {

        amrProfileTaskMapper.initExecuting();

        // Rows come through the handler one at a time rather than as a list. A failure on one row
        // is caught and logged inside the handler, and the next row is still handled.
        template.select("com.syviren.ctr.dao.AmrProfileTaskMapper.selectExecuting", new ResultHandler<Object>() {
            @Override
            public void handleResult(ResultContext<?> resultContext) {
                try {
                    AmrProfileTask amrProfileTask = (AmrProfileTask) resultContext.getResultObject();
                    // A status "3" row is cached only if its code is new. A status "5" row acts
                    // only when its code is already cached, either from an earlier row in the same
                    // result set or from an earlier init call, because the map is not cleared
                    // here. Rows with any other status are ignored.
                    if(!taskList.containsKey(amrProfileTask.getCode()) && "3".equals(amrProfileTask.getStatus())){
                        taskList.putIfAbsent(amrProfileTask.getCode(),amrProfileTask);
                    }else if (taskList.containsKey(amrProfileTask.getCode()) && "5".equals(amrProfileTask.getStatus())){
                        taskList.remove(amrProfileTask.getCode());

                        JSONObject taskJson = new JSONObject();
                        taskJson.put("code",amrProfileTask.getCode());

                        JSONObject rootJson = new JSONObject();
                        // A status "5" task gets a type "1" message carrying only its code, sent
                        // after the task leaves the map.
                        rootJson.put("cmd","$0107");
                        rootJson.put("type","1");
                        rootJson.put("content",taskJson);
                        rootJson.put("timestamp",System.currentTimeMillis());
                        // The sign is the MD5 hex of the JSON text as it stands before the sign
                        // key is added, so it covers cmd, type, content and timestamp.
                        rootJson.put("sign",DigestUtils.md5Hex(rootJson.toString()));
                        // RocketMQ message with topic "ws_node", tag "inhe-ami-control", a key
                        // from CodeUtil.getMqCode and a body of the JSON text encoded in the
                        // platform default charset.
                        Message msg_obj = new Message("ws_node",
                                "inhe-ami-control",
                                CodeUtil.getMqCode(),
                                rootJson.toString().getBytes());
                        SendResult result = producerNode.send(msg_obj);

                        // Only a SEND_OK result is logged. Other statuses pass with no log and no
                        // exception.
                        if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
                            logger.info("ctr->control-0107 success. " + rootJson.toString());
                        }
                    }
                }catch (Exception e){
                    logger.error("ctr init profile task error.",e);
                }
            }
        });
    }

    /**
     * Sends a $0107 message whose type comes from params and whose content holds the given code
     * and dev. The map is not touched, and any exception from building or sending goes to the
     * caller.
     */
    @Override
    public void operation(JSONObject params) throws Exception {
        JSONObject taskJson = new JSONObject();
        taskJson.put("code",params.getString("code"));
        taskJson.put("dev",params.getString("dev"));

        JSONObject rootJson = new JSONObject();
        rootJson.put("cmd","$0107");
        rootJson.put("type",params.getString("type"));
        rootJson.put("content",taskJson);
        rootJson.put("timestamp",System.currentTimeMillis());
        rootJson.put("sign",DigestUtils.md5Hex(rootJson.toString()));
        Message msg_obj = new Message("ws_node",
                "inhe-ami-control",
                CodeUtil.getMqCode(),
                rootJson.toString().getBytes());
        SendResult result = producerNode.send(msg_obj);

        if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
            logger.info("ctr->control-0107 success. " + rootJson.toString());
        }
    }

    /**
     * Starts each cached task whose executing flag is "0". Each entry has its own try, so a
     * failure on one is logged and the loop moves on. Because the method is synchronized, a second
     * check call waits and then sees flag "1", so it does not start the same task again.
     */
    @Override
    public synchronized void check() {
        Iterator<Map.Entry<String, AmrProfileTask>> it = taskList.entrySet().iterator();
        while (it.hasNext()){
            try {
                Map.Entry<String, AmrProfileTask> entry = it.next();
                AmrProfileTask amrProfileTask = entry.getValue();
                if(!"0".equals(amrProfileTask.getExecingFlag()))
                    continue;

                // The database is written from a new object with only the code, flag "1" and start
                // time set, not from the cached task.
                AmrProfileTask amrProfileTask1 = new AmrProfileTask();
                amrProfileTask1.setCode(amrProfileTask.getCode());
                amrProfileTask1.setExecingFlag("1");
                amrProfileTask1.setStartTime(new Date());
                amrProfileTaskMapper.updateByPrimaryKeySelective(amrProfileTask1);
                // The cached flag changes only after the database update returns, so a failed
                // update leaves it "0" and the task is tried again on the next check. Once the
                // flag is set, a later failure in this iteration leaves it "1", and check does not
                // send the task again.
                amrProfileTask.setExecingFlag("1");

                JSONObject taskJson = new JSONObject();
                taskJson.put("code",amrProfileTask.getCode());
                taskJson.put("pcode",amrProfileTask.getProfileCode());
                taskJson.put("pver",amrProfileTask.getProfileVersion());
                taskJson.put("try_cycle",amrProfileTask.getTryCycle());
                taskJson.put("try_times",amrProfileTask.getTryTimes());
                taskJson.put("operator",amrProfileTask.getCoperator());
                taskJson.put("ip",amrProfileTask.getIp());
                taskJson.put("mac",amrProfileTask.getMac());


                JSONObject rootJson = new JSONObject();
                rootJson.put("cmd","$0107");
                // Type "0" here, unlike type "1" in init, and the content carries the full task
                // details.
                rootJson.put("type","0");
                rootJson.put("content",taskJson);
                rootJson.put("timestamp",System.currentTimeMillis());
                rootJson.put("sign",DigestUtils.md5Hex(rootJson.toString()));
                Message msg_obj = new Message("ws_node",
                        "inhe-ami-control",
                        CodeUtil.getMqCode(),
                        rootJson.toString().getBytes());
                SendResult result = producerNode.send(msg_obj);

                if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
                    logger.info("ctr->control-0107 success. " + rootJson.toString());
                }
            }catch (Exception e){
                logger.error("ctr check profile task error.",e);
            }
        }
    }

    /**
     * Ends the task named by content.code. An unknown code throws InheExceptionBase with -100000.
     * Otherwise the task leaves the map before the database gets flag "0" and status "6", so if
     * that update throws, the entry is already gone.
     */
    @Override
    public void finish(JSONObject root) {
        JSONObject content = root.getJSONObject("content");
        AmrProfileTask amrProfileTask = taskList.get(content.getString("code"));
        if(amrProfileTask == null)
            throw new InheExceptionBase(-100000,"can not find task.");

        AmrProfileTask amrProfileTask1 = new AmrProfileTask();
        amrProfileTask1.setCode(amrProfileTask.getCode());
        amrProfileTask1.setExecingFlag("0");
        amrProfileTask1.setStatus("6");
        taskList.remove(amrProfileTask.getCode());

        amrProfileTaskMapper.updateByPrimaryKeySelective(amrProfileTask1);
    }

    /**
     * Spring Boot calls this once after the context has started, so the map is loaded only through
     * this call.
     */
    @Override
    public void run(ApplicationArguments applicationArguments) throws Exception {
        init();
    }
}

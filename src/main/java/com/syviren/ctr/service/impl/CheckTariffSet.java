/*
 * Tracks tariff-setting tasks in memory, keyed by code, and sends "$0108" messages over RocketMQ.
 * Each scan sends a create message (type "0") for idle tasks whose execution time has come. init
 * sends a cancel message (type "1") for known tasks that the database now shows with status "5".
 * finish handles a reply: it sets the task's status to "6", drops it from the map and persists it.
 * run calls init at startup, and check is synchronized so scans never overlap.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.dao.AmrTariffTaskMapper;
import com.syviren.ctr.service.ICheck;
import com.syviren.model.AmrTariffTask;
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
public class CheckTariffSet implements ICheck, ApplicationRunner {
    private final static Logger logger = LoggerFactory.getLogger(CheckTariffSet.class);
    /**
     * Unlike the sync task map, this one is never cleared by init. An entry added by one init call
     * is still there for a later call to remove and cancel.
     */
    private final ConcurrentHashMap<String, AmrTariffTask> taskList = new ConcurrentHashMap<String, AmrTariffTask>();

    @Autowired
    ProducerNode producerNode;
    @Autowired
    AmrTariffTaskMapper amrTariffTaskMapper;
    @Autowired
    SqlSessionTemplate template;

    @Override
    public void init(){
        // The mapper's initExecuting update runs before the rows are read, so the select below
        // sees its result.
        amrTariffTaskMapper.initExecuting();
        template.select("com.syviren.ctr.dao.AmrTariffTaskMapper.selectExecuting", new ResultHandler() {
            public void handleResult(ResultContext context) {
                try {
                    AmrTariffTask amrTariffTask = (AmrTariffTask) context.getResultObject();
                    //原来没有，而且状态是待下发
                    if (!taskList.containsKey(amrTariffTask.getCode()) && "3".equals(amrTariffTask.getStatus())) {
                        taskList.putIfAbsent(amrTariffTask.getCode(), amrTariffTask);
                    } else if (taskList.containsKey(amrTariffTask.getCode()) && "5".equals(amrTariffTask.getStatus())){//原来有，而且状态是下发失败,下发取消费率抄表
                        // The entry is removed before the cancel is sent, so a failed send still
                        // leaves it out of the map; the error is logged by the catch below.
                        taskList.remove(amrTariffTask.getCode());

                        //send sync async message
                        JSONObject taskJson = new JSONObject();
                        taskJson.put("code", amrTariffTask.getCode());

                        JSONObject rootJson = new JSONObject();
                        rootJson.put("cmd", "$0108");
                        // Type "1" is used only in this branch; scheduled sends in check use "0".
                        rootJson.put("type", "1");
                        rootJson.put("content", taskJson);
                        rootJson.put("timestamp", System.currentTimeMillis());
                        rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));

                        Message msg_obj = new Message("ws_node", "inhe-ami-control", CodeUtil.getMqCode(), rootJson.toString().getBytes());
                        SendResult result = producerNode.send(msg_obj);
                        if (result.getSendStatus().equals(SendStatus.SEND_OK)){
                            logger.info("ctr->control-0108 success. " +rootJson.toString());
                        }
                    }
                }catch (Exception e){
                    logger.error("ctr init tariffset task error.", e);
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
        rootJson.put("cmd", "$0108");
        // As in the sync service, the caller chooses the type, and a send failure is thrown to the
        // caller.
        rootJson.put("type", params.getString("type"));
        rootJson.put("content", taskJson);
        rootJson.put("timestamp", System.currentTimeMillis());
        rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));

        Message msg_obj = new Message("ws_node", "inhe-ami-control", CodeUtil.getMqCode(), rootJson.toString().getBytes());
        SendResult result = producerNode.send(msg_obj);
        if (result.getSendStatus().equals(SendStatus.SEND_OK)){
            logger.info("ctr->control-0108 success. " +rootJson.toString());
        }
    }

    @Override
    public synchronized void check() {
        Iterator<Map.Entry<String, AmrTariffTask>> entrys = taskList.entrySet().iterator();
        while (entrys.hasNext()){
            try{
                Map.Entry<String, AmrTariffTask> entry = entrys.next();
                AmrTariffTask amrTariffTask = entry.getValue();

                //1.build the amr task (exec type 1 waits until its exec time)
                if ("0".equals(amrTariffTask.getExecingFlag()) && !(amrTariffTask.getExecType().equals("1") && amrTariffTask.getExecTime().getTime() > (new Date()).getTime())){
                    amrTariffTask.setExecingFlag("1");
                    // Here the executing flag is written to the database before the message is
                    // sent.
                    amrTariffTaskMapper.updateByPrimaryKeySelective(amrTariffTask);

                    JSONObject taskJson = new JSONObject();
                    //task info
                    taskJson.put("code", amrTariffTask.getCode());
                    taskJson.put("tcode", amrTariffTask.getTariffCode());
                    taskJson.put("tver", amrTariffTask.getTariffVersion());
                    taskJson.put("try_cycle", amrTariffTask.getTryCycle());
                    taskJson.put("try_times", amrTariffTask.getTryTimes());
                    //user's info
                    taskJson.put("operator", amrTariffTask.getCoperator());
                    taskJson.put("ip", amrTariffTask.getIp());
                    taskJson.put("mac", amrTariffTask.getMac());
                    //生效时间
                    taskJson.put("start_time", DateUtil.dateToString(amrTariffTask.getStartTime(), "yyMMddHHmmss"));
                    //建立任务
                    JSONObject rootJson = new JSONObject();
                    rootJson.put("cmd", "$0108");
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
                        amrTariffTask.setExecingFlag("0");// not sent: the next scan sends it again
                        throw e;
                    }
                    if (result.getSendStatus().equals(SendStatus.SEND_OK)){
                        logger.info("ctr->control-0108 success. " +rootJson.toString());
                    }
                }
            } catch (Exception e){
                logger.error("ctr check tariffset task error.", e);
            }
        }
    }

    /**
     * Finds the task by the code in the reply content and throws InheExceptionBase -100000 if it
     * is not in the map. Otherwise it marks the task idle with status "6", removes it so scans
     * stop seeing it, and persists the change.
     */
    @Override
    public void finish(JSONObject root){
        //1.update task status
        JSONObject content = root.getJSONObject("content");
        AmrTariffTask amrTariffTask = taskList.get(content.getString("code"));
        if (amrTariffTask == null) {
            throw new InheExceptionBase(-100000, "can not find task.");
        }

        //2.update executing as end
        amrTariffTask.setExecingFlag("0");
        amrTariffTask.setStatus("6");
        taskList.remove(amrTariffTask.getCode());
        amrTariffTaskMapper.updateByPrimaryKeySelective(amrTariffTask);
    }

    /**
     * Spring Boot calls this once after the context has started, so tasks are loaded before any
     * scan.
     */
    public void run(ApplicationArguments args) throws Exception {
        init();
    }
}

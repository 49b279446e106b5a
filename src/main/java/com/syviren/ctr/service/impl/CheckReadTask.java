/*
 * Schedules read tasks held in a map keyed by id. At startup run calls init, which reloads every
 * selectExecuting row. Each check call starts every task whose status is "0" and whose start time
 * has passed. Starting a task means a GET to the inhe-ami-center exec-task endpoint, then a signed
 * $0101 message on topic "ws_node" with tag "inhe-ami-rcoll". The finally block of each loop step
 * hands the built message to finishEx, which either moves a type 2 task to its next start time or
 * drops any other task, then writes the task back.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.eureka.NodeUtil;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.result.ResultInfo;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.dao.AmrReadTaskMapper;
import com.syviren.ctr.service.ICheck;
import com.syviren.model.AmrReadTask;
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
import org.springframework.web.client.RestTemplate;

@Service
public class CheckReadTask implements ICheck,ApplicationRunner {

    private final Logger logger = LoggerFactory.getLogger(CheckReadTask.class);
    /**
     * Read tasks keyed by id. check only picks status "0" and sets "1" while sending. finishEx
     * sets "0" again for type 2 tasks and "2" for all others.
     */
    private final ConcurrentHashMap<String,AmrReadTask> taskList = new ConcurrentHashMap<>();

    @Autowired
    AmrReadTaskMapper amrReadTaskMapper;
    @Autowired
    ProducerNode producerNode;
    @Autowired
    SqlSessionTemplate template;
    @Autowired
    private RestTemplate restTemplate;
    @Autowired
    NodeUtil nodeUtil;

    @Override
    public void init() {
        // Clearing first means a repeated init rebuilds the map from the database alone.
        // putIfAbsent keeps the first row when an id repeats.
        taskList.clear();
        amrReadTaskMapper.initExecuting();

        template.select("com.syviren.ctr.dao.AmrReadTaskMapper.selectExecuting", new ResultHandler<Object>() {
            @Override
            public void handleResult(ResultContext<?> resultContext) {
                try {
                    AmrReadTask amrReadTask = (AmrReadTask) resultContext.getResultObject();
                    taskList.putIfAbsent(amrReadTask.getId(),amrReadTask);
                }catch (Exception e){
                    logger.error("ctr init read task error.",e);
                }
            }
        });
    }

    @Override
    public synchronized void check() {
        Iterator<Map.Entry<String, AmrReadTask>> it = taskList.entrySet().iterator();
        while (it.hasNext()) {
            // Created per entry outside the try so the finally block can see it. For skipped
            // entries it stays empty, and finishEx then returns at once.
            JSONObject rootJson  = new JSONObject();
            JSONObject taskJson = new JSONObject();
            try {
                Map.Entry<String, AmrReadTask> entry = it.next();
                AmrReadTask amrReadTask = entry.getValue();
                if (!"0".equals(amrReadTask.getStatus()))
                    continue;
                // Tasks due later are skipped for now. A start time equal to now counts as due.
                if (amrReadTask.getStartUptime().getTime() > new Date().getTime())
                    continue;

                amrReadTask.setStatus("1");

                taskJson.put("id", amrReadTask.getId());
                taskJson.put("dev_type", amrReadTask.getDeviceType());
                taskJson.put("try_times", amrReadTask.getTryTimes());
                taskJson.put("try_cycle", amrReadTask.getTryCycle());
                taskJson.put("cycle", amrReadTask.getCycle());
                taskJson.put("operator", amrReadTask.getCoperator());
                taskJson.put("ip", amrReadTask.getIp());
                taskJson.put("mac", amrReadTask.getMac());
                taskJson.put("task_type", amrReadTask.getTaskType());

                rootJson.put("cmd", "$0101");
                rootJson.put("content", taskJson);
                rootJson.put("timestamp", System.currentTimeMillis());
                // The MD5 sign covers the JSON text before the sign key is added.
                rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));

                // With no inhe-ami-rcoll node listed, the status goes back to "0" and rootJson is
                // emptied. The finally block's finishEx then finds no content and leaves the start
                // time, counters and map entry unchanged, so the task is tried again on the next
                // check.
                if(nodeUtil.getNodeList("inhe-ami-rcoll").size() == 0) {
                    amrReadTask.setStatus("0");
                    rootJson.clear();
                    continue;
                }

                logger.info("set task before send 0101task:-" + amrReadTask.getId());
                String url = "http://inhe-ami-center/api/cmd/exec-task?refCode=" + amrReadTask.getId();

                // The response is not read. An exception here skips the send, but finally still
                // runs finishEx, so the task is rescheduled or dropped all the same.
                restTemplate.getForObject(url
                        , ResultInfo.class);

                logger.info("ctr start to send 0101task: " + amrReadTask.getId() + "-" + amrReadTask.getStartUptime());

                Message msg_obj = new Message("ws_node",
                        "inhe-ami-rcoll",
                        CodeUtil.getMqCode(),
                        rootJson.toString().getBytes());

                SendResult result = producerNode.send(msg_obj);
                if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
                    logger.info("ctr->rcoll-0101 success. " + rootJson.toString());
                }
            } catch (Exception e) {
                logger.error("ctr check read task error.", e);
            }finally {
                try {
                    // Runs for every entry, after success or failure. Its own try keeps a finishEx
                    // error from ending the loop.
                    finishEx(rootJson);
                } catch (Exception e) {
                    logger.error("ctr finish read task error.", e);
                }
            }
        }
    }

    /**
     * Settles the task named by content.id after a send attempt. It is called only from check, so
     * it runs under check's lock, and removing from the concurrent map while check iterates over
     * it is allowed.
     */
    private void finishEx(JSONObject root) {
        JSONObject content = root.getJSONObject("content");
        if(content == null)
            return;
        AmrReadTask amrReadTask = taskList.get(content.getString("id"));
        if (amrReadTask == null)
            throw new InheExceptionBase(-100000, "can not find read task.");

        Date nextTime = null;
        // Type 2 tasks repeat. They need a positive cycle, get a new start time from
        // DateUtil.getNextTime using the base time, the cycle and the cycle type parsed as a
        // number, and go back to status "0" in the map. Every other type leaves the map with
        // status "2".
        if(amrReadTask.getTaskType() == 2){
            if(amrReadTask.getCycle() <= 0)
                throw new InheExceptionBase(-100000, "read task cycle error.");

            nextTime = DateUtil.getNextTime(amrReadTask.getBaseTime(),amrReadTask.getCycle()
                    , Integer.parseInt(amrReadTask.getCycleType()));

            amrReadTask.setStartUptime(nextTime);
            amrReadTask.setStatus("0");
        }else {
            taskList.remove(amrReadTask.getId());
            amrReadTask.setStatus("2");
        }
        // A null count is treated as zero, so the first finish stores 1. For example, null becomes
        // 0 and then 1, and 4 becomes 5.
        if(amrReadTask.getCycleTimes() == null)
            amrReadTask.setCycleTimes(0);
        amrReadTask.setCycleTimes(amrReadTask.getCycleTimes()+1);

        // The command counters go back to zero on every finish, on both the repeating and the
        // one-off path.
        amrReadTask.setOpCmds(0);
        amrReadTask.setdCount(0);
        amrReadTask.setOpSCmds(0);
        amrReadTask.setOpFCmds(0);

        // The whole cached task is passed, carrying the new status, start time, cycle count and
        // counters.
        amrReadTaskMapper.updateByPrimaryKeySelective(amrReadTask);
        logger.info("ctr update amrReadTask success: " + amrReadTask.getId() + "-" + amrReadTask.getStartUptime());
    }



    /**
     * Spring Boot calls this once after the context has started, and init fills the map here.
     */
    @Override
    public void run(ApplicationArguments applicationArguments) throws Exception {
        init();
    }
}

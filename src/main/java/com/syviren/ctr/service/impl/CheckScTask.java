/*
 * Schedules sc tasks held in a map keyed by code. At startup run calls init, which reloads every
 * selectExecuting row. Each check call starts every task whose execute flag is "N" and whose next
 * time has passed. Starting a task means a GET to the inhe-ami-store exec-task endpoint, then a
 * signed $0102 message on topic "ws_node" with tag "inhe-ami-rcoll", with the interval converted
 * into try_cycle. The finally block of each loop step calls finishEx, which sets the next time,
 * puts the flag back to "N" and writes the task back, so sc tasks are never removed from the map
 * here.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.result.ResultInfo;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.dao.AmrScTaskMapper;
import com.syviren.ctr.service.ICheck;
import com.syviren.model.AmrScTask;
import com.syviren.utils.CodeUtil;
import com.syviren.utils.DateUtil;

import java.util.Calendar;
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
public class CheckScTask implements ICheck,ApplicationRunner {
    private final Logger logger = LoggerFactory.getLogger(CheckScTask.class);
    /**
     * Sc tasks keyed by code. check only picks flag "N" and sets "Y" while sending, and finishEx
     * sets "N" again.
     */
    private final ConcurrentHashMap<String,AmrScTask> taskList = new ConcurrentHashMap<>();

    @Autowired
    AmrScTaskMapper amrScTaskMapper;
    @Autowired
    ProducerNode producerNode;
    @Autowired
    SqlSessionTemplate template;
    @Autowired
    private RestTemplate restTemplate;

    @Override
    public void init() {
        // Clearing first means a repeated init rebuilds the map from the database alone.
        // putIfAbsent keeps the first row when a code repeats.
        taskList.clear();
        amrScTaskMapper.initExecuting();

        template.select("com.syviren.ctr.dao.AmrScTaskMapper.selectExecuting", new ResultHandler<Object>() {
            @Override
            public void handleResult(ResultContext<?> resultContext) {
                try {
                    AmrScTask amrScTask = (AmrScTask) resultContext.getResultObject();
                    taskList.putIfAbsent(amrScTask.getCode(),amrScTask);
                }catch (Exception e){
                    logger.error("ctr init sc task error.",e);
                }
            }
        });
    }

    @Override
    public synchronized void check() {
        Iterator<Map.Entry<String, AmrScTask>> it = taskList.entrySet().iterator();
        while (it.hasNext()) {
            // Created per entry outside the try so the finally block can see it. Skipped entries
            // leave it empty, and finishEx then returns at once.
            JSONObject rootJson  = new JSONObject();
            try {
                Map.Entry<String, AmrScTask> entry = it.next();
                AmrScTask amrScTask = entry.getValue();
                if (!"N".equals(amrScTask.getIsExecute()))
                    continue;
                // Tasks whose next time is later are skipped for now. A next time equal to now
                // counts as due.
                if (amrScTask.getNextTime().getTime() > new Date().getTime())
                    continue;

                amrScTask.setIsExecute("Y");

                JSONObject taskJson = new JSONObject();
                taskJson.put("code", amrScTask.getCode());
                taskJson.put("data_item",amrScTask.getDataItem());
                taskJson.put("sc_range", amrScTask.getScRange());
                taskJson.put("try_times", amrScTask.getScTimes());

                // convert the interval to minutes according to its type
                Integer cycle = amrScTask.getTimeInterval().intValue();
                String cycle_type = amrScTask.getTimeIntervalType();
                // Integer arithmetic throughout. Type "0" divides and drops the remainder (90
                // gives 1, 30 gives 0). Type "2" multiplies by 60 (5 gives 300). Type "3"
                // multiplies by 1440 (2 gives 2880). Type "4" multiplies by 1440 and by the day
                // count of the current month (1 in a 30-day month gives 43200). Any other type,
                // "1" included, keeps its value.
                if("0".equals(cycle_type)){
                    cycle /= 60;
                } else if("2".equals(cycle_type)){
                    cycle *= 60;
                } else if("3".equals(cycle_type)){
                    cycle *=(60*24);
                }else if("4".equals(cycle_type)){
                    Integer days=getDaysOfMonth(new Date());
                    cycle *=(60*24*days);
                }
                taskJson.put("try_cycle", cycle);
                taskJson.put("operator", amrScTask.getCoperator());
                taskJson.put("ip", amrScTask.getIp());
                taskJson.put("mac", amrScTask.getMac());

                rootJson.put("cmd", "$0102");
                rootJson.put("content", taskJson);
                rootJson.put("timestamp", System.currentTimeMillis());
                // The MD5 sign covers the JSON text before the sign key is added.
                rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));

                // The response is not read. If this GET or the send throws, finally still runs
                // finishEx, and the next time still moves on.
                String url = "http://inhe-ami-store/api/cmd/exec-task?refCode=" + amrScTask.getCode();

                restTemplate.getForObject(url
                        , ResultInfo.class);
                logger.info("ctr start to send 0102task: " + amrScTask.getCode() + "-" + amrScTask.getNextTime());

                Message msg_obj = new Message("ws_node",
                        "inhe-ami-rcoll",
                        CodeUtil.getMqCode(),
                        rootJson.toString().getBytes());

                SendResult result = producerNode.send(msg_obj);
                if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
                    logger.info("ctr->rcoll-0102 success. " + rootJson.toString());
                }
            } catch (Exception e) {
                logger.error("ctr check sc task error.", e);
            }finally {
                try {
                    // Runs for every entry, after success or failure. Its own try keeps a finishEx
                    // error from ending the loop.
                    finishEx(rootJson);
                } catch (Exception e) {
                    logger.error("ctr finish sc task error.", e);
                }
            }
        }
    }

    /**
     * Moves the task named by content.code to its next run and writes it back. It is called only
     * from check, so it runs under check's lock. An unknown code, or a cycle of zero or less,
     * throws InheExceptionBase with -100000.
     */
    private void finishEx(JSONObject root) {
        JSONObject content = root.getJSONObject("content");
        if(content == null)
            return;
        AmrScTask amrScTask = taskList.get(content.getString("code"));
        if (amrScTask == null)
            throw new InheExceptionBase(-100000, "can not find sc task.");

        // The cycle type passed to DateUtil comes from the data item. "0" gives 3, "1" gives 4,
        // and anything else, null included, gives 5.
        Integer cycleType = 5;
        if("0".equals(amrScTask.getDataItem())){
            cycleType = 3;
        }else if("1".equals(amrScTask.getDataItem())){
            cycleType = 4;
        }

        Integer cycle = amrScTask.getCycle().intValue();
        if(cycle <= 0)
            throw new InheExceptionBase(-100000, "sc task cycle error.");

        Date nextTime = null;
        // The next time is computed from the stored base start time and cycle, not from the moment
        // check ran.
        nextTime = DateUtil.getNextTime(amrScTask.getBaseStartTime(),cycle,cycleType);
        amrScTask.setNextTime(nextTime);

        amrScTask.setIsExecute("N");

        // The whole cached task is written, carrying the new next time and flag "N".
        amrScTaskMapper.updateByPrimaryKeySelective(amrScTask);

        logger.info("ctr update amrScTask success: " + amrScTask.getCode() + "-" + amrScTask.getNextTime());
    }
    /**
     * Returns the number of days, 28 to 31, in the month of the given date in the default time
     * zone, taken from the calendar's actual maximum day.
     */
    private int getDaysOfMonth(Date date) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date);
        return  c1.getActualMaximum(Calendar.DATE);
    }
    /**
     * Spring Boot calls this once after the context has started, and init fills the map here.
     */
    @Override
    public void run(ApplicationArguments applicationArguments) throws Exception {
        init();
    }
}

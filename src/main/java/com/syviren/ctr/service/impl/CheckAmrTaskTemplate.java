/*
 * Schedules AmrTaskFields runs from an in-memory copy of the table. At startup, run calls init,
 * which calls initExecuting and then streams selectExecuting rows into taskList. Each check pass
 * picks entries whose description is "N" and whose nextTime has passed, marks them "Y", asks
 * inhe-ami-center to start the task, and publishes a signed "$0100" message to RocketMQ for
 * inhe-ami-rcoll. finishEx then moves nextTime on by the entry's cycle, sets description back to
 * "N" and saves the row, so description serves as the in-flight flag the two methods share.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.eureka.NodeUtil;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.result.ResultInfo;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.dao.AmrTaskFieldsMapper;
import com.syviren.ctr.service.ICheck;
import com.syviren.model.AmrTaskFields;
import com.syviren.utils.CodeUtil;
import com.syviren.utils.DateUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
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
public class CheckAmrTaskTemplate implements ICheck, ApplicationRunner{
    private final Logger logger= LoggerFactory.getLogger(CheckAmrTaskTemplate.class);

    /**
     * Keyed by taskCode followed directly by fieldId; finishEx rebuilds the same key from the
     * message content to find the entry again.
     */
    private final ConcurrentHashMap<String, AmrTaskFields> taskList= new ConcurrentHashMap<>();

    @Autowired
    AmrTaskFieldsMapper amrTaskFieldsMapper;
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
        // Cleared first so that a repeated init drops entries that are no longer returned; for a
        // duplicate key, putIfAbsent keeps the first row.
        taskList.clear();
        amrTaskFieldsMapper.initExecuting();
        // Rows arrive one at a time through the handler under the mapper's fully qualified
        // statement id; a row that fails is logged and skipped without stopping the load.
        template.select("com.syviren.ctr.dao.AmrTaskFieldsMapper.selectExecuting", new ResultHandler() {
            @Override
            public void handleResult(ResultContext resultContext) {
                try{
                    AmrTaskFields amrTaskFields= (AmrTaskFields) resultContext.getResultObject();
                    taskList.putIfAbsent(amrTaskFields.getTaskCode() + amrTaskFields.getFieldId(), amrTaskFields);
                }catch (Exception ex){
                    logger.error("ctr init template task error.",ex);
                }
            }
        });
    }

    @Override
    public synchronized void check() {
        Iterator<Map.Entry<String, AmrTaskFields>> entrys = taskList.entrySet().iterator();
        while(entrys.hasNext()){
            //发送消息
            JSONObject rootJson=new JSONObject();
            try{
                Map.Entry<String, AmrTaskFields> entry = entrys.next();
                AmrTaskFields amrTaskFields = entry.getValue();
                // Only idle entries run; a description of "Y" or null is skipped.
                if(!"N".equals(amrTaskFields.getDescription())) continue;

                // Due when nextTime is at or before now; a null nextTime throws here, and finishEx
                // then finds no content and changes nothing.
                if(!(amrTaskFields.getNextTime().getTime()<=new Date().getTime())) continue;
                amrTaskFields.setDescription("Y");

                JSONObject taskJson=new JSONObject();

                taskJson.put("code",amrTaskFields.getTaskCode());
                taskJson.put("field",amrTaskFields.getFieldId());
                taskJson.put("try_times",amrTaskFields.getTryTimes());
                taskJson.put("try_cycle",amrTaskFields.getTryCycle());
                taskJson.put("cycle",amrTaskFields.getCycle());
                taskJson.put("operator",amrTaskFields.getCoperator());
                taskJson.put("ip",amrTaskFields.getIp());
                taskJson.put("mac",amrTaskFields.getMac());

                rootJson.put("cmd","$0100");
                rootJson.put("content",taskJson);
                rootJson.put("timestamp",System.currentTimeMillis());
                // The MD5 hex is taken over the JSON holding cmd, content and timestamp, before
                // sign itself is added.
                rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));

                // With no rcoll node, the loop skips the send and clears the content, so finishEx
                // leaves nextTime and a later scan sends the run.
                if(nodeUtil.getNodeList("inhe-ami-rcoll").size()==0) {
                    amrTaskFields.setDescription("N");
                    rootJson.clear();
                    continue;
                }
                //启动任务
                logger.info("set task before send 0100task:-"+amrTaskFields.getTaskCode()+"-"+amrTaskFields.getFieldId());
                String url="http://inhe-ami-center/api/cmd/exec-task?refCode="+amrTaskFields.getTaskCode()+"&field="+amrTaskFields.getFieldId();
                // If this call or the send below throws, content is already set, so finishEx still
                // advances nextTime and the run waits for its next cycle.
                restTemplate.getForObject(url,ResultInfo.class);

                logger.info("ctr start to send 0100task: "+amrTaskFields.getTaskCode()+amrTaskFields.getFieldId()+"-"+amrTaskFields.getNextTime());
                Message msg_obj=new Message("ws_node","inhe-ami-rcoll", CodeUtil.getMqCode(),rootJson.toString().getBytes());
                SendResult msgResult=producerNode.send(msg_obj);
                // Other send statuses are not logged, but finishEx still advances the schedule.
                if(msgResult.getSendStatus().equals(SendStatus.SEND_OK)){
                    logger.info("ctr->rcoll-0100 success. "+rootJson.toString());
                }
            }catch (Exception ex){
                logger.error("ctr check template task error.",ex);
            }finally {
                // Always runs. If content was never set or was cleared, finishEx returns without changes.
                this.finishEx(rootJson);
            }
        }
    }

    /** 更新任务状态和下次执行时间*/
    private void finishEx(JSONObject root){
        try {
            JSONObject content=root.getJSONObject("content");
            if(content==null) return;
            String code=content.getString("code");
            String field=content.getString("field");
            AmrTaskFields amrTaskFields=taskList.get(code+field);
            if(amrTaskFields==null)
                throw new InheExceptionBase(-100000,"can not find read task.");

            //根据周期类型，取下次执行的时间步长
            Integer cycle=0;
            Integer cycleType=0;

            // Chooses the step passed to DateUtil.getNextTime, counted from the stored nextTime
            // and not from now: "0" gives 15 and "1" gives 30 of type 1, while "2", "3" and "4"
            // give 1 of types 2, 3 and 4; any other code passes 0 and 0. A null cycle throws
            // before the reset, so the entry stays at "Y".
            switch (amrTaskFields.getCycle()){
                case "0":{
                    cycle=15;
                    cycleType=1;
                    break;
                }
                case "1": {
                    cycle=30;
                    cycleType=1;
                    break;
                }
                case "2": {
                    cycle=1;
                    cycleType=2;
                    break;
                }
                case "3": {
                    cycle=1;
                    cycleType=3;
                    break;
                }

                case "4": {
                    cycle=1;
                    cycleType=4;
                    break;
                }
            }
            Date nextTime=DateUtil.getNextTime(amrTaskFields.getNextTime(),cycle,cycleType);
            String ntStr=DateUtil.dateToString(nextTime,"yyyy-MM-dd HH:mm:ss");
            String collect=amrTaskFields.getCollectTime();

            if("3".equals(amrTaskFields.getCycle())){
                // Keeps "yyyy-MM-dd " from the computed time and takes hour and minute from
                // collectTime, so "0830" gives 08:30:00.
                ntStr= StringUtils.mid(ntStr,0,11)+StringUtils.mid(collect,0,2)+":"+StringUtils.mid(collect,2,2)+":"+"00";
            }else if("4".equals(amrTaskFields.getCycle())){
                // Keeps "yyyy-MM-" and reads day, hour and minute from collectTime, so "101530"
                // gives day 10 at 15:30:00.
                ntStr=StringUtils.mid(ntStr,0,8)+StringUtils.mid(collect,0,2)+" "+StringUtils.mid(collect,2,2)+":"+StringUtils.mid(collect,4,2)+":"+"00";
            }
            amrTaskFields.setDescription("N");
            amrTaskFields.setNextTime(DateUtil.stringToDate(ntStr,"yyyy-MM-dd HH:mm:ss"));
            // The object is the same instance held in taskList, so the map already has the new
            // nextTime and "N" before this save.
            amrTaskFieldsMapper.updateByPrimaryKeySelective(amrTaskFields);
            logger.info("ctr update amrTaskFields success: "+amrTaskFields.getTaskCode()+"-"+amrTaskFields.getFieldId()+"-"+amrTaskFields.getNextTime());
        }catch (Exception ex){
            logger.error("The task finish error."+root.toString(),ex);
        }
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // Loads taskList once, after the application has started.
        init();
    }
}

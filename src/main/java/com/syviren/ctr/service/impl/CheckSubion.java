/*
 * Sends a signed $0901 message with tag inhe-ami-msg for each event subscription whose next time
 * has passed, then moves that time forward and persists it. init, triggered by run at startup,
 * clears taskList and refills it from the selectByMetering query. check is synchronized. Only
 * after SEND_OK does it call finishEx, which advances nextTime by one notice cycle and stamps
 * cdate.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.dao.SysEventSubionMapper;
import com.syviren.ctr.service.ICheck;
import com.syviren.model.SysEventSubion;
import com.syviren.utils.CodeUtil;
import com.syviren.utils.DateUtil;

import java.text.SimpleDateFormat;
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

/**
 * 模型计量结束事件任务
 */
@Service
public class CheckSubion implements ICheck, ApplicationRunner{
	private final Logger logger = LoggerFactory.getLogger(CheckSubion.class);
	
	/**
	 * Keyed by subscription code; putIfAbsent keeps the first row if the query returns a code
	 * twice.
	 */
	private final ConcurrentHashMap<String, SysEventSubion> taskList = new ConcurrentHashMap<String, SysEventSubion>();
	@Autowired
	SysEventSubionMapper subionMapper;
	@Autowired
	ProducerNode producerNode;
	@Autowired
	SqlSessionTemplate template;
	
	@Override
	public void run(ApplicationArguments args) throws Exception {
		init();
	}
	
	@Override
	public void init() {
		taskList.clear();
		template.select("com.syviren.ctr.dao.SysEventSubionMapper.selectByMetering", new ResultHandler<Object>() {  
		    public void handleResult(ResultContext<?> resultContext) { 
		    	try {
		    		SysEventSubion subion = (SysEventSubion)resultContext.getResultObject();
		    		taskList.putIfAbsent(subion.getCode(),subion);
				} catch (Exception e) {
					logger.error("ctr init event subion task error.",e);
				}
		    }
		});
	}

	@Override
	public synchronized void check() {
		//执行体
		JSONObject content = new JSONObject();
		//遍历事件订阅任务
		Iterator<Map.Entry<String, SysEventSubion>> entrys = taskList.entrySet().iterator();
		while(entrys.hasNext()){
			try {
				Map.Entry<String, SysEventSubion> entry = entrys.next();
				SysEventSubion subion = entry.getValue();
				
				// Subscriptions without a next time are never sent.
				if(subion.getNextTime()==null)
					continue;
				
				if(subion.getNextTime().getTime()<=(new Date()).getTime()){
					String fieldName = subion.getEventFieldId();//字段
					Date nextTime = subion.getNextTime();//下一次统计时间
					String cycle = subion.getNoticeCycle();//统计周期
					Date execTime = null;
					// Only notice cycle "3" takes the day roll; any other value, null included,
					// takes the month roll.
					if("3".equals(cycle))
						execTime = DateUtil.rollByDay(nextTime, -1);//一天之前
					else
						execTime = DateUtil.rollByMonth(nextTime, -1); //一个月之前					
					
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					
					//输出消息
					JSONObject rootJson = new JSONObject();
					// content is shared across iterations, but all four keys are rewritten for
					// each due subscription, so no value carries over; rootJson is new each time.
					content.put("fieldName", fieldName);
					content.put("code", subion.getCode());
					content.put("type", subion.getEventCode());
					content.put("execTime", sdf.format(execTime));
					
					rootJson.put("cmd", "$0901");
					rootJson.put("content", content);
					rootJson.put("timestamp", System.currentTimeMillis());
					// source is put before the sign is computed, so the MD5 sign covers it.
					rootJson.put("source", "inhe-ami-ctr");
					rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
					
					//发送
					Message msg_obj = new Message("ws_node","inhe-ami-msg",CodeUtil.getMqCode(),rootJson.toString().getBytes());
					SendResult result = producerNode.send(msg_obj);
					if(result.getSendStatus().equals(SendStatus.SEND_OK)){
						logger.info("ctr->msg-0901 success. " + rootJson.toString());
						// nextTime advances only on SEND_OK; a non-OK status or an exception
						// leaves it unchanged, so the next check sends again.
						finishEx(subion.getCode());
					}
				}
			} catch (Exception e) {
				logger.error("ctr check event subion task error.",e);
			}
		}
	}
	
	private void finishEx(String code){
		SysEventSubion subion = taskList.get(code);
		if(subion==null)
			throw new InheExceptionBase(-100000, "can not find task.");
		
		Date nextTime = null;
		// The new time is derived from the stored nextTime rather than the clock, using amount 1
		// and the parsed notice cycle; if the result is still not after the current time, the next
		// check sends again. A noticeCycle that is not an integer makes parseInt throw before
		// anything is changed.
		nextTime = DateUtil.getNextTime(subion.getNextTime(), 1,Integer.parseInt(subion.getNoticeCycle()));//下一次计量时间
		
		subion.setNextTime(nextTime);
		subion.setCdate(new Date());
		subionMapper.updateByPrimaryKeySelective(subion);
	}
}

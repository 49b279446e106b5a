/*
 * Keeps an in-memory map of scheduled setting tasks and turns them into signed $0109 control
 * messages sent through RocketMQ. At startup, run calls init. init resets execution state through
 * the mapper, reloads the executing tasks into taskList, and sends a type "1" message for each
 * code loaded last time that the query no longer returns. Each check sends the due, idle tasks as
 * type "0". Once the broker reports SEND_OK, finishEx either drops a one-time task or moves a
 * cyclic one to its next start time, then persists it. operation forwards caller-supplied fields
 * as a $0109 message without touching the map.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.dao.AmrSetTaskMapper;
import com.syviren.ctr.service.ICheck;
import com.syviren.model.AmrSetTask;
import com.syviren.utils.CodeUtil;
import com.syviren.utils.DateUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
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
 * 设置类任务
 */
@Service
public class CheckSetTask implements ICheck, ApplicationRunner{
	private final Logger logger = LoggerFactory.getLogger(CheckSetTask.class);
	
	/**
	 * Keyed by task code. Because a ConcurrentHashMap iterator is weakly consistent, finishEx can
	 * remove entries while check is iterating without a ConcurrentModificationException.
	 */
	private final ConcurrentHashMap<String, AmrSetTask> taskList = new ConcurrentHashMap<String, AmrSetTask>();
	/**
	 * Codes loaded by the previous init; it starts empty, so the first init sends no cancel
	 * messages.
	 */
	private Set<String> lastTasks = new HashSet<String>();//所有启动的任务
	
	@Autowired
	ProducerNode producerNode;
	@Autowired
	AmrSetTaskMapper amrSetTaskMapper;
	@Autowired
	SqlSessionTemplate template;


	@Override
	public void init() {
		// Cleared first so tasks missing from the new query result drop out of the map; lastTasks
		// is kept so those codes can be found below.
		taskList.clear();
		// Runs before the select, so the rows loaded below are read after the reset.
		amrSetTaskMapper.initExecuting();//清除执行状态
		
		template.select("com.syviren.ctr.dao.AmrSetTaskMapper.selectExecuting", new ResultHandler<Object>() {  
		    public void handleResult(ResultContext<?> resultContext) { 
		    	try {
		    		AmrSetTask amrSetTask = (AmrSetTask)resultContext.getResultObject();
		    		// putIfAbsent keeps the first row if the query returns a code twice.
		    		taskList.putIfAbsent(amrSetTask.getCode(),amrSetTask);
		    		// Removing each code that is still returned leaves in lastTasks only codes
		    		// that were loaded before and are now absent; for example, previous codes A
		    		// and B with a new result of only B leave A to be cancelled.
		    		lastTasks.remove(amrSetTask.getCode());//启动后不存在的任务
				} catch (Exception e) {
					logger.error("ctr init set task error.",e);
				}
		    }
		}); 
		
		for(String code:lastTasks){
			try {
				JSONObject taskJson = new JSONObject();
				taskJson.put("code", code);
				
				JSONObject rootJson = new JSONObject();
				rootJson.put("cmd", "$0109");
				rootJson.put("type", "1");
				rootJson.put("content", taskJson);
				rootJson.put("timestamp", System.currentTimeMillis());
				// The MD5 sign is computed over the JSON text before the sign key is added, so it
				// covers cmd, type, content and timestamp; sign must stay the last put.
				rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
				
				// Uses RocketMQ topic ws_node, tag inhe-ami-control and a key from
				// CodeUtil.getMqCode; the body is encoded in the platform default charset.
				Message msg_obj = new Message("ws_node","inhe-ami-control",CodeUtil.getMqCode(),rootJson.toString().getBytes());
				SendResult result = producerNode.send(msg_obj);
				if(result.getSendStatus().equals(SendStatus.SEND_OK)){
					logger.info("ctr->control-0109 success. " + rootJson.toString());
				}
			} catch (Exception e) {
				logger.error("ctr cancel set task error.",e);
			}
		}
		
		// Rebuilt from the fresh map so the next init compares against this load.
		lastTasks.clear();
		for(String code:taskList.keySet()){
			lastTasks.add(code);
		}
	}

	/**
	 * Sends a $0109 message built from the caller's code, cycle_times, dev and type; taskList is
	 * neither read nor changed.
	 */
	@Override
	public void operation(JSONObject params) throws Exception {
		JSONObject taskJson = new JSONObject();
		taskJson.put("code", params.getString("code"));
		taskJson.put("cycle_times", params.getString("cycle_times"));
		taskJson.put("dev", params.getString("dev"));
		
		JSONObject rootJson = new JSONObject();
		rootJson.put("cmd", "$0109");
		rootJson.put("type", params.getString("type"));
		rootJson.put("content", taskJson);
		rootJson.put("timestamp", System.currentTimeMillis());
		rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
		
		Message msg_obj = new Message("ws_node","inhe-ami-control",CodeUtil.getMqCode(),rootJson.toString().getBytes());
		SendResult result = producerNode.send(msg_obj);
		if(result.getSendStatus().equals(SendStatus.SEND_OK)){
			logger.info("ctr->control-0109 success. " + rootJson.toString());
		}
	}
	
	/**
	 * Synchronized so two overlapping scans cannot both pick the same task while its flag is still
	 * 0.
	 */
	@Override
	public synchronized void check() {		
		Iterator<Map.Entry<String, AmrSetTask>> entrys = taskList.entrySet().iterator();
		while(entrys.hasNext()){
			try {
				Map.Entry<String, AmrSetTask> entry = entrys.next();
				AmrSetTask amrSetTask = entry.getValue();
				
				// Only tasks whose flag is 0 are sent; the flag is set to 1 before sending and is
				// reset to 0 by finishEx after a SEND_OK.
				if(!"0".equals(amrSetTask.getExecingFlag()))
					continue;
				
				// Tasks whose start time is still in the future wait for a later scan.
				if(amrSetTask.getStartTime().getTime()>(new Date()).getTime())
					continue;	
				
				amrSetTask.setExecingFlag("1");
				
				JSONObject taskJson = new JSONObject();
				taskJson.put("code", amrSetTask.getCode());
				taskJson.put("dev_type", amrSetTask.getDeviceType());
				taskJson.put("field", amrSetTask.getCmd());
				taskJson.put("value", amrSetTask.getCmdValue());
				taskJson.put("try_cycle", amrSetTask.getTryCycle());
				taskJson.put("try_times", amrSetTask.getTryTimes());
				// Sends the count the task will have after finishEx increments it; for example, a
				// stored count of 2 is sent as 3 and saved as 3.
				taskJson.put("cycle_times", amrSetTask.getCycleTimes()+1);
				taskJson.put("operator", amrSetTask.getCoperator());
				taskJson.put("ip", amrSetTask.getIp());
				taskJson.put("mac", amrSetTask.getMac());
				
				JSONObject rootJson = new JSONObject();
				rootJson.put("cmd", "$0109");
				rootJson.put("type", "0");
				rootJson.put("content", taskJson);
				rootJson.put("timestamp", System.currentTimeMillis());
				rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
				
				Message msg_obj = new Message("ws_node","inhe-ami-control",CodeUtil.getMqCode(),rootJson.toString().getBytes());
				SendResult result = producerNode.send(msg_obj);
				if(result.getSendStatus().equals(SendStatus.SEND_OK)){
					logger.info("ctr->control-0109 success. " + rootJson.toString());
					// finishEx runs only on SEND_OK; any exception it throws is caught below and
					// logged.
					finishEx(rootJson);
				}
			} catch (Exception e) {
				logger.error("ctr check set task error.",e);
			}
		}
	}

	/**
	 * 任务结束
	 * @param root
	 */
	private void finishEx(JSONObject root){
		// Looks the task up again by the code carried in the message content; an unknown code
		// raises InheExceptionBase, which check catches.
		JSONObject content = root.getJSONObject("content");
		AmrSetTask amrSetTask = taskList.get(content.getString("code"));
		if(amrSetTask==null)
			throw new InheExceptionBase(-100000, "can not find task.");
		if(amrSetTask.getTaskType() == 1){//一次性任务直接清理掉
			taskList.remove(amrSetTask.getCode());
			amrSetTask.setStatus("6");//一次性任务完结
		}else if(amrSetTask.getTaskType() == 2){
			Date nextTime = null;
			// A non-positive cycle throws before any field changes, so the task keeps flag 1 and
			// later scans pass over it.
			if(amrSetTask.getCycle()<= 0)
				throw new InheExceptionBase(-100000, "The task's cycle is error.");
			nextTime = DateUtil.getNextTime(amrSetTask.getStartTime(), amrSetTask.getCycle(),Integer.parseInt(amrSetTask.getCycleType()));
			amrSetTask.setStartTime(nextTime);
			amrSetTask.setStatus("3");//循环任务回到就绪状态
		}
		// Resets the flag, advances the cycle count, and zeroes the counters and rate for the next
		// run before persisting.
		amrSetTask.setExecingFlag("0");
		amrSetTask.setCycleTimes(amrSetTask.getCycleTimes()+1);
		amrSetTask.settCount((short)0);
		amrSetTask.setsCount((short)0);
		amrSetTask.setfCount((short)0);
		amrSetTask.setsRate(new BigDecimal(0));
		
		amrSetTaskMapper.updateByPrimaryKeySelective(amrSetTask);
	}
	
	/**
	 * Spring Boot calls this after the application context starts, which triggers the first init.
	 */
	@Override
	public void run(ApplicationArguments args) throws Exception {
		init();
	}
}

/*
 * Tracks steal-detection tasks in memory and sends each one as a signed $0106 control message
 * through RocketMQ. init does not clear the map, so each call merges the query result. Ready rows
 * (status 3) that are not yet held are added, and held rows now in status 5 are removed and
 * cancelled with a type "1" message. check marks and persists idle, due tasks as executing before
 * sending them. A sent task stays in the map until finish receives a result for its code, marks it
 * status 6, removes it and persists it. operation forwards the caller's code, dev and type as a
 * $0106 message.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.dao.AmrStealTaskMapper;
import com.syviren.ctr.service.ICheck;
import com.syviren.model.AmrStealTask;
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

/**
 * 窃电类任务
 */
@Service
public class CheckSteal implements ICheck, ApplicationRunner{
	private final Logger logger = LoggerFactory.getLogger(CheckSteal.class);
	
	/**
	 * Keyed by task code; entries leave only through the status 5 branch of init or through
	 * finish.
	 */
	private final ConcurrentHashMap<String, AmrStealTask> taskList = new ConcurrentHashMap<String, AmrStealTask>();
	
	@Autowired
	ProducerNode producerNode;
	@Autowired
	AmrStealTaskMapper amrStealTaskMapper;
	@Autowired
	SqlSessionTemplate template;
	
	
	@Override
	public void init() {		
		// Runs before the select, so the rows below are read after the reset.
		amrStealTaskMapper.initExecuting();//清除执行状态
		
		template.select("com.syviren.ctr.dao.AmrStealTaskMapper.selectExecuting", new ResultHandler<Object>() {  
		    public void handleResult(ResultContext<?> resultContext) { 
		    	try {
		    		AmrStealTask amrStealTask = (AmrStealTask)resultContext.getResultObject();
		    		
		    		// A task already held keeps its in-memory object, so the reload does not
		    		// overwrite its flag; status 3 rows already held and rows with any other
		    		// status are ignored.
		    		if(!taskList.containsKey(amrStealTask.getCode()) && "3".equals(amrStealTask.getStatus())){//就绪任务
		    			taskList.putIfAbsent(amrStealTask.getCode(),amrStealTask);
		    		}else if(taskList.containsKey(amrStealTask.getCode()) && "5".equals(amrStealTask.getStatus())){//取消任务
		    			// A cancel is sent only for tasks this instance holds; a status 5 row that
		    			// was never loaded sends nothing.
		    			taskList.remove(amrStealTask.getCode());//取消
		    			
		    			JSONObject taskJson = new JSONObject();
						taskJson.put("code", amrStealTask.getCode());
						
						JSONObject rootJson = new JSONObject();
						rootJson.put("cmd", "$0106");
						rootJson.put("type", "1");
						rootJson.put("content", taskJson);
						rootJson.put("timestamp", System.currentTimeMillis());
						// Signed over the JSON text before the sign key is added, so sign must
						// stay the last put.
						rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
						
						Message msg_obj = new Message("ws_node","inhe-ami-control",CodeUtil.getMqCode(),rootJson.toString().getBytes());
						SendResult result = producerNode.send(msg_obj);
						if(result.getSendStatus().equals(SendStatus.SEND_OK)){
							logger.info("ctr->control-0106 success. " + rootJson.toString());
						}
		    		}
				} catch (Exception e) {
					logger.error("ctr init steal task error.",e);
				}
		    }
		});
	}

	/**
	 * Sends a $0106 message from the caller's code, dev and type without reading or changing
	 * taskList.
	 */
	@Override
	public void operation(JSONObject params) throws Exception {
		JSONObject taskJson = new JSONObject();
		taskJson.put("code", params.getString("code"));
		taskJson.put("dev", params.getString("dev"));
		
		JSONObject rootJson = new JSONObject();
		rootJson.put("cmd", "$0106");
		rootJson.put("type", params.getString("type"));
		rootJson.put("content", taskJson);
		rootJson.put("timestamp", System.currentTimeMillis());
		rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
		
		Message msg_obj = new Message("ws_node","inhe-ami-control",CodeUtil.getMqCode(),rootJson.toString().getBytes());
		SendResult result = producerNode.send(msg_obj);
		if(result.getSendStatus().equals(SendStatus.SEND_OK)){
			logger.info("ctr->control-0106 success. " + rootJson.toString());
		}
	}


	/**
	 * Synchronized so overlapping scans cannot send the same idle task twice.
	 */
	@Override
	public synchronized void check() {
		Iterator<Map.Entry<String, AmrStealTask>> entrys = taskList.entrySet().iterator();
		while(entrys.hasNext()){
			try {
				Map.Entry<String, AmrStealTask> entry = entrys.next();
				AmrStealTask amrStealTask = entry.getValue();
				
				if(!"0".equals(amrStealTask.getExecingFlag()))
					continue;
				
				Boolean exec = false;//false=不执行
				// Failure type 0 runs on the first scan that finds the task idle; type 1 waits
				// until execTime is reached; any other value never runs.
				if("0".equals(amrStealTask.getFailureType())){//立即执行
					exec = true;
				}else if("1".equals(amrStealTask.getFailureType()) && amrStealTask.getExecTime().getTime() <= (new Date()).getTime()){//执行时间已到
					exec = true;
				}
				
				if(!exec)
					continue;
				
				// The executing flag and actual run time are persisted before sending, and the
				// task stays in the map, so later scans pass over it until finish removes it.
				amrStealTask.setExecingFlag("1");
				amrStealTask.setActualExecTime(new Date());
				amrStealTaskMapper.updateByPrimaryKeySelective(amrStealTask);
				
				JSONObject taskJson = new JSONObject();
				taskJson.put("code", amrStealTask.getCode());
				taskJson.put("try_cycle", amrStealTask.getTryTime());
				taskJson.put("try_times", amrStealTask.getTryTimes());
				taskJson.put("operator", amrStealTask.getCoperator());
				taskJson.put("ip", amrStealTask.getIp());
				taskJson.put("mac", amrStealTask.getMac());
				
				JSONObject rootJson = new JSONObject();
				rootJson.put("cmd", "$0106");
				rootJson.put("type", "0");
				rootJson.put("content", taskJson);
				rootJson.put("timestamp", System.currentTimeMillis());
				rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
				
				Message msg_obj = new Message("ws_node","inhe-ami-control",CodeUtil.getMqCode(),rootJson.toString().getBytes());
				SendResult result;
				try {
					result = producerNode.send(msg_obj);
				} catch (Exception e) {
					amrStealTask.setExecingFlag("0");// not sent: the next scan sends it again
					throw e;
				}
				if(result.getSendStatus().equals(SendStatus.SEND_OK)){
					logger.info("ctr->control-0106 success. " + rootJson.toString());
				}
			} catch (Exception e) {
				logger.error("ctr check steal task error.",e);
			}
		}
	}
	
	/**
	 * Handles a result for a steal task. The code in content must be held, or else
	 * InheExceptionBase is thrown. The task is then reset, marked status 6, removed and persisted,
	 * since steal tasks run only once.
	 */
	@Override
	public void finish(JSONObject root) {
		JSONObject content = root.getJSONObject("content");
		AmrStealTask amrStealTask = taskList.get(content.getString("code"));
		if(amrStealTask==null)
			throw new InheExceptionBase(-100000, "can not find task.");
		
		amrStealTask.setExecingFlag("0");
		amrStealTask.setStatus("6");//窃电一次性任务
		
		taskList.remove(amrStealTask.getCode());
		amrStealTaskMapper.updateByPrimaryKeySelective(amrStealTask);
	}
	
	/**
	 * Spring Boot calls this after the context starts, running the first merge.
	 */
	@Override
	public void run(ApplicationArguments args) throws Exception {
		init();
	}
}

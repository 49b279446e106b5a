/*
 * Keeps an in-memory table of executing DAL tasks keyed by task code and dispatches each task to
 * the inhe-ami-dal queue tag when it falls due. init() calls initExecuting and then streams the
 * tasks selected for "DAL" into the table. check() sends every task whose execing is "N" and whose
 * nextTime has passed as a $0110 message. After a successful send, finishEx advances sn and
 * nextTime and writes the task back. operation() sends a one-off $0110 built from caller params
 * without touching the table.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.dao.AaTaskMapper;
import com.syviren.ctr.service.ICheck;
import com.syviren.model.AaTask;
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
public class CheckDalTask implements ICheck, ApplicationRunner{
	
	private final Logger logger = LoggerFactory.getLogger(CheckDalTask.class);
	
	/**
	 * execing "Y" marks a task as in flight so later scans skip it; no shown code removes entries
	 * except init's clear.
	 */
	private final ConcurrentHashMap<String, AaTask> taskList = new ConcurrentHashMap<String, AaTask>();
    
    @Autowired
    ProducerNode producerNode;
    @Autowired
    AaTaskMapper aaTaskMapper;
    @Autowired
	SqlSessionTemplate template;

	@Override
	public void init() {
		taskList.clear();
		aaTaskMapper.initExecuting();
		template.select("com.syviren.ctr.dao.AaTaskMapper.selectExecutingByWS", "DAL",
				new ResultHandler<Object>() {
					@Override
					public void handleResult(ResultContext<? extends Object> resultContext) {
							try {
								AaTask aaTask = (AaTask) resultContext.getResultObject();
								// putIfAbsent keeps the first row when two rows share a code.
								taskList.putIfAbsent(aaTask.getCode(), aaTask);
							} catch (Exception e) {
								logger.error("Init dal tasks error.", e);
							}
						}
				});
	}
	
	@Override
	public void operation(JSONObject params) throws Exception {
		// Unlike check(), the content holds only code and attach, and the type comes from params
		// instead of "0".
		JSONObject taskJson = new JSONObject();
		taskJson.put("code", params.getString("code"));
		taskJson.put("attach", params.getString("attach"));
		
		JSONObject rootJson = new JSONObject();
		rootJson.put("cmd", "$0110");
		rootJson.put("type", params.getString("type"));
		rootJson.put("content", taskJson);
		rootJson.put("timestamp", System.currentTimeMillis());
		rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
		
		Message msg_obj = new Message("ws_node", "inhe-ami-dal", CodeUtil.getMqCode(), rootJson.toString().getBytes());
		SendResult result = producerNode.send(msg_obj);
		if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
			logger.info("recount successfully-{}", params);
		}
	}

	@Override
	public synchronized void check() {
		Iterator<Map.Entry<String, AaTask>> entrys = taskList.entrySet().iterator();
		while (entrys.hasNext()) {
			try {
				Map.Entry<String, AaTask> entry = entrys.next();
				AaTask aaTask = entry.getValue();
				// Example: nextTime 10:00 and a scan at 10:01 sends the task. A null nextTime
				// throws, is logged by the outer catch, and the loop moves on to the next task.
				if ("N".equals(aaTask.getExecing()) && (aaTask.getNextTime().getTime() <= (new Date()).getTime())){ 
					aaTask.setExecing("Y");
					JSONObject taskJson = new JSONObject();
					taskJson.put("code", aaTask.getCode());
					taskJson.put("type", aaTask.getType());
					taskJson.put("params", aaTask.getParams());
					taskJson.put("coperator", aaTask.getCoperator());
					
					JSONObject rootJson = new JSONObject();
					rootJson.put("cmd", "$0110");
					rootJson.put("type", "0");
					rootJson.put("content", taskJson);
					rootJson.put("timestamp", System.currentTimeMillis());
					rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
					logger.info("ctr start to send 0110task: " + aaTask.getCode()+"-"+aaTask.getNextTime());
					
					Message msg_obj = 
						new Message("ws_node", "inhe-ami-dal", CodeUtil.getMqCode(), rootJson.toString().getBytes());
					SendResult result;
					try {
						result = producerNode.send(msg_obj);
					} catch (Exception e) {
						aaTask.setExecing("N");// not sent: the next scan sends it again
						throw e;
					}
					// If the broker answers with a status other than SEND_OK, execing stays "Y"
					// and later scans skip the task until init reloads the table.
					if (result.getSendStatus().equals(SendStatus.SEND_OK)){
						logger.info("ctr->dal-0110 success." + rootJson.toString());
						finishEx(rootJson);
					}
				}
			} catch (Exception e) {
				logger.error("ctr check dal task error.", e);
			}
		}
	}
	
	/**
	 * Finds the task again by the code inside the sent message. sn is bumped in memory first, so a
	 * task with a cycle of zero or less throws after the bump, keeps execing "Y" and is not
	 * written back. The exception reaches check's catch and is logged.
	 */
	private void finishEx(JSONObject root) {
		JSONObject content = root.getJSONObject("content");
		
		AaTask aaTask = taskList.get(content.getString("code"));
		if (aaTask == null) {
			throw new InheExceptionBase(-100000, "can not find task.");
		}
		// The short cast wraps, so 32767 + 1 becomes -32768.
		aaTask.setSn((short)(aaTask.getSn()+1));
		
		// calculate next execution time
		Date nextTime = null;
		if (aaTask.getCycle() > 0) {
			// The next time is derived from baseTime, cycle and cycleType, with cycleType parsed
			// as an int; a non-numeric cycleType throws.
			nextTime = DateUtil.getNextTime(aaTask.getBaseTime(), aaTask.getCycle(), Integer.parseInt(aaTask.getCycleType()));
		} else {
			throw new InheExceptionBase(-100000, "read task cycle error.");
		}
		
		//update task
		aaTask.setNextTime(nextTime);
		aaTask.setExecing("N");
		// Selective update writes only the non-null fields of the task.
		aaTaskMapper.updateByPrimaryKeySelective(aaTask);
		logger.info("ctr update amrTaskFields success: " + aaTask.getCode()+"-"+aaTask.getNextTime());
	}

	@Override
	public void run(ApplicationArguments args) throws Exception {
		this.init();
	}

}

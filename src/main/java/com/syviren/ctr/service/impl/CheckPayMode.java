/*
 * Keeps an in-memory map of pay-mode tasks keyed by code and drives them through the control node
 * with RocketMQ messages. At startup, run calls init, which calls the mapper's initExecuting and
 * then streams the selectExecuting rows into taskList. check then scans that map; for each due
 * task it persists a claim flag and sends a $0105 command of type 0. finish handles the control
 * node's reply: it closes the task in the database and drops it from the map. operation sends a
 * one-off $0105 built from caller parameters.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.dao.AmrPayModeTaskMapper;
import com.syviren.ctr.service.ICheck;
import com.syviren.model.AmrPayModeTask;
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
public class CheckPayMode implements ICheck, ApplicationRunner {

	private final Logger logger = LoggerFactory.getLogger(CheckPayMode.class);

	/**
	 * Tasks keyed by task code, shared by the result handler in init, the scan in check and the
	 * replies in finish, which is why a concurrent map is used.
	 */
	private final ConcurrentHashMap<String, AmrPayModeTask> taskList = new ConcurrentHashMap<>();

	@Autowired
	ProducerNode producerNode;
	@Autowired
	AmrPayModeTaskMapper amrPayModeTaskMapper;
	@Autowired
	SqlSessionTemplate template;

	@Override
	public void init() {
		amrPayModeTaskMapper.initExecuting();

		// Rows are handed to the handler one at a time rather than collected into a list. An
		// exception for one row is logged inside the handler and does not stop the remaining rows.
		template.select("com.syviren.ctr.dao.AmrPayModeTaskMapper.selectExecuting", new ResultHandler<Object>() {

			@Override
			public void handleResult(ResultContext<?> resultContext) {
				try {
					AmrPayModeTask amrPayModeTask = (AmrPayModeTask) resultContext.getResultObject();
					// Status 3 rows not yet tracked are added. The map starts empty, so the status
					// 5 branch matches only a code added earlier in the same result set or by an
					// earlier init call.
					if (!taskList.containsKey(amrPayModeTask.getCode()) && "3".equals(amrPayModeTask.getStatus())) {

						taskList.putIfAbsent(amrPayModeTask.getCode(), amrPayModeTask);
					} else if (taskList.containsKey(amrPayModeTask.getCode()) && "5".equals(amrPayModeTask.getStatus())) {
						// A status 5 row for a tracked task is dropped from memory, and the
						// control node is sent a $0105 of type 1 carrying only the code.
						taskList.remove(amrPayModeTask.getCode());

						JSONObject taskJson = new JSONObject();
						taskJson.put("code", amrPayModeTask.getCode());

						JSONObject rootJson = new JSONObject();
						rootJson.put("cmd", "$0105");
						rootJson.put("type", "1");
						rootJson.put("content", taskJson);
						// The timestamp is put in before hashing, so the md5 sign covers cmd,
						// type, content and timestamp as fastjson serializes them; sign itself is
						// not part of the hashed text.
						rootJson.put("timestamp", System.currentTimeMillis());
						// 签名
						rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));

						Message msg_obj = new Message("ws_node", "inhe-ami-control", CodeUtil.getMqCode(),
								rootJson.toString().getBytes());
						SendResult result = producerNode.send(msg_obj);
						// Only SEND_OK is logged; any other status passes silently.
						if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
							logger.info("ctr->control-0105 success. " + rootJson.toString());
						}
					}
				} catch (Exception e) {
					logger.error("ctr init paymode task error.", e);
				}

			}

		});

	}

	/**
	 * Builds the message straight from params (code, dev and the caller's type) without reading or
	 * changing taskList or the database; a send exception propagates to the caller.
	 */
	@Override
	public void operation(JSONObject params) throws Exception {
		JSONObject taskJson = new JSONObject();
		taskJson.put("code", params.getString("code"));
		taskJson.put("dev", params.getString("dev"));

		JSONObject rootJson = new JSONObject();
		rootJson.put("cmd", "$0105");
		rootJson.put("type", params.getString("type"));
		rootJson.put("content", taskJson);
		rootJson.put("timestamp", System.currentTimeMillis());
		// 签名
		rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));

		Message msg_obj = new Message("ws_node", "inhe-ami-control", CodeUtil.getMqCode(),
				rootJson.toString().getBytes());
		SendResult result = producerNode.send(msg_obj);
		if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
			logger.info("ctr->control-0105 success. " + rootJson.toString());
		}

	}

	/**
	 * Synchronized so two scans cannot claim the same task at once. The ConcurrentHashMap iterator
	 * is weakly consistent, so entries added or removed during the scan do not make it throw. Each
	 * entry has its own try, so one failing task is logged and the scan continues.
	 */
	@Override
	public synchronized void check() {
		Iterator<Map.Entry<String, AmrPayModeTask>> entrys = taskList.entrySet().iterator();
		while (entrys.hasNext()) {
			try {
				Map.Entry<String, AmrPayModeTask> entry = entrys.next();
				AmrPayModeTask amrPayModeTask = entry.getValue();
				// Flag 0 means not yet sent; a task with any other value is skipped until finish
				// sets the flag back to 0.
				if (!"0".equals(amrPayModeTask.getExecingFlag())) {
					continue;
				}
				Boolean exec = false;
				// FailureType 0 runs at once; 1 waits until execTime is reached. For example, with
				// execTime 10:00, a scan at 09:59 skips the task and one at 10:00 runs it. Any
				// other value never runs.
				if ("0".equals(amrPayModeTask.getFailureType())) {
					exec = true;
				} else if ("1".equals(amrPayModeTask.getFailureType())
						&& amrPayModeTask.getExecTime().getTime() <= new Date().getTime()) {
					exec = true;
				}
				if (!exec) {
					continue;
				}
				// The claim is persisted before the message is sent. If the send returns without
				// SEND_OK, the flag stays 1 and check will not resend the task.
				amrPayModeTask.setExecingFlag("1");
				amrPayModeTask.setActualExecTime(new Date());
				amrPayModeTaskMapper.updateByPrimaryKeySelective(amrPayModeTask);

				// send to control
				JSONObject taskJson = new JSONObject();
				taskJson.put("code", amrPayModeTask.getCode());
				taskJson.put("scheme_type", amrPayModeTask.getSchemeType());
				taskJson.put("try_cycle", amrPayModeTask.getTryTime());
				taskJson.put("try_times", amrPayModeTask.getTryTimes());
				taskJson.put("operator", amrPayModeTask.getCoperator());
				taskJson.put("ip", amrPayModeTask.getIp());
				taskJson.put("mac", amrPayModeTask.getMac());

				JSONObject rootJson = new JSONObject();
				rootJson.put("cmd", "$0105");
				rootJson.put("type", "0");
				rootJson.put("content", taskJson);
				rootJson.put("timestamp", System.currentTimeMillis());
				// 签名
				rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));

				Message msg_obj = new Message("ws_node", "inhe-ami-control", CodeUtil.getMqCode(),
						rootJson.toString().getBytes());
				SendResult result;
				try {
					result = producerNode.send(msg_obj);
				} catch (Exception e) {
					amrPayModeTask.setExecingFlag("0");// not sent: the next scan sends it again
					throw e;
				}
				if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
					logger.info("ctr->control-0105 success. " + rootJson.toString());
				}
			} catch (Exception e) {
				logger.error("ctr check paymode task error.", e);
			}

		}
	}

	/**
	 * Looks the task up by content.code and throws -100000 if it is not tracked. Otherwise it sets
	 * flag 0 and status 6, removes the task and persists it. A second reply for the same code
	 * throws, because the entry is already gone.
	 */
	@Override
	public void finish(JSONObject root) {
		JSONObject content = root.getJSONObject("content");
		AmrPayModeTask amrPayModeTask = taskList.get(content.getString("code"));
		if (amrPayModeTask == null) {
			throw new InheExceptionBase(-100000, "can not find task.");
		}
		amrPayModeTask.setExecingFlag("0");
		amrPayModeTask.setStatus("6");
		taskList.remove(amrPayModeTask.getCode());
		amrPayModeTaskMapper.updateByPrimaryKeySelective(amrPayModeTask);
	}

	/**
	 * Spring Boot calls this once the application has started, so the map is filled at startup.
	 */
	@Override
	public void run(ApplicationArguments args) throws Exception {
		init();
	}

}

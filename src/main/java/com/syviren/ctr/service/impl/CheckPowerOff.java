/*
 * Keeps an in-memory map of power-off tasks keyed by code and steps each task through timed phases
 * by exchanging $0104 commands with the control node over RocketMQ. init, run at startup, loads
 * status 3 rows into taskList. check sends the current phase of every idle task whose time has
 * come and marks it busy. finish reads the node's reply, moves the task to its next phase or
 * closes it, and marks it idle again. Two fields carry the state: execing (N idle, Y awaiting a
 * reply) and execingFlag (the phase: 0, 1, 2, or 3 when done); schemeType picks the path through
 * the phases.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.dao.AmrPowerOffTaskMapper;
import com.syviren.ctr.service.ICheck;
import com.syviren.model.AmrPowerOffTask;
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
public class CheckPowerOff implements ICheck, ApplicationRunner {

	private final Logger logger = LoggerFactory.getLogger(CheckPowerOff.class);

	/**
	 * Entries leave this map when finish or check sets status 6, or when init meets a status 5 row
	 * for a tracked code.
	 */
	private final ConcurrentHashMap<String, AmrPowerOffTask> taskList = new ConcurrentHashMap<>();

	@Autowired
	ProducerNode producerNode;
	@Autowired
	AmrPowerOffTaskMapper amrPowerOffTaskMapper;
	@Autowired
	SqlSessionTemplate template;

	@Override
	public void init() {
		amrPowerOffTaskMapper.initExecuting();

		template.select("com.syviren.ctr.dao.AmrPowerOffTaskMapper.selectExecuting", new ResultHandler<Object>() {

			@Override
			public void handleResult(ResultContext<?> resultContext) {
				try {
					AmrPowerOffTask amrPowerOffTask = (AmrPowerOffTask) resultContext.getResultObject();
					// Status 3 rows not yet tracked are added. A status 5 row for a code already
					// tracked is removed, and a $0104 of type 1 carrying only the code is sent.
					if (!taskList.containsKey(amrPowerOffTask.getCode()) && "3".equals(amrPowerOffTask.getStatus())) {

						taskList.putIfAbsent(amrPowerOffTask.getCode(), amrPowerOffTask);
					} else if (taskList.containsKey(amrPowerOffTask.getCode())
							&& "5".equals(amrPowerOffTask.getStatus())) {
						taskList.remove(amrPowerOffTask.getCode());

						JSONObject taskJson = new JSONObject();
						taskJson.put("code", amrPowerOffTask.getCode());

						JSONObject rootJson = new JSONObject();
						rootJson.put("cmd", "$0104");
						rootJson.put("type", "1");
						rootJson.put("content", taskJson);
						// The md5 sign is computed over the JSON text holding cmd, type, content
						// and timestamp, before sign itself is added.
						rootJson.put("timestamp", System.currentTimeMillis());
						// 签名
						rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));

						Message msg_obj = new Message("ws_node", "inhe-ami-control", CodeUtil.getMqCode(),
								rootJson.toString().getBytes());
						SendResult result = producerNode.send(msg_obj);
						if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
							logger.info("ctr->control-0104 success. " + rootJson.toString());
						}
					}
				} catch (Exception e) {
					logger.error("ctr init poweroff task error.", e);
				}

			}

		});

	}

	/**
	 * Forwards a caller-built $0104 (code, dev, type) without reading or changing taskList or the
	 * database; send exceptions reach the caller.
	 */
	@Override
	public void operation(JSONObject params) throws Exception {
		JSONObject taskJson = new JSONObject();
		taskJson.put("code", params.getString("code"));
		taskJson.put("dev", params.getString("dev"));

		JSONObject rootJson = new JSONObject();
		rootJson.put("cmd", "$0104");
		rootJson.put("type", params.getString("type"));
		rootJson.put("content", taskJson);
		rootJson.put("timestamp", System.currentTimeMillis());
		// 签名
		rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));

		Message msg_obj = new Message("ws_node", "inhe-ami-control", CodeUtil.getMqCode(),
				rootJson.toString().getBytes());
		SendResult result = producerNode.send(msg_obj);
		if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
			logger.info("ctr->control-0104 success. " + rootJson.toString());
		}

	}

	/**
	 * Synchronized so concurrent scans cannot both claim a task. Each entry has its own try, so a
	 * failing task is logged and the rest are still scanned.
	 */
	@Override
	public synchronized void check() {
		Iterator<Map.Entry<String, AmrPowerOffTask>> entrys = taskList.entrySet().iterator();
		while (entrys.hasNext()) {
			try {
				Map.Entry<String, AmrPowerOffTask> entry = entrys.next();
				AmrPowerOffTask amrPowerOffTask = entry.getValue();
				// Only idle tasks are considered; Y means a command is out and finish has not yet
				// handled the reply.
				if (!"N".equals(amrPowerOffTask.getExecing())) {
					continue;
				}
				// Phase 0 always runs. Phase 1 waits for the start time on schemes 0 and 2 and for
				// the end time on scheme 4. Phase 2 waits for the end time on schemes 3 and 0 and
				// for the start time on scheme 4. Example: scheme 0 with start 08:00 and end 18:00
				// sends phase 0 at once, phase 1 at 08:00 and phase 2 at 18:00.
				Boolean exec = false;
				if ("0".equals(amrPowerOffTask.getExecingFlag())) {
					exec = true;
				} else if ("1".equals(amrPowerOffTask.getExecingFlag())) {
					if ("0".equals(amrPowerOffTask.getSchemeType())
							&& amrPowerOffTask.getStartDatetime().getTime() <= new Date().getTime()) {
						exec = true;
					} else if ("2".equals(amrPowerOffTask.getSchemeType())
							&& amrPowerOffTask.getStartDatetime().getTime() <= new Date().getTime()) {
						exec = true;
					} else if ("4".equals(amrPowerOffTask.getSchemeType())
							&& amrPowerOffTask.getEndDatetime().getTime() <= new Date().getTime()) {
						exec = true;
					}
				} else if ("2".equals(amrPowerOffTask.getExecingFlag())) {
					if ("3".equals(amrPowerOffTask.getSchemeType())
							&& amrPowerOffTask.getEndDatetime().getTime() <= new Date().getTime()) {
						exec = true;
					} else if ("4".equals(amrPowerOffTask.getSchemeType())
							&& amrPowerOffTask.getStartDatetime().getTime() <= new Date().getTime()) {
						exec = true;
					} else if ("0".equals(amrPowerOffTask.getSchemeType())
							&& amrPowerOffTask.getEndDatetime().getTime() <= new Date().getTime()) {
						exec = true;
					}
				}
				if (!exec) {
					continue;
				}
				// 更新状态
				amrPowerOffTask.setExecing("Y");
				// scheme and flag are read before any change, so the message reports the phase
				// being executed. finish later compares that phase with the task's flag.
				String scheme = amrPowerOffTask.getSchemeType();
				String flag = amrPowerOffTask.getExecingFlag();
				// A scheme 0 or 4 task still at phase 0 whose end time has passed is closed with
				// status 6 and removed without sending anything; it is persisted with execing Y.
				if(("0".equals(scheme) || "4".equals(scheme)) && "0".equals(flag) && amrPowerOffTask.getEndDatetime().getTime() <= new Date().getTime()){
					amrPowerOffTask.setStatus("6");
					taskList.remove(amrPowerOffTask.getCode());
					amrPowerOffTaskMapper.updateByPrimaryKeySelective(amrPowerOffTask);
					
					continue;
				}
				// Only phase 0 sets actualExecTime and writes the fixed actualOffDate; later
				// phases leave both as phase 0 set them.
				if ("0".equals(flag)) {
					amrPowerOffTask.setActualExecTime(new Date());
					amrPowerOffTask.setActualOffDate("1970-01-01");
				}
				// Persisted with execing Y before the send. If the send returns without SEND_OK,
				// execing stays Y and check skips the task until a reply arrives.
				amrPowerOffTaskMapper.updateByPrimaryKeySelective(amrPowerOffTask);

				// send to control
				JSONObject taskJson = new JSONObject();
				taskJson.put("code", amrPowerOffTask.getCode());
				taskJson.put("scheme", scheme);
				taskJson.put("flag", flag);
				// stime and etime are put in as Date objects, so their form in the message is
				// whatever fastjson writes for a Date.
				taskJson.put("stime", amrPowerOffTask.getStartDatetime());
				taskJson.put("etime", amrPowerOffTask.getEndDatetime());
				taskJson.put("operator", amrPowerOffTask.getCoperator());
				taskJson.put("ip", amrPowerOffTask.getIp());
				taskJson.put("mac", amrPowerOffTask.getMac());

				JSONObject rootJson = new JSONObject();
				rootJson.put("cmd", "$0104");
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
					amrPowerOffTask.setExecing("N");// not sent: the next scan sends it again
					throw e;
				}
				if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
					logger.info("ctr->control-0104 success. " + rootJson.toString());
				}
			} catch (Exception e) {
				logger.error("ctr check poweroff task error.", e);
			}

		}
	}

	/**
	 * Advances the phase named in the node's reply. A reply that carries any type field returns at
	 * once, so only replies without one change state.
	 */
	@Override
	public void finish(JSONObject root) {
		JSONObject content = root.getJSONObject("content");
		String type = root.getString("type");
		if(type != null){
			return;
		}
		// An unknown code throws -100000. So does a reply whose flag is not the task's current
		// phase, which rejects a repeated reply for a phase already advanced. Both throws leave
		// execing at Y.
		AmrPowerOffTask amrPowerOffTask = taskList.get(content.getString("code"));
		if (amrPowerOffTask == null) {
			throw new InheExceptionBase(-100000, "can not find task.");
		}
		String flag = content.getString("flag");
		// 检查flag
		if (!amrPowerOffTask.getExecingFlag().equals(flag)) {
			throw new InheExceptionBase(-100000, "flag error.");
		}

		// 获取scheme
		String scheme = amrPowerOffTask.getSchemeType();
		// 跳状态
		if ("0".equals(flag)) {
			// Phase paths by scheme: 0 goes 0, 1, 2, done; 2 goes 0, 1, done; 3 goes 0, 2, done; 4
			// goes 0, 2, 1, done. Any other scheme stays at phase 0, so check sends phase 0 again
			// after the reply.
			if ("0".equals(scheme) || "2".equals(scheme)) {
				amrPowerOffTask.setExecingFlag("1");
			} else if ("3".equals(scheme) || "4".equals(scheme)) {
				amrPowerOffTask.setExecingFlag("2");
			}
		} else if ("1".equals(flag)) {
			if ("0".equals(scheme)) {
				amrPowerOffTask.setExecingFlag("2");
			} else if ("2".equals(scheme) || "4".equals(scheme)) {
				amrPowerOffTask.setExecingFlag("3");
				// Phase 3 with status 6 marks completion, and removing the task from the map stops
				// check from sending it.
				amrPowerOffTask.setStatus("6");
				taskList.remove(amrPowerOffTask.getCode());
			}
		} else if ("2".equals(flag)) {
			if ("4".equals(scheme)) {
				amrPowerOffTask.setExecingFlag("1");
			} else if ("3".equals(scheme) || "0".equals(scheme)) {
				amrPowerOffTask.setExecingFlag("3");
				amrPowerOffTask.setStatus("6");
				taskList.remove(amrPowerOffTask.getCode());
			}
		}
		// 更新状态
		amrPowerOffTask.setExecing("N");
		// Persists the new phase, status and execing N together, even when no transition matched,
		// so check may pick the task up again once its time comes.
		amrPowerOffTaskMapper.updateByPrimaryKeySelective(amrPowerOffTask);
	}

	/**
	 * Spring Boot calls this after startup, so tasks are loaded into the map when the application
	 * starts.
	 */
	@Override
	public void run(ApplicationArguments args) throws Exception {
		init();
	}

}

/*
 * Scans Redis for keys starting with "MSG:OPERATOR:" at most once per FCycle minutes. When any
 * exist, it sends a single $0901 message of type "939" to inhe-ami-msg. init() reads FCycle from
 * event type 939's params, defaulting to 5. It also sets FLastScan one cycle in the past so the
 * first check() is due at once. run() calls init at startup, and check() calls it if that has not
 * happened yet.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.build.utils.SpringUtil;
import com.syviren.ctr.dao.SysEventTypeMapper;
import com.syviren.ctr.service.ICheck;
import com.syviren.model.SysEventType;
import com.syviren.utils.CodeUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class CheckDelayMsgOperator implements ICheck, ApplicationRunner{
	
	private final Logger logger = LoggerFactory.getLogger(CheckDelayMsgOperator.class);
	
	@Autowired
	ProducerNode producerNode;
	@Autowired
	SysEventTypeMapper sysEventTypeMapper;
	
	/**
	 * Minutes between scans; null until init has run.
	 */
	private Short FCycle;
	/**
	 * Time of the last check() that passed the interval test.
	 */
	private Date FLastScan;

	@Override
	public synchronized void check() {
		InheRedisTemplate redisTemplate = SpringUtil.getBean(
				"inheRedisTemplate", InheRedisTemplate.class);
		try {
			// Covers a check() that arrives before the startup runner has called init.
			if (FCycle == null) this.init();
			Calendar execTime = Calendar.getInstance();
			execTime.setTime(FLastScan);
			execTime.add(Calendar.MINUTE, FCycle);
			Date currTime = new Date();
			// Example: FCycle 5 and FLastScan 10:00 give 10:05. A call at 10:04 does nothing,
			// while one at 10:06 scans; exactly 10:05 does not, since before() is strict.
			if (execTime.getTime().before(currTime)) {
				String key = "MSG:OPERATOR:";
				Set<String> list = redisTemplate.getStringKeys(key);
				if (list.size() > 0) {
					JSONObject rootJson = new JSONObject();
					JSONObject content = new JSONObject();
					content.put("type", "939");
	
					rootJson.put("cmd", "$0901");
					rootJson.put("content", content);
					rootJson.put("timestamp", System.currentTimeMillis());
					rootJson.put("source", "inhe-ami-ctr");
					rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
	
					Message msg_obj = new Message(
							"ws_node", 
							"inhe-ami-msg", 
							CodeUtil.getMqCode(), 
							rootJson.toString().getBytes());
					SendResult result = producerNode.send(msg_obj);
					if (result.getSendStatus().equals(SendStatus.SEND_OK)){
						logger.info("ctr->msg939-0901 success. " + rootJson.toString());
					}
					logger.info("send operator message:" + list.size());
				}
				// Advanced even when no keys were found, so the next scan waits a full cycle; an
				// exception above leaves it unchanged, so the next call retries.
				FLastScan = currTime;
			}
		} catch (Exception e) {
			logger.error("scan msg user error.", e);
		}
	}

	@Override
	public void run(ApplicationArguments args) throws Exception {
		this.init();
	}

	@Override
	public void init() {
		// Runs only once; later calls keep the cycle first loaded.
		if (FCycle != null) return;
		SysEventType eventType = 
			sysEventTypeMapper.selectByPrimaryKey(939);
		if (!StringUtils.isEmpty(eventType.getParams())) {
			// params must be a whole number in short range, otherwise parseShort throws out of
			// init.
			FCycle = Short.parseShort(eventType.getParams());
		} else {
			// 缺省轮询周期5分钟
			FCycle = 5;
		}
		Calendar execTime = Calendar.getInstance();
		// Back-dating by one cycle makes execTime in check() equal to the init time, so the first
		// later call scans.
		execTime.add(Calendar.MINUTE, -FCycle);
		FLastScan = execTime.getTime();
	}
}

/*
 * Polls Redis for keys starting with "MSG:CUSTOMER:". When any exist, it sends one $0901 message
 * of type DELAY to the inhe-ami-msg tag, whatever the number of keys. It has no interval of its
 * own: each check() call looks and may send.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.build.utils.SpringUtil;
import com.syviren.utils.CodeUtil;

import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CheckDelayMsgCustomer{
	
	private final Logger logger = LoggerFactory.getLogger(CheckDelayMsgCustomer.class);
    
    @Autowired
    ProducerNode producerNode;

	public synchronized void check() {
		// The template is fetched from the Spring context on every call rather than injected.
		InheRedisTemplate redisTemplate = SpringUtil.getBean("inheRedisTemplate", InheRedisTemplate.class);
		try {
			String key = "MSG:CUSTOMER:";
			Set<String> list = redisTemplate.getStringKeys(key);
			// Zero keys sends nothing; lookup or send errors fall to the catch below and are only
			// logged.
			if (list.size() > 0) {
				JSONObject rootJson = new JSONObject();
				JSONObject content = new JSONObject();
				content.put("type", "DELAY");

				rootJson.put("cmd", "$0901");
				rootJson.put("content", content);
				rootJson.put("timestamp", System.currentTimeMillis());
				rootJson.put("source", "inhe-ami-ctr");
				// sign is the MD5 hex of the body text before sign itself is added.
				rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));

				Message msg_obj = new Message("ws_node", "inhe-ami-msg", CodeUtil.getMqCode(), rootJson.toString().getBytes());
				SendResult result = producerNode.send(msg_obj);
				if (result.getSendStatus().equals(SendStatus.SEND_OK)){
					logger.info("ctr->msgDELAY-0901 success. " + rootJson.toString());
				}
			}
        	
		} catch (Exception e) {
			logger.error("scan msg user error.", e);
		}
	}
}

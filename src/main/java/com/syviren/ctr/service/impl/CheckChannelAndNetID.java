/*
 * Scans devices whose network parameters hold a CHANNEL other than "A" and a non-blank NETID. For
 * each one it caches the parsed parameters by device address in rfConMap and sends the device a
 * channel/netid read command through the message queue. check() runs the scan only when dictionary
 * entry NW_TYPE/01 is not "N". execStep() takes results, loads each command's outcome from Redis,
 * and compares a successful read with the cached values. For each value that differs it sends a
 * set command; replies to set commands are only logged.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.dao.AaTaskMapper;
import com.syviren.ctr.service.ICheck;
import com.syviren.dao.SysDictionaryMapper;
import com.syviren.model.AmDevice;
import com.syviren.model.SysDictionary;
import com.syviren.utils.AmiUtil;
import com.syviren.utils.CodeUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;

@Service
public class CheckChannelAndNetID implements ICheck, ApplicationRunner {
	
	private final Logger logger = LoggerFactory.getLogger(CheckChannelAndNetID.class);
	
	/**
	 * Keyed by device address; the value is the whole parsed nwParams map, so processCmd can later
	 * read CHANNEL and NETID back. Filled by check() and cleared only by init(), so entries from
	 * earlier scans remain.
	 */
	private final ConcurrentHashMap<String, Map<String,String>> rfConMap = new ConcurrentHashMap<String, Map<String,String>>();
	
	@Autowired
	ProducerNode producerNode;
	@Autowired
	AaTaskMapper aaTaskMapper;
	@Autowired
	SysDictionaryMapper sysDictionaryMapper;
	@Autowired
	SqlSessionTemplate template;
	@Autowired
	InheRedisTemplate redisTemplate;
	@Value("${spring.application.name}")
	private String source;
	
	@Override
	public void init() {
		rfConMap.clear();
	}

	@Override
	public void operation(JSONObject params) throws Exception {
	}

	@Override
	public synchronized void check() {
		// Any V1 other than "N", including null, lets the scan go ahead.
		final SysDictionary sysDic = sysDictionaryMapper.selectByTableAndCode("NW_TYPE", "01");
		if ("N".equals(sysDic.getV1())) {
			logger.info("RF NW_TYPE auto-correct function is not actived.");
			return;
		}
		
		// One read-command body is built per scan and reused for every device, so all devices in a
		// scan share the same command code.
		JSONObject fieldJson = new JSONObject();
		String amrCode = CodeUtil.getCmdCode();
		fieldJson.put("code", amrCode);
		fieldJson.put("head", source +"/channel_netid");
		fieldJson.put("field", "NW000004");
		fieldJson.put("cmd_type", "CHANNELNET");
		fieldJson.put("ref_code", "");
		fieldJson.put("params", "0");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		
		// Rows are streamed to the handler one at a time; an exception on one row is logged and
		// the following rows are still handled.
		template.select("com.syviren.dao.AmDeviceMapper.selectRfCon", new ResultHandler<Object>() {
			public void handleResult(ResultContext<? extends Object> resultContext) {
				try {
					AmDevice amDevice = (AmDevice) resultContext.getResultObject();
					String nwParams = amDevice.getNwParams();
					if (StringUtils.isNotBlank(nwParams)) {
						// Entries are split on ";" and key from value on ":", so
						// "CHANNEL:3;NETID:12" would give CHANNEL=3 and NETID=12.
						Map<String, String> paramsMap = AmiUtil.strToMap(nwParams, ";", ":");
						String channel = paramsMap.get("CHANNEL");
						String netid = paramsMap.get("NETID");
						// Devices on channel "A" or without a NETID are neither cached nor
						// queried, so their replies are later ignored as not in the map.
						if (!"A".equals(channel) && StringUtils.isNotBlank(netid)) {
							String addr = amDevice.getDeviceAddress();
							rfConMap.put(addr, paramsMap);
							sendToCmd(addr, fieldJson);
						}
					}
				} catch (Exception e) {
					logger.error("ctr check channel and netid error.", e);
				}
			}
		});
	}

	/**
	 * The try wraps the whole loop, so an exception on one element also skips every element after
	 * it.
	 */
	public void execStep(JSONObject jobj) {
		try {
			JSONArray content = jobj.getJSONArray("content");
			for (int i=0; i<content.size(); i++){
				JSONObject cmdJson = content.getJSONObject(i);
				processCmd(cmdJson);
			}
		} catch (Exception e) {
			logger.error("ctr execStep channel and netid error.", e);
		}
	}
	
	private void processCmd(JSONObject cmdJson) {
		String cmd = cmdJson.getString("cmd");
		String cmdKey = "CMD_INFO" + cmd;
		JSONObject cmdValue = JSON.parseObject(redisTemplate.getValue(cmdKey));
		if (cmdValue == null) {
			logger.info("cmdKey is not existed: " + cmdKey);
			return;
		}
		
		// Results other than "S" are dropped without logging.
		if ("S".equals(cmdValue.getString("result"))) { // 成功
			String dev = cmdValue.getString("dev");
			Map<String,String> docValue = rfConMap.get(dev);
			if (docValue == null) {
				logger.info("dev is not in the map: " + dev);
				return;
			}
			// head was built as source + "/" + kind, so head[1] names the command kind:
			// channel_netid, channel or netid.
			String[] head = cmdValue.getString("head").split("/");
			if ("channel_netid".equals(head[1])) {
				String[] data = cmdValue.getString("data").split("=");
				// the part after '=' holds comma-separated key:value pairs
				Map<String,String> readValue = AmiUtil.strToMap(data[1], ",", ":");
				// Example: data after '=' of "Channel:3,NetID:12" with cached CHANNEL=5 and
				// NETID=12 sends one set-channel command with params "5|0" and no netid command. A
				// reply missing Channel also counts as different.
				if (!docValue.get("CHANNEL").equals(readValue.get("Channel"))) {
					logger.info(dev + " channel " + readValue.get("Channel") + " is not equal to document value " + docValue.get("CHANNEL"));
					setChannelCmd(dev, docValue.get("CHANNEL"));
				}
				if (!docValue.get("NETID").equals(readValue.get("NetID"))) {
					logger.info(dev + " netid " + readValue.get("NetID") + " is not equal to document value " + docValue.get("NETID"));
					setNetIdCmd(dev, docValue.get("NETID"));
				}
			} else if ("channel".equals(head[1])) {
				// The logged new value is the cached document value, not a value read back from
				// the device.
				logger.info(dev + " set channel success. newValue:" + docValue.get("CHANNEL"));
			} else if ("netid".equals(head[1])) {
				logger.info(dev + " set netid success. newValue:" + docValue.get("NETID"));
			}
		}
	}
	
	/**
	 * Builds a write command whose params are the wanted channel followed by "|0", for example
	 * "5|0".
	 */
	private void setChannelCmd(String addr, String channel) {
		JSONObject fieldJson = new JSONObject();
		String amrCode = CodeUtil.getCmdCode();
		fieldJson.put("code", amrCode);
		fieldJson.put("head", source +"/channel");
		fieldJson.put("field", "NW000007W");
		fieldJson.put("cmd_type", "CHANNEL");
		fieldJson.put("ref_code", "");
		fieldJson.put("params", channel+"|0");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		sendToCmd(addr, fieldJson);
	}
	
	/**
	 * Same shape as setChannelCmd, but for NETID with its own field and cmd_type.
	 */
	private void setNetIdCmd(String addr, String netid) {
		JSONObject fieldJson = new JSONObject();
		String amrCode = CodeUtil.getCmdCode();
		fieldJson.put("code", amrCode);
		fieldJson.put("head", source +"/netid");
		fieldJson.put("field", "NW000008W");
		fieldJson.put("cmd_type", "NETID");
		fieldJson.put("ref_code", "");
		fieldJson.put("params", netid+"|0");
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		sendToCmd(addr, fieldJson);
	}

	/**
	 * Wraps addr and field_json in a $0069 body and signs it with the MD5 hex of the body text
	 * before sign is added. It then sends the body to topic ws_node, tag inhe-ami-center. A non-OK
	 * status is not logged. Exceptions are logged and swallowed, so callers never learn that a
	 * send failed.
	 */
	public void sendToCmd(String addr, JSONObject fieldJson) {
		try {
			JSONObject body = new JSONObject();
			body.put("cmd", "$0069");
			body.put("addr", addr);
			body.put("field_json", fieldJson);
			body.put("timestamp", System.currentTimeMillis());
			body.put("sign", DigestUtils.md5Hex(body.toString()));
			Message msg_obj = 
				new Message("ws_node", "inhe-ami-center", CodeUtil.getMqCode(), body.toString().getBytes());
			SendResult result = producerNode.send(msg_obj);
			if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
				logger.info("ctr->center-0069. " + body.toString());
			}
		} catch (Exception e) {
			logger.error("ctr send 0069 failed.", e);
		}
	}
	
	@Override
	public void run(ApplicationArguments args) throws Exception {
		this.init();
	}

}

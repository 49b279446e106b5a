/*
 * Pushes network settings to devices at startup and records each device's result. init streams the
 * selectNetworking devices and sends each one a signed $0111 message. When the send returns
 * SEND_OK, init marks the device with NwExecing "Y". finish clears that mark and stores the
 * reported status, and check does nothing, so no periodic work happens here.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.service.ICheck;
import com.syviren.dao.AmDeviceMapper;
import com.syviren.model.AmDevice;
import com.syviren.utils.CodeUtil;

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
 * 扫描网络类型
 */
@Service
public class CheckNetworkTask implements ICheck, ApplicationRunner{
	/**
	 * 日志对象
	 */
	private final Logger logger = LoggerFactory.getLogger(CheckNetworkTask.class);
	
	@Autowired
	AmDeviceMapper amDeviceMapper;
	
	/**
	 * 发送mq对象
	 */
	@Autowired
	ProducerNode producerNode;
	
	@Autowired
	SqlSessionTemplate template;
	
	@Override
	public void init() {
		// Rows are handled one at a time; an error on one device is logged and the remaining
		// devices are still sent.
		this.template.select("com.syviren.dao.AmDeviceMapper.selectNetworking", new ResultHandler<Object>() {
			@Override
			public void handleResult(ResultContext<? extends Object> resultContext) {
				try {
					AmDevice amDevice = (AmDevice) resultContext.getResultObject();
					JSONObject content = new JSONObject();
					content.put("id", amDevice.getId());
					content.put("nw_status", amDevice.getNwStatus());
					content.put("nw_params", amDevice.getNwParams());
					content.put("addr", amDevice.getDeviceAddress());
					content.put("nw_type", amDevice.getNwType());
					content.put("supplier", amDevice.getSupplier());
					JSONObject rootJson = new JSONObject();
					rootJson.put("cmd", "$0111");
					rootJson.put("content", content);
					rootJson.put("timestamp", System.currentTimeMillis());
					// The MD5 is taken over the JSON before the sign key is added.
					rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
					Message msg_obj = new Message("ws_node", "inhe-ami-control", CodeUtil.getMqCode(),rootJson.toString().getBytes());
					final SendResult result = producerNode.send(msg_obj);
					// A device is marked "Y" only after SEND_OK, so a failed send leaves its row
					// unchanged.
					if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
						logger.info("ctr->control-0111 success. " + rootJson.toString());
						amDevice.setNwExecing("Y");
						amDeviceMapper.updateByPrimaryKeySelective(amDevice);
					}
				} catch (Exception e) {
					logger.error("ctr init network task error.", e);
				}
			}
		});
	}
	
	@Override
	public void check(){
	}
	
	@Override
	public void finish(JSONObject root) {
		JSONObject content = root.getJSONObject("content");
		String id = content.getString("id");
		// The stored status is one above the reported nw_status; for example, a reported 2 is
		// saved as "3". content must carry a numeric nw_status.
		Integer nwStatus = content.getInteger("nw_status")+1;
		// A fresh AmDevice carries only the id, the flag and the status, so the selective update
		// leaves the other columns alone.
		AmDevice amDevice = new AmDevice();
		amDevice.setId(id);
		amDevice.setNwExecing("N");
		amDevice.setNwStatus(nwStatus + "");
		amDeviceMapper.updateByPrimaryKeySelective(amDevice);
	}

	@Override
	public void run(ApplicationArguments args) throws Exception {
		// Sends the network messages once at startup.
		init();
	}
}

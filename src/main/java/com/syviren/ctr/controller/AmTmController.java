/*
 * Serves GET /api/tm/change, which wraps the given id in a signed $9004 event and broadcasts it on
 * RocketMQ topic ws_node with tag broadcast. The reply only reports whether the broker returned
 * SEND_OK, and exceptions become error results.
 */
package com.syviren.ctr.controller;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.result.ResultInfo;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.utils.CodeUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/tm")
public class AmTmController {
	
	@Autowired
	ProducerNode producerNode;
	
	// 修改参数[redis同步]
	@GetMapping(value = "/change")
	public ResultInfo init(String id) {
		ResultInfo resultInfo = null;
		try {
			// 构建自定义事件
			JSONObject taskJson = new JSONObject();
			// The id is forwarded unchecked; a missing query parameter leaves it null.
			taskJson.put("id", id);
			// 包装至mq推送json
			JSONObject rootJson = new JSONObject();
			rootJson.put("cmd", "$9004");
			rootJson.put("content", taskJson);
			rootJson.put("timestamp", System.currentTimeMillis());
			// The digest is taken over the JSON as it stands before the sign key is added.
			rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
			Message msg_obj = new Message("ws_node", "broadcast", CodeUtil.getMqCode(), rootJson.toString().getBytes());
            SendResult result = producerNode.send(msg_obj);
            boolean flag = result.getSendStatus().equals(SendStatus.SEND_OK);
            resultInfo = new ResultInfo(flag);
		} catch (InheExceptionBase inheEx) {
			resultInfo = new ResultInfo(inheEx.getErrorCode(), inheEx.getMessage());
			inheEx.printStackTrace();
		} catch (Exception ex) {
			// Any exception other than InheExceptionBase becomes code -10000 with its message.
			resultInfo = new ResultInfo(-10000, ex.getMessage());
			ex.printStackTrace();
		}
		return resultInfo;
	}

}

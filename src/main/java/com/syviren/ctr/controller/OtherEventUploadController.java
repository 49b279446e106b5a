/*
 * Accepts a posted device event and republishes it as a $0052 message on the ws_node topic with
 * tag inhe-ami-event. The handler reads addr, eventType, data and an optional files object from
 * the body, and send0052 builds, signs and sends the message. Any failure, from parsing through
 * sending, is returned as a ResultInfo error code instead of propagating.
 */
package com.syviren.ctr.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.result.ResultInfo;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.dao.AmrDeviceComMapper;
import com.syviren.utils.CodeUtil;

import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @api {post} /event-upload  事件上传
 * @apiName 事件上传
 * @apiGroup EventUpload
 * @apiParam {String} json {"addr":"abc008","eventType":"19","data":"","files":{"videoFilePath":"","pictureFilePath":""}}
 */
@RestController
@RequestMapping("/api/event")
public class OtherEventUploadController { 
	@Autowired
	ProducerNode producerNode;			
	@Autowired
	InheRedisTemplate redisTemplate;
	@Autowired
	AmrDeviceComMapper amrDeviceComMapper;

	@Value("${spring.application.name}")
	private String source;
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@PostMapping(value = "/event-upload")
    public ResultInfo init(@RequestBody String jsonStr) {
    	ResultInfo resultInfo=null;
    	try {	           	   
    		JSONObject params = JSON.parseObject(jsonStr);
    		if(params==null) throw new InheExceptionBase( -10000, "params error." );
    		String addr = params.getString("addr");
    		String eventType = params.getString("eventType");
    		String data = params.getString("data");
    		// files is the nested JSON object viewed as a map; it is null when the body has no
    		// files field.
    		Map<String,String> files = (Map<String,String>)(Map)params.getJSONObject("files");
    		send0052(addr,eventType,data,files);
    		resultInfo = new ResultInfo(true);
        } catch (InheExceptionBase e) {
        	resultInfo = new ResultInfo(e.getErrorCode(), e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
        	resultInfo = new ResultInfo(-10000, e.getMessage());
            e.printStackTrace();
        }
        return resultInfo;
    }
		
	private void send0052(String addr,String eventType,String data,Map<String,String> files) throws Exception {
    	JSONObject _0052 = new JSONObject();
		_0052.put("cmd", "$0052");
		_0052.put("source", this.source);
		
		JSONObject content = new JSONObject();
		content.put("dev", addr);
		content.put("type", eventType);
		content.put("data", data);
		
		// Each files entry is copied as its own field of content, so videoFilePath and
		// pictureFilePath sit beside dev, type and data; an entry named dev, type or data replaces
		// that value.
		if(files!=null) {
			for (String key : files.keySet()) {
				content.put(key, files.get(key));
			}
		}
		
		_0052.put("content", content);
		_0052.put("timestamp", System.currentTimeMillis());
		// The signature is the MD5 hex of the message text before sign itself is added.
		_0052.put("sign", DigestUtils.md5Hex(_0052.toString()));
		
		//消息的topic
		Message msg_obj = new Message("ws_node",
						"inhe-ami-event", CodeUtil.getMqCode(),_0052.toString().getBytes());
		SendResult result = producerNode.send(msg_obj);
		// A send status other than SEND_OK is raised as -10000, which init passes back to the
		// caller.
		if(!result.getSendStatus().equals(SendStatus.SEND_OK)) throw new InheExceptionBase( -10000, "send $0052 fail." );
    }
	
}

/*
 * Accepts a posted command result for a device and replays it as if the device had answered a real
 * command. The handler parses the JSON body, and imitateExecCmd loads the device and stores a
 * synthetic command record in Redis under CMD_INFO plus a fresh command code. send0061 then
 * publishes a $0061 message that carries the same code and marks the result as successful. The
 * Redis record is written first, so it already exists when the message that names its code goes
 * out.
 */
package com.syviren.ctr.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.result.ResultInfo;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.dao.AmrDeviceComMapper;
import com.syviren.dto.AmrDeviceCom;
import com.syviren.utils.CodeUtil;

import java.util.concurrent.TimeUnit;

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
 * @api {post} /cmd-result-upload  命令结果
 * @apiName 命令执行结果
 * @apiGroup ResultUpload
 * @apiParam {String} json {"addr": "","field": "","data": "","fileContent": "","time": "","cmd_type": "1","ref_code": "1"}
 */
@RestController
@RequestMapping("/api/cmd")
public class OtherCmdResultUploadController { 
	@Autowired
	ProducerNode producerNode;			
	@Autowired
	InheRedisTemplate redisTemplate;
	@Autowired
	AmrDeviceComMapper amrDeviceComMapper;
		
	/**
	 * Spring application name, sent as the source field of each published message.
	 */
	@Value("${spring.application.name}")
	private String source;
	
	@PostMapping(value = "/cmd-result-upload")
    public ResultInfo init(@RequestBody String jsonStr) {
    	ResultInfo resultInfo=null;
    	try {	           	   
    		JSONObject params = JSON.parseObject(jsonStr);
    		// A body that parses to null is rejected with code -10000 before any field is read;
    		// fields missing from a valid body are simply null.
    		if(params==null) throw new InheExceptionBase( -10000, "params error." );
    		String addr = params.getString("addr");
    		String field = params.getString("field");
    		String data = params.getString("data");
    		String fileContent = params.getString("fileContent");
    		String time = params.getString("time");
    		String cmdType = params.getString("cmd_type");
    		String refCode = params.getString("ref_code");
    	
    		imitateExecCmd(addr,field,data,fileContent,time,cmdType,refCode);
    		resultInfo = new ResultInfo(true);
        } catch (InheExceptionBase e) {
        	// Business errors keep their own code and message; any other exception is reported as
        	// -10000 with its message.
        	resultInfo = new ResultInfo(e.getErrorCode(), e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
        	resultInfo = new ResultInfo(-10000, e.getMessage());
            e.printStackTrace();
        }
        return resultInfo;
    }
	
	/**
	 * Builds the command record from the device row and the request values, caches it, then hands
	 * the code on for publishing; when loadDeviceComEx finds no device, this stops with -94030 and
	 * nothing is written or sent.
	 */
	private void imitateExecCmd(String addr,String field,String data,String fileContent ,String time,String cmdType,String refCode) throws Exception{
		AmrDeviceCom device = amrDeviceComMapper.loadDeviceComEx(addr);
		if(device==null) throw new InheExceptionBase( -94030, "The device is prohibited or cannot found.");

		//write redis (simulating parsing processing)	    		
		JSONObject cmdJson = new JSONObject(); 
		cmdJson.put("code", CodeUtil.getCmdCode());
		cmdJson.put("head", "");    		   
		JSONObject devJson = new JSONObject();
		devJson.put("id", device.getId());
		devJson.put("addr", addr);
		// A device without a con code gets an empty con value rather than null.
		String conAddr = (device.getConCode()==null?"":device.getConCode());
		devJson.put("con", conAddr);
		devJson.put("svn_type", device.getServiceTypeCode());
		devJson.put("svn_no", device.getServiceID());
		devJson.put("scheme", device.getDeviceID());
		devJson.put("ptct", device.getPtct());       		   
		cmdJson.put("dev", devJson);   		   
		cmdJson.put("field", field);
		cmdJson.put("cmd_type", cmdType);
		cmdJson.put("expire", 10);

		cmdJson.put("ref_code", refCode);    		   
		cmdJson.put("params", "");
		cmdJson.put("op_content", "");
		cmdJson.put("cycle", 0);
		cmdJson.put("times", 0);
		cmdJson.put("expire", 10);
		cmdJson.put("priority", 9);
		// The stored record starts with result W, while the $0061 message built later reports S
		// for the same code.
		cmdJson.put("result", "W");
		
		String cmdKey = "CMD_INFO" + cmdJson.getString("code");
		// The record lives ten minutes in Redis.
		redisTemplate.set(cmdKey, cmdJson.toString(),10L,TimeUnit.MINUTES);
		
		// The reported value is joined as field=data, so field v and data 12 give v=12.
		send0061(cmdJson.getString("code"), addr, field + "=" + data, fileContent, time);
		
	}
	
	/**
	 * Wraps one result in a one-element content array and stamps stime, rtime, ptime and etime all
	 * with the same upload time.
	 */
	private void send0061(String cmd,String addr,String data,String fileContent ,String time) throws Exception {
    	JSONObject _0061 = new JSONObject();
		_0061.put("cmd", "$0061");
		_0061.put("source", this.source);
		
		JSONArray content = new JSONArray();
		JSONObject rev = new JSONObject();
		rev.put("head", "inhe-ami-center/1");
		rev.put("cmd", cmd);
		rev.put("dev", addr);
		rev.put("result", "S");
		rev.put("data", data);	
		rev.put("packet", "");	
		rev.put("stime", time);	
		rev.put("rtime", time);	
		rev.put("ptime", time);	
		rev.put("etime", time);	

		rev.put("file_content", fileContent);		
		
		content.add(rev);
		
		_0061.put("content", content);
		_0061.put("timestamp", System.currentTimeMillis());
		// The signature is the MD5 hex of the message text before sign is added, so it covers cmd,
		// source, content and timestamp.
		_0061.put("sign", DigestUtils.md5Hex(_0061.toString()));
		
		//消息的topic
		Message msg_obj = new Message("ws_node", "inhe-ami-center"
					, CodeUtil.getMqCode(),_0061.toString().getBytes());
		SendResult result = producerNode.send(msg_obj);
		// Any status other than SEND_OK becomes an error, which init returns as code -10000.
		if(!result.getSendStatus().equals(SendStatus.SEND_OK)) throw new InheExceptionBase( -10000, "send $0061 fail." );
    }
}

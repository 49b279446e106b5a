/*
 * Issues access tokens to registered interface users and forwards reading uploads from holders of
 * those tokens to another service. token checks the credentials against a dictionary row, then
 * reuses or creates a Base64 token that is cached in Redis for two hours under a key built from
 * the credentials. UtilityConfig accepts a request only when its Authorization header equals one
 * of the cached token values. It then posts the body unchanged through postToTp and returns the
 * remote reply.
 */
package com.syviren.ctr.controller;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.ctr.service.impl.CheckUpgrade;
import com.syviren.dao.SysDictionaryMapper;
import com.syviren.model.SysDictionary;
import com.syviren.utils.CodeUtil;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/** 
 * @api {post} /saveReadings
 * @apiName OUC_READING_DATA_CONTROLLER
 * @apiGroup OUC READING
 * @apiParam {String} Data:String
 */
@RestController
@RequestMapping("")
public class OucReadingController {
	@Autowired
	CheckUpgrade checkUpgrade;
	
	@Autowired
	private InheRedisTemplate redisTemplate;
	
	@Autowired
	SysDictionaryMapper sysDictionaryMapper;
	
	@Autowired
	private RestTemplate restTemplate;
	
	private static final Logger logger = LoggerFactory.getLogger(OucReadingController.class);
	  
	/**
	 * The user row comes from table TP_MDM_INTERFACE_USER keyed by client id. A missing row or a
	 * V2 of N fails; otherwise V1 must equal secret|grant type|app id exactly, for example
	 * s1|client_credentials|app1.
	 */
	private Boolean checkAuthorization(String client_id,String client_secret,String grant_type,String AppId) {
		SysDictionary userInfo = sysDictionaryMapper.selectByTableAndCode("TP_MDM_INTERFACE_USER", client_id);
		if(userInfo==null||"N".equals(userInfo.getV2())) {
			return false;
		}
		else {
			String tmpStr = client_secret + "|" + grant_type + "|" + AppId;
			return tmpStr.equals(userInfo.getV1());
		}
	}
	
	/**
	 * username, password, grant_type and scope are checked as client id, client secret, grant type
	 * and app id.
	 */
	@PostMapping(value = "/token")
    private String token(String username,String password,String grant_type,String scope) {
		String token = null;
		JSONObject body = new JSONObject();
		JSONObject content = new JSONObject();
		try {
			if(checkAuthorization(username,password,grant_type,scope)) {
				// Keying by the full credential set means repeated requests with the same
				// credentials get the same token while it lives.
				String comKey= "HESTOKEN:" + username + "|" + password + "|" + grant_type + "|" + scope;
				token = redisTemplate.getValue(comKey);
				if(token==null) {
					// A new token is two session ids joined by a dot, Base64-encoded from their
					// UTF-8 bytes.
					String sToken =CodeUtil.getSessionId() + "." + CodeUtil.getSessionId();
					byte[] encodeBase64 = Base64.encodeBase64(sToken.getBytes("UTF-8")); 
					token = new String(encodeBase64);
					redisTemplate.set(comKey, token,2L,TimeUnit.HOURS);	
				}
				else {
					// Reusing a token restarts its two hours, which matches the 7200 seconds
					// reported in expires_in.
					redisTemplate.expire(comKey, 2L, TimeUnit.HOURS);
				}					
				
				content.put("access_token", token);
				content.put("expires_in", 7200);
				body.put("Code", "200 OK");
				// Content holds the inner object as a JSON string, not as a nested object.
				body.put("Content", content.toJSONString());				
			}
			else {
				content.put("error", "invalid_client");
				body.put("Code", "400");
				body.put("Content", content.toJSONString());
			}
        } catch (Exception e) {
        	content.put("error", e.getMessage());
    		body.put("Code", "400");
    		body.put("Content", content.toJSONString());
            e.printStackTrace();
        }
        return JSONObject.toJSONString(body);
	}
		  
	/**
	 * Scans every key returned for HESTOKEN: and compares each stored token with the header
	 * exactly, so the header must carry the bare token value; each check costs one Redis read.
	 */
	private Boolean checkAllow(String Authorization) {
		Boolean allow=false;
		Set<String> list = redisTemplate.getStringKeys("HESTOKEN:");
		for(String value:list) {
			if(Authorization.equals( redisTemplate.getValue(value))) {
				allow=true;
				break;
			}
		}
		return allow;
	}
	
	/**
	 * Both headers are required. The body is forwarded only after checkAllow accepts the
	 * Authorization value, and any exception while forwarding yields Result FAILED.
	 */
	@PostMapping(value = "/t/qa.ele.utility/mdm/1.0.1/saveReadings")
    public String UtilityConfig(@RequestBody String Data,@RequestHeader(value = "Content-Type") String ContentType,@RequestHeader(value = "Authorization") String Authorization) {
		JSONObject body = new JSONObject();
		if(!checkAllow(Authorization)) {
			body.put("Result", "FAILED");
			return body.toJSONString();
		}
		
		try {
			CodeUtil.getSessionId();
			String url = "http://ami-tp.example/api/ouc/getReading";
			body.put("Result", "OK");
			return postToTp(url,Data); 
        } catch (Exception e) {
        	body.clear();
    		body.put("Result", "FAILED");
            return body.toJSONString();
        }
    }
	
	/**
	 * Logs the target and payload, sends the payload as a JSON body and returns the response body
	 * as a string; errors from the call reach the caller.
	 */
	public String postToTp(String web, String jsonData) {
		logger.info(web + " post:" + jsonData);
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);//设置请求媒体数据类型
		HttpEntity<String> request = new HttpEntity<String>(jsonData, headers);
		return restTemplate.postForObject(web, request, String.class);
	}
}

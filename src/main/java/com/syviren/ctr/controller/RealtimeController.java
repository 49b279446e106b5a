/*
 * Relays real-time read and write requests to the inhe-ami-center service through the autowired
 * RestTemplate and returns that service's ResultInfo. exec forwards device parameters, while rexec
 * and get each forward a single cmd to the matching path. Errors never reach the client as
 * exceptions: each one is wrapped in a ResultInfo, with -10000 for anything other than
 * InheExceptionBase.
 */
package com.syviren.ctr.controller;

import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.result.ResultInfo;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * 实时读写
 */
@RestController
@RequestMapping("/api/real/rest")
public class RealtimeController {
	// 注入RestTemplate类
	@Autowired
	private RestTemplate restTemplate;
	
	/**
	 * Unlike OucTokenController.exec, this passes value on unchanged rather than Base64-encoded,
	 * and returns a failure instead of throwing it.
	 */
	@GetMapping("/exec")
	public ResultInfo exec(String dev,String field,String value,String other,String operator,String ip,String mac,String module_type){
		ResultInfo resultInfo = null;
		try {			
			String url = "http://inhe-ami-center/api/real/rest/exec?dev={dev}&field={field}&value={value}&operator={operator}&ip={ip}";
			Map<String,String> map = new HashMap<String,String>();
			map.put("dev", dev);
			map.put("field", field);
			map.put("value", value);
			map.put("operator", operator);
			map.put("ip", ip);
			// An optional parameter joins the URL only when given, so an omitted one is left out
			// of the forwarded query entirely.
			if(other != null) {
				url += "&other={other}";
				map.put("other", other);
			}
			if(mac != null) {
				url += "&mac={mac}";
				map.put("mac", mac);
			}
			if(module_type != null) {
				url += "&module_type={module_type}";
				map.put("module_type", module_type);
			}
			// RestTemplate fills each {name} placeholder from the map and URL-encodes the value,
			// so the raw text of value or cmd cannot break the query.
			resultInfo = restTemplate.getForObject(url, ResultInfo.class,map);
		} catch (InheExceptionBase e) {
			resultInfo = new ResultInfo(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			resultInfo = new ResultInfo(-10000, e.getMessage());
			e.printStackTrace();
		}
		return resultInfo;
	}
	@GetMapping("/rexec")
	public ResultInfo rexec(String cmd){
		ResultInfo resultInfo = null;
		try {
			// cmd is the only parameter and is forwarded exactly as received.
			String url = "http://inhe-ami-center/api/real/rest/rexec?cmd={cmd}";
			Map<String,String> map = new HashMap<String,String>();
			map.put("cmd", cmd);
			resultInfo = restTemplate.getForObject(url, ResultInfo.class,map);
		} catch (InheExceptionBase e) {
			resultInfo = new ResultInfo(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			resultInfo = new ResultInfo(-10000, e.getMessage());
			e.printStackTrace();
		}
		return resultInfo;
	}
	@GetMapping("/get")
	public ResultInfo get(String cmd){
		ResultInfo resultInfo = null;
		try {
			
			// Same relay as rexec, aimed at the get path of the center.
			String url = "http://inhe-ami-center/api/real/rest/get?cmd={cmd}";
			Map<String,String> map = new HashMap<String,String>();
			map.put("cmd", cmd);
			resultInfo = restTemplate.getForObject(url, ResultInfo.class,map);
		} catch (InheExceptionBase e) {
			resultInfo = new ResultInfo(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			resultInfo = new ResultInfo(-10000, e.getMessage());
			e.printStackTrace();
		}
		return resultInfo;
	}
}

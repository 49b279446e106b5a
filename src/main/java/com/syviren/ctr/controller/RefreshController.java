/*
 * Forwards a token refresh request for one dictType to the inhe-ami-msg service and returns its
 * ResultInfo. Any exception is caught and wrapped in a ResultInfo instead of reaching the caller.
 */
package com.syviren.ctr.controller;

import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.result.ResultInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * 刷新控制器
 */
@RestController
@RequestMapping("/api/token")
public class RefreshController {
	@Autowired
	private RestTemplate restTemplate;
	
	@GetMapping("/fresh")
	public ResultInfo fresh(String dictType){
		ResultInfo resultInfo = null;
		try {
			String url = "http://inhe-ami-msg/api/token/fresh?dictType={dictType}";
			// The single varargs value fills {dictType} by position rather than from a map. A
			// missing dictType query parameter arrives here as null.
			resultInfo = restTemplate.getForObject(url, ResultInfo.class, dictType);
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

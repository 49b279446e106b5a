/*
 * Relays six SmartFA calls. Each POST under /api/smartfa logs the raw body, forwards it unchanged
 * to the same path on host inhe-ami-tms through the injected RestTemplate, and returns that
 * service's response body verbatim as a string. No request is parsed or checked here and no
 * exception is caught, so a failing downstream call reaches Spring's own error handling. Only
 * get_task also carries a query parameter.
 */
package com.syviren.ctr.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/api/smartfa")
public class AmrTmsController {
	
	private static final Logger logger = LoggerFactory.getLogger(AmrTmsController.class);
	
	/**
	 * One client is shared by every relay; how the host inhe-ami-tms is reached depends on how
	 * this RestTemplate bean is configured.
	 */
	@Autowired
	private RestTemplate restTemplate;
	
	/*申请任务*/
	@PostMapping(value = "/request_task")
	public String request_task(@RequestBody String jsonData) {
		// The full body is logged at info level before forwarding, whatever it contains.
		logger.info("receive request_task:" + jsonData);
		String url = "http://inhe-ami-tms/api/smartfa/request_task";
		HttpHeaders headers = new HttpHeaders();
		// The body is kept as a String, so the remote receives the same JSON text that arrived
		// here.
		headers.setContentType(MediaType.APPLICATION_JSON);
		HttpEntity<String> request = new HttpEntity<String>(jsonData, headers);
		// postForObject blocks until the remote answers and returns its body, or null when the
		// response has no body.
		String result = restTemplate.postForObject(url, request, String.class);
		return result;
	}
	
	/*登入主站*/
	@PostMapping(value = "/login_in")
	public String login_in(@RequestBody String jsonData) {
		logger.info("receive login_in:" + jsonData);
		String url = "http://inhe-ami-tms/api/smartfa/login_in";
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		HttpEntity<String> request = new HttpEntity<String>(jsonData, headers);
		String result = restTemplate.postForObject(url, request, String.class);
		return result;
	}
	
	/*获取任务*/
	@PostMapping(value = "/get_task")
	public String get_task(String trans_id, @RequestBody String jsonData) {
		logger.info("receive get_task: trans_id=" + trans_id + ", jsonData=" + jsonData);
		// trans_id comes from the incoming query string and is concatenated into the outgoing URL;
		// when it is absent the URL carries trans_id=null.
		String url = "http://inhe-ami-tms/api/smartfa/get_task?trans_id=" + trans_id;
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		HttpEntity<String> request = new HttpEntity<String>(jsonData, headers);
		String result = restTemplate.postForObject(url, request, String.class);
		return result;
	}
	
	/*上传结果:一般设备抄读任务*/
	@PostMapping(value = "/upload_result_read")
	public String upload_result_read(@RequestBody String jsonData) {
		logger.info("receive upload_result_read:" + jsonData);
		String url = "http://inhe-ami-tms/api/smartfa/upload_result_read";
		HttpHeaders headers = new HttpHeaders();
		// APPLICATION_JSON_UTF8 adds charset=UTF-8, unlike the plain APPLICATION_JSON used by the
		// first three relays.
		headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
		HttpEntity<String> request = new HttpEntity<String>(jsonData, headers);
		String result = restTemplate.postForObject(url, request, String.class);
		return result;
	}
	
	/*上传结果:事件上报结果*/
	@PostMapping(value = "/upload_result_event")
	public String upload_result_event(@RequestBody String jsonData) {
		logger.info("receive upload_result_event:" + jsonData);
		String url = "http://inhe-ami-tms/api/smartfa/upload_result_event";
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
		HttpEntity<String> request = new HttpEntity<String>(jsonData, headers);
		String result = restTemplate.postForObject(url, request, String.class);
		return result;
	}
	
	/*申请工作密钥*/
	@PostMapping(value = "/request_kmc_key")
	public String request_kmc_key(@RequestBody String jsonData) {
		logger.info("receive request_kmc_key:" + jsonData);
		String url = "http://inhe-ami-tms/api/smartfa/request_kmc_key";
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
		HttpEntity<String> request = new HttpEntity<String>(jsonData, headers);
		String result = restTemplate.postForObject(url, request, String.class);
		return result;
	}
}

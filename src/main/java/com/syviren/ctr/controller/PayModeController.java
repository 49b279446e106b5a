/*
 * Exposes GET endpoints that drive the pay-mode subscription in CheckPayMode. init starts it,
 * while cancel-one and reset pass a type code, together with the caller's code and dev, to
 * operation. Each endpoint returns ResultInfo(true) on success and turns any exception into a
 * ResultInfo instead of letting it propagate.
 */
package com.syviren.ctr.controller;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.result.ResultInfo;
import com.syviren.ctr.service.impl.CheckPayMode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 缴费模式订阅
 */
@RestController
@RequestMapping("/api/pay-mode")
public class PayModeController {
	@Autowired
	CheckPayMode checkPayMode;

	/**
	 * An InheExceptionBase keeps its own error code and message, and any other exception is
	 * reported with code -10000.
	 */
	@GetMapping("/init")
	public ResultInfo init() {
		ResultInfo resultInfo = null;
		try {
			checkPayMode.init();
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

	/**
	 * Type "2" selects this operation in CheckPayMode. code and dev come from query parameters and
	 * are null when omitted.
	 */
	@GetMapping("/cancel-one")
	public ResultInfo cancelOne(String code, String dev) {
		ResultInfo resultInfo = null;
		try {
			JSONObject params = new JSONObject();
			params.put("type", "2");
			params.put("code", code);
			params.put("dev", dev);
			checkPayMode.operation(params);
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

	/**
	 * Works like cancelOne but sends type "3", so the two endpoints share operation and differ
	 * only in this code.
	 */
	@GetMapping("/reset")
	public ResultInfo reset(String code, String dev) {
		ResultInfo resultInfo = null;
		try {
			JSONObject params = new JSONObject();
			params.put("type", "3");
			params.put("code", code);
			params.put("dev", dev);
			checkPayMode.operation(params);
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

}

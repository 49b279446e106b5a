/*
 * Serves GET /api/aup/init, which runs CheckUpgrade.init and answers success when it returns
 * normally. An InheExceptionBase keeps its own code and message, while any other exception becomes
 * code -10000 with its message.
 */
package com.syviren.ctr.controller;

import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.result.ResultInfo;
import com.syviren.ctr.service.impl.CheckUpgrade;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/aup")
public class AupController {
	
	@Autowired
	CheckUpgrade checkUpgrade;
	
	/**
	 * 默认升级加载
	 * 
	 * @return
	 */
	@GetMapping(value = "/init")
	public ResultInfo init() {
		ResultInfo resultInfo = null;
		try {
			checkUpgrade.init();
			resultInfo = new ResultInfo(true);
		} catch (InheExceptionBase inheEx) {
			resultInfo = new ResultInfo(inheEx.getErrorCode(), inheEx.getMessage());
			inheEx.printStackTrace();
		} catch (Exception ex) {
			// This branch prints no stack trace, so only the message survives.
			resultInfo = new ResultInfo(-10000, ex.getMessage());
		}
		return resultInfo;
	}

}

package com.syviren.ctr.controller;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.result.ResultInfo;
import com.syviren.ctr.service.impl.CheckKmcTask;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints under /api/client-id that hand work to CheckKmcTask. Every handler catches its own
 * errors and returns a ResultInfo instead of throwing.
 */
@RestController
@RequestMapping("/api/client-id")
public class KmcTaskController {      
	@Autowired
	CheckKmcTask checkKmcTask;
       
	/** 
	 * @api {get} /client-id/init
	 * @apiName 初始化client id
	 * @apiGroup Client ID
	 *
	 * @apiSuccess {boolean} state true or false.
	 */
	@GetMapping(value = "/init")
    public ResultInfo init() {
    	ResultInfo resultInfo=null;
    	try {	           	   
    		checkKmcTask.init();
			resultInfo = new ResultInfo( true );
        } catch (InheExceptionBase e) {
        	resultInfo = new ResultInfo(e.getErrorCode(), e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
        	// Any failure other than InheExceptionBase is reported under the generic code -10000.
        	// Its message can be null.
        	resultInfo = new ResultInfo(-10000, e.getMessage());
            e.printStackTrace();
        }
        return resultInfo;
    }
	
	/** 
	 * @api {get} client-id/cancel-one?code=[code]&dev=[dev]  
	 * @apiName 取消任务
	 * @apiGroup Client ID
	 *
	 * @apiParam {string} code code.
	 * @apiParam {string} dev dev.
	 * @apiSuccess {boolean} state true or false.
	 */
	@GetMapping(value = "/cancel-one")
    public ResultInfo cancelOne(String code,String dev) {
    	ResultInfo resultInfo=null;
    	try {	           	   
    		JSONObject params = new JSONObject();
    		// operation() tells actions apart by "type": cancel-one sends "2" and reset sends "3".
    		// Code and dev pass through unchanged, and are null when the query parameter is
    		// absent.
    		params.put("type", "2");
    		params.put("code", code);
    		params.put("dev", dev);
    		checkKmcTask.operation(params);
			resultInfo = new ResultInfo( true );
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
	 * @api {get} /client-id/reset?code=[code]&dev=[dev]  
	 * @apiName 重置次数
	 * @apiGroup Client ID
	 *
	 * @apiParam {string} code code.
	 * @apiParam {string} dev dev.
	 * @apiSuccess {boolean} state true or false.
	 */
	@GetMapping(value = "/reset")
    public ResultInfo reset(String code,String dev) {
    	ResultInfo resultInfo=null;
    	try {	           	   
    		JSONObject params = new JSONObject();
    		params.put("type", "3");
    		params.put("code", code);
    		params.put("dev", dev);
    		checkKmcTask.operation(params);
			resultInfo = new ResultInfo( true );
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

/*
 * Passes licence registration and registration checks to CheckSystemRegister and turns its
 * JSONObject reply into a ResultInfo. The code and message of that ResultInfo come from the reply,
 * and its result holds the whole reply. Errors are logged through SLF4J rather than printed. An
 * InheExceptionBase keeps its own code, and anything else becomes -10000.
 */
package com.syviren.ctr.controller;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.result.ResultInfo;
import com.syviren.ctr.service.impl.CheckSystemRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/licence")
public class SystemRegisterController {

    private final Logger logger = LoggerFactory.getLogger(SystemRegisterController.class);
    @Autowired
    CheckSystemRegister checkSystemRegister;


    @PostMapping("/doRegister")
    public ResultInfo doRegister(@RequestBody JSONObject body) {
        ResultInfo resultInfo = null;
        try {
            // Only code and licence are copied from the request body; a key missing from the body
            // is passed on as null.
            JSONObject params =new JSONObject();
            params.put("code",body.getString("code"));
            params.put("licence",body.getString("licence"));
            JSONObject result=checkSystemRegister.doRegister(params);
            // The reply's code is read as a string and parsed to an integer, so a missing or
            // non-numeric code throws and ends in the -10000 branch.
            resultInfo = new ResultInfo(Integer.valueOf(result.getString("code")), result.getString("message"));
            resultInfo.setResult(result);
        } catch (InheExceptionBase e) {
            resultInfo = new ResultInfo(e.getErrorCode(), e.getMessage());
            logger.error("",e);
        } catch (Exception e) {
            resultInfo = new ResultInfo(-10000, e.getMessage());
            logger.error("",e);
        }
        return resultInfo;
    }

    @PostMapping("/checkRegister")
    public ResultInfo checkRegister(){
        ResultInfo resultInfo = null;
        try {
            JSONObject result=checkSystemRegister.checkRegister();
            // Same mapping as doRegister, including the -10000 result when the reply's code cannot
            // be parsed.
            resultInfo = new ResultInfo(Integer.valueOf(result.getString("code")), result.getString("message"));
            resultInfo.setResult(result);
        } catch (InheExceptionBase e) {
            resultInfo = new ResultInfo(e.getErrorCode(), e.getMessage());
            logger.error("",e);
        } catch (Exception e) {
            resultInfo = new ResultInfo(-10000, e.getMessage());
            logger.error("",e);
        }
        return resultInfo;
    }


}

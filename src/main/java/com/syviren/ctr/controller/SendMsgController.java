/*
 * Exposes a GET endpoint that passes a phone number and text to a message service and wraps the
 * outcome in a ResultInfo.
 */
package com.syviren.ctr.controller;

import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.result.ResultInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping(value = "/api/msg")
public class SendMsgController {

    @Autowired
    private RestTemplate restTemplate;

    @GetMapping("/sendSms")
    public ResultInfo sendSms(String phone, String content){
        ResultInfo resultInfo=null;
        try {
            // Values are passed as URI variables so they are encoded as query parameters
            String url = "http://inhe-ami-msg/api/token/sendSms?phone={phone}&content={content}";
            resultInfo=restTemplate.getForObject(url,ResultInfo.class,phone,content);
        } catch (InheExceptionBase e) {
            resultInfo=new ResultInfo(e.getErrorCode(),e.getMessage());
            e.printStackTrace();
        }catch (Exception e){
            // -10000 is the fixed code for failures other than InheExceptionBase, such as an
            // unreachable service or an unreadable response.
            resultInfo=new ResultInfo(-10000,e.getMessage());
            e.printStackTrace();
        }
        return resultInfo;
    }

}

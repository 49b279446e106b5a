/*
 * Forwards three GET endpoints to the inhe-ami-vee service through RestTemplate and returns its
 * ResultInfo body. Each method handles errors the same way: an InheExceptionBase becomes a
 * ResultInfo with its own error code and message, any other exception becomes code -10000 with its
 * message, and the stack trace is printed in both cases.
 */
package com.syviren.ctr.controller;

import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.result.ResultInfo;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/api/vee")
@CrossOrigin
public class VeeController {

    @Autowired
    private RestTemplate restTemplate;

    @GetMapping("/fresh")
    public ResultInfo exec(String dev,String field, String value, String other){
        ResultInfo resultInfo=null;
        try{
            String url="http://inhe-ami-vee/api/vee/fresh";
            resultInfo=restTemplate.getForObject(url,ResultInfo.class);
        }catch (InheExceptionBase ex){
            // Caught ahead of the generic handler so the service's own error code reaches the
            // client instead of -10000.
            resultInfo=new ResultInfo(ex.getErrorCode(),ex.getMessage());
            ex.printStackTrace();
        }catch (Exception ex){
            resultInfo=new ResultInfo(-10000,ex.getMessage());
            ex.printStackTrace();
        }
        return resultInfo;
    }

    @GetMapping("/exec")
    public ResultInfo exec(String id,String dev, String value, String vee_type, String operator){
        ResultInfo resultInfo=null;
        try{
            // RestTemplate fills each placeholder by name from the map below, so every key must
            // match its placeholder exactly.
            String url="http://inhe-ami-vee/api/vee/exec?id={id}&dev={dev}&value={value}&vee_type={vee_type}&operator={operator}";
            Map<String,String > map=new HashMap<>();
            map.put("id",id);
            map.put("dev",dev);
            map.put("value",value);
            map.put("vee_type",vee_type);
            map.put("operator",operator);
            resultInfo=restTemplate.getForObject(url,ResultInfo.class,map);
        }catch (InheExceptionBase ex){
            resultInfo=new ResultInfo(ex.getErrorCode(),ex.getMessage());
            ex.printStackTrace();
        }catch (Exception ex){
            resultInfo=new ResultInfo(-10000,ex.getMessage());
            ex.printStackTrace();
        }
        return resultInfo;
    }

    @GetMapping("/get")
    public ResultInfo get(String id){
        ResultInfo resultInfo=null;
        try{
            String url="http://inhe-ami-vee/api/vee/get?id={id}&vee_type={vee_type}";
            // id must carry two pipe-separated parts, and the pipe is escaped because split takes
            // a regex: "A7|2" gives id A7 and vee_type 2, and any later parts are dropped. "A7" or
            // "A7|" gives one element, so array[1] throws and the caller gets -10000, as it does
            // for a null id.
            String[] array=id.split("\\|");
            Map<String,String > map=new HashMap<>();
            map.put("id",array[0]);
            map.put("vee_type",array[1]);
            resultInfo=restTemplate.getForObject(url,ResultInfo.class,map);
        }catch (InheExceptionBase ex){
            resultInfo=new ResultInfo(ex.getErrorCode(),ex.getMessage());
            ex.printStackTrace();
        }catch (Exception ex){
            resultInfo=new ResultInfo(-10000,ex.getMessage());
            ex.printStackTrace();
        }
        return resultInfo;
    }

}

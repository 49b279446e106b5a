/*
 * Forwards announcement data to the ws_node RocketMQ topic under tag inhe-ami-msg as a signed
 * $0901 command. It accepts the data either as a form-encoded POST body or as GET query
 * parameters. Both paths build a content object, force its type to 1000, wrap it with source, cmd
 * and timestamp, sign the result with an MD5 digest and send it. Unlike the other broadcast
 * endpoints, errors here are not logged, and every exception maps to code -10000.
 */
package com.syviren.ctr.controller;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.result.ResultInfo;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.utils.CodeUtil;

import java.net.URLDecoder;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/notice")
public class SysNoticeController {

    private final Logger logger = LoggerFactory.getLogger(SysNoticeController.class);


    @Autowired
    ProducerNode producerNode;

    @PostMapping("/send")
    public ResultInfo send(@RequestBody  String data) {
        // The result starts as success and is replaced only in the catch, so a send that returns
        // without throwing counts as success.
        ResultInfo resultInfo=new ResultInfo(true);
        try {
            // The fully decoded body is used only for the log line; the fields are parsed from the
            // raw data below.
            String jsonStr= URLDecoder.decode(data, "UTF-8");
            logger.info("接收公告参数 - {}",jsonStr);
            JSONObject taskJson = new JSONObject();
            // Each &-separated pair is split on =, and its key and value are URL-decoded
            // separately. The value split uses a limit of 2 so an = inside it survives: a=b=c
            // gives key a and value b=c. A pair with no = makes index 1 throw, which the catch
            // returns as -10000. A repeated key keeps its last value.
            String[] pairs=data.split("&");
            for (String param : pairs){
                String key= URLDecoder.decode(param.split("=")[0], "UTF-8");
                String val= URLDecoder.decode(param.split("=", 2)[1], "UTF-8");
                taskJson.put(key,val);
            }
            //组装报文
            JSONObject rootJson = new JSONObject();

            rootJson.put("source", "inhe-ami-ctr");
            rootJson.put("cmd", "$0901");
            // type is put after the parsed fields, so a posted field named type is overwritten
            // with 1000.
            taskJson.put("type",1000);
            rootJson.put("content", taskJson);
            rootJson.put("timestamp", System.currentTimeMillis());
            // The digest is taken before sign is added, so it covers source, cmd, content and
            // timestamp.
            String sign = DigestUtils.md5Hex(rootJson.toString());
            rootJson.put("sign", sign);
            Message msg_obj = new Message("ws_node", "inhe-ami-msg", CodeUtil.getMqCode(), rootJson.toString().getBytes());
            SendResult result = producerNode.send(msg_obj);
            if (!result.getSendStatus().equals(SendStatus.SEND_OK)) {
                //发送失败暂不处理
            }
        }  catch (Exception e) {
            resultInfo = new ResultInfo(-10000, e.getMessage());
        }
        return resultInfo;
    }



    @GetMapping("/doGet")
    public ResultInfo doGet(String code,String time,String title,String content) {

        logger.info("接收公告参数 {}- {} : {} = {}",code,time,title,content);

        // Each query parameter is copied under its own name, so an absent parameter is put with a
        // null value.
        JSONObject taskJson = new JSONObject();
        taskJson.put("code", code);
        taskJson.put("time",time);
        taskJson.put("title",title);
        taskJson.put("content",content);
        ResultInfo resultInfo=new ResultInfo(true);
        try {
            //组装报文
            JSONObject rootJson = new JSONObject();

            rootJson.put("source", "inhe-ami-ctr");
            rootJson.put("cmd", "$0901");
            // As in send, type is forced to 1000 after the caller's fields, and the digest below
            // is computed before sign is added.
            taskJson.put("type",1000);
            rootJson.put("content", taskJson);
            rootJson.put("timestamp", System.currentTimeMillis());
            String sign = DigestUtils.md5Hex(rootJson.toString());
            rootJson.put("sign", sign);
            Message msg_obj = new Message("ws_node", "inhe-ami-msg", CodeUtil.getMqCode(), rootJson.toString().getBytes());
            SendResult result = producerNode.send(msg_obj);
            if (!result.getSendStatus().equals(SendStatus.SEND_OK)) {
                //发送失败暂不处理
            }
        }  catch (Exception e) {
            resultInfo = new ResultInfo(-10000, e.getMessage());
        }
        return resultInfo;
    }




}

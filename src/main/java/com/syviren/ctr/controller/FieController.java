/*
 * Lets an operator trigger fie tasks by hand and fetch object addresses from the fie service. exec
 * and test build the same envelope: cmd, content holding the given code, timestamp and an MD5
 * sign. They differ only in the command. Each publishes the envelope with the RocketMQ producer on
 * topic ws_node with tag inhe-ami-fie and maps the outcome to a ResultInfo. getObjectURL instead
 * calls the fie service over HTTP and returns its reply text directly.
 */
package com.syviren.ctr.controller;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.result.ResultInfo;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.utils.CodeUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/api/fie")
public class FieController {

    @Autowired
    ProducerNode producerNode;
    /**
     * Filled from the configured application name at startup, so that property must be defined or
     * this bean cannot be created.
     */
    @Value("${spring.application.name}")
    private String source;
    private final Logger logger = LoggerFactory.getLogger(FieController.class);

    @Autowired
    private RestTemplate restTemplate;

    /**
     * 手动向fie发送$0177任务
     */
    @GetMapping("/exec")
    public ResultInfo exec(String code) {
        // The four caught types are the checked exceptions the calls in this block can raise. Each
        // one prints its stack trace and becomes ResultInfo(-10000, message), while unchecked
        // exceptions are not caught and leave the handler.
        try {
            logger.info("receive fie task:" + code);
            JSONObject content = new JSONObject();
            content.put("code", code);

            JSONObject body = new JSONObject();
            body.put("cmd", "$0177");
            body.put("content", content);
            body.put("timestamp", System.currentTimeMillis());
            // sign is the MD5 hex of the body text before sign itself is added.
            body.put("sign", DigestUtils.md5Hex(body.toString()));

            Message msg_obj = new Message("ws_node", "inhe-ami-fie", CodeUtil.getMqCode(), body.toString().getBytes());
            SendResult result = producerNode.send(msg_obj);

            // Any status other than SEND_OK, such as a flush or slave timeout, is reported as
            // failure with code -10000. Only SEND_OK reaches ResultInfo(true).
            if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
                logger.info("send message to fie success-" + body.toJSONString());
            } else {
                logger.info("send message to fie fail-" + body.toJSONString());
                return new ResultInfo(-10000, "send message to fie fail");
            }
        } catch (MQClientException | RemotingException | MQBrokerException | InterruptedException e) {
            e.printStackTrace();
            return new ResultInfo(-10000, e.getMessage());
        }
        ResultInfo resultInfo = new ResultInfo(true);
        return resultInfo;
    }

    /**
     * 转发到fie获取对象访问地址
     */
    @GetMapping("/getObjectURL")
    public String getObjectURL(String bucketName, String objectName) {
        // expires is fixed at 500 in the URL. The two remaining placeholders are filled by
        // position from the trailing postForObject arguments, bucketName first and objectName
        // second.
        String url = "http://inhe-ami-fie/api/fie/getObjectURL?bucketName={bucketName}&objectName={objectName}&expires=500";
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Sends a POST with an empty body marked as JSON, although this endpoint itself is a GET.
        // Errors from the call are not caught and propagate to Spring's error handling.
        HttpEntity<String> request = new HttpEntity<>("", headers);
        return restTemplate.postForObject(url, request, String.class, bucketName, objectName);
    }

    /**
     * 手动向fie发送$0061任务
     */
    @GetMapping("/test")
    public ResultInfo test(String code) {
        try {
            logger.info("receive fie task:" + code);
            JSONObject content = new JSONObject();
            content.put("code", code);

            JSONObject body = new JSONObject();
            // Same flow as exec, but with the $0061 command.
            body.put("cmd", "$0061");
            body.put("content", content);
            body.put("timestamp", System.currentTimeMillis());
            body.put("sign", DigestUtils.md5Hex(body.toString()));

            Message msg_obj = new Message("ws_node", "inhe-ami-fie", CodeUtil.getMqCode(), body.toString().getBytes());
            SendResult result = producerNode.send(msg_obj);

            if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
                logger.info("send message to fie success-" + body.toJSONString());
            } else {
                logger.info("send message to fie fail-" + body.toJSONString());
                return new ResultInfo(-10000, "send message to fie fail");
            }
        } catch (MQClientException | RemotingException | MQBrokerException | InterruptedException e) {
            e.printStackTrace();
            return new ResultInfo(-10000, e.getMessage());
        }
        ResultInfo resultInfo = new ResultInfo(true);
        return resultInfo;
    }
}

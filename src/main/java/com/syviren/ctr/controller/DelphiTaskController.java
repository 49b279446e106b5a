/*
 * Accepts task messages posted as JSON to /delphi/task and, for the $0110 command, publishes a
 * repackaged, signed message through the RocketMQ producer on topic ws_node with tag inhe-ami-dal.
 * task parses the body and hands it to DalTask. DalTask picks the fields to keep by message type,
 * stamps the current time, adds an MD5 signature and sends. The HTTP reply is the same fixed
 * string whatever happened, so senders learn of failures only from the logs.
 */
package com.syviren.ctr.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.service.impl.CheckDalTask;
import com.syviren.utils.CodeUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.ibatis.annotations.Mapper;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Mapper
@RestController
@RequestMapping(value = "/delphi")
public class DelphiTaskController {

    private final Logger logger = LoggerFactory.getLogger(DelphiTaskController.class);

    @Autowired
    CheckDalTask checkDalTask;

    @Autowired
    ProducerNode producerNode;

    @PostMapping(value = "/task")
    public String task(@RequestBody String  jsonData) {
        logger.info("DelphiTaskController received success:1"+jsonData);
        // A body that does not parse as a JSON object makes this throw, so the error leaves the
        // handler before the fixed reply is reached.
        JSONObject aaTaskMsg = JSON.parseObject(jsonData);
        if(aaTaskMsg!=null) {
            // Commands other than $0110 are accepted and ignored.
            if ("$0110".equals(aaTaskMsg.getString("cmd"))) {
                DalTask(aaTaskMsg);
            }
        }

        // Returned for every request that gets this far, including ignored commands and failed
        // sends.
        return "SUCCCESS";
    }


    private void DalTask(JSONObject aaTaskMsg){
        // type must be present, because a missing type makes getString return null and this call
        // throw outside the try blocks. Types other than 0 and 3 fall through and send nothing.
        if(aaTaskMsg.getString("type").equals("0")) {

            try {
                // 封装数据发送MQ到dal
                JSONObject taskJson = new JSONObject();
                // content must be a JSON object. The four fields are copied as strings, and absent
                // ones are stored as null.
                taskJson.put("code", aaTaskMsg.getJSONObject("content").getString("code"));
                taskJson.put("type", aaTaskMsg.getJSONObject("content").getString("type"));
                taskJson.put("params", aaTaskMsg.getJSONObject("content").getString("params"));
                taskJson.put("coperator", aaTaskMsg.getJSONObject("content").getString("coperator"));

                JSONObject rootJson = new JSONObject();
                rootJson.put("cmd", "$0110");
                rootJson.put("type", "0");
                rootJson.put("content", taskJson);
                rootJson.put("timestamp", System.currentTimeMillis());
                // The digest is taken over the JSON text before sign is added, so it covers cmd,
                // type, content and timestamp; a receiver must remove sign and hash the rest to
                // check it.
                rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));

                logger.info("ctr start to send 0110task: " + aaTaskMsg.getJSONObject("content").getString("code"));
                // The Message arguments are topic, tags, keys and body. The key comes from
                // CodeUtil.getMqCode(), and the body is encoded with the platform default charset.
                Message msg_obj = new Message("ws_node", "inhe-ami-dal", CodeUtil.getMqCode(), rootJson.toString().getBytes());
                SendResult result = producerNode.send(msg_obj);

                // 发送成功
                if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
                    logger.info("ctr->dal-0110 success." + rootJson.toString());
                    logger.info("recount successfully-{}", aaTaskMsg);
                }
            } catch (Exception e) {
                logger.error("ctr check dal task error.", e);
            }
        }
        else if(aaTaskMsg.getString("type").equals("3")) {

            try {
                // 封装数据发送MQ到dal
                JSONObject taskJson = new JSONObject();
                taskJson.put("code", aaTaskMsg.getJSONObject("content").getString("code"));
                // For type 3, code is copied as-is and params is renamed to attach; the other
                // content fields are dropped.
                taskJson.put("attach", aaTaskMsg.getJSONObject("content").getString("params"));

                JSONObject rootJson = new JSONObject();
                rootJson.put("cmd", "$0110");
                rootJson.put("type", "3");
                rootJson.put("content", taskJson);
                rootJson.put("timestamp", System.currentTimeMillis());
                rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));

                Message msg_obj = new Message("ws_node", "inhe-ami-dal", CodeUtil.getMqCode(), rootJson.toString().getBytes());
                SendResult result = producerNode.send(msg_obj);

                // 发送成功
                if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
                    logger.info("ctr->dal-0110 success." + rootJson.toString());
                    logger.info("recount successfully-{}", aaTaskMsg);
                }
            } catch (Exception e) {
                logger.error("ctr check dal task error.", e);
            }
        }

    }

}

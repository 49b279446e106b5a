/*
 * Publishes a signed $9008 command carrying a caller-supplied code to the ws_node RocketMQ topic
 * with tag broadcast, then reports success to the HTTP caller. An InheExceptionBase maps to its
 * own code, and any other exception to -10000.
 */
package com.syviren.ctr.controller;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.result.ResultInfo;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.utils.CodeUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/etype")
public class SysEventTypeController {

    @Autowired
    ProducerNode producerNode;

    @GetMapping("/change")
    public ResultInfo init(String code) {
        ResultInfo resultInfo = null;
        try {
            JSONObject taskJson = new JSONObject();
            taskJson.put("code", code);
            //组装报文
            JSONObject rootJson = new JSONObject();
            rootJson.put("cmd", "$9008");
            rootJson.put("content", taskJson);
            rootJson.put("timestamp", System.currentTimeMillis());
            // The MD5 is computed over the object while it still lacks sign, so only cmd, content
            // and timestamp feed the digest. Adding sign first would change the hash.
            String sign = DigestUtils.md5Hex(rootJson.toString());
            rootJson.put("sign", sign);
            // Arguments are topic, tag, key and body; the body is the signed JSON encoded with the
            // platform default charset.
            Message msg_obj = new Message("ws_node", "broadcast", CodeUtil.getMqCode(), rootJson.toString().getBytes());
            SendResult result = producerNode.send(msg_obj);
            if (!result.getSendStatus().equals(SendStatus.SEND_OK)) {
                //发送失败暂不处理
            }
            // The caller sees success whenever send returns, even if its status is not SEND_OK.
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

/*
 * Spring service that takes a JSON message body through IMessageProcessorCmd, logs it, passes it
 * to CheckChannelAndNetID.execStep, logs it again and returns "0".
 */
package com.syviren.ctr.subscribe;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.ctr.service.impl.CheckChannelAndNetID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0061 implements IMessageProcessorCmd {
    private static final Logger logger = LoggerFactory.getLogger(SubscribeCmd0061.class);
    @Autowired
    CheckChannelAndNetID checkChannelAndNetID;
    @Override
    public String process(JSONObject msgBody) {
        logger.info("ctr received 0061 success:"+msgBody.toString());
        checkChannelAndNetID.execStep(msgBody);
        logger.info("ctr process 0061 success:"+msgBody.toString());
        return "0";
    }
}

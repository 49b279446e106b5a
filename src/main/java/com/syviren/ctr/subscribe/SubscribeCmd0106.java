/*
 * Spring service that takes a JSON message body through IMessageProcessorCmd, logs it, passes it
 * to CheckSteal.finish, logs it again and returns "0".
 */
package com.syviren.ctr.subscribe;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.ctr.service.impl.CheckSteal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0106 implements IMessageProcessorCmd {
    private static final Logger logger = LoggerFactory.getLogger(SubscribeCmd0106.class);
    @Autowired
    CheckSteal checkSteal;

    @Override
    public String process(JSONObject msgBody) {
        logger.info("ctr received 0106 success:" + msgBody.toString());
        checkSteal.finish(msgBody);
        logger.info("ctr process 0106 success:" + msgBody.toString());
        return "0";
    }

}

/*
 * Spring service that takes a JSON message body through IMessageProcessorCmd, logs it, passes it
 * to CheckNetworkTask.finish, logs it again and returns "0".
 */
package com.syviren.ctr.subscribe;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.ctr.service.impl.CheckNetworkTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0111 implements IMessageProcessorCmd {
    private static final Logger logger = LoggerFactory.getLogger(SubscribeCmd0111.class);
    @Autowired
    CheckNetworkTask checkNetworkTask;

    @Override
    public String process(JSONObject msgBody) {
        logger.info("ctr received 0111 success:" + msgBody.toString());
        checkNetworkTask.finish(msgBody);
        logger.info("ctr process 0111 success:" + msgBody.toString());
        return "0";
    }

}

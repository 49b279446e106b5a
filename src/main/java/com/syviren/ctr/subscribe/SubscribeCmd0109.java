/*
 * Spring service implementing IMessageProcessorCmd whose process returns the string "0" for any
 * message body, including null, without reading the body.
 */
package com.syviren.ctr.subscribe;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.ctr.service.impl.CheckSetTask;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0109 implements IMessageProcessorCmd {
    @Autowired
    CheckSetTask checkSetTask;

    @Override
    public String process(JSONObject msgBody) {
        return "0";
    }

}

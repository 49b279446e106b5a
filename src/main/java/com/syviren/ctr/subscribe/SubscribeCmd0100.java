/*
 * Spring service implementing IMessageProcessorCmd whose process returns the string "0" for any
 * message body, including null, without reading the body at all.
 */
package com.syviren.ctr.subscribe;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.ctr.service.impl.CheckAmrTaskTemplate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0100 implements IMessageProcessorCmd {
    @Autowired
    CheckAmrTaskTemplate checkAmrTaskTemplate;

    @Override
    public String process(JSONObject msgBody) {
        return "0";
    }

}

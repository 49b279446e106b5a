package com.syviren.build.rocketmq;

import com.alibaba.fastjson.JSONObject;

/**
 * Handles the message whose cmd is $NNNN; implemented by the bean named subscribeCmdNNNN.
 */
public interface IMessageProcessorCmd {

	/**
	 * ConsumerNode ignores the returned string. Any exception thrown here is logged there, and the
	 * message is not redelivered.
	 */
	String process(JSONObject msgBody);
}

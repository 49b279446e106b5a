/*
 * Runs a RocketMQ push consumer that, once the application is ready, subscribes to topic ws_node
 * filtered on the tag spring.application.name and routes each message by its cmd field. Bodies are
 * decoded as UTF-8 and parsed as JSON, and the handler is the IMessageProcessorCmd bean whose name
 * is subscribeCmd plus the cmd without its first character. start sets the consumer field and stop
 * reads it at shutdown.
 */
package com.syviren.build.rocketmq;

import java.nio.charset.StandardCharsets;

import javax.annotation.PreDestroy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Receives the messages on ws_node tagged with this service's name, once the tasks are loaded,
 * and hands each one to the bean subscribeCmdNNNN of its cmd $NNNN.
 */
@Component
public class ConsumerNode {

	private final Logger logger = LoggerFactory.getLogger(ConsumerNode.class);

	@Value("${rocketmq.name-server}")
	private String nameServer;

	@Value("${rocketmq.consumer-group}")
	private String group;

	@Value("${spring.application.name}")
	private String name;

	@Autowired
	ApplicationContext context;

	private DefaultMQPushConsumer consumer;

	/**
	 * Starting on ApplicationReadyEvent instead of at construction means no message is handled
	 * before the context, with all its processor beans, is fully up.
	 */
	@EventListener(ApplicationReadyEvent.class)
	public void start() throws MQClientException {
		consumer = new DefaultMQPushConsumer(group);
		consumer.setNamesrvAddr(nameServer);
		consumer.subscribe("ws_node", name);
		consumer.registerMessageListener((MessageListenerConcurrently) (msgs, ctx) -> {
			for (MessageExt msg : msgs) {
				process(new String(msg.getBody(), StandardCharsets.UTF_8));
			}
			// Success is returned even when process failed on a message, so the broker does not
			// deliver that message again.
			return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
		});
		consumer.start();
	}

	private void process(String body) {
		try {
			JSONObject root = JSON.parseObject(body);
			// For cmd "$1001" the bean looked up is subscribeCmd1001; a missing cmd gives null and
			// throws here, inside the try.
			String bean = "subscribeCmd" + root.getString("cmd").substring(1);
			if (!context.containsBean(bean)) {
				logger.info("ctr has no processor for " + body);
				return;
			}
			// getBean throws if the named bean is not an IMessageProcessorCmd, and the string the
			// processor returns is dropped.
			context.getBean(bean, IMessageProcessorCmd.class).process(root);
		} catch (Exception e) {
			// Errors from parsing, lookup or the processor are logged with the body and swallowed,
			// so one bad message does not stop the rest of the batch.
			logger.error("ctr process message error. " + body, e);
		}
	}

	@PreDestroy
	public void stop() {
		// consumer is still null when the context closes before the ready event ever fired.
		if (consumer != null) {
			consumer.shutdown();
		}
	}
}

/*
 * Builds a DefaultMQProducer for the configured group and name server when the bean is created and
 * starts it. It sends messages synchronously through send and shuts the producer down when the
 * context closes.
 */
package com.syviren.build.rocketmq;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The service's one RocketMQ producer, started with the context.
 */
@Component
public class ProducerNode {

	@Value("${rocketmq.name-server}")
	private String nameServer;

	@Value("${rocketmq.producer-group}")
	private String group;

	private DefaultMQProducer producer;

	/**
	 * Running at PostConstruct means the producer is started before any bean that has this one
	 * injected can call send.
	 */
	@PostConstruct
	public void start() throws MQClientException {
		producer = new DefaultMQProducer(group);
		producer.setNamesrvAddr(nameServer);
		producer.start();
	}

	@PreDestroy
	public void stop() {
		producer.shutdown();
	}

	/**
	 * Blocks until the broker answers and leaves every client, network, broker and interrupt
	 * exception to the caller.
	 */
	public SendResult send(Message msg)
			throws MQClientException, RemotingException, MQBrokerException, InterruptedException {
		return producer.send(msg);
	}
}

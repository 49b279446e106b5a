package com.syviren;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The program's own context against MariaDB, Redis, the broker and the stand-in, with a listener
 * that sees every ws_node message and a producer that answers as the other services do.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"ftpinfo.ihpath=target/ftp-in", "ftpinfo.spath=target/ftp-backup" })
public abstract class CtrTestBase {

	private static final List<Message> received = new CopyOnWriteArrayList<>();
	private static DefaultMQProducer producer;

	@Autowired
	protected TestRestTemplate rest;
	@Autowired
	protected JdbcTemplate jdbc;
	@Autowired
	protected StringRedisTemplate redis;

	@BeforeAll
	static void listen() throws Exception {
		if (producer != null) {
			return;
		}
		producer = new DefaultMQProducer("ctr-test-producer");
		producer.setNamesrvAddr("127.0.0.1:9876");
		producer.start();
		DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("ctr-test-" + UUID.randomUUID().toString().substring(0, 8));
		consumer.setNamesrvAddr("127.0.0.1:9876");
		consumer.subscribe("ws_node", "*");
		consumer.registerMessageListener((MessageListenerConcurrently) (msgs, ctx) -> {
			received.addAll(msgs);
			return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
		});
		consumer.start();
		String probe = unique("probe");
		producer.send(new Message("ws_node", "ctr-test-probe", ("{\"cmd\":\"" + probe + "\"}").getBytes()));
		awaitMessage("ctr-test-probe", m -> probe.equals(m.getString("cmd")));
	}

	protected static String unique(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	private static boolean matches(Message m, String tag, Predicate<JSONObject> test) {
		return tag.equals(m.getTags()) && test.test(JSON.parseObject(new String(m.getBody(), StandardCharsets.UTF_8)));
	}

	/** The first ws_node message with this tag whose JSON passes the test, within 20 seconds. */
	protected static JSONObject awaitMessage(String tag, Predicate<JSONObject> test) {
		await(() -> received.stream().anyMatch(m -> matches(m, tag, test)), "message on " + tag);
		return received.stream().filter(m -> matches(m, tag, test)).findFirst()
				.map(m -> JSON.parseObject(new String(m.getBody(), StandardCharsets.UTF_8))).get();
	}

	protected static long count(String tag, Predicate<JSONObject> test) {
		return received.stream().filter(m -> matches(m, tag, test)).count();
	}

	/** A message whose content code is the given one. */
	protected static Predicate<JSONObject> content(String key, String value) {
		return m -> m.get("content") instanceof JSONObject && value.equals(m.getJSONObject("content").getString(key));
	}

	protected static void await(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean()) {
				return;
			}
			sleep(200);
		}
		fail("timed out waiting for " + what);
	}

	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Sends a result to the control centre, as another service does. */
	protected static void publish(JSONObject root) throws Exception {
		assertTrue(producer.send(new Message("ws_node", "inhe-ami-ctr", root.toJSONString().getBytes(StandardCharsets.UTF_8)))
				.getSendStatus().name().equals("SEND_OK"));
	}

	/** Waits until the stand-in's log shows the text. */
	protected static void awaitStandIn(String text) {
		await(() -> {
			try {
				return Files.readString(Paths.get("stubs/run/standin.log")).contains(text);
			} catch (IOException e) {
				return false;
			}
		}, "the stand-in to get " + text);
	}

	protected String column(String sql, Object... args) {
		return jdbc.queryForObject(sql, String.class, args);
	}
}

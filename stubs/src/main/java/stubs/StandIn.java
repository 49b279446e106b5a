package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * Stand-in for the other services of the meter-data system (center, store, tp, msg, vee, tms,
 * fie, rcoll and the others reached by message). "serve" answers every HTTP path on
 * 127.0.0.1:18080 with JSON built from the request and prints every ws_node message with its tag;
 * "publish JSON" sends one message to the control centre (tag inhe-ami-ctr).
 */
public class StandIn {

	private static final String NAMESRV = "127.0.0.1:9876";

	public static void main(String[] args) throws Exception {
		if (args.length > 1 && "publish".equals(args[0])) {
			publish(args[1]);
		} else {
			serve();
		}
	}

	private static void publish(String json) throws Exception {
		DefaultMQProducer producer = new DefaultMQProducer("ami-standin-publisher");
		producer.setNamesrvAddr(NAMESRV);
		producer.start();
		System.out.println(producer.send(new Message("ws_node", "inhe-ami-ctr", json.getBytes(StandardCharsets.UTF_8))));
		producer.shutdown();
	}

	private static void serve() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		server.createContext("/", StandIn::answer);
		server.start();

		DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("ami-standin-listener");
		consumer.setNamesrvAddr(NAMESRV);
		consumer.subscribe("ws_node", "*");
		consumer.registerMessageListener((MessageListenerConcurrently) (msgs, ctx) -> {
			for (MessageExt msg : msgs) {
				log("MQ tag=" + msg.getTags() + " " + new String(msg.getBody(), StandardCharsets.UTF_8));
			}
			return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
		});
		consumer.start();
		log("stand-in ready");
	}

	/**
	 * Answers as a ResultInfo: state true, code 0, and the request it got as result.
	 */
	private static void answer(HttpExchange exchange) throws IOException {
		JSONObject request = new JSONObject(true);
		request.put("method", exchange.getRequestMethod());
		request.put("path", exchange.getRequestURI().getPath());
		request.put("query", exchange.getRequestURI().getQuery());
		request.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		JSONObject result = new JSONObject(true);
		result.put("state", true);
		result.put("code", 0);
		result.put("message", exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
		result.put("result", request);
		log("HTTP " + request);
		byte[] bytes = result.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static synchronized void log(String line) {
		System.out.println(line);
		System.out.flush();
	}
}

/*
 * Launches a local name server and broker for tests and prints READY only after the broker has
 * started and the topic is registered; if the broker fails to initialize, it prints an error and
 * exits with status 1.
 */
package stubs;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * Starts the real RocketMQ name server (127.0.0.1:9876) and one broker (127.0.0.1:10911) in one
 * JVM, storing under the folder given as the first argument, and creates topic ws_node.
 */
public class Broker {

	public static void main(String[] args) throws Exception {
		String home = args[0];
		// without it the name server drops the topics of a broker started in the same JVM
		System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));

		NamesrvConfig namesrvConfig = new NamesrvConfig();
		namesrvConfig.setRocketmqHome(home);
		namesrvConfig.setKvConfigPath(home + "/namesrv/kvConfig.json");
		namesrvConfig.setConfigStorePath(home + "/namesrv/namesrv.properties");
		NettyServerConfig namesrvServer = new NettyServerConfig();
		namesrvServer.setListenPort(9876);
		NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvServer);
		namesrv.initialize();
		namesrv.start();

		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setRocketmqHome(home);
		brokerConfig.setBrokerName("broker-a");
		brokerConfig.setBrokerIP1("127.0.0.1");
		brokerConfig.setNamesrvAddr("127.0.0.1:9876");
		brokerConfig.setAutoCreateTopicEnable(true);
		NettyServerConfig brokerServer = new NettyServerConfig();
		brokerServer.setListenPort(10911);
		MessageStoreConfig store = new MessageStoreConfig();
		store.setStorePathRootDir(home + "/store");
		store.setStorePathCommitLog(home + "/store/commitlog");
		store.setMappedFileSizeCommitLog(64 * 1024 * 1024);
		BrokerController broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), store);
		if (!broker.initialize()) {
			System.err.println("broker did not initialize");
			System.exit(1);
		}
		broker.start();
		TopicConfig topic = new TopicConfig("ws_node", 4, 4, PermName.PERM_READ | PermName.PERM_WRITE);
		broker.getTopicConfigManager().updateTopicConfig(topic);
		broker.registerBrokerAll(true, false, true);
		System.out.println("READY");
	}
}

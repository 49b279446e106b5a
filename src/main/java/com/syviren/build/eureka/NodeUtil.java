package com.syviren.build.eureka;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.stereotype.Component;

/**
 * The running nodes of a service, as service discovery lists them.
 */
@Component
public class NodeUtil {

	/**
	 * Injected by Spring, so NodeUtil only works as a bean, not when built with new.
	 */
	@Autowired
	DiscoveryClient discoveryClient;

	/**
	 * Returns one entry per instance registered under serviceId when the call is made.
	 */
	public List<ServiceInstance> getNodeList(String serviceId) {
		return discoveryClient.getInstances(serviceId);
	}
}

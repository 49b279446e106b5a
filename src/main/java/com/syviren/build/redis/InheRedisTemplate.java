/*
 * Wraps a StringRedisTemplate so other beans can read, write, expire and delete string values in
 * Redis and find keys by prefix. Each method passes its arguments straight to the template and
 * returns what the template returns.
 */
package com.syviren.build.redis;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * String values in Redis, as the services of the system share them.
 */
@Component("inheRedisTemplate")
public class InheRedisTemplate {

	@Autowired
	StringRedisTemplate stringRedisTemplate;

	public String getValue(String key) {
		return stringRedisTemplate.opsForValue().get(key);
	}

	public void set(String key, String value, long timeout, TimeUnit unit) {
		stringRedisTemplate.opsForValue().set(key, value, timeout, unit);
	}

	public Boolean expire(String key, long timeout, TimeUnit unit) {
		return stringRedisTemplate.expire(key, timeout, unit);
	}

	public Boolean delete(String key) {
		return stringRedisTemplate.delete(key);
	}

	/**
	 * The full keys that start with prefix.
	 */
	public Set<String> getStringKeys(String prefix) {
		// Appending the Redis glob star makes "task:" match every key that begins with it; the
		// KEYS command behind this walks the whole keyspace on each call.
		return stringRedisTemplate.keys(prefix + "*");
	}
}

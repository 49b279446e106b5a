/*
 * Checks the licence endpoints and the registration gate over HTTP, setting, clearing and
 * comparing against the Redis keys SYS_CODE, SYS_REGISTER and SYS_LAST_CHECK_TIME, and shows a DAL
 * scan that stays silent when started unregistered.
 */
package com.syviren.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.syviren.CtrTestBase;
import com.syviren.ctr.service.impl.CheckDalTask;
import com.syviren.ctr.tasks.TaskFixed;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class LicenceTest extends CtrTestBase {

	@Autowired
	TaskFixed taskFixed;
	@Autowired
	CheckDalTask checkDalTask;

	/**
	 * Parses the body text into a JSON object before posting, so bodies are written as literal
	 * strings, and parses the reply text back for field access.
	 */
	private JSONObject post(String path, String body) {
		return JSONObject.parseObject(rest.postForObject(path, JSONObject.parseObject(body), String.class));
	}

	@Test
	void doRegisterAnswersEachCase() {
		assertEquals(-10001, post("/api/licence/doRegister", "{\"code\":\"\"}").getIntValue("code"));
		JSONObject test = post("/api/licence/doRegister", "{\"code\":\"test\"}");
		assertEquals(0, test.getIntValue("code"));
		assertEquals(redis.opsForValue().get("SYS_CODE"), test.getJSONObject("result").getString("key"));
		assertNull(redis.opsForValue().get("SYS_REGISTER"));
		assertEquals(-10002, post("/api/licence/doRegister", "{\"code\":\"C1\",\"licence\":\"\"}").getIntValue("code"));
		assertEquals(-10000, post("/api/licence/doRegister", "{\"code\":\"C1\",\"licence\":\"bm90IGEgbGljZW5jZQ==\"}").getIntValue("code"));
	}

	@Test
	void checkRegisterRefusesWithoutLicence() {
		redis.delete("SYS_REGISTER");
		redis.delete("SYS_LAST_CHECK_TIME");
		assertEquals(-10004, post("/api/licence/checkRegister", "{}").getIntValue("code"));
		// With both keys deleted the answer is -10004; once a last-check time exists but
		// registration is still absent it becomes -10003, so that key alone selects between the
		// two codes.
		redis.opsForValue().set("SYS_LAST_CHECK_TIME", "2026-01-01 00:00:00");
		assertEquals(-10003, post("/api/licence/checkRegister", "{}").getIntValue("code"));
	}

	@Test
	void scansStayIdleWhileUnregistered() {
		String code = unique("DAL");
		jdbc.update("INSERT INTO aa_task (code, ws_no, execing, base_time, next_time, cycle, cycle_type, sn) "
				+ "VALUES (?, 'DAL', 'N', NOW(), NOW(), 1, '3', 0)", code);
		// The register check runs after SYS_REGISTER is cleared and before init(), so scanning
		// starts unregistered: the due DAL task gives no message over four seconds, yet the
		// explicit check() afterwards still sends it.
		redis.delete("SYS_REGISTER");
		taskFixed.checkSystemRegister();
		checkDalTask.init();
		sleep(4000);
		assertEquals(0, count("inhe-ami-dal", content("code", code)));
		checkDalTask.check();
		awaitMessage("inhe-ami-dal", content("code", code));
	}
}

/*
 * Calls the message-producing HTTP endpoints through rest and, for each, awaits the message it
 * publishes on a topic, matched on a unique value the test put in the request, then checks the
 * command, the reshaped content and the error codes for bad input. send sets the content type so
 * form and JSON bodies share one path, and returns raw text for endpoints whose reply is not JSON;
 * get and post parse that text as JSON.
 */
package com.syviren.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSONObject;
import com.syviren.CtrTestBase;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

class MessageEndpointsTest extends CtrTestBase {

	private JSONObject get(String url) {
		return JSONObject.parseObject(rest.getForObject(url, String.class));
	}

	private String send(String url, String body, MediaType type) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(type);
		return rest.postForObject(url, new HttpEntity<>(body, headers), String.class);
	}

	private JSONObject post(String url, String body, MediaType type) {
		return JSONObject.parseObject(send(url, body, type));
	}

	@Test
	void changeEndpointsBroadcastTheirCommand() {
		// Each pair is an endpoint name and the query parameter it takes; position fixes the
		// expected command, entry i giving $900 followed by i+1, so model expects $9001 and etype
		// $9008, and reordering the array changes what each must send.
		String[][] changes = { { "model", "code" }, { "branch", "code" }, { "line", "id" }, { "tm", "id" },
				{ "service", "code" }, { "supp", "code" }, { "dev", "addr" }, { "etype", "code" } };
		String addr = unique("A");
		// Seeded so the dev change can be seen to remove the DEV_COM key for its address; only the
		// dev entry reuses addr.
		redis.opsForValue().set("DEV_COM" + addr, "com1");
		for (int i = 0; i < changes.length; i++) {
			String value = "dev".equals(changes[i][0]) ? addr : unique("C");
			assertEquals(0, get("/api/" + changes[i][0] + "/change?" + changes[i][1] + "=" + value).getIntValue("code"));
			JSONObject msg = awaitMessage("broadcast", content(changes[i][1], value));
			assertEquals("$900" + (i + 1), msg.getString("cmd"));
			// The signature is checked as the MD5 hex of the message text with its sign field
			// removed, so sign must be taken out before hashing.
			String sign = msg.getString("sign");
			msg.remove("sign");
			assertEquals(DigestUtils.md5Hex(msg.toString()), sign);
		}
		assertFalse(redis.hasKey("DEV_COM" + addr));
	}

	@Test
	void noticesGoToMsg() {
		String code = unique("N");
		// The form body sends an empty title and URL-encoded content, which must arrive decoded as
		// a=b&c, with the title as an empty string rather than absent, and with content type 1000.
		assertEquals(0, post("/api/notice/send", "code=" + code + "&time=2026-12-01&title=&content=a%3Db%26c", MediaType.APPLICATION_FORM_URLENCODED).getIntValue("code"));
		JSONObject sent = awaitMessage("inhe-ami-msg", content("code", code));
		assertEquals("$0901", sent.getString("cmd"));
		assertEquals(1000, sent.getJSONObject("content").getIntValue("type"));
		assertEquals("a=b&c", sent.getJSONObject("content").getString("content"));
		assertEquals("", sent.getJSONObject("content").getString("title"));
		String got = unique("G");
		assertEquals(0, get("/api/notice/doGet?code=" + got + "&title=T").getIntValue("code"));
		awaitMessage("inhe-ami-msg", content("code", got).and(m -> "$0901".equals(m.getString("cmd"))));
	}

	@Test
	void fieCommands() {
		String exec = unique("F");
		String test = unique("F");
		assertEquals(0, get("/api/fie/exec?code=" + exec).getIntValue("code"));
		assertEquals(0, get("/api/fie/test?code=" + test).getIntValue("code"));
		// exec and test share a topic and are told apart by code: exec yields $0177, test yields
		// $0061.
		assertEquals("$0177", awaitMessage("inhe-ami-fie", content("code", exec)).getString("cmd"));
		assertEquals("$0061", awaitMessage("inhe-ami-fie", content("code", test)).getString("cmd"));
	}

	@Test
	void veeEditGoesToDalOrStoreByDataType() {
		String dal = unique("D");
		String store = unique("S");
		// data_type 10 goes to inhe-ami-dal with datatype 10 and type 2, an eight-digit day
		// turning into that day at 00:00:00; data_type 05 goes to inhe-ami-store as datatype 4
		// with the fourteen-digit form, whose time of day is kept.
		assertEquals(0, get("/api/vee/edit?data_type=10&data_time=20261201&device_code=" + dal + "&field_name=VEE10112&value=5").getIntValue("code"));
		assertEquals(0, get("/api/vee/edit?data_type=05&data_time=20261201120000&device_code=" + store + "&field_name=03031002&value=7").getIntValue("code"));
		JSONObject toDal = awaitMessage("inhe-ami-dal", content("device_id", dal));
		assertEquals("10", toDal.getJSONObject("content").getString("datatype"));
		assertEquals("2026-12-01 00:00:00", toDal.getJSONObject("content").getString("time"));
		assertEquals("2", toDal.getString("type"));
		JSONObject toStore = awaitMessage("inhe-ami-store", content("device_id", store));
		assertEquals("4", toStore.getJSONObject("content").getString("datatype"));
		assertEquals("2026-12-01 12:00:00", toStore.getJSONObject("content").getString("time"));
		// data_type 07, and 05 given only an eight-digit day, are each rejected with -10000.
		assertEquals(-10000, get("/api/vee/edit?data_type=07&data_time=20261201&device_code=X&field_name=F&value=1").getIntValue("code"));
		assertEquals(-10000, get("/api/vee/edit?data_type=05&data_time=20261201&device_code=X&field_name=F&value=1").getIntValue("code"));
	}

	@Test
	void eventUploadCarriesTheFiles() {
		String addr = unique("E");
		assertEquals(0, post("/api/event/event-upload", "{\"addr\":\"" + addr + "\",\"eventType\":\"19\",\"data\":\"d\",\"files\":{\"videoFilePath\":\"v.mp4\"}}",
				MediaType.APPLICATION_JSON).getIntValue("code"));
		// The entries of the files object are carried inside content, so videoFilePath appears
		// there beside the event sent as $0052.
		JSONObject sent = awaitMessage("inhe-ami-event", content("dev", addr));
		assertEquals("$0052", sent.getString("cmd"));
		assertEquals("v.mp4", sent.getJSONObject("content").getString("videoFilePath"));
	}

	@Test
	void cmdResultUploadKeepsTheCommandAndSendsIt() {
		String addr = unique("M");
		// The amr_device_com row for addr supplies con_code C9, which later shows up as dev.con in
		// the command kept in Redis under CMD_INFO plus the generated command code.
		jdbc.update("INSERT INTO amr_device_com (id, addr, status, con_code, device_id) VALUES (?, ?, '0', 'C9', 'S1')", addr, addr);
		assertEquals(0, post("/api/cmd/cmd-result-upload", "{\"addr\":\"" + addr + "\",\"field\":\"0101\",\"data\":\"42\",\"time\":\"t\"}", MediaType.APPLICATION_JSON).getIntValue("code"));
		JSONObject sent = awaitMessage("inhe-ami-center", m -> m.getJSONArray("content") != null
				&& addr.equals(m.getJSONArray("content").getJSONObject(0).getString("dev")));
		JSONObject rev = sent.getJSONArray("content").getJSONObject(0);
		assertEquals("0101=42", rev.getString("data"));
		JSONObject kept = JSONObject.parseObject(redis.opsForValue().get("CMD_INFO" + rev.getString("cmd")));
		assertNotNull(kept);
		assertEquals("C9", kept.getJSONObject("dev").getString("con"));

		// An unknown address answers -94030, and a body that is not JSON answers -10000.
		assertEquals(-94030, post("/api/cmd/cmd-result-upload", "{\"addr\":\"nobody\"}", MediaType.APPLICATION_JSON).getIntValue("code"));
		assertEquals(-10000, post("/api/cmd/cmd-result-upload", "not json", MediaType.APPLICATION_JSON).getIntValue("code"));
	}

	@Test
	void delphiTaskSendsDalTasks() {
		String code = unique("T");
		send("/delphi/task", "{\"cmd\":\"$0110\",\"type\":\"0\",\"content\":{\"code\":\"" + code + "\",\"type\":\"1\",\"params\":\"p\",\"coperator\":\"op\"}}",
				MediaType.APPLICATION_JSON);
		assertEquals("op", awaitMessage("inhe-ami-dal", content("code", code)).getJSONObject("content").getString("coperator"));
		String reset = unique("T");
		// Type 3 replies with the plain text compared here, sends the message with type 3 and
		// moves params into content.attach; the type 0 task above keeps coperator.
		assertEquals("SUCCCESS", send("/delphi/task", "{\"cmd\":\"$0110\",\"type\":\"3\",\"content\":{\"code\":\"" + reset + "\",\"params\":\"a\"}}",
				MediaType.APPLICATION_JSON));
		JSONObject sent = awaitMessage("inhe-ami-dal", content("code", reset));
		assertEquals("3", sent.getString("type"));
		assertEquals("a", sent.getJSONObject("content").getString("attach"));
	}
}

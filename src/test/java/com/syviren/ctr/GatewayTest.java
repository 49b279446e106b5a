package com.syviren.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.syviren.CtrTestBase;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

class GatewayTest extends CtrTestBase {

	/** What the stand-in got, as it answers it inside a ResultInfo. */
	private JSONObject received(String url) {
		return JSONObject.parseObject(rest.getForObject(url, String.class)).getJSONObject("result");
	}

	private String post(String url, String body, MediaType type, String authorization) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(type);
		if (authorization != null) {
			headers.set("Authorization", authorization);
		}
		return rest.postForObject(url, new HttpEntity<>(body, headers), String.class);
	}

	private String token(String client, String secret) {
		String answer = post("/api/gedco/token", "client_id=" + client + "&client_secret=" + secret + "&grant_type=client_credentials&AppId=App1",
				MediaType.APPLICATION_FORM_URLENCODED, null);
		String content = JSONObject.parseObject(answer).getString("Content");
		return JSONObject.parseObject(content).getString("access_token");
	}

	private String client() {
		String client = unique("client");
		jdbc.update("INSERT INTO sys_dictionary (table_name, code, v1, v2) VALUES ('TP_MDM_INTERFACE_USER', ?, 'pw|client_credentials|App1', 'Y')", client);
		return client;
	}

	@Test
	void forwardsReachTheServicesByName() {
		JSONObject exec = received("/api/real/rest/exec?dev=D1&field=F1&value=V1&operator=op&ip=1.2.3.4");
		assertEquals("/api/real/rest/exec", exec.getString("path"));
		assertTrue(exec.getString("query").contains("dev=D1&field=F1&value=V1"));
		assertEquals("cmd=C1", received("/api/real/rest/rexec?cmd=C1").getString("query"));
		assertEquals("/api/real/rest/get", received("/api/real/rest/get?cmd=C1").getString("path"));
		assertEquals("/api/vee/fresh", received("/api/vee/fresh").getString("path"));
		assertTrue(received("/api/vee/exec?id=7&dev=D&value=1&vee_type=2&operator=op").getString("query").startsWith("id=7&dev=D"));
		assertEquals("id=7&vee_type=2", received("/api/vee/get?id=7|2").getString("query"));
		assertEquals(-10000, JSONObject.parseObject(rest.getForObject("/api/vee/get?id=7", String.class)).getIntValue("code"));
		assertEquals("dictType=T", received("/api/token/fresh?dictType=T").getString("query"));
		assertEquals("/api/token/sendSms", received("/api/msg/sendSms?phone=1&content=hi").getString("path"));
		for (String path : new String[] { "request_task", "login_in", "get_task?trans_id=9", "upload_result_read", "upload_result_event", "request_kmc_key" }) {
			JSONObject answer = JSONObject.parseObject(post("/api/smartfa/" + path, "{\"n\":1}", MediaType.APPLICATION_JSON, null));
			assertEquals("/api/smartfa/" + path.split("\\?")[0], answer.getJSONObject("result").getString("path"));
			assertEquals("{\"n\":1}", answer.getJSONObject("result").getString("body"));
		}
		JSONObject url = JSONObject.parseObject(rest.getForObject("/api/fie/getObjectURL?bucketName=b&objectName=o", String.class));
		assertEquals("bucketName=b&objectName=o&expires=500", url.getJSONObject("result").getString("query"));
	}

	@Test
	void tokensAreGrantedToKnownClientsOnly() {
		String client = client();
		String token = token(client, "pw");
		assertNotNull(token);
		assertEquals(token, token(client, "pw"));
		assertTrue(redis.getExpire("HESTOKEN:" + client + "|pw|client_credentials|App1") > 7000);
		String other = post("/token", "username=" + client + "&password=pw&grant_type=client_credentials&scope=App1",
				MediaType.APPLICATION_FORM_URLENCODED, null);
		assertEquals(token, JSONObject.parseObject(JSONObject.parseObject(other).getString("Content")).getString("access_token"));

		assertEquals("400", JSONObject.parseObject(post("/api/gedco/token", "client_id=" + client + "&client_secret=bad&grant_type=client_credentials&AppId=App1",
				MediaType.APPLICATION_FORM_URLENCODED, null)).getString("Code"));
		jdbc.update("UPDATE sys_dictionary SET v2 = 'N' WHERE code = ?", client);
		assertEquals("400", JSONObject.parseObject(post("/token", "username=" + client + "&password=pw&grant_type=client_credentials&scope=App1",
				MediaType.APPLICATION_FORM_URLENCODED, null)).getString("Code"));
	}

	@Test
	@ExtendWith(OutputCaptureExtension.class)
	void protectedForwardsNeedAKnownToken(CapturedOutput output) {
		String token = token(client(), "pw");
		JSONObject config = JSONObject.parseObject(post("/api/gedco/UtilityConfig", "Verb=create&Code=U1", MediaType.APPLICATION_FORM_URLENCODED, token));
		assertEquals("/api/gedco/UtilityConfig", config.getJSONObject("result").getString("path"));
		assertEquals("U1", config.getJSONObject("result").getJSONObject("body").getString("Code"));
		assertFalse(output.getOut().contains(token), "the token is not logged");
		JSONObject xml = JSONObject.parseObject(post("/api/gedco/ProcessCmdResult", "<r>1</r>", MediaType.APPLICATION_XML, token));
		assertEquals("<r>1</r>", xml.getJSONObject("result").getString("body"));
		assertEquals("7.4", JSONObject.parseObject(post("/api/gedco/ProcessCmdResult", "<r>1</r>", MediaType.APPLICATION_XML, "unknown")).getString("Code"));
		assertEquals("receive and process completed.", post("/api/gedco/GedcoReceive", "{}", MediaType.APPLICATION_JSON, null));
		HttpHeaders bearer = new HttpHeaders();
		bearer.set("Authorization", "Bearer " + token);
		String reading = rest.exchange("/api/readings/lastRead?meter=M1", HttpMethod.GET, new HttpEntity<>(bearer), String.class).getBody();
		assertEquals("meter=M1&branch=&model=", JSONObject.parseObject(reading).getJSONObject("result").getString("query"));
		JSONObject saved = JSONObject.parseObject(post("/t/qa.ele.utility/mdm/1.0.1/saveReadings", "{\"r\":1}", MediaType.APPLICATION_JSON, token));
		assertEquals("/api/ouc/getReading", saved.getJSONObject("result").getString("path"));

		JSONObject refused = JSONObject.parseObject(post("/api/gedco/UtilityConfig", "Verb=create", MediaType.APPLICATION_FORM_URLENCODED, "unknown"));
		assertEquals("FAILED", refused.getString("Result"));
		assertEquals("7.4", refused.getString("Code"));
		bearer.set("Authorization", "Bearer unknown");
		assertEquals("FAILED", JSONObject.parseObject(rest.exchange("/api/obis", HttpMethod.GET, new HttpEntity<>(bearer), String.class).getBody()).getString("Result"));
		assertEquals("FAILED", JSONObject.parseObject(post("/t/qa.ele.utility/mdm/1.0.1/saveReadings", "{}", MediaType.APPLICATION_JSON, "unknown")).getString("Result"));
	}

	@Test
	void sendTokenExecutesOnTheMeterFoundBySerialNumber() {
		String serial = unique("SN");
		jdbc.update("INSERT INTO am_device (id, serial_number, device_address, ip) VALUES (?, ?, ?, '10.0.0.1')", serial, serial, "ADDR" + serial);
		String request = "{\"messageId\":\"m1\",\"timestamp\":\"t\",\"endDeviceControls\":{\"serialNumber\":\"%s\",\"prepaymentTokens\":[\"1234\",\"5678\"],\"endDevice\":\"E\"}}";
		JSONObject answer = JSONObject.parseObject(post("/t/qa.ele.nawec/mdm/1.0.1/sendToken", String.format(request, serial), MediaType.APPLICATION_JSON, null));
		assertEquals("3.0.0.992", answer.getJSONObject("endDeviceEvent").getString("endDeviceControlType"));
		awaitStandIn("dev=ADDR" + serial + "&field=01220702W&value=MTIzNHw1Njc4");
		String single = "{\"messageId\":\"m2\",\"endDeviceControls\":{\"serialNumber\":\"%s\",\"prepaymentTokens\":\"4321\"}}";
		post("/t/qa.ele.nawec/mdm/1.0.1/sendToken", String.format(single, serial), MediaType.APPLICATION_JSON, null);
		awaitStandIn("dev=ADDR" + serial + "&field=01220702W&value=NDMyMQ==");

		JSONObject unknown = JSONObject.parseObject(post("/t/qa.ele.nawec/mdm/1.0.1/sendToken", String.format(request, "nobody"), MediaType.APPLICATION_JSON, null));
		assertEquals("3.0.0.993", unknown.getJSONObject("endDeviceEvent").getString("endDeviceControlType"));
		assertEquals("1", unknown.getJSONObject("endDeviceEvent").getString("code"));
		assertEquals("m1", unknown.getString("correlationId"));
		for (String missing : new String[] { "{\"messageId\":\"m3\"}", "{\"messageId\":\"m3\",\"units\":[1]}" }) {
			JSONObject refused = JSONObject.parseObject(post("/t/qa.ele.nawec/mdm/1.0.1/sendToken", missing, MediaType.APPLICATION_JSON, null));
			assertEquals("2", refused.getJSONObject("endDeviceEvent").getString("code"));
		}
	}
}

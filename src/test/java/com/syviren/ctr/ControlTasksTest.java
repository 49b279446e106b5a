package com.syviren.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;
import com.syviren.CtrTestBase;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.ctr.service.ICheck;
import com.syviren.ctr.service.impl.CheckKmcTask;
import com.syviren.ctr.service.impl.CheckPayMode;
import com.syviren.ctr.service.impl.CheckPowerOff;
import com.syviren.ctr.service.impl.CheckProfileTask;
import com.syviren.ctr.service.impl.CheckSetTask;
import com.syviren.ctr.service.impl.CheckSteal;
import com.syviren.ctr.service.impl.CheckTariffSet;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ControlTasksTest extends CtrTestBase {

	@Autowired
	CheckPowerOff checkPowerOff;
	@Autowired
	CheckPayMode checkPayMode;
	@Autowired
	CheckSteal checkSteal;
	@Autowired
	CheckProfileTask checkProfileTask;
	@Autowired
	CheckTariffSet checkTariffSet;
	@Autowired
	CheckSetTask checkSetTask;
	@Autowired
	CheckKmcTask checkKmcTask;

	private static JSONObject result(String cmd, String code) {
		JSONObject content = new JSONObject();
		content.put("code", code);
		JSONObject root = new JSONObject();
		root.put("cmd", cmd);
		root.put("content", content);
		return root;
	}

	private java.util.function.Predicate<JSONObject> sent(String cmd, String code, String type) {
		return content("code", code).and(m -> cmd.equals(m.getString("cmd")) && type.equals(m.getString("type")));
	}

	/**
	 * Inserts a due and a not yet due task (insert takes code and "due" or "later"; profile and
	 * client id tasks have no start time, so both run), loads them through the init endpoint, scans,
	 * answers the result, then cancels the waiting one in the table and one through the endpoint.
	 */
	private void runTask(String base, String cmd, String table, ICheck check, java.util.function.BiConsumer<String, Boolean> insert,
			JSONObject answer, String inFlight, String finished, boolean laterWaits) throws Exception {
		String due = unique("due");
		String later = unique("later");
		insert.accept(due, true);
		insert.accept(later, false);
		assertEquals(0, JSONObject.parseObject(rest.getForObject(base + "/init", String.class)).getIntValue("code"));
		check.check();
		awaitMessage("inhe-ami-control", sent(cmd, due, "0"));
		check.check();
		sleep(500);
		assertEquals(1, count("inhe-ami-control", sent(cmd, due, "0")), "sent once while it waits for its result");
		assertEquals("1", column("SELECT COUNT(*) FROM " + table + " WHERE code = ? AND " + inFlight, due));
		if (laterWaits) {
			assertEquals(0, count("inhe-ami-control", content("code", later)));
		}

		answer.getJSONObject("content").put("code", due);
		publish(answer);
		await(() -> "1".equals(column("SELECT COUNT(*) FROM " + table + " WHERE code = ? AND " + finished, due)), "task finished");

		jdbc.update("UPDATE " + table + " SET status = '5' WHERE code = ?", later);
		rest.getForObject(base + "/init", String.class);
		awaitMessage("inhe-ami-control", sent(cmd, later, "1"));

		rest.getForObject(base + "/cancel-one?code=" + due + "&dev=D1", String.class);
		assertEquals("D1", awaitMessage("inhe-ami-control", sent(cmd, due, "2")).getJSONObject("content").getString("dev"));
	}

	@Test
	void powerOffOn() throws Exception {
		JSONObject answer = result("$0104", null);
		answer.getJSONObject("content").put("flag", "0");
		runTask("/api/power", "$0104", "amr_power_off_task", checkPowerOff, (code, due) -> jdbc.update(
				"INSERT INTO amr_power_off_task (code, status, execing, execing_flag, scheme_type, start_datetime, end_datetime) "
						+ "VALUES (?, '3', 'N', ?, '2', NOW() + INTERVAL 1 DAY, NOW() + INTERVAL 2 DAY)",
				code, due ? "0" : "1"), answer, "execing = 'Y' AND actual_off_date = '1970-01-01'", "execing = 'N' AND execing_flag = '1'", true);
	}

	@Test
	void powerOffOnFinishFollowsSchemeAndFlag() {
		String[][] walks = { { "0", "0", "1", "2", "3" }, { "2", "0", "1", "3" }, { "3", "0", "2", "3" }, { "4", "0", "2", "1", "3" } };
		for (String[] walk : walks) {
			String code = unique("scheme" + walk[0]);
			jdbc.update("INSERT INTO amr_power_off_task (code, status, execing, execing_flag, scheme_type, start_datetime, end_datetime) "
					+ "VALUES (?, '3', 'Y', '0', ?, NOW() + INTERVAL 1 DAY, NOW() + INTERVAL 2 DAY)", code, walk[0]);
			checkPowerOff.init();
			JSONObject root = result("$0104", code);
			JSONObject typed = result("$0104", code);
			typed.put("type", "2");
			checkPowerOff.finish(typed);
			root.getJSONObject("content").put("flag", "1");
			assertThrows(InheExceptionBase.class, () -> checkPowerOff.finish(root));
			for (int i = 1; i < walk.length - 1; i++) {
				root.getJSONObject("content").put("flag", walk[i]);
				checkPowerOff.finish(root);
				assertEquals(walk[i + 1], column("SELECT execing_flag FROM amr_power_off_task WHERE code = ?", code), "scheme " + walk[0]);
				assertEquals("N", column("SELECT execing FROM amr_power_off_task WHERE code = ?", code));
			}
			assertEquals("6", column("SELECT status FROM amr_power_off_task WHERE code = ?", code));
		}
	}

	@Test
	void payMode() throws Exception {
		runTask("/api/pay-mode", "$0105", "amr_pay_mode_task", checkPayMode, (code, due) -> jdbc.update(
				"INSERT INTO amr_pay_mode_task (code, status, execing_flag, failure_type, exec_time, scheme_type) VALUES (?, '3', '0', ?, NOW() + INTERVAL 1 DAY, '1')",
				code, due ? "0" : "1"), result("$0105", null), "execing_flag = '1' AND actual_exec_time IS NOT NULL", "status = '6' AND execing_flag = '0'", true);
	}

	@Test
	void steal() throws Exception {
		runTask("/api/steal", "$0106", "amr_steal_task", checkSteal, (code, due) -> jdbc.update(
				"INSERT INTO amr_steal_task (code, status, execing_flag, failure_type, exec_time) VALUES (?, '3', '0', '1', NOW() + INTERVAL ? DAY)",
				code, due ? -1 : 1), result("$0106", null), "execing_flag = '1'", "status = '6' AND execing_flag = '0'", true);
	}

	@Test
	void profile() throws Exception {
		runTask("/api/profile", "$0107", "amr_profile_task", checkProfileTask, (code, due) -> jdbc.update(
				"INSERT INTO amr_profile_task (code, status, execing_flag, profile_code) VALUES (?, '3', ?, 'P1')",
				code, due ? "0" : "1"), result("$0107", null), "execing_flag = '1'", "status = '6' AND execing_flag = '0'", false);
	}

	@Test
	void tariff() throws Exception {
		runTask("/api/tariff", "$0108", "amr_tariff_task", checkTariffSet, (code, due) -> jdbc.update(
				"INSERT INTO amr_tariff_task (code, status, execing_flag, exec_type, exec_time, start_time) VALUES (?, '3', '0', ?, NOW() + INTERVAL 1 DAY, NOW())",
				code, due ? "0" : "1"), result("$0108", null), "execing_flag = '1'", "status = '6' AND execing_flag = '0'", true);
	}

	@Test
	void clientIdKmc() throws Exception {
		runTask("/api/client-id", "$0114", "amr_client_id_task", checkKmcTask, (code, due) -> jdbc.update(
				"INSERT INTO amr_client_id_task (code, status, execing_flag, device_type) VALUES (?, '3', ?, '1')",
				code, due ? "0" : "1"), result("$0114", null), "execing_flag = '1'", "status = '6' AND execing_flag = '0'", false);
	}

	@Test
	void setTasksRunOnceOrCycle() {
		String once = unique("once");
		String cyclic = unique("cyclic");
		String later = unique("later");
		String insert = "INSERT INTO amr_set_task (code, status, execing_flag, start_time, task_type, cycle, cycle_type, cycle_times, cmd) "
				+ "VALUES (?, '3', '0', NOW() + INTERVAL ? HOUR, ?, 1, '3', 0, 'F1')";
		jdbc.update(insert, once, -1, 1);
		jdbc.update(insert, cyclic, -1, 2);
		jdbc.update(insert, later, 5, 2);
		rest.getForObject("/api/set/init", String.class);
		checkSetTask.check();
		awaitMessage("inhe-ami-control", sent("$0109", once, "0"));
		assertEquals(1, awaitMessage("inhe-ami-control", sent("$0109", cyclic, "0")).getJSONObject("content").getIntValue("cycle_times"));
		assertEquals(0, count("inhe-ami-control", content("code", later)));
		assertEquals("6", column("SELECT status FROM amr_set_task WHERE code = ?", once));
		assertEquals("3", column("SELECT status FROM amr_set_task WHERE code = ?", cyclic));
		assertEquals("1", column("SELECT cycle_times FROM amr_set_task WHERE code = ?", cyclic));
		assertEquals("1", column("SELECT COUNT(*) FROM amr_set_task WHERE code = ? AND start_time > NOW() + INTERVAL 22 HOUR", cyclic));

		jdbc.update("DELETE FROM amr_set_task WHERE code = ?", later);
		rest.getForObject("/api/set/init", String.class);
		awaitMessage("inhe-ami-control", sent("$0109", later, "1"));
		rest.getForObject("/api/set/cancel-one?code=" + cyclic + "&dev=D1&times=4", String.class);
		assertEquals("4", awaitMessage("inhe-ami-control", sent("$0109", cyclic, "2")).getJSONObject("content").getString("cycle_times"));
		rest.getForObject("/api/set/reset?code=" + cyclic + "&dev=D1&times=4", String.class);
		awaitMessage("inhe-ami-control", sent("$0109", cyclic, "3"));
	}
}

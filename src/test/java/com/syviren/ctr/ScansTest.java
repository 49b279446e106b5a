/*
 * Drives each scheduled scanner bean by hand: a test inserts rows that are due or not yet due, or
 * sets Redis keys, calls init() and check() directly, then awaits the published messages and
 * rereads the rows to see how status, counters and next times moved. DateUtil.getNextTime is
 * tested on its own with computed expectations, and TaskRead's cron start, change and stop are
 * followed through captured standard output.
 */
package com.syviren.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSONObject;
import com.syviren.CtrTestBase;
import com.syviren.ctr.service.impl.CheckAmrTaskTemplate;
import com.syviren.ctr.service.impl.CheckChannelAndNetID;
import com.syviren.ctr.service.impl.CheckDalTask;
import com.syviren.ctr.service.impl.CheckDelayMsgCustomer;
import com.syviren.ctr.service.impl.CheckDelayMsgOperator;
import com.syviren.ctr.service.impl.CheckNetworkTask;
import com.syviren.ctr.service.impl.CheckReadTask;
import com.syviren.ctr.service.impl.CheckScTask;
import com.syviren.ctr.service.impl.CheckSubion;
import com.syviren.ctr.service.impl.CheckSyncTime;
import com.syviren.ctr.service.impl.CheckTpTaskTemplate;
import com.syviren.ctr.service.impl.CheckUpgrade;
import com.syviren.ctr.service.impl.CheckVendCmd;
import com.syviren.ctr.tasks.impl.TaskRead;
import com.syviren.utils.DateUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryProperties;

@ExtendWith(OutputCaptureExtension.class)
class ScansTest extends CtrTestBase {

	@Autowired
	CheckReadTask checkReadTask;
	@Autowired
	CheckAmrTaskTemplate checkAmrTaskTemplate;
	@Autowired
	CheckTpTaskTemplate checkTpTaskTemplate;
	@Autowired
	CheckDalTask checkDalTask;
	@Autowired
	CheckScTask checkScTask;
	@Autowired
	CheckSyncTime checkSyncTime;
	@Autowired
	CheckSubion checkSubion;
	@Autowired
	CheckUpgrade checkUpgrade;
	@Autowired
	CheckDelayMsgCustomer checkDelayMsgCustomer;
	@Autowired
	CheckDelayMsgOperator checkDelayMsgOperator;
	@Autowired
	CheckVendCmd checkVendCmd;
	@Autowired
	CheckNetworkTask checkNetworkTask;
	@Autowired
	CheckChannelAndNetID checkChannelAndNetID;
	@Autowired
	TaskRead taskRead;
	/**
	 * Its instance map is edited in readTasksRunWhileRcollIsUp to take the inhe-ami-rcoll nodes
	 * away, and is put back afterwards.
	 */
	@Autowired
	SimpleDiscoveryProperties discovery;

	/**
	 * Set when JUnit creates the instance, by default once per test method, so it marks the start
	 * of the current test.
	 */
	private final long start = System.currentTimeMillis();

	/**
	 * Matching also on timestamp drops messages with the same cmd left on a topic by earlier
	 * tests, which matters where a test counts messages.
	 */
	private Predicate<JSONObject> cmd(String cmd) {
		return m -> cmd.equals(m.getString("cmd")) && m.getLongValue("timestamp") >= start;
	}

	/**
	 * Yields the COUNT as text, "1" when the row's column lies after NOW(); table, key and column
	 * are spliced into the SQL, and each call here passes constant names.
	 */
	private String inFuture(String table, String key, String column, String code) {
		return column("SELECT COUNT(*) FROM " + table + " WHERE " + key + " = ? AND " + column + " > NOW()", code);
	}

	@Test
	void readTasksRunWhileRcollIsUp() {
		String cyclic = unique("R");
		String once = unique("R");
		String later = unique("R");
		String noNode = unique("R");
		String noCycle = unique("R");
		// Each row has cycle 1, cycle_type 3 and a base an hour back; the hour offset sets
		// start_uptime, so -1 is due and 5 is not, and the cyclic row takes task_type 2 while the
		// once rows take 1.
		String insert = "INSERT INTO amr_read_task (id, status, start_uptime, base_time, task_type, cycle, cycle_type) "
				+ "VALUES (?, '0', NOW() + INTERVAL ? HOUR, NOW() - INTERVAL 1 HOUR, ?, 1, '3')";
		jdbc.update(insert, cyclic, -1, 2);
		jdbc.update(insert, noCycle, -1, 2);
		jdbc.update("UPDATE amr_read_task SET cycle = 0 WHERE id = ?", noCycle);
		jdbc.update(insert, once, -1, 1);
		jdbc.update(insert, later, 5, 2);
		checkReadTask.init();
		checkReadTask.check();
		awaitMessage("inhe-ami-rcoll", content("id", cyclic));
		awaitMessage("inhe-ami-rcoll", content("id", once));
		awaitStandIn("\"path\":\"/api/cmd/exec-task\",\"query\":\"refCode=" + once + "\"");
		// After one run the type-2 row has start_uptime in the future, status still 0 and
		// cycle_times 1, while the type-1 row ends at status 2.
		assertEquals("1", inFuture("amr_read_task", "id", "start_uptime", cyclic));
		assertEquals("0", column("SELECT status FROM amr_read_task WHERE id = ?", cyclic));
		assertEquals("1", column("SELECT cycle_times FROM amr_read_task WHERE id = ?", cyclic));
		assertEquals("2", column("SELECT status FROM amr_read_task WHERE id = ?", once));
		assertEquals(0, count("inhe-ami-rcoll", content("id", later)));

		// With no rcoll instance listed, a due row stays at status 0 and nothing is sent; the list
		// is restored in finally so other tests keep the node, and a plain check() afterwards,
		// without init(), then sends it and sets status 2.
		List<DefaultServiceInstance> rcoll = discovery.getInstances().remove("inhe-ami-rcoll");
		try {
			jdbc.update(insert, noNode, -1, 1);
			checkReadTask.init();
			checkReadTask.check();
			assertEquals("0", column("SELECT status FROM amr_read_task WHERE id = ?", noNode));
			assertEquals(0, count("inhe-ami-rcoll", content("id", noNode)));
		} finally {
			discovery.getInstances().put("inhe-ami-rcoll", rcoll);
		}
		checkReadTask.check();
		awaitMessage("inhe-ami-rcoll", content("id", noNode));
		assertEquals("2", column("SELECT status FROM amr_read_task WHERE id = ?", noNode));
	}

	@Test
	void taskTemplatesSendEachDueField() {
		String task = unique("T");
		// Rows due a minute ago with cycle codes 0, 1, 3 (collect_time HHmm) and 4 (ddHHmm); FL is
		// half an hour from due and must stay unsent.
		String insert = "INSERT INTO amr_task_fields (task_code, field_id, description, next_time, cycle, collect_time) VALUES (?, ?, 'N', NOW() + INTERVAL ? MINUTE, ?, ?)";
		jdbc.update(insert, task, "F0", -1, "0", null);
		jdbc.update(insert, task, "F1", -1, "1", null);
		jdbc.update(insert, task, "F3", -1, "3", "0830");
		jdbc.update(insert, task, "F4", -1, "4", "051430");
		jdbc.update(insert, task, "FL", 30, "2", null);
		checkAmrTaskTemplate.init();
		checkAmrTaskTemplate.check();
		for (String field : new String[] { "F0", "F1", "F3", "F4" }) {
			awaitMessage("inhe-ami-rcoll", content("code", task).and(content("field", field)));
		}
		awaitStandIn("refCode=" + task + "&field=F3");
		assertEquals(0, count("inhe-ami-rcoll", content("code", task).and(content("field", "FL"))));
		String next = "SELECT COUNT(*) FROM amr_task_fields WHERE task_code = ? AND field_id = ? AND description = 'N' AND ";
		// The windows fit a 15-minute step for F0 (one minute past plus 15 lands 14 ahead) and a
		// 30-minute step for F1 (29 ahead); F3 lands at 08:30 and F4 on day 5 at 14:30.
		assertEquals("1", column(next + "next_time > NOW() AND next_time <= NOW() + INTERVAL 15 MINUTE", task, "F0"));
		assertEquals("1", column(next + "next_time > NOW() + INTERVAL 14 MINUTE AND next_time <= NOW() + INTERVAL 30 MINUTE", task, "F1"));
		assertEquals("1", column(next + "TIME(next_time) = '08:30:00' AND next_time > NOW() - INTERVAL 1 DAY", task, "F3"));
		assertEquals("1", column(next + "DAY(next_time) = 5 AND TIME(next_time) = '14:30:00' AND next_time > NOW() - INTERVAL 1 MONTH", task, "F4"));
	}

	@Test
	void nextTimeIsTheFirstWholeStepAfterNow() {
		// Base is 40 minutes ago: with type 1 and cycle 15 the steps at 15 and 30 minutes are not
		// after now, so the answer is base plus 45; with type 2 and cycle 1 it is base plus 60,
		// one whole hour.
		Calendar base = Calendar.getInstance();
		base.add(Calendar.MINUTE, -40);
		Calendar expected = (Calendar) base.clone();
		expected.add(Calendar.MINUTE, 45);
		assertEquals(expected.getTime(), DateUtil.getNextTime(base.getTime(), 15, 1));
		expected.add(Calendar.MINUTE, 15);
		assertEquals(expected.getTime(), DateUtil.getNextTime(base.getTime(), 1, 2));
		// Moving the base 41 minutes forward and 400 days back puts it one minute past now, 400
		// days earlier, so daily steps return exactly 400 days later.
		base.add(Calendar.MINUTE, 41);
		base.add(Calendar.DATE, -400);
		expected = (Calendar) base.clone();
		expected.add(Calendar.DATE, 400);
		assertEquals(expected.getTime(), DateUtil.getNextTime(base.getTime(), 1, 3));
		Calendar month = Calendar.getInstance();
		// The first of a month at midnight, 13 months back: monthly steps reach this month's
		// first, already past, so the result is 14 months on, the first of next month.
		month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
		month.set(Calendar.MILLISECOND, 0);
		month.add(Calendar.MONTH, -13);
		expected = (Calendar) month.clone();
		expected.add(Calendar.MONTH, 14);
		assertEquals(expected.getTime(), DateUtil.getNextTime(month.getTime(), 1, 4));
		Date future = new Date(System.currentTimeMillis() + 60000);
		// A base already in the future comes back unchanged; cycle 0 and type 5 give null.
		assertEquals(future, DateUtil.getNextTime(future, 1, 3));
		assertNull(DateUtil.getNextTime(new Date(), 0, 3));
		assertNull(DateUtil.getNextTime(new Date(), 1, 5));
	}

	@Test
	void tpAndDalTasksRunByService() {
		String tp = unique("TP");
		String dal = unique("DAL");
		String later = unique("TP");
		// ws_no picks the service that runs the row; stepping hourly from a base 90 minutes back
		// gives -30 then +30 minutes, inside the one-hour window checked below, and sn must rise
		// from 0 to 1.
		String insert = "INSERT INTO aa_task (code, ws_no, execing, base_time, next_time, cycle, cycle_type, sn) "
				+ "VALUES (?, ?, 'N', NOW() - INTERVAL 90 MINUTE, NOW() + INTERVAL ? MINUTE, 1, '2', 0)";
		jdbc.update(insert, tp, "TP", -1);
		jdbc.update(insert, dal, "DAL", -1);
		jdbc.update(insert, later, "TP", 30);
		checkTpTaskTemplate.init();
		checkDalTask.init();
		checkTpTaskTemplate.check();
		checkDalTask.check();
		assertEquals("0", awaitMessage("inhe-ami-tp", content("code", tp)).getString("type"));
		assertEquals("$0110", awaitMessage("inhe-ami-dal", content("code", dal)).getString("cmd"));
		assertEquals(0, count("inhe-ami-tp", content("code", later)));
		for (String code : new String[] { tp, dal }) {
			assertEquals("1", column("SELECT COUNT(*) FROM aa_task WHERE code = ? AND sn = 1 AND execing = 'N' "
					+ "AND next_time > NOW() AND next_time <= NOW() + INTERVAL 1 HOUR", code));
		}
	}

	@Test
	void scAndSyncTasks() {
		String sc = unique("SC");
		// Interval 2 with interval type 2 must be reported as try_cycle 120; the second row
		// differs only in cycle 0.
		String insert = "INSERT INTO amr_sc_task (code, is_execute, next_time, base_start_time, data_item, time_interval, time_interval_type, cycle) "
				+ "VALUES (?, 'N', NOW() - INTERVAL 1 MINUTE, NOW() - INTERVAL 1 HOUR, '0', 2, '2', ?)";
		jdbc.update(insert, sc, 1);
		jdbc.update(insert, unique("SC"), 0);
		String sync = unique("SY");
		jdbc.update("INSERT INTO amr_sync (code, is_execing, next_time, start_time, cycle_times, cycle, cycle_type) "
				+ "VALUES (?, 'N', NOW() - INTERVAL 1 MINUTE, NOW() - INTERVAL 1 HOUR, 0, 1, '2')", sync);
		checkScTask.init();
		checkSyncTime.init();
		checkScTask.check();
		checkSyncTime.check();
		JSONObject scSent = awaitMessage("inhe-ami-rcoll", content("code", sc));
		assertEquals("$0102", scSent.getString("cmd"));
		assertEquals(120, scSent.getJSONObject("content").getIntValue("try_cycle"));
		awaitStandIn("refCode=" + sc);
		assertEquals("1", inFuture("amr_sc_task", "code", "next_time", sc));
		// The sync row goes to inhe-ami-control as $0103, counts cycle_times from 0 to 1 and moves
		// next_time into the future.
		assertEquals("$0103", awaitMessage("inhe-ami-control", content("code", sync)).getString("cmd"));
		assertEquals("1", column("SELECT cycle_times FROM amr_sync WHERE code = ?", sync));
		assertEquals("1", inFuture("amr_sync", "code", "next_time", sync));
	}

	@Test
	void upgradesCancelAndSend() {
		String cancel = unique("U");
		String due = unique("U");
		String later = unique("U");
		String insert = "INSERT INTO amr_upgrade_task (code, status, is_execing, exec_time, description) VALUES (?, ?, 'N', NOW() + INTERVAL ? HOUR, 'fw v2')";
		// Status 5 with a passed exec_time is turned to 6 by /api/aup/init alone; status 3 is sent
		// by check() only once due, so the later row stays unsent.
		jdbc.update(insert, cancel, "5", -1);
		jdbc.update(insert, due, "3", -1);
		jdbc.update(insert, later, "3", 1);
		rest.getForObject("/api/aup/init", String.class);
		assertEquals("6", column("SELECT status FROM amr_upgrade_task WHERE code = ?", cancel));
		checkUpgrade.check();
		JSONObject sent = awaitMessage("inhe-ami-aup", m -> m.getString("amrUpgradeTask") != null && m.getString("amrUpgradeTask").contains(due));
		// amrUpgradeTask is JSON text inside the message, and its description arrives
		// form-encoded, the space as a plus.
		assertEquals("fw+v2", JSONObject.parseObject(sent.getString("amrUpgradeTask")).getString("description"));
		assertEquals(0, count("inhe-ami-aup", m -> m.getString("amrUpgradeTask") != null
				&& (m.getString("amrUpgradeTask").contains(later) || m.getString("amrUpgradeTask").contains(cancel))));
	}

	@Test
	void eventSubscriptionsNoticeAndMoveOn() {
		String daily = unique("SUB");
		String monthly = unique("SUB");
		String insert = "INSERT INTO sys_event_subion (code, event_type, active, event_code, event_field_id, notice_cycle, next_time) "
				+ "VALUES (?, '05', 'Y', 'E1', 'FLD', ?, '2026-01-10 00:00:00')";
		jdbc.update(insert, daily, "3");
		jdbc.update(insert, monthly, "4");
		checkSubion.init();
		checkSubion.check();
		assertEquals("2026-01-09 00:00:00", awaitMessage("inhe-ami-msg", content("code", daily)).getJSONObject("content").getString("execTime"));
		assertEquals("2025-12-10 00:00:00", awaitMessage("inhe-ami-msg", content("code", monthly)).getJSONObject("content").getString("execTime"));
		assertEquals("1", column("SELECT COUNT(*) FROM sys_event_subion WHERE code = ? AND next_time > NOW() AND next_time <= NOW() + INTERVAL 1 DAY AND TIME(next_time) = '00:00:00'", daily));
		assertEquals("1", column("SELECT COUNT(*) FROM sys_event_subion WHERE code = ? AND next_time > NOW() AND DAY(next_time) = 10 AND cdate IS NOT NULL", monthly));
	}

	@Test
	void delayedMessagesWhileRedisHoldsThem() {
		// MSG:* keys are cleared first so a customer check with none sends no DELAY message, and
		// again at the end so later tests start empty.
		redis.delete(redis.keys("MSG:*"));
		checkDelayMsgCustomer.check();
		sleep(1000);
		assertEquals(0, count("inhe-ami-msg", cmd("$0901").and(content("type", "DELAY"))));
		redis.opsForValue().set("MSG:CUSTOMER:1", "x");
		redis.opsForValue().set("MSG:OPERATOR:1", "x");
		checkDelayMsgCustomer.check();
		// The operator check runs twice yet exactly one 939 message must be counted.
		checkDelayMsgOperator.check();
		checkDelayMsgOperator.check();
		awaitMessage("inhe-ami-msg", cmd("$0901").and(content("type", "DELAY")));
		awaitMessage("inhe-ami-msg", cmd("$0901").and(content("type", "939")));
		sleep(1000);
		assertEquals(1, count("inhe-ami-msg", cmd("$0901").and(content("type", "939"))));
		redis.delete(redis.keys("MSG:*"));
	}

	@Test
	void vendCommandAtMostOncePerCycle() {
		// Two checks back to back must send one $0902 type 9 message to inhe-ami-tp.
		checkVendCmd.check();
		checkVendCmd.check();
		awaitMessage("inhe-ami-tp", cmd("$0902").and(m -> "9".equals(m.getString("type"))));
		sleep(1000);
		assertEquals(1, count("inhe-ami-tp", cmd("$0902").and(m -> "9".equals(m.getString("type")))));
	}

	@Test
	void networkCommandAndResult() throws Exception {
		String id = unique("NW");
		jdbc.update("INSERT INTO am_device (id, device_address, nw_type, nw_status, nw_execing) VALUES (?, ?, 'RF', '2', 'N')", id, "A" + id);
		// init() alone sends $0111 for a device in nw_status 2 and sets nw_execing to Y; the
		// published result with nw_status 2 resets it to N and stores status 3.
		checkNetworkTask.init();
		assertEquals("$0111", awaitMessage("inhe-ami-control", content("id", id)).getString("cmd"));
		assertEquals("Y", column("SELECT nw_execing FROM am_device WHERE id = ?", id));
		publish(JSONObject.parseObject("{\"cmd\":\"$0111\",\"content\":{\"id\":\"" + id + "\",\"nw_status\":2}}"));
		await(() -> "N".equals(column("SELECT nw_execing FROM am_device WHERE id = ?", id)), "network result");
		assertEquals("3", column("SELECT nw_status FROM am_device WHERE id = ?", id));
	}

	@Test
	void channelAndNetIdAreReadAndCorrected() throws Exception {
		String addr = unique("RF");
		jdbc.update("INSERT INTO am_device (id, device_address, device_type, nw_type, nw_params) VALUES (?, ?, '1', 'RF', 'CHANNEL:5;NETID:12')", addr, addr);
		// The NW_TYPE 01 dictionary flag is Y only for this one check() and is set back to N in
		// finally, so other tests see N.
		jdbc.update("UPDATE sys_dictionary SET v1 = 'Y' WHERE table_name = 'NW_TYPE' AND code = '01'");
		try {
			checkChannelAndNetID.check();
		} finally {
			jdbc.update("UPDATE sys_dictionary SET v1 = 'N' WHERE table_name = 'NW_TYPE' AND code = '01'");
		}
		Predicate<JSONObject> toAddr = m -> addr.equals(m.getString("addr"));
		JSONObject read = awaitMessage("inhe-ami-center", toAddr).getJSONObject("field_json");
		assertEquals("inhe-ami-ctr/channel_netid", read.getString("head"));
		String code = read.getString("code");
		// A successful reply reporting channel 6 and NetID 12 is stored for the read's code; after
		// the $0061 notice names that code, only the channel, configured as 5, gets a CHANNEL set
		// with params 5|0, and no NETID command follows.
		redis.opsForValue().set("CMD_INFO" + code, "{\"result\":\"S\",\"dev\":\"" + addr
				+ "\",\"head\":\"inhe-ami-ctr/channel_netid\",\"data\":\"NW000004=Channel:6,NetID:12\"}");
		publish(JSONObject.parseObject("{\"cmd\":\"$0061\",\"content\":[{\"cmd\":\"" + code + "\"}]}"));
		JSONObject set = awaitMessage("inhe-ami-center", toAddr.and(m -> "CHANNEL".equals(m.getJSONObject("field_json").getString("cmd_type"))))
				.getJSONObject("field_json");
		assertEquals("5|0", set.getString("params"));
		sleep(1000);
		assertEquals(0, count("inhe-ami-center", toAddr.and(m -> "NETID".equals(m.getJSONObject("field_json").getString("cmd_type")))));
		// With the flag back at N, a further check() adds nothing: the address has just the read
		// and the CHANNEL set.
		checkChannelAndNetID.check();
		sleep(1000);
		assertEquals(2, count("inhe-ami-center", toAddr));
	}

	/** How often TaskRead has logged its run so far. */
	private static int runs(CapturedOutput output) {
		// A limit of -1 keeps trailing empty pieces, so the piece count minus one equals the
		// marker count even when the output ends with the marker.
		return output.getOut().split("\\*执行", -1).length - 1;
	}

	@Test
	void runtimeCronTaskStartsChangesAndStops(CapturedOutput output) {
		try {
			// Fires every second; after change() runs must go on, and stop() in finally keeps the
			// schedule from outliving the test.
			taskRead.start("* * * * * ?");
			await(() -> runs(output) > 0, "a run after start");
			taskRead.change("* * * * * ?");
			int changed = runs(output);
			await(() -> runs(output) > changed, "a run after change");
		} finally {
			taskRead.stop();
		}
		// After 1.2 seconds for any run in progress to log, two more seconds must add no run.
		sleep(1200);
		int stopped = runs(output);
		sleep(2000);
		assertEquals(stopped, runs(output));
	}
}

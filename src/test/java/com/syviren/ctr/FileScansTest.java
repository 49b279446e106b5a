package com.syviren.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;
import com.syviren.CtrTestBase;
import com.syviren.ctr.service.impl.CheckDevFile;
import com.syviren.ctr.service.impl.CheckFtpFile;
import com.syviren.ctr.tasks.TaskFixed;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class FileScansTest extends CtrTestBase {

	@Autowired
	CheckFtpFile checkFtpFile;
	@Autowired
	CheckDevFile checkDevFile;
	@Autowired
	TaskFixed taskFixed;

	@Test
	void folderScanBacksUpAndReportsTheFiles() throws Exception {
		Path in = Files.createDirectories(Paths.get("target/ftp-in"));
		String name = unique("f");
		Files.writeString(in.resolve(name + ".xml"), "<a/>");
		Files.writeString(in.resolve(name + ".txt"), "stay");
		checkFtpFile.check();
		String backup = "target/ftp-backup/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "/" + name + ".xml";
		JSONObject sent = awaitMessage("inhe-ami-ftp", m -> m.getString("content").contains(name));
		assertEquals("9", sent.getString("type"));
		JSONObject file = sent.getJSONArray("content").getJSONObject(0);
		assertEquals(Paths.get(backup).toString(), Paths.get(file.getString("file")).toString());
		assertEquals("<a/>", Files.readString(Paths.get(backup)));
		assertFalse(Files.exists(in.resolve(name + ".xml")));
		assertTrue(Files.exists(in.resolve(name + ".txt")));

		String kept = unique("f");
		Files.writeString(in.resolve(kept + ".xml"), "<k/>");
		Files.createDirectories(Paths.get(backup).resolveSibling(kept + ".xml"));
		checkFtpFile.init();
		sleep(10);
		checkFtpFile.check();
		assertTrue(Files.exists(in.resolve(kept + ".xml")), "a file that could not be backed up stays");
		assertEquals(0, count("inhe-ami-ftp", m -> m.getString("content").contains(kept)));
		Files.delete(in.resolve(kept + ".xml"));
	}

	@Test
	void delphiModeMovesTheFtpFilesAndRecordsThem() throws Exception {
		Path scan = Paths.get("stubs/run/ftp/scan");
		String name = unique("dev");
		Files.writeString(scan.resolve(name + ".xml"), "<d/>");
		Files.writeString(scan.resolve(name + "电表.xml"), "<d/>");
		Files.writeString(scan.resolve(name + ".txt"), "stay");
		String params = "REPLACE INTO sys_dictionary (table_name, code, v1, v2) VALUES ('XML_FTP_PARAMS', '0', ?, 'scan')";
		jdbc.update(params, "ftp://ami:wrong@127.0.0.1:2121/process");
		checkDevFile.init();
		checkDevFile.check();
		assertTrue(Files.exists(scan.resolve(name + ".xml")));

		jdbc.update(params, "ftp://ami:ami@127.0.0.1:2121/process");
		jdbc.update("REPLACE INTO sys_dictionary (table_name, code, v1) VALUES ('AMI_TYPE', '01', 'Delphi')");
		checkDevFile.init();
		try {
			taskFixed.checkSystemRegister();
			await(() -> Files.exists(Paths.get("stubs/run/ftp/process", name + ".xml")), "the file in process/");
			await(() -> Files.exists(Paths.get("stubs/run/ftp/process", name + "电表.xml")), "the file with a non-ASCII name in process/");
		} finally {
			jdbc.update("DELETE FROM sys_dictionary WHERE table_name IN ('AMI_TYPE', 'XML_FTP_PARAMS')");
			taskFixed.checkSystemRegister();
		}
		assertFalse(Files.exists(scan.resolve(name + ".xml")));
		assertTrue(Files.exists(scan.resolve(name + ".txt")));
		String id = column("SELECT id FROM amr_import WHERE ref_conditions = ? AND type = 'L' AND status = '0'", name + ".xml");
		assertEquals(20, id.length());
		assertEquals("$0177", awaitMessage("inhe-ami-fie", m -> m.getString("content").contains(id)).getString("cmd"));
	}
}

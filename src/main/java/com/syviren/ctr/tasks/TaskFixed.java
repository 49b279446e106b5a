/*
 * Drives the application's periodic checks. A registration check picks a mode from a dictionary
 * row and, in Java mode, a register call. Each remaining scheduled method runs one injected
 * checker only when the shared flags allow it. The flags are static volatile fields:
 * checkSystemRegister writes them from the startup thread and the scheduler, and every job reads
 * them. Until the first check finishes, all flags are false or empty, so every job skips.
 */
package com.syviren.ctr.tasks;

import com.alibaba.fastjson.JSONObject;
import com.syviren.ctr.service.impl.CheckAmrTaskTemplate;
import com.syviren.ctr.service.impl.CheckChannelAndNetID;
import com.syviren.ctr.service.impl.CheckCmdApp;
import com.syviren.ctr.service.impl.CheckCmdMdm;
import com.syviren.ctr.service.impl.CheckDalTask;
import com.syviren.ctr.service.impl.CheckDelayMsgCustomer;
import com.syviren.ctr.service.impl.CheckDelayMsgOperator;
import com.syviren.ctr.service.impl.CheckDevFile;
import com.syviren.ctr.service.impl.CheckEvent;
import com.syviren.ctr.service.impl.CheckFtpFile;
import com.syviren.ctr.service.impl.CheckKmcTask;
import com.syviren.ctr.service.impl.CheckNetworkTask;
import com.syviren.ctr.service.impl.CheckPayMode;
import com.syviren.ctr.service.impl.CheckPowerOff;
import com.syviren.ctr.service.impl.CheckProfileTask;
import com.syviren.ctr.service.impl.CheckReadTask;
import com.syviren.ctr.service.impl.CheckScTask;
import com.syviren.ctr.service.impl.CheckSetTask;
import com.syviren.ctr.service.impl.CheckSps;
import com.syviren.ctr.service.impl.CheckSteal;
import com.syviren.ctr.service.impl.CheckSubion;
import com.syviren.ctr.service.impl.CheckSyncTime;
import com.syviren.ctr.service.impl.CheckSystemRegister;
import com.syviren.ctr.service.impl.CheckTariffSet;
import com.syviren.ctr.service.impl.CheckTpTaskTemplate;
import com.syviren.ctr.service.impl.CheckUpgrade;
import com.syviren.ctr.service.impl.CheckVee;
import com.syviren.ctr.service.impl.CheckVendCmd;
import com.syviren.dao.SysDictionaryMapper;
import com.syviren.model.SysDictionary;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class TaskFixed implements ApplicationRunner {

	/**
	 * Each checker below is called by exactly one scheduled method through a no-argument check
	 * call. The exception is checkSystemRegister, which is used through checkRegister.
	 */
	@Autowired
	CheckAmrTaskTemplate checkAmrTaskTemplate;
	@Autowired
	CheckTpTaskTemplate checkTpTaskTemplate;
	@Autowired
	CheckScTask checkScTask;
	@Autowired
	CheckCmdApp checkCmdApp;
	@Autowired
	CheckCmdMdm checkCmdMdm;
	@Autowired
	CheckDalTask checkDalTask;
	@Autowired
	CheckEvent checkEvent;
	@Autowired
	CheckNetworkTask checkNetworkTask;
	@Autowired
	CheckPayMode checkPayMode;
	@Autowired
	CheckPowerOff checkPowerOff;
	@Autowired
	CheckProfileTask checkProfileTask;
	@Autowired
	CheckReadTask checkReadTask;
	@Autowired
	CheckSetTask checkSetTask;
	@Autowired
	CheckSps checkSps;
	@Autowired
	CheckSteal checkSteal;
	@Autowired
	CheckKmcTask checkKmcTask;
	@Autowired
	CheckSyncTime checkSyncTime;
	@Autowired
	CheckTariffSet checkTariffSet;
	@Autowired
	CheckUpgrade checkUpgrade;
	@Autowired
	CheckVee checkVee;
	@Autowired
	CheckSubion checkSubion;
	@Autowired
	CheckDelayMsgCustomer checkDelayMsgCustomer;
	@Autowired
	CheckDelayMsgOperator checkDelayMsgOperator;
	@Autowired
	CheckVendCmd checkVendCmd;
	@Autowired
	CheckFtpFile checkFtpFile;
	@Autowired
	CheckDevFile checkDevFile;
	@Autowired
	CheckChannelAndNetID checkChannelAndNetID;
	@Autowired
	CheckSystemRegister checkSystemRegister;

	@Autowired
	SysDictionaryMapper sysDictionaryMapper;

	/**
	 * Set true after a successful register call in Java mode, or unconditionally in Delphi mode.
	 * Every job except checkSystemRegister requires it.
	 */
	private static volatile boolean sysRegister = false;
	/**
	 * Only the successful Java branch sets this true. A failed register call leaves its previous
	 * value, but the three-second jobs still stop because they also need sysRegister.
	 */
	private static volatile boolean runTask = false;
	/**
	 * Starts as an empty, non-null string, so the equals call in checkDevFile cannot hit null
	 * before registration runs.
	 */
	private static volatile String runtype = "";

	/**
	 * Spring calls this once after the context starts, so the flags are set straight away instead
	 * of at the first sysregister.cron firing.
	 */
	@Override
	public void run(ApplicationArguments args) throws Exception {
		this.checkSystemRegister();
	}

	/**
	 * Re-runs on the configurable cron, so later changes to the dictionary row or the registration
	 * result are picked up while running.
	 */
	@Scheduled(cron = "${sysregister.cron}")
	public void checkSystemRegister() {
		// 当表中没有这个数据的时候 默认为Java
		SysDictionary sysDictionary = sysDictionaryMapper.selectByTableAndCode("AMI_TYPE", "01");
		// A missing row, or a V1 of exactly Java, selects Java mode. The match is case-sensitive,
		// so a V1 of java or Delphi takes the else branch.
		if (sysDictionary == null || "Java".equals(sysDictionary.getV1())) {
			runtype = "Java";
			// 查看注册的信息
			JSONObject object = checkSystemRegister.checkRegister();
			// Only the string 0 counts as success. For example, code 1, or a missing code that
			// yields null, sets sysRegister false, and the gated jobs skip until a later check
			// succeeds.
			String code = object.getString("code");
			if ("0".equals(code)) {// 注册成功
				sysRegister = true;
				runTask = true;
			} else {// 注册失败
				sysRegister = false;
			}
		}else {
			// No register call is made here. With sysRegister true and runTask false, the
			// three-second jobs skip and only checkDevFile passes its gate.
			runtype="Delphi";
			sysRegister = true;
			runTask = false;
			
		}
	}

	/**
	 * Fires at seconds 0, 3, 6 and so on up to 57 of each minute. Every job below except
	 * checkDevFile uses this same cron.
	 */
	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkVendCmd() {
		if (sysRegister && runTask)
			checkVendCmd.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkMsgCustomer() {
		if (sysRegister && runTask)
			checkDelayMsgCustomer.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkMsgOperator() {

		if (sysRegister && runTask)
			checkDelayMsgOperator.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkSubionTemplate() {

		if (sysRegister && runTask)
			checkSubion.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkAmrTaskTemplate() {

		if (sysRegister && runTask)
			checkAmrTaskTemplate.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkTpTaskTemplate() {

		if (sysRegister && runTask)
			checkTpTaskTemplate.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkScTask() {

		if (sysRegister && runTask)
			checkScTask.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkCmdApp() {

		if (sysRegister && runTask)
			checkCmdApp.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkCmdMdm() {

		if (sysRegister && runTask)
			checkCmdMdm.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkDalTask() {

		if (sysRegister && runTask)
			checkDalTask.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkEvent() {

		if (sysRegister && runTask)
			checkEvent.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkNetworkTask() {

		if (sysRegister && runTask)
			checkNetworkTask.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkPayMode() {

		if (sysRegister && runTask)
			checkPayMode.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkPowerOff() {

		if (sysRegister && runTask)
			checkPowerOff.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkProfileTask() {

		if (sysRegister && runTask)
			checkProfileTask.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkReadTask() {

		if (sysRegister && runTask)
			checkReadTask.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkSetTask() {

		if (sysRegister && runTask)
			checkSetTask.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkSps() {

		if (sysRegister && runTask)
			checkSps.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkSteal() {

		if (sysRegister && runTask)
			checkSteal.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkKmc() {

		if (sysRegister && runTask)
			checkKmcTask.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkSyncTime() {

		if (sysRegister && runTask)
			checkSyncTime.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkTariffSet() {

		if (sysRegister && runTask)
			checkTariffSet.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkUpgrade() {

		if (sysRegister && runTask)
			checkUpgrade.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkVee() {

		if (sysRegister && runTask)
			checkVee.check();
	}

	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkFtpFile() {

		if (sysRegister && runTask)
			checkFtpFile.check();
	}
	
	@Scheduled(cron = "0/3 * * * * ? ")
	public void checkChannelAndNetID() {

		if (sysRegister && runTask)
			checkChannelAndNetID.check();
	}

	// 仅在 Delphi 模式下运行
	@Scheduled(cron = "0/10 * * * * ? ")
	public void checkDevFile() {

		// runtype is Delphi only when the row exists with a V1 other than Java, and that branch
		// also sets sysRegister true, so in Java mode this checker is never called.
		if (sysRegister && runtype.equals("Delphi"))
			checkDevFile.check();
	}
}

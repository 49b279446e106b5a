/*
 * Carries the fields of one task: code, status and executing flag, a start time, the taskType, a
 * cycle with its cycle type and cycleTimes, the tCount, sCount and fCount counters, an sRate, the
 * device type, a cmd with cmdValue, tryCycle and tryTimes, and the operator with ip and mac. Each
 * field has a plain getter and setter with no checks, and none is derived from another.
 */
package com.syviren.model;

import java.math.BigDecimal;
import java.util.Date;

public class AmrSetTask {

	private String code;
	private String status;
	private String execingFlag;
	private Date startTime;
	/**
	 * taskType, cycle and the three counters are boxed Short, so values above 32767 cannot be held
	 * and an unset value stays null.
	 */
	private Short taskType;
	private Short cycle;
	private String cycleType;
	private Integer cycleTimes;
	private Short tCount;
	private Short sCount;
	private Short fCount;
	/**
	 * sRate is a BigDecimal, which keeps the rate exact; BigDecimal.equals also compares scale, so
	 * 0.5 and 0.50 are equal only under compareTo.
	 */
	private BigDecimal sRate;
	private String deviceType;
	private String cmd;
	private String cmdValue;
	private Integer tryCycle;
	private Integer tryTimes;
	private String coperator;
	private String ip;
	private String mac;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getExecingFlag() {
		return execingFlag;
	}

	public void setExecingFlag(String execingFlag) {
		this.execingFlag = execingFlag;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Short getTaskType() {
		return taskType;
	}

	public void setTaskType(Short taskType) {
		this.taskType = taskType;
	}

	public Short getCycle() {
		return cycle;
	}

	public void setCycle(Short cycle) {
		this.cycle = cycle;
	}

	public String getCycleType() {
		return cycleType;
	}

	public void setCycleType(String cycleType) {
		this.cycleType = cycleType;
	}

	public Integer getCycleTimes() {
		return cycleTimes;
	}

	public void setCycleTimes(Integer cycleTimes) {
		this.cycleTimes = cycleTimes;
	}

	/**
	 * The accessors gettCount, getsCount, getfCount and getsRate map under JavaBeans introspection
	 * to properties tCount, sCount, fCount and sRate; capitalising the second letter would turn
	 * them into TCount and so on, because names with two leading capitals are kept as they are.
	 */
	public Short gettCount() {
		return tCount;
	}

	public void settCount(Short tCount) {
		this.tCount = tCount;
	}

	public Short getsCount() {
		return sCount;
	}

	public void setsCount(Short sCount) {
		this.sCount = sCount;
	}

	public Short getfCount() {
		return fCount;
	}

	public void setfCount(Short fCount) {
		this.fCount = fCount;
	}

	public BigDecimal getsRate() {
		return sRate;
	}

	public void setsRate(BigDecimal sRate) {
		this.sRate = sRate;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getCmdValue() {
		return cmdValue;
	}

	public void setCmdValue(String cmdValue) {
		this.cmdValue = cmdValue;
	}

	public Integer getTryCycle() {
		return tryCycle;
	}

	public void setTryCycle(Integer tryCycle) {
		this.tryCycle = tryCycle;
	}

	public Integer getTryTimes() {
		return tryTimes;
	}

	public void setTryTimes(Integer tryTimes) {
		this.tryTimes = tryTimes;
	}

	public String getCoperator() {
		return coperator;
	}

	public void setCoperator(String coperator) {
		this.coperator = coperator;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
}

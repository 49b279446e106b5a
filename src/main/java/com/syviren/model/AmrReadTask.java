/*
 * Carries the fields of one task: id and status, startUptime and baseTime, a cycle with its cycle
 * type and cycleTimes, the taskType, the counters opCmds, dCount, opSCmds and opFCmds, the device
 * type, tryTimes and tryCycle, and the operator with ip and mac. Each field has a plain getter and
 * setter with no checks, so any field may be null.
 */
package com.syviren.model;

import java.util.Date;

public class AmrReadTask {

	private String id;
	private String status;
	private Date startUptime;
	private Date baseTime;
	private String cycleType;
	private Integer cycle;
	/**
	 * The counters and settings are boxed Integer, so an unset value stays null rather than 0, and
	 * arithmetic on it needs a null check first.
	 */
	private Integer taskType;
	private Integer cycleTimes;
	private Integer opCmds;
	private Integer dCount;
	private Integer opSCmds;
	private Integer opFCmds;
	private String deviceType;
	private Integer tryTimes;
	private Integer tryCycle;
	private String coperator;
	private String ip;
	private String mac;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getStartUptime() {
		return startUptime;
	}

	public void setStartUptime(Date startUptime) {
		this.startUptime = startUptime;
	}

	public Date getBaseTime() {
		return baseTime;
	}

	public void setBaseTime(Date baseTime) {
		this.baseTime = baseTime;
	}

	public String getCycleType() {
		return cycleType;
	}

	public void setCycleType(String cycleType) {
		this.cycleType = cycleType;
	}

	public Integer getCycle() {
		return cycle;
	}

	public void setCycle(Integer cycle) {
		this.cycle = cycle;
	}

	public Integer getTaskType() {
		return taskType;
	}

	public void setTaskType(Integer taskType) {
		this.taskType = taskType;
	}

	public Integer getCycleTimes() {
		return cycleTimes;
	}

	public void setCycleTimes(Integer cycleTimes) {
		this.cycleTimes = cycleTimes;
	}

	public Integer getOpCmds() {
		return opCmds;
	}

	public void setOpCmds(Integer opCmds) {
		this.opCmds = opCmds;
	}

	/**
	 * The accessors are named getdCount and setdCount, which JavaBeans introspection maps to
	 * property dCount; getDCount would map to property DCount instead, because a name with two
	 * leading capitals is kept as it is.
	 */
	public Integer getdCount() {
		return dCount;
	}

	public void setdCount(Integer dCount) {
		this.dCount = dCount;
	}

	public Integer getOpSCmds() {
		return opSCmds;
	}

	public void setOpSCmds(Integer opSCmds) {
		this.opSCmds = opSCmds;
	}

	public Integer getOpFCmds() {
		return opFCmds;
	}

	public void setOpFCmds(Integer opFCmds) {
		this.opFCmds = opFCmds;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public Integer getTryTimes() {
		return tryTimes;
	}

	public void setTryTimes(Integer tryTimes) {
		this.tryTimes = tryTimes;
	}

	public Integer getTryCycle() {
		return tryCycle;
	}

	public void setTryCycle(Integer tryCycle) {
		this.tryCycle = tryCycle;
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

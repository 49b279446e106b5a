/*
 * Carries the fields of one task: code, status and executing flag, a start time, the profile code
 * and version, a retry cycle and retry count, and the operator with ip and mac. Each field has a
 * plain getter and setter with no checks.
 */
package com.syviren.model;

import java.util.Date;

public class AmrProfileTask {

	private String code;
	private String status;
	private String execingFlag;
	private Date startTime;
	private String profileCode;
	/**
	 * profileVersion is a String, so versions compare as text rather than as numbers.
	 */
	private String profileVersion;
	/**
	 * tryCycle and tryTimes are boxed Integer, so an unset value stays null and unboxing it
	 * without a null check throws.
	 */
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

	public String getProfileCode() {
		return profileCode;
	}

	public void setProfileCode(String profileCode) {
		this.profileCode = profileCode;
	}

	public String getProfileVersion() {
		return profileVersion;
	}

	public void setProfileVersion(String profileVersion) {
		this.profileVersion = profileVersion;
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

/*
 * Carries the fields of one task: code, status, executing flag and failure type, the planned and
 * actual execution times, the scheme type, tryTime and tryTimes, and the operator with ip and mac.
 * Each field has a plain getter and setter with no checks, so any field may be null.
 */
package com.syviren.model;

import java.util.Date;

public class AmrPayModeTask {

	private String code;
	private String status;
	private String execingFlag;
	private String failureType;
	/**
	 * execTime and actualExecTime are separate Dates; setting one leaves the other unchanged, and
	 * both are returned as stored rather than copied.
	 */
	private Date execTime;
	private Date actualExecTime;
	private String schemeType;
	/**
	 * tryTime and tryTimes are boxed Integers with separate accessors, so an unset value stays
	 * null instead of 0.
	 */
	private Integer tryTime;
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

	public String getFailureType() {
		return failureType;
	}

	public void setFailureType(String failureType) {
		this.failureType = failureType;
	}

	public Date getExecTime() {
		return execTime;
	}

	public void setExecTime(Date execTime) {
		this.execTime = execTime;
	}

	public Date getActualExecTime() {
		return actualExecTime;
	}

	public void setActualExecTime(Date actualExecTime) {
		this.actualExecTime = actualExecTime;
	}

	public String getSchemeType() {
		return schemeType;
	}

	public void setSchemeType(String schemeType) {
		this.schemeType = schemeType;
	}

	public Integer getTryTime() {
		return tryTime;
	}

	public void setTryTime(Integer tryTime) {
		this.tryTime = tryTime;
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

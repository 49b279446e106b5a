/*
 * Carries the fields of one task: code and status, both execing and execingFlag, the scheme type,
 * a start and end datetime, the actual execution time and the actual off date, and the operator
 * with ip and mac. Each field has a plain getter and setter with no checks.
 */
package com.syviren.model;

import java.util.Date;

public class AmrPowerOffTask {

	private String code;
	private String status;
	/**
	 * execing and execingFlag are separate fields, and neither setter touches the other.
	 */
	private String execing;
	private String execingFlag;
	private String schemeType;
	private Date startDatetime;
	private Date endDatetime;
	private Date actualExecTime;
	/**
	 * actualOffDate is kept as text, unlike the Date fields around it, so no date parsing or
	 * checking happens here.
	 */
	private String actualOffDate;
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

	public String getExecing() {
		return execing;
	}

	public void setExecing(String execing) {
		this.execing = execing;
	}

	public String getExecingFlag() {
		return execingFlag;
	}

	public void setExecingFlag(String execingFlag) {
		this.execingFlag = execingFlag;
	}

	public String getSchemeType() {
		return schemeType;
	}

	public void setSchemeType(String schemeType) {
		this.schemeType = schemeType;
	}

	public Date getStartDatetime() {
		return startDatetime;
	}

	public void setStartDatetime(Date startDatetime) {
		this.startDatetime = startDatetime;
	}

	public Date getEndDatetime() {
		return endDatetime;
	}

	public void setEndDatetime(Date endDatetime) {
		this.endDatetime = endDatetime;
	}

	public Date getActualExecTime() {
		return actualExecTime;
	}

	public void setActualExecTime(Date actualExecTime) {
		this.actualExecTime = actualExecTime;
	}

	public String getActualOffDate() {
		return actualOffDate;
	}

	public void setActualOffDate(String actualOffDate) {
		this.actualOffDate = actualOffDate;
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

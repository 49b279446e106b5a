/*
 * Carries the fields of one task: code and isExecute, the next time and baseStartTime, a dataItem,
 * a timeInterval with its type, a cycle, scRange text, scTimes, and the operator with ip and mac.
 * Each field has a plain getter and setter with no checks.
 */
package com.syviren.model;

import java.util.Date;

public class AmrScTask {

	private String code;
	private String isExecute;
	/**
	 * nextTime and baseStartTime are mutable Dates returned as stored, so a caller that changes
	 * one changes this bean.
	 */
	private Date nextTime;
	private Date baseStartTime;
	private String dataItem;
	/**
	 * timeInterval and cycle are boxed Short, so values above 32767 cannot be held and an unset
	 * one stays null.
	 */
	private Short timeInterval;
	private String timeIntervalType;
	private Short cycle;
	private String scRange;
	private Integer scTimes;
	private String coperator;
	private String ip;
	private String mac;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getIsExecute() {
		return isExecute;
	}

	public void setIsExecute(String isExecute) {
		this.isExecute = isExecute;
	}

	public Date getNextTime() {
		return nextTime;
	}

	public void setNextTime(Date nextTime) {
		this.nextTime = nextTime;
	}

	public Date getBaseStartTime() {
		return baseStartTime;
	}

	public void setBaseStartTime(Date baseStartTime) {
		this.baseStartTime = baseStartTime;
	}

	public String getDataItem() {
		return dataItem;
	}

	public void setDataItem(String dataItem) {
		this.dataItem = dataItem;
	}

	public Short getTimeInterval() {
		return timeInterval;
	}

	public void setTimeInterval(Short timeInterval) {
		this.timeInterval = timeInterval;
	}

	public String getTimeIntervalType() {
		return timeIntervalType;
	}

	public void setTimeIntervalType(String timeIntervalType) {
		this.timeIntervalType = timeIntervalType;
	}

	public Short getCycle() {
		return cycle;
	}

	public void setCycle(Short cycle) {
		this.cycle = cycle;
	}

	public String getScRange() {
		return scRange;
	}

	public void setScRange(String scRange) {
		this.scRange = scRange;
	}

	public Integer getScTimes() {
		return scTimes;
	}

	public void setScTimes(Integer scTimes) {
		this.scTimes = scTimes;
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

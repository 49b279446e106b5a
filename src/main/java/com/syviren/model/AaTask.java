/*
 * Carries the fields of one scheduled task: its code, an executing flag, the next time and base
 * time, a cycle with its cycle type, sn, type and params text, and the operator, description and
 * creation date. Each field has a plain getter and setter with no checks.
 */
package com.syviren.model;

import java.util.Date;

public class AaTask {

	private String code;
	private String execing;
	/**
	 * The Date fields are stored and returned as the same mutable objects, not as copies.
	 */
	private Date nextTime;
	private Date baseTime;
	/**
	 * cycle and sn are boxed Short, so values above 32767 cannot be held and an unset value stays
	 * null.
	 */
	private Short cycle;
	private String cycleType;
	private Short sn;
	private String type;
	private String params;
	private String coperator;
	private String description;
	private Date cdate;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getExecing() {
		return execing;
	}

	public void setExecing(String execing) {
		this.execing = execing;
	}

	public Date getNextTime() {
		return nextTime;
	}

	public void setNextTime(Date nextTime) {
		this.nextTime = nextTime;
	}

	public Date getBaseTime() {
		return baseTime;
	}

	public void setBaseTime(Date baseTime) {
		this.baseTime = baseTime;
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

	public Short getSn() {
		return sn;
	}

	public void setSn(Short sn) {
		this.sn = sn;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getCoperator() {
		return coperator;
	}

	public void setCoperator(String coperator) {
		this.coperator = coperator;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getCdate() {
		return cdate;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}
}

package com.syviren.model;

import java.util.Date;

public class AmrUpgradeTask {

	private String code;
	private String isExecing;
	private Date execTime;
	private String description;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getIsExecing() {
		return isExecing;
	}

	public void setIsExecing(String isExecing) {
		this.isExecing = isExecing;
	}

	public Date getExecTime() {
		return execTime;
	}

	public void setExecTime(Date execTime) {
		this.execTime = execTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}

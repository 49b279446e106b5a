package com.syviren.model;

public class SysEventType {

	private String params;

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}
}

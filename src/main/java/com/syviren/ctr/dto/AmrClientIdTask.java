/*
 * Carries the fields of one task: its code, status and executing flag, the device type with its
 * password parameters, a retry cycle and retry count, the meter model, and the operator with ip
 * and mac. Each field has a plain getter and setter with no checks, so every field may be null.
 */
package com.syviren.ctr.dto;

public class AmrClientIdTask {

	private String code;
	private String status;
	private String execingFlag;
	private String deviceType;
	private String devicePwdParams;
	/**
	 * tryCycle and tryTimes are boxed Integer, so an unset value stays null rather than 0, and
	 * unboxing it without a null check throws a NullPointerException.
	 */
	private Integer tryCycle;
	private Integer tryTimes;
	private String meterModel;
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

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDevicePwdParams() {
		return devicePwdParams;
	}

	public void setDevicePwdParams(String devicePwdParams) {
		this.devicePwdParams = devicePwdParams;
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

	public String getMeterModel() {
		return meterModel;
	}

	public void setMeterModel(String meterModel) {
		this.meterModel = meterModel;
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

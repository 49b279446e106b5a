/*
 * Carries a device record: its id, network status and params, device address, ip, network type,
 * supplier and network executing flag, each with a plain getter and setter.
 */
package com.syviren.model;

public class AmDevice {

	private String id;
	/**
	 * Every field is a String, and nothing here checks or converts the values.
	 */
	private String nwStatus;
	private String nwParams;
	private String deviceAddress;
	private String ip;
	private String nwType;
	private String supplier;
	private String nwExecing;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNwStatus() {
		return nwStatus;
	}

	public void setNwStatus(String nwStatus) {
		this.nwStatus = nwStatus;
	}

	public String getNwParams() {
		return nwParams;
	}

	public void setNwParams(String nwParams) {
		this.nwParams = nwParams;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getNwType() {
		return nwType;
	}

	public void setNwType(String nwType) {
		this.nwType = nwType;
	}

	public String getSupplier() {
		return supplier;
	}

	public void setSupplier(String supplier) {
		this.supplier = supplier;
	}

	public String getNwExecing() {
		return nwExecing;
	}

	public void setNwExecing(String nwExecing) {
		this.nwExecing = nwExecing;
	}
}

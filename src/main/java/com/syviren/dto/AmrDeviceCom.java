/*
 * Carries a device with its communication data as AmrDeviceComMapper.loadDeviceComEx returns it:
 * id, conCode, serviceTypeCode, serviceID, deviceID and ptct, all as strings with plain getters
 * and setters.
 */
package com.syviren.dto;

public class AmrDeviceCom {

	private String id;
	private String conCode;
	private String serviceTypeCode;
	private String serviceID;
	private String deviceID;
	private String ptct;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getConCode() {
		return conCode;
	}

	public void setConCode(String conCode) {
		this.conCode = conCode;
	}

	public String getServiceTypeCode() {
		return serviceTypeCode;
	}

	public void setServiceTypeCode(String serviceTypeCode) {
		this.serviceTypeCode = serviceTypeCode;
	}

	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getPtct() {
		return ptct;
	}

	public void setPtct(String ptct) {
		this.ptct = ptct;
	}
}

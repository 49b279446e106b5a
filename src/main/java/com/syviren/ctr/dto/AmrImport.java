/*
 * Carries the fields of one import: its id and type, a file name, the ref conditions text, a start
 * time, a status, the operator and a creation date, each with a plain getter and setter.
 */
package com.syviren.ctr.dto;

import java.util.Date;

public class AmrImport {

	private String id;
	private String type;
	private String filename;
	private String refConditions;
	/**
	 * The Date getters return the stored object itself, so changing a returned Date also changes
	 * this bean.
	 */
	private Date startTime;
	private String status;
	private String coperator;
	private Date cdate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getRefConditions() {
		return refConditions;
	}

	public void setRefConditions(String refConditions) {
		this.refConditions = refConditions;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCoperator() {
		return coperator;
	}

	public void setCoperator(String coperator) {
		this.coperator = coperator;
	}

	public Date getCdate() {
		return cdate;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}
}

package com.syviren.model;

import java.util.Date;

public class SysEventSubion {

	private String code;
	private Date nextTime;
	private String eventFieldId;
	private String noticeCycle;
	private String eventCode;
	private Date cdate;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Date getNextTime() {
		return nextTime;
	}

	public void setNextTime(Date nextTime) {
		this.nextTime = nextTime;
	}

	public String getEventFieldId() {
		return eventFieldId;
	}

	public void setEventFieldId(String eventFieldId) {
		this.eventFieldId = eventFieldId;
	}

	public String getNoticeCycle() {
		return noticeCycle;
	}

	public void setNoticeCycle(String noticeCycle) {
		this.noticeCycle = noticeCycle;
	}

	public String getEventCode() {
		return eventCode;
	}

	public void setEventCode(String eventCode) {
		this.eventCode = eventCode;
	}

	public Date getCdate() {
		return cdate;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}
}

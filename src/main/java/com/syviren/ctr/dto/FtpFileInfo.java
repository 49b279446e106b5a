/*
 * Pairs a file name with its time, which is kept as text rather than as a date, with a getter and
 * setter for each.
 */
package com.syviren.ctr.dto;

public class FtpFileInfo {

	private String filename;
	private String time;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}

/*
 * Holds the reply of a REST call; the two constructors that take arguments keep state and code in
 * step, so state is true exactly when code is 0.
 */
package com.syviren.build.result;

/**
 * Answer of every REST call of the system: state, code 0 on success, message and result.
 */
public class ResultInfo {

	private boolean state;
	private Integer code;
	private String message;
	private Object result;

	public ResultInfo() {
	}

	public ResultInfo(boolean state) {
		this.state = state;
		// True gives code 0 and "SUCCESS"; false gives code -1 and "FAIL".
		this.code = state ? 0 : -1;
		this.message = state ? "SUCCESS" : "FAIL";
	}

	public ResultInfo(Integer code, String message) {
		// A null code counts as failure, and the null test comes first so unboxing cannot throw:
		// ResultInfo(0, "ok") has state true, ResultInfo(5, msg) has false.
		this.state = code != null && code == 0;
		this.code = code;
		this.message = message;
	}

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public Integer getCode() {
		return code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}

// Stand-in for Nexway's billing helper library, not the real library: a working replacement;
// a result code (0 = ok) and its message.
package com.privelor.appbillingsampleapp;

public class AppMessage {
	private final int code;
	private final String message;

	public AppMessage(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}

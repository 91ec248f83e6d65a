/*
 * Holds an error code and reason as strings; the setters return this so calls can be chained.
 */
package com.elmelia.ads.mp;

public class MVDOErrorData {
	private String errorCode;
	private String errorMessage; 
	
	public String getErrorCode() {
		return errorCode;
	}
	public MVDOErrorData setErrorCode(String errorCode) {
		this.errorCode = errorCode;
		return this;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public MVDOErrorData setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		return this;
	}
	
	@Override
	public String toString() {
		return "Error Code: " + errorCode + " Reason: " + errorMessage;
	}
}

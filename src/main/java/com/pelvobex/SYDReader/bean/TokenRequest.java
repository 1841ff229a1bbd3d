/*
 * Pairs an app code with reqObj, which is kept as a String rather than as a ReqObj instance.
 */
package com.pelvobex.SYDReader.bean;

public class TokenRequest {

	private String appCode;
	private String reqObj;

	public String getAppCode() {
		return appCode;
	}

	public String getReqObj() {
		return reqObj;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public void setReqObj(String reqObj) {
		this.reqObj = reqObj;
	}
}

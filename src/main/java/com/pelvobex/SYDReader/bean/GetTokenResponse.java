/*
 * Holds a response's uuid, description, code and a nested body with a process id and token. Each
 * value is exposed through plain getters and setters with no checks.
 */
package com.pelvobex.SYDReader.bean;

public class GetTokenResponse {
	private String uuid;
	private String rspDesc;
	private String rspCode;
	private body body;

	public body getBody() {
		return body;
	}

	public String getRspCode() {
		return rspCode;
	}

	public String getRspDesc() {
		return rspDesc;
	}

	public String getUuid() {
		return uuid;
	}

	public void setBody(body body) {
		this.body = body;
	}

	public void setRspCode(String rspCode) {
		this.rspCode = rspCode;
	}

	public void setRspDesc(String rspDesc) {
		this.rspDesc = rspDesc;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * This is a non-static inner class, so code that creates one needs an enclosing
	 * GetTokenResponse instance, as in response.new body().
	 */
	public class body {
		private String procId;
		private String token;

		public String getProcId() {
			return procId;
		}

		public String getToken() {
			return token;
		}

		public void setProcId(String procId) {
			this.procId = procId;
		}

		public void setToken(String token) {
			this.token = token;
		}

	}
}

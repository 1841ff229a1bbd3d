/*
 * Groups a request head of sign, timestamp and uuid with a body of app password, app key and
 * device id. Both parts are reached through the outer object's getters and setters.
 */
package com.pelvobex.SYDReader.bean;

/**
 * head和body的类
 * 
 *
 */
public class ReqObj {

	/**
	 * Head and Body are non-static inner classes, so each instance is built from an existing
	 * ReqObj, for example req.new Head(), before being passed to setHead.
	 */
	public class Head {
		private String sign;
		private String timestamp;
		private String uuid;

		public String getSign() {
			return sign;
		}

		public String getTimestamp() {
			return timestamp;
		}

		public String getUuid() {
			return uuid;
		}

		public void setSign(String sign) {
			this.sign = sign;
		}

		public void setTimestamp(String timestamp) {
			this.timestamp = timestamp;
		}

		public void setUuid(String uuid) {
			this.uuid = uuid;
		}
	}

	public class Body {
		private String appPassword;
		private String appkey;
		private String deviceId;

		public String getAppPassword() {
			return appPassword;
		}

		public String getAppkey() {
			return appkey;
		}

		public String getDeviceId() {
			return deviceId;
		}

		public void setAppPassword(String appPassword) {
			this.appPassword = appPassword;
		}

		public void setAppkey(String appkey) {
			this.appkey = appkey;
		}

		public void setDeviceId(String deviceId) {
			this.deviceId = deviceId;
		}

	}

	private Head head;
	private Body body;

	public Body getBody() {
		return body;
	}

	public Head getHead() {
		return head;
	}

	public void setBody(Body body) {
		this.body = body;
	}

	public void setHead(Head head) {
		this.head = head;
	}
}

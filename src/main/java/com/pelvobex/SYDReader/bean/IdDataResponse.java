/*
 * Holds the seven string fields of an ID data reply: result, description, data, timestamp, process
 * id and two signatures. The getters and setters store and return each value exactly as given,
 * null included.
 */
package com.pelvobex.SYDReader.bean;

public class IdDataResponse {
	private String Result;
	private String Desc;
	private String Data;
	private String Timestamp;
	private String ProcId;
	private String ContentSign;
	private String PhotoSign;

	public String getContentSign() {
		return ContentSign;
	}

	public String getData() {
		return Data;
	}

	public String getDesc() {
		return Desc;
	}

	public String getPhotoSign() {
		return PhotoSign;
	}

	public String getProcId() {
		return ProcId;
	}

	public String getResult() {
		return Result;
	}

	public String getTimestamp() {
		return Timestamp;
	}

	public void setContentSign(String contentSign) {
		ContentSign = contentSign;
	}

	public void setData(String data) {
		this.Data = data;
	}

	public void setDesc(String desc) {
		this.Desc = desc;
	}

	public void setPhotoSign(String photoSign) {
		PhotoSign = photoSign;
	}

	public void setProcId(String procId) {
		ProcId = procId;
	}

	public void setResult(String result) {
		this.Result = result;
	}

	public void setTimestamp(String timestamp) {
		Timestamp = timestamp;
	}

	/**
	 * Prints every field, including the raw Data and both signature strings, so logging this
	 * object writes out the full payload.
	 */
	@Override
	public String toString() {
		return "IdDataResponse [Result=" + Result + ", Desc=" + Desc + ", Data=" + Data + ", Timestamp=" + Timestamp + ", ProcId=" + ProcId + ", ContentSign=" + ContentSign
				+ ", PhotoSign=" + PhotoSign + "]";
	}

}

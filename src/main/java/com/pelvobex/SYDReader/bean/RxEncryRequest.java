/*
 * Carries the card's eight text fields as plain strings set one by one, each left null until its
 * setter runs. The comment places this object in the JSON request body to the photo decode
 * service, so a caller must fill every field it needs before the object is turned into JSON.
 */
package com.pelvobex.SYDReader.bean;

/** The card's text sent, as JSON, to the photo decode service (fields in contentSignFields order). */
public class RxEncryRequest {
	private String address;
	private String birthday;
	private String effectDate;
	private String expireDate;
	private String gender;
	private String idNum;
	private String name;
	private String nation;

	public void setAddress(String address) {
		this.address = address;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setEffectDate(String effectDate) {
		this.effectDate = effectDate;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setIdNum(String idNum) {
		this.idNum = idNum;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNation(String nation) {
		this.nation = nation;
	}
}

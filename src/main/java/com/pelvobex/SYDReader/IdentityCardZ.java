package com.pelvobex.SYDReader;

/** One card as the helper hands it to the caller (handler message 0). */
public class IdentityCardZ {
	/** 0 resident ID card, 1 foreign permanent residence card ("I"), 2 residence permit ("J"). */
	public int certtype;
	public String name;
	public String gender;
	public String nation;
	public String birthday;
	public String address;
	public String idNum;
	public String issueOrg;
	public String period;
	public String effectDate;
	public String expireDate;
	public String englishname;
	public String certorg;
	public String certver;
	public String passNum;
	public String signCount;
	public String dn;
	public String genderCode;
	public String nationCode;
	public String idType;
	/** Hex of the decoded picture bytes. */
	public String photo;
	public String timestamp;
	public String contentSign;
	public String photoSign;
	public String procId;
	public String photoSignFields;
	public String contentSignFields;
	/** The card's 1024-byte compressed photo. */
	public byte[] avatar = new byte[1024];
	public byte[] Fingerprint;
	public Boolean FingerFlag;
}

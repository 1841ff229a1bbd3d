package com.pelvobex.mid.protocol;

/** One card's text, as IDCardProc parses it from the card's answer. */
public class IDCardInfo {
	public String name;
	public String gender;
	public String nation;
	public String birthday;
	public String address;
	public String idNum;
	public String issueOrg;
	public String period;
}

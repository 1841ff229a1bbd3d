package com.pelvobex.mid.protocol;

import com.pelvobex.SYDReader.IdCardRecord;

/** Splits the card's answer (0A 04) into its text and its 1024-byte compressed photo. */
public class IDCardProc {

	/** Fills info, puts the text and photo lengths in lengths[0..1] and the photo at photo[0..1024); 1, or -1. */
	public int Parse_card_info(byte[] answer, IDCardInfo info, int[] lengths, byte[] photo) {
		IdCardRecord r = IdCardRecord.parseFixedRecord(answer);
		if (r == null) return -1;
		info.name = r.name;
		info.gender = r.gender;
		info.nation = r.cardType == 1 ? r.nationalityCode : r.ethnicity;
		info.birthday = r.birthDate;
		info.address = r.address;
		info.idNum = r.idNumber;
		info.issueOrg = r.issuingAuthority;
		info.period = r.validPeriod;
		lengths[0] = 256;
		lengths[1] = 1024;
		System.arraycopy(r.photoWlt, 0, photo, 0, 1024);
		return 1;
	}
}

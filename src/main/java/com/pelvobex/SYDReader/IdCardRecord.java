/*
 * Decodes a card reader's raw byte response into a record of text fields, a 1024-byte photo block,
 * a 1295-byte header block and, when present, a 1024-byte fingerprint. parseRecord walks the
 * fields with a running offset whose start depends on the length word at bytes 3 and 4, while
 * parseFixedRecord reads the same fields at fixed offsets from a block that already carries a
 * four-byte prefix. Both read a one-character UTF-16LE type code first, pick one of four private
 * constructors from that code and the fingerprint case, and return null if any step throws. All
 * fields stay public and mutable after construction.
 */
package com.pelvobex.SYDReader;

public final class IdCardRecord {
	
	
	/**
	 * Log tag passed to Logger.log for the parse messages.
	 */
	public static String TAG="IdentityCardZ";
	// 文字信息
	public String           	name;
	public String           	gender;
	public String 				ethnicity;
	public String     			birthDate;
	public String          		address;
	public String    			idNumber;
	public String  		issuingAuthority;
	public String  		validPeriod; //xx-xx
	public String				englishName;
	public String				nationalityCode;//国籍代码
	public String				cardVersion;//卡版本
	public String				issuingOrg;//颁发机构
	public String       		travelPermitNumber;//通行证号码
	public String				visaCount;//签证次数
	
	/**
	 * The parsers set 1 when the type code contains "I", otherwise 2 when it contains "J",
	 * otherwise 0.
	 */
	public int                  cardType; //0,1,2 身份证 居留证 通行证
	/**
	 * The 1024-byte photo block, copied as read from the record without decoding.
	 */
	public byte[]  photoWlt;
	public byte[]  photoBmp;
	/**
	 * From parseRecord this is four marker bytes followed by the first 1291 input bytes; from
	 * parseFixedRecord it is the first 1295 input bytes.
	 */
	public byte[]  headerBlock;
	/**
	 * A 1024-byte copy when hasFingerprint is true; the other constructors leave it null.
	 */
	public byte[]  fingerprint;
	/**
	 * Boxed, so it stays null on the public constructor; the private constructors set it true
	 * exactly when they copy a fingerprint.
	 */
	public Boolean hasFingerprint;
	
	/**
	 * Allocates zeroed buffers for a caller to fill; fingerprint, hasFingerprint and every text
	 * field stay null, and photoBmp is allocated only here, so records from the parsers leave it
	 * null.
	 */
	public IdCardRecord() {
		this.photoWlt       = new byte[1024];
		this.photoBmp       = new byte[38556];
		this.headerBlock    = new byte[1295];
	}

	/**
	 * Base constructor for records without fingerprint or permit data; wltdata needs at least 1024
	 * bytes and headerdata at least 1295, or arraycopy throws. Only those prefixes are copied into
	 * new arrays, so later writes to the caller's arrays do not reach this record, and
	 * travelPermitNumber and visaCount stay null.
	 */
	private IdCardRecord(String name, String gender, String ethnicity, String birthday, String address, String idnum,
			String authority, String startDate, String endDate, String englishName,String nationalityCode,String cardVersion,String issuingOrg,int cardType,
			byte[] wltdata, byte[] headerdata) {
		this.name      	=   name;
		this.gender    	=	gender;
		this.ethnicity 	=	ethnicity;
		this.birthDate 	=	birthday;
		this.address   	=	address;
		this.idNumber  	=	idnum;
		this.issuingAuthority    = authority;
		// For example "20200101" and "20300101" give "20200101-20300101"; a null date becomes the
		// text "null" here.
		this.validPeriod = startDate + "-" + endDate ;

		this.photoWlt       = new byte[1024];
		this.headerBlock    = new byte[1295];
		System.arraycopy(wltdata, 0, this.photoWlt, 0, 1024);
		System.arraycopy(headerdata,0,this.headerBlock, 0, 1295);
		this.hasFingerprint = false;
		this.englishName = englishName;
		this.nationalityCode = nationalityCode;
		this.cardVersion = cardVersion;
		this.issuingOrg = issuingOrg;
		this.cardType = cardType;
	}
	
	//通行证
	private IdCardRecord(String name, String gender, String ethnicity, String birthday, String address, String idnum,
			String authority, String startDate, String endDate, String englishName,String nationalityCode,String cardVersion,String issuingOrg,int cardType,
			byte[] wltdata, byte[] headerdata,String travelPermitNumber,String visaCount) {
		// Same as the base constructor plus the permit number and visa count; parseRecord uses it
		// for J records without a fingerprint.
		this.name      	=   name;
		this.gender    	=	gender;
		this.ethnicity 	=	ethnicity;
		this.birthDate 	=	birthday;
		this.address   	=	address;
		this.idNumber  	=	idnum;
		this.issuingAuthority    = authority;
		this.validPeriod = startDate + "-" + endDate ;

		this.photoWlt       = new byte[1024];
		this.headerBlock    = new byte[1295];
		System.arraycopy(wltdata, 0, this.photoWlt, 0, 1024);
		System.arraycopy(headerdata,0,this.headerBlock, 0, 1295);
		this.hasFingerprint = false;
		this.englishName = englishName;
		this.nationalityCode = nationalityCode;
		this.cardVersion = cardVersion;
		this.issuingOrg = issuingOrg;
		this.cardType = cardType;
		this.travelPermitNumber = travelPermitNumber;
		this.visaCount = visaCount;
		
	}

	/**
	 * Adds a 1024-byte copy of fingerdata, which must hold at least that many bytes, and sets
	 * hasFingerprint true; permit fields stay null.
	 */
	private IdCardRecord(String name, String gender, String ethnicity, String birthday, String address, String idnum,
			String authority, String startDate, String endDate, String englishName,String nationalityCode,String cardVersion,String issuingOrg,int cardType,
			byte[] wltdata, byte[] headerdata, byte[] fingerdata) {
		this.name      	=   name;
		this.gender    	=	gender;
		this.ethnicity 	=	ethnicity;
		this.birthDate 	=	birthday;
		this.address   	=	address;
		this.idNumber  	=	idnum;
		this.issuingAuthority    = authority;
		this.validPeriod = startDate + "-" + endDate ;
		this.photoWlt       = new byte[1024];
		this.headerBlock    = new byte[1295];
		this.fingerprint    = new byte[1024];
		System.arraycopy(wltdata, 0, this.photoWlt, 0, 1024);
		System.arraycopy(headerdata,0,this.headerBlock, 0, 1295);
		System.arraycopy(fingerdata, 0, this.fingerprint, 0, 1024);
		this.hasFingerprint = true;
		this.englishName = englishName;
		this.nationalityCode = nationalityCode;
		this.cardVersion = cardVersion;
		this.issuingOrg = issuingOrg;
		this.cardType = cardType;
    }
	
	/**
	 * Combines the fingerprint and permit variants; parseRecord picks it for a J record whose
	 * length word is 2309 or more.
	 */
	private IdCardRecord(String name, String gender, String ethnicity, String birthday, String address, String idnum,
			String authority, String startDate, String endDate, String englishName,String nationalityCode,String cardVersion,String issuingOrg,int cardType,
			byte[] wltdata, byte[] headerdata, byte[] fingerdata,String travelPermitNumber,String visaCount) {
 		this.name      	=   name;
 		this.gender    	=	gender;
 		this.ethnicity 	=	ethnicity;
 		this.birthDate 	=	birthday;
 		this.address   	=	address;
 		this.idNumber  	=	idnum;
 		this.issuingAuthority    = authority;
 		this.validPeriod = startDate + "-" + endDate ;
 		this.photoWlt       = new byte[1024];
 		this.headerBlock    = new byte[1295];
 		this.fingerprint    = new byte[1024];
 		System.arraycopy(wltdata, 0, this.photoWlt, 0, 1024);
 		System.arraycopy(headerdata,0,this.headerBlock, 0, 1295);
 		System.arraycopy(fingerdata, 0, this.fingerprint, 0, 1024);
 		this.hasFingerprint = true;
 		this.englishName = englishName;
 		this.nationalityCode = nationalityCode;
 		this.cardVersion = cardVersion;
 		this.issuingOrg = issuingOrg;
 		this.cardType = cardType;
 		this.travelPermitNumber = travelPermitNumber;
 		this.visaCount = visaCount;
     }

	  
	/**
	 * Cuts the string at the first character that is not an ideograph in U+4E00 to U+9FA5, a
	 * middle dot or bullet, a digit, an ASCII letter or whitespace, drops it and everything after
	 * it, then trims; for example "东城区,某路" becomes "东城区".
	 */
	private static String trimToChinese(String raw) {
		  return raw.replaceAll("[^\\u4E00-\\u9FA5·•0-9a-zA-Z\\s].*$", "").trim();
		} 

	/**
	 * Needs data long enough for every copy: 1291 bytes for the header, base + 1280 for the photo,
	 * and 1024 more when a fingerprint is read. A shorter array or non-numeric code text throws,
	 * and the catch prints the trace and returns null.
	 */
	public static IdCardRecord parseRecord(byte[] data) {
		try {
			byte[] name_data = new byte[120];
			// The length word decides both where the text block starts and whether a fingerprint
			// is read.
			int len = Commen.bytes2int(new byte[] {data[3], data[4]});
			// A length of 1285 or less starts the text block at byte 10, anything longer at byte
			// 12, so all later offsets shift by two.
			boolean shortRecord = len <= 1285;
			String cType = "";
			byte[] cTypeBuf = new byte[2];
			// The type character lies at base + 248, inside the 256-byte text block, so it is read
			// before the walk to choose the layout; a short record reads bytes 258 and 259.
			System.arraycopy(data, (shortRecord?10:12) + 248, cTypeBuf, 0, 2);
			cType = new String(cTypeBuf, "utf-16le").trim();
			Logger.log(TAG, "类型"+cType);
			String name = "";
			String gender = "";
			String ethnicity = "";
			String birthDay = "";
			String address = "";
			String police = "";
			String startDate = "";
			String expiryDate = "";
			String idNum = "";
			String englishName = "";
			String nationalityCode = "";
			String cardVersion = "";
			String issuingOrg = "";
			String travelPermitNumber = "";
			String	visaCount = "";
			int cardType = 0;//0,1,2 
			// Every branch advances pos by exactly 256. For I: 120+2+30+6+30+16+16+16+4+8+8 =
			// 256. Otherwise: 30+2+4+16+70+36+30+16+16 = 220, plus 36 = 256. So the photo starts
			// at 266 or 268.
			int pos = (shortRecord?10:12);
			// In this layout ethnicity, address and police stay empty, so issuingAuthority ends up
			// empty and the issuer goes to issuingOrg instead.
			if(cType.contains("I")){
				cardType = 1;
				
				System.arraycopy(data, pos, name_data, 0, 120);
				englishName = new String(name_data, "utf-16le").trim();
				Logger.log(TAG, "英文名为");
				pos = pos + 120;
				
				byte[] sex_data = new byte[2];
				System.arraycopy(data, pos, sex_data, 0, 2);
				String sex = new String(sex_data, "utf-16le").trim();
				// Integer.valueOf throws on blank or non-digit text, which ends the whole parse in
				// the catch with a null result.
				sex = PersonInfoText.getGenderName(Integer.valueOf(sex));
				gender = sex;
				Logger.log(TAG, "性别:"+gender);
				pos = pos + 2;
				
				byte[] id_num = new byte[30];
				System.arraycopy(data, pos, id_num, 0, 30);
				idNum = new String(id_num, "utf-16le").trim();
				Logger.log(TAG, "居留证号码:"+idNum);
				pos = pos + 30;
				
				byte[] ntnlty_cde = new byte[6];
				System.arraycopy(data, pos, ntnlty_cde, 0, 6);
				nationalityCode = new String(ntnlty_cde, "utf-16le").trim();
				Logger.log(TAG, "国籍编码:"+nationalityCode);
				pos = pos + 6;
				
				byte[] name_c = new byte[30];  
				System.arraycopy(data, pos, name_c, 0, 30);
				name = trimToChinese(new String(name_c, "utf-16le").trim());
				Logger.log(TAG, "中文名为:"+name);
				pos = pos + 30;
				
				byte[] start_date = new byte[16];
				System.arraycopy(data, pos, start_date, 0, 16);
				startDate = new String(start_date, "utf-16le").trim();
				Logger.log(TAG, "生效日期:"+startDate);
				pos = pos + 16;
				
				byte[] end_date = new byte[16];
				System.arraycopy(data, pos, end_date, 0, 16);
				expiryDate = keepIdChars(new String(end_date, "utf-16le").trim());
				Logger.log(TAG, "截止日期:"+expiryDate);	
				pos = pos + 16;
				
				byte[] birthday = new byte[16];
				System.arraycopy(data, pos, birthday, 0, 16);
				birthDay = new String(birthday, "utf-16le").trim();
				pos = pos + 16;
				
				byte[] cardVersionByte = new byte[4];
				System.arraycopy(data, pos, cardVersionByte, 0, 4);
				cardVersion = new String(cardVersionByte, "utf-16le").trim();
				Logger.log(TAG, "证件版本:"+cardVersion);	
				pos = pos + 4;
				
				byte[] issueOrg = new byte[8];
				System.arraycopy(data, pos, issueOrg, 0, 8);
				issuingOrg = trimToChinese(new String(issueOrg, "utf-16le").trim());
				Logger.log(TAG, "签发机构:"+issuingOrg);	
				pos = pos + 8;
				// Skips the block's last 8 bytes unread, landing on base + 256 like the other
				// layout.
				pos = pos + 8;
			}else{
				// Only 30 bytes go into the 120-byte buffer; the zero tail decodes to U+0000
				// characters that trim removes.
				System.arraycopy(data, pos, name_data, 0, 30);
				name = trimToChinese(new String(name_data, "utf-16le").trim());

				// gender
				pos = pos + 30;
				byte[] sex_data = new byte[2];
				System.arraycopy(data, pos, sex_data, 0, 2);
				String sex = new String(sex_data, "utf-16le").trim();
				sex = PersonInfoText.getGenderName(Integer.valueOf(sex));
				gender = sex;

				// EthnicityCode
				pos = pos + 2;
				byte[] nation_data = new byte[4];
				System.arraycopy(data, pos, nation_data, 0, 4);
				String nation = new String(nation_data, "utf-16le").trim();
				// J records skip the lookup and get a fixed ethnicity text; the rest map the
				// numeric code through PersonInfoText.
				ethnicity = cType.contains("J")?"其他":PersonInfoText.getEthnicityName(Integer
						.valueOf(nation));
				
				// birthday
				pos = pos + 4;
				byte[] birthday_data = new byte[16];
				System.arraycopy(data, pos, birthday_data, 0, 16);
				birthDay = new String(birthday_data, "utf-16le").trim();

				// address
				pos = pos + 16;
				byte[] addr_data = new byte[70];
				System.arraycopy(data, pos, addr_data, 0, 70);
				address = trimToChinese(new String(addr_data, "utf-16le").trim());
				Logger.log(TAG, "地址:"+address);	
				// id number
				pos = pos + 70;
				byte[] policeId_data = new byte[36];
				System.arraycopy(data, pos, policeId_data, 0, 36);
				// 36 bytes decode to at most 18 UTF-16 characters.
				idNum = new String(policeId_data, "utf-16le").trim();
				Logger.log(TAG, "身份证:"+idNum);	
				// police

				pos = pos + 36;
				byte[] police_data = new byte[30];
				System.arraycopy(data, pos, police_data, 0, 30);
				police = trimToChinese(new String(police_data, "utf-16le").trim());
				// startDate
				pos = pos + 30;
				byte[] dateStart_data = new byte[16];
				System.arraycopy(data, pos, dateStart_data, 0, 16);
				startDate = new String(dateStart_data, "utf-16le").trim();

				// expiryDate
				pos = pos + 16;
				byte[] expiry_data = new byte[16];
				System.arraycopy(data, pos, expiry_data, 0, 16);
				expiryDate = keepIdChars(new String(expiry_data, "utf-16le").trim());
				pos = pos + 16;
				
				// J takes the permit layout of 18 bytes of permit number plus 18 for the visa
				// count; any other code is cardType 0 with a 36-byte remark, both totalling 36.
				if(cType.contains("J")){//通行证
					cardType = 2;
					byte[] tpNum = new byte[18];
					System.arraycopy(data, pos, tpNum, 0, 18);
					travelPermitNumber = new String(tpNum, "utf-16le").trim();
					pos = pos + 18;
					
					byte[] enter_times = new byte[18];
					// Only 4 bytes go into the 18-byte buffer, and its zero tail is trimmed away.
					// pos still advances 18, keeping the block at 256.
					System.arraycopy(data, pos, enter_times, 0, 4);
					visaCount = new String(enter_times, "utf-16le").trim();
					pos = pos + 18;
				}else{
					byte[] remark_data = new byte[36];
					System.arraycopy(data, pos, remark_data, 0, 36);
					new String(remark_data, "utf-16le").trim();
					// The 36-byte advance puts pos at base + 256 so the photo read below lines up.
					pos = pos + 36;
					cardType = 0;
				}	
			}

			// The photo starts at base + 256, for example 266 for a short record, and is always
			// 1024 bytes.
			byte[] img = new byte[1024];
			System.arraycopy(data, pos, img, 0, 1024);
			pos = pos + 1024;
			
			// Four fixed marker bytes plus 1291 copied bytes make exactly 1295, the size the
			// constructors copy.
			byte[] header = new byte[1295];
			header[0] = (byte)0xaa;//是1295的头部标识
			header[1] = (byte)0xaa;
			header[2] = (byte)0xaa;
			header[3] = (byte)0x96;
			System.arraycopy(data, 0, header, 4, 1291);
			// The fingerprint follows the photo, at base + 256 + 1024.
			byte[] finger = new byte[1024];
			IdCardRecord record = null;
 
			// 2309 is 1285 plus the 1024 fingerprint bytes; the fingerprint is then read at pos,
			// which is base + 1280, for example 1292 for a long record.
			if (len >= 2309) {
				System.arraycopy(data, pos, finger, 0, 1024);
				// J records keep their permit fields; others go to constructors that leave those
				// fields null.
				if(cType.contains("J")){
					record = new IdCardRecord(name, gender, ethnicity, birthDay, address, idNum, police,
							startDate, expiryDate, englishName, nationalityCode, cardVersion, issuingOrg,  cardType, img, header, finger,travelPermitNumber,visaCount);
				}else{
					record = new IdCardRecord(name, gender, ethnicity, birthDay, address, idNum, police,
							startDate, expiryDate, englishName, nationalityCode, cardVersion, issuingOrg,  cardType, img, header, finger);
				}
			} else {
				if(cType.contains("J")){
					record = new IdCardRecord(name, gender, ethnicity, birthDay, address, idNum, police,
							startDate, expiryDate, englishName, nationalityCode, cardVersion, issuingOrg,  cardType, img, header,travelPermitNumber,visaCount);
				}else{
					record = new IdCardRecord(name, gender, ethnicity, birthDay, address, idNum, police,
							startDate, expiryDate, englishName, nationalityCode, cardVersion, issuingOrg,  cardType, img, header);
				}
			}
			return record;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}
	
	/**
	 * Offsets equal parseRecord's short-record offsets plus 4, which is the layout of a
	 * headerBlock parseRecord builds from a short record. No length word is read, no fingerprint
	 * is taken and data itself is passed as the header, so it must hold at least 1295 bytes; any
	 * exception yields null.
	 */
	public static IdCardRecord parseFixedRecord(byte[] data) {
		try {
			byte[] name_data = new byte[120];

			String cType = "";
			byte[] cTypeBuf = new byte[2];
			// 262 is 14 + 248, the type position shifted by the four-byte prefix.
			System.arraycopy(data, 262, cTypeBuf, 0, 2);
			cType = new String(cTypeBuf, "utf-16le").trim();
			Logger.log(TAG, "类型"+cType);
			String name = "";
			String gender = "";
			String ethnicity = "";
			String birthDay = "";
			String address = "";
			String police = "";
			String startDate = "";
			String expiryDate = "";
			String idNum = "";
			String englishName = "";
			String nationalityCode = "";
			String cardVersion = "";
			String issuingOrg = "";
			String travelPermitNumber = "";
			String	visaCount = "";
			int cardType = 0;//0,1,2 
			if(cType.contains("I")){
				cardType = 1;
				
				System.arraycopy(data, 14, name_data, 0, 120);
				englishName = new String(name_data, "utf-16le").trim();
				Logger.log(TAG, "英文名为");
				
				byte[] sex_data = new byte[2];
				System.arraycopy(data, 134, sex_data, 0, 2);
				String sex = new String(sex_data, "utf-16le").trim();
				sex = PersonInfoText.getGenderName(Integer.valueOf(sex));
				gender = sex;
				Logger.log(TAG, "性别:"+gender);
				
				byte[] id_num = new byte[30];
				System.arraycopy(data, 136, id_num, 0, 30);
				idNum = new String(id_num, "utf-16le").trim();
				Logger.log(TAG, "居留证号码:"+idNum);
				
				byte[] ntnlty_cde = new byte[6];
				System.arraycopy(data, 166, ntnlty_cde, 0, 6);
				nationalityCode = new String(ntnlty_cde, "utf-16le").trim();
				Logger.log(TAG, "国籍编码:"+nationalityCode);
				
				byte[] name_c = new byte[30];  
				System.arraycopy(data, 172, name_c, 0, 30);
				name = trimToChinese(new String(name_c, "utf-16le").trim());
				Logger.log(TAG, "中文名为:"+name);
				
				byte[] start_date = new byte[16];
				System.arraycopy(data, 202, start_date, 0, 16);
				startDate = new String(start_date, "utf-16le").trim();
				Logger.log(TAG, "生效日期:"+startDate);
				
				byte[] end_date = new byte[16];
				System.arraycopy(data, 218, end_date, 0, 16);
				expiryDate = keepIdChars(new String(end_date, "utf-16le").trim());
				Logger.log(TAG, "截止日期:"+expiryDate);	
				
				byte[] birthday = new byte[16];
				System.arraycopy(data, 234, birthday, 0, 16);
				birthDay = new String(birthday, "utf-16le").trim();
				
				byte[] cardVersionByte = new byte[4];
				System.arraycopy(data, 250, cardVersionByte, 0, 4);
				cardVersion = new String(cardVersionByte, "utf-16le").trim();
				Logger.log(TAG, "证件版本:"+cardVersion);	
				
				byte[] issueOrg = new byte[8];
				System.arraycopy(data, 254, issueOrg, 0, 8);
				issuingOrg = trimToChinese(new String(issueOrg, "utf-16le").trim());
				Logger.log(TAG, "签发机构:"+issuingOrg);	
			}else{
				// Like parseRecord's other layout, the name gets 30 of the 120 buffer bytes and
				// the zero tail is trimmed off.
				System.arraycopy(data, 14, name_data, 0, 30);
				name = trimToChinese(new String(name_data, "utf-16le").trim());
				Logger.log(TAG, "名字为"+name);
				
				byte[] sex_data = new byte[2];
				System.arraycopy(data, 44, sex_data, 0, 2);
				String sex = new String(sex_data, "utf-16le").trim();
				sex = PersonInfoText.getGenderName(Integer.valueOf(sex));
				gender = sex;
				Logger.log(TAG, "性别为"+gender);
				
				byte[] nation_data = new byte[4];
				System.arraycopy(data, 46, nation_data, 0, 4);
				String nation = new String(nation_data, "utf-16le").trim();
				ethnicity = cType.contains("J")?"其他":PersonInfoText.getEthnicityName(Integer.valueOf(nation));
				Logger.log(TAG, "民族为"+ethnicity);	
				
				byte[] birthday_data = new byte[16];
				System.arraycopy(data, 50, birthday_data, 0, 16);
				birthDay = new String(birthday_data, "utf-16le").trim();
				Logger.log(TAG, "出生:"+birthDay);	
				
				byte[] addr_data = new byte[70];
				System.arraycopy(data, 66, addr_data, 0, 70);
				address = trimToChinese(new String(addr_data, "utf-16le").trim());
				Logger.log(TAG, "地址:"+address);			
				
				byte[] policeId_data = new byte[36];
				System.arraycopy(data, 136, policeId_data, 0, 36);
				idNum = new String(policeId_data, "utf-16le").trim();
				Logger.log(TAG, "身份证:"+idNum);					
				
				byte[] police_data = new byte[30];
				System.arraycopy(data, 172, police_data, 0, 30);
				police = trimToChinese(new String(police_data, "utf-16le").trim());
				Logger.log(TAG, "签发机构:"+police);	
				
				byte[] dateStart_data = new byte[16];
				System.arraycopy(data, 202, dateStart_data, 0, 16);
				startDate = new String(dateStart_data, "utf-16le").trim();
				Logger.log(TAG, "生效日期:"+startDate);	
				
				byte[] expiry_data = new byte[16];
				System.arraycopy(data, 218, expiry_data, 0, 16);
				expiryDate = keepIdChars(new String(expiry_data, "utf-16le").trim());
				Logger.log(TAG, "截止日期:"+expiryDate);	
				
				if(cType.contains("J")){//通行证
					cardType = 2;
					byte[] tpNum = new byte[18];
					System.arraycopy(data, 234, tpNum, 0, 18);
					travelPermitNumber = new String(tpNum, "utf-16le").trim();
					System.out.println("通行证:"+travelPermitNumber);
					
					byte[] enter_times = new byte[18];
					// Only 4 bytes at 252, right after the 18-byte permit number at 234, fill the
					// 18-byte buffer; the zero tail is trimmed.
					System.arraycopy(data, 252, enter_times, 0, 4);
					visaCount = new String(enter_times, "utf-16le").trim();
					System.out.println("签证次数:"+visaCount);					
				}else{
					byte[] remark_data = new byte[36];
					System.arraycopy(data, 234, remark_data, 0, 36);
					String remark = new String(remark_data, "utf-16le").trim();
					Logger.log(TAG, "备注:"+remark);
					cardType = 0;
				}
	
			}

			byte[] img = new byte[1024];
			// 270 is 14 + 256; records built here never carry a fingerprint.
			System.arraycopy(data, 270, img, 0, 1024);
			IdCardRecord idCard = null;
			// Passing data whole as headerdata keeps its first 1295 bytes, including the prefix,
			// as the headerBlock.
			if(cType.contains("J"))
				idCard = new IdCardRecord(name, gender, ethnicity, birthDay, address, idNum, police,
						startDate, expiryDate, englishName, nationalityCode, cardVersion, issuingOrg,  cardType, img, data, travelPermitNumber,visaCount);
			else 
				idCard = new IdCardRecord(name, gender, ethnicity, birthDay, address, idNum, police,
						startDate, expiryDate, englishName, nationalityCode, cardVersion, issuingOrg,  cardType, img, data);
			return idCard;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Removes every character anywhere in the string other than ideographs in U+4E00 to U+9FA5 and
	 * digits; for example "2030.01.01" becomes "20300101".
	 */
	private static String keepIdChars(String raw) {
		return raw.replaceAll("[^\\u4E00-\\u9FA50-9]", "").trim();
	}

}

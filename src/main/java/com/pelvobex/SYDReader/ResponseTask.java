/*
 * Runnable that handles one reply read from the TCP client. PduCodec decodes the reply into a
 * packet whose fields are looked up by four-digit tags. Field 0201 carries a four-byte status: a
 * nonzero status is reported as an error, and a packet with flag 00 and session 11 is ignored.
 * Otherwise field 0102 or 0101 holds a frame. Command 0x02 is unwrapped and forwarded to the
 * reader over the channel chosen by getIdMethod. Command 0x04 carries the card-read result: it is
 * parsed into helper.identityCard, optionally run through helper.doParseIdData, posted to
 * helper.handler, and then the connection is closed.
 */
package com.pelvobex.SYDReader;

import com.google.gson.Gson;
import com.pelvobex.SYDReader.bean.IdDataResponse;
import com.pelvobex.SYDReader.bean.RxEncryRequest;
import com.pelvobex.codec.PduCodec;

final class ResponseTask implements Runnable {
	final SYDReaderHelper helper;
	ResponseTask(SYDReaderHelper helper){this.helper=helper;}
	@Override
	public final void run() {
		try {
			byte[] recBuffer = new byte[4096];
			
					int recLen = helper.tcpClient.read(recBuffer);
					// Only the recLen bytes actually read are copied. A negative read length
					// throws here and reaches the outer catch, which reports -6.
					final byte tempBuf[] = new byte[recLen];
					System.arraycopy(recBuffer, 0, tempBuf, 0,
							tempBuf.length);
					PacketStream packet = PduCodec.decode(tempBuf);
					CardReader cardReader = packet.getFields();
					if (!cardReader.has("0201")) {
						helper.err_tip(-7,
								false);
						Logger.debug("0201(0)", "缺少必要的回应单元");
						return;
					}
					byte[] errResponse = cardReader.get("0201");
					// pendingFlag is built from the first four bytes of field 0201. A field
					// shorter than four bytes throws into the outer catch.
					helper.pendingFlag = Commen.bytes2int(new byte[] {
							errResponse[0], errResponse[1],
							errResponse[2], errResponse[3] });
					if (helper.pendingFlag != 0) {
						// When a message follows the status, byte 4 is its unsigned length and the
						// GBK text starts at index 5; for example, a length byte of 3 logs three
						// bytes. Both paths report -7, while a bare nonzero status reports -12.
						if (errResponse.length > 4) { 
							try {
								int len = 0xff & errResponse[4];
								byte[] errMessage = new byte[len];
								// 拆包获取数据
								System.arraycopy(errResponse, 5, errMessage, 0,
										errMessage.length);
								Logger.debug("0201(1)", new String(errMessage,
										"GBK"));
								helper.err_tip(
										-7,
										false);
							} catch (Exception e) {
								helper.err_tip(
										-7,
										false);
								Logger.debug(
										"0201(2)",
										"交易失败,未知失败信息"
												+ e.getMessage());
								e.printStackTrace();
							}
						} else {
							helper.err_tip(-12, false);
						}
					} else if (packet.getFlag().equals("00")
							&& packet.getSession().equals(
									"11")) {
						return;
					} else {
						// The packet id is kept as communicaId for later frames sent back to the
						// platform.
						helper.communicaId = packet.getId();
						if (cardReader.has("0102")||cardReader.has("0101")) {
							// Field 0102 wins when both tags are present. The item is copied into
							// a 4096-byte buffer, so a longer item throws into the outer catch.
							// Items under 8 bytes are ignored without any report.
							byte[] item = cardReader.get(cardReader.has("0102")?"0102":"0101");
							byte[] inner = new byte[4096];
							int len=item.length;
							System.arraycopy(item, 0, inner, 0,
									len);
							//平台发送过来的数据
							if (len >= 8) {
							switch (inner[1]) {
							case (byte) 0x02: {//发送到模块
								byte[] send = new byte[4096];
								// The three-argument parse returns the length of the unwrapped
								// payload in send. For USB, Bluetooth and BLE, a failed send
								// reports -6 and closes that channel, and a null channel skips the
								// send. The UART send is not checked and returns at once.
								int sendLen = FrameParser.parse(inner, len, send);
								if(helper.getIdMethod == 2){
									if (helper.usbHost!=null&&!helper.usbHost.send(send, 0, sendLen)) {
										helper.err_tip(-6, false);
										helper.usbHost
												.close();
										return;
									}
								}else if(helper.getIdMethod ==1){//蓝牙
									if (helper.bluetoothClient != null&&!helper.bluetoothClient.send(send, 0, sendLen)) {
										helper.err_tip(-6, false);
										helper.bluetoothClient.closeDevice();
										return;
									}
								}else if (helper.getIdMethod == 3&&helper.uartCommunicat!=null) {//uart
									helper.uartCommunicat.send(send, 0, sendLen);
									return;
								}else if (helper.getIdMethod == 4) {//蓝牙4
									if(helper.bleDevice != null&&!helper.bleDevice.sendCommand(send)){
										helper.err_tip(-6, false);
										helper.bleDevice.disconnect2();
										return;
									}
								}
							}
								break;
							case (byte) 0x04:{// 平台返回读卡结果
									// A status of 0x01 reports -7 and 0x00 parses the record. Any
									// other value leaves the switch with no report.
									if (inner[5] == 0x01) {	//数据区	 处理读卡失败
										Logger.debug("", "----------模块号04,返回错误----------");
										helper.err_tip(-7, false);
										return;
									}
									if (inner[5] == 0x00) { //返回没问题   解析数据
										IdCardRecord record = IdCardRecord
												.parseRecord(inner);// 解析数据
										helper.identityCard = new IdentityCardZ();
										helper.identityCard.certtype = record.cardType;
										String idType = "";
										String nation_code = "";
										// cardType 1 fills the English name, issuing organisation,
										// version and nationality code, with idType I. Type 0
										// fills address, authority and ethnicity, with idType left
										// empty. Type 2 adds pass number and visa count, with
										// idType J. Other types fill none of these.
										if (record.cardType == 1) {
											helper.identityCard.englishname = record.englishName;
											helper.identityCard.certorg = record.issuingOrg;
											helper.identityCard.certver = record.cardVersion;
											helper.identityCard.nation = record.nationalityCode;
											idType = "I";
											nation_code = record.nationalityCode;
										} else if (record.cardType == 0) {
											// 居民身份证
											helper.identityCard.address = record.address;
											helper.identityCard.issueOrg = record.issuingAuthority;
											helper.identityCard.nation = record.ethnicity;
											nation_code = record.ethnicity;
										} else if (record.cardType == 2) {
											// 港澳居住证
											helper.identityCard.address = record.address;
											helper.identityCard.issueOrg = record.issuingAuthority;
											helper.identityCard.nation = record.ethnicity;
											helper.identityCard.passNum = record.travelPermitNumber;
											helper.identityCard.signCount = record.visaCount;
											idType = "J";
											nation_code = record.ethnicity;
										}

										// 照片
										System.arraycopy(record.photoWlt, 0, helper.identityCard.avatar, 0, 1024);
										helper.identityCard.birthday = record.birthDate;
										helper.identityCard.idNum = record.idNumber;
										helper.identityCard.name = record.name;
										helper.identityCard.period = record.validPeriod;
										helper.identityCard.gender = record.gender;
										helper.idCardAllInfo = record.headerBlock;

										// 接下来是有无指纹区的操作
										// 写入指纹数据

										if (record.hasFingerprint) {
											helper.identityCard.Fingerprint = new byte[record.fingerprint.length];
											System.arraycopy(record.fingerprint, 0, helper.identityCard.Fingerprint, 0, record.fingerprint.length);
										}
										helper.identityCard.FingerFlag = record.hasFingerprint;

										// The dn value comes from the helper after the record
										// fields are set, and is only logged here.
										helper.identityCard.dn = helper.Mini_get_idcarddn_mid();
										Logger.debug("GetIdInfoUtil",
												"mIdentityCard.dn"
														+ helper.identityCard.dn);

										// validPeriod must contain a dash, and the first two
										// pieces become the effect and expire dates; for example,
										// A-B gives A and B. Without a dash, dates[1] throws and
										// the outer catch reports -6.
										String[] dates = record.validPeriod.split("-");

										String genderCode = "";

										// Either of the two known gender strings maps to code 1 or
										// 2, and anything else, including null, maps to 0.
										if ("男".equals(record.gender)) {
											genderCode = "1";
										} else {
											if ("女".equals(record.gender)) {
												genderCode = "2";
											} else {
												genderCode = "0";
											}
										}

										// 创建加密对象并将数据转成json格式
										RxEncryRequest rxEncryRequest = new RxEncryRequest();

										rxEncryRequest.setAddress(record.address);
										rxEncryRequest.setBirthday(record.birthDate);
										rxEncryRequest.setEffectDate(dates[0]);
										rxEncryRequest.setExpireDate(dates[1]);
										rxEncryRequest.setGender(record.gender);
										rxEncryRequest.setIdNum(record.idNumber);
										rxEncryRequest.setName(record.name);
										rxEncryRequest.setNation(nation_code);

										Gson gson = new Gson();

										String json_encry = gson.toJson(rxEncryRequest);
										Logger.debug("GetIdInfoUtil", json_encry);

										// Only with encryptMode 1 and a non-null photo are the
										// photo and the JSON encrypted, turned into strings and
										// passed to doParseIdData. A null response reports -5 with
										// true and stops. The returned data is hex-decoded,
										// DES-decrypted and stripped of zeros to form
										// helper.photo.
										if (null != record.photoWlt&&helper.encryptMode==1) {
											String photo_encry = Commen
													.byteArrayToString(MyDES
															.trides_crypt(
																	"YOUR_KEY".getBytes(),
																	record.photoWlt));
											String data_encry = Commen
													.byteArrayToString(MyDES
															.trides_crypt(
																	"YOUR_KEY".getBytes(),
																	json_encry.getBytes("UTF-8")));
											IdDataResponse response = helper.doParseIdData(
													photo_encry, data_encry);
											if (null == response) {
												helper.err_tip(
														-5,true);
												return;
											}
											byte[] photo_bytes = Commen
													.cutZeroToByte(MyDES
															.des_decrypt(
																	"YOUR_KEY".getBytes(),
																	Commen.hexstr2byte(response
																			.getData())));
											Logger.debug("GetIdInfoUtil",
													"des_decrypt:" + Commen.byteArrayToString(photo_bytes));
											helper.photo = Commen.byteArrayToString(photo_bytes);
											helper.timestamp = response.getTimestamp();
											helper.contentSign = response.getContentSign();
											helper.photoSign = response.getPhotoSign();
											helper.procId = response.getProcId();
										}
										// When the encrypted exchange is skipped, these fields
										// take whatever photo, timestamp and signature values the
										// helper already holds.
										helper.identityCard.photo = helper.photo;
										helper.identityCard.timestamp = helper.timestamp;
										helper.identityCard.contentSign = helper.contentSign;
										helper.identityCard.photoSign = helper.photoSign;
										helper.identityCard.procId = helper.procId;
										helper.identityCard.genderCode = genderCode;
										helper.identityCard.nationCode = nation_code;
										helper.identityCard.effectDate = dates[0];
										helper.identityCard.expireDate = dates[1];
										helper.identityCard.idType = idType;
										helper.identityCard.photoSignFields = "photo$timestamp";
										helper.identityCard.contentSignFields = "address$birthday$effectDate$expireDate$gender$idNum$name$nation$timestamp";
										// resultState 1 marks success, and the card goes to the
										// handler as message 0. USB mode then closes through
										// colse, and every other mode through closeSocket.
										helper.resultState = 1;
										helper.handler.obtainMessage(0, helper.identityCard).sendToTarget();
										if(helper.getIdMethod==2){
											helper.colse();
										}else{
											helper.closeSocket();
										}
										return;
									} 
							}
								break;
							}
							}
						} else {
							helper.err_tip(-12, false);
							Logger.info("", "平台返回命令非法");
						}
					}
				} catch (Exception e) {
					helper.err_tip(-6, false);
					e.printStackTrace();
				}
	}
}

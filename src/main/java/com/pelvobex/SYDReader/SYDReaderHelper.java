/*
 * Sends framed commands to a card reader and printer device and reads back the replies, over the
 * transport that getIdMethod selects: a classic Bluetooth client, a USB host, a UART link or a BLE
 * device. Most Mini_* methods follow one shape: build a payload, wrap it with FrameEncoder.encode
 * under a two-byte command code, send(), wait in recv() with a timeout, unwrap it with
 * FrameParser.parse, then read a status byte at offset 0 of the payload. readCard drives an
 * asynchronous ID-card read: the DataListener callbacks start worker threads while the caller
 * polls resultState. readCardForU61 reads the card synchronously and can pass the data to a web
 * service through doParseIdData. Printing has two phases: the Mini_printer_* buffer methods queue
 * text, images and a command list, and Pro_PrintStart later replays that queue as device frames.
 * PSAM state such as the last ATR and the decoded card information is cached in the static
 * PsamCache, which all instances share.
 */
package com.pelvobex.SYDReader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.guoguang.jni.JniCall;
import com.pelvobex.Protocol.ApduEncoder;
import com.pelvobex.Protocol.CardResponseParser;
import com.pelvobex.Protocol.FrameEncoder;
import com.pelvobex.Protocol.PrinterBuffer;
import com.pelvobex.Protocol.PrinterStatusParser;
import com.pelvobex.Protocol.Psam_information_cls;
import com.pelvobex.Protocol.ShortCodec;
import com.pelvobex.SYDReader.bean.IdDataResponse;
import com.pelvobex.SYDReader.bean.RxEncryRequest;
import com.pelvobex.SYDReader.hodble.BLEDeviceCallback;
import com.pelvobex.SYDReader.hodble.BleDevice;
import com.pelvobex.codec.PduCodec;
import com.pelvobex.com.DeviceInfo;
import com.pelvobex.mid.apdu.HexUtil;
import com.pelvobex.mid.protocol.IDCardInfo;
import com.pelvobex.mid.protocol.IDCardProc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Acts as the DataListener that readCard and setmUsbHost give to the transports, so incoming data
 * reaches OnRecServerData or OnRecUsbData. Its fields carry the chosen transport, the server
 * settings and the results of the last card read from one call to the next.
 */
public class SYDReaderHelper implements DataListener {

	/**
	 * Reply timeout in milliseconds, used only by Pro_PrintString and Pro_Printbitmap. It is
	 * static, so calling PrinterTimeOut on any instance changes it for all of them.
	 */
	private static int printerTimeoutMs = 15000;

	/**
	 * Endpoints for the SOAP request in doParseIdData, tried primary first. Both are set only
	 * through setParam.
	 */
	private String primaryServerUrl;
	private String backupServerUrl;
	private String serverDeviceId;
	/**
	 * Only the value 1 makes readCardForU61 encrypt the card data and send it to the server.
	 */
	int encryptMode;

	/**
	 * Results of the last successful server exchange in readCardForU61. They are instance fields,
	 * so a later read that skips the server copies whatever an earlier read left here, or null if
	 * no read has set them.
	 */
	String timestamp;
	String photo;
	String contentSign;
	String photoSign;
	String procId;

	ReaderConstants idInfoHolder;
	/**
	 * Static, so getstaticDeviceId returns the value from the most recent getDeviceId call on any
	 * instance.
	 */
	public static String deviceId = "0";
	private DeviceInfo deviceInfo;

	private Context context;
	private String serverHost;
	private int serverPort;
	/**
	 * Set by registerBlueCard. When it is non-null and getIdMethod is 1, readCard first checks the
	 * device name for the U61 path.
	 */
	private String bluetoothAddress;

	/**
	 * send and recv use only the transport that getIdMethod selects, so the other transport fields
	 * may stay null.
	 */
	UsbHost usbHost = null;
	BluetoothClient bluetoothClient = null;
	UartCominicat uartCommunicat = null;
	TcpClient tcpClient;

	/**
	 * Passed to FrameBuilder.buildFrame when readCard and close build command frames. readCard
	 * resets it to FFFF before every attempt.
	 */
	String communicaId = "FFFF";
	/**
	 * Transport selector used by send, recv, readCard and err_tip: 1 is the Bluetooth client, 2
	 * the USB host, 3 UART and 4 the BLE device. Any other value makes send return false and recv
	 * return 0.
	 */
	int getIdMethod = 1;
	/**
	 * Attempts left in readCard. err_tip reports a non-forced error only once this has fallen to
	 * zero or below.
	 */
	private int retryCount = 3;
	FrameParser packetDecoder = new FrameParser();
	public static int sharedFlag = 0;

	public int pendingFlag = 1;
	/**
	 * Created lazily by readCard. close sends the USB closing frame only when this exists, that
	 * is, after readCard has got past the server connection.
	 */
	FrameBuffer frameBuffer = null;

	byte[] imageBuffer = new byte[2048];
	short[] imageLength = new short[1];
	/**
	 * Set to the record's header block by readCardForU61 and returned by getIDCardAllinfo.
	 */
	byte[] idCardAllInfo = null;

	/**
	 * Progress flag that readCard polls while it waits: 0 means waiting, 1 means the read
	 * finished, and any other value ends the wait. It is volatile so that a write from another
	 * thread is seen by the polling loop.
	 */
	volatile int resultState = 0;
	private int errorType = 0;

	int retryLimit = 5;
	Handler handler = null;

	/**
	 * A new object replaces this at the start of each readCard and readCardForU61 call, and
	 * getIdentityCard returns the latest one.
	 */
	IdentityCardZ identityCard;
	BleDevice bleDevice;
	/**
	 * Hex text of the whole response buffer from the final APDU in writeByApdu. It is reset to
	 * empty at the start of every writeByApdu call and read by the SIM helper methods.
	 */
	private String lastApduResponse = "";

	/**
	 * Needs a Context that can supply the telephony service, because getDeviceId runs here and
	 * reads the device identifier.
	 */
	public SYDReaderHelper(Handler handler, Context context) {
		this.context = context;
		this.handler = handler;
		this.bluetoothAddress = null;

		this.getDeviceId();
	}

	/**
	 * Same as the other constructor, but it also fixes the transport method and creates and
	 * initializes the BLE device with the given callback, which getIdMethod 4 relies on.
	 */
	public SYDReaderHelper(Handler handler, Context context, int method,
			BLEDeviceCallback callback) {
		this.context = context;
		this.handler = handler;
		this.bluetoothAddress = null;

		this.getDeviceId();

		getIdMethod = method;

		bleDevice = new BleDevice();
		bleDevice.initialize(context, callback);
	}

	/**
	 * Clears the text buffer, the image buffer and the command list together. Pro_PrintStart reads
	 * the buffers in command-list order, so clearing only some of them would put the next print
	 * job out of step.
	 */
	private void Pro_PrintClrbuf() {
		PrinterBuffer.clearTextBuffer();
		PrinterBuffer.clearImageBuffer();
		PsamCache.printCommands.clear();
	}

	/**
	 * Each notification starts a new thread running a ResponseTask bound to this helper. Nothing
	 * here limits how many of these threads run at once.
	 */
	private void deal_socket_out() {
		new Thread(new ResponseTask(this)).start();
	}

	/**
	 * Same as deal_socket_out, but for USB data and with a ReceiveTask.
	 */
	private void deal_usb_out() {
		new Thread(new ReceiveTask(this)).start();
	}

	/**
	 * Builds a SOAP GetBmp request carrying serverDeviceId, the fixed communicaID FFFF and the two
	 * base64 fields. It returns the parsed reply only when its Result is 0000. Any other result, a
	 * missing Result, or no reply from both URLs gives null.
	 */
	final IdDataResponse doParseIdData(String base64Photo, String base64Info)
			throws UnsupportedEncodingException {
		String xmlRequest = "<SOAP-ENV:Envelope xmlns:ns=\"urn:SmsWBS\"><SOAP-ENV:Body><ns:GetBmp><deviceID>"
				+ this.serverDeviceId
				+ "</deviceID><communicaID>FFFF</communicaID><rule>5</rule><Data>"
				+ base64Photo
				+ "</Data><Data1>"
				+ base64Info
				+ "</Data1></ns:GetBmp></SOAP-ENV:Body></SOAP-ENV:Envelope>";
		// Only a null from HttpUtil.post sends the request on to the backup URL. If the primary
		// replies with an error result, null is returned and the backup is not tried.
		String httpResponse = HttpUtil.post(primaryServerUrl, xmlRequest);
		Logger.debug("sendPost", "==" + httpResponse);

		if (httpResponse != null) {
			IdDataResponse dataResponse = this.getIdImgForXML(
					new ByteArrayInputStream(httpResponse.getBytes("UTF-8")));

			// The constant comes first in the comparison, so a reply with no Result element (a
			// null result) counts as a failure instead of throwing.
			if ("0000".equals(dataResponse.getResult()))
				return dataResponse;
			else
				return null;
		} else {
			Logger.debug("GetIdInfoUtil", "进入预备接口解析");
			httpResponse = HttpUtil.post(backupServerUrl, xmlRequest);
			if (httpResponse != null) {
				IdDataResponse dataResponse = this.getIdImgForXML(
						new ByteArrayInputStream(
								httpResponse.getBytes("UTF-8")));

				if ("0000".equals(dataResponse.getResult()))
					return dataResponse;
				else
					return null;
			} else {
				return null;
			}
		}
	}

	// 向handler发送错误信息并关闭连接
	final void err_tip(int what, boolean force) {
		// A non-forced call reports only once the readCard attempts are used up; a forced call
		// always reports. what is an error code of zero or below, and its negation indexes
		// ConsantHelper.ERROR_NUM and ERROR_DESC. For example, -7 selects entry 7, so the code
		// must fall within both tables.
		if (retryCount <= 0 || force) {
			Message message = this.handler.obtainMessage();
			message.what = what;
			int index = 0 - what;
			message.arg1 = ConsantHelper.ERROR_NUM[index];
			message.obj = ConsantHelper.ERROR_DESC[index];
			this.handler.sendMessage(message);
			resultState = 3;
			// Mode 2 calls colse, whose body is empty, so nothing is closed for USB here. Every
			// other mode closes only the TCP client.
			if (getIdMethod == 2) {
				colse();
			} else {
				closeSocket();
			}
		}
		// Whichever branch ran, resultState ends at -1. Because that is not 0, it also ends
		// readCard's wait loop if the loop is polling.
		resultState = -1;
	}

	/**
	 * Reads the first Result, Desc, Data, Timestamp, ProcId, ContentSign and PhotoSign elements
	 * found anywhere in the document by tag name, regardless of nesting. A missing tag leaves its
	 * field unset. A parse or I/O failure is only printed, so the caller always gets a response
	 * object, which may be empty.
	 */
	private IdDataResponse getIdImgForXML(InputStream inputStream) {
		IdDataResponse dataResponse = new IdDataResponse();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止解析DTD，防止外部实体注入
		try {
			// Rejecting any DOCTYPE stops the parser from loading external entities or DTDs that
			// the server reply names.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// If the parser does not support that feature, entity references are at least left
			// unexpanded.
			factory.setExpandEntityReferences(false);
		}
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(inputStream);

			NodeList result = doc.getElementsByTagName("Result");
			NodeList desc = doc.getElementsByTagName("Desc");
			NodeList data = doc.getElementsByTagName("Data");
			NodeList timestamp = doc.getElementsByTagName("Timestamp");
			NodeList procId = doc.getElementsByTagName("ProcId");
			NodeList contentSign = doc.getElementsByTagName("ContentSign");
			NodeList photoSign = doc.getElementsByTagName("PhotoSign");

			// item(0) returns null for a missing tag, and the null checks below rely on that.
			Node resultNode = result.item(0);
			Node descNode = desc.item(0);
			Node dataNode = data.item(0);
			Node timestampNode = timestamp.item(0);
			Node procIdNode = procId.item(0);
			Node contentSignNode = contentSign.item(0);
			Node photoSignNode = photoSign.item(0);

			if (resultNode != null && resultNode.getNodeType() == Node.ELEMENT_NODE) {
				dataResponse.setResult(resultNode.getTextContent());
			}

			if (descNode != null && descNode.getNodeType() == Node.ELEMENT_NODE) {
				dataResponse.setDesc(descNode.getTextContent());
			}

			if (dataNode != null && dataNode.getNodeType() == Node.ELEMENT_NODE) {
				dataResponse.setData(dataNode.getTextContent());
			}

			if (timestampNode != null && timestampNode.getNodeType() == Node.ELEMENT_NODE) {
				dataResponse.setTimestamp(timestampNode.getTextContent());
			}

			if (procIdNode != null && procIdNode.getNodeType() == Node.ELEMENT_NODE) {
				dataResponse.setProcId(procIdNode.getTextContent());
			}

			if (contentSignNode != null && contentSignNode.getNodeType() == Node.ELEMENT_NODE) {
				dataResponse.setContentSign(contentSignNode.getTextContent());
			}

			if (photoSignNode != null && photoSignNode.getNodeType() == Node.ELEMENT_NODE) {
				dataResponse.setPhotoSign(photoSignNode.getTextContent());
			}

		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return dataResponse;
	}

	/**
	 * Builds a string of decimal digits, each picked with java.util.Random. A length of 3 gives a
	 * string such as 042, and a length of 0 gives an empty string.
	 */
	public static String getRandomStringByLength(int length) {
		String base = "0123456789";
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int number = random.nextInt(base.length());
			sb.append(base.charAt(number));
		}
		return sb.toString();
	}

	public static String getstaticDeviceId() {
		return deviceId;
	}

	/**
	 * Records a new ATR and marks the cached PSAM information as stale, so the next
	 * Mini_psam_information_get_mid call queries the card again. Only the first atrLen bytes are
	 * kept.
	 */
	private void reset(byte atr[], int atrLen) {
		PsamCache.infoCached = false;
		PsamCache.psamAtr = new byte[atrLen];
		System.arraycopy(atr, 0, PsamCache.psamAtr, 0, atrLen);
	}

	/**
	 * Listener callback. The processing happens on a new thread started by deal_socket_out.
	 */
	@Override
	public void OnRecServerData() {
		this.deal_socket_out();
	}

	/**
	 * Listener callback for USB data. The processing happens on a new thread started by
	 * deal_usb_out.
	 */
	@Override
	public void OnRecUsbData() {
		this.deal_usb_out();
	}

	// 计算crc 校验
	public int Mini_calc_crc(byte[] bytSource, int nStartPos, int nSourceLen,
			int crc_data) {
		// Delegates to CrcUtil.calc over nSourceLen bytes starting at nStartPos.
		return CrcUtil.calc(bytSource, nStartPos, nSourceLen, crc_data);
	}

	// mifare one卡寻卡和读取卡号操作
	public int Mini_get_M1CardID_mid(byte[] szCardType, byte[] bytCardID) {
		// Sends 0D 09 with an empty payload. It returns 1 with the card type and ID filled in, or
		// -1 on failure. A reply payload of 00 04 00 04 AA BB CC DD gives the type {04, 00} and
		// copies the four ID bytes AA BB CC DD. szCardType needs two bytes, and bytCardID needs
		// room for the ID length given at offset 3.
		int nret = 0;
		byte buf[] = new byte[1024];
		byte buft[] = new byte[1024];
		int nbuf[] = new int[1];
		byte buf2[] = new byte[1024];
		int nbuf2[] = new int[1];
		byte bytTmp[] = new byte[1024];
		byte bytTmpLen[] = new byte[1];
		String szMsg = null;

		nbuf[0] = FrameEncoder.encode((byte) 0x0d, (byte) 0x09, new byte[256],
				0, buf);
		if (!send(buf, 0, nbuf[0])) {
			szMsg = "send (Mini_get_M1CardID_mid) packet failed!";
			nret = -1;
		} else if (0 == (nbuf[0] = recv(buft, 3000))) {
			szMsg = "recv (Mini_get_M1CardID_mid) reply failed!";
			nret = -1;
		} else if (0 != FrameParser.parse(buft, nbuf[0], buf2, nbuf2)) {
			szMsg = "analyse (Mini_get_M1CardID_mid) packet failed!";
			nret = -1;
		} else {
			byte bytRst;
			if (0 == buf2[0]) {
				bytRst = 0;
				szCardType[0] = buf2[1];
				szCardType[1] = buf2[2];

				bytTmpLen[0] = 0;
				bytTmpLen[0] = buf2[3];

				System.arraycopy(buf2, 4, bytTmp, 0, bytTmpLen[0]);
			} else {
				bytRst = -1;
			}

			if (0 == bytRst) {
				nret = 1;
				if (bytTmpLen[0] > 0) {
					System.arraycopy(bytTmp, 0, bytCardID, 0, bytTmpLen[0]);
				}
			} else {
				nret = -1;
				szMsg = "(Mini_get_M1CardID_mid) failed!";
			}
		}

		if (nret == -1) {
			Logger.debug("", szMsg);
		}
		return nret;
	}

	// 0d 02 命令，读取身份证DN
	public String Mini_get_idcarddn_mid() {
		// Sends 0D 02. On status 0, the ID length is a little-endian 16-bit value in payload bytes
		// 1 and 2, and the ID starts at byte 3. Commen.hax2str turns those bytes into the returned
		// string. A zero length or any failure returns null.
		byte buf[] = new byte[1024];
		byte buft[] = new byte[1024];
		int nbuf[] = new int[1];
		byte buf2[] = new byte[1024];
		int nbuf2[] = new int[1];
		byte bytTmp[] = new byte[1024];
		int bytTmpLen[] = new int[1];
		String szMsg;

		nbuf[0] = FrameEncoder.encode((byte) 0x0d, (byte) 0x02, new byte[256],
				0, buf);
		if (!send(buf, 0, nbuf[0])) {
			szMsg = "send 0D02(Mini_dn_get_mid) packet failed!";
		} else if (0 == (nbuf[0] = recv(buft, 3000))) {
			szMsg = "recv 0D02(Mini_dn_get_mid) reply failed!";
		} else if (0 != FrameParser.parse(buft, nbuf[0], buf2, nbuf2)) {
			szMsg = "analyse 0D02(Mini_dn_get_mid) packet failed!";
		} else {
			if (0 == buf2[0]) {
				bytTmpLen[0] = 0;
				// The low byte is masked to 0..255 before the high byte is added, so the bytes 10
				// 00 give a length of 16.
				bytTmpLen[0] = buf2[1] & 0xFF;
				bytTmpLen[0] |= buf2[2] << 8;
				System.arraycopy(buf2, 3, bytTmp, 0, bytTmpLen[0]);

				if (bytTmpLen[0] > 0) {
					return Commen.hax2str(bytTmp, 0, bytTmpLen[0]);
				} else {
					return null;
				}
			}
			szMsg = "0D02(Mini_dn_get_mid) failed!";
		}

		Logger.debug("", szMsg);
		return null;
	}

	// 获取sim卡的信息 IMSI号码
	public String Mini_get_ismi_mid() {
		// Powers up PSAM slot 0 in mode 2, runs the first APDU sequence and inspects the hex of
		// its final reply. If that reply is empty or starts with eighteen F characters, that
		// eighteen-F string is returned. Otherwise a second sequence runs, the first 18 hex digits
		// of its reply go through HexUtil.swapDigits, and the first three characters are dropped.
		// The slot is powered down on every path, and an empty string means the exchange failed.
		String imsi = "";
		String[] apduList = { "A0A40000023F00", "A0A40000027F20",
				"A0A40000026F07", "A0B0000009" };
		String[] apduList2 = { "A0A40000023F00", "A0A40000027FF0",
				"A0C0000016", "A0A40000026F07", "A0B0000009" };

		byte resp[] = new byte[63];
		char len[] = new char[63];
		int ret;

		int atrLen[] = new int[1];

		// 上电
		ret = Mini_psam_pwrup_mid((byte) 0, (byte) 2, new byte[32], atrLen);
		if (ret != -1) {
			ret = writeByApdu(apduList, resp, len);

			if (ret != -1) {
				if ("".equals(lastApduResponse) || "FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(lastApduResponse.substring(0, 18))) {
					imsi = "FFFFFFFFFFFFFFFFFF";
				} else {
					ret = writeByApdu(apduList2, resp, len);
					if (ret != -1) {
						String szImsi = HexUtil.swapDigits(lastApduResponse, 0, 18);
						Logger.info("Mini_get_ismi_mid", "imsi为：" + szImsi);
						// substring(3) keeps the last 15 of the 18 swapped characters.
						imsi = szImsi.substring(3);
					} else {
						Logger.info("Mini_get_ismi_mid", "imsi操作失败！");
					}
				}
			} else {
				Logger.info("Mini_get_ismi_mid", "imsi操作失败！");
			}
		}

		Mini_psam_pwrdown_mid((byte) 0);
		return imsi;
	}

	// 获取sim卡中的信息 短信中心号码
	public String Mini_get_msgnum_mid() {

		// Follows the same power-up and APDU pattern as Mini_get_ismi_mid, with a single sequence.
		// The number is taken from hex characters 56 to 68 of the final reply after
		// HexUtil.swapDigits and cut to its first 11 characters. An empty string is returned if
		// power-up or any APDU fails.
		String msgnum = "";
		String[] apduList = { "A0A40000023F00", "A0A40000027F10",
				"A0A40000026F42", "A0B2010428" };

		byte resp[] = new byte[63];
		char len[] = new char[63];
		int atrLen[] = new int[1];

		// 上电
		if (Mini_psam_pwrup_mid((byte) 0, (byte) 2, new byte[32], atrLen) != -1
				&& writeByApdu(apduList, resp, len) != -1) {
			msgnum = HexUtil.swapDigits(lastApduResponse, 56, 68)
					.substring(0, 11);
			Logger.info("Mini_get_msgnum_mid", "获取短信中心号码为：" + msgnum);
			Logger.info("Mini_get_msgnum_mid", "获取短信中心号码操作完成！");
		}

		Mini_psam_pwrdown_mid((byte) 0);
		return msgnum;
	}

	// 获取本机号码
	public String Mini_get_phonenum_mid() {

		// Same as Mini_get_msgnum_mid with a different APDU sequence, reading hex characters 34 to
		// 46 of the reply instead.
		String phonenum = "";
		String[] apduList = { "A0A40000023F00", "A0A40000027F10",
				"A0A40000026F40", "A0B201041C" };

		byte resp[] = new byte[63];
		char len[] = new char[63];
		int atrLen[] = new int[1];

		// 上电
		if (Mini_psam_pwrup_mid((byte) 0, (byte) 2, new byte[32], atrLen) != -1
				&& writeByApdu(apduList, resp, len) != -1) {
			phonenum = HexUtil.swapDigits(lastApduResponse, 34, 46)
					.substring(0, 11);
			Logger.info("Mini_get_phonenum_mid", "获取电话号码:" + phonenum);
			Logger.info("Mini_get_phonenum_mid", "获取电话号码操作完成！");
		}
		Mini_psam_pwrdown_mid((byte) 0);
		return phonenum;
	}

	// 获取升级信息 返回: 0 状态为0, 1 状态非0, -1 失败
	public int Mini_get_update_info_mid(byte bytServerType, byte[] szRespon,
			byte[] szReturnName, byte[] szFileData, short[] sFileDataLen,
			byte[] szCheckFlag, byte[] szCheckLen) {
		// Sends B0 05 with the server type byte and waits up to 15 seconds. It returns 0 when the
		// device's reported state byte is 0, 1 when it is non-zero, and -1 on any send, receive,
		// parse or status failure. All output arrays are filled for both 0 and 1.
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte buft[] = new byte[1024];
		byte buf2[] = new byte[1024];
		int nbuf2[] = new int[1];
		byte bytTmp[] = new byte[1024];
		String szMsg;

		int cnt = 0;
		bytTmp[cnt++] = bytServerType;

		nbuf[0] = FrameEncoder.encode((byte) 0xb0, (byte) 0x05, bytTmp, cnt,
				buf);
		if (!send(buf, 0, nbuf[0])) {
			szMsg = "send B005(Mini_psam_id_get_mid) packet failed!";
		} else if (0 == (nbuf[0] = recv(buft, 15 * 1000))) {
			szMsg = "recv B005(Mini_psam_id_get_mid) reply failed!";
		} else if (0 != FrameParser.parse(buft, nbuf[0], buf2, nbuf2)) {
			szMsg = "analyse B005(Mini_get_update_info_mid) packet failed!";
		} else {
			cnt = nbuf2[0];

			szRespon[0] = 0;
			byte bytType[] = new byte[1];
			// The reply is accepted only if its status is 0 and the declared length in bytes 1 and
			// 2 does not exceed the payload length nbuf2.
			if (0 == buf2[0] && ((buf2[1] & 0xFF) | (buf2[2] << 8)) <= cnt) {
				// From offset 3 the layout is: type, state, returned name, a 16-bit little-endian
				// file length, the file data, one check-length byte, then the check bytes. With a
				// file length of 16, the data fills offsets 8 to 23, the check length is at 24 and
				// the check bytes start at 25.
				int pos = 3;
				bytType[0] = buf2[pos++];
				szRespon[0] = buf2[pos++]; // 记录状态
				szReturnName[0] = buf2[pos++];

				// 升级文件的长度
				sFileDataLen[0] = (short) (buf2[pos++] & 0xFF);
				sFileDataLen[0] |= buf2[pos++] << 8;
				System.arraycopy(buf2, pos, szFileData, 0, sFileDataLen[0]);
				pos += sFileDataLen[0];

				// 升级的校验长度
				byte checkLen = buf2[pos];
				System.arraycopy(buf2, pos + 1, szCheckFlag, 0, checkLen);
				szCheckLen[0] = checkLen;
				if (0 == szRespon[0]) {
					return 0;
				}
				return 1;
			}
			szMsg = "B005(Mini_get_update_info_mid) failed!";
		}

		Logger.debug("", szMsg);
		return -1;
	}

	// 握手
	public int Mini_handshake_mid() {
		// Sends 00 01 with the single payload byte 0x53 and allows 10 seconds for the reply. It
		// returns 1 only when the status byte is 0.
		byte buft[] = new byte[1024];
		byte sndbuf[] = new byte[1024];
		int sndbuflen[] = new int[1];
		byte recbuf[] = new byte[1024];
		int reclen[] = new int[1];
		byte buf[] = new byte[256];
		int cnt = 0;
		String szMsg;

		buf[cnt++] = 0x53;

		sndbuflen[0] = FrameEncoder.encode((byte) 0x00, (byte) 0x01, buf,
				cnt, sndbuf);
		if (!send(sndbuf, 0, sndbuflen[0])) {
			szMsg = "send 0001(Mini_handshake_mid) packet failed!";
		} else if (0 == (sndbuflen[0] = recv(buft, 10 * 1000))) {
			szMsg = "recv 0001(Mini_handshake_mid) reply failed!";
		} else if (0 != FrameParser.parse(buft, sndbuflen[0], recbuf, reclen)) {
			szMsg = "analyse 0001(Mini_handshake_mid) packet failed!";
		} else {
			if (0 == recbuf[0]) {
				return 1;
			}
			szMsg = "0001(Mini_handshake_mid) failed!";
		}

		Logger.debug("", szMsg);
		return -1;
	}

	// APDU数据传输
	public int Mini_iccard_apdu_mid(byte[] bytdata, int nAPDUlen,
			byte[] szRespon, int[] nRLen) {

		// Wraps the APDU as a 16-bit little-endian length followed by the APDU bytes and sends it
		// as 0D 06. On success, the whole parsed payload, status byte included, is copied to
		// szRespon and its length to nRLen. The receive buffers are sized from szRespon.length, so
		// that array also limits how large a reply can be read.
		int len = 0;
		byte buft[] = new byte[1024];
		byte buf[] = new byte[szRespon.length];
		int nbuf[] = new int[1];
		byte buf2[] = new byte[szRespon.length];
		int nbuf2[] = new int[1];
		String szMsg;

		Logger.debug("0D06", "0D06(Mini_iccard_apdu_mid) packet in");

		byte bytTmp[] = new byte[256];
		int nTmpLen[] = new int[1];

		// A 5-byte APDU gives the payload 05 00 followed by the 5 bytes, 7 bytes in all. bytTmp
		// holds 256 bytes, so nAPDUlen can be at most 254.
		bytTmp[nTmpLen[0]++] = (byte) (nAPDUlen >> 0);
		bytTmp[nTmpLen[0]++] = (byte) (nAPDUlen >> 8);
		System.arraycopy(bytdata, 0, bytTmp, nTmpLen[0], nAPDUlen);

		nTmpLen[0] += nAPDUlen;

		nbuf[0] = FrameEncoder.encode((byte) 0x0d, (byte) 0x06, bytTmp,
				nTmpLen[0], buft);
		if (!send(buft, 0, nbuf[0])) {
			szMsg = "send 0D06(Mini_iccard_apdu_mid) packet failed!";
		} else if (0 == (len = recv(buf, 15 * 1000))) {
			szMsg = "recv 0D06(Mini_iccard_apdu_mid) reply failed!";
		} else if (0 != FrameParser.parse(buf, len, buf2, nbuf2)) {
			szMsg = "analyse 0D06(Mini_iccard_apdu_mid) packet failed!";
		} else {
			Logger.debug("Pro_0D06_Unpack", BleDevice.byteArrayToString(buf2) + "===" + nbuf2[0]);
			nRLen[0] = nbuf2[0];
			System.arraycopy(buf2, 0, szRespon, 0, nRLen[0]);
			return 1;
		}

		Logger.debug("0D06", szMsg);
		return -1;
	}

	// 卡下电操作
	public int Mini_iccard_pwroff_mid(byte[] szRespon, int[] nRLen) {
		// Sends 0D 07. A null szRespon or nRLen is replaced by a local array, so callers may pass
		// null when they do not need the reply. Reply statuses 0 and 1 both count as success: the
		// full payload is copied and its first byte, which is that status, is returned. Success
		// therefore yields 0 or 1, and failure yields -1.
		byte buft[] = new byte[1024];
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte buf2[] = new byte[1024];
		int nbuf2[] = new int[1];
		byte bytRst;
		String szMsg;

		if (nRLen != null) {
			nRLen[0] = 0;
		} else {
			nRLen = new int[1];
		}

		if (szRespon == null) {
			szRespon = new byte[1024];
		}

		nbuf[0] = FrameEncoder.encode((byte) 0x0d, (byte) 0x07, new byte[256], 0,
				buft);
		if (!send(buft, 0, nbuf[0])) {
			szMsg = "send 0D07(Pro_0D07_Unpack) packet failed!";
		} else if (0 == (nbuf[0] = recv(buf, 15000))) {
			szMsg = "recv 0D07(Pro_0D07_Unpack) reply failed!";
		} else if (0 != FrameParser.parse(buf, nbuf[0], buf2, nbuf2)) {
			szMsg = "analyse 0D07(Pro_0D07_Unpack) packet failed!";
		} else {
			bytRst = buf2[0];
			if (0 == bytRst || 1 == bytRst) {
				nRLen[0] = nbuf2[0];
				System.arraycopy(buf2, 0, szRespon, 0, nRLen[0]);
				bytRst = 0;
			}

			if (0 == bytRst) {
				return szRespon[0];
			}
			szMsg = "0D07(Pro_0D07_Unpack) failed!";
		}

		Logger.debug("", szMsg);
		return -1;
	}

	// 卡上电操作
	public int Mini_iccard_pwrup_mid(byte[] szRespon, int[] nRLen) {
		// Handles command 0D 05 the same way Mini_iccard_pwroff_mid handles 0D 07: null outputs
		// are allowed, status 0 or 1 succeeds and is the value returned, and anything else gives
		// -1.
		byte buft[] = new byte[1024];
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte buf2[] = new byte[1024];
		int nbuf2[] = new int[1];
		byte bytRst;
		String szMsg;

		if (nRLen != null) {
			nRLen[0] = 0;
		} else {
			nRLen = new int[1];
		}

		if (szRespon == null) {
			szRespon = new byte[1024];
		}

		nbuf[0] = FrameEncoder.encode((byte) 0x0d, (byte) 0x05, new byte[256], 0,
				buft);
		if (!send(buft, 0, nbuf[0])) {
			szMsg = "send 0050D(Mini_iccard_pwrup_mid) packet failed!";
		} else if (0 == (nbuf[0] = recv(buf, 15000))) {
			szMsg = "recv 0050D(Mini_iccard_pwrup_mid) reply failed!";
		} else if (0 != FrameParser.parse(buf, nbuf[0], buf2, nbuf2)) {
			szMsg = "analyse 0050D(Mini_iccard_pwrup_mid) packet failed!";
		} else {
			bytRst = buf2[0];
			if (0 == bytRst || 1 == bytRst) {
				nRLen[0] = nbuf2[0];
				System.arraycopy(buf2, 0, szRespon, 0, nRLen[0]);
				bytRst = 0;
			}

			if (0 == bytRst) {
				return szRespon[0];
			}
			szMsg = "0050D(Mini_iccard_pwrup_mid) failed!";
		}

		Logger.debug("", szMsg);
		return -1;
	}

	// 读取身份证数据
	public int Mini_idcard_read(short[] sReadLen, byte[] bytdata) {

		// Builds the read command with CardResponseParser.packReadCard, allows 15 seconds for the
		// reply, and lets CardResponseParser.unpackReadCard fill sReadLen and bytdata. It returns
		// 1 only when that unpack returns 0; otherwise it logs and returns -1.
		int nret;
		String szMsg = null;

		byte bytSnd[] = new byte[1024];
		int nsnd[] = new int[1];
		byte bytRcvTmp[] = new byte[2048];
		byte bytRcv[] = new byte[2048];
		int nrcv[] = new int[1];
		int nRcvLen;

		Logger.debug("", "send 0A04(Mini_idcard_read) packet start");
		CardResponseParser.packReadCard(bytSnd, nsnd);
		if (!send(bytSnd, 0, nsnd[0])) {
			szMsg = "send 0A04(Mini_idcard_read) packet failed!";
			nret = -1;
		} else if (0 == (nRcvLen = recv(bytRcvTmp, 15000))) {
			szMsg = "recv 0A04(Mini_idcard_read) reply failed!";
			nret = -1;
		} else if (0 != FrameParser.parse(bytRcvTmp, nRcvLen, bytRcv, nrcv)) {
			szMsg = "analyse 0A04(Mini_idcard_read) packet failed!";
			nret = -1;
		} else if (0 == CardResponseParser.unpackReadCard(bytRcv, nrcv[0],
				sReadLen, bytdata)) {
			nret = 1;
		} else {
			szMsg = "0A04(Mini_idcard_read) failed!";
			nret = -1;
		}

		if (0 > nret) {
			Logger.debug("", szMsg);
		}

		return nret;

	}

	// 读取身份证数据，并把照片解码为位图写入 szbmp
	public int Mini_idcard_read(short sReadLen[], byte bytData[], byte[] szbmp) {
		// Performs the same read, then parses the card with IDCardProc to get the picture data and
		// converts that data through JniCall into a 38862-byte bitmap. Only the first szbmp.length
		// bytes are copied out, so szbmp must not be longer than 38862 bytes. A longer array
		// throws inside the try, and the method returns -1, as it does when the conversion returns
		// anything other than 1.
		String szMsg;
		byte bytSnd[] = new byte[1024];
		int nsnd[] = new int[1];
		byte bytRcvTmp[] = new byte[2048];
		byte bytRcv[] = new byte[2048];
		int nrcv[] = new int[1];
		int nRcvLen;
		IDCardInfo cardInfo = new IDCardInfo();
		byte[] szPicData = new byte[1024 * 2];
		int lengths[] = new int[2];
		Logger.debug("", "send 0A04(Mini_idcard_read) packet start");
		CardResponseParser.packReadCard(bytSnd, nsnd);
		if (!send(bytSnd, 0, nsnd[0])) {
			szMsg = "send 0A04(Mini_idcard_read) packet failed!";
		} else if (0 == (nRcvLen = recv(bytRcvTmp, 15000))) {
			szMsg = "recv 0A04(Mini_idcard_read) reply failed!";
		} else if (0 != FrameParser.parse(bytRcvTmp, nRcvLen, bytRcv, nrcv)) {
			szMsg = "analyse 0A04(Mini_idcard_read) packet failed!";
		} else if (0 == CardResponseParser.unpackReadCard(bytRcv, nrcv[0],
				sReadLen, bytData)) {
			new IDCardProc().Parse_card_info(bytData, cardInfo, lengths, szPicData);
			try {
				byte[] bmp = new byte[38862];
				if (JniCall.Huaxu_Wlt2Bmp(szPicData, bmp, 708) == 1) {
					for (int i = 0; i < szbmp.length; i++) {
						szbmp[i] = bmp[i];
					}
					return 1;
				} else {
					return -1;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}

		} else {
			szMsg = "0A04(Mini_idcard_read) failed!";
		}

		Logger.debug("", szMsg);
		return -1;

	}

	/********
	 * 
	 * 打印机的操作
	 * 
	 *******/

	// 打印机上电灯
	public int Mini_printer_MoneyLed(byte bytOpen) {
		// Sends 02 03 with the single byte bytOpen. Unlike most commands here, it returns 0 rather
		// than 1 on success, and -1 on failure.
		byte buft[] = new byte[1024];
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte buf2[] = new byte[1024];
		int nbuf2[] = new int[1];
		byte bytTmp[] = new byte[256];
		int nTmpLen[] = new int[1];
		String szMsg;

		bytTmp[nTmpLen[0]++] = bytOpen;

		nbuf[0] = FrameEncoder.encode((byte) 0x02, (byte) 0x03, bytTmp,
				nTmpLen[0], buft);

		if (!send(buft, 0, nbuf[0])) {
			szMsg = "send 0203(get_DeviceVersion) packet failed!";
		} else if (0 == (nbuf[0] = recv(buf, 15000))) {
			szMsg = "recv 0203(get_DeviceVersion) reply failed!";
		} else if (0 != FrameParser.parse(buf, nbuf[0], buf2, nbuf2)) {
			szMsg = "analyse 0203(get_DeviceVersion) packet failed!";
		} else {
			if (0 == buf2[0]) {
				return 0;
			}
			szMsg = "0203(get_DeviceVersion) failed!";
		}

		Logger.debug("", szMsg);
		return -1;
	}

	// 打印机是否需要降温
	public int Mini_printer_TempDet(int[] nStatus) {
		// Sends 06 09. With a non-empty reply, status 1 sets nStatus to 0 and status 0 sets it
		// from payload byte 1, and both return 1 (status 1 is returned as itself). Any other
		// status is returned as its value. An empty payload gives 111, and a transport failure
		// gives -1.
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte buf2[] = new byte[1024];
		byte buf2t[] = new byte[1024];
		int nbuf2[] = new int[1];
		byte bytRst;
		String szMsg;

		nbuf[0] = FrameEncoder.encode((byte) 0x06, (byte) 0x09, new byte[256],
				0, buf);
		if (!send(buf, 0, nbuf[0])) {
			szMsg = "send 0609(print tempdet) packet failed!";
		} else if (0 == (nbuf[0] = recv(buf2t, 15000))) {
			szMsg = "recv 0609(print tempdet) reply failed!";
		} else if (0 != FrameParser.parse(buf2t, nbuf[0], buf2, nbuf2)) {
			szMsg = "analyse 0609(print tempdet) packet failed!";
		} else {
			if (nbuf2[0] > 0) {
				nStatus[0] = (1 == buf2[0]) ? 0 : buf2[1];
				bytRst = buf2[0];
			} else {
				bytRst = 111;
			}
			if (0 != bytRst) {
				Logger.debug("GetIdInfoUtil", "0609(print tempdet) res=" + bytRst);
				return bytRst;
			}
			return 1;
		}

		Logger.debug("GetIdInfoUtil", szMsg);
		return -1;
	}

	// 将图片的数据写入打印缓冲区
	public int Mini_printer_bmp_print(short nWid, short nHeig,
			byte[] szValue, byte szLocation, byte szTopSpace,
			byte szBottomSpace) {
		// Queues one image: width and height as 16-bit little-endian values, then location, top
		// space and bottom space, then nWid*nHeig/8 bitmap bytes, and appends command 2 for
		// Pro_PrintStart. A 384 by 200 image needs 9600 data bytes plus the 7 header bytes. The
		// call returns -1 without writing anything unless more than 9607 bytes are free.
		int nlen = nWid * nHeig / 8;
		if (PrinterBuffer.imageFreeSpace() <= (nlen + 3 + 2 + 1 + 1)) {
			return -1;
		}

		Logger.verbose("GetIdInfoUtil", "put image data...");

		PrinterBuffer.putImage((byte) (nWid >> 0));
		PrinterBuffer.putImage((byte) (nWid >> 8));

		PrinterBuffer.putImage((byte) (nHeig >> 0));
		PrinterBuffer.putImage((byte) (nHeig >> 8));

		PrinterBuffer.putImage(szLocation);
		PrinterBuffer.putImage(szTopSpace);
		PrinterBuffer.putImage(szBottomSpace);

		for (int t = 0; t < nlen; t++) {
			PrinterBuffer.putImage(szValue[t]);
		}

		PsamCache.printCommands.add("2");

		Logger.verbose("GetIdInfoUtil", "put image data ok!");
		return 0;
	}

	// 打印机浓度
	public int Mini_printer_density_set(byte bytVal) {
		// Sends 06 05 with one density byte. A non-zero result from
		// PrinterStatusParser.parseDensityResult is returned unchanged, otherwise 1; a transport
		// failure gives -1.
		byte buft[] = new byte[1024];
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte buf2[] = new byte[1024];
		int nbuf2[] = new int[1];
		byte bytTmp[] = new byte[256];
		int nTmpLen[] = new int[1];
		String szMsg;

		bytTmp[nTmpLen[0]++] = bytVal;

		nbuf[0] = FrameEncoder.encode((byte) 0x06, (byte) 0x05, bytTmp,
				nTmpLen[0], buft);
		if (!send(buft, 0, nbuf[0])) {
			szMsg = "send 0605(print density) packet failed!";
		} else if (0 == (nbuf[0] = recv(buf, 15000))) {
			szMsg = "recv 0605(print density) reply failed!";
		} else if (0 != FrameParser.parse(buf, nbuf[0], buf2, nbuf2)) {
			szMsg = "analyse 0605(print density) packet failed!";
		} else {
			int nResult = PrinterStatusParser.parseDensityResult(buf2);
			if (0 != nResult) {
				Logger.debug("GetIdInfoUtil", "0605(print density) res=" + nResult);
				return nResult;
			}
			return 1;
		}

		Logger.debug("GetIdInfoUtil", szMsg);
		return -1;
	}

	// 将字符送到打印机的缓冲区
	// bytType = 0 写入换行, bytType = 1 写入文字
	public int Mini_printer_font_print(byte bytType, byte[] szValue) {
		// Queues text between two 18 bytes, which Pro_PrintStart uses as delimiters. Type 0 queues
		// 18, 13, 18, a string holding only byte 13, and type 1 queues the bytes of szValue. A
		// call that returns 1 appends command 1. A full buffer during type 1 returns -1 after some
		// bytes are already queued.
		switch (bytType) {
		case 0x00:
			PrinterBuffer.putText((byte) 18);
			PrinterBuffer.putText((byte) 13);
			PrinterBuffer.putText((byte) 18);
			break;

		case 0x01:
			int nlen = szValue.length;

			PrinterBuffer.putText((byte) 18);

			for (int i = 0; i < nlen; i++) {
				if (!PrinterBuffer.putText(szValue[i])) {
					Logger.debug("GetIdInfoUtil",
							"printer buffer overflow...");
					return -1;
				}
			}

			PrinterBuffer.putText((byte) 18);
			break;
		}

		// 打印字符串
		PsamCache.printCommands.add("1");

		return 1;
	}

	// 打印机速度宽度等设置
	public int Mini_printer_parameter_set(byte[] bytValue) {
		// Only bytValue[3] is used: it is queued as the print width between two 17 bytes, and
		// command 0 is appended. Pro_PrintStart checks for that leading 17 (0x11). The method
		// always returns 0.
		int nRet;

		// 写入宽度
		PrinterBuffer.putText((byte) 17);
		byte widths = bytValue[3];
		PrinterBuffer.putText(widths);
		PrinterBuffer.putText((byte) 17);

		nRet = 0;

		PsamCache.printCommands.add("0");

		return nRet;
	}

	// 打印机打印操作(打印图片、字符串等信息)
	public int Mini_printer_start() {
		return Pro_PrintStart();
	}

	// 获取打印机的状态
	public int Mini_printer_status_get() {
		// Sends 06 01 and returns the value from PrinterStatusParser.parseStatus as it is, or -1
		// if the exchange fails.
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte buf2[] = new byte[1024];
		byte buf2t[] = new byte[1024];
		int nbuf2[] = new int[1];
		String szMsg;

		nbuf[0] = FrameEncoder.encode((byte) 0x06, (byte) 0x01, new byte[256], 0,
				buf);
		if (!send(buf, 0, nbuf[0])) {
			szMsg = "send 0601(printer status) packet failed!";
		} else if (0 == (nbuf[0] = recv(buf2t, 15000))) {
			szMsg = "recv 0601(printer status) reply failed!";
		} else if (0 != FrameParser.parse(buf2t, nbuf[0], buf2, nbuf2)) {
			szMsg = "analyse 0601(printer status) packet failed!";
		} else {
			int nret = PrinterStatusParser.parseStatus(buf2);
			Logger.debug("GetIdInfoUtil", "0601(printer status) res=" + nret);
			return nret;
		}

		Logger.debug("GetIdInfoUtil", szMsg);
		return -1;
	}

	// 打印机清空动作(清空printerbuffer中的动作)
	public int Mini_printer_stop() {
		// Only discards the queued job locally; no command is sent to the printer.
		Pro_PrintClrbuf();

		return 1;
	}

	/*
	 * psam卡中APDU指令数据传输(0316)<br> 返 回:<br> 1 成功<br> -1 失败<br>
	 */
	public int Mini_psam_apdu_arr_mid(byte[] bytSendData, char nSendLen,
			byte bytSlot, byte[] szRecv, char[] pRecvLen) {
		// Same as Mini_psam_apdu_mid, but sent under command 03 16. ApduEncoder.packApdu builds
		// the slot-tagged payload in a 256-byte buffer. PrinterStatusParser.parseApduResponse must
		// return 0 for the reply to count, and the response length is narrowed to char for
		// pRecvLen.
		byte buft[] = new byte[1024];
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte buf2[] = new byte[1024];
		int nbuf2[] = new int[1];
		byte bytTmp[] = new byte[256];
		String szMsg;

		Logger.debug("0316", " 0316(Mini_psam_apdu_mid) packet in");

		// 打包APDU数据
		int[] nPackLen = new int[1];
		ApduEncoder.packApdu(bytSlot, bytSendData, nSendLen,
				bytTmp, nPackLen);

		nbuf[0] = FrameEncoder.encode((byte) 0x03, (byte) 0x16, bytTmp,
				nPackLen[0], buft);
		if (!send(buft, 0, nbuf[0])) {
			szMsg = "send 0316(Mini_psam_apdu_mid) packet failed!";
		} else if (0 == (nbuf[0] = recv(buf, 15000))) {
			szMsg = "recv 0316(Mini_psam_apdu_mid) reply failed!";
		} else if (0 != FrameParser.parse(buf, nbuf[0], buf2, nbuf2)) {
			szMsg = "analyse 0316(Mini_psam_apdu_mid) packet failed!";
		} else {
			// 分析结构内容;
			int[] pRespLen = new int[1];
			if (0 == PrinterStatusParser.parseApduResponse(buf2, szRecv, pRespLen)) {
				pRecvLen[0] = (char) pRespLen[0];
				return 1;
			}
			szMsg = "0316(Mini_psam_apdu_mid) failed!";
		}
		Logger.debug("", szMsg);
		return -1;
	}

	/*
	 * 功 能: psam卡中APDU指令数据传输(0304) bytSendData 要传输的APDU数据 nSendLen 要传输的APDU数据长度
	 * bytSlot 卡槽号 szRecv 返回的数据 pRecvLen 返回数据的长度 返 回: 1 正常 -1 异常
	 */
	public int Mini_psam_apdu_mid(byte[] bytSendData, char nSendLen,
			byte bytSlot, byte[] szRecv, char[] pRecvLen) {
		// Sends the packed APDU as 03 04. On success, szRecv holds the response extracted by
		// parseApduResponse and pRecvLen its length. writeByApdu relies on the last two bytes of
		// that response being the status word.
		byte buft[] = new byte[1024];
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte buf2[] = new byte[1024];
		int nbuf2[] = new int[1];
		byte bytTmp[] = new byte[256];
		String szMsg;

		Logger.debug("0304", " 0304(Mini_psam_apdu_mid) packet in");

		// 打包APDU数据
		int[] nPackLen = new int[1];
		ApduEncoder.packApdu(bytSlot, bytSendData, nSendLen,
				bytTmp, nPackLen);

		nbuf[0] = FrameEncoder.encode((byte) 0x03, (byte) 0x04, bytTmp,
				nPackLen[0], buft);
		if (!send(buft, 0, nbuf[0])) {
			szMsg = "send 0304(Mini_psam_apdu_mid) packet failed!";
		} else if (0 == (nbuf[0] = recv(buf, 15000))) {
			szMsg = "recv 0304(Mini_psam_apdu_mid) reply failed!";
		} else if (0 != FrameParser.parse(buf, nbuf[0], buf2, nbuf2)) {
			szMsg = "analyse 0304(Mini_psam_apdu_mid) packet failed!";
		} else {
			// 分析结构内容;
			int[] pRespLen = new int[1];
			if (0 == PrinterStatusParser.parseApduResponse(buf2, szRecv, pRespLen)) {
				pRecvLen[0] = (char) pRespLen[0];
				return 1;
			}
			szMsg = "0304(Mini_psam_apdu_mid) failed!";
		}
		Logger.debug("", szMsg);

		return -1;
	}

	/*
	 * 功 能:对数据进行des加密<br> 参 数:<br> bytIn 要进行加密的数据<br> nInSize 输入数据长度<br> mode
	 * 加密模式<br> bytKey 密钥<br> type 填充字<br> bytOut 数据输出<br> 返 回:<br> -1 失败<br> 1
	 * 成功<br>
	 */
	public int Mini_psam_des_encrypt_mid(byte[] bytIn, byte nInSize,
			byte mode, byte[] bytKey, byte type, byte[] bytOut) {
		// The payload is: mode, a 16-bit little-endian count sz = nInSize + 11, the key bytes, the
		// type byte, a 16-bit little-endian input length, then the input. With an 8-byte key and 8
		// bytes of input, sz is 19, which matches the bytes that follow it, and the payload is 22
		// bytes. On status 0, the reply's length (bytes 1 and 2, decoded by ShortCodec) of output
		// is copied from offset 3 into bytOut; a zero length copies nothing and still returns 1.
		int nret;
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte rvbuf[] = new byte[1024];
		byte rvbuft[] = new byte[1024];
		int rvlenp[] = new int[1];
		String szMsg;

		byte cmdBuf[] = new byte[256];
		int cmdLenP[] = new int[1];

		cmdBuf[cmdLenP[0]++] = mode;
		int sz = nInSize + 8 + 3;
		cmdBuf[cmdLenP[0]++] = (byte) (sz >> 0);
		cmdBuf[cmdLenP[0]++] = (byte) (sz >> 8);

		System.arraycopy(bytKey, 0, cmdBuf, cmdLenP[0], bytKey.length);
		cmdLenP[0] += bytKey.length;
		cmdBuf[cmdLenP[0]++] = type;

		cmdBuf[cmdLenP[0]++] = (byte) (nInSize >> 0);
		cmdBuf[cmdLenP[0]++] = (byte) (nInSize >> 8);

		System.arraycopy(bytIn, 0, cmdBuf, cmdLenP[0], nInSize);
		cmdLenP[0] += nInSize;

		nbuf[0] = FrameEncoder.encode((byte) 0x03, (byte) 0x06, cmdBuf,
				cmdLenP[0], buf);
		if (!send(buf, 0, nbuf[0])) {
			szMsg = "send 0306(Mini_psam_id_get_mid) packet failed!";
			Logger.debug("", szMsg);
			return -1;
		}

		if (0 == (nbuf[0] = recv(rvbuft, 15000))) {
			szMsg = "recv 0306(Mini_psam_id_get_mid) reply failed!";
			Logger.debug("", szMsg);
			return -1;
		}

		if (0 != FrameParser.parse(rvbuft, nbuf[0], rvbuf, rvlenp)) {
			szMsg = "analyse 0306(Mini_psam_des_encrypt_mid) packet failed!";
			Logger.debug("", szMsg);
			return -1;
		}

		byte res;
		int retLen[] = new int[1];
		res = rvbuf[0];
		if (0 == res) {
			byte retLenBuf[] = { rvbuf[1], rvbuf[2] };
			retLen[0] = (short) ShortCodec.decode(retLenBuf);
			if (0 != retLen[0]) {
				System.arraycopy(rvbuf, 3, bytOut, 0, retLen[0]);

			}
		}

		if (0 == res) {
			nret = 1;
		} else {
			szMsg = String.format(
					"0306(Mini_psam_des_encrypt_mid) failed, res=0x%02x", Integer.valueOf(res));
			Logger.debug("", szMsg);
			nret = -1;
		}
		return nret;
	}

	/*
	 * 获取psam卡ID(0307)
	 * 
	 * 成功，返回1。 不成功，返回-1。
	 */
	public int Mini_psam_id_get_mid(byte bytSlot, byte[] szOidtag,
			byte[] pOutTag, byte[] os16coppid) {
		// The payload is the slot, the bytes 0x08 and 0x00, then the OID tag. On status 0, 17
		// bytes from offset 3 go to pOutTag and 8 bytes from offset 20 go to os16coppid, so those
		// arrays need at least 17 and 8 bytes.
		int nret;
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte rvbuf[] = new byte[1024];
		byte rvbuft[] = new byte[1024];
		int rvlenp[] = new int[1];
		String szMsg;

		byte cmdBuf[] = new byte[256];
		int cmdLenP[] = new int[1];

		cmdBuf[cmdLenP[0]++] = bytSlot;
		cmdBuf[cmdLenP[0]++] = 0x08;
		cmdBuf[cmdLenP[0]++] = 0x00;

		System.arraycopy(szOidtag, 0, cmdBuf, cmdLenP[0],
				szOidtag.length);
		cmdLenP[0] += szOidtag.length;

		nbuf[0] = FrameEncoder.encode((byte) 0x03, (byte) 0x07, cmdBuf,
				cmdLenP[0], buf);
		if (!send(buf, 0, nbuf[0])) {
			szMsg = "send 0307(Mini_psam_id_get_mid) packet failed!";
			Logger.debug("", szMsg);
			return -1;
		}

		if (0 == (nbuf[0] = recv(rvbuft, 15000))) {
			szMsg = "recv 0307(Mini_psam_id_get_mid) reply failed!";
			Logger.debug("", szMsg);
			return -1;
		}

		if (0 != FrameParser.parse(rvbuft, nbuf[0], rvbuf, rvlenp)) {
			szMsg = "analyse 0307(Mini_psam_id_get_mid) packet failed!";
			Logger.debug("", szMsg);
			return -1;
		}

		byte res;
		res = rvbuf[0];

		if (0 == res) {
			System.arraycopy(rvbuf, 3, pOutTag, 0, 17);
			System.arraycopy(rvbuf, 20, os16coppid, 0, 8);
		}
		if (0 == res) {
			nret = 1;
		} else {
			szMsg = String.format(
					"0307(Mini_psam_id_get_mid) failed, res=0x%02x", Integer.valueOf(res));
			Logger.debug("", szMsg);
			nret = -1;
		}
		return nret;
	}

	/*
	 * 功能 ： 获取PSAM卡通信信息(0305)<br>
	 * PSAM卡未更换且已获取过时直接返回缓存的信息<br>
	 * 返回1:成功<br>
	 */
	public int Mini_psam_information_get_mid(Psam_information_cls appInfo,
			byte bytSlot, byte[] szOid, byte[] szAppOid) {
		// Powers the slot up and straight back down only to read its ATR, and returns the power-up
		// result if it is not 1. The ATR is compared byte by byte with the cached one. A first
		// call, or an ATR that differs in length or content, clears the cache through reset.
		// Command 03 05 is sent and decoded only when the cache is stale; otherwise the cached
		// information is copied into appInfo without any card command.
		int nRet = 0;
		byte atr[] = new byte[64];
		int atrLen[] = new int[1];
		nRet = Mini_psam_pwrup_mid(bytSlot, (byte) 0x02, atr, atrLen);
		Mini_psam_pwrdown_mid(bytSlot);
		if (nRet != 1) {
			return nRet;
		}

		if (PsamCache.psamAtr == null) {
			Logger.debug("", "第一次获取PSAM卡通信参数!");
			reset(atr, atrLen[0]);
		} else {
			boolean isChg = false;
			// 判断PSAM卡是否已更换
			if (PsamCache.psamAtr.length == atrLen[0]) {
				for (int i = 0; i < atrLen[0]; i++) {
					if (PsamCache.psamAtr[i] != atr[i]) {
						isChg = true;
						break;
					}
				}
			} else {
				isChg = true;
			}

			if (isChg) {
				Logger.debug("", "PSAM卡被更换!");
				reset(atr, atrLen[0]);
			}
		}

		if (!PsamCache.infoCached) {
			byte stData[] = new byte[256];
			int stDataLenP[] = new int[1];

			// The payload is the slot, the bytes 0x10 and 0x00, the OID, then the application OID.
			stData[stDataLenP[0]++] = bytSlot;
			stData[stDataLenP[0]++] = 0x10;
			stData[stDataLenP[0]++] = 0x00;

			System.arraycopy(szOid, 0, stData, stDataLenP[0], szOid.length);
			stDataLenP[0] += szOid.length;

			System.arraycopy(szAppOid, 0, stData, stDataLenP[0],
					szAppOid.length);
			stDataLenP[0] += szAppOid.length;

			String szMsg;

			int nRecvLen;
			byte buf[] = new byte[1024];
			int nbuf[] = new int[1];
			byte rvbuf[] = new byte[1024];
			byte rvbuft[] = new byte[1024];
			int rvlenp[] = new int[1];

			nbuf[0] = FrameEncoder.encode((byte) 0x03, (byte) 0x05, stData,
					stDataLenP[0], buf);
			if (!send(buf, 0, nbuf[0])) {
				szMsg = "send 0305(Mini_psam_id_get_mid) packet failed!";
			} else if (0 == (nRecvLen = recv(rvbuft, 15000))) {
				szMsg = "recv 0305(Mini_psam_id_get_mid) reply failed!";
			} else if (0 != FrameParser.parse(rvbuft, nRecvLen, rvbuf, rvlenp)) {
				szMsg = "analyse 0305(Mini_psam_information_get_mid) packet failed!";
			} else {
				byte res;
				res = rvbuf[0];
				// The fields are fixed-size and packed from offset 3. They are: type, two 21-byte
				// phone numbers, a 31-byte APN, user and password, and two 21-byte SMSC numbers.
				// Four blocks follow, each a 4-byte IP address and two 16-bit ports, then a
				// 21-byte binding number at 213. A successful reply is therefore at least 234
				// bytes long.
				if (0 == res) {
					appInfo.type = rvbuf[3];
					System.arraycopy(rvbuf, 4, appInfo.FSK_tel, 0, 21);
					System.arraycopy(rvbuf, 25, appInfo.FSK_tel_bak, 0, 21);
					System.arraycopy(rvbuf, 46, appInfo.apn, 0, 31);
					System.arraycopy(rvbuf, 77, appInfo.user, 0, 31);
					System.arraycopy(rvbuf, 108, appInfo.password, 0, 31);
					System.arraycopy(rvbuf, 139, appInfo.SMSC, 0, 21);
					System.arraycopy(rvbuf, 160, appInfo.SMSC_bak, 0, 21);
					System.arraycopy(rvbuf, 181, appInfo.master_ip, 0, 4);

					appInfo.master_sendport = (short) ShortCodec
							.decode(new byte[] { rvbuf[185], rvbuf[186] });
					appInfo.master_recvport = (short) ShortCodec
							.decode(new byte[] { rvbuf[187], rvbuf[188] });
					System.arraycopy(rvbuf, 189, appInfo.master_ip_bak, 0, 4);

					appInfo.master_sendport_bak = (short) ShortCodec
							.decode(new byte[] { rvbuf[193], rvbuf[194] });
					appInfo.master_recvport_bak = (short) ShortCodec
							.decode(new byte[] { rvbuf[195], rvbuf[196] });
					System.arraycopy(rvbuf, 197, appInfo.upgrade_ip, 0, 4);

					appInfo.upgrade_sendport = (short) ShortCodec
							.decode(new byte[] { rvbuf[201], rvbuf[202] });
					appInfo.upgrade_recvport = (short) ShortCodec
							.decode(new byte[] { rvbuf[203], rvbuf[204] });
					System.arraycopy(rvbuf, 205, appInfo.upgrade_ipbak, 0, 4);

					appInfo.upgrade_sendport_bak = (short) ShortCodec
							.decode(new byte[] { rvbuf[209], rvbuf[210] });
					appInfo.upgrade_recvport_bak = (short) ShortCodec
							.decode(new byte[] { rvbuf[211], rvbuf[212] });

					System.arraycopy(rvbuf, 213, appInfo.binding_no, 0, 21);

					// Only a complete decode fills the cache and sets infoCached, so a failed
					// exchange is tried again on the next call.
					PsamCache.copyInfo(appInfo, PsamCache.psamInfo);
					PsamCache.infoCached = true;
					return 1;
				}
				szMsg = String
						.format("0305(Mini_psam_information_get_mid) failed, res=0x%02x",
								Integer.valueOf(res));
			}

			Logger.debug("", szMsg);
			return -1;
		} else {
			PsamCache.copyInfo(PsamCache.psamInfo, appInfo);
		}

		return 1;
	}

	/*
	 * 功 能：<br> PSAM脱机密码修改功能<br> 参 数：<br> szPsw 原密码<br> bytPswLen 原密码的长度<br>
	 * bytNewPsw 新密码<br> nNewPswLen 新密码长度<br> szTimes 允许剩余次数<br> bytSlot 卡槽号<br>
	 * rand8b 随机数<br> 返 回：<br> 1 成功<br> 其它 失败<br>
	 */
	public int Mini_psam_poweron_password_modify_mid(byte[] szPsw, byte bytPswLen,
			byte[] bytNewPsw, byte nNewPswLen, byte[] szTimes, byte bytSlot,
			byte[] rand8b) {
		// The payload is the slot, a 16-bit little-endian count nLen, the random bytes, the old
		// password preceded by its length byte, then the new password the same way. nLen = old + 9
		// + 1 + new matches the bytes after it when rand8b is 8 bytes: old 6 and new 6 give 22 = 8
		// + 1 + 6 + 1 + 6. The method returns 1 on success, -1 for device status 1 or any
		// transport failure, and otherwise the device status.
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte rvbuf[] = new byte[1024];
		byte rvbuft[] = new byte[1024];
		int rvlenp[] = new int[1];
		String szMsg;

		byte cmdBuf[] = new byte[256];
		int cmdLenP[] = new int[1];

		cmdBuf[cmdLenP[0]++] = bytSlot;

		int nLen = bytPswLen + 9 + 1 + nNewPswLen;
		cmdBuf[cmdLenP[0]++] = (byte) (nLen >> 0);
		cmdBuf[cmdLenP[0]++] = (byte) (nLen >> 8);

		System.arraycopy(rand8b, 0, cmdBuf, cmdLenP[0], rand8b.length);
		cmdLenP[0] += rand8b.length;

		cmdBuf[cmdLenP[0]++] = bytPswLen;
		System.arraycopy(szPsw, 0, cmdBuf, cmdLenP[0], bytPswLen);
		cmdLenP[0] += bytPswLen;

		cmdBuf[cmdLenP[0]++] = nNewPswLen;
		System.arraycopy(bytNewPsw, 0, cmdBuf, cmdLenP[0], nNewPswLen);
		cmdLenP[0] += nNewPswLen;

		nbuf[0] = FrameEncoder.encode((byte) 0x03, (byte) 0x08, cmdBuf,
				cmdLenP[0], buf);
		if (!send(buf, 0, nbuf[0])) {
			szMsg = "send 0308(Mini_psam_id_get_mid) packet failed!";
		} else if (0 == (nbuf[0] = recv(rvbuft, 15000))) {
			szMsg = "recv 0308(Mini_psam_id_get_mid) reply failed!";
		} else if (0 != FrameParser.parse(rvbuft, nbuf[0], rvbuf, rvlenp)) {
			szMsg = "analyse 0308(Mini_psam_poweron_password_modify_mid) packet failed!";
		} else {
			byte res = rvbuf[0];

			// On a refusal, if the reply carries data (a non-zero length in bytes 1 and 2), its
			// first byte is the remaining try count and is written to szTimes[0].
			if (0 != res) {
				// 返回相关的次数
				byte retLenBuf[] = new byte[] { rvbuf[1], rvbuf[2] };
				if (0 != ShortCodec.decode(retLenBuf)) {
					szTimes[0] = rvbuf[3];
				}

				if (1 == res) {
					res = -1;
				}
			}

			if (0 != res) {
				Logger.debug("", String
						.format("0308(Mini_psam_poweron_password_modify_mid) failed, res=0x%02x",
								Integer.valueOf(res)));
				return res;
			}
			return 1;
		}

		Logger.debug("", szMsg);
		return -1;
	}

	/*
	 * 功 能：<br> PSAM脱机密码校验功能<br> 参 数：<br> szPswData 脱机密码<br> bytPswDataLen 脱机密码长度<br>
	 * szTimes 允许剩余次数<br> bytSlot 卡槽号<br> rand8b 随机数<br> 返 回：<br> 1 成功<br> 其它 失败<br>
	 */
	public int Mini_psam_poweron_password_vef_mid(byte[] szPswData,
			byte bytPswDataLen, byte[] szTimes, byte bytSlot, byte[] rand8b) {

		// The payload is the slot, nLen = password length + 9 (8 random bytes plus the length byte
		// when rand8b is 8 bytes), the random bytes, the length byte and the password. On status
		// 0, the service details are copied into the shared PsamCache.psamInfo from fixed offsets
		// 3 through 654, and 1 is returned. Status 1 or a transport failure returns -1, and other
		// statuses are returned as they are. szTimes gets the remaining tries when the reply
		// carries them.
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte rvbuf[] = new byte[1024];
		byte rvbuft[] = new byte[1024];
		int rvlenp[] = new int[1];
		String szMsg;

		byte cmdBuf[] = new byte[256];
		int cmdLenP[] = new int[1];

		cmdBuf[cmdLenP[0]++] = bytSlot;

		int nLen = bytPswDataLen + 9;

		cmdBuf[cmdLenP[0]++] = (byte) (nLen >> 0);
		cmdBuf[cmdLenP[0]++] = (byte) (nLen >> 8);

		System.arraycopy(rand8b, 0, cmdBuf, cmdLenP[0], rand8b.length);
		cmdLenP[0] += rand8b.length;

		cmdBuf[cmdLenP[0]++] = bytPswDataLen;

		System.arraycopy(szPswData, 0, cmdBuf, cmdLenP[0], bytPswDataLen);
		cmdLenP[0] += bytPswDataLen;

		nbuf[0] = FrameEncoder.encode((byte) 0x03, (byte) 0x09, cmdBuf,
				cmdLenP[0], buf);
		boolean bSend = send(buf, 0, nbuf[0]);
		byte res = -1;
		if (!bSend) {
			szMsg = "send 0309(Mini_psam_id_get_mid) packet failed!";
		} else if (0 == (nbuf[0] = recv(rvbuft, 15000))) {
			szMsg = "recv 0309(Mini_psam_id_get_mid) reply failed!";
		} else if (0 != FrameParser.parse(rvbuft, nbuf[0], rvbuf, rvlenp)) {
			szMsg = "analyse 0309(Mini_psam_poweron_password_vef_mid) packet failed!";
		} else {
			Psam_information_cls psamInfo = PsamCache.psamInfo;
			byte bytState = rvbuf[0];

			if (0 != bytState) {
				// 返回相关的次数
				byte retLenBuf[] = new byte[] { rvbuf[1], rvbuf[2] };
				if (0 != ShortCodec.decode(retLenBuf)) {
					szTimes[0] = rvbuf[3];
					Log.e("", "密码错误, 剩余可试次数为" + szTimes[0]);
				}
				if (1 != bytState) {
					res = bytState;
				}
			} else {
				System.arraycopy(rvbuf, 3, psamInfo.service_id, 0, 16);
				System.arraycopy(rvbuf, 19, psamInfo.service_addr, 0, 256);
				System.arraycopy(rvbuf, 275, psamInfo.agent_name, 0, 31);
				System.arraycopy(rvbuf, 306, psamInfo.service_name, 0, 51);
				System.arraycopy(rvbuf, 357, psamInfo.service_tel, 0, 21);
				System.arraycopy(rvbuf, 378, psamInfo.user_tel, 0, 21);
				System.arraycopy(rvbuf, 399, psamInfo.user_addr, 0, 256);
				res = 0;
			}

			if (0 == res) {
				return 1;
			}
			szMsg = String
					.format("0309(Mini_psam_poweron_password_vef_mid) failed, res=0x%02x",
							Integer.valueOf(res));
		}

		Logger.debug("", szMsg);
		return res;
	}

	// psam卡下电操作
	public int Mini_psam_pwrdown_mid(byte nSlot) {
		// Sends 03 03 with the slot number. It returns 1 on status 0, otherwise -1.
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte rvbuf[] = new byte[1024];
		byte rvbuft[] = new byte[1024];
		int rvlenp[] = new int[1];
		String szMsg;

		byte cmdBuf[] = new byte[256];
		int cmdLenP[] = new int[1];

		cmdBuf[cmdLenP[0]++] = nSlot;

		nbuf[0] = FrameEncoder.encode((byte) 0x03, (byte) 0x03, cmdBuf,
				cmdLenP[0], buf);
		if (!send(buf, 0, nbuf[0])) {
			szMsg = "send 0303(Mini_psam_id_get_mid) packet failed!";
		} else if (0 == (nbuf[0] = recv(rvbuft, 15000))) {
			szMsg = "recv 0303(Mini_psam_id_get_mid) reply failed!";
		} else if (0 != FrameParser.parse(rvbuft, nbuf[0], rvbuf, rvlenp)) {
			szMsg = "analyse 0303(Mini_psam_pwrdown_mid) packet failed!";
		} else {
			if (0 == rvbuf[0]) {
				return 1;
			}
			szMsg = "0303(Mini_psam_pwrdown_mid) failed!";
		}

		Logger.debug("", szMsg);
		return -1;
	}

	/*
	 * 功 能：psam卡上电(0302)<br> bytRst 返回上电应答数据<br> pLen 返回上电应答数据长度<br>
	 * 返 回：1 成功 -1 失败
	 */
	public int Mini_psam_pwrup_mid(byte nSlot, byte nMode, byte[] bytRst,
			int[] pLen) {
		// Sends 03 02 with the slot and mode. On status 0, the ATR is the payload after the status
		// byte, so its length is the payload length minus 1. Null outputs are replaced by local
		// arrays. The method returns 1 or -1.
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte rvbuf[] = new byte[1024];
		byte rvbuft[] = new byte[1024];
		int rvlenp[] = new int[1];
		String szMsg;

		// 初始化返回数值
		if (pLen != null) {
			pLen[0] = 0;
		} else {
			pLen = new int[1];
		}

		if (bytRst == null) {
			bytRst = new byte[1024];
		}

		byte cmdBuf[] = new byte[256];
		int cmdLenP[] = new int[1];

		cmdBuf[cmdLenP[0]++] = nSlot;
		cmdBuf[cmdLenP[0]++] = nMode;

		nbuf[0] = FrameEncoder.encode((byte) 0x03, (byte) 0x02, cmdBuf,
				cmdLenP[0], buf);
		if (!send(buf, 0, nbuf[0])) {
			szMsg = "send 0302(Mini_psam_id_get_mid) packet failed!";
		} else if (0 == (nbuf[0] = recv(rvbuft, 15000))) {
			szMsg = "recv 0302(Mini_psam_id_get_mid) reply failed!";
		} else if (0 != FrameParser.parse(rvbuft, nbuf[0], rvbuf, rvlenp)) {
			szMsg = "analyse 0302(Mini_psam_pwrup_mid) packet failed!";
		} else {
			if (0 == rvbuf[0]) {
				pLen[0] = rvlenp[0] - 1;
				if (0 != pLen[0]) {
					Log.d("", "unpack0302:" + pLen[0]);
					System.arraycopy(rvbuf, 1, bytRst, 0, pLen[0]);
				}
				return 1;
			}
			szMsg = "0302(Mini_psam_pwrup_mid) failed!";
		}

		Logger.debug("", szMsg);
		return -1;
	}

	// 获取可用的psam卡槽
	public int Mini_psam_slotidx_get_mid() {
		// Probes slots 1 and 2 by powering each one up and down, and returns a bit mask: 1 for
		// slot 1, 2 for slot 2, 3 for both and 0 for neither.
		byte[] atr = new byte[64];
		int[] len = new int[1];
		len[0] = 0;

		int nRst = 0;
		byte bytSlot = 0;

		String szMsg = "PsamIdx=";
		int i;
		for (i = 0; i < 4; i++) {
			// i runs from 0 to 3, giving slots 1, 2, 1, 2, so a slot that failed is tried a second
			// time. A slot already found is skipped by the mask test, and the loop stops as soon
			// as the mask reaches 3.
			bytSlot = (byte) (i % 2 + 0x01);

			if ((nRst & bytSlot) != bytSlot) {
				if (1 == Mini_psam_pwrup_mid(bytSlot, (byte) 2, atr, len)) {
					Mini_psam_pwrdown_mid(bytSlot);
					nRst |= bytSlot;
					if (nRst == 0x03) {
						break;
					}
				}
			}
		}
		szMsg += nRst;
		Logger.verbose("", szMsg);

		return nRst;
	}

	// 发送升级数据块
	public int Mini_send_update_blockdata_mid(byte bytDataType,
			short sStartPos, short sPackCnt, byte[] bytOad, int sOadSize) {
		// The payload is: a 16-bit little-endian count of the bytes after it, the data type, then
		// start position, packet count and data size (each 16-bit little-endian), then the data.
		// Sending 1024 bytes gives a 1033-byte payload with a count of 1031. The 4196-byte payload
		// buffer limits sOadSize to 4187. The method returns 1 on status 0, otherwise -1.
		int nret = 0;
		byte buft[] = new byte[1024];
		byte buf[] = new byte[4 * 1024 + 100];
		int nbuf[] = new int[1];
		byte buf2[] = new byte[1024];
		int nbuf2[] = new int[1];
		byte bytTmp[] = new byte[4 * 1024 + 100];
		int bytTmpLen;
		String szMsg = null;
		byte bytRst;

		bytTmpLen = 0;
		int cnt = 0;
		// Room for the count is left here and filled in at the end, once the total is known.
		bytTmpLen += 2; // 长度域先空出

		bytTmp[bytTmpLen++] = bytDataType;
		bytTmp[bytTmpLen++] = (byte) (sStartPos & 0xff);
		bytTmp[bytTmpLen++] = (byte) ((sStartPos >> 8) & 0xff);

		bytTmp[bytTmpLen++] = (byte) (sPackCnt & 0xff);
		bytTmp[bytTmpLen++] = (byte) ((sPackCnt >> 8) & 0xff);

		bytTmp[bytTmpLen++] = (byte) (sOadSize & 0xff);
		bytTmp[bytTmpLen++] = (byte) ((sOadSize >> 8) & 0xff);

		System.arraycopy(bytOad, 0, bytTmp, bytTmpLen, sOadSize);
		bytTmpLen += sOadSize;

		cnt = bytTmpLen - 2;
		bytTmp[0] = (byte) (cnt & 0xff);
		bytTmp[1] = (byte) ((cnt >> 8) & 0xff);

		nbuf[0] = FrameEncoder.encode((byte) 0xb0, (byte) 0x02, bytTmp,
				bytTmpLen, buf);
		if (!send(buf, 0, nbuf[0])) {
			szMsg = "send B002(Mini_psam_id_get_mid) packet failed!";
			nret = -1;
		} else if (0 == (nbuf[0] = recv(buft, 15 * 1000))) {
			szMsg = "recv B002(Mini_psam_id_get_mid) reply failed!";
			nret = -1;
		} else if (0 != FrameParser.parse(buft, nbuf[0], buf2, nbuf2)) {
			szMsg = "analyse B001(Mini_send_update_fileInfo_mid) packet failed!";
			nret = -1;
		} else {
			cnt = 0;
			if (0 == buf2[cnt]) {
				bytRst = 0;
			} else {
				bytRst = -1;
			}

			if (0 == bytRst) {
				nret = 1;
			} else {
				nret = -1;
				szMsg = "B001(Mini_send_update_fileInfo_mid) failed!";
			}
		}

		if (0 > nret) {
			Logger.debug("", szMsg);
		}
		return nret;
	}

	// 升级的命令
	public int Mini_send_update_cmd_mid(byte 升级类型) {
		// Sends B0 03 with the single type byte. It returns 1 on status 0, otherwise -1.
		int nret = 0;
		byte buft[] = new byte[1024];
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte buf2[] = new byte[1024];
		int nbuf2[] = new int[1];
		byte bytTmp[] = new byte[1024];
		int bytTmpLen;
		String szMsg = null;
		byte bytRst;

		bytTmpLen = 0;

		bytTmp[bytTmpLen++] = 升级类型;

		nbuf[0] = FrameEncoder.encode((byte) 0xb0, (byte) 0x03, bytTmp,
				bytTmpLen, buf);
		if (!send(buf, 0, nbuf[0])) {
			szMsg = "send B003(Mini_psam_id_get_mid) packet failed!";
			nret = -1;
		} else if (0 == (nbuf[0] = recv(buft, 15 * 1000))) {
			szMsg = "recv B003(Mini_psam_id_get_mid) reply failed!";
			nret = -1;
		} else if (0 != FrameParser.parse(buft, nbuf[0], buf2, nbuf2)) {
			szMsg = "analyse B003(Mini_send_update_cmd_mid) packet failed!";
			nret = -1;
		} else {
			int cnt = 0;
			if (0 == buf2[cnt]) {
				bytRst = 0;
			} else {
				bytRst = -1;
			}

			if (0 == bytRst) {
				nret = 1;
			} else {
				nret = -1;
				szMsg = "B003(Mini_send_update_cmd_mid) failed!";
			}
		}

		if (0 > nret) {
			Logger.debug("", szMsg);
		}
		return nret;
	}

	// 升级的文件信息
	public int Mini_send_update_fileInfo_mid(byte bytUpdataType,
			byte[] sFileName, int nFileDataTotal, short sCheckSum,
			int nOadSize) {
		// The payload is: a 16-bit little-endian count of the bytes after it, the update type, a
		// 16-bit name length and the name, the total size as a 32-bit little-endian value, the
		// checksum and data size as 16-bit values, and two zero bytes. An 8-byte name gives a
		// 23-byte payload with a count of 21. The method returns 1 on status 0, otherwise -1.
		int nret = 0;
		byte buft[] = new byte[1024];
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte buf2[] = new byte[1024];
		int nbuf2[] = new int[1];
		byte bytTmp[] = new byte[1024];
		int bytTmpLen;
		String szMsg = null;
		byte bytRst;

		bytTmpLen = 0;
		int cnt = 0;

		bytTmpLen += 2;
		bytTmp[bytTmpLen++] = bytUpdataType;

		bytTmp[bytTmpLen++] = (byte) (sFileName.length & 0xff);
		bytTmp[bytTmpLen++] = (byte) ((sFileName.length >> 8) & 0xff);

		System.arraycopy(sFileName, 0, bytTmp, bytTmpLen, sFileName.length);
		bytTmpLen += sFileName.length;

		bytTmp[bytTmpLen++] = (byte) (nFileDataTotal & 0xff);
		bytTmp[bytTmpLen++] = (byte) ((nFileDataTotal >> 8) & 0xff);
		bytTmp[bytTmpLen++] = (byte) ((nFileDataTotal >> 16) & 0xff);
		bytTmp[bytTmpLen++] = (byte) ((nFileDataTotal >> 24) & 0xff);

		bytTmp[bytTmpLen++] = (byte) (sCheckSum & 0xff);
		bytTmp[bytTmpLen++] = (byte) ((sCheckSum >> 8) & 0xff);

		bytTmp[bytTmpLen++] = (byte) (nOadSize & 0xff);
		bytTmp[bytTmpLen++] = (byte) ((nOadSize >> 8) & 0xff);

		bytTmp[bytTmpLen++] = 0;
		bytTmp[bytTmpLen++] = 0;

		cnt = bytTmpLen - 2;
		bytTmp[0] = (byte) (cnt & 0xff);
		bytTmp[1] = (byte) ((cnt >> 8) & 0xff);

		nbuf[0] = FrameEncoder.encode((byte) 0xb0, (byte) 0x01, bytTmp,
				bytTmpLen, buf);
		if (!send(buf, 0, nbuf[0])) {
			szMsg = "send B001(Mini_psam_id_get_mid) packet failed!";
			nret = -1;
		} else if (0 == (nbuf[0] = recv(buft, 15 * 1000))) {
			szMsg = "recv B001(Mini_psam_id_get_mid) reply failed!";
			nret = -1;
		} else if (0 != FrameParser.parse(buft, nbuf[0], buf2, nbuf2)) {
			szMsg = "analyse B001(Mini_send_update_fileInfo_mid) packet failed!";
			nret = -1;
		} else {
			if (0 == buf2[0]) {
				bytRst = 0;
			} else {
				bytRst = -1;
			}

			if (0 == bytRst) {
				nret = 1;
			} else {
				nret = -1;
				szMsg = "B001(Mini_send_update_fileInfo_mid) failed!";
			}
		}

		if (0 > nret) {
			Logger.debug("", szMsg);
		}
		return nret;
	}

	/*
	 * 功 能：<br> 检查SIM卡上某个EF文件是否为空功能<br> 参 数：<br> bytEFName 操作SIM文件名称<br> bytEF 状态
	 * nEFLen SIM文件长度 szEFData SIM文件内容 nEFExternLen 扩展内容长度 bytEFExtern 扩展内容<br>
	 * 返 回：<br> 1 正常<br> -1 异常<br>
	 */
	public int Mini_sim_blank_check_mid(byte bytEFName, byte[] bytEF,
			byte[] nEFLen, byte[] szEFData, byte[] nEFExternLen,
			byte[] bytEFExtern) {
		// Sends 03 0A with the EF name byte. On status 0, the reply holds the state byte, a data
		// length and the data. An extension length and the extension follow at offset 3 plus the
		// data length; with a data length of 10, the extension length is read at offset 13. The
		// method returns 1 or -1.
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte rvbuf[] = new byte[1024];
		byte rvbuft[] = new byte[1024];
		int rvlenp[] = new int[1];
		String szMsg;

		byte cmdBuf[] = new byte[256];
		int cmdLenP[] = new int[1];

		cmdBuf[cmdLenP[0]++] = bytEFName;

		nbuf[0] = FrameEncoder.encode((byte) 0x03, (byte) 0x0A, cmdBuf,
				cmdLenP[0], buf);
		if (!send(buf, 0, nbuf[0])) {
			szMsg = "send 030A(Mini_psam_id_get_mid) packet failed!";
		} else if (0 == (nbuf[0] = recv(rvbuft, 15000))) {
			szMsg = "recv 030A(Mini_psam_id_get_mid) reply failed!";
		} else if (0 != FrameParser.parse(rvbuft, nbuf[0], rvbuf, rvlenp)) {
			szMsg = "analyse 030A(Mini_sim_blank_check_mid) packet failed!";
		} else {
			if (0 == rvbuf[0]) {
				bytEF[0] = rvbuf[1];
				nEFLen[0] = rvbuf[2];
				System.arraycopy(rvbuf, 3, szEFData, 0, nEFLen[0]);
				int nIdx = 3 + nEFLen[0];
				nEFExternLen[0] = rvbuf[nIdx];
				System.arraycopy(rvbuf, nIdx + 1, bytEFExtern, 0,
						nEFExternLen[0]);
				return 1;
			}
			szMsg = "030A(Mini_sim_blank_check_mid) failed!";
		}

		Logger.debug("", szMsg);
		return -1;
	}

	/*
	 * 功 能： 读取sim卡的ICCID <br> 参 数 ：bytLen 返回ICCID长度 <br> szNum 返回的ICCID <br>
	 * 返 回： 1 正常 -1 异常
	 */
	public int Mini_sim_iccid_get_mid(byte[] bytLen, byte[] szNum) {
		// Sends 03 0F with an empty payload. On status 0, byte 1 is the ICCID length and the ICCID
		// follows from byte 2 into szNum.
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte rvbuf[] = new byte[1024];
		byte rvbuft[] = new byte[1024];
		int rvlenp[] = new int[1];
		String szMsg;

		byte cmdBuf[] = new byte[256];
		int cmdLenP[] = new int[1];
		cmdLenP[0] = 0;

		nbuf[0] = FrameEncoder.encode((byte) 0x03, (byte) 0x0F, cmdBuf,
				cmdLenP[0], buf);
		if (!send(buf, 0, nbuf[0])) {
			szMsg = "send 030F(Mini_psam_id_get_mid) packet failed!";
		} else if (0 == (nbuf[0] = recv(rvbuft, 15000))) {
			szMsg = "recv 030F(Mini_psam_id_get_mid) reply failed!";
		} else if (0 != FrameParser.parse(rvbuft, nbuf[0], rvbuf, rvlenp)) {
			szMsg = "analyse 030F(Mini_sim_iccid_get_mid) packet failed!";
		} else {
			if (0 == rvbuf[0]) {
				bytLen[0] = rvbuf[1];
				System.arraycopy(rvbuf, 2, szNum, 0, bytLen[0]);
				return 1;
			}
			szMsg = "030F(Mini_sim_iccid_get_mid) failed!";
		}

		Logger.debug("", szMsg);
		return -1;
	}

	/*
	 * 功 能：PSAM/SIM写入IMSI/KI功能<br> 参 数：<br> szIMSI IMSI<br> KI KI<br> 返 回：<br>
	 * 1 正常<br> 其它 异常<br>
	 */
	public int Mini_sim_imsi_write_mid(byte[] szIMSI, byte[] KI) {
		// The payload is the IMSI length byte and the IMSI, then the KI length byte and the KI.
		// The method returns 1 on success and -5 if sending fails. It returns -3 if no reply
		// arrives or the device answers 0x34, and 3 if it answers 0x43. An unparsable reply or any
		// other status gives 0.
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte rvbuf[] = new byte[1024];
		byte rvbuft[] = new byte[1024];
		int rvlenp[] = new int[1];
		String szMsg;

		byte cmdBuf[] = new byte[256];
		int cmdLenP[] = new int[1];

		cmdBuf[cmdLenP[0]++] = (byte) szIMSI.length; // len_imsi

		System.arraycopy(szIMSI, 0, cmdBuf, cmdLenP[0], szIMSI.length);
		cmdLenP[0] += szIMSI.length;

		cmdBuf[cmdLenP[0]++] = (byte) KI.length;
		System.arraycopy(KI, 0, cmdBuf, cmdLenP[0], KI.length);
		cmdLenP[0] += KI.length;

		nbuf[0] = FrameEncoder.encode((byte) 0x03, (byte) 0x0B, cmdBuf,
				cmdLenP[0], buf);
		if (!send(buf, 0, nbuf[0])) {
			szMsg = "send 030B(Mini_psam_id_get_mid) packet failed!";
			Logger.debug("", szMsg);

			return -5;
		} else if (0 == (nbuf[0] = recv(rvbuft, 15000))) {
			szMsg = "recv 030B(Mini_psam_id_get_mid) reply failed!";
			Logger.debug("", szMsg);

			return -3;
		} else if (0 != FrameParser.parse(rvbuft, nbuf[0], rvbuf, rvlenp)) {
			szMsg = "analyse 030B(Mini_sim_imsi_write_mid) packet failed!";
			Logger.debug("", szMsg);

			return 0;
		} else if (0 != rvbuf[0]) {
			szMsg = "030B(Mini_sim_imsi_write_mid) failed!";
			Logger.debug("", szMsg);

			if (rvbuf[0] == 0x34) {
				return -3;
			} else if (rvbuf[0] == 0x43) {
				return 3;
			}
			return 0;
		}
		return 1;
	}

	/*
	 * 功 能：PSAM/SIM对应的短信中心写入功能<br> 参 数：<br> szSmsc 短信中心号码<br> 返 回：<br> 1 正常
	 * <br> 其它 异常<br>
	 */
	public int Mini_sim_smsc_write_mid(byte[] szSmsc) {
		// Uses the same result codes as Mini_sim_imsi_write_mid, for command 03 0C. The payload is
		// the number's length as a 16-bit little-endian value, followed by its bytes.
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte rvbuf[] = new byte[1024];
		byte rvbuft[] = new byte[1024];
		int rvlenp[] = new int[1];
		String szMsg;

		byte cmdBuf[] = new byte[256];
		int cmdLenP[] = new int[1];

		cmdBuf[cmdLenP[0]++] = (byte) (szSmsc.length >> 0);
		cmdBuf[cmdLenP[0]++] = (byte) (szSmsc.length >> 8);

		System.arraycopy(szSmsc, 0, cmdBuf, cmdLenP[0], szSmsc.length);
		cmdLenP[0] += szSmsc.length;

		nbuf[0] = FrameEncoder.encode((byte) 0x03, (byte) 0x0C, cmdBuf,
				cmdLenP[0], buf);
		if (!send(buf, 0, nbuf[0])) {
			szMsg = "send 030C(Mini_psam_id_get_mid) packet failed!";
			Logger.debug("", szMsg);

			return -5;
		} else if (0 == (nbuf[0] = recv(rvbuft, 15000))) {
			szMsg = "recv 030C(Mini_psam_id_get_mid) reply failed!";
			Logger.debug("", szMsg);

			return -3;
		} else if (0 != FrameParser.parse(rvbuft, nbuf[0], rvbuf, rvlenp)) {
			szMsg = "analyse 030C(Mini_sim_smsc_write_mid) packet failed!";
			Logger.debug("", szMsg);

			return 0;
		} else if (0 != rvbuf[0]) {
			szMsg = "030C(Mini_sim_smsc_write_mid) failed!";
			Logger.debug("", szMsg);

			if (rvbuf[0] == 0x34) {
				return -3;
			} else if (rvbuf[0] == 0x43) {
				return 3;
			}
			return 0;
		}

		return 1;
	}

	/****
	 * da yin che de func
	 */

	public void PrinterTimeOut(int nTimeSecond) {
		// Takes seconds and stores milliseconds in the static timeout, so 20 becomes 20000 for
		// every instance.
		printerTimeoutMs = nTimeSecond * 1000;
	}

	/**
	 * Replays the queued print job. For each entry in PsamCache.printCommands, it pulls that
	 * entry's bytes from the text or image buffer in the order the Mini_printer_* methods queued
	 * them. Text and width records collect in one outgoing buffer, sent through Pro_PrintString at
	 * 1024 bytes, before each image and at the end; images go through Pro_Printbitmap. Every exit
	 * clears the buffers. The result is 1 on success, 105 for a missing marker, or the first
	 * failing send's code.
	 */
	public int Pro_PrintStart() {
		byte[] szPrintBuf = new byte[4096];
		int nPrintBufLen[] = new int[1];
		nPrintBufLen[0] = 0;

		byte[] szStringBuf = new byte[4096];

		int nRet = 0;
		byte gData[] = new byte[1];
		byte gParam[] = new byte[1];

		Logger.verbose("GetIdInfoUtil",
				"print start, count=" + PsamCache.printCommands.size());

		for (String szCmd : PsamCache.printCommands) {
			if (szCmd.equals("0")) {
				PrinterBuffer.getText(gData);
				// Command 0 must start with 17 (0x11), as written by Mini_printer_parameter_set.
				// The width follows, and the closing 17 is then read and discarded.
				if (gData[0] != (byte) 0x11) {
					nRet = 105;
					Pro_PrintClrbuf();
					return nRet;
				} else {
					PrinterBuffer.getText(gParam);
					PrinterBuffer.getText(gData);

					byte width = gParam[0];

					// Emits a 10-byte record: the fixed byte 0xAA, four fixed bytes, the width,
					// three zeros and the fixed byte 0xBB.
					szPrintBuf[nPrintBufLen[0]++] = (byte) 0xAA;
					szPrintBuf[nPrintBufLen[0]++] = (byte) 0x07;
					szPrintBuf[nPrintBufLen[0]++] = (byte) 0x00;
					szPrintBuf[nPrintBufLen[0]++] = (byte) 0x03;
					szPrintBuf[nPrintBufLen[0]++] = (byte) 0x00;
					szPrintBuf[nPrintBufLen[0]++] = width;
					szPrintBuf[nPrintBufLen[0]++] = (byte) 0x00;
					szPrintBuf[nPrintBufLen[0]++] = (byte) 0x00;
					szPrintBuf[nPrintBufLen[0]++] = (byte) 0x00;
					szPrintBuf[nPrintBufLen[0]++] = (byte) 0xBB;
				}
			} else if (szCmd.equals("1")) {

				PrinterBuffer.getText(gData);
				if (gData[0] != (byte) 0x12) {
					nRet = 105;
					Pro_PrintClrbuf();
					return nRet;
				} else {
					int nStringLen = 0;
					// Collects bytes up to the closing 18 written by Mini_printer_font_print.
					while (true) {
						PrinterBuffer.getText(gData);
						if (gData[0] == (byte) 0x12)
							break;

						szStringBuf[nStringLen++] = gData[0];
					}

					// The record is 0xCC, a 16-bit little-endian length that counts a trailing
					// zero, the text, that zero, and 0xDD. The text AB gives CC 03 00 41 42 00 DD,
					// seven bytes.
					szStringBuf[nStringLen] = 0x00;
					nStringLen += 1;
					szPrintBuf[nPrintBufLen[0]++] = (byte) 0xCC;
					szPrintBuf[nPrintBufLen[0]++] = (byte) (nStringLen >> 0);
					szPrintBuf[nPrintBufLen[0]++] = (byte) (nStringLen >> 8);
					System.arraycopy(szStringBuf, 0, szPrintBuf,
							nPrintBufLen[0], nStringLen - 1);
					nPrintBufLen[0] += nStringLen - 1;
					szPrintBuf[nPrintBufLen[0]++] = 0x00;
					szPrintBuf[nPrintBufLen[0]++] = (byte) 0xDD;

					// 打印字符串太多, 分批打印
					if (nPrintBufLen[0] >= 1024) {
						// Sends the collected records once they reach 1024 bytes or more, then
						// starts filling the buffer again from 0.
						nRet = Pro_PrintString(szPrintBuf, nPrintBufLen[0]);
						if (nRet != 1) {
							Pro_PrintClrbuf();
							return nRet;
						}

						nPrintBufLen[0] = 0x00;
					}
				}
			} else if (szCmd.equals("2")) {
				byte[] szLocation = new byte[1];
				byte[] szTopSpace = new byte[1];
				byte[] szBottomSpace = new byte[1];

				// Pending text is sent first, so the output keeps the queued order of text and
				// images.
				if (nPrintBufLen[0] > 0) {
					// 先把文字打印完再打印图片
					nRet = Pro_PrintString(szPrintBuf, nPrintBufLen[0]);
					if (nRet != 1) {
						Pro_PrintClrbuf();
						return nRet;
					}

					nPrintBufLen[0] = 0;
				}

				// 宽
				int nw;
				// Reads back the header written by Mini_printer_bmp_print in the same order: width
				// low, width high, height low, height high, then location, top space and bottom
				// space.
				PrinterBuffer.getImage(gData);
				nw = (gData[0] & 0xFF);

				PrinterBuffer.getImage(gData);

				nw |= ((gData[0] & 0xFF) << 8);

				// 高
				int nHeight;
				PrinterBuffer.getImage(gData);
				nHeight = (gData[0] & 0xFF);

				PrinterBuffer.getImage(gData);
				nHeight |= ((gData[0] & 0xFF) << 8);

				Logger.verbose("GetIdInfoUtil",
						String.format("width=%d, height=%d...", nw,
								nHeight));

				PrinterBuffer.getImage(szLocation);
				PrinterBuffer.getImage(szTopSpace);
				PrinterBuffer.getImage(szBottomSpace);

				Logger.verbose(
						"GetIdInfoUtil",
						String.format(
								"szLocation=%d, szTopSpace=%d, szBottomSpace=%d...",
								szLocation[0], szTopSpace[0],
								szBottomSpace[0]));

				// 获取图片数据
				int nSize = nw * nHeight / 8;
				// The size is computed from the stored width and height exactly as
				// Mini_printer_bmp_print computed the number of bytes to queue, so both sides
				// agree on the bitmap length.
				byte[] szBMPLattice = new byte[nSize];
				for (int i = 0; i < nSize; i++) {
					// A failed read is only logged; gData keeps its previous byte, and that byte
					// is stored in the bitmap.
					if (!PrinterBuffer.getImage(gData)) {
						Logger.verbose(
								"GetIdInfoUtil",
								String.format("get bitmap data fail..."));
					}

					szBMPLattice[i] = gData[0];
				}

				Logger.verbose("GetIdInfoUtil",
						String.format("get bitmap data ok..."));

				// 打印图片
				nRet = Pro_Printbitmap(nw, nHeight, szLocation[0],
						szTopSpace[0], szBottomSpace[0], szBMPLattice);

				// Pro_Printbitmap returns 0 on success, unlike Pro_PrintString, which returns 1.
				if (nRet != 0) {
					Pro_PrintClrbuf();
					return nRet;
				}
			}
		}

		// 如果最后一包是文字数据
		if (nPrintBufLen[0] > 0) {
			// Sends any text still pending after the last command. With nothing pending, the job
			// counts as successful.
			nRet = Pro_PrintString(szPrintBuf, nPrintBufLen[0]);
		} else {
			nRet = 1;
		}

		Pro_PrintClrbuf();

		if (nRet == 1) {
			Logger.verbose("GetIdInfoUtil", "print ok...");
		}

		return nRet;
	}

	/**
	 * Sends the packed records as command 06 0B and waits up to printerTimeoutMs. It returns 1
	 * when PrinterStatusParser.parseStringResult gives 0, that result when it is non-zero, and -1
	 * on a transport failure.
	 */
	public int Pro_PrintString(byte[] szStringBuf, int nStringLen) {
		byte buf[] = new byte[1024 * 2];
		int nbuf[] = new int[1];
		byte rvbuf[] = new byte[1024];
		byte rvbuft[] = new byte[1024];
		int rvlenp[] = new int[1];
		String szMsg;

		nbuf[0] = FrameEncoder.encode((byte) 0x06, (byte) 0x0B, szStringBuf,
				nStringLen, buf);
		if (!send(buf, 0, nbuf[0])) {
			szMsg = "send 060b(print extend) packet failed!";
		} else if (0 == (nbuf[0] = recv(rvbuft, printerTimeoutMs))) {
			szMsg = "recv 060b(print extend) reply failed!";
		} else if (0 != FrameParser.parse(rvbuft, nbuf[0], rvbuf, rvlenp)) {
			szMsg = "analyse 060b(print extend) packet failed!";
		} else {
			int nResult = PrinterStatusParser.parseStringResult(rvbuf);
			if (0 != nResult) {
				Logger.debug("GetIdInfoUtil", "060b(print extend) failed, res=" + nResult);
				return nResult;
			}
			return 1;
		}

		Logger.debug("GetIdInfoUtil", szMsg);
		return -1;
	}

	/**
	 * Sends the bitmap as command 06 08 in chunks of at most 3840 bytes, each with its own 7-byte
	 * header: width, chunk height, location, top space and bottom space. Only the first chunk
	 * carries szTopSpace and only the last carries szBottomSpace. A 384 by 200 image (9600 bytes,
	 * 48 bytes per row) goes out as chunks of 3840, 3840 and 1920 bytes, that is 80, 80 and 40
	 * rows. The method returns 0 when every chunk succeeds, the parser's non-zero result, or -1 on
	 * a transport failure.
	 */
	public int Pro_Printbitmap(int nWid, int nHeig, byte szLocation,
			byte szTopSpace, byte szBottomSpace, byte[] szBMPData) {
		byte buf[] = new byte[1024 * 4];
		int nbuf[] = new int[1];
		byte rvbuf[] = new byte[1024];
		byte rvbuft[] = new byte[1024];
		int rvlenp[] = new int[1];
		String szMsg;

		int nPerSize = 0;
		int nPerHeight = 0;
		int nOffset = 0;
		int nRemainSize = nWid * nHeig / 8;
		byte szBMPTop = 0;
		byte szBMPBottom = 0;

		Logger.verbose("GetIdInfoUtil", String.format(
				"image data total=%d...", nRemainSize));

		while (true) {
			nPerHeight = (nRemainSize > 3840) ? (3840 / (nWid / 8))
					: nRemainSize / (nWid / 8);

			if (nOffset > 0) {
				szBMPTop = 0;
			} else {
				szBMPTop = szTopSpace;
			}

			if (nRemainSize > 3840)
				szBMPBottom = 0;
			else
				szBMPBottom = szBottomSpace;

			nPerSize = nRemainSize > 3840 ? 3840 : nRemainSize;

			byte[] szBuffer = new byte[1024 * 4];
			int[] nBufferLen = new int[1];
			nBufferLen[0] = 0;

			szBuffer[nBufferLen[0]++] = (byte) (nWid >> 0);
			szBuffer[nBufferLen[0]++] = (byte) (nWid >> 8);

			szBuffer[nBufferLen[0]++] = (byte) (nPerHeight >> 0);
			szBuffer[nBufferLen[0]++] = (byte) (nPerHeight >> 8);

			szBuffer[nBufferLen[0]++] = szLocation;

			szBuffer[nBufferLen[0]++] = szBMPTop;
			szBuffer[nBufferLen[0]++] = szBMPBottom;

			if (nPerSize > 0) {
				// With width 384 and an 80-row chunk the divisor is 30720, so 3840 % 30720 copies
				// all 3840 bytes.
				int nPrintSize = nPerSize % (nWid * nPerHeight);
				System.arraycopy(szBMPData, nOffset, szBuffer,
						nBufferLen[0], nPrintSize);
				nBufferLen[0] += nPrintSize;
			}

			nbuf[0] = FrameEncoder.encode((byte) 0x06, (byte) 0x08,
					szBuffer, nBufferLen[0], buf);
			if (!send(buf, 0, nbuf[0])) {
				szMsg = "send 0608(print bitmap) packet failed!";
				break;
			}
			if (0 == (nbuf[0] = recv(rvbuft, printerTimeoutMs))) {
				szMsg = "recv 0608(print bitmap) reply failed!";
				break;
			}
			if (0 != FrameParser.parse(rvbuft, nbuf[0], rvbuf, rvlenp)) {
				szMsg = "analyse 0608(print bitmap) packet failed!";
				break;
			}

			int nResult = PrinterStatusParser.parseBitmapResult(rvbuf);
			if (0 != nResult) {
				Logger.debug("GetIdInfoUtil", "0608(print bitmap) failed, res=" + nResult);
				return nResult;
			}

			// Moves on to the next chunk. The last chunk, 3840 bytes or fewer, ends the loop with
			// 0.
			if (nRemainSize > 3840) {
				nRemainSize -= 3840;
				nOffset += 3840;

				Logger.verbose("GetIdInfoUtil", String.format(
						"image data remain=%d...", nRemainSize));
				continue;
			}
			return 0;
		}

		Logger.debug("GetIdInfoUtil", szMsg);
		return -1;

	}

	/**
	 * Closes every transport this helper holds: the TCP client, the Bluetooth client if a device
	 * exists and is connected, and the USB host. The Bluetooth and USB references are cleared
	 * afterwards, so they must be set again before another read. An IOException skips the rest of
	 * the sequence.
	 */
	public void close() {
		try {
			if (tcpClient != null) {
				tcpClient.close();
			}
			if (bluetoothClient != null) {
				if (bluetoothClient.isDeviceExist()) {
					if (bluetoothClient.isConnected()) {
						bluetoothClient.closeDevice();
					}
				}
				bluetoothClient = null;
			}
			if (usbHost != null) {
				// After a read has run, a 05 03 command frame is sent over USB before closing, and
				// its send result is not checked.
				if (frameBuffer != null) {
					byte[] pktup = new byte[4096];
					CommandFrame cmd = new CommandFrame();

					cmd.init();

					cmd.setCommand((byte) 0X05);
					cmd.setSubCommand((byte) 0X03);
					cmd.setLength(0);
					cmd.setTotalLength(cmd.getLength());
					cmd.pack();
					byte pkSnd[] = new byte[4000];
					int pktlen = FrameBuilder.buildFrame(cmd, pkSnd, 1,
							communicaId);
					System.arraycopy(pkSnd, 0, pktup, 0, pktlen);
					usbHost.send(pktup, 0, pktlen);
				}
				usbHost.close();
				usbHost = null;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes only the TCP client. Unlike close, it keeps the reference, so connect_server can use
	 * it again.
	 */
	public void closeSocket() {
		try {
			if (tcpClient != null) {
				tcpClient.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Empty body; err_tip calls this in USB mode.
	 */
	public void colse() {

	}

	/**
	 * Closes and drops only the Bluetooth client; any exception is printed and ignored.
	 */
	public void closeblue() {
		try {
			if (bluetoothClient != null) {
				if (bluetoothClient.isDeviceExist()) {
					if (bluetoothClient.isConnected()) {
						bluetoothClient.closeDevice();
					}
				}
				bluetoothClient = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * tcpClient is created only by setTheServer, which must be called before readCard reaches this
	 * point.
	 */
	public boolean connect_server() {
		return tcpClient.connect(serverHost, serverPort);
	}

	public BleDevice getBleDevice() {
		return bleDevice;
	}

	/**
	 * Reads the IMEI from TelephonyManager, which needs the phone-state permission. If it is null,
	 * empty or contains fifteen zeros, a 16-character substitute is built instead. The substitute
	 * is three random digits plus the 17-character yyyyMMddhhmmssSSS timestamp without its 4-digit
	 * year, so 3 + 13 characters. The result goes into the static deviceId.
	 */
	public void getDeviceId() {

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String value = tm.getDeviceId();
		Logger.debug("GetIdInfoUtil", "imei:" + value);

		if (value == null || value.isEmpty() || value.contains("000000000000000")) {
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddhhmmssSSS");
			System.out.println("Date to String " + df.format(new Date()));
			value = getRandomStringByLength(3) + df.format(new Date()).substring(4);
			System.out.println("Date to String " + value);
		}

		deviceId = value == null ? "2015102615231234" : value;

	}

	public int getErr_type() {
		return errorType;
	}

	public Handler getHandler() {
		return handler;
	}

	public byte[] getIDCardAllinfo() {
		return idCardAllInfo;
	}

	public ReaderConstants getIdFromArray() {
		return idInfoHolder;
	}

	public IdentityCardZ getIdentityCard() {
		return identityCard;
	}

	public byte[] getImage() {
		return imageBuffer;
	}

	public short[] getImagelen() {
		return imageLength;
	}

	// 获取身份证固件版本号
	public String get_DeviceVersion(byte bytReserve) {
		// Only the five reserve codes listed in the switch are sent; any other code returns null
		// without any I/O.
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte rvbuf[] = new byte[1024];
		byte rvbuft[] = new byte[1024];
		int rvlenp[] = new int[1];
		int nRecvLen;
		String szMsg;

		switch (bytReserve) {
		case 0x44:
		case 0x41:
		case 0x42:
		case 0x48:
		case 0x50:
			break;

		default:
			return null;
		}

		byte[] bytData = new byte[256];
		int[] nLen = new int[1];
		ApduEncoder.packVersion(bytReserve, bytData, nLen);

		nbuf[0] = FrameEncoder.encode((byte) 0x00, (byte) 0x02, bytData,
				nLen[0], buf);
		if (!send(buf, 0, nbuf[0])) {
			szMsg = "send 0002(get_DeviceVersion) packet failed!";
		} else if (0 == (nRecvLen = recv(rvbuft, 15000))) {
			szMsg = "recv 0002(get_DeviceVersion) reply failed!";
		} else if (0 != FrameParser.parse(rvbuft, nRecvLen, rvbuf, rvlenp)) {
			szMsg = "analyse 0002(get_DeviceVersion) packet failed!";
		} else if (0 == CardResponseParser.unpackData(rvbuf, buf, nbuf)) {
			// buf is reused as the output of unpackData. At most 40 bytes are decoded as GB2312
			// and trimmed, so a longer version string is cut at 40 bytes.
			if (nbuf[0] > 40)
				nbuf[0] = 40;

			byte[] szBuf = new byte[40];
			System.arraycopy(buf, 0, szBuf, 0, nbuf[0]);
			String ver;
			try {
				ver = new String(szBuf, "GB2312").trim();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				ver = null;
			}
			System.out.println("\u8f6f\u4ef6\u7248\u672c:" + ver);
			return ver;
		} else {
			szMsg = "0002(get_DeviceVersion) failed!";
		}

		Logger.debug("", szMsg);
		return null;
	}

	/**
	 * Queries with reserve code 'F' through the same 00 02 command as get_DeviceVersion and parses
	 * the unpacked bytes with DeviceInfo.getDeviceInfo. The result is also cached in the
	 * deviceInfo field. null means the exchange or the parse failed.
	 */
	public DeviceInfo get_deviceinfo() {
		byte buf[] = new byte[1024];
		int nbuf[] = new int[1];
		byte rvbuf[] = new byte[1024];
		byte rvbuft[] = new byte[1024];
		int rvlenp[] = new int[1];
		int nRecvLen;
		String szMsg;

		byte[] szCmdBuf = new byte[256];
		int[] nCmdLen = new int[1];

		ApduEncoder.packVersion((byte) 'F', szCmdBuf, nCmdLen);

		nbuf[0] = FrameEncoder.encode((byte) 0x00, (byte) 0x02, szCmdBuf,
				nCmdLen[0], buf);
		if (!send(buf, 0, nbuf[0])) {
			szMsg = "send 0002(get_deviceinfo) packet failed!";
		} else if (0 == (nRecvLen = recv(rvbuft, 15000))) {
			szMsg = "recv 0002(get_deviceinfo) reply failed!";
		} else if (0 != FrameParser.parse(rvbuft, nRecvLen, rvbuf, rvlenp)) {
			szMsg = "analyse 0002(get_deviceinfo) packet failed!";
		} else if (0 == CardResponseParser.unpackData(rvbuf, buf, nbuf)) {
			deviceInfo = DeviceInfo.getDeviceInfo(buf);
			if (deviceInfo == null) {
				return null;
			} else {
				return deviceInfo;
			}
		} else {
			szMsg = "0002(get_deviceinfo) failed!";
		}

		Logger.debug("", szMsg);
		return null;
	}

	public void hear_beat_pact() {

	}

	/**
	 * Reads with the default timeout of 60 seconds.
	 */
	public void readCard() {
		readCard(60);
	}

	// 读取身份证信息
	public void readCard(int timeout) {

		// Each read starts with an empty result object and PduCodec.mode set to 0.
		identityCard = new IdentityCardZ();

		PduCodec.mode = 0;

		// 如果有蓝牙外设 优先走外设
		if (bluetoothAddress != null && getIdMethod == 1) {

			// With a registered Bluetooth address in mode 1, a device whose name contains U61 is
			// read synchronously by readCardForU61. Any exception from the name lookup or the read
			// becomes error -7. Other devices fall through to the server-driven flow below.
			BluetoothAdapter blueAdapter = BluetoothAdapter
					.getDefaultAdapter();

			BluetoothDevice device = blueAdapter
					.getRemoteDevice(bluetoothAddress);
			String deviceName = device.getName();

			Logger.info("GetIdInfoUtil", "使用示例设备读身份证信息 " + deviceName);
			try {
				if (deviceName.contains("U61")) {
					// 读取身份证的信息
					this.readCardForU61();
					return;
				}
			} catch (Exception e) {
				this.err_tip(-7, true);
				return;
			}

		}

		// 连接服务器失败
		if (!this.connect_server()) {
			this.err_tip(-11, true);
			return;
		}

		this.retryLimit = 5;
		if (frameBuffer == null) {
			frameBuffer = new FrameBuffer();
		}

		// deadline is the uptime in milliseconds at which the read gives up, so a 60-second
		// timeout puts it 60000 ms ahead.
		long deadline = SystemClock.uptimeMillis() + timeout * 1000;
		// The counter is decremented before the check, so the loop body runs at most three times,
		// with retryCount at 2, 1 and 0.
		retryCount = 3;
		while (true) {
			retryCount--;

			if (deadline < SystemClock.uptimeMillis() || retryCount < 0) {
				break;
			}

			// Each attempt builds a 05 01 command frame with communicaId FFFF and clears
			// resultState before sending.
			do {
				byte[] pktup = new byte[4096];
				communicaId = "FFFF";
				CommandFrame cmd = new CommandFrame();
				cmd.init();

				cmd.setCommand((byte) 0X05);
				cmd.setSubCommand((byte) 0X01);
				cmd.setLength(0);
				cmd.setTotalLength(cmd.getLength());
				cmd.pack();
				byte pkSnd[] = new byte[4000];
				int pktlen = FrameBuilder.buildFrame(cmd, pkSnd, 1,
						communicaId);
				System.arraycopy(pkSnd, 0, pktup, 0, pktlen);

				resultState = 0;
				// The frame goes out over the selected transport with this helper attached as
				// listener. If the transport object is missing, nothing is sent but the wait still
				// starts. A failed send reports -6, closes that transport and ends the read.
				if (getIdMethod == 2) {
					if (usbHost != null) {
						usbHost.setmListener(this);
						if (!usbHost.send(pktup, 0, pktlen)) {
							usbHost.close();
							this.err_tip(-6, true);
							return;
						}

					}
				} else if (getIdMethod == 1) {
					if (bluetoothClient != null) {
						bluetoothClient.setmListener(this);
						if (!bluetoothClient.send(pktup, 0, pktlen)) {
							this.err_tip(-6, true);
							try {
								bluetoothClient.closeDevice();
							} catch (Exception e) {
								System.out.println("蓝牙socket null");
								e.printStackTrace();
							}

							return;
						}
					}
				}
				else if (getIdMethod == 3)
				{
					if (uartCommunicat != null)
					{
						// The UART link is opened for each attempt and closed again on a send
						// failure, a timeout or success. A failure to open it reports -13.
						if (!uartCommunicat.openDevice())
						{
							Logger.info("", "透传打开失败...");
							this.err_tip(-13, true);
							return;
						}

						uartCommunicat.setmListener(this);
						if (!uartCommunicat.send(pktup, 0, pktlen))
						{
							this.err_tip(-6, true);
							uartCommunicat.closeDevice();
							return;
						}
					}
				}
				else if (getIdMethod == 4 && bleDevice != null) {
					bleDevice.setmListener(this);
					if (!bleDevice.sendCommand(pktup)) {
						this.err_tip(-6, true);
						try {
							bleDevice.disconnect2();
						} catch (Exception e) {
							System.out.println("蓝牙socket null");
							e.printStackTrace();
						}
						return;
					}
				}

				// 等待结果
				do {
					// Polls resultState in a tight loop until it leaves 0 or the deadline passes.
					// A timeout reports -7 and, for UART, closes the link.
					if (deadline < SystemClock.uptimeMillis()) {
						Logger.info("", " she 数据超时...");
						this.err_tip(-7, true);
						if (getIdMethod == 3)
						{
							uartCommunicat.closeDevice();
						}
						return;
					}
				} while (this.resultState == 0);

				// State 1 ends the read successfully, closing the UART link first in mode 3.
				if (this.resultState == 1) {
					if (getIdMethod == 3)
					{
						uartCommunicat.closeDevice();
					}
					return;
				}

				// The inner loop ends after this step whatever the state. A state other than 10
				// breaks out, and the loop condition holds only while uptime is 0 or less. The
				// outer loop then makes the next attempt.
				SystemClock.sleep(1 * 1000);
				if (this.resultState != 10) {
					break;
				}

				if (this.resultState == 3) {
					return;
				}

			} while (0L >= SystemClock.uptimeMillis());
		}

		// 超时
		if (deadline < SystemClock.uptimeMillis()) {
			// Only a passed deadline is reported here; running out of attempts before the deadline
			// sends no message.
			Logger.info("", "总次数或者时间超时...");
			this.err_tip(-7, true);
		}

	}

	/**
	 * Reads the card synchronously over the current transport, decodes the fixed record with
	 * IdCardRecord.parseFixedRecord, and fills identityCard according to the card type (0, 1 or
	 * 2). With encryptMode 1 and a photo present, it also exchanges the data with the server
	 * through doParseIdData. It finishes by calling close and posting a message to the handler
	 * with what 0 and the card as obj. Read or parse failures report -7, and a failed server
	 * exchange reports -5.
	 */
	public void readCardForU61() {
		short[] lengthOut = new short[2];
		byte[] cardData = new byte[2048];
		identityCard = new IdentityCardZ();

		if (1 == this.Mini_idcard_read(lengthOut, cardData))
		{
			IdCardRecord cardRecord = IdCardRecord.parseFixedRecord(cardData);

			if (cardRecord == null)
			{
				this.err_tip(-7, true);
			}
			else
			{
				identityCard.certtype = cardRecord.cardType;

				String idType = "";

				String nationCode = "";

				if (cardRecord.cardType == 1) {
					identityCard.englishname = cardRecord.englishName;
					identityCard.certorg = cardRecord.issuingOrg;
					identityCard.certver = cardRecord.cardVersion;
					identityCard.nation = cardRecord.nationalityCode;

					idType = "I";
					nationCode = cardRecord.nationalityCode;

				} else if (cardRecord.cardType == 0) {

					identityCard.address = cardRecord.address;
					identityCard.issueOrg = cardRecord.issuingAuthority;
					identityCard.nation = cardRecord.ethnicity;

					nationCode = cardRecord.ethnicity;

				} else if (cardRecord.cardType == 2) {
					identityCard.address = cardRecord.address;
					identityCard.issueOrg = cardRecord.issuingAuthority;
					identityCard.nation = cardRecord.ethnicity;
					identityCard.passNum = cardRecord.travelPermitNumber;
					identityCard.signCount = cardRecord.visaCount;

					idType = "J";
					nationCode = cardRecord.ethnicity;
				}

				// Copies exactly 1024 bytes, so photoWlt must hold at least that many and avatar
				// must have room for them.
				System.arraycopy(cardRecord.photoWlt, 0, identityCard.avatar, 0, 1024);

				identityCard.birthday = cardRecord.birthDate;
				identityCard.idNum = cardRecord.idNumber;
				identityCard.name = cardRecord.name;
				identityCard.period = cardRecord.validPeriod;
				identityCard.gender = cardRecord.gender;

				idCardAllInfo = cardRecord.headerBlock;

				// validPeriod must contain '-': period[0] becomes the effective date and period[1]
				// the expiry date. Without the separator, reading period[1] throws.
				String[] period = cardRecord.validPeriod.split("-");

				// The two gender strings compared below map to 1 and 2; anything else keeps 0.
				String genderCode = "0";

				if ("男".equals(cardRecord.gender)) {
					genderCode = "1";
				} else if ("女".equals(cardRecord.gender)) {
					genderCode = "2";
				}

				RxEncryRequest rxEncry = new RxEncryRequest();
				rxEncry.setAddress(cardRecord.address);
				rxEncry.setBirthday(cardRecord.birthDate);
				rxEncry.setEffectDate(period[0]);
				rxEncry.setExpireDate(period[1]);
				rxEncry.setGender(cardRecord.gender);
				rxEncry.setIdNum(cardRecord.idNumber);
				rxEncry.setName(cardRecord.name);
				rxEncry.setNation(nationCode);

				// The JSON of these eight request fields is what gets encrypted and sent as the
				// second data field of the SOAP request.
				String json = new Gson().toJson(rxEncry);

				Logger.debug("content", "==" + json);

				identityCard.contentSignFields = "address$birthday$effectDate$expireDate$gender$idNum$name$nation$timestamp";

				if (cardRecord.photoWlt != null)
				{
					if (encryptMode == 1)
					{
						String hexStrKey = "CHANGEME";

						// The photo and the JSON are each encrypted with MyDES.trides_crypt and
						// turned into strings with Commen.byteArrayToString before the request is
						// sent.
						String base64Photo = Commen.byteArrayToString(MyDES.trides_crypt(hexStrKey.getBytes(), cardRecord.photoWlt));
						try {
							IdDataResponse response = this.doParseIdData(base64Photo, Commen.byteArrayToString(MyDES.trides_crypt(hexStrKey.getBytes(), json.getBytes("UTF-8"))));

							// A null response covers both an unreachable server and a result other
							// than 0000. It reports -5 and stops before any message with the card
							// is posted.
							if (response == null) {
								this.err_tip(-5, true);
								return;
							}

							// The returned Data is converted with Commen.hexstr2byte, decrypted
							// with MyDES.des_decrypt and passed through Commen.cutZeroToByte
							// before it becomes the photo string.
							byte[] desByteData = MyDES.des_decrypt("CHANGEME".getBytes(), Commen.hexstr2byte(response.getData()));
							desByteData = Commen.cutZeroToByte(desByteData);
							Logger.debug("GetIdInfoUtil", "des_decrypt:" + Commen.byteArrayToString(desByteData));

							photo = Commen.byteArrayToString(desByteData);

							timestamp = response.getTimestamp();
							contentSign = response.getContentSign();
							photoSign = response.getPhotoSign();
							procId = response.getProcId();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

					}
				}

				// These values come from instance fields, so when the server step is skipped they
				// hold the values of an earlier read, or null.
				identityCard.photo = photo;
				identityCard.timestamp = timestamp;
				identityCard.contentSign = contentSign;
				identityCard.photoSign = photoSign;
				identityCard.procId = procId;

				identityCard.genderCode = genderCode;
				identityCard.nationCode = nationCode;
				identityCard.effectDate = period[0];
				identityCard.expireDate = period[1];
				identityCard.idType = idType;

				identityCard.photoSignFields = "photo$timestamp";

				// close runs before the message is posted, so the transports are already released
				// by the time the handler receives the card.
				close();
				Message msg = handler.obtainMessage(0, identityCard);
				msg.sendToTarget();
			}
		}
		else
		{
			this.err_tip(-7, true);
		}
	}

	// 读取sim 卡信息 iccid号码
	public int readSimICCID(byte[] iccid) {
		// Reads the ICCID into iccid, then checks EF 0x01 for blankness and returns its state
		// byte. A -1 from either step is returned as it is.
		byte[] iLen = new byte[1];
		byte[] blankflag = new byte[1];
		byte[] data = new byte[48];
		byte[] dLen = new byte[1];
		byte[] exLen = new byte[1];
		byte[] exEF = new byte[48];
		// get iccid
		int iRet = -1;
		iRet = Mini_sim_iccid_get_mid(iLen, iccid);
		if (iRet == -1)
			return iRet;
		// check blank flag
		iRet = Mini_sim_blank_check_mid((byte) 0x01, blankflag, dLen, data,
				exLen, exEF);
		if (iRet == -1) {
			return iRet;
		}

		return blankflag[0];
	}

	/**
	 * Waits for a reply on the selected transport for up to timeout milliseconds; the BLE path
	 * (method 4) passes no timeout. The return value is the byte count, and every caller here
	 * treats 0 as a failed receive. An unknown method also returns 0.
	 */
	public int recv(byte[] rvbuf, int timeout) {
		if (getIdMethod == 1) {
			return bluetoothClient.recvRfid(rvbuf, timeout);
		}

		if (getIdMethod == 2) {
			return usbHost.recvServer(rvbuf, timeout);
		} else if (getIdMethod == 3) {
			return uartCommunicat.recvServer(rvbuf, timeout);
		} else if (getIdMethod == 4) {
			return bleDevice.receiveData(rvbuf);
		}

		return 0;
	}

	/**
	 * Switching to an address that does not end with mac closes all transports first. An existing
	 * connected client is kept and its receive buffer is cleared. A disconnected client is
	 * reconnected, and only if that fails is a new client created, bound to mac and connected. The
	 * return value says whether the Bluetooth client ends up connected.
	 */
	public boolean registerBlueCard(String mac) {
		if (bluetoothAddress == null
				|| (!bluetoothAddress.endsWith(mac))) {
			this.close();
		}

		bluetoothAddress = mac;
		if (bluetoothClient == null) {
			bluetoothClient = new BluetoothClient(this);
		} else {
			if (bluetoothClient.isConnected()) {

				bluetoothClient.rxbuf_clear();
				return true;

			} else {
				if (bluetoothClient.reconnect()) {
					return true;
				}
				bluetoothClient = new BluetoothClient(this);
			}
		}
		setBluetooth(bluetoothClient);
		bluetoothClient.setDevice(mac);
		return bluetoothClient.connectPhone();
	}

	/**
	 * Detaches the transport's listener before writing, so the synchronous Mini_* commands collect
	 * their replies with recv, while readCard attaches the listener for its own asynchronous
	 * frame. An unknown method returns false.
	 */
	public boolean send(byte[] rs, int off, int len) {
		if (getIdMethod == 1) {
			bluetoothClient.setmListener(null);
			return bluetoothClient.send(rs, 0, len);
		} else if (getIdMethod == 2) {
			usbHost.setmListener(null);
			return usbHost.send(rs, 0, len);
		}
		else if (getIdMethod == 3)
		{
			uartCommunicat.setmListener(null);
			return uartCommunicat.send(rs, 0, len);
		}
		else if (getIdMethod == 4) {
			bleDevice.setmListener(null);
			return bleDevice.sendCommand(rs);
		}
		return false;
	}

	/**
	 * Writes to the TCP client if one exists; otherwise the data is dropped.
	 */
	public void send_server(byte[] rs, int off, int len) {

		if (tcpClient != null) {

			tcpClient.send(rs, off, len);
		}

	}

	public void setBluetooth(BluetoothClient bluetoothClient) {
		this.bluetoothClient = bluetoothClient;
	}

	public void setBmpPath(String bmpPath) {

	}

	public void setErr_type(int err_type) {
		this.errorType = err_type;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;

	}

	public void setIdFromArray(ReaderConstants idInfoHolder) {
		this.idInfoHolder = idInfoHolder;
	}

	public void setIdentityCard(IdentityCardZ identityCard) {
		this.identityCard = identityCard;
	}

	/**
	 * Configures doParseIdData and readCardForU61, so it must be called before a read with
	 * encryptMode 1.
	 */
	public void setParam(String serverDeviceId, String primaryServerUrl,
			String backupServerUrl, int encryptMode) {
		this.serverDeviceId = serverDeviceId;
		this.primaryServerUrl = primaryServerUrl;
		this.backupServerUrl = backupServerUrl;
		this.encryptMode = encryptMode;
	}

	/**
	 * Each call replaces the TCP client with a new one that posts to the current handler, so set
	 * the handler first. An earlier client is not closed here.
	 */
	public void setTheServer(String serverhost, int serverport) {
		this.serverHost = serverhost;
		this.serverPort = serverport;
		tcpClient = new TcpClient(this);
		tcpClient.setHandler(this.handler);
	}

	/**
	 * Only host and port are used; serverDeviceId and mode are ignored.
	 */
	public void setTheServer(String host, int port,
			String serverDeviceId, int mode) {
		setTheServer(host, port);
	}

	public void setUartCominicat(UartCominicat uartCommunicat) {
		this.uartCommunicat = uartCommunicat;
	}

	/**
	 * Changes the transport that send and recv use for all later commands.
	 */
	public void setmGetIdInfoMethod(int method) {
		getIdMethod = method;
	}

	/**
	 * Registers this helper as the USB host's listener immediately, whereas readCard attaches the
	 * other transports' listeners when it sends.
	 */
	public void setmUsbHost(UsbHost usbHost) {
		this.usbHost = usbHost;
		if (this.usbHost != null) {

			this.usbHost.setmListener(this);
		}
	}

	/**
	 * Sends each hex APDU in turn to PSAM slot 0 through Mini_psam_apdu_mid, reusing resp and len.
	 * Only the last APDU is checked: its status word, the final two bytes of the response, must
	 * start with 90 or 9F, else -1 is returned. A negative ret is then returned as it is, and
	 * earlier APDUs' results are not checked. lastApduResponse gets the hex of the whole resp
	 * array, not just len bytes. Any exception returns -1, for example a response shorter than two
	 * bytes.
	 */
	public int writeByApdu(String[] szApduArray, byte[] resp, char[] len) {
		lastApduResponse = "";
		int ret = -1;
		try {
			for (int i = 0; i < szApduArray.length; i++) {
				byte[] sendApdu = HexUtil.hexToBytes(szApduArray[i]);
				ret = Mini_psam_apdu_mid(sendApdu, (char) sendApdu.length,
						(byte) 0, resp, len);

				// With a response length of 11, the status word is resp[9] and resp[10].
				String szSw = HexUtil.bytesToHex(new byte[] {
						resp[len[0] - 2], resp[len[0] - 1]
				});

				Logger.info("===apdu返回值",
						"szAck：" + HexUtil.bytesToHex(resp));

				if (i == (szApduArray.length - 1)) {
					lastApduResponse = HexUtil.bytesToHex(resp);

					if (szSw.startsWith("90") || szSw.startsWith("9F")) {
						if (ret < 0) {
							return ret;
						}
					} else {
						return -1;
					}

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}

		return ret;
	}

	// 写入imsi和smsc
	public boolean writeSimCard(String imsi, String smsc) {
		// Returns true only if both writes return 1, and the SMSC is not written when the IMSI
		// write fails. The bytes sent come from the strings' default-charset encoding.
		int iRet = -1;

		iRet = this.Mini_sim_imsi_write_mid(imsi.getBytes(), imsi.getBytes());
		if (iRet != 1)
			return false;

		iRet = this.Mini_sim_smsc_write_mid(smsc.getBytes());
		if (iRet != 1)
			return false;

		return true;
	}

}

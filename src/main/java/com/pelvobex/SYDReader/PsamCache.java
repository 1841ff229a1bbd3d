/*
 * Keeps static state shared by every caller in the process: a list of queued print commands, the
 * last PSAM ATR, and one cached Psam_information_cls with a flag telling whether it holds data.
 * copyInfo moves a whole record from one object into another, so a caller can fill the cache from
 * a freshly read record or hand out its contents.
 */
package com.pelvobex.SYDReader;

import com.pelvobex.Protocol.Psam_information_cls;

import java.util.ArrayList;

/** State kept across calls: the queued print jobs, the last PSAM ATR and its cached information. */
public final class PsamCache {
	/** "0" width parameter, "1" text, "2" image, in the order queued. */
	public static ArrayList<String> printCommands = new ArrayList<String>();
	/**
	 * Starts false, so a fresh process treats psamInfo as holding only the defaults from its
	 * constructor.
	 */
	public static boolean infoCached = false;
	/**
	 * Null until a caller stores an ATR here.
	 */
	public static byte[] psamAtr = null;
	public static Psam_information_cls psamInfo = new Psam_information_cls();

	/**
	 * Copies each scalar and each array into dst's own arrays, so later changes to src do not
	 * reach dst. Most arrays are copied at src's length, so every dst array must be at least that
	 * long or System.arraycopy throws. The four IP arrays always copy exactly 4 bytes.
	 */
	public static void copyInfo(Psam_information_cls src, Psam_information_cls dst) {
		dst.type = src.type;
		System.arraycopy(src.FSK_tel, 0, dst.FSK_tel, 0, src.FSK_tel.length);
		System.arraycopy(src.FSK_tel_bak, 0, dst.FSK_tel_bak, 0, src.FSK_tel_bak.length);
		System.arraycopy(src.apn, 0, dst.apn, 0, src.apn.length);
		System.arraycopy(src.user, 0, dst.user, 0, src.user.length);
		System.arraycopy(src.password, 0, dst.password, 0, src.password.length);
		System.arraycopy(src.SMSC, 0, dst.SMSC, 0, src.SMSC.length);
		System.arraycopy(src.SMSC_bak, 0, dst.SMSC_bak, 0, src.SMSC_bak.length);
		System.arraycopy(src.master_ip, 0, dst.master_ip, 0, 4);
		dst.master_sendport = src.master_sendport;
		dst.master_recvport = src.master_recvport;
		System.arraycopy(src.master_ip_bak, 0, dst.master_ip_bak, 0, 4);
		dst.master_sendport_bak = src.master_sendport_bak;
		dst.master_recvport_bak = src.master_recvport_bak;
		System.arraycopy(src.upgrade_ip, 0, dst.upgrade_ip, 0, 4);
		dst.upgrade_sendport = src.upgrade_sendport;
		dst.upgrade_recvport = src.upgrade_recvport;
		System.arraycopy(src.upgrade_ipbak, 0, dst.upgrade_ipbak, 0, 4);
		dst.upgrade_sendport_bak = src.upgrade_sendport_bak;
		dst.upgrade_recvport_bak = src.upgrade_recvport_bak;
		System.arraycopy(src.binding_no, 0, dst.binding_no, 0, src.binding_no.length);
		System.arraycopy(src.service_id, 0, dst.service_id, 0, src.service_id.length);
		System.arraycopy(src.service_addr, 0, dst.service_addr, 0, src.service_addr.length);
		System.arraycopy(src.agent_name, 0, dst.agent_name, 0, src.agent_name.length);
		System.arraycopy(src.service_name, 0, dst.service_name, 0, src.service_name.length);
		System.arraycopy(src.service_tel, 0, dst.service_tel, 0, src.service_tel.length);
		System.arraycopy(src.user_tel, 0, dst.user_tel, 0, src.user_tel.length);
		System.arraycopy(src.user_addr, 0, dst.user_addr, 0, src.user_addr.length);
	}
}

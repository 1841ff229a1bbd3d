/*
 * Runnable that waits for one reply frame from the reader channel that helper.getIdMethod selects
 * (2 USB host, 1 Bluetooth, 3 UART, 4 BLE), unwraps it with FrameParser and acts on its command
 * byte. Command 0x01 is re-encoded by PduCodec and written to the TCP client. Command 0x06 with
 * sub-command 0x01 and status 0x00 has its payload assembled by helper.frameBuffer and written to
 * the TCP client. Failures are reported through helper.err_tip, and an exception also closes the
 * TCP client.
 */
package com.pelvobex.SYDReader;

import java.io.IOException;

import com.pelvobex.codec.PduCodec;

final class ReceiveTask implements Runnable {
	final SYDReaderHelper helper;
	ReceiveTask(SYDReaderHelper helper){this.helper=helper;}
	@Override
	public final void run() {
		try {
					byte[] inner = new byte[4096];
					byte[] recBuffer = new byte[4096];
					int[] innerLen = new int[1];
					int recLen = 0;
					// For any other getIdMethod, recLen stays 0 and the parser receives an empty
					// frame. The BLE branch replaces recBuffer with the returned array.
					if (helper.getIdMethod == 2) {
						recLen = helper.usbHost.recvServer(recBuffer,
								6000);
					} else if (helper.getIdMethod == 1) {
						recLen = helper.bluetoothClient.recvRfid(
								recBuffer, 10000);
						Logger.info("蓝牙数据整理后",
								"蓝牙数据整理后");
						Commen.printhax(recBuffer, recLen,
								"蓝牙数据整理后", 'i');
						if (Logger.enabled)
							System.out.println("蓝牙数据整理后长度"
									+ recLen);
					} else if (helper.getIdMethod == 3) {
						recLen = helper.uartCommunicat.recvServer(
								recBuffer, 3000);
					} else if (helper.getIdMethod == 4) {
						byte b[] = helper.bleDevice
								.receiveData();
						recLen = b.length;
						recBuffer = b;
					}
					// A nonzero parse result reports -7. innerLen[0] receives the unwrapped
					// length, and frames under 8 bytes are dropped with no report.
					int ret = FrameParser.parse(recBuffer, recLen, inner,
							innerLen);
					if (ret != 0) {
						helper.err_tip(-7, false);
						return;
					}

					if (!(innerLen[0] >= 8)) {
						return;
					}
					switch (inner[1]) {
					case (byte) 0x01:// 透传数据
						byte[] serverMessage = new byte[4096];
						int messageLen = PduCodec.encode(
								inner,
								innerLen[0],
								SYDReaderHelper.deviceId,
								serverMessage,
								helper.communicaId, false);
						Logger.info("GetIdInfoUtil", "透传数据");
						helper.tcpClient.write(serverMessage, 0,
								messageLen);
						if (inner[2] == 0x05 && helper.getIdMethod == 3) {
							helper.uartCommunicat.startRecvThread_uart();
						}
						break;
					case (byte) 0x06:// 寻卡 / 关闭天线 0603
						switch (inner[2]) {
						case (byte) 0x03: {
							Logger.info("GetIdInfoUtil", "关闭天线" + inner[5]);
						}
							break;
						case (byte) 0x01: {
							byte buffer[] = new byte[2048];
							// dataLen leaves out the 6 bytes before the payload and 3 after it;
							// for example, innerLen 20 copies 11 bytes from inner[6]. inner[5] is
							// the status byte.
							int dataLen = innerLen[0] - 9;
							if (inner[5] == 0x00) {
								System.arraycopy(inner, 6, buffer, 0, dataLen);
								Logger.debug("GetIdInfoUtil",
										"寻卡获取到的数据为 :");
								Commen.printhax(buffer, dataLen,
										"GetIdInfoUtil", 'e');
								byte[] message = new byte[4096];
								// The id is reset to FFFF before assembly. An assembled frame
								// under 8 bytes is treated as a failure.
								helper.communicaId = "FFFF";
								int len = helper.frameBuffer.assemble(
										dataLen, buffer, message,
										helper.communicaId);
								if (len < 8) {
									helper.err_tip(
											-7,
											false);
									return;
								}
								helper.tcpClient.write(message, 0,
										len);
							} else {
								helper.resultState = 10;
								helper.err_tip(-4, false);
								Logger.info("GetIdInfoUtil",
										"寻卡失败，请放置身份证后重试");
							}
						}
							break;
						}
						break;
					}
		} catch (Exception e) {
			helper.err_tip(-11, false);
			try {
				helper.tcpClient.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}
}

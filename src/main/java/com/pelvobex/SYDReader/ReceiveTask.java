package com.pelvobex.SYDReader;

import java.io.IOException;

import com.pelvobex.codec.PduCodec;

final class ReceiveTask implements Runnable {
	final SYDReaderHelper helper;
	ReceiveTask(SYDReaderHelper helper){this.helper=helper;}
	@Override
	public final void run() {
		try {
					byte[] simple = new byte[4096];
					byte[] recBuffer = new byte[4096];
					int[] realLength = new int[1];
					int recLen = 0;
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
					int lRet = FrameParser.parse(recBuffer, recLen, simple,
							realLength);
					if (lRet != 0) {
						helper.err_tip(-7, false);
						return;
					}

					if (!(realLength[0] >= 8)) {
						return;
					}
					switch (simple[1]) {
					case (byte) 0x01:// 透传数据
						byte[] yidongOutputBytes = new byte[4096];
						int nLen = PduCodec.encode(
								simple,
								realLength[0],
								SYDReaderHelper.deviceId,
								yidongOutputBytes,
								helper.communicaId, false);
						Logger.info("GetIdInfoUtil", "透传数据");
						helper.tcpClient.write(yidongOutputBytes, 0,
								nLen);
						if (simple[2] == 0x05 && helper.getIdMethod == 3) {
							helper.uartCommunicat.startRecvThread_uart();
						}
						break;
					case (byte) 0x06:// 寻卡 / 关闭天线 0603
						switch (simple[2]) {
						case (byte) 0x03: {
							Logger.info("GetIdInfoUtil", "关闭天线" + simple[5]);
						}
							break;
						case (byte) 0x01: {
							byte buffer[] = new byte[2048];
							int nLe = realLength[0] - 9;
							if (simple[5] == 0x00) {
								System.arraycopy(simple, 6, buffer, 0, nLe);
								Logger.debug("GetIdInfoUtil",
										"寻卡获取到的数据为 :");
								Commen.printhax(buffer, nLe,
										"GetIdInfoUtil", 'e');
								byte[] bytes = new byte[4096];
								helper.communicaId = "FFFF";
								int len = helper.frameBuffer.assemble(
										nLe, buffer, bytes,
										helper.communicaId);
								if (len < 8) {
									helper.err_tip(
											-7,
											false);
									return;
								}
								helper.tcpClient.write(bytes, 0,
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

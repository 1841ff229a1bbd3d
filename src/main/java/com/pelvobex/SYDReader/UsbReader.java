/*
 * Thread that reads raw USB bytes, through UsbChannel when UsbHost.mode is 1 or host.stream when
 * it is 0, and cuts them into frames until host.stopRequested is set. A frame starts with 0x04
 * after eight 0x55 bytes, and the next two bytes give its length, low byte first. It ends at a
 * 0x06 once the length plus 3 bytes are collected. Complete frames go byte by byte to
 * host.dispatchByte, and then the listener is notified. host.pending carries header bytes split
 * across reads.
 */
package com.pelvobex.SYDReader;

import android.os.SystemClock;

import com.pelvobex.mid.UsbChannel;

final class UsbReader extends Thread {
	final UsbHost host;
	UsbReader(UsbHost host){this.host=host;}
	@Override
	public final void run() {
		byte[] frame=new byte[4096];
		host.initPort();
		host.pendingLen = 0;
		byte[] rec = new byte[3072];
		int recLen = 0;
		int frameLen = 0;
		int syncCount = 0;
		while (!host.stopRequested) {
			try {
				int countRec = 0;
				if (UsbHost.mode == 1) {

					countRec = UsbChannel.read(rec);
				} else if (UsbHost.mode == 0){
					countRec = host.stream.read(rec);
				}
				
				if (countRec > 0) {
					Commen.printhax(rec, countRec, "Usb接收", 'v');
					// A previous read ended within two bytes of a frame start. The length is
					// rebuilt from the pending bytes plus the start of this read, using the same
					// low-then-high order.
					if (host.pendingLen > 0 && host.pendingLen < 3){
						if (host.pendingLen + countRec < 3){
							System.arraycopy(rec, 0, host.pending, host.pendingLen, countRec); 
							
							frame[recLen++] = host.pending[host.pendingLen];//将不足的内容更新到结果中
							host.pendingLen += countRec;
							continue;
						}else{
							if(host.pendingLen == 2){
								frameLen = (rec[0]<<8)+((host.pending[1]&0xff));
							}else{
								frameLen = ((rec[2-host.pendingLen]&0xff)<<8)+((rec[1-host.pendingLen])&0xff);
							}
							host.pendingLen = 0;
						}
					}
					// syncCount counts consecutive 0x55 bytes. Any other byte resets it, except a
					// 0x04 right after eight of them, which starts a new frame even in the middle
					// of one.
					for (int i = 0; i < countRec; i++) {	
						if(rec[i]==(byte)0x55){
							syncCount++;
						}else if(syncCount==8&&rec[i]==(byte)0x04){
							host.receiving = false;
						}else{
							syncCount = 0;
						}
						if (rec[i] == (byte)0x04&&syncCount==8) {
							syncCount = 0;
							if (!host.receiving) {
								
								// With fewer than 3 bytes left, the start byte and any length
								// bytes are saved in host.pending, and the rest of this read is
								// skipped.
								if (countRec - i < 3) {
									System.arraycopy(rec, i, host.pending, host.pendingLen, countRec - i);
									host.pendingLen = countRec - i;
									System.arraycopy(rec,i,frame, 0, host.pendingLen); 
									recLen = host.pendingLen;
									host.receiving = true;
									break;
								}else{
									frameLen = ((rec[i+2]&0xff)<<8)+((rec[i+1])&0xff);
								}
								recLen = 0;
								host.receiving = true;
							}
						}else if (rec[i] == (byte)0x06 && host.receiving && (frameLen+3) == recLen) {
							host.receiving = false;
							frame[recLen++] = rec[i];
							
							// 过滤 0603
							if (frame[7] == 0x06 && frame[8] == 0x03) {
								host.pendingLen = 0;
								System.out.println("过滤 0603");
							} else {
								for (int j = 0; j < recLen; j++) {
									host.dispatchByte(frame[j]);
								}
								host.pendingLen = 0;
								if (host.listener != null) {
									host.listener.OnRecUsbData();
								}
							}
							recLen = 0;
						}
						if (host.receiving){
							frame[recLen++] = rec[i];
						}
					}
				} else {
					// An empty read sleeps 10 ms before polling again. Any exception ends the
					// thread.
					SystemClock.sleep(10);
				}

			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	}
  }

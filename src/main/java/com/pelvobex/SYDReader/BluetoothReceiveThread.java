/*
 * Reads raw bytes from the client's input stream in an endless loop and rebuilds frames from them.
 * A frame starts with eight 0x55 bytes and a 0x04 byte, is collected into a local buffer, and ends
 * at a 0x06 byte that arrives exactly when the collected length matches the header's length field.
 * Each finished frame is passed byte by byte to the client's onReadByte, and then the client's
 * data listener is notified. The receiving flag, pendingHeader and pendingLength live on the
 * client and carry a header whose length field is split across two reads. Any exception ends the
 * loop, marks the client as not connected and calls handleReceiveExit.
 */
package com.pelvobex.SYDReader;

import android.os.SystemClock;

/**
 * 蓝牙数据接收线程
 */
final class BluetoothReceiveThread extends Thread {
 	final BluetoothClient client;
	
	BluetoothReceiveThread(BluetoothClient client) {
		this.client = client;
	}
  
	@Override
	public final void run() {

		  // Holds the frame being built, from its 0x04 byte onward; a frame that outgrows these
		  // 4096 bytes is dropped by the overflow branch below.
		  byte[] frame = new byte[4096];
		  this.client.clearReceiveBuffer();
		  Logger.info("BluetoothClient", "蓝牙接收线程启动成功!");
	      byte [] receiveTemp = new byte[1024];
	      this.client.pendingLength = 0;
	      int readLen=0;
	      int length=0;
	      int syncCount=0;
	      // 当前帧已写入 frame 的字节数
	      int pos=0;
	      try {
	         while(true) {
	           // Reads up to 1024 bytes per call; a result of zero or less only leads to the 1 ms
	           // sleep and another read.
	           readLen=this.client.inputStream.read(receiveTemp,0,1024 );
	           if(readLen>0){
					Logger.info("蓝牙接收", "蓝牙接收");
		 			Commen.printhax(receiveTemp, readLen, "蓝牙接收", 'i');

	                   // 上次接收时帧头的长度字段不完整，与本次数据拼接
	                   if (this.client.pendingLength > 0&& this.client.pendingLength<3) {
	                      // If the header still has fewer than three bytes after this read, the
	                      // bytes are stored and the thread waits for the next read.
	                      if (this.client.pendingLength +readLen < 3) {
	                         System.arraycopy(receiveTemp, 0, this.client.pendingHeader, this.client.pendingLength, readLen);
	                         frame[pos] = this.client.pendingHeader[this.client.pendingLength];
	                         this.client.pendingLength += readLen;
	                         pos++;
	                         continue;
	                      } else {
	                         if (this.client.pendingLength == 2) {
	                            // With two bytes pending, the 0x04 and the low length byte are
	                            // already held, so receiveTemp[0] is the high byte; pending {0x04,
	                            // 0x10} plus 0x01 gives 0x0110 = 272.
	                            length = (receiveTemp[0] << 8) + (this.client.pendingHeader[1] & 0xff);
	                         } else {    
	                            // With one byte pending, only the 0x04 is held, so receiveTemp[0]
	                            // is the low byte and receiveTemp[1] the high byte.
	                            length = ((receiveTemp[2 - this.client.pendingLength] & 0xff) << 8) + (receiveTemp[1 - this.client.pendingLength] & 0xff);
	                         }
	                         
	                         this.client.pendingLength = 0;
	                      }
	                   }
	                   // 帧头为 8 个 0x55 后跟 0x04，随后两字节为长度（低字节在前），帧以 0x06 结束
	                   for (int j = 0; j < readLen; j++) 
	                   {
	                      // 85 is 0x55; consecutive 0x55 bytes are counted toward the eight-byte
	                      // sync run.
	                      if (receiveTemp[j] == 85) 
	                         ++syncCount;
	                      else {
	                         // A 0x04 after exactly eight 0x55 bytes clears receiving, so a new
	                         // header restarts collection even in the middle of a frame; any other
	                         // byte resets the run.
	                         if ((syncCount == 8) && (receiveTemp[j] == 4)) 
		                     {  
	                        	 this.client.receiving=false;
		                      }else{
		                      syncCount=0;
		                      }
		                   }
	                      
	                      if ((receiveTemp[j] == 4) && (syncCount == 8))
	                      {
	                         syncCount = 0;
	                         if (!this.client.receiving) {
	                            // Fewer than three bytes left means the length field is cut off,
	                            // so the partial header is saved and scanning of this read stops.
	                            if (readLen - j < 3) {
	                              System.arraycopy(receiveTemp, j, this.client.pendingHeader, this.client.pendingLength, readLen - j);
	                               this.client.pendingLength = (readLen - j);
	                               System.arraycopy(receiveTemp, j, frame, 0, this.client.pendingLength);
	                            
	                               pos = this.client.pendingLength;
	                               this.client.receiving = true;
	                               break;
	                            }
	                            
	                            // The length is stored low byte first: bytes 04 20 00 give 0x0020
	                            // = 32.
	                            length =  ((receiveTemp[j + 2] & 0xff) << 8) + (receiveTemp[j + 1] & 0xff);
	                             
	                            this.client.receiving = true;

	                            // pos restarts at 0 and the receiving block below stores this 0x04
	                            // at frame[0], so frame offsets count from the 0x04.
	                            pos = 0;
	                         
	                         }
	                      } else if ((receiveTemp[j] == 6) && (this.client.receiving) && (length + 3 == pos) && (pos < frame.length)) {
	                          
	                         // The terminator is taken only at pos == length + 3, which counts the
	                         // 0x04, two length bytes and the data; for length 32 the 0x06 must
	                         // arrive at pos 35.
	                         this.client.receiving = false;
	                         frame[pos] = receiveTemp[j];
	                         pos += 1;
	                         // A frame holding 6 then 3 at offsets 7 and 8 is discarded without
	                         // being passed on or signalled.
	                         if ((frame[7] == 6) && (frame[8] == 3)) {
	                        	this.client.pendingLength = 0;
	                        	System.out.println("过滤 0603");
                            }else{
		                      // The whole frame is passed on, including the leading 0x04, the
		                      // length bytes and the closing 0x06.
		                      for (int i = 0; i < pos; i++) {
		                          this.client.onReadByte(frame[i]);
		                      }
		                         this.client.pendingLength = 0;
		                         if(this.client.dataListener!=null)
		                         {
		                        	 this.client.dataListener.OnRecUsbData();
		                         }

	                         }
	                         
	                         pos = 0;
	                      }
	                      // While a frame is open, every byte, including the 0x04 that opened it,
	                      // is appended at pos.
	                      if (this.client.receiving) {
	                         if (pos < frame.length) {
	                            frame[pos] = receiveTemp[j];
	                            pos += 1;
	                         } else {
	                            // 帧长度超出接收缓冲，丢弃当前帧
	                            this.client.receiving = false;
	                            pos = 0;
	                         }
	                      }
	                   }
	                   SystemClock.sleep(1);
	            }else{
                    SystemClock.sleep(1);
	           }
	        }

	      } catch (Exception e) {
	         e.printStackTrace();
	         this.client.connected = false;
	         
	         // The closing flag separates a requested shutdown from a failure; handleReceiveExit
	         // runs in both cases.
	         if (this.client.closing) {
	        	 this.client.clearReceiveBuffer();
	        	 this.client.handleReceiveExit();
	        	 Logger.info("BluetoothClient", "蓝牙接收线程退出!");
	         } else {
	        	 Logger.error("BluetoothClient", "蓝牙接收线程发生异常!");
	             this.client.handleReceiveExit();
	          }
	      }
	   }
}

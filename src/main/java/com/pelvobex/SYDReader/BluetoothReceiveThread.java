package com.pelvobex.SYDReader;

import android.os.SystemClock;

/**
 * 蓝牙数据接收线程
 */
final class BluetoothReceiveThread extends Thread {
 	final BluetoothClient client;
	
	BluetoothReceiveThread(BluetoothClient paramBluetoothClient) {
		this.client = paramBluetoothClient;
	}
  
	@Override
	public final void run() {

		  byte[] arrayOfByte1 = new byte[4096];
		  this.client.clearReceiveBuffer();
		  Logger.info("BluetoothClient", "蓝牙接收线程启动成功!");
	      byte [] receiveTemp = new byte[1024];
	      this.client.pendingLength = 0;
	      int m=0;
	      int length=0;
	      int n=0;
	      // 当前帧已写入 arrayOfByte1 的字节数
	      int pos=0;
	      try {
	         while(true) {
	           m=this.client.inputStream.read(receiveTemp,0,1024 );
	           if(m>0){
					Logger.info("蓝牙接收", "蓝牙接收");
		 			Commen.printhax(receiveTemp, m, "蓝牙接收", 'i');

	                   // 上次接收时帧头的长度字段不完整，与本次数据拼接
	                   if (this.client.pendingLength > 0&& this.client.pendingLength<3) {
	                      if (this.client.pendingLength +m < 3) {
	                         System.arraycopy(receiveTemp, 0, this.client.pendingHeader, this.client.pendingLength, m);
	                         arrayOfByte1[pos] = this.client.pendingHeader[this.client.pendingLength];
	                         BluetoothClient bluetoothClient = this.client;
	                         bluetoothClient.pendingLength += m;
	                         pos++;
	                         continue;
	                      } else {
	                         int length2;
	                         if (this.client.pendingLength == 2) {
	                            length2 = receiveTemp[0] << 8;
	                            byte lowByte = this.client.pendingHeader[1];
	                            length = length2 + (lowByte & 0xff);
	                         } else {    
	                        	length2 = (receiveTemp[2 - this.client.pendingLength] & 0xff) << 8;
	                            byte lowByte = receiveTemp[1 - this.client.pendingLength];
	                            length = length2 + (lowByte & 0xff);
	                         }
	                         
	                         this.client.pendingLength = 0;
	                      }
	                   }
	                   // 帧头为 8 个 0x55 后跟 0x04，随后两字节为长度（低字节在前），帧以 0x06 结束
	                   for (int j = 0; j < m; j++) 
	                   {
	                      if (receiveTemp[j] == 85) 
	                         ++n;
	                      else {
	                         if ((n == 8) && (receiveTemp[j] == 4)) 
		                     {  
	                        	 this.client.receiving=false;
		                      }else{
		                      n=0;
		                      }
		                   }
	                      
	                      if ((receiveTemp[j] == 4) && (n == 8))
	                      {
	                         n = 0;
	                         if (!this.client.receiving) {
	                            if (m - j < 3) {
	                              System.arraycopy(receiveTemp, j, this.client.pendingHeader, this.client.pendingLength, m - j);
	                               this.client.pendingLength = (m - j);
	                               System.arraycopy(receiveTemp, j, arrayOfByte1, 0, this.client.pendingLength);
	                            
	                               pos = 0 + this.client.pendingLength;
	                               this.client.receiving = true;
	                               break;
	                            }
	                            
	                            length =  ((receiveTemp[j + 2] & 0xff) << 8) + (receiveTemp[j + 1] & 0xff);
	                             
	                            this.client.receiving = true;

	                            pos = 0;
	                         
	                         }
	                      } else if ((receiveTemp[j] == 6) && (this.client.receiving) && (length + 3 == pos) && (pos < arrayOfByte1.length)) {
	                          
	                         this.client.receiving = false;
	                         arrayOfByte1[pos] = receiveTemp[j];
	                         pos += 1;
	                         if ((arrayOfByte1[7] == 6) && (arrayOfByte1[8] == 3)) {
	                        	this.client.pendingLength = 0;
	                        	System.out.println("过滤 0603");
                            }else{
		                      for (int i1 = 0; i1 < pos; i1++) {
		                          this.client.onReadByte(arrayOfByte1[i1]);
		                      }
		                         this.client.pendingLength = 0;
		                         if(this.client.dataListener!=null)
		                         {
		                        	 this.client.dataListener.OnRecUsbData();
		                         }

	                         }
	                         
	                         pos = 0;
	                      }
	                      if (this.client.receiving) {
	                         if (pos < arrayOfByte1.length) {
	                            arrayOfByte1[pos] = receiveTemp[j];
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

	      } catch (Exception localException) {
	         localException.printStackTrace();
	         this.client.connected = false;
	         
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

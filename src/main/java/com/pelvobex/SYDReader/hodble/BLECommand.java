/*
 * Rebuilds one framed reply from chunks passed in order to parseCommand, and records the outcome
 * in a completion status that waitReply polls. The first chunk must start with eight 0x55 bytes,
 * then 0x04, then a two-byte length. Later chunks are appended until the frame ends with 0x06.
 * nFrameLen, isFindHand, isOver, mRecvData and mRecvBytes carry over between calls.
 * createAPDUCommand wraps outgoing commands with the same sync, head and tail bytes.
 */
package com.pelvobex.SYDReader.hodble;

import android.util.Log;

import com.pelvobex.SYDReader.DataListener;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BLECommand {
	protected static int EXEC_RUNNING = 0;
	protected static int EXEC_CRCERROR = 4;
	protected static int EXEC_TIMEOUT = 3;
	protected static int EXEC_ERROR = 2;
	protected static int EXEC_SUCCESS = 1;
	protected byte[] mRecvData = null;
	protected int mRecvBytes = 0;
	protected int mLength = 0;
	protected long mTickCount = 0;
	protected int mCompleteStatus = EXEC_RUNNING;
	private static boolean mIsDebug = false;
	private static final int RXBUF_MAX_SIZE = 1024 * 4;
	private static String TAG = BLECommand.class.getName();
	private int mRxBufCnt;
	private int mRxBufInIdx;
	private int mRxBufOutIdx;
	private int mTmp_len = 0;
	private ReentrantReadWriteLock mRxLock = new ReentrantReadWriteLock();
	private byte[] mRxBuf = new byte[RXBUF_MAX_SIZE];
	private DataListener mListener;

	public BLECommand(DataListener listener) {
		mListener = listener;
	}
	private int nFrameLen=0;
	private boolean isOver=true;
	private boolean isFindHand=false;
	public void parseCommand(byte[] data) {
		if(mIsDebug){
			Log.e("parseCommand", "=="+"parseCommand"+"=="+"进来了"+"=="); 
		}
		resetTickCount();
		if(data==null || data.length==0){
			Log.e("parseCommand", "data is null"); 
			setComplete(EXEC_ERROR);
			isOver=true;
			return;
		}
		if(!isFindHand){
			// An error here leaves isFindHand false, so the next chunk is again checked as a frame
			// start.
			if(data.length<11){
				Log.e("parseCommand", "data length is error");
				setComplete(EXEC_ERROR);
				return;
			}
			for(int i=0;i<8;i++){
				if(data[i]!=0x55){
					Log.e("parseCommand", "同步码 is error"); 
					setComplete(EXEC_ERROR);
					return;
				}
			}
			if(data[8]!=0x04){
				Log.e("parseCommand", "包头 is error");
				setComplete(EXEC_ERROR);
				return;
			}
			  
			isFindHand=true;
			// The length is read low byte first: bytes 0x05, 0x00 give an nFrameLen of 5, and the
			// whole frame is then nFrameLen + 12 = 17 bytes.
			nFrameLen=data[9]&0xff;
			nFrameLen+=(data[10]&0xff)*256; 
			Log.e("parseCommand", "nFrameLen:"+nFrameLen);
			// A chunk shorter than the whole frame sets isOver to false, which sends later calls
			// to the append branch. Otherwise index 11 + nFrameLen is in range for the tail check.
			if((nFrameLen+12)>data.length){
				isOver=false;
			} 
			// Keeps the frame from the 0x04 head through the tail, leaving out the sync bytes:
			// nFrameLen + 4 bytes, which is 9 when nFrameLen is 5.
			mRecvData = new byte[nFrameLen +  4] ;
			mRecvBytes = 0;
			for(int i=8+0;i<data.length && mRecvBytes<mRecvData.length;i++){
				mRecvData[mRecvBytes] =data[i];
				mRecvBytes++;
			}
			if (isOver) {
				isFindHand=false;
				if(data[11+nFrameLen]!=0x06){
					Log.e("parseCommand", "包尾 is error");
					setComplete(EXEC_ERROR);
					isOver=true;
					 
				}else{
					 
					setComplete(EXEC_SUCCESS);
					isOver=true;
					if(mListener!=null){
					    mListener.OnRecUsbData();
					}
				}
			}
			if(mIsDebug){
				Log.e("mRecvBytes", "=="+mRecvBytes); 
			}
		}else{
			if(!isOver){
				// The tail is checked on this chunk's last byte before the chunk is copied. A
				// chunk that would overrun the buffer ends the frame as an error.
				if((nFrameLen+4)==(data.length+mRecvBytes)){
					if(data[data.length-1]!=0x06){
						Log.e("parseCommand", "包尾 is error");
						setComplete(EXEC_ERROR);
						isOver=true;
						isFindHand=false;	
					}else{
						 
						setComplete(EXEC_SUCCESS);
						isOver=true;
						for(int i=0;i<data.length;i++){
							mRecvData[mRecvBytes] =data[i];
							mRecvBytes++;
						} 
						isFindHand=false;
						if(mListener!=null){
						    mListener.OnRecUsbData();
						}
					}
					 
				}else if((nFrameLen+4)>(data.length+mRecvBytes)){
					for(int i=0;i<data.length;i++){
						mRecvData[mRecvBytes] =data[i];
						mRecvBytes++;
					}   
				}else if((nFrameLen+4)<(data.length+mRecvBytes)){
				  
				
				    	Log.e("parseCommand", "data length is error");
						setComplete(EXEC_ERROR);
						isOver=true;
						isFindHand=false;	 
					
				 
				}
				if(mIsDebug){
					Log.e(TAG, "mRecvData:[" + BleDevice.byteArrayToString(mRecvData) + "]");
				}
			}
		}
	}

	public boolean getResult() {
		return mCompleteStatus == EXEC_SUCCESS ? true : false;
	}
	
	/**
	 * Returns the receive buffer itself, not a copy, and only after a successful frame. Any other
	 * status gives null.
	 */
	public byte[] getResultData() {
		if (mCompleteStatus != EXEC_SUCCESS) {
			if(mIsDebug){
				Log.e("getResultData", "completestatus is error!");
			} 
			return null;
		}
		if(mIsDebug){
			Log.e(TAG, "mRecvData:[" + BleDevice.byteArrayToString(mRecvData) + "]");
		}
		return mRecvData;
	}

	/**
	 * Returns true for any finished status, errors included, so callers still need getResult. If
	 * no chunk arrives, it gives up after 151 sleeps (about 15.1 s), because each parseCommand
	 * call resets the count.
	 */
	public boolean waitReply() {
		do {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				mTickCount = 15000; // cancelled: one last look at the reply, then no more waiting
			}
			mTickCount += 100;
			if (mCompleteStatus != EXEC_RUNNING) {
				return true;
			}
		} while (mTickCount <= 15000);
		setComplete(EXEC_TIMEOUT);
		return false;
	}

	protected void resetTickCount() {
		mTickCount = 0;
	}

	protected void setComplete(int error) {
		mCompleteStatus = error;
	}

	// Frame: 8 x 0x55 sync, 0x04 head, payload, CRC16 (low byte first), 0x06 tail
	public byte[] createAPDUCommand(byte[] cmd) {
		int  wIndex = 0;
		// Output is cmd.length + 12 bytes, so a 3-byte command gives 15 bytes, with the CRC at
		// indexes 12 and 13 and the tail at 14.
		byte[] sendData = new byte[cmd.length + 12];
		int i;
		for (i = 0; i < 8; i++) 
		{
			sendData[wIndex++] = 0x55; 
		} 
		sendData[wIndex++] = 0x04;
		int commandLen = cmd.length;
		System.arraycopy(cmd, 0, sendData, wIndex, commandLen);
		wIndex += commandLen;
		// The CRC covers only cmd, not the sync or head bytes.
		int crc = (BLECrc16.CRC_XModem(cmd));
		sendData[wIndex++] = (byte) (crc  & 0xFF);
		sendData[wIndex++] = (byte) (crc >> 8 & 0xFF);
		sendData[wIndex++] = 0x06;		

		return sendData;
	}
}

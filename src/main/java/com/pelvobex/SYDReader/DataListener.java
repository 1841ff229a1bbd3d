package com.pelvobex.SYDReader;

/** Told by a transport when a whole message has been buffered for reading. */
public interface DataListener {
	/** One message from the decode server is buffered (TcpClient.read). */
	void OnRecServerData();

	/** One whole link frame from the reader is buffered (recvRfid / recvServer). */
	void OnRecUsbData();
}

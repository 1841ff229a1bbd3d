/*
 * Holds one TCP connection to the decode server and splits its incoming bytes into 0x7E-framed
 * messages on a background thread. Each complete message goes into a synchronized queue, and the
 * listener is told. Callers then drain the queue with read and send through write or send. connect
 * must come first: it closes any previous socket and clears the queue. close drops the socket,
 * which ends the reader thread's blocking read.
 */
package com.pelvobex.SYDReader;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;

/**
 * TCP link to the decode server. Its reader thread cuts the stream into messages (each framed by
 * 0x7E flags, see CommcenterDc.TransferredMeaning) and tells the listener of each; read takes one.
 */
public class TcpClient {
	private static final int FLAG = 0x7E;

	private final DataListener listener;
	private final LinkedList<byte[]> messages = new LinkedList<byte[]>();
	private Handler handler;
	private Socket socket;
	private OutputStream out;

	public TcpClient(DataListener listener) {
		this.listener = listener;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * The old link is closed and the queue emptied before the new thread starts, so read never
	 * hands back a message from an earlier connection. The thread gets the local s rather than the
	 * field, so a later connect or close can swap the field without changing which socket this
	 * thread reads. The connect timeout is 10 s.
	 */
	public boolean connect(String host, int port) {
		try {
			close();
			final Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), 10000);
			socket = s;
			out = s.getOutputStream();
			synchronized (messages) {
				messages.clear();
			}
			new Thread("TcpClient") {
				public void run() {
					receive(s);
				}
			}.start();
			return true;
		} catch (Exception e) {
			Logger.error("TcpClient", "connect " + host + ":" + port + " failed: " + e);
			return false;
		}
	}

	/**
	 * Runs until the stream ends or throws, including when close shuts the socket. A 0x7E opens a
	 * message. A later 0x7E closes it only if at least one byte came between the two flags. Bytes
	 * outside a message are dropped. Example: 7E 01 02 7E queues the four bytes 7E 01 02 7E.
	 */
	private void receive(Socket s) {
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		boolean inside = false;
		try {
			InputStream in = s.getInputStream();
			int b;
			while ((b = in.read()) != -1) {
				// With only the opening flag buffered, a second 0x7E fails the size check and
				// falls to the next branch, which starts the message again. So 7E 7E 05 7E gives
				// 7E 05 7E.
				if (b == FLAG && inside && msg.size() > 1) {
					msg.write(b);
					synchronized (messages) {
						messages.add(msg.toByteArray());
					}
					msg.reset();
					inside = false;
					listener.OnRecServerData();
				} else if (b == FLAG) {
					msg.reset();
					msg.write(b);
					inside = true;
				} else if (inside) {
					msg.write(b);
				}
			}
		} catch (IOException e) {
			Logger.info("TcpClient", "closed: " + e.getMessage());
		}
	}

	/** Takes the oldest whole message into buf; its length, or 0 when none is buffered. */
	public int read(byte[] buf) {
		synchronized (messages) {
			if (messages.isEmpty()) {
				return 0;
			}
			byte[] m = messages.removeFirst();
			// If buf is shorter than the message, only its first buf.length bytes are copied, and
			// the message is still removed from the queue.
			int n = Math.min(m.length, buf.length);
			System.arraycopy(m, 0, buf, 0, n);
			return n;
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (out == null) {
			throw new IOException("not connected");
		}
		out.write(b, off, len);
		out.flush();
	}

	public void send(byte[] b, int off, int len) {
		try {
			write(b, off, len);
		} catch (IOException e) {
			Logger.error("TcpClient", "send failed: " + e);
		}
	}

	/**
	 * The fields are cleared before the socket is closed, so a write racing with close sees out ==
	 * null and fails with "not connected".
	 */
	public void close() throws IOException {
		Socket s = socket;
		socket = null;
		out = null;
		if (s != null) {
			s.close();
		}
	}
}

// Stand-in for the SYD decode server (an outside TCP service that can't be had here), on loopback. It speaks the
// messages the SDK builds and parses: 7E-framed escaped messages (pelvobex.jni.CommcenterDc) of
// length (2, LE) | key (8) | mode | communication id (2) | serial | name | items (length (2, LE), id (2, LE), value).
// It can't decode a card: to the reader's card search (item 0101, inner frame 06 01) it answers by asking the
// reader for the card's data (inner frame 02 01); to that data (item 0102, inner frame 01 xx) it answers with the
// same data as the read result (inner frame 04 01). Every answer carries the result item 0201 (0 = OK).
package bench;

import pelvobex.jni.CommcenterDc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SydDecodeServer {
    private static final byte[] SESSION = {0x01, 0x5A};
    private final ServerSocket server;

    public SydDecodeServer() throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "SydDecodeServer");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "SydDecodeServer-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                msg.write(b);
                if (b == 0x7E && msg.size() > 1) {
                    byte[] answer = answer(CommcenterDc.ReverseTransferredMeaning(msg.toByteArray()));
                    int[] len = new int[1];
                    out.write(CommcenterDc.TransferredMeaning(answer, len), 0, len[0]);
                    out.flush();
                    msg.reset();
                } else if (b == 0x7E) {
                    msg.reset();
                    msg.write(b);
                }
            }
        } catch (IOException e) {
            // the phone closed the session
        }
    }

    /** The answer to one message (with its two flags kept at both ends), without escaping. */
    private static byte[] answer(byte[] m) {
        Map<Integer, byte[]> items = new LinkedHashMap<>();
        for (int p = 16; p + 4 <= m.length - 1; ) {
            int len = (m[p] & 0xFF) | (m[p + 1] & 0xFF) << 8;
            if (len < 4 || p + len > m.length - 1) break;
            byte[] value = new byte[len - 4];
            System.arraycopy(m, p + 4, value, 0, value.length);
            items.put((m[p + 2] & 0xFF) | (m[p + 3] & 0xFF) << 8, value);
            p += len;
        }
        byte[] inner = items.containsKey(0x0101) ? items.get(0x0101) : items.get(0x0102);
        if (inner == null || inner.length < 8) {
            return message(m, error("请求缺少数据单元"), null);
        }
        byte[] data = new byte[((inner[3] & 0xFF) | (inner[4] & 0xFF) << 8)];
        System.arraycopy(inner, 5, data, 0, Math.min(data.length, inner.length - 5));
        if (inner[1] == 0x06 && inner[2] == 0x01 && data.length > 0 && data[0] == 0) {
            return message(m, new byte[4], SydReaderDevice.inner(0x02, 0x01, new byte[0]));
        }
        if (inner[1] == 0x01 && data.length > 0 && data[0] == 0) {
            return message(m, new byte[4], SydReaderDevice.inner(0x04, 0x01, data));
        }
        return message(m, new byte[4], SydReaderDevice.inner(0x04, 0x01, new byte[]{0x01}));
    }

    /** The result item's value for a failure: code 1 (4 bytes, LE), then a GBK text with its length. */
    private static byte[] error(String text) {
        byte[] t = text.getBytes(Charset.forName("GBK"));
        return SydReaderDevice.concat(new byte[]{1, 0, 0, 0, (byte) t.length}, t);
    }

    /** A message to the phone: the request's key and mode, this session's id, result item 0201 and item 0102. */
    private static byte[] message(byte[] request, byte[] result, byte[] inner) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(request, 3, 9);
        body.write(SESSION, 0, 2);
        body.write(new byte[]{0x02, 0x01}, 0, 2);
        item(body, 0x0201, result);
        if (inner != null) {
            item(body, 0x0102, inner);
        }
        int len = body.size() + 2;
        return SydReaderDevice.concat(SydReaderDevice.le(len), body.toByteArray());
    }

    private static void item(ByteArrayOutputStream body, int id, byte[] value) {
        byte[] head = SydReaderDevice.concat(SydReaderDevice.le(value.length + 4), SydReaderDevice.le(id));
        body.write(head, 0, 4);
        body.write(value, 0, value.length);
    }
}

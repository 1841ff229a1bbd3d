// Stand-in for the native library libCommcenterDc (not in the project): the escaping and framing of the
// messages between the app and the decode server. Its own scheme, self-consistent: a message goes out as
// 7E | escaped bytes | 7E, where 7E becomes 7D 5E and 7D becomes 7D 5D.
package pelvobex.jni;

import java.io.ByteArrayOutputStream;

public class CommcenterDc {
    private static final int FLAG = 0x7E;
    private static final int ESC = 0x7D;

    /** Frames and escapes raw; the result's meaningful length goes to outLen[0]. */
    public static byte[] TransferredMeaning(byte[] raw, int[] outLen) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length + 8);
        out.write(FLAG);
        for (byte b : raw) {
            int v = b & 0xFF;
            if (v == FLAG || v == ESC) {
                out.write(ESC);
                out.write(v ^ 0x20);
            } else {
                out.write(v);
            }
        }
        out.write(FLAG);
        outLen[0] = out.size();
        return out.toByteArray();
    }

    /** Undoes the escaping of one received message; its two flags are kept at both ends. */
    public static byte[] ReverseTransferredMeaning(byte[] received) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(received.length);
        for (int i = 0; i < received.length; i++) {
            int v = received[i] & 0xFF;
            if (v == ESC && i + 1 < received.length) {
                out.write((received[++i] & 0xFF) ^ 0x20);
            } else {
                out.write(v);
            }
        }
        return out.toByteArray();
    }
}

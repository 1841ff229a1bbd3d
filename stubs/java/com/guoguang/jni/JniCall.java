// Stand-in for the native photo codec libJniCall (a proprietary decoder of the ID card's compressed
// photo, not in the project): it cannot decode, so it writes a plain grey 102x126 24-bit BMP placeholder.
package com.guoguang.jni;

public class JniCall {
    private static final int WIDTH = 102;
    private static final int HEIGHT = 126;

    /** Writes the placeholder BMP (54-byte header, 126 rows of 308 bytes) to bmp; returns 1. */
    public static int Huaxu_Wlt2Bmp(byte[] wlt, byte[] bmp, int unused) {
        int row = (WIDTH * 3 + 3) / 4 * 4;
        int size = 54 + row * HEIGHT;
        java.util.Arrays.fill(bmp, 0, size, (byte) 0x80);
        int[] header = {'B', 'M', size, size >> 8, size >> 16, size >> 24, 0, 0, 0, 0, 54, 0, 0, 0,
                40, 0, 0, 0, WIDTH, 0, 0, 0, HEIGHT, 0, 0, 0, 1, 0, 24, 0, 0, 0, 0, 0,
                row * HEIGHT, (row * HEIGHT) >> 8, (row * HEIGHT) >> 16, 0};
        for (int i = 0; i < header.length; i++) {
            bmp[i] = (byte) header[i];
        }
        java.util.Arrays.fill(bmp, header.length, 54, (byte) 0);
        return 1;
    }
}

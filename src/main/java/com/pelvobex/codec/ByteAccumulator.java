/*
 * Growable byte buffer: bytes from raw arrays or hex strings are appended to a list of boxed Byte
 * values, and toByteArray copies them out in insertion order. PduCodec builds its outgoing packets
 * with it.
 */
package com.pelvobex.codec;

import com.pelvobex.SYDReader.Commen;

import java.util.ArrayList;

public final class ByteAccumulator {

    public final void clear() {
        _data.clear();
    }

    public final void appendHex(String value) {
        byte[] bf = Commen.hexstr2byte(value);
        append(bf);
    }

    public final void append(byte[] array) {

        for (byte item : array) {
            _data.add(item);
        }
    }

    public final byte[] toByteArray() {

        final int size = _data.size();
        byte[] data = new byte[size];

        for (int i = 0; i < size; ++i) {
            data[i] = _data.get(i);
        }

        return data;
    }

    private ArrayList<Byte> _data;

    public ByteAccumulator() {
        // The 1024 is only the list's starting capacity; the buffer still grows past it.
        _data = new ArrayList<Byte>(1024);
    }
}

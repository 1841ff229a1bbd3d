package com.pelvobex.SYDReader;

import java.util.LinkedHashMap;
import java.util.Map;

/** The items of one server message, by 4-hex-digit id, in the order they came or were added. */
public final class CardReader {
	public Map<String, Object> items = new LinkedHashMap<String, Object>();

	public void addItem(String id, byte[] value) {
		items.put(id, value);
	}

	public boolean has(String id) {
		return items.containsKey(id);
	}

	public byte[] get(String id) {
		return (byte[]) items.get(id);
	}

	/** Hex of the items in the layout PduCodec.decode reads: length (2, LE, with the header), id (LE), value. */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, Object> e : items.entrySet()) {
			byte[] v = (byte[]) e.getValue();
			int len = v.length + 4;
			byte[] id = Commen.hexstr2byte(e.getKey());
			s.append(Commen.byteArrayToString(new byte[] { (byte) len, (byte) (len >> 8), id[1], id[0] }));
			s.append(Commen.byteArrayToString(v));
		}
		return s.toString();
	}
}

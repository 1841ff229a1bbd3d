/*
 * Converts between escaped frames and CardReader item maps. decode unescapes a frame and reads the
 * version, serial and name from header bytes 12 to 15. It then checks the body from byte 16 (the
 * last byte excluded) as length-prefixed items, parses them into a new CardReader, and joins
 * "0146" fragments. encode wraps a payload as item 0101 or 0102, prefixes a token key, a type byte
 * and header fields, adds a 2-byte length and escapes the result into out. The static buffer and
 * session are replaced on every encode call.
 */
package com.pelvobex.codec;

import android.text.TextUtils;

import com.pelvobex.SYDReader.CardReader;
import com.pelvobex.SYDReader.Commen;
import com.pelvobex.SYDReader.Logger;
import com.pelvobex.SYDReader.PacketStream;
import com.pelvobex.SYDReader.ReaderSession;

import pelvobex.jni.CommcenterDc;

public final class PduCodec {
    private static ByteAccumulator buffer;
    private static byte[] signature = "yife0003".getBytes();
    private static ReaderSession session;
    /**
     * Selects the type byte written by encode: 1 gives 03, and any other value gives 02.
     */
    public static byte mode = 0;
    static byte flag = 0;

    public static PacketStream decode(final byte[] message)
    {
        final byte[] srcmsg = CommcenterDc.ReverseTransferredMeaning(message);

        Commen.printhax(srcmsg, srcmsg.length, "socket_rec_明文", 'e');

        PacketStream result = new PacketStream();

        // A frame needs the 16 header bytes plus the excluded last byte. A shorter frame returns a
        // PacketStream with no reader set.
        if (srcmsg.length < 16 + 1) {
            Logger.error("socket_rec_明文 错误", "接收数据校验：pdu数据单元有误！");
            return result;
        }

        result.setVersion(Commen.hax2str(srcmsg, 12, 2));
        result.setName(Commen.hax2str(srcmsg, 15, 1));
        result.setSerial(Commen.hax2str(srcmsg, 14, 1));
        boolean valid = false;
        // For example, a 30-byte frame gives a 13-byte body copied from offsets 16 to 28.
        byte[] pdu = new byte[srcmsg.length - 16 - 1];
        System.arraycopy(srcmsg, 16, pdu, 0, pdu.length);
        CardReader reader = new CardReader();
        int size = pdu.length;
        //验证数据格式合法性

        //计算是否包含有效数据
        int sum = 0;

        // This loop runs its body at most once. Every break means the frame is invalid, and
        // reaching the parse loop means it is valid.
        while (true) {
            if (sum < size) {
                // A non-zero first length byte starts an item. A zero byte there is treated as the
                // end of the items, or as an empty body if it is at offset 0.
                if (pdu[sum] != 0) {

                    //判断会越界
                    if (sum + 4 > size) break;
                    //头部2字节为长度
                    int itemLen = ((pdu[sum] & 0xFF) | (pdu[sum + 1] & 0xFF) << 8);

                    // A length under 4 could not even hold the header, and requiring 4 also makes
                    // sum advance on every pass.
                    if (itemLen < 4) break;
                    sum += itemLen;

                    // The last item must end exactly at the body end or at a zero byte.
                    // Overrunning the end rejects the whole frame.
                    if (sum > size) break;
                    continue;
                }

                if (sum == 0) break;

                //遇到0字节，只解析之前的pdu
                size = sum;
            }

            int pduLen;

            // This second pass relies on the check above, so every length it reads is at least 4
            // and stays within size.
            for (int pos = 0; pos < size; pos += pduLen) {
                //读取pdu字节数
                pduLen = ((pdu[pos] & 0xFF) | (pdu[pos + 1] & 0xFF) << 8);
                //读取pdu数据
                String itemId = Commen.makeworld(pdu, pos + 2, 2);
                byte[] value = new byte[pduLen - 4];
                System.arraycopy(pdu, pos + 4, value, 0, value.length);
                byte[] merged;

                // A "0146" item whose value byte 2 is 9 is a fragment. Fragments are stored as the
                // first 5 bytes of the latest fragment, then a fragment count, then each
                // fragment's payload after its 5-byte head, prefixed by a one-byte length.
                if ("0146".equals(itemId) && value.length >= 5 && value[2] == 9) {
                    byte index;
                    int oldLen;
                    byte[] items = null;

                    if (reader.items.containsKey("0146")
                            && ((byte[]) reader.items.get("0146")).length >= 6) {
                        items = (byte[]) reader.items.get("0146");
                        index = items[5];
                        oldLen = items.length;
                        // Trace: a first 9-byte fragment builds 11 bytes, with count 1 at offset
                        // 5, length 4 at offset 6 and the payload at offsets 7 to 10. A second
                        // 8-byte fragment then gives 8+11-4=15 bytes, with the old 5 bytes at
                        // offsets 6 to 10, length 3 at offset 11 and the payload at offsets 12 to
                        // 14.
                        merged = new byte[value.length + oldLen - 4];
                    } else {
                        merged = new byte[value.length + 2];
                        index = 0;
                        oldLen = 0;
                    }

                    ++index;
                    //复制信息包前5字节
                    System.arraycopy(value, 0, merged, 0, 5);
                    //第6字节为当前累计次数
                    merged[5] = index;
                    int count = 6;

                    if (index > 1) {
                        count = oldLen - 6;
                        //如果非首次填充，需加上前面累计信息包，不计头部6字节
                        System.arraycopy(items, 6, merged, 6, count);
                        count += 6;
                    }

                    //填充当前信息包长度
                    merged[count] = (byte) (value.length - 5);
                    //填充当前信息包
                    System.arraycopy(value, 5, merged, count + 1, value.length - 5);
                } else {
                    merged = value;
                }

                // Any other item id overwrites an earlier entry with the same id.
                reader.items.put(itemId, merged);
            }

            valid = true;
            break;
        }

        if (!valid) {
            Logger.error("socket_rec_明文 错误", "接收数据校验：pdu数据单元有误！");
        } else {
            result.setReader(reader);
        }

        return result;
    }

    /**
     * Only the first length bytes of pdu are used. The return value is the escaped length written
     * into out, which must be large enough to hold it.
     */
    public static int encode(byte[] pdu, int length,
                             String token, byte[] out, String version, boolean fresh) {

        final int[] escapedLen = new int[1];
        byte[] data = new byte[length];
        System.arraycopy(pdu, 0, data, 0, length);
        session = new ReaderSession();
        session.setVersion(version);
        // When fresh is true the serial is "01" and the item id is "0101"; otherwise they are "02"
        // and "0102".
        session.setSerial(fresh ? "01" : "02");
        session.setName("01");
        CardReader reader = new CardReader();
        buffer = new ByteAccumulator();
        buffer.clear();
        buffer.append(data);
        String field = fresh ? "0101" : "0102";
        reader.addItem(field, buffer.toByteArray());
        session.setReader(reader);
        // makeKey cuts or pads the token to 16 characters, which are then converted from hex, and
        // the result leads the packet.
        byte[] key = Commen.hexstr2byte(makeKey(TextUtils.isEmpty(token) ? "" : token, 16));
        buffer = new ByteAccumulator();

        buffer.append(key);
        field = mode == 1 ? "03" : "02";
        buffer.appendHex(field);
        buffer.appendHex(session.getVersion());
        buffer.appendHex(session.getSerial());
        buffer.appendHex(session.getName());
        buffer.appendHex(session.getReader().toString());

        byte[] packet = buffer.toByteArray();
        Commen.printhax(packet, packet.length, "socket_send_明文", 'e');
        //头部计数（头部本身所占字节）
        final int offset = 2;
        //创建完整信息数组（长度为 录入字节 + 头部字节）

        final byte[] mix = new byte[packet.length + offset];
        //头部填充总长度
        System.arraycopy(Commen.int2bytes(mix.length), 0, mix, 0, offset);
        //数据填充
        System.arraycopy(packet, 0, mix, offset, packet.length);

        // Escaping can change the size of the frame, so the real length comes back through
        // escapedLen[0], not from escaped.length.
        final byte[] escaped = CommcenterDc.TransferredMeaning(mix, escapedLen);
        System.arraycopy(escaped, 0, out, 0, escapedLen[0]);
        return escapedLen[0];
    }

    //截取前keyLen位，不足时末尾补0
    private static String makeKey(String value, int keyLen)
    {
        StringBuffer strBuf = new StringBuffer();

        // For example, "abc" with keyLen 16 becomes "abc" followed by thirteen '0' characters, and
        // a 20-character value keeps only its first 16 characters.
        if (value.length() < keyLen) {
            strBuf.append(value);

            for (int i = 0; i < keyLen - value.length(); i++) {

                strBuf.append("0");
            }

            value = strBuf.toString();
        } else {

            value = value.substring(0, keyLen);
        }

        return value;
    }
}

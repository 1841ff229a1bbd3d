/*
 * Static helpers for the Bluetooth card reader: a fixed table from reader return codes to
 * user-facing message text, string cleanup for dates and photo data, JSON field lookup that yields
 * null instead of throwing, and two deprecated byte-array converters. The reader implementation in
 * this package calls getReturnMsg, formatDate, formatStr and getJSONString while it builds its
 * result events. The code table is filled once in the static initializer, and nothing in the class
 * changes it afterwards.
 */
package com.evberia.plugin.cardreader.strategy.senter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class IDReadCardUtils {

    /**
     * Keys are the codes written as decimal strings, negatives included, and several codes share
     * the same text; a code missing from the table makes getReturnMsg return null.
     */
    private static Map<String, String> returnCode = new HashMap<>();
    static {

        returnCode.put("-1", "服务器连接失败!");
        returnCode.put("-2", "无返回结果!");

        returnCode.put("1", "请放置身份证");
        returnCode.put("2", "读卡失败!");
        returnCode.put("3", "网络超时!");
        returnCode.put("4", "读卡失败!");
        returnCode.put("5", "照片解码失败!");
        returnCode.put("6", "网络异常!");
        returnCode.put("7", "网络异常!");
        returnCode.put("8", "读卡失败!");
        returnCode.put("9", "读卡失败!");
        returnCode.put("10", "网络较差,建议更换网络!");
        returnCode.put("11", "网络异常");
        returnCode.put("12", "网络异常");
        returnCode.put("13", "检查与设备连接状态");
        returnCode.put("14", "读卡失败");
        returnCode.put("15", "读卡失败");
        returnCode.put("16", "读卡失败");

        returnCode.put("99", "读卡任务忙碌");
        returnCode.put("98", "读卡中断");
        returnCode.put("100", "读卡失败");
        returnCode.put("101", "读卡失败");
        returnCode.put("102", "读卡失败");
        returnCode.put("-3", "未知错误");

    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static String getReturnMsg(String key) {
        return returnCode.get(key);
    }

    /**
     * Decodes the bytes at full size, re-encodes them as JPEG at quality 80 and returns a data
     * URI. Newlines are removed because Base64.DEFAULT inserts line breaks. Any exception returns
     * an empty string, including the one thrown at compress when the bytes decode to no bitmap.
     */
    @Deprecated
    public static String bitmapToStr(byte[] bytes) {
        String imgStr = null;
        try {
            //将字节数组读入缓冲
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            final Bitmap imageOfBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, options);

            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            imageOfBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bStream);
            byte[] bos = bStream.toByteArray();
            String encode = Base64.encodeToString(bos, Base64.DEFAULT);
            imgStr = "data:image/jpg;base64,".concat(encode).replaceAll("\n", "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return imgStr;
    }

    /**
     * Writes two uppercase hex digits per byte, padding values below 16 with a leading zero, so
     * the bytes 0x0A and 0xFF give "0AFF"; null or empty input gives an empty string.
     */
    @Deprecated
    public static String toHexString(byte[] data) {
        if (data == null || data.length < 1)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if ((data[i] & 0xFF) < 16)
                sb.append("0");
            sb.append(Integer.toHexString(data[i] & 0xFF));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Removes every dot and then the surrounding whitespace, so " 12.34 " becomes "1234". Null or
     * empty input becomes an empty string rather than null, so callers always receive a string.
     */
    public static String formatDate(String source) {
        if (!TextUtils.isEmpty(source)) {
            if (source.indexOf(".") != -1) {
                source = source.replaceAll("\\.", "");
            }
            source = source.trim();
        } else {
            source = "";
        }
        return source;
    }

    /**
     * Removes every whitespace character, including those inside the string; the reader uses it to
     * drop line breaks from Base64 photo data. Null stays null.
     */
    public static String formatStr(String source) {
        return source != null ? source.replaceAll("\\s", "") : null;
    }

    /**
     * Returns null both when the key is absent and when getString throws, logging the second case
     * under the reader's tag; obj itself must be non-null.
     */
    public static String getJSONString(JSONObject obj, String key) {
        if (obj.has(key)) {
            try {
                return obj.getString(key);
            } catch (JSONException e) {
                Log.e(STBluetoothReadCarderImpl.TAG, e.getMessage());
            }
        }
        return null;
    }
}

/*
 * Static helpers for the reader code: a lookup from the reader's return-code strings to messages
 * for display, a null-returning string read from a JSONObject, and deprecated conversions between
 * bitmaps and Base64 JPEG text. SRBluetoothCardReaderImpl uses getReturnMsg for write-card
 * failures and getJSONStringVal for every identity field it copies out of the reader's JSON
 * result.
 */
package com.evberia.plugin.cardreader.strategy.sunrise;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class IDReadCardUtils {

    /**
     * Keys are the reader's retCode strings. HashMap accepts the null key, so a null code still
     * maps to the generic read-failure text, while any code not listed here maps to null.
     */
    private static Map<String, String> returnCode = new HashMap<>();
    static {
        returnCode.put("0", "读卡成功");
        returnCode.put("-1", "获取ICCID出错");
        returnCode.put("-2", "此卡非白卡");
        returnCode.put("-3", "未检测到写卡器");
        returnCode.put(null, "读卡失败");
    }
    @Deprecated
    public static Bitmap Bytes2Bimap(byte[] b) {
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } else {
            return null;
        }
    }
    @Deprecated
    public static String bitmapToStr(Bitmap bitmap) {
        String imgString = "";
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] imageBytes = baos.toByteArray();
            imgString = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            // Base64.DEFAULT inserts line breaks, so they are stripped to keep the data URI on one
            // line. A null bitmap skips this block and returns only the prefix.
            imgString = imgString.replaceAll("\n", "");
        }
        imgString = "data:image/jpg;base64," + imgString;
        return imgString;
    }
    public static String getReturnMsg(String key) {
        return returnCode.get(key);
    }
    @Deprecated
    public static String convertIconToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] appicon = baos.toByteArray();

        String icon = Base64.encodeToString(appicon, Base64.DEFAULT);
        icon = icon.replaceAll("\n", "");
        return icon;
    }

    public  static String getJSONStringVal(JSONObject json, String key) {
        String result = null;
        // An absent key and a value that cannot be read as a string both give null; the second
        // case is logged first.
        if (json.has(key)) {
            try {
                result = json.getString(key);
            } catch (JSONException jsone) {
                Log.e(SRBluetoothCardReaderImpl.TAG, jsone.getMessage());
            }
        }
        return result;
    }
}

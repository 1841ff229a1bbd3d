// Stand-in for the Kaer reader's closed SDK (it can't be had here): the texts of its result codes.
package com.kaer.sdk.utils;

public class CardCode {
    public static final int SUCCESS = 1;
    public static final int NO_CARD = 2;
    public static final int NOT_CONNECTED = 3;
    public static final int SERVER_UNREACHABLE = 4;
    public static final int CARD_STATE = 65;

    /** The text of code; a code without one comes back as its own digits. */
    public static String errorCodeDescription(int code) {
        switch (code) {
            case SUCCESS:
                return "操作成功";
            case NO_CARD:
                return "未检测到卡片";
            case NOT_CONNECTED:
                return "蓝牙未连接";
            case SERVER_UNREACHABLE:
                return "服务器连接失败";
            case CARD_STATE:
                return "卡状态错误";
            default:
                return String.valueOf(code);
        }
    }
}

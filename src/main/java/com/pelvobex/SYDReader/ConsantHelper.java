package com.pelvobex.SYDReader;

/** Error number and text for each error code -n, at index n (err_tip). */
public final class ConsantHelper {
	public static final int[] ERROR_NUM = { 0, -1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12, -13 };

	public static final String[] ERROR_DESC = { "成功",
			"参数错误", // -1
			"设备未连接", // -2
			"设备忙", // -3
			"寻卡失败，请放置身份证后重试", // -4
			"照片解码服务失败", // -5
			"向设备发送数据失败", // -6
			"读卡失败或超时", // -7
			"数据校验错误", // -8
			"设备不支持", // -9
			"未知错误", // -10
			"连接解码服务器失败", // -11
			"平台返回命令非法", // -12
			"透传打开失败" // -13
	};
}

/*
 * Maps numeric gender and ethnicity codes to Chinese display names with a switch on each code. An
 * unknown gender code yields a single space, and an unknown ethnicity code falls to the default
 * name for minority ethnicities.
 */
package com.pelvobex.SYDReader;

public final class PersonInfoText {

	/**
	 * 获取性别名称
	 * 
	 * @param value 性别代码
	 * @return 性别名称
	 */
	public static String getGenderName(int value) {
		// Only codes 0, 1, 2 and 9 are named; any other code, such as 3, returns this single-space
		// string, never null.
		String genderName = " ";
		switch (value) {
		case 0:
			genderName = "未知";
			break;
		case 1:
			genderName = "男";
			break;
		case 2:
			genderName = "女";
			break;
		case 9:
			genderName = "未说明";
			break;
		}

		return genderName;
	}

	/**
	 * 获取民族名称
	 * 
	 * @param value 民族代码
	 * @return 民族名称
	 */
	public static String getEthnicityName(int value) {
		// The switch below has a default, so this initial value is always overwritten.
		String ethnicityName = " ";
		switch (value) {
		case 1:
			ethnicityName = "汉族";
			break;
		case 2:
			ethnicityName = "蒙族";
			break;
		case 3:
			ethnicityName = "回族";
			break;
		case 4:
			ethnicityName = "藏族";
			break;
		case 5:
			ethnicityName = "维吾尔族";
			break;
		case 6:
			ethnicityName = "苗族";
			break;
		case 7:
			ethnicityName = "彝族";
			break;
		case 8:
			ethnicityName = "壮族";
			break;
		case 9:
			ethnicityName = "布依族";
			break;
		case 10:
			ethnicityName = "朝鲜族";
			break;
		case 11:
			ethnicityName = "满族";
			break;
		case 12:
			ethnicityName = "侗族";
			break;
		case 13:
			ethnicityName = "瑶族";
			break;

		case 14:
			ethnicityName = "白族";
			break;
		case 15:
			ethnicityName = "土家族";
			break;
		case 16:
			ethnicityName = "哈尼族";
			break;
		case 17:
			ethnicityName = "哈萨克族";
			break;
		case 18:
			ethnicityName = "傣族";
			break;
		case 19:
			ethnicityName = "黎族";
			break;
		case 20:
			ethnicityName = "僳僳族";
			break;
		case 21:
			ethnicityName = "佤族";
			break;
		case 22:
			ethnicityName = "畲族";
			break;
		case 23:
			ethnicityName = "高山族";
			break;
		case 24:
			ethnicityName = "拉祜族";
			break;
		case 25:
			ethnicityName = "水族";
			break;
		case 26:
			ethnicityName = "东乡族";
			break;
		case 27:
			ethnicityName = "纳西族";
			break;
		case 28:
			ethnicityName = "景颇族";
			break;
		case 29:
			ethnicityName = "柯尔克孜族";
			break;
		case 30:
			ethnicityName = "土族";
			break;
		case 31:
			ethnicityName = "达斡尔族";
			break;
		case 32:
			ethnicityName = "仫佬族";
			break;
		case 33:
			ethnicityName = "羌族";
			break;
		case 34:
			ethnicityName = "布朗族";
			break;
		case 35:
			ethnicityName = "撒拉族";
			break;
		case 36:
			ethnicityName = "毛难族";
			break;
		case 37:
			ethnicityName = "仡佬族";
			break;
		case 38:
			ethnicityName = "锡伯族";
			break;
		case 39:
			ethnicityName = "阿昌族";
			break;
		case 40:
			ethnicityName = "普米族";
			break;
		case 41:
			ethnicityName = "塔吉克族";
			break;
		case 42:
			ethnicityName = "怒族";
			break;
		case 43:
			ethnicityName = "乌孜别克族";
			break;
		case 44:
			ethnicityName = "俄罗斯族";
			break;
		case 45:
			ethnicityName = "鄂温克族";
			break;
		case 46:
			ethnicityName = "崩龙族";
			break;
		case 47:
			ethnicityName = "保安族";
			break;
		case 48:
			ethnicityName = "裕固族";
			break;
		case 49:
			ethnicityName = "京族";
			break;
		case 50:
			ethnicityName = "塔塔尔族";
			break;
		case 51:
			ethnicityName = "独龙族";
			break;
		case 52:
			ethnicityName = "鄂伦春族";
			break;
		case 53:
			ethnicityName = "赫哲族";
			break;
		case 54:
			ethnicityName = "门巴族";
			break;
		case 55:
			ethnicityName = "珞巴族";
			break;
		case 56:
			ethnicityName = "基诺族";
			break;
		// Code 57 returns the same name as the default branch.
		case 57:
			ethnicityName = "少数民族";
			break;
		// Code 58 has no case, so it falls through to the default name.
		case 59:
			ethnicityName = "穿青族";
			break;
		case 60:
			ethnicityName = "家人族";
			break;
		// Code 98 is the only named code above 60.
		case 98:
			ethnicityName = "入籍";
			break;
		// Catches 0, 58, negative codes and any code above 60 other than 98.
		default:
			ethnicityName = "少数民族";
			break;
		}

		return ethnicityName;
	}

}

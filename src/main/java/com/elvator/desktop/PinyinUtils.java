/*
 * Converts text to pinyin using pinyin4j. Each Chinese character in the range U+4E00 to U+9FA5 is
 * replaced by its first pinyin reading, without tones. getInitials keeps only the first letter of
 * each reading and passes every other character through. getPinyin keeps whole readings and drops
 * anything that is not a digit or ASCII letter.
 */
package com.elvator.desktop;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtils {
	public static String getInitials(String str) {
		return getInitials(str, HanyuPinyinCaseType.LOWERCASE);
	}

	/**
	 * str must be non-null because it is trimmed first. For example, "微信 2" becomes "wx 2" in
	 * lowercase, with the inner space kept.
	 */
	public static String getInitials(String str, HanyuPinyinCaseType caseType) {
		String pinyinName = "";
		char[] nameChar = str.trim().toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(caseType);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		try {
			for (int i = 0; i < nameChar.length; i++) {
				if (String.valueOf(nameChar[i]).matches("[\u4e00-\u9fa5]+")) {
					pinyinName += PinyinHelper.toHanyuPinyinStringArray(nameChar[i],
							defaultFormat)[0].substring(0, 1);
				} else if (String.valueOf(nameChar[i]).matches("[0-9]+")) {
					pinyinName += nameChar[i];
				} else if (String.valueOf(nameChar[i]).matches("[a-zA-Z]+")) {
					pinyinName += nameChar[i];
				} else {
					pinyinName += nameChar[i];
				}
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
		}
		return pinyinName;
	}

	/**
	 * The same input "微信 2" gives "weixin2" here because the space is dropped. If pinyin4j rejects
	 * the format, the text built so far is returned.
	 */
	public static String getPinyin(String str) {
		String pinyinName = "";
		char[] nameChar = str.trim().toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		try {
			for (int i = 0; i < nameChar.length; i++) {
				if (String.valueOf(nameChar[i]).matches("[\u4e00-\u9fa5]+")) {
					pinyinName += PinyinHelper.toHanyuPinyinStringArray(nameChar[i], defaultFormat)[0];
				} else if (String.valueOf(nameChar[i]).matches("[0-9]+")) {
					pinyinName += nameChar[i];
				} else if (String.valueOf(nameChar[i]).matches("[a-zA-Z]+")) {
					pinyinName += nameChar[i];
				}
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
		}
		return pinyinName;
	}
}

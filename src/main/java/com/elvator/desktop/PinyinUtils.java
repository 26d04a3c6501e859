package com.elvator.desktop;

import c.a.a.e.a_2;
import c.a.a.e.b_2;

public class PinyinUtils {
	public static String getInitials(String str) {
		return getInitials(str, a_2.b);
	}

	/**
	 * Each Han character in U+4E00–U+9FA5 gives the first letter of its first reading. Every other
	 * char is copied unchanged, so a 3-character Han name yields 3 letters. str must not be null.
	 */
	public static String getInitials(String str, a_2 format) {
		String pinyinName = "";
		char[] nameChar = str.trim().toCharArray();
		b_2 defaultFormat = new b_2();
		defaultFormat.a(format);
		defaultFormat.a(c.a.a.e.c_2.b);
		try {
			for (int i = 0; i < nameChar.length; i++) {
				if (String.valueOf(nameChar[i]).matches("[\u4e00-\u9fa5]+")) {
					pinyinName += c.a.a.c_2.b(nameChar[i],
							defaultFormat)[0].substring(0, 1);
				} else if (String.valueOf(nameChar[i]).matches("[0-9]+")) {
					pinyinName += nameChar[i];
				} else if (String.valueOf(nameChar[i]).matches("[a-zA-Z]+")) {
					pinyinName += nameChar[i];
				} else {
					pinyinName += nameChar[i];
				}
			}
		} catch (c.a.a.e.e.a_2 e) {
		}
		return pinyinName;
	}

	/**
	 * Unlike getInitials, this appends whole syllables and drops everything except Han characters,
	 * digits and ASCII letters, including spaces.
	 */
	public static String getPinyin(String str) {
		String pinyinName = "";
		char[] nameChar = str.trim().toCharArray();
		b_2 defaultFormat = new b_2();
		defaultFormat.a(a_2.b);
		defaultFormat.a(c.a.a.e.c_2.b);
		try {
			for (int i = 0; i < nameChar.length; i++) {
				if (String.valueOf(nameChar[i]).matches("[\u4e00-\u9fa5]+")) {
					pinyinName += c.a.a.c_2.b(nameChar[i], defaultFormat)[0];
				} else if (String.valueOf(nameChar[i]).matches("[0-9]+")) {
					pinyinName += nameChar[i];
				} else if (String.valueOf(nameChar[i]).matches("[a-zA-Z]+")) {
					pinyinName += nameChar[i];
				}
			}
		} catch (c.a.a.e.e.a_2 e) {
		}
		return pinyinName;
	}
}

/*
 * Stand-in for the maker's platform class bap.util.pinyin4j.Hanzi2Pinyin (not part of this
 * repository): Chinese names to pinyin abbreviations through pinyin4j.
 */
package bap.util.pinyin4j;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音
 */
public class Hanzi2Pinyin {

	/**
	 * 由名称生成属性名式的简称：每个汉字取拼音声母（zh/ch/sh 取两个字母，零声母取首字母），
	 * 第一个小写，其后首字母大写，如"简称"得"jCh"；字母和数字原样保留，其他字符略去。
	 * null 返回 null
	 */
	public static String getAttributeName(String name) {
		if (name == null) {
			return null;
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			String[] pinyins = null;
			try {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				pinyins = null;
			}
			if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
				String pinyin = pinyins[0];
				String initial = pinyin.length() > 1 && pinyin.charAt(1) == 'h'
						&& (pinyin.charAt(0) == 'z' || pinyin.charAt(0) == 'c' || pinyin.charAt(0) == 's')
						? pinyin.substring(0, 2) : pinyin.substring(0, 1);
				if (sb.length() > 0) {
					initial = Character.toUpperCase(initial.charAt(0)) + initial.substring(1);
				}
				sb.append(initial);
			} else if (c < 128 && Character.isLetterOrDigit(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}

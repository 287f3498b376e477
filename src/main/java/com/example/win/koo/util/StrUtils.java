/*
 * String helpers for search and crop data: blank checks, pinyin conversion, packing and unpacking
 * the eight comma-separated crop numbers, and wrapping matched text in red HTML. getIndexString
 * and getRectIndexList are inverses, so the order of the eight values is shared between them.
 */
package com.example.win.koo.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.List;

public class StrUtils {

    /**
     * True for null or a string of blanks only.
     */
    public static boolean isStringEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Replaces each Chinese character with its pinyin (lower case, no tone); other characters are
     * kept. A character with several readings gives the first.
     */
    public static String getPingYin(String src) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes the vowel ü as v; for example, lü becomes lv.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder sb = new StringBuilder();
        try {
            // src must not be null. If the format is rejected, the loop stops and the text built
            // so far is returned.
            for (char c : src.toCharArray()) {
                // Characters without a reading, such as Latin letters and digits, return null and
                // are copied as they are.
                String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
                if (pinyin != null && pinyin.length > 0) {
                    sb.append(pinyin[0]);
                } else {
                    sb.append(c);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * The crop string "p1x,p1y,p2x,p2y,sx,sy,ex,ey": the page rect (two page points), then the
     * screen rect it was cut from.
     */
    public static String getIndexString(double[] point, double[] point2, float startX, float startY,
                                        float endX, float endY) {
        // Doubles and floats print with Java's default conversion, for example 12.0 and 3.5, which
        // Double.valueOf reads back.
        return point[0] + "," + point[1] + "," + point2[0] + "," + point2[1] + ","
                + startX + "," + startY + "," + endX + "," + endY;
    }

    /**
     * The numbers of a string made by getIndexString: 0-3 the page rect, 4-7 the screen rect.
     */
    public static List<Double> getRectIndexList(String indexString) {
        List<Double> list = new ArrayList<Double>();
        for (String s : indexString.split(",")) {
            // A blank or non-numeric part throws NumberFormatException; spaces around a number are
            // trimmed.
            list.add(Double.valueOf(s.trim()));
        }
        return list;
    }

    /**
     * text in a red font tag, for Html.fromHtml.
     */
    public static String getColorStr(String text) {
        return "<font color=\"#FF0000\">" + text + "</font>";
    }

    /**
     * ambient with each occurrence of text replaced by colored.
     */
    public static String getNewStr(String ambient, String text, String colored) {
        // replace matches text literally, not as a regular expression.
        return ambient.replace(text, colored);
    }
}

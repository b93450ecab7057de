/*
 * Static helpers that keep no state convert strings to colors, numbers and dates, read and strip
 * query parameters, and format numbers, file sizes and hex text. Most of the parsers swallow every
 * exception and return null or a caller-given default, while formatDate lets exceptions through.
 */
package com.ralnoza.androidclient.util;

import android.graphics.Color;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class StringUtils {
	
	/**
	 * 将CSS颜色转换为Android颜色
	 * @param cssColor
	 * @return
	 */
	public static Integer parseColor(String cssColor) {
		// Any failure, including a null input, is swallowed and leaves the result null.
		Integer color = null;
		try {
			if(cssColor.startsWith("rgb(") || cssColor.startsWith("rgba(")) {
				String rgba = cssColor.substring(cssColor.indexOf('(') + 1, cssColor.lastIndexOf(')'));
				String[] rgbas = rgba.split(",");
				// Alpha is read only from a fourth component and is scaled from 0..1 by
				// truncation, so "rgba(255,0,0,0.5)" gives alpha 127 and red 255; with three
				// components alpha is 0xff.
				color = new Integer(Color.argb(rgbas.length<4 ? 0xff : (int)(Double.parseDouble(rgbas[3].trim())*0xff), Integer.parseInt(rgbas[0].trim()), Integer.parseInt(rgbas[1].trim()), Integer.parseInt(rgbas[2].trim())));
			}
			else {
				// Other forms, such as "#rrggbb" or color names, go to Color.parseColor.
				color = new Integer(Color.parseColor(cssColor));
			}
		}
		catch(Exception e) {
			
		}
		return color;
	}
	
	/**
	 * 转换为int值
	 * @param value
	 * @param defaultValue
	 * @return
	 */
	public static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		}
		catch(Exception e) {
			
		}
		return defaultValue;
	}
	
	/**
	 * 转换为double值
	 * @param value
	 * @param defaultValue
	 * @return
	 */
	public static double parseDouble(String value, double defaultValue) {
		try {
			return Double.parseDouble(value);
		}
		catch(Exception e) {
			
		}
		return defaultValue;
	}
	
	/**
	 * 字符串转日期
	 * @param value
	 * @param format
	 * @return
	 */
	public static Date parseDate(String value, String format) {
		try {
			// A null format means "yyyy-MM-dd", and any parse failure returns null.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format==null ? "yyyy-MM-dd" : format);
			return simpleDateFormat.parse(value);
		}
		catch(Exception e) {
			
		}
		return null;
	}
	
	/**
	 * 格式化日期
	 * @param date
	 * @param format
	 * @return
	 */
	public static String formatDate(Date date, String format) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format==null ? "yyyy-MM-dd" : format);
		return simpleDateFormat.format(date);
	}

	/**
	 * 进一步简化的getPropertyValue，未找到则会返回null值
	 * @param text
	 * @param propertyName
	 * @return
	 */
	public static String getPropertyValue(String text, String propertyName) {
		// The first occurrence of the name followed by '=' anywhere in the text is taken, and the
		// value runs to the next '&' or the end, so "a=1&b=x%20y" with "b" gives "x y".
		int start = text.indexOf(propertyName + "="); //属性起始位置
		if(start==-1) return null;
		start += propertyName.length() + 1;
		int end = text.indexOf("&", start); //属性结束位置
		String value = end==-1 ? text.substring(start) : text.substring(start, end);
		if(value.equals("")) return null;
		try {
			return URLDecoder.decode(value, "utf-8");
		}
		catch(UnsupportedEncodingException | IllegalArgumentException e) {
			
		}
		// A malformed percent escape makes decode throw, so the raw text is returned instead.
		return value;
	}
	
	/**
	 * 从文本中获取属性值，默认属性与值用等号衔接，如：str=value，各属性之间用＆分隔
	 * @param text
	 * @param propertyName
	 * @return
	 */
	public static long getPropertyLongValue(String text, String propertyName, long defaultValue) {
		try {
			// A missing property gives null, which parseLong rejects, so a missing property also
			// ends in defaultValue.
			return Long.parseLong(getPropertyValue(text, propertyName));
		}
		catch(Exception e) {
			
		}
		return defaultValue;
	}
	
	/**
	 * 删除查询参数
	 * @param url
	 * @param paramNames
	 * @return
	 */
	public static String removeQueryParameters(String url, String paramNames) {
		if(url==null || url.equals("")) return url;
		// paramNames is a comma-separated list whose names are not trimmed, and only the first
		// whole-name match of each name is removed.
		String[] names = paramNames.split(",");
		for(int i=0; i<names.length; i++) {
			int start = url.indexOf(names[i] + "="); //属性起始位置
			// Only a whole name counts: "seq" in "subseq=1&seq=2" is the second parameter.
			while(start>0 && url.charAt(start - 1)!='?' && url.charAt(start - 1)!='&') start = url.indexOf(names[i] + "=", start + 1);
			if(start==-1) continue;
			int end = url.indexOf('&', start + names[i].length() + 1); //属性结束位置
			// A last parameter takes its leading separator with it, so removing "y" from
			// "a.do?x=1&y=2" gives "a.do?x=1"; otherwise "name=value&" is cut out, so removing "x"
			// gives "a.do?y=2".
			if(end==-1)
				url = start<=1 ? "" : url.substring(0, start - 1);
			else
				url = url.substring(0, start) + url.substring(end + 1);
		}
		return url;
	}
	
	/**
	 * 获取查询参数
	 * @param url
	 * @return
	 */
	public static Map<String, String[]> getQueryParameters(String url) {
		// A null or empty URL, or one with no '?', gives null, but a '?' followed by no '=' gives
		// an empty map.
		if(url==null || url.isEmpty()) return null;
		int start = url.indexOf('?');
		if(start==-1) return null;
		// A LinkedHashMap keeps names in first-seen order, and a repeated name collects its values
		// in order, so "p?a=1&a=2&b=x" gives a=[1,2] and b=[x].
		Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
		int end = url.indexOf('=', start + 1);
		while(end!=-1) {
			String name = url.substring(start + 1, end);
			start = end + 1;
			end = url.indexOf('&', start);
			String value = end==-1 ? url.substring(start) : url.substring(start, end);
			try {
				value = URLDecoder.decode(value, "utf-8");
			}
			catch(UnsupportedEncodingException e) {
				//继续查找下一个参数
				start = end - 1;
				end = url.indexOf('=', end);
				continue;
			}
			catch(IllegalArgumentException e) {
				//不完整的%编码, 保留原值
			}
			String[] values = parameters.get(name);
			if(values!=null) {
				String[] valuesNew = new String[values.length + 1];
				for(int i=0; i<values.length; i++) {
					valuesNew[i] = values[i];
				}
				valuesNew[values.length] = value;
				parameters.put(name, valuesNew);
			}
			else {
				parameters.put(name, new String[]{value});
			}
			if(end==-1) break;
			start = end;
			end = url.indexOf('=', start);
		}
		return parameters;
	}
	
	/**
	 * 格式化数字
	 * @param number
	 * @param length
	 * @return
	 */
	public static String formatNumber(long number, int length, boolean fixedLength) {
		if(length>0) {
			char[] format = new char[length];
			for(int i=0; i<length; i++) {
				format[i] = '0';
			}
			DecimalFormat decimalFormat = new DecimalFormat(new String(format));
			String formattedNumber = decimalFormat.format(number);
			// The pattern of length zeros pads on the left, so (7, 3) gives "007"; with
			// fixedLength a longer result keeps only its last length characters, so (12345, 3,
			// true) gives "345".
			return fixedLength && formattedNumber.length()>length ? formattedNumber.substring(formattedNumber.length() - length) : formattedNumber;
		}
		return "" + number;
	}
	
	/**
	 * 获取文件大小
	 * @param fileSize
	 * @return
	 */
	public static String getFileSize(long fileSize) {
		String[] units = new String[]{"B", "K", "M", "G", "T"};
		int index;
		// index stops at the first power of 1024 that the size does not reach, capped at "T", and
		// the unit is the one below it, so 1536 prints "1.5K" and 500 prints "500B".
		for(index=1; index<units.length; index++) {
			if(fileSize/Math.pow(1024, index)<1) break;
		}
		DecimalFormat decimalFormat = new DecimalFormat("#.#");
		return decimalFormat.format((double)fileSize / Math.pow(1024, index-1)) + units[index-1];
	}
	
	/**
	 * 将字符串转换为16进制字符串
	 * @param text
	 * @return
	 */
	public static String toHexString(String text) {
		String result = "";
		byte[] buffer = text.getBytes();
		for(int i=0; i<buffer.length; i++) {
			result += toHexString(buffer[i]);
		}
		return result;
	}
	
	/**
	 * 转换为16进制字符串
	 * @param b
	 * @return
	 */
	private static String toHexString(byte b) {
		// Negative bytes are shifted into 0..255, so -1 becomes "ff", and a single digit is
		// zero-padded, so 10 becomes "0a".
		int value = b>=0 ? b : b + 256;
		String result = Integer.toHexString(value);
		if(result.length()<2)
			result = "0" + result;
		return result;
	}

	/**
	 * 将byte数组转换为16进制字符串
	 * @param buffer
	 * @return
	 */
	public static String toHexString(byte[] buffer) {
		String result = "";
		for(int i=0; i<buffer.length; i++) {
			result += toHexString(buffer[i]);
		}
		return result;
	}
	
	/**
	 * 计算文本中的行数
	 * @param text
	 * @return
	 */
	public static int countLines(String text) {
		if(text==null) return 0;
		// The count is the number of newlines plus one, so "" gives 1 and "a\nb\n" gives 3, while
		// null gives 0.
		int lines = 1;
		for(int i=0; (i=text.indexOf('\n', i))!=-1; i++) {
			lines++;
		}
		return lines;
	}
}

package com.ralnoza.androidclient.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class DateTimeUtils {
	
	/**
	 * 返回当前时间
	 * @return
	 */
	public static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}
	
	/**
	 * 获取日期
	 * @return
	 */
	public static Date date() {
		// Midnight of today, in the default time zone.
		Calendar date = Calendar.getInstance();
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		return new Date(date.getTimeInMillis());
	}
	
	/**
	 * 将字符串解析成timestamp, 支持yyyy(年),MM(月), dd(日), HH(时), mm(分), ss(秒), E(星期)
	 * @param timestampString
	 * @param format
	 * @return
	 */
	public static Timestamp parseTimestamp(String timestampString, String format) {
		if(format==null) { //自动判断格式
			// Without a format, a colon in the text selects "yyyy-MM-dd HH:mm:ss", and otherwise
			// "yyyy-MM-dd".
			format = new StringBuilder("yyyy-MM-dd").append(timestampString.indexOf(':')==-1 ? "" : " HH:mm:ss").toString(); //是否有冒号, 决定是否时分秒
		}
		else { //输入了日期格式
			// Missing day, month and year are taken from the current date and prefixed in that
			// order, so "HH:mm" becomes "yyyy-MM-dd HH:mm". The month gets +1 because Calendar
			// months start at 0.
			if(format.indexOf('d')==-1) { //未指定日期, 补全日期
				format = "dd " + format;
				timestampString = getDay(now()) + " " + timestampString;
			}
			if(format.indexOf('M')==-1) { //未指定月度, 补全月度
				format = "MM-" + format;
				timestampString = (getMonth(now()) + 1) + "-" + timestampString;
			}
			if(format.indexOf('y')==-1) { //未指定年份, 补全年份
				format = "yyyy-" + format;
				timestampString = getYear(now()) + "-" + timestampString;
			}
		}
		Timestamp timestamp = null;
		try {
			// Parsing uses the default locale and time zone. Unparseable text gives null.
			timestamp = new Timestamp(new SimpleDateFormat(format).parse(timestampString).getTime());
		}
		catch(ParseException e) {}
		return timestamp;
	}
	
	/**
	 * 将字符串解析成date, 支持yyyy(年),MM(月), dd(日), E(星期)
	 * @param dateString
	 * @param format
	 * @return
	 */
	public static Date parseDate(String dateString, String format) {
		if(format == null) { //自动判断格式
			format = "yyyy-M-d";
		}
		else { //输入了日期格式
			// Unlike parseTimestamp, a missing day is not filled in, so SimpleDateFormat uses day
			// 1.
			if(format.indexOf('M')==-1) { //未指定月度, 补全月度
				format = "MM-" + format;
				dateString = (getMonth(now()) + 1) + "-" + dateString;
			}
			if(format.indexOf('y')==-1) { //未指定年份, 补全年份
				format = "yyyy-" + format;
				dateString = getYear(now()) + "-" + dateString;
			}
		}
		Date date = null;
		try {
			date = new Date(new SimpleDateFormat(format).parse(dateString).getTime());
		}
		catch(ParseException e) {}
		return date;
	}
	
	public static Date add(Date date, int calendarField, int value) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date.getTime());
		// Calendar.add carries into larger fields, and value may be negative.
		calendar.add(calendarField, value);
		return new Date(calendar.getTimeInMillis());
	}
	
	/**
	 * 获取日期中的年
	 * @param date
	 * @return
	 */
	public static int getYear(Date date) {
		return getValue(date, Calendar.YEAR);
	}
	
	/**
	 * 获取日期中的月, 0-11
	 * @param date
	 * @return
	 */
	public static int getMonth(Date date) {
		return getValue(date, Calendar.MONTH);
	}
	
	/**
	 * 获取日期中的日, 1-31
	 * @param date
	 * @return
	 */
	public static int getDay(Date date) {
		return getValue(date, Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * 获取日期为星期几, 1-7
	 * @param date
	 * @return
	 */
	public static int getWeek(Date date) {
		return getValue(date, Calendar.DAY_OF_WEEK);
	}
	
	/**
	 * 获取日期为本年第几个星期
	 * @param date
	 * @return
	 */
	public static int getWeekOfYear(Date date) {
		return getValue(date, Calendar.WEEK_OF_YEAR);
	}
	
	/**
	 * 获取日期中的时
	 * @param date
	 * @return
	 */
	public static int getHour(Date date) {
		return getValue(date, Calendar.HOUR_OF_DAY);
	}
	
	/**
	 * 获取日期中的分
	 * @param date
	 * @return
	 */
	public static int getMinute(Date date) {
		return getValue(date, Calendar.MINUTE);
	}
	
	/**
	 * 获取日期中的秒
	 * @param date
	 * @return
	 */
	public static int getSecond(Date date) {
		return getValue(date, Calendar.SECOND);
	}
	
	/**
	 * 获取日期数值
	 * @param date
	 * @param calendarField
	 * @return
	 */
	private static int getValue(Date date, int calendarField) {
		// Fields are read in the default time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date.getTime());
		return calendar.get(calendarField);
	}
	
	/**
	 * Converts seconds to recognizable text like "H:MM:SS" or "MM:SS".
	 */
	public static String stringForTime(int timeSeconds) {
		// Hours are not wrapped. 3725 gives "1:02:05", and 65 gives "01:05".
		int seconds = timeSeconds % 60;
		int minutes = (timeSeconds / 60) % 60;
		int hours = timeSeconds / 3600;
		
		StringBuilder formatBuilder = new StringBuilder();
		Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
			
		String result = hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : formatter.format("%02d:%02d", minutes, seconds).toString();
		formatter.close();
		return result;
	}
}

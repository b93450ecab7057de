/*
 * Converts a Gregorian date to a lunar year, month, day and leap flag. It counts whole days from
 * the lunar 1900 new year, then subtracts lunar year and month lengths read from the bit table.
 * The two public methods format that result as Chinese month and day names. Dates before the base
 * day, or in Gregorian years after 2100, are rejected.
 */
package com.ralnoza.androidclient.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * 农历
 *
 */
public class LunarUtils {
	/**
	 * 1900至2100年的农历年信息:第0-3位为闰月月份(0为无闰月),第4-15位由高到低为正月至腊月是否大月(30天),
	 * 第16位为闰月是否大月
	 */
	private static final int[] LUNAR_INFO = {
		0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, //1900
		0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, //1910
		0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, //1920
		0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, //1930
		0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, //1940
		0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, //1950
		0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, //1960
		0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, //1970
		0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, //1980
		0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, //1990
		0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, //2000
		0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, //2010
		0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, //2020
		0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, //2030
		0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, //2040
		0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, //2050
		0x0a2e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, //2060
		0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, //2070
		0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, //2080
		0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, //2090
		0x0d520 //2100
	};
	private static final long BASE_TIME = -2206396800000L; //1900年1月31日0时(UTC)的毫秒数
	private static final String[] MONTH_NAMES = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
	private static final String[] DAY_NAMES = {"初", "十", "廿", "三"};
	private static final String[] NUMBERS = {"十", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

	/**
	 * 获取农历日:初一..初十,十一..二十,廿一..廿九,三十
	 * @param date
	 * @return
	 */
	public static String getLunarDay(Date date) {
		// day runs from 1 to 30. For 15, the tens index 1 gives 十 and the units index 5 gives 五,
		// so the result is 十五. 10 and 20 are handled first because the general rule would give 十十
		// and 廿十.
		int day = toLunar(date)[2];
		if(day==10) return "初十";
		if(day==20) return "二十";
		if(day==30) return "三十";
		return DAY_NAMES[day / 10] + NUMBERS[day % 10];
	}

	/**
	 * 获取农历月:正月..冬月,腊月,闰月为"闰X月"
	 * @param date
	 * @return
	 */
	public static String getLunarMonth(Date date) {
		int[] lunar = toLunar(date);
		// lunar[1] runs from 1 to 12, so it is shifted to a 0-based index. A leap month keeps the
		// number of the month it follows and only gains the 闰 prefix.
		return (lunar[3]==1 ? "闰" : "") + MONTH_NAMES[lunar[1] - 1] + "月";
	}

	/**
	 * 公历转农历
	 * @param date
	 * @return {年, 月, 日, 是否闰月(1/0)}
	 */
	private static int[] toLunar(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		//按日期计算距1900年1月31日(农历1900年正月初一)的天数,不受时区和时间影响
		Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
		// Both instants are UTC midnights, so the division is exact, and the base date itself
		// gives offset 0.
		int offset = (int)((utc.getTimeInMillis() - BASE_TIME) / 86400000L);
		if(offset<0 || calendar.get(Calendar.YEAR)>2100) {
			throw new IllegalArgumentException("date out of range: " + date);
		}
		int year = 1900;
		// Subtracts whole lunar years while the remaining days cover one, after which offset is
		// the 0-based day within year. Offset 0 stops at once and ends as 1900, month 1, day 1.
		for(int days; offset >= (days = yearDays(year)); year++) {
			offset -= days;
		}
		int leapMonth = LUNAR_INFO[year - 1900] & 0xf;
		// No end condition is needed: offset is below yearDays(year), which is the sum of the
		// months walked here, so a return is always reached.
		for(int month = 1; ; month++) {
			int days = monthDays(year, month);
			if(offset < days) {
				return new int[]{year, month, offset + 1, 0};
			}
			offset -= days;
			if(month==leapMonth) { //闰月紧随同名月之后
				days = leapDays(year);
				if(offset < days) {
					return new int[]{year, month, offset + 1, 1};
				}
				offset -= days;
			}
		}
	}

	/**
	 * Sums the twelve regular months plus the leap month, which leapDays gives as 0 in a year
	 * without one.
	 */
	private static int yearDays(int year) {
		int days = leapDays(year);
		for(int month = 1; month <= 12; month++) {
			days += monthDays(year, month);
		}
		return days;
	}

	private static int monthDays(int year, int month) {
		// Month 1 tests mask 0x8000 and month 12 tests 0x10, so bits 15 down to 4 map to months 1
		// to 12. A clear bit means 29 days.
		return (LUNAR_INFO[year - 1900] & (0x10000 >> month))==0 ? 29 : 30;
	}

	private static int leapDays(int year) {
		// Without a leap month the size bit is ignored and 0 is returned, which lets yearDays add
		// the result unconditionally.
		if((LUNAR_INFO[year - 1900] & 0xf)==0) return 0;
		return (LUNAR_INFO[year - 1900] & 0x10000)==0 ? 29 : 30;
	}
}

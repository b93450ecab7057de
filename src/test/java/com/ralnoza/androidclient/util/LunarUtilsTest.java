/*
 * Checks the lunar month and day names that LunarUtils gives for fixed Gregorian dates. The dates
 * cover the eve and first day of a lunar year, the days around leap second and fourth months, a
 * thirtieth day and mid-autumn.
 */
package com.ralnoza.androidclient.util;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * Lunar day and month names on known dates (leap months, long and short months, year ends).
 */
public class LunarUtilsTest {

	private static String lunar(int year, int month, int day) {
		// GregorianCalendar counts months from zero. The date is midnight in the default time
		// zone.
		GregorianCalendar date = new GregorianCalendar(year, month - 1, day);
		return LunarUtils.getLunarMonth(date.getTime()) + LunarUtils.getLunarDay(date.getTime());
	}

	@Test
	public void knownDates() {
		assertEquals("正月初一", lunar(2024, 2, 10));
		assertEquals("腊月三十", lunar(2024, 2, 9));
		assertEquals("二月三十", lunar(2023, 3, 21));
		assertEquals("闰二月初一", lunar(2023, 3, 22));
		assertEquals("闰二月廿九", lunar(2023, 4, 19));
		assertEquals("三月初一", lunar(2023, 4, 20));
		assertEquals("闰四月初十", lunar(2020, 6, 1));
		assertEquals("八月十五", lunar(2024, 9, 17));
		assertEquals("冬月二十", lunar(1999, 12, 27));
	}
}

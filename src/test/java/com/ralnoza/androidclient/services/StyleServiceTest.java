/*
 * Tests StyleService's sheet building with its style data set straight into its fields rather than
 * loaded. Each test asks getStyleSheet for the "button" class and checks three things: how
 * statuses without their own value are answered, how the night theme's sheet combines with the day
 * sheet, and that two returned sheets do not share maps or child sheets.
 */
package com.ralnoza.androidclient.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.model.StyleSheet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * StyleService builds StyleSheets from style classes: statuses fall back, classes and themes take
 * their turn, clones are independent.
 */
@RunWith(RobolectricTestRunner.class)
public class StyleServiceTest {
	private StyleService styleService;

	@Before
	public void loadClasses() throws Exception {
		// The cast needs Robolectric's test application to be an AndroidClient; otherwise setup
		// fails with a ClassCastException before any test runs.
		styleService = new StyleService((AndroidClient)RuntimeEnvironment.getApplication());
		styleService.styleThemes = new JSONArray("[{id: 'day'}, {id: 'night'}]");
		styleService.themeId = "day";
		// "global" gives the base fontColor and fontSize. "button" has a night sheet with only
		// backgroundColor and a day sheet with per-status values. Its child class "icon" sets
		// paddingLeft.
		styleService.styleSheetClasses = new JSONObject("{classes: ["
			+ "{id: 'global', styleSheets: [{themeId: 'day', styles: [{name: 'fontColor', value: '#000000'}, {name: 'fontSize', value: '14'}]}]},"
			+ "{id: 'button', styleSheets: ["
			+ "  {themeId: 'night', styles: [{name: 'backgroundColor', value: '#000080'}]},"
			+ "  {themeId: 'day', styles: [{name: 'fontColor', status: 'pressed', value: '#ff0000'}, {name: 'backgroundColor', value: '#ffffff'},"
			+ "    {name: 'backgroundColor', status: 'activated_normal', value: '#00ff00'}, {name: 'width', value: '50%'}]}],"
			+ " childClasses: [{id: 'icon', styleSheets: [{themeId: 'day', styles: [{name: 'paddingLeft', value: '4'}]}]}]}"
			+ "]}");
	}

	@Test
	public void statusesWithoutValuesFallBack() {
		StyleSheet button = styleService.getStyleSheet("button");
		// Colors gain a full alpha byte, so '#ff0000' reads as 0xffff0000. activated_pressed has
		// no value and answers the pressed red. activated_selected answers the global black.
		assertEquals(0xffff0000, (int)button.getFontColor().get("pressed"));
		assertEquals(0xffff0000, (int)button.getFontColor().get("activated_pressed"));
		assertEquals(0xff000000, (int)button.getFontColor().get("activated_selected"));
		// activated_pressed gives the plain white rather than the green of activated_normal, so
		// activated statuses do not fall back to one another.
		assertEquals(0xff00ff00, (int)button.getBackgroundColor("activated_normal"));
		assertEquals(0xffffffff, (int)button.getBackgroundColor("activated_pressed"));
		assertEquals(0xffffffff, (int)button.getBackgroundColor("selected"));
		// A sheet built with no styles answers null for a status, not a default color.
		assertNull(new StyleSheet().getBackgroundColor("pressed"));
		// fontSize comes only from "global". height is never set, so "auto" is the sheet's own
		// default.
		assertEquals(14.0, button.getFontSize(), 0);
		assertEquals("50%", button.getWidth());
		assertEquals("auto", button.getHeight());
	}

	@Test
	public void selectedThemeComesBeforeTheDefaultOne() {
		styleService.themeId = "night";
		StyleSheet button = styleService.getStyleSheet("button");
		// The night sheet supplies the null-status background. The pressed font color, absent from
		// night, is still taken from the day sheet.
		assertEquals(0xff000080, (int)button.getBackgroundColor(null));
		assertEquals(0xffff0000, (int)button.getFontColor().get("pressed"));
	}

	@Test
	public void clonesKeepTheirOwnMaps() {
		StyleSheet first = styleService.getStyleSheet("button");
		// Both edits touch only this returned sheet; the next call must build its maps and child
		// sheets afresh.
		first.getBackgroundColor().put(null, 1);
		first.getChildClasses().get("icon").setPaddingLeft(99);
		StyleSheet second = styleService.getStyleSheet("button");
		assertEquals(0xffffffff, (int)second.getBackgroundColor(null));
		// The child paddingLeft must equal what getChildStyleSheet gives for "icon", not the 99
		// written into the first sheet.
		assertEquals(styleService.getChildStyleSheet(second, "icon").getPaddingLeft(), second.getChildClasses().get("icon").getPaddingLeft());
		assertEquals(8, second.getChildClasses().get("icon").getPaddingLeft());
	}
}

/*
 * Builds the typed StyleSheet objects that views use, from the style classes and themes the server
 * returns. loadStyleSheets fills themeId, styleThemes and styleSheetClasses in its download
 * callback, and every builder reads those fields, so it must finish first. Each build collects raw
 * values into {styleName: {status: value}} maps through retrieveStyles, where the first value seen
 * for a status is kept. retrieveStyleSheet then turns those maps into typed properties with
 * defaults. Sheets for a plain style class are cached in standardStyleSheets and handed out as
 * clones, while child classes become nested sheets that can inherit from a paired parent child
 * class.
 */
package com.ralnoza.androidclient.services;

import android.graphics.Color;

import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.model.StyleSheet.StyleMap;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.PropertyUtils;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

public class StyleService {
	/**
	 * Supplies contextPath and appId for the download URL, and the context that
	 * DimensionUtils.dp2px uses for pixel values.
	 */
	private AndroidClient androidClient;
	/**
	 * Read by getStyleSheet(JSONObject[]) with themeId.equals, so it must be set before any sheet
	 * is built or that call throws a NullPointerException.
	 */
	public String themeId; //样式主题
	public JSONArray styleThemes; //存放根据 mobile/styleSheet.shtml 取到的样式主题：[{id: themeId, ...}, ...]
	public JSONObject styleSheetClasses; //存放根据 mobile/styleSheet.shtml 取到的样式分类：{classes: [{id: classId, ...}, ...], ...}
	/**
	 * Keyed by style class. The stored sheets are never handed out directly, only clones of them,
	 * so callers can change what they receive without altering the cache.
	 */
	private Map<String, StyleSheet> standardStyleSheets = new HashMap<>(); //标准样式表
	/**
	 * Each row is {child class id, parent child class id}. A child class in the first column fills
	 * its unset styles from the child class in the second, for example weekend from week.
	 */
	private String[][] childClassParents = new String[][] { //详细样式表的父样式表
		new String[] {"weekend", "week"},
		new String[] {"weekendDay", "day"}
	};
	/**
	 * Built once, from the global class alone, the first time getChildStyleSheet finds no matching
	 * child class. It is then reused as the fallback.
	 */
	private StyleSheet globalStyleSheet; //全局样式表
	
	public StyleService(AndroidClient androidClient) {
		this.androidClient = androidClient;
	}
	
	/**
	 * 加载样式表
	 * @param appInstance 应用实例
	 * @throws Exception 
	 */
	public void loadStyleSheets(final JSONObject appInstance) throws Exception {
		// appInstance.getString throws a JSONException when styleSheetModified is absent, so
		// loading fails before any request is made.
		String url = androidClient.contextPath + "/mobile/styleSheet.shtml?mobile.appId=" + androidClient.appId + "&mobile.modified=" + appInstance.getString("styleSheetModified");
		// The three fields are assigned only inside this callback, so no style sheet can be built
		// until it has run.
		ServiceFactory.getDataService().openRequest(url, true, false, false, true, 0, 0, new DataService.DataServiceCallback() {
			@Override
			public void onJsonDownloaded(Object json, boolean cached) throws Exception {
				super.onJsonDownloaded(json, cached);
				styleSheetClasses = (JSONObject)json;
				styleThemes = JSONUtils.getJSONArray(appInstance, "styleThemes");
				themeId = styleThemes.getJSONObject(0).getString("id"); //样式主题，首先取服务器提供的标准样式，标准样式有可能被界面配置自定义的样式覆盖
			}
		});
	}
	
	/**
	 * 获取视图定义指定的样式表
	 * @param view
	 * @return
	 */
	public StyleSheet getStyleSheet(View view) {
		// Holds a class assembled from the view definition's own styleSheets and
		// childStyleClasses, shaped like a server class so retrieveStyles and the child-class loop
		// can read it. childStyleClasses is stored under the childClasses key that the loop
		// expects.
		JSONObject privateStyleSheetClass = null;
		JSONArray styleSheets = JSONUtils.getJSONArray(view.getElementDefinition(), "styleSheets");
		JSONArray childClasses = JSONUtils.getJSONArray(view.getElementDefinition(), "childStyleClasses");
		if(styleSheets!=null || childClasses!=null) { //有私有的样式表
			privateStyleSheetClass = new JSONObject();
			JSONUtils.setJSONArray(privateStyleSheetClass, "styleSheets", styleSheets);
			JSONUtils.setJSONArray(privateStyleSheetClass, "childClasses", childClasses);
		}
		JSONObject customStyleSheetClass = getStyleSheetClass(JSONUtils.getString(view.getElementDefinition(), "styleClass")); //自定义的样式
		String styleClass = view.getStyleClass(); //标准的样式
		// Fast path: with no view-specific styling, a cached standard sheet is enough, and it is
		// cloned so the caller cannot alter the cache.
		if(privateStyleSheetClass==null && customStyleSheetClass==null) { //只有标准样式，直接取标准样式表
			StyleSheet styleSheet = standardStyleSheets.get(styleClass);
			if(styleSheet!=null) {
				return styleSheet.cloneStyleSheet();
			}
		}
		// The order is the priority. Within one theme, retrieveStyles keeps the first value per
		// status, so private beats custom, custom beats the view's standard class, and that beats
		// global. Null entries are skipped.
		JSONObject[] styleSheetClasses = new JSONObject[] {privateStyleSheetClass, customStyleSheetClass, getStyleSheetClass(styleClass), getStyleSheetClass("global")};
		StyleSheet styleSheet = getStyleSheet(styleSheetClasses); //构建样式表
		// Only sheets built purely from the standard class and global are cached. A sheet with
		// private or custom styling is new for this view, so it is returned as built without
		// cloning.
		if(privateStyleSheetClass==null && customStyleSheetClass==null) { //没有配置私有的样式，保存标准样式表
			standardStyleSheets.put(styleClass, styleSheet);
			return styleSheet.cloneStyleSheet(); //返回克隆样式表
		}
		else { //有私有的样式定义
			return styleSheet;
		}
	}
	
	/**
	 * 获取标准样式名称指定的样式表
	 * @param styleClassName
	 * @return
	 */
	public StyleSheet getStyleSheet(String styleClassName) {
		// Shares the cache with getStyleSheet(View), so both paths return clones of the same sheet
		// for a style class name.
		StyleSheet styleSheet = standardStyleSheets.get(styleClassName);
		if(styleSheet!=null) {
			return styleSheet.cloneStyleSheet(); //返回克隆样式表
		}
		// Only the named class and global contribute here, with the named class taking priority.
		JSONObject[] styleSheetClasses = new JSONObject[] {getStyleSheetClass(styleClassName), getStyleSheetClass("global")};
		styleSheet = getStyleSheet(styleSheetClasses); //构建样式表
		standardStyleSheets.put(styleClassName, styleSheet);
		return styleSheet.cloneStyleSheet(); //返回克隆样式表
	}
	
	/**
	 * Merges the given classes into one StyleSheet and builds its child sheets. For each theme in
	 * order, it visits every non-null class and its childClasses, accumulating values where the
	 * first value seen wins.
	 */
	private StyleSheet getStyleSheet(JSONObject[] styleSheetClasses) {
		// The default theme is the first entry of styleThemes. When themeId differs, all of its
		// values are gathered first, and the default theme only fills statuses still unset. This
		// means a custom-theme global value beats a default-theme private value.
		String defaultStyleThemeId = JSONUtils.getString(JSONUtils.getJSONObject(styleThemes, 0), "id");
		String[] themeIds;
		if(themeId.equals(defaultStyleThemeId)) {
			themeIds = new String[] {themeId};
		}
		else {
			themeIds = new String[] {themeId, defaultStyleThemeId};
		}
		Map<String, StyleMap<String, String>> styles = new HashMap<>(); //临时样式表，styles数组: {styleName: {status: value, ...}, ...}
		// A LinkedHashMap keeps child classes in the order they are first met, and that order
		// carries into the child sheet map.
		Map<String, Map<String, StyleMap<String, String>>> childClasses = new LinkedHashMap<>(); //子样式表列表：{class id: styles, ...}
		//依次从各样式类及其子样式类提取样式设置
		for(int i=0; i<themeIds.length; i++) {
			for(int j=0; j<styleSheetClasses.length; j++) {
				if(styleSheetClasses[j]==null) {
					continue;
				}
				retrieveStyles(styles, styleSheetClasses[j], themeIds[i]);
				JSONArray childClassesJson = JSONUtils.getJSONArray(styleSheetClasses[j], "childClasses");
				// A class without childClasses gives a loop bound of zero instead of a
				// NullPointerException.
				for(int k=0; k<(childClassesJson==null ? 0 : childClassesJson.length()); k++) {
					JSONObject childClassJson = JSONUtils.getJSONObject(childClassesJson, k);
					String childClassId = JSONUtils.getString(childClassJson, "id");
					// The same child id coming from several classes merges into one map, with
					// earlier classes winning per status.
					Map<String, StyleMap<String, String>> childClassStyles = childClasses.get(childClassId);
					if(childClassStyles==null) {
						childClassStyles = new HashMap<>();
						childClasses.put(childClassId, childClassStyles);
					}
					retrieveStyles(childClassStyles, childClassJson, themeIds[i]);
				}
			}
		}
		//构建样式表
		StyleSheet styleSheet = new StyleSheet();
		//提取样式表
		retrieveStyleSheet(styleSheet, styles);
		
		//构建子样式表
		if(!childClasses.isEmpty()) {
			styleSheet.setChildClasses(new LinkedHashMap<String, StyleSheet>());
			for(Iterator<Entry<String, Map<String, StyleMap<String, String>>>> iterator = childClasses.entrySet().iterator(); iterator.hasNext();) {
				Entry<String, Map<String, StyleMap<String, String>>> entry = iterator.next();
				Map<String, StyleMap<String, String>> childStyles = entry.getValue();
				//检查父样式表
				String parentClass = null;
				// The search stops at the first row whose child id matches this entry.
				for(int i=0; parentClass==null && i<childClassParents.length; i++) {
					parentClass = (childClassParents[i][0].equals(entry.getKey()) ? childClassParents[i][1] : null);
				}
				if(parentClass!=null) {
					// Inheritance works on the raw collected maps before typed conversion. When
					// the parent child class was never collected, the lookup returns null and
					// nothing is inherited.
					inheritParentStyles(childStyles, childClasses.get(parentClass)); //样式从父样式表继承
				}
				StyleSheet childStyleSheet = new StyleSheet();
				retrieveStyleSheet(childStyleSheet, childStyles);
				styleSheet.getChildClasses().put(entry.getKey(), childStyleSheet);
			}
		}
		return styleSheet;
	}
	
	/**
	 * 样式从父样式表继承
	 * @param styles 子样式表
	 * @param parentStyles 父样式表
	 */
	private void inheritParentStyles(Map<String, StyleMap<String, String>> styles, Map<String, StyleMap<String, String>> parentStyles) {
		// A null parentStyles leaves the iterator null, so the loop body never runs.
		for(@SuppressWarnings("rawtypes")
		Iterator iteratorStyle = (parentStyles==null ? null : parentStyles.entrySet().iterator()); iteratorStyle!=null && iteratorStyle.hasNext();) {
			@SuppressWarnings("unchecked")
			Entry<String, StyleMap<String, String>> parentEntry = (Entry<String, StyleMap<String, String>>)iteratorStyle.next();
			StyleMap<String, String> style = styles.get(parentEntry.getKey());
			// When the child lacks the whole style, the parent's status map is put under the same
			// key as-is.
			if(style==null) { //子样式中没有指定该样式，直接从父样式表继承该样式
				styles.put(parentEntry.getKey(), parentEntry.getValue());
				continue;
			}
			//子样式中指定了该样式，则从父样式表中继承未在子样式表中指定的状态值
			for(Iterator<Entry<String, String>> iteratorValue = parentEntry.getValue().entrySet().iterator(); iteratorValue.hasNext();) {
				Entry<String, String> valueEntry = iteratorValue.next();
				if(!style.containsKey(valueEntry.getKey())) {
					style.put(valueEntry.getKey(), valueEntry.getValue());
				}
			}
		}
	}
	
	/**
	 * 从父样式表中继承字体样式
	 * @param styleSheet
	 * @param parentStyleSheet
	 */
	public void inheritFontStyle(StyleSheet styleSheet, StyleSheet parentStyleSheet) {
		//从父样式表中继承样式
		Object[][] styleNames = {
			new Object[] {"fontFamily", String.class},
			new Object[] {"fontSize", Double.TYPE},
			new Object[] {"fontColor", StyleMap.class},
			new Object[] {"lineHeight", Double.TYPE},
			new Object[] {"fontItalic", Boolean.TYPE},
			new Object[] {"fontBold", Boolean.TYPE}
		};
		// Each row gives a property name and the type passed to PropertyUtils.setProperty. The
		// parent's value is written for all six, replacing whatever the child sheet held.
		for(int i=0; i<styleNames.length; i++) {
			PropertyUtils.setProperty(styleSheet, (String)styleNames[i][0], (Class<?>)styleNames[i][1], PropertyUtils.getProperty(parentStyleSheet, (String)styleNames[i][0]));
		}
	}
	
	/**
	 * 获取子样式表
	 * @param parentStyleSheet
	 * @param childClassId
	 * @return
	 */
	public StyleSheet getChildStyleSheet(StyleSheet parentStyleSheet, String childClassId) {
		// A missing childClasses map or a missing id both fall back to the shared global sheet.
		StyleSheet styleSheet = (parentStyleSheet.getChildClasses()==null ? null : parentStyleSheet.getChildClasses().get(childClassId));
		if(styleSheet==null) {
			if(globalStyleSheet!=null) {
				styleSheet = globalStyleSheet;
			}
			else {
				globalStyleSheet = styleSheet = getStyleSheet(new JSONObject[] {getStyleSheetClass("global")});
			}
		}
		// Cloned so that changes by the caller reach neither the parent's child sheet nor the
		// cached global sheet.
		return styleSheet.cloneStyleSheet();
	}
	/**
	 * 提取styles
	 * @param styles 临时样式表，{styleName: {status: value, ...}, ...}
	 * @param styleSheetClass 样式类
	 * @param themeId 样式主题
	 */
	private void retrieveStyles(Map<String, StyleMap<String, String>> styles, JSONObject styleSheetClass, String themeId) {
		/* styleSheetClass: {
		 * 	styleSheets : [
		 * 		{themeId: themeId, styles: [{name: name, status: status, value: value}, ...]},
		 * 		...
		 * 	]
		 * } 
		 */
		JSONObject styleSheet = null;
		//在样式类中查找相应主题的样式表
		JSONArray styleSheets = JSONUtils.getJSONArray(styleSheetClass, "styleSheets");
		// Uses only the first sheet whose themeId matches and stops once one is found.
		for(int i=0; styleSheet==null && styleSheets!=null && i<styleSheets.length(); i++) {
			JSONObject sheet = JSONUtils.getJSONObject(styleSheets, i);
			if(themeId.equals(JSONUtils.getString(sheet, "themeId"))) {
				styleSheet = sheet;
			}
		}
		// A class with no sheet for this theme contributes nothing for that theme.
		if(styleSheet==null) {
			return;
		}
		//从相应主题的样式表中提取样式
		JSONArray stylesJson = JSONUtils.getJSONArray(styleSheet, "styles");
		for(int i=0; stylesJson!=null && i<stylesJson.length(); i++) {
			JSONObject styleJson = JSONUtils.getJSONObject(stylesJson, i);
			String styleName = JSONUtils.getString(styleJson, "name");
			StyleMap<String, String> styleValues = styles.get(styleName);
			if(styleValues==null) {
				styleValues = new StyleMap<>();
				styles.put(styleName, styleValues);
			}
			String status = JSONUtils.getString(styleJson, "status");
			// The first value wins. If a private class gives fontSize status null = 14 and global
			// later gives 12, the result stays 14. getStyleValue reads the null status as the base
			// value.
			if(!styleValues.containsKey(status)) {
				styleValues.put(status, JSONUtils.getString(styleJson, "value"));
			}
		}
	}
	
	/**
	 * 提取风格表
	 * @param styleSheet 样式表
	 * @param styles 临时样式表，{styleName: {status: value, ...}, ...}
	 */
	private void retrieveStyleSheet(StyleSheet styleSheet, Map<String, StyleMap<String, String>> styles) {
		// Single-value setters use only the base (null) status and fall back to the given default.
		// Setters taking *Values keep every status as a map.
		styleSheet.setWidth(getStyleStringValue(styles, "width", "auto"));
		styleSheet.setHeight(getStyleStringValue(styles, "height", "auto"));
		styleSheet.setPosition(getStyleStringValue(styles, "position", "static"));
		styleSheet.setPaddingLeft(getStylePixelValue(styles, "paddingLeft", 0));
		styleSheet.setPaddingTop(getStylePixelValue(styles, "paddingTop", 0));
		styleSheet.setPaddingRight(getStylePixelValue(styles, "paddingRight", 0));
		styleSheet.setPaddingBottom(getStylePixelValue(styles, "paddingBottom", 0));
		// Double.MIN_VALUE is the smallest positive double, not a negative number, so an unset
		// margin stays distinct from an explicit 0.
		styleSheet.setMarginLeft(getStylePixelDoubleValue(styles, "marginLeft", Double.MIN_VALUE));
		styleSheet.setMarginTop(getStylePixelDoubleValue(styles, "marginTop", Double.MIN_VALUE));
		styleSheet.setMarginRight(getStylePixelDoubleValue(styles, "marginRight", Double.MIN_VALUE));
		styleSheet.setMarginBottom(getStylePixelDoubleValue(styles, "marginBottom", Double.MIN_VALUE));
		styleSheet.setHorizontalAlign(getStyleStringValue(styles, "horizontalAlign", "left"));
		styleSheet.setVerticalAlign(getStyleStringValue(styles, "verticalAlign", "top"));
		styleSheet.setLineVerticalAlign(getStyleStringValue(styles, "lineVerticalAlign", "middle"));
		styleSheet.setElevation(getStylePixelValue(styles, "elevation", 0));
		styleSheet.setBackgroundColor(getStyleColorValues(styles, "backgroundColor", null));
		styleSheet.setBackgroundImage(getStyleStringValues(styles, "backgroundImage", null));
		styleSheet.setBackgroundStretch(getStyleStringValues(styles, "backgroundStretch", "no"));
		styleSheet.setBackgroundXPosition(getStyleStringValues(styles, "backgroundXPosition", "center"));
		styleSheet.setBackgroundYPosition(getStyleStringValues(styles, "backgroundYPosition", "center"));
		styleSheet.setBackgroundRepeat(getStyleStringValues(styles, "backgroundRepeat", "no-repeat"));
		styleSheet.setShape(getStyleStringValue(styles, "shape", "rect"));
		// For any shape other than rect, the left border colour and width are applied to all four
		// sides, and the top, right and bottom styles are ignored.
		boolean isRect = "rect".equals(styleSheet.getShape());
		styleSheet.setRoundRectRadius(getStylePixelValue(styles, "roundRectRadius", 0));
		styleSheet.setBorderLeftColor(getStyleColorValues(styles, "borderLeftColor", null));
		styleSheet.setBorderTopColor(isRect ? getStyleColorValues(styles, "borderTopColor", null) : styleSheet.getBorderLeftColor());
		styleSheet.setBorderRightColor(isRect ? getStyleColorValues(styles, "borderRightColor", null) : styleSheet.getBorderLeftColor());
		styleSheet.setBorderBottomColor(isRect ? getStyleColorValues(styles, "borderBottomColor", null) : styleSheet.getBorderLeftColor());
		styleSheet.setBorderLeftWidth(getStylePixelValue(styles, "borderLeftWidth", 0));
		styleSheet.setBorderTopWidth(isRect ? getStylePixelValue(styles, "borderTopWidth", 0) : styleSheet.getBorderLeftWidth());
		styleSheet.setBorderRightWidth(isRect ? getStylePixelValue(styles, "borderRightWidth", 0) : styleSheet.getBorderLeftWidth());
		styleSheet.setBorderBottomWidth(isRect ? getStylePixelValue(styles, "borderBottomWidth", 0) : styleSheet.getBorderLeftWidth());
		styleSheet.setFontFamily(getStyleStringValue(styles, "fontFamily", null));
		styleSheet.setFontSize(getStyleDoubleValue(styles, "fontSize", 0));
		// fontColor is read twice: as parsed colours with a black base default, and as raw strings
		// with no default added.
		styleSheet.setFontColor(getStyleColorValues(styles, "fontColor", Color.BLACK));
		styleSheet.setFontColorText(getStyleStringValues(styles, "fontColor", null));
		styleSheet.setLineHeight(getStyleDoubleValue(styles, "lineHeight", 0));
		// Only the exact string true turns the flag on. A missing value or any other text gives
		// false.
		styleSheet.setFontItalic("true".equals(getStyleValue(styles, "fontItalic")));
		styleSheet.setFontBold("true".equals(getStyleValue(styles, "fontBold")));
		styleSheet.setScrollBar(getStyleStringValue(styles, "scrollBar", "no"));
		styleSheet.setScrollBarColor(getStyleColorValue(styles, "scrollBarColor", Color.GRAY));
		styleSheet.setScrollBarWidth(getStylePixelValue(styles, "scrollBarWidth", 0));
		styleSheet.setScrollBarMargin(getStylePixelValue(styles, "scrollBarMargin", 0));
		styleSheet.setEdgeGlowColor(getStyleColorValue(styles, "edgeGlowColor", Color.argb(255, 0xf2, 0xf5, 0xa9)));
		styleSheet.setVisibility(getStyleStringValue(styles, "visibility", "visible"));
	}
	
	/**
	 * 获取指定名称的字符串类型的样式
	 * @param styles
	 * @param styleName
	 * @return
	 */
	private StyleMap<String, String> getStyleStringValues(Map<String, StyleMap<String, String>> styles, String styleName, String defaultValue) {
		// When the style exists, its collected map itself is returned, and the default may be
		// added to it under the null status. A null default adds no base entry.
		StyleMap<String, String> styleValues = styles.get(styleName);
		if(styleValues==null) {
			styleValues = new StyleMap<String, String>();
		}
		if(!styleValues.containsKey(null) && defaultValue!=null) {
			styleValues.put(null, defaultValue);
		}
		return styleValues;
	}
	
	/**
	 * 获取指定名称的双精度类型的样式
	 * @param styles
	 * @param styleName
	 * @return
	 */
	protected StyleMap<String, Double> getStyleDoubleValues(Map<String, StyleMap<String, String>> styles, String styleName, double defaultValue) {
		// Values that fail to parse are dropped silently. For example, {null: "abc", pressed: "2"}
		// becomes {pressed: 2.0, null: defaultValue}.
		StyleMap<String, Double> values = new StyleMap<String, Double>();
		StyleMap<String, String> styleValues = styles.get(styleName);
		for(Iterator<Entry<String, String>> iterator = (styleValues==null ? null : styleValues.entrySet().iterator()); styleValues!=null && iterator.hasNext();) {
			Entry<String, String> entry = iterator.next();
			try {
				values.put(entry.getKey(), Double.parseDouble(entry.getValue()));
			}
			catch(Exception e) {
				
			}
		}
		if(!values.containsKey(null)) {
			values.put(null, defaultValue);
		}
		return values;
	}
	
	/**
	 * 获取指定名称的像素类型的样式
	 * @param styles
	 * @param styleName
	 * @return
	 */
	protected StyleMap<String, Integer> getStylePixelValues(Map<String, StyleMap<String, String>> styles, String styleName, int defaultValue) {
		StyleMap<String, Integer> values = new StyleMap<String, Integer>();
		StyleMap<String, String> styleValues = styles.get(styleName);
		for(Iterator<Entry<String, String>> iterator = (styleValues==null ? null : styleValues.entrySet().iterator()); styleValues!=null && iterator.hasNext();) {
			Entry<String, String> entry = iterator.next();
			try {
				// Each status value is parsed and then passed through DimensionUtils.dp2px with
				// the client context. A value that fails is left out, and the default then fills
				// the base status if it is missing.
				values.put(entry.getKey(), DimensionUtils.dp2px(androidClient.context, Double.parseDouble(entry.getValue())));
			}
			catch(Exception e) {
				
			}
		}
		if(!values.containsKey(null)) {
			values.put(null, defaultValue);
		}
		return values;
	}
	
	/**
	 * 获取指定名称的颜色类型的样式
	 * @param styles
	 * @param styleName
	 * @return
	 */
	private StyleMap<String, Integer> getStyleColorValues(Map<String, StyleMap<String, String>> styles, String styleName, Integer defaultValue) {
		// A parse failure or exception drops only that status, and the other statuses of the style
		// are kept.
		StyleMap<String, Integer> values = new StyleMap<String, Integer>();
		StyleMap<String, String> styleValues = styles.get(styleName);
		for(Iterator<Entry<String, String>> iterator = (styleValues==null ? null : styleValues.entrySet().iterator()); styleValues!=null && iterator.hasNext();) {
			Entry<String, String> entry = iterator.next();
			try {
				// An unrecognised colour is left out, so the status falls back to its default.
				// With a null defaultValue the base entry is null, meaning no colour.
				Integer color = StringUtils.parseColor(entry.getValue());
				if(color!=null) {
					values.put(entry.getKey(), color);
				}
			}
			catch(Exception e) {
				
			}
		}
		if(!values.containsKey(null)) {
			values.put(null, defaultValue);
		}
		return values;
	}
	
	/**
	 * 获取指定名称的字符串类型的样式值
	 * @param styles
	 * @param styleName
	 * @return
	 */
	private String getStyleStringValue(Map<String, StyleMap<String, String>> styles, String styleName, String defaultValue) {
		// Reads only the base status. Values given for other statuses are ignored.
		String value = getStyleValue(styles, styleName);
		return value != null ? value : defaultValue;
	}
	
	/**
	 * 获取指定名称的双精度类型的样式值
	 * @param styles
	 * @param styleName
	 * @return
	 */
	private double getStyleDoubleValue(Map<String, StyleMap<String, String>> styles, String styleName, double defaultValue) {
		double value;
		try {
			// A missing base value reaches Double.parseDouble as null and throws, so missing and
			// malformed values (such as "abc") both yield defaultValue.
			value = Double.parseDouble(getStyleValue(styles, styleName));
		}
		catch(Exception e) {
			value = defaultValue;
		}
		return value;
	}
	
	/**
	 * 获取指定名称的像素类型的样式
	 * @param styles
	 * @param styleName
	 * @return
	 */
	private int getStylePixelValue(Map<String, StyleMap<String, String>> styles, String styleName, int defaultValue) {
		// The result is cast to int, which truncates toward zero. A converted value of 2.7 becomes
		// 2, and an int default passes through unchanged.
		return (int)getStylePixelDoubleValue(styles, styleName, defaultValue);
	}
	
	private double getStylePixelDoubleValue(Map<String, StyleMap<String, String>> styles, String styleName, double defaultValue) {
		double value;
		try {
			// Parse errors and a missing value are both caught, so the default is returned as
			// given, without dp2px conversion.
			value = DimensionUtils.dp2px(androidClient.context, Double.parseDouble(getStyleValue(styles, styleName)));
		}
		catch(Exception e) {
			value = defaultValue;
		}
		return value;
	}
	
	/**
	 * 获取指定名称的颜色类型的样式
	 * @param styles
	 * @param styleName
	 * @return
	 */
	private Integer getStyleColorValue(Map<String, StyleMap<String, String>> styles, String styleName, Integer defaultValue) {
		Integer value;
		try {
			// A null result from parseColor or any exception falls back to defaultValue, which may
			// itself be null.
			Integer color = StringUtils.parseColor(getStyleValue(styles, styleName));
			value = (color==null ? defaultValue : color);
		}
		catch(Exception e) {
			value = defaultValue;
		}
		return value;
	}
	
	private String getStyleValue(Map<String, StyleMap<String, String>> styles, String styleName) {
		StyleMap<String, String> styleValues = styles.get(styleName);
		// Statuses map to values, and the null status holds the base value used when no specific
		// status applies.
		return styleValues==null ? null : styleValues.get(null);
	}
	
	/**
	 * 根据id返回对应的样式表类
	 * @param className
	 * @return
	 */
	private JSONObject getStyleSheetClass(String className) {
		// A null name returns null without searching. Otherwise the lookup searches the classes
		// array of the downloaded data for an object whose id equals className.
		return className==null ? null : JSONUtils.findObjectByProperty(JSONUtils.getJSONArray(styleSheetClasses, "classes"), "id", className);
	}
}

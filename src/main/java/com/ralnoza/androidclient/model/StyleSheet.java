/*
 * Holds the layout and appearance values of one styled element, plus named child sheets, as a
 * mutable bean. Plain properties are strings, ints, doubles and booleans whose defaults are set on
 * the fields. Colours, background image settings and border colours are StyleMaps keyed by state.
 * Their get falls back from an activated state to its plain state and then to the null (normal)
 * key. The per-state getters wrap that lookup and return null when the whole map is absent.
 * cloneStyleSheet gives a copy whose StyleMaps and child sheets can be changed without touching
 * the source.
 */
package com.ralnoza.androidclient.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 样式表
 * 按状态取值的样式存放在StyleMap中, 状态: null(正常), pressed, selected, activated_normal, activated_pressed, activated_selected
 */
public class StyleSheet implements Cloneable {
	/**
	 * The string-valued layout fields keep the keyword or number text exactly as given; nothing in
	 * this class parses or checks them, so any string a setter receives is stored as is.
	 */
	private String width = "auto"; //宽度: auto, 数值(dp), 数值px, 百分比
	private String height = "auto"; //高度: auto, 数值(dp), 数值px, 百分比, 宽:高
	private String position = "static"; //定位: static, absolute
	private int paddingLeft; //内边距(px)
	private int paddingTop;
	private int paddingRight;
	private int paddingBottom;
	/**
	 * Margins are doubles, unlike the int padding fields, so that the Double.MIN_VALUE marker
	 * stays apart from a real margin of 0; a reader tests for that exact value before using the
	 * field.
	 */
	private double marginLeft = Double.MIN_VALUE; //外边距(px), Double.MIN_VALUE表示未设置
	private double marginTop = Double.MIN_VALUE;
	private double marginRight = Double.MIN_VALUE;
	private double marginBottom = Double.MIN_VALUE;
	private String horizontalAlign = "left"; //水平对齐: left, center, right
	private String verticalAlign = "top"; //垂直对齐: top, middle, bottom
	private String lineVerticalAlign = "middle"; //行内垂直对齐
	private int elevation; //立体感(px)
	/**
	 * Each StyleMap field stays null until a setter assigns one; the per-state getters treat null
	 * as no value for every state, and cloneStyleSheet copies null as null.
	 */
	private StyleMap<String, Integer> backgroundColor; //背景色, {status: color}
	private StyleMap<String, String> backgroundImage; //背景图片
	private StyleMap<String, String> backgroundStretch; //背景图片拉伸
	private StyleMap<String, String> backgroundXPosition; //背景图片水平位置
	private StyleMap<String, String> backgroundYPosition; //背景图片垂直位置
	private StyleMap<String, String> backgroundRepeat; //背景图片重复
	private String shape = "rect"; //形状: rect, oval, roundRect
	private int roundRectRadius; //圆角半径(px)
	private StyleMap<String, Integer> borderLeftColor; //边框颜色
	private StyleMap<String, Integer> borderTopColor;
	private StyleMap<String, Integer> borderRightColor;
	private StyleMap<String, Integer> borderBottomColor;
	private int borderLeftWidth; //边框宽度(px)
	private int borderTopWidth;
	private int borderRightWidth;
	private int borderBottomWidth;
	/**
	 * fontFamily has no default and stays null, while fontSize and lineHeight stay 0 until set.
	 */
	private String fontFamily; //字体
	private double fontSize; //字体大小(sp)
	/**
	 * Unlike the background and border maps, fontColor and fontColorText have no per-state getter,
	 * so callers read them with StyleMap.get and still get the activated-to-plain-to-normal
	 * fallback.
	 */
	private StyleMap<String, Integer> fontColor; //字体颜色
	private StyleMap<String, String> fontColorText; //字体颜色原文
	private double lineHeight; //行高
	private boolean fontItalic; //斜体
	private boolean fontBold; //粗体
	private String scrollBar = "no"; //滚动条: no, scrollX, scrollY
	/**
	 * Scroll bar and edge glow colours are plain ints, not StyleMaps, so they do not change with
	 * state; all of them default to 0.
	 */
	private int scrollBarColor; //滚动条颜色
	private int scrollBarWidth; //滚动条宽度(px)
	private int scrollBarMargin; //滚动条边距(px)
	private int edgeGlowColor; //边缘发光颜色
	private String visibility = "visible"; //可见性: visible, invisible, gone
	/**
	 * Stays null until set; cloneStyleSheet copies each child sheet recursively, so children
	 * nested at any depth are duplicated too.
	 */
	private Map<String, StyleSheet> childClasses; //子样式表: {class id: styleSheet, ...}

	/**
	 * 克隆样式表, 各StyleMap和子样式表都复制一份
	 * @return
	 */
	public StyleSheet cloneStyleSheet() {
		StyleSheet styleSheet;
		try {
			// super.clone copies every field by value, which covers the primitives and the
			// immutable Strings but leaves the StyleMaps and childClasses shared with this sheet;
			// the lines below replace those references.
			styleSheet = (StyleSheet)super.clone();
		}
		catch(CloneNotSupportedException e) {
			// StyleSheet implements Cloneable, so the shown class does not reach this branch; the
			// checked exception is wrapped to keep it out of the method signature.
			throw new RuntimeException(e);
		}
		// Each map is copied into a new StyleMap; the values are Integers or Strings, which are
		// immutable, so copying the entries keeps the two sheets independent.
		styleSheet.backgroundColor = cloneStyleMap(backgroundColor);
		styleSheet.backgroundImage = cloneStyleMap(backgroundImage);
		styleSheet.backgroundStretch = cloneStyleMap(backgroundStretch);
		styleSheet.backgroundXPosition = cloneStyleMap(backgroundXPosition);
		styleSheet.backgroundYPosition = cloneStyleMap(backgroundYPosition);
		styleSheet.backgroundRepeat = cloneStyleMap(backgroundRepeat);
		styleSheet.borderLeftColor = cloneStyleMap(borderLeftColor);
		styleSheet.borderTopColor = cloneStyleMap(borderTopColor);
		styleSheet.borderRightColor = cloneStyleMap(borderRightColor);
		styleSheet.borderBottomColor = cloneStyleMap(borderBottomColor);
		styleSheet.fontColor = cloneStyleMap(fontColor);
		styleSheet.fontColorText = cloneStyleMap(fontColorText);
		// When the source has no child map, the clone keeps the null that super.clone copied.
		if(childClasses!=null) {
			// A LinkedHashMap keeps the children in the order the source map iterates them,
			// whatever Map type the source used.
			styleSheet.childClasses = new LinkedHashMap<>();
			for(Entry<String, StyleSheet> entry : childClasses.entrySet()) {
				styleSheet.childClasses.put(entry.getKey(), entry.getValue().cloneStyleSheet());
			}
		}
		return styleSheet;
	}
	
	/**
	 * Returns null for null so an unset style stays unset in the clone; putAll carries every
	 * entry, including the null key that holds the normal-state value.
	 */
	private static <V> StyleMap<String, V> cloneStyleMap(StyleMap<String, V> styleMap) {
		if(styleMap==null) {
			return null;
		}
		StyleMap<String, V> clone = new StyleMap<>();
		clone.putAll(styleMap);
		return clone;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public int getPaddingLeft() {
		return paddingLeft;
	}

	public void setPaddingLeft(int paddingLeft) {
		this.paddingLeft = paddingLeft;
	}

	public int getPaddingTop() {
		return paddingTop;
	}

	public void setPaddingTop(int paddingTop) {
		this.paddingTop = paddingTop;
	}

	public int getPaddingRight() {
		return paddingRight;
	}

	public void setPaddingRight(int paddingRight) {
		this.paddingRight = paddingRight;
	}

	public int getPaddingBottom() {
		return paddingBottom;
	}

	public void setPaddingBottom(int paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	public double getMarginLeft() {
		return marginLeft;
	}

	public void setMarginLeft(double marginLeft) {
		this.marginLeft = marginLeft;
	}

	public double getMarginTop() {
		return marginTop;
	}

	public void setMarginTop(double marginTop) {
		this.marginTop = marginTop;
	}

	public double getMarginRight() {
		return marginRight;
	}

	public void setMarginRight(double marginRight) {
		this.marginRight = marginRight;
	}

	public double getMarginBottom() {
		return marginBottom;
	}

	public void setMarginBottom(double marginBottom) {
		this.marginBottom = marginBottom;
	}

	public String getHorizontalAlign() {
		return horizontalAlign;
	}

	public void setHorizontalAlign(String horizontalAlign) {
		this.horizontalAlign = horizontalAlign;
	}

	public String getVerticalAlign() {
		return verticalAlign;
	}

	public void setVerticalAlign(String verticalAlign) {
		this.verticalAlign = verticalAlign;
	}

	public String getLineVerticalAlign() {
		return lineVerticalAlign;
	}

	public void setLineVerticalAlign(String lineVerticalAlign) {
		this.lineVerticalAlign = lineVerticalAlign;
	}

	public int getElevation() {
		return elevation;
	}

	public void setElevation(int elevation) {
		this.elevation = elevation;
	}

	/**
	 * Returns the live map, not a copy; changes made through it show up in this sheet and in any
	 * other sheet given the same map through the setter.
	 */
	public StyleMap<String, Integer> getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * 取指定状态的backgroundColor
	 * @param status 状态, null为正常状态
	 * @return
	 */
	public Integer getBackgroundColor(String status) {
		// The lookup goes through StyleMap.get, so an absent state falls back; for example, a
		// status of activated_selected with only a normal colour stored returns that normal
		// colour, and null comes back only when no fallback step finds a value.
		return backgroundColor==null ? null : backgroundColor.get(status);
	}

	/**
	 * Stores the given map itself, so later changes by the caller affect this sheet;
	 * cloneStyleSheet is the way to get an independent copy.
	 */
	public void setBackgroundColor(StyleMap<String, Integer> backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public StyleMap<String, String> getBackgroundImage() {
		return backgroundImage;
	}

	/**
	 * 取指定状态的backgroundImage
	 * @param status 状态, null为正常状态
	 * @return
	 */
	public String getBackgroundImage(String status) {
		return backgroundImage==null ? null : backgroundImage.get(status);
	}

	public void setBackgroundImage(StyleMap<String, String> backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public StyleMap<String, String> getBackgroundStretch() {
		return backgroundStretch;
	}

	/**
	 * 取指定状态的backgroundStretch
	 * @param status 状态, null为正常状态
	 * @return
	 */
	public String getBackgroundStretch(String status) {
		return backgroundStretch==null ? null : backgroundStretch.get(status);
	}

	public void setBackgroundStretch(StyleMap<String, String> backgroundStretch) {
		this.backgroundStretch = backgroundStretch;
	}

	public StyleMap<String, String> getBackgroundXPosition() {
		return backgroundXPosition;
	}

	/**
	 * 取指定状态的backgroundXPosition
	 * @param status 状态, null为正常状态
	 * @return
	 */
	public String getBackgroundXPosition(String status) {
		return backgroundXPosition==null ? null : backgroundXPosition.get(status);
	}

	public void setBackgroundXPosition(StyleMap<String, String> backgroundXPosition) {
		this.backgroundXPosition = backgroundXPosition;
	}

	public StyleMap<String, String> getBackgroundYPosition() {
		return backgroundYPosition;
	}

	/**
	 * 取指定状态的backgroundYPosition
	 * @param status 状态, null为正常状态
	 * @return
	 */
	public String getBackgroundYPosition(String status) {
		return backgroundYPosition==null ? null : backgroundYPosition.get(status);
	}

	public void setBackgroundYPosition(StyleMap<String, String> backgroundYPosition) {
		this.backgroundYPosition = backgroundYPosition;
	}

	public StyleMap<String, String> getBackgroundRepeat() {
		return backgroundRepeat;
	}

	/**
	 * 取指定状态的backgroundRepeat
	 * @param status 状态, null为正常状态
	 * @return
	 */
	public String getBackgroundRepeat(String status) {
		return backgroundRepeat==null ? null : backgroundRepeat.get(status);
	}

	public void setBackgroundRepeat(StyleMap<String, String> backgroundRepeat) {
		this.backgroundRepeat = backgroundRepeat;
	}

	public String getShape() {
		return shape;
	}

	public void setShape(String shape) {
		this.shape = shape;
	}

	public int getRoundRectRadius() {
		return roundRectRadius;
	}

	public void setRoundRectRadius(int roundRectRadius) {
		this.roundRectRadius = roundRectRadius;
	}

	public StyleMap<String, Integer> getBorderLeftColor() {
		return borderLeftColor;
	}

	/**
	 * 取指定状态的borderLeftColor
	 * @param status 状态, null为正常状态
	 * @return
	 */
	public Integer getBorderLeftColor(String status) {
		return borderLeftColor==null ? null : borderLeftColor.get(status);
	}

	public void setBorderLeftColor(StyleMap<String, Integer> borderLeftColor) {
		this.borderLeftColor = borderLeftColor;
	}

	public StyleMap<String, Integer> getBorderTopColor() {
		return borderTopColor;
	}

	/**
	 * 取指定状态的borderTopColor
	 * @param status 状态, null为正常状态
	 * @return
	 */
	public Integer getBorderTopColor(String status) {
		return borderTopColor==null ? null : borderTopColor.get(status);
	}

	public void setBorderTopColor(StyleMap<String, Integer> borderTopColor) {
		this.borderTopColor = borderTopColor;
	}

	public StyleMap<String, Integer> getBorderRightColor() {
		return borderRightColor;
	}

	/**
	 * 取指定状态的borderRightColor
	 * @param status 状态, null为正常状态
	 * @return
	 */
	public Integer getBorderRightColor(String status) {
		return borderRightColor==null ? null : borderRightColor.get(status);
	}

	public void setBorderRightColor(StyleMap<String, Integer> borderRightColor) {
		this.borderRightColor = borderRightColor;
	}

	public StyleMap<String, Integer> getBorderBottomColor() {
		return borderBottomColor;
	}

	/**
	 * 取指定状态的borderBottomColor
	 * @param status 状态, null为正常状态
	 * @return
	 */
	public Integer getBorderBottomColor(String status) {
		return borderBottomColor==null ? null : borderBottomColor.get(status);
	}

	public void setBorderBottomColor(StyleMap<String, Integer> borderBottomColor) {
		this.borderBottomColor = borderBottomColor;
	}

	public int getBorderLeftWidth() {
		return borderLeftWidth;
	}

	public void setBorderLeftWidth(int borderLeftWidth) {
		this.borderLeftWidth = borderLeftWidth;
	}

	public int getBorderTopWidth() {
		return borderTopWidth;
	}

	public void setBorderTopWidth(int borderTopWidth) {
		this.borderTopWidth = borderTopWidth;
	}

	public int getBorderRightWidth() {
		return borderRightWidth;
	}

	public void setBorderRightWidth(int borderRightWidth) {
		this.borderRightWidth = borderRightWidth;
	}

	public int getBorderBottomWidth() {
		return borderBottomWidth;
	}

	public void setBorderBottomWidth(int borderBottomWidth) {
		this.borderBottomWidth = borderBottomWidth;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public double getFontSize() {
		return fontSize;
	}

	public void setFontSize(double fontSize) {
		this.fontSize = fontSize;
	}

	public StyleMap<String, Integer> getFontColor() {
		return fontColor;
	}

	public void setFontColor(StyleMap<String, Integer> fontColor) {
		this.fontColor = fontColor;
	}

	public StyleMap<String, String> getFontColorText() {
		return fontColorText;
	}

	public void setFontColorText(StyleMap<String, String> fontColorText) {
		this.fontColorText = fontColorText;
	}

	public double getLineHeight() {
		return lineHeight;
	}

	public void setLineHeight(double lineHeight) {
		this.lineHeight = lineHeight;
	}

	public boolean isFontItalic() {
		return fontItalic;
	}

	public void setFontItalic(boolean fontItalic) {
		this.fontItalic = fontItalic;
	}

	public boolean isFontBold() {
		return fontBold;
	}

	public void setFontBold(boolean fontBold) {
		this.fontBold = fontBold;
	}

	public String getScrollBar() {
		return scrollBar;
	}

	public void setScrollBar(String scrollBar) {
		this.scrollBar = scrollBar;
	}

	public int getScrollBarColor() {
		return scrollBarColor;
	}

	public void setScrollBarColor(int scrollBarColor) {
		this.scrollBarColor = scrollBarColor;
	}

	public int getScrollBarWidth() {
		return scrollBarWidth;
	}

	public void setScrollBarWidth(int scrollBarWidth) {
		this.scrollBarWidth = scrollBarWidth;
	}

	public int getScrollBarMargin() {
		return scrollBarMargin;
	}

	public void setScrollBarMargin(int scrollBarMargin) {
		this.scrollBarMargin = scrollBarMargin;
	}

	public int getEdgeGlowColor() {
		return edgeGlowColor;
	}

	public void setEdgeGlowColor(int edgeGlowColor) {
		this.edgeGlowColor = edgeGlowColor;
	}

	public String getVisibility() {
		return visibility;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	/**
	 * Returns the live child map, which may be null; use cloneStyleSheet for an independent copy.
	 */
	public Map<String, StyleSheet> getChildClasses() {
		return childClasses;
	}

	public void setChildClasses(Map<String, StyleSheet> childClasses) {
		this.childClasses = childClasses;
	}

	/**
	 * 按状态存放的样式值, key为状态, null为正常状态
	 * 取值时状态没有值则依次回退: activated_X -> X -> 正常, pressed/selected -> 正常
	 */
	public static class StyleMap<K, V> extends HashMap<K, V> {
		private static final long serialVersionUID = 1L;

		public StyleMap() {
			super();
		}

		/**
		 * @param value 正常状态的值
		 */
		public StyleMap(V value) {
			// Stores value under the null key, so it becomes the value every state falls back to;
			// a null value leaves a null entry that get treats as absent.
			super();
			put(null, value);
		}

		/**
		 * Lookup order, traced for activated_pressed: the direct entry, then get("pressed") by
		 * recursion, then the null key. For pressed or selected it is the direct entry, then the
		 * null key. A stored null value counts as absent and triggers the same fallback.
		 */
		@Override
		public V get(Object status) {
			V value = super.get(status);
			// A non-null hit is returned at once, and a normal-state lookup has nowhere further to
			// fall back, so it returns even when null.
			if(value!=null || status==null) {
				return value;
			}
			String name = status.toString();
			if(name.startsWith("activated_")) { //激活状态, 回退到对应的非激活状态
				// The recursive call runs this same method, so the stripped state gets its own
				// direct lookup and then the normal-state fallback; activated_activated_x would
				// lose one prefix per step.
				return get(name.substring("activated_".length()));
			}
			// Any other state without a value, including one the class comment does not list,
			// resolves to the normal-state value or null.
			return super.get(null); //回退到正常状态
		}
	}
}

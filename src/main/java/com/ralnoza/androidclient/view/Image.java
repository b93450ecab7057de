/*
 * Shows an image as the background of a plain Android view. createView sizes the view in dp from
 * the definition's width and height, and fills the parent when autoSize is set or a size is zero.
 * It builds its own sheet that draws the source stretched from the top-left over a transparent
 * background. setSrc stores a new source and, once the view exists, swaps it into that sheet and
 * requests a layout.
 */
package com.ralnoza.androidclient.view;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.JSONUtils;

import org.json.JSONObject;

public class Image extends View {
	/**
	 * Built in createView and kept so setSrc can change the image later. It is null until then.
	 */
	private StyleSheet styleSheet;
	private String src; //图片
	/**
	 * Tells setSrc whether the sheet exists yet.
	 */
	private boolean created = false;
	
	public Image(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#createView()
	 */
	@Override
	protected ViewGroup createView() {
		ViewGroup view = super.createView();
		android.view.View imageView = new android.view.View(getActivity());
		int width = DimensionUtils.dp2px(getActivity(), JSONUtils.getInt(getElementDefinition(), "width", 0));
		int height = DimensionUtils.dp2px(getActivity(), JSONUtils.getInt(getElementDefinition(), "height", 0));
		boolean autoSize = JSONUtils.getBoolean(getElementDefinition(), "autoSize");
		// A width of 0 becomes MATCH_PARENT. autoSize fills the parent even when a size is given.
		if(autoSize || width==0) {
			width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		if(autoSize || height==0) {
			height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		//设置图片
		styleSheet = new StyleSheet();
		// A src set before creation takes priority. A null or empty one falls back to the
		// definition's "src".
		styleSheet.setBackgroundImage(new StyleSheet.StyleMap<String, String>(src!=null && !src.isEmpty() ? src : JSONUtils.getString(getElementDefinition(), "src")));
		styleSheet.setBackgroundColor(new StyleSheet.StyleMap<String, Integer>(Color.TRANSPARENT));
		styleSheet.setShape("rect");
		styleSheet.setBackgroundRepeat(new StyleSheet.StyleMap<String, String>("no-repeat"));
		styleSheet.setBackgroundStretch(new StyleSheet.StyleMap<String, String>("fill"));
		styleSheet.setBackgroundXPosition(new StyleSheet.StyleMap<String, String>("left"));
		styleSheet.setBackgroundYPosition(new StyleSheet.StyleMap<String, String>("top"));
		imageView.setBackground(getDrawable(styleSheet, null));
		setInnerView(imageView);
		created = true;
		return view;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#getStyleClass()
	 */
	@Override
	public String getStyleClass() {
		return "image";
	}

	public void setSrc(String src) {
		this.src = src;
		// Before createView, the source is only stored; createView reads it later.
		if(created) {
			styleSheet.setBackgroundImage(new StyleSheet.StyleMap<String, String>(src));
			getView().requestLayout();
		}
	}

	public String getSrc() {
		return src;
	}
}

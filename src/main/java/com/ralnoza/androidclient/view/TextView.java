/*
 * Wraps an Android TextView inside the container view the base class creates. The text comes from
 * setText or, if that is empty, from the definition's "text" value. applyStyle sets the font and
 * horizontal alignment. setText may run before createView, in which case the value is only stored
 * and used when the view is built.
 */
package com.ralnoza.androidclient.view;

import android.view.Gravity;
import android.view.ViewGroup;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.util.JSONUtils;

import org.json.JSONObject;

/**
 * 文本组件
 *
 */
public class TextView extends View {

	private String text;
	/**
	 * Keeps setText from touching the inner view before createView has set it.
	 */
	private boolean created = false;

	/**
	 * @param activity
	 * @param elementDefinition
	 * @param parentView
	 */
	public TextView(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#createView()
	 */
	protected ViewGroup createView() {
		ViewGroup view = super.createView();
		android.widget.TextView textView = new android.widget.TextView(getActivity());
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setText(text==null || text.isEmpty() ? JSONUtils.getString(getElementDefinition(), "text" ): text);
		// Drops the font's extra top and bottom spacing, so the measured height fits the text
		// lines.
		textView.setIncludeFontPadding(false);
		setInnerView(textView);
		created = true;
		return view;
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#applyStyle()
	 */
	protected void applyStyle() {
		super.applyStyle();
		android.widget.TextView textView = (android.widget.TextView)getInnerView();
		applyFontStyle(textView);
		// Any align value other than center or right, including none, falls back to left.
		textView.setGravity("center".equals(getStyleSheet().getHorizontalAlign()) ?
				Gravity.CENTER_HORIZONTAL :
				("right".equals(getStyleSheet().getHorizontalAlign()) ?
						Gravity.RIGHT :
						Gravity.LEFT));
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.text = text;
		if(created) {
			((android.widget.TextView)getInnerView()).setText(text);
		}
	}
	
}

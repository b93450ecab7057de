/*
 * Root division of a page, with no parent view. Construction turns the window's fullscreen flag on
 * or off from the definition's fullscreen value. The sheet gets a fixed size and always wraps.
 * doMeasure reports exactly the sizes in the measure specs, so the root takes all the space
 * offered.
 */
package com.ralnoza.androidclient.view;

import android.util.Size;
import android.view.WindowManager;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.util.JSONUtils;

import org.json.JSONObject;

public class PageView extends Division {

	public PageView(Activity activity, JSONObject elementDefinition) {
		super(activity, elementDefinition, null);
		if(JSONUtils.getBoolean(elementDefinition, "fullscreen")) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //启动全屏
		}
		else {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //取消全屏
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#retrieveStyleSheet()
	 */
	@Override
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		// The sheet gets a fixed "10" by "10"; the reported size comes from doMeasure below
		// instead.
		getStyleSheet().setWidth("10");
		getStyleSheet().setHeight("10");
		setWrap("always");
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#doMeasure(int, int)
	 */
	@Override
	protected Size doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.doMeasure(widthMeasureSpec, heightMeasureSpec);
		// The superclass still measures the children, but its result is replaced by the spec
		// sizes.
		return new Size(android.view.View.MeasureSpec.getSize(widthMeasureSpec), android.view.View.MeasureSpec.getSize(heightMeasureSpec));
	}
}

/*
 * Text inside a form field: either an option's caption in a FormFieldItem, where a tap toggles
 * that item's box, or text elsewhere in the field. Its sheet is resolved once per FormField and
 * stored on the field. All later text views of that field reuse whichever kind was resolved first.
 */
package com.ralnoza.androidclient.view;

import android.view.MotionEvent;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.services.ServiceFactory;

import org.json.JSONObject;

public class FormFieldTextView extends TextView {

	public FormFieldTextView(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#init()
	 */
	@Override
	public void init() {
		super.init();
		if(getParentView() instanceof FormFieldItem) { //父视图是选项
			setTouchEventListener(new Activity.TouchEventListener(null) {
				@Override
				public boolean onClick(MotionEvent event) throws Exception {
					super.onClick(event);
					((FormFieldBox)FormFieldTextView.this.getParentView().getChildViews().get(0)).toggle(); //反转按钮
					return true;
				}
			});
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	@Override
	protected void retrieveStyleSheet() {
		FormField formField = (FormField)findParentView(FormField.class, false);
		if(formField.getTextViewStyleSheet()!=null) {
			setStyleSheet(formField.getTextViewStyleSheet());
		}
		else {
			if(!(getParentView() instanceof FormFieldItem)) {
				super.retrieveStyleSheet();
				// Outside an option, the usual sheet is used, but its font is taken from the
				// field's sheet.
				ServiceFactory.getStyleService().inheritFontStyle(getStyleSheet(), formField.getStyleSheet());
			}
			else {
				setStyleSheet(ServiceFactory.getStyleService().getChildStyleSheet(formField.getStyleSheet(), "formFieldItemText"));
				// A caption fills the full width available to it in the option row.
				getStyleSheet().setWidth("100%");
			}
			formField.setTextViewStyleSheet(getStyleSheet());
		}
	}
}

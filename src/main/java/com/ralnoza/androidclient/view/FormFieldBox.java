/*
 * Builds the check box or radio button drawn inside a form field option. createView reads the
 * enclosing FormField's inputMode to choose the widget, sizes it from the style sheet and installs
 * it as the inner view. A checked radio button clears the other boxes of the same field, so only
 * one stays on. The style sheet is built once per FormField and stored on it as its button style
 * sheet, so every box of that field shares one sheet.
 */
package com.ralnoza.androidclient.view;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.StringUtils;

import org.json.JSONObject;

public class FormFieldBox extends Division {

	public FormFieldBox(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}
	
	/**
	 * 反转选中状态
	 */
	public void toggle() {
		// createView must have run first, so that the inner view is the CompoundButton. For a
		// radio button, toggling goes through the overridden setChecked.
		CompoundButton button = (CompoundButton)getInnerView();
		button.toggle();
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#createView()
	 */
	@Override
	protected ViewGroup createView() {
		ViewGroup view = super.createView();
		String inputMode = JSONUtils.getString(((FormField)findParentView(FormField.class, false)).getFieldDefinition(), "inputMode");
		CompoundButton button;
		// Any inputMode other than radio, including a missing one, gives a checkbox.
		if(!"radio".equals(inputMode)) { //不是单选
			button = new CheckBox(getActivity());
		}
		else {
			button = new RadioButton(getActivity()) {
				/* (non-Javadoc)
				 * @see android.widget.CompoundButton#setChecked(boolean)
				 */
				@Override
				public void setChecked(boolean checked) {
					super.setChecked(checked);
					// Only checking a box starts the sweep. The setChecked(false) calls on the
					// other boxes skip this branch, so the sweep does not repeat.
					if(checked) { //确认为选中状态
						//取消其他按钮的选中状态
						FormField formField = (FormField)FormFieldBox.this.findParentView(FormField.class, false);
						for(View itemView : formField.getChildViews()) {
							// Each item's first child view is expected to be its FormFieldBox. This box is
							// skipped by itself: while it is being created its inner view is not set yet.
							FormFieldBox box = (FormFieldBox)itemView.getChildViews().get(0);
							if(box!=FormFieldBox.this) {
								((RadioButton)box.getInnerView()).setChecked(false);
							}
						}
					}
				}
			};
		}
		button.setId(1000);
		// The starting state comes from the element's "checked" flag. For a radio box set to
		// checked, this already runs the sweep above.
		button.setChecked(JSONUtils.getBoolean(getElementDefinition(), "checked")); //是否选中
		// A missing or unparseable size becomes -1, and any value that is not positive falls back
		// to 18dp. For example, width "24" gives dp2px(24), while an empty width gives dp2px(18).
		double width = StringUtils.parseDouble(getStyleSheet().getWidth(), -1); //获取宽度
		double height = StringUtils.parseDouble(getStyleSheet().getHeight(), -1); //获取高度
		width = DimensionUtils.dp2px(getActivity(), width>0 ? width : 18); //获取宽度像素
		height = DimensionUtils.dp2px(getActivity(), height>0 ? height : 18); //获取高度像素
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		button.setLayoutParams(layoutParams);
		// The state drawable is built at the computed pixel size. The minimum width and height
		// stop the button from being drawn smaller than that drawable.
		button.setButtonDrawable(getStateListDrawable(getStyleSheet(), (int)width, (int)height));
		button.setMinWidth((int)width);
		button.setMinHeight((int)height);
		setInnerView(button);
		return view;
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#retrieveStyleSheet()
	 */
	@Override
	protected void retrieveStyleSheet() {
		FormField formField = (FormField)findParentView(FormField.class, false);
		// The first box of a field to fetch its style creates the "formFieldBox" child sheet of
		// the field's sheet. Later boxes of that field reuse it.
		if(formField.getButtonStyleSheet()==null) {
			formField.setButtonStyleSheet(ServiceFactory.getStyleService().getChildStyleSheet(formField.getStyleSheet(), "formFieldBox"));
		}
		setStyleSheet(formField.getButtonStyleSheet());
	}
}

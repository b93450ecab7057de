/*
 * Creates the EditText for a form field and configures it from the enclosing FormField's
 * definition. inputMode sets single or multi-line, the length limit and the keyboard class; for
 * other modes, the field's type picks a number, phone or text keyboard. Focus changes mark the
 * field as selected, and taps go to the field's onClick. The font comes from the parent view once
 * applyStyle runs.
 */
package com.ralnoza.androidclient.view;

import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.JSONUtils;

import org.json.JSONObject;

public class FormFieldEditText extends View {

	public FormFieldEditText(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	@Override
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		// A missing width means full width. A width without '%' is read as a number of parent font
		// sizes: "5" with a 16sp font at 2px per sp gives 5*32 = "160px". Percentages are kept as
		// given.
		String width = JSONUtils.getString(getElementDefinition(), "width");
		if(width==null) {
			width = "100%";
		}
		else if(width.indexOf('%')==-1){
			width = (int)(Float.parseFloat(width)*DimensionUtils.sp2px(getActivity(), getParentView().getStyleSheet().getFontSize()))  + "px";
		}
		getStyleSheet().setWidth(width);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#createView()
	 */
	@Override
	protected ViewGroup createView() {
		ViewGroup view = super.createView();
		final FormField formField = (FormField)findParentView(FormField.class, false);
		String inputMode = JSONUtils.getString(formField.getFieldDefinition(), "inputMode");
		String dataType = JSONUtils.getString(formField.getFieldDefinition(), "type");
		// Only textarea and htmleditor are multi-line. Every other mode, including a missing one,
		// is single-line.
		boolean singleLine = !("textarea".equals(inputMode) || "htmleditor".equals(inputMode));
		EditText editText = new EditText(getActivity());
		editText.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(android.view.View v, boolean hasFocus) {
				// Keeps the field's selected state in step with the keyboard focus.
				FormFieldEditText.this.findParentView(FormField.class, false).setSelected(hasFocus);
			}
		});
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		editText.setLayoutParams(layoutParams);
		editText.setSingleLine(singleLine);
		editText.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				try {
					formField.onClick();
				}
				catch(Exception e) {
					Log.e("FormFieldEditText", "onClick", e);
				}
			}
		});
		editText.setText(JSONUtils.getString(getElementDefinition(), "value"));
		editText.setPadding(0, 0, 0, 0);
		if(!singleLine) {
			editText.setGravity(Gravity.TOP | Gravity.LEFT);
			editText.setHorizontallyScrolling(false);
			editText.setMinLines(JSONUtils.getInt(getElementDefinition(), "minRows", 2));
			// The element's maxRows wins. Otherwise htmleditor gets 6 lines, and other multi-line
			// inputs use the field's "rows", which defaults to 6.
			editText.setMaxLines(JSONUtils.getInt(getElementDefinition(), "maxRows", "htmleditor".equals(inputMode) ? 6 : JSONUtils.getInt(formField.getFieldDefinition(), "rows", 6)));
		}
		else {
			String align = JSONUtils.getString(getElementDefinition(), "align");
			if(align==null) {
				// With no explicit align, the parent sheet's horizontal alignment is used. Any
				// value other than center or right aligns left.
				align = getParentView().getStyleSheet().getHorizontalAlign();
			}
			editText.setGravity(Gravity.CENTER_VERTICAL | ("center".equals(align) ? Gravity.CENTER_HORIZONTAL : ("right".equals(align) ? Gravity.RIGHT : Gravity.LEFT)));
		}
		if(JSONUtils.getBoolean(formField.getFieldDefinition(), "selectOnly") ||
		   JSONUtils.getBoolean(formField.getFieldDefinition(), "readonly")) {
			// selectOnly and readonly fields show no cursor and cannot take focus, so the keyboard
			// cannot edit them.
			editText.setCursorVisible(false);
			editText.setFocusable(false);
			editText.setFocusableInTouchMode(false);
		}
		int inputType;
		int maxCharacters; //最多字符
		if("date".equals(inputMode)) { //日期
			maxCharacters = 10;
			inputType = InputType.TYPE_CLASS_DATETIME;
		}
		else if("time".equals(inputMode)) { //时间
			maxCharacters = 2;
			inputType = InputType.TYPE_CLASS_NUMBER;
		}
		else if("datetime".equals(inputMode)) { //日期+时间
			// In datetime mode, the parent's first child is the date part (10 characters, datetime
			// keyboard). Any later child is a 2-digit number part.
			int index = getParentView().getChildViews().indexOf(this);
			maxCharacters = index==0 ? 10 : 2;
			inputType = index==0 ? InputType.TYPE_CLASS_DATETIME : InputType.TYPE_CLASS_NUMBER;
		}
		else {
			String value = JSONUtils.getString(formField.getFieldDefinition(), "maxCharacters");
			// A missing maxCharacters gives 0, which the filter below treats as no limit. A value
			// that is not numeric throws NumberFormatException.
			maxCharacters = value==null ? 0 : Integer.parseInt(value);
			if("number".equals(dataType)) { //数字
				value = JSONUtils.getString(formField.getFieldDefinition(), "length");
				// Numbers may be signed. Decimals are allowed when "length" is missing or contains
				// a comma: "10,2" allows decimals, but "10" does not.
				inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | (value==null || value.indexOf(',')!=-1 ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0);
			}
			else {
				if("phone".equals(dataType)) { //电话
					inputType = InputType.TYPE_CLASS_PHONE;
				}
				else { //文本
					inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL;
				}
			}
		}
		// Integer.MAX_VALUE means the length is in effect unlimited.
		editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxCharacters>0 ? maxCharacters : Integer.MAX_VALUE)});
		if("password".equals(inputMode)) {
			editText.setInputType(inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		else {
			editText.setInputType(inputType | (singleLine ? 0 : InputType.TYPE_TEXT_FLAG_MULTI_LINE));
		}
		editText.setBackgroundColor(Color.TRANSPARENT);
		setInnerView(editText);
		return view;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#applyStyle()
	 */
	@Override
	protected void applyStyle() {
		super.applyStyle();
		// The parent applies its font to the inner EditText, so createView must already have
		// installed it.
		getParentView().applyFontStyle((android.widget.TextView)getInnerView());
	}
}

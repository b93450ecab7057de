/*
 * Renders one form field from its JSON definition as a Division whose child views depend on
 * inputMode, and moves values between those children and the field's data. init reads the static
 * field definition and the live field instance, then rewrites the child element definitions with
 * the current value before super.init builds them. Buttons and touches open calendar, time or list
 * dialogs whose results are written back into the child EditTexts and into the enclosing Form.
 * getFieldValue reads the children back into name/value pairs and validates them; every warning
 * goes through setHint, which throws, so the first failed check ends the read with an Exception.
 * The style hooks size a switch for checkbox mode and choose a style class per input mode.
 */
package com.ralnoza.androidclient.view;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.dialog.Dialog;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.DateTimeUtils;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.ListUtils;
import com.ralnoza.androidclient.util.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

//表单字段
public class FormField extends Division {
	/**
	 * Hint view attached through initHint; while it is null, setHint shows nothing but still
	 * throws on warnings.
	 */
	private FormFieldHint formFieldHint = null;
	/**
	 * Read from the field definition in init; nearly every branch in this class is chosen by it.
	 */
	private String inputMode; //输入模式
	/**
	 * Static field rules such as name, title, required, selectOnly, type and validateRule, taken
	 * from the "field" object of the element definition.
	 */
	private JSONObject fieldDefinition;
	/**
	 * Live field data from the activity (value, title, items, checked); openListDialog writes the
	 * chosen item back into it.
	 */
	private JSONObject fieldInstance;
	/**
	 * Used as the first EditText's hint and as the prefix of every hint message in setHint.
	 */
	private String placeholder;
	private StyleSheet textViewStyleSheet;
	/**
	 * Filled by retrieveSwitchStyleSheet in checkbox mode and used by createSwitch for the thumb
	 * size and drawable.
	 */
	private StyleSheet buttonStyleSheet;
	private StyleSheet itemStyleSheet;
	
	public FormField(Activity activity, JSONObject elementDefinition, View parent) {
		super(activity, elementDefinition, parent);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#init()
	 */
	public void init() {
		// These fields are set before super.init so that the overridden hooks here, which branch
		// on inputMode and fieldInstance, see them.
		fieldDefinition = JSONUtils.getJSONObject(getElementDefinition(), "field");
		fieldInstance = getActivity().getElementInstance(this);
		placeholder = JSONUtils.getString(getElementDefinition(), "placeholder");
		inputMode = JSONUtils.getString(fieldDefinition, "inputMode");
		// Wrapping inputMode in commas makes the match exact: "text" becomes ",text," and is
		// found, while a null mode becomes ",null," and is not. Only these editable modes route
		// taps on the field to onClick.
		if(",text,textarea,dropdown,select,date,datetime,".indexOf("," + inputMode + ",")!=-1) { //可编辑EditText的字段输入模式
			setTouchEventListener(new Activity.TouchEventListener(null) {
				public boolean onClick(final MotionEvent event) throws Exception {
					super.onClick(event);
					return FormField.this.onClick();
				}
			});
		}
		// A failure here is only logged, so the field is still built from the element definition
		// as it stands.
		try {
			resetElementDefinition();
		}
		catch(Exception e) {
			Log.e("FormField", "resetElementDefinition", e);
		}
		// After super.init the children exist; with a placeholder, the first child's inner view
		// must be an EditText.
		super.init();
		if(placeholder!=null) {
			((EditText)getChildViews().get(0).getInnerView()).setHint(placeholder);
		}
		// Required fields are marked by the activated state.
		if(JSONUtils.getBoolean(fieldDefinition, "required")) {
			setActivated(true); //设置为必填项
		}
	}
	
	/**
	 * Returns true only when the tap was turned into a button click, so the touch listener can
	 * tell it was handled.
	 */
	public boolean onClick() throws Exception {
		boolean focused = false;
		List<Object> formFieldEditTexts = ListUtils.getSubListByType(getChildViews(), FormFieldEditText.class, false);
		// The loop stops at the first focused EditText; if none has focus, the first one gets it
		// below.
		for(int i = 0; i < (formFieldEditTexts==null ? 0 : formFieldEditTexts.size()); i++) {
			focused |= ((FormFieldEditText)formFieldEditTexts.get(i)).getInnerView().isFocused();
			if(focused) {
				break;
			}
		}
		if(!focused) {
			((FormFieldEditText)formFieldEditTexts.get(0)).getInnerView().requestFocus();
		}
		// For selectOnly fields a tap anywhere acts like pressing the button that sits as the
		// second child, so the text is never typed directly.
		if(JSONUtils.getBoolean(fieldDefinition, "selectOnly") && getChildViews().size()>1 && getChildViews().get(1) instanceof FormFieldButton) {
			onButtonClick((FormFieldButton)getChildViews().get(1));
			return true;
		}
		return false;
	}

	//按钮被点击
	public void onButtonClick(final FormFieldButton formFieldButton) throws Exception {
		// Child layout decides the dialog: for datetime the date EditText is child 0 and its
		// button child 1, so any other button belongs to the time part, whose hour starts at child
		// 2.
		final String fieldTitle = JSONUtils.getString(fieldDefinition, "title");
		if("dropdown".equals(inputMode)) { //下拉框
			openListDialog(fieldTitle);
		}
		else if("date".equals(inputMode)) { //日期
			openCalendarDialog(fieldTitle);
		}
		else if("time".equals(inputMode)) { //时间
			openTimeDialog(fieldTitle, 0, JSONUtils.getBoolean(fieldDefinition, "secondEnabled"));
		}
		else if("datetime".equals(inputMode)) { //日期时间
			if(getChildViews().indexOf(formFieldButton)==1) { //日期
				openCalendarDialog(fieldTitle);
			}
			else { //时间
				openTimeDialog(fieldTitle, 2, true);
			}
		}
	}
	
	//打开日历对话框
	private void openCalendarDialog(String fieldTitle) throws Exception {
		// The dialog opens on the date parsed from the current text, and on OK its "dateText"
		// replaces that text.
		final EditText editText = (EditText)getChildViews().get(0).getInnerView();
		ServiceFactory.getDialogService().openCalendarDialog(getActivity(), fieldTitle, DateTimeUtils.parseDate(editText.getText().toString(), null), new Dialog.OnDialogCloseListener() {
			public void onClose(int dialogResult, String buttonName, Map<String, Object> values) throws Exception {
				if(dialogResult==Activity.RESULT_OK) { //确定按钮
					editText.setText((String)values.get("dateText"));
				}
			}
		});
	}
	
	//打开时间对话框
	private void openTimeDialog(String  fieldTitle, int editTextIndex, boolean secondEnabled) throws Exception {
		// Time parts sit every second child, with another view between each pair. Example:
		// editTextIndex 2 gives hour 2, minute 4, second 6, the same layout resetElementDefinition
		// fills for datetime.
		final EditText hour = (EditText)getChildViews().get(editTextIndex).getInnerView();
		final EditText minute = (EditText)getChildViews().get(editTextIndex + 2).getInnerView();
		final EditText second = secondEnabled ? (EditText)getChildViews().get(editTextIndex + 4).getInnerView() : null;
		// Builds the dialog's starting value, for example "08:30", or "08:30:15" when seconds are
		// enabled.
		String timeValue = hour.getText().toString() + ":" + minute.getText().toString() + (secondEnabled ? (":" + second.getText().toString()) : "");
		ServiceFactory.getDialogService().openTimeDialog(getActivity(), fieldTitle, timeValue, secondEnabled, new Dialog.OnDialogCloseListener() {
			public void onClose(int dialogResult, String buttonName, Map<String, Object> values) throws Exception {
				if(dialogResult==Activity.RESULT_OK) { //确定按钮
					// The dialog returns the parts in order hour, minute, second; the second part
					// is written only when a seconds EditText exists.
					String[] timeValues = (String[])values.get("timeValues");
					hour.setText(timeValues[0]);
					minute.setText(timeValues[1]);
					if(second!=null) {
						second.setText(timeValues[2]);
					}
				}
			}
		});
	}
	
	//打开列表选择对话框
	private void openListDialog(String  fieldTitle) throws Exception {
		// Passes the instance items and current value so the dialog can preselect. On OK the
		// item's value, or its title when it has no value, is stored with the title in
		// fieldInstance and then pushed into the enclosing Form.
		ServiceFactory.getDialogService().openListDialog(getActivity(), fieldTitle, JSONUtils.getJSONArray(fieldInstance, "items"), JSONUtils.getString(fieldInstance, "value"), new Dialog.OnDialogCloseListener() {
			public void onClose(int dialogResult, String buttonName, Map<String, Object> values) throws Exception {
				if(dialogResult==Activity.RESULT_OK) { //确定按钮
					JSONObject item = (JSONObject)values.get("selectedItem");
					String itemValue = JSONUtils.getString(item, "value");
					String itemTitle = JSONUtils.getString(item, "title");
					JSONUtils.setString(fieldInstance, "value", itemValue==null ? itemTitle : itemValue);
					JSONUtils.setString(fieldInstance, "title", itemTitle);
					String fieldName = JSONUtils.getString(fieldDefinition, "name");
					String valueField = JSONUtils.getString(fieldDefinition, "valueField");
					String titleField = JSONUtils.getString(fieldDefinition, "titleField");
					boolean selectOnly = JSONUtils.getBoolean(fieldDefinition, "selectOnly");
					Form form = (Form)findParentView(Form.class, false);
					// selectOnly with no mapping fields writes only the title under the field
					// name; the real value stays in fieldInstance and getFieldValue submits it.
					// Otherwise the title goes to titleField or the name and the value to
					// valueField or the name. Example: name "city", titleField "cityName", no
					// valueField gives cityName = title and city = value.
					if(selectOnly && valueField==null && titleField==null) {
						form.setFieldValue(fieldName, itemTitle);
					}
					else {
						form.setFieldValue(titleField!=null ? titleField : fieldName, itemTitle);
						form.setFieldValue(valueField!=null ? valueField : fieldName, itemValue==null ? itemTitle : itemValue);
					}
				}
			}
		});
	}
	
	//重置elementDefinition
	private void resetElementDefinition() throws Exception {
		// Runs before super.init builds the children, so each child starts with the current field
		// value. Radio and multibox replace the child list with one item per option.
		if("radio".equals(inputMode) || "multibox".equals(inputMode)) { //单选框或多选框
			resetFieldItems();
			return;
		}
		JSONArray elementDefinitions = JSONUtils.getJSONArray(getElementDefinition(), "elements");
		String fieldValue = JSONUtils.getString(fieldInstance, "value");
		// Display-only modes put the value into the first child's text instead of an editable
		// value.
		if(inputMode==null || ",hidden,readonly,none,".indexOf(inputMode)!=-1) { //隐藏域、只读字段或没有输入模式
			JSONUtils.setString(JSONUtils.getJSONObject(elementDefinitions, 0), "text", fieldValue);
		}
		else if(",text,textarea,date,htmleditor,select,".indexOf(inputMode)!=-1) { //文本、多行文本、日期、HTML编辑器或非弹出输入
			JSONUtils.setString(JSONUtils.getJSONObject(elementDefinitions, 0), "value", fieldValue);
		}
		else if("dropdown".equals(inputMode)) { //下拉框
			String displayValue = null;
			// For a selectOnly dropdown without mapping fields the box shows the stored title;
			// otherwise it shows the value.
			if(JSONUtils.getBoolean(fieldDefinition, "selectOnly") && JSONUtils.getString(fieldDefinition, "valueField")==null && JSONUtils.getString(fieldDefinition, "titleField")==null) { //字段值+字段标题模式
				displayValue = JSONUtils.getString(fieldInstance, "title");
			}
			JSONUtils.setString(JSONUtils.getJSONObject(elementDefinitions, 0), "value", displayValue==null ? fieldValue : displayValue);
		}
		else if("time".equals(inputMode)) { //时间
			// A value like "08:30" or "08:30:15" is split at ":" into children 0, 2 and 4; seconds
			// are set only when present.
			if(fieldValue!=null && !fieldValue.isEmpty()) {
				String[] values = fieldValue.split(":");
				JSONUtils.setString(JSONUtils.getJSONObject(elementDefinitions, 0), "value", values[0]);
				JSONUtils.setString(JSONUtils.getJSONObject(elementDefinitions, 2), "value", values[1]);
				if(values.length>2) {
					JSONUtils.setString(JSONUtils.getJSONObject(elementDefinitions, 4), "value", values[2]);
				}
			}
		}
		else if("datetime".equals(inputMode)) { //日期时间
			if(fieldValue!=null && !fieldValue.isEmpty()) {
				// A value of the form "<date> 08:30:15" is split at the space: the date goes to
				// child 0, then hour, minute and second to children 2, 4 and 6.
				String[] values = fieldValue.split(" ");
				JSONUtils.setString(JSONUtils.getJSONObject(elementDefinitions, 0), "value", values[0]);
				values = values[1].split(":");
				JSONUtils.setString(JSONUtils.getJSONObject(elementDefinitions, 2), "value", values[0]);
				JSONUtils.setString(JSONUtils.getJSONObject(elementDefinitions, 4), "value", values[1]);
				JSONUtils.setString(JSONUtils.getJSONObject(elementDefinitions, 6), "value", values[2]);
			}
		}
		else if("attachment".equals(inputMode)) { //附件
		}
	}
	
	/**
	 * 获取字段值
	 * @return
	 * @throws Exception
	 */
	public List<NameValuePair> getFieldValue() throws Exception {
		// Modes with no input return null, so they add no pairs to the submission.
		if(inputMode==null) {
			return null;
		}
		if(",hidden,readonly,none,".indexOf(inputMode)!=-1) { //隐藏域、只读字段或没有输入模式
			return null;
		}
		String fieldName = JSONUtils.getString(fieldDefinition, "name");
		String fieldValue = "";
		boolean multiValue = "multibox".equals(inputMode);
		boolean radioValue = "radio".equals(inputMode);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// A checked switch submits the instance value; an unchecked one submits an empty string.
		if("checkbox".equals(inputMode)) { //选择框
			Switch switcher = (Switch)getInnerView();
			fieldValue = switcher.isChecked() ? JSONUtils.getString(fieldInstance, "value") : "";
		}
		else if(radioValue || multiValue) { //单选框或多选框
			// Child i pairs with items[i] because resetFieldItems built one item view per option
			// in the same order, with the box as each item's first child. Multibox adds a pair for
			// each checked option; radio keeps the first checked one and stops.
			JSONArray items = JSONUtils.getJSONArray(fieldInstance, "items");
			for(int i = 0; i < (getChildViews()==null ? 0 : getChildViews().size()); i++) {
				FormFieldItem item = (FormFieldItem)getChildViews().get(i);
				FormFieldBox radioBox = (FormFieldBox)item.getChildViews().get(0);
				CompoundButton compoundButton = (CompoundButton)radioBox.getInnerView();
				if(compoundButton.isChecked()) {
					JSONObject itemInstance = JSONUtils.getJSONObject(items, i);
					String value = JSONUtils.getString(itemInstance, "value");
					if(multiValue) { //多选框
						nameValuePairs.add(new NameValuePair(fieldName, value==null ? JSONUtils.getString(itemInstance, "title") : value));
						continue;
					}
					fieldValue = value==null ? JSONUtils.getString(itemInstance, "title") : value;
					break;
				}
			}
		}
		else if("date".equals(inputMode)) { //日期
			// An empty date gives an empty value; for datetime an empty date leaves the whole
			// value empty and the time parts are not read.
			Date date = getFieldDateValue(0);
			fieldValue = date==null ? "" : StringUtils.formatDate(date, null);
		}
		else if("time".equals(inputMode)) { //时间
			fieldValue = getFieldTimeValue(0, JSONUtils.getBoolean(fieldDefinition, "secondEnabled"));
		}
		else if("datetime".equals(inputMode)) { //日期时间
			Date date = getFieldDateValue(0);
			if(date!=null) {
				fieldValue = StringUtils.formatDate(date, null) + " " + getFieldTimeValue(2, true);
			}
		}
		else {
			fieldValue = getFieldTextValue(0);
		}
		// Nothing was entered or selected; setHint throws here, so a required empty field ends the
		// read with an Exception holding the title and message.
		if(JSONUtils.getBoolean(fieldDefinition, "required") && fieldValue.isEmpty() && nameValuePairs.isEmpty()) { //必须选择
			setHint(radioValue || multiValue ? "未选择" : "不能为空", true, false);
		}
		// A selectOnly dropdown shows the title but submits the value kept in fieldInstance.
		if("dropdown".equals(inputMode) && JSONUtils.getBoolean(fieldDefinition, "selectOnly") && JSONUtils.getString(fieldDefinition, "valueField")==null && JSONUtils.getString(fieldDefinition, "titleField")==null) { //字段值+字段标题模式
			fieldValue = JSONUtils.getString(fieldInstance, "value");
		}
		// Multibox with at least one selection already has its pairs; every other case adds one
		// pair, possibly with an empty value, for example a multibox with nothing checked.
		if(!(multiValue && !nameValuePairs.isEmpty())) {
			nameValuePairs.add(new NameValuePair(fieldName, fieldValue));
		}
		// An empty value clears the hint and skips the type and format checks.
		if(fieldValue==null || fieldValue.isEmpty()) {
			setHint(null, false, false);
			return nameValuePairs;
		}
		String type = JSONUtils.getString(fieldDefinition, "type");
		// Number fields are checked by validateNumber; other types are checked against
		// maxCharacters, where 0 or less means no limit.
		if("number".equals(type)) {
			validateNumber(fieldValue);
		}
		else {
			int maxCharacters = JSONUtils.getInt(fieldDefinition, "maxCharacters", 0);
			if(maxCharacters>0 && fieldValue.length()>maxCharacters) {
				setHint("不能超过" + maxCharacters + "个字", true, false);
			}
		}
		// An explicit validateRule wins; only without one do email and phone types get a default
		// pattern. String.matches needs the whole value to match.
		String validateRule = JSONUtils.getString(fieldDefinition, "validateRule");
		if(validateRule==null) {
			if("email".equals(type)) {
				validateRule = "[^ \t\r\n@]*@[^ \t\r\n@]*";
			}
			else if("phone".equals(type)) {
				validateRule = "[0-9_-]{5,20}$";
			}
		}
		if(validateRule!=null && !fieldValue.matches(validateRule)) {
			setHint("格式无效", true, false);
		}
		// Reaching here means no check threw, so the hint returns to its placeholder state.
		setHint(null, false, false);
		return nameValuePairs;
	}
	
	//重置选项
	private void resetFieldItems() {
		// Each option becomes a non-wrapping formField.Item holding a formField.Box, checked when
		// the option is, and a formField.TextView with the option title. No items gives an empty
		// element list.
		JSONArray items = JSONUtils.getJSONArray(fieldInstance, "items");
		JSONArray itemDefinitions = new JSONArray();
		for(int i = 0; i < (items==null ? 0 : items.length()); i++) {
			JSONObject item = JSONUtils.getJSONObject(items, i);			
			JSONObject itemDefinition = new JSONObject(); //新建选项定义
			JSONUtils.setString(itemDefinition, "type", "formField.Item");
			JSONUtils.setString(itemDefinition, "wrap", "no"); //不换行
			JSONArray itemChildDefinitions = new JSONArray();
			JSONObject radioBoxDefinition = new JSONObject(); //单选框元素定义
			JSONUtils.setString(radioBoxDefinition, "type", "formField.Box");
			if(JSONUtils.getBoolean(item, "checked")) { //已经选择
				JSONUtils.setBoolean(radioBoxDefinition, "checked", true);
			}
			itemChildDefinitions.put(radioBoxDefinition);
			JSONObject itemTextView = new JSONObject(); //单选文字视图
			JSONUtils.setString(itemTextView, "type", "formField.TextView");
			JSONUtils.setString(itemTextView, "text", JSONUtils.getString(item, "title"));
			itemChildDefinitions.put(itemTextView);
			JSONUtils.setJSONArray(itemDefinition, "elements", itemChildDefinitions);
			itemDefinitions.put(itemDefinition);
		}
		JSONUtils.setJSONArray(getElementDefinition(), "elements", itemDefinitions);
	}

	/**
	 * Only checkbox mode swaps the inner view for a switch built on the container.
	 */
	protected ViewGroup createView() {
		ViewGroup view = super.createView();
		if("checkbox".equals(inputMode)) {
			setInnerView(createSwitch(view));
		}
		return view;
	}
	
	private Switch createSwitch(final ViewGroup viewGroup) {
		//创建开关按钮
		getElementDefinition().remove("elements");
		// Slot 0 marks that a press state was just applied, slot 1 holds that state. A second call
		// with the same value right after is skipped once and clears the mark, so pressing this
		// switch and the field's own view do not call each other repeatedly.
		final boolean[] setPressedFlag = {false, false};
		Switch switcher = new Switch(getActivity()) {
			// Mirrors the checked state onto the container's selected state so its style can
			// follow the switch.
			public void setChecked(boolean checked) {
				super.setChecked(checked);
				viewGroup.setSelected(checked);
			}

			public void setPressed(boolean pressed) {
				if(setPressedFlag[0] && setPressedFlag[1]==pressed) {
					setPressedFlag[0] = false;
					return;
				}
				setPressedFlag[0] = true;
				setPressedFlag[1] = pressed;
				super.setPressed(pressed);
				FormField.this.getView().setPressed(pressed);
			}
		};
		switcher.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		switcher.setShowText(false);

		//设置按钮滑轨
		int trackWidth = DimensionUtils.dp2px(getActivity(), Integer.parseInt(getStyleSheet().getWidth())); //dp转化为px
		int trackHeight = DimensionUtils.dp2px(getActivity(), Integer.parseInt(getStyleSheet().getHeight())); //dp转化为px
		ShapeDrawable track = new ShapeDrawable(new RectShape());
		track.setIntrinsicWidth(trackWidth - getStyleSheet().getPaddingLeft() - getStyleSheet().getPaddingRight());
		track.setIntrinsicHeight(trackHeight - getStyleSheet().getPaddingTop() - getStyleSheet().getPaddingBottom());
		// The track is transparent, so the container's own background shows as the track.
		track.getPaint().setColor(Color.TRANSPARENT); //透明色
		track.getPaint().setStyle(Paint.Style.FILL);
		switcher.setTrackDrawable(track);
		switcher.setSwitchMinWidth(track.getIntrinsicWidth());
				
		//设置按钮选中状态
		switcher.setChecked(JSONUtils.getBoolean(fieldInstance, "checked"));
		
		//设置按钮滑块
		StateListDrawable thumb = getStateListDrawable(buttonStyleSheet, DimensionUtils.dp2px(getActivity(), Integer.parseInt(buttonStyleSheet.getWidth())), DimensionUtils.dp2px(getActivity(), Integer.parseInt(buttonStyleSheet.getHeight())));
		switcher.setThumbDrawable(thumb);
		return switcher;
    }
	
	/**
	 * Modes with no input or readonly keep the base style; checkbox mode is sized as a switch, and
	 * other modes widen an "auto" width to the full row.
	 */
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		if(inputMode==null || "readonly".equals(inputMode)) { //无输入模式、或只读
			return;
		}
		getStyleSheet().setVerticalAlign("middle"); //居中对齐
		if("checkbox".equals(inputMode)) { //选择框
			retrieveSwitchStyleSheet();
			return;
		}
		if("auto".equals(getStyleSheet().getWidth())) { //宽度模式为自适应
			getStyleSheet().setWidth("100%");
		}
	}
	
	//获取开关样式表
	private void retrieveSwitchStyleSheet() {
		// Works in dp, converting the button margins from px. With neither size set, height
		// defaults to 25 and width is twice the height plus the side margins: margins of 2 each
		// give 54. With only width set, height is half the inner width: (54 - 4) / 2 = 25.
		buttonStyleSheet = ServiceFactory.getStyleService().getChildStyleSheet(getStyleSheet(), "formFieldButton"); //开关样式
		double parentWidth = StringUtils.parseDouble(getStyleSheet().getWidth(), -1); //父视图宽度
		double parentHeight = StringUtils.parseDouble(getStyleSheet().getHeight(), -1); //父视图高度
		double buttonMarginLeft = DimensionUtils.px2dp(getActivity(), buttonStyleSheet.getMarginLeft());
		double buttonMarginTop = DimensionUtils.px2dp(getActivity(), buttonStyleSheet.getMarginTop());
		double buttonMarginRight = DimensionUtils.px2dp(getActivity(), buttonStyleSheet.getMarginRight());
		double buttonMarginBottom = DimensionUtils.px2dp(getActivity(), buttonStyleSheet.getMarginBottom());
		if(parentWidth<=0) { //宽度未指定
			if(parentHeight<=0) { //高度也未指定
				parentHeight = 25;
			}
			parentWidth = parentHeight * 2 + buttonMarginLeft + buttonMarginRight;
		}
		else if(parentHeight<=0) { //高度未指定
			parentHeight = (parentWidth - buttonMarginLeft - buttonMarginRight) / 2;
		}
		double buttonWidth = StringUtils.parseDouble(buttonStyleSheet.getWidth(), -1);
		double buttonHeight = StringUtils.parseDouble(buttonStyleSheet.getHeight(), -1);
		// A percentage is taken of the inner width, which is the width minus the side margins. An
		// unset width makes the thumb square, using its height or else the inner height.
		if(buttonStyleSheet.getWidth().indexOf('%')!=-1) { //按钮宽度以百分比设置
			buttonWidth = (parentWidth - buttonMarginLeft - buttonMarginRight) * Float.parseFloat(buttonStyleSheet.getWidth().replace("%", "")) / 100;
		}
		else if(buttonWidth<=0) {
			buttonWidth = buttonHeight>0 ? buttonHeight : (parentHeight - buttonMarginTop - buttonMarginBottom);
		}
		if(buttonStyleSheet.getHeight().indexOf('%')!=-1) { //按钮高度以百分比设置
			buttonHeight = (parentHeight - buttonMarginTop - buttonMarginBottom) * Float.parseFloat(buttonStyleSheet.getHeight().replace("%", "")) / 100;
		}
		else if(buttonHeight<=0) {
			buttonHeight = parentHeight - buttonMarginTop - buttonMarginBottom;
		}
		// The thumb may take at most half the inner width so it can slide. Example: inner width 50
		// caps it at 25.
		buttonWidth = Math.min(buttonWidth, (parentWidth - buttonMarginLeft - buttonMarginRight) / 2); //不能超过组件宽度的一半
		buttonHeight = Math.min(buttonHeight, parentHeight - buttonMarginTop - buttonMarginBottom); //不能超过组件高度
		// Sizes are written back as rounded integer strings, which createSwitch parses with
		// Integer.parseInt.
		getStyleSheet().setWidth("" + Math.round(parentWidth));
		getStyleSheet().setHeight("" + Math.round(parentHeight));
		buttonStyleSheet.setWidth("" + Math.round(buttonWidth));
		buttonStyleSheet.setHeight("" + Math.round(buttonHeight));
		// With no radius set, half the height gives rounded ends; the radius is converted to px.
		if(getStyleSheet().getRoundRectRadius()<=0) {
			getStyleSheet().setRoundRectRadius(DimensionUtils.dp2px(getActivity(), Math.round(parentHeight / 2)));
		}
		//设置父视图内边距和子视图的外边距
		getStyleSheet().setPaddingLeft((int)buttonStyleSheet.getMarginLeft());
		getStyleSheet().setPaddingTop((int)buttonStyleSheet.getMarginTop());
		getStyleSheet().setPaddingRight((int)buttonStyleSheet.getMarginRight());
		getStyleSheet().setPaddingBottom((int)buttonStyleSheet.getMarginBottom());
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#getStyleClass()
	 */
	public String getStyleClass() {
		// Text-like modes map to "textbox", checkbox to "switch", date and time to "datetime", and
		// display-only modes to "textView"; any other mode, such as dropdown or datetime, is used
		// as the class name itself.
		String styleClassName = inputMode;
		if(styleClassName==null || ",text,textarea,htmleditor,".indexOf(styleClassName)!=-1) { //文本框、多行文本、HTML编辑器
			styleClassName = "textbox";
		}
		else if("checkbox".equals(styleClassName)) { //选择框
			styleClassName = "switch";
		}
		else if(",date,time,".indexOf(styleClassName)!=-1) { //日期、时间
			styleClassName = "datetime";
		}
		else if(",hidden,readonly,none,".indexOf(styleClassName)!=-1) {
			styleClassName = "textView";
		}
		return styleClassName;
	}
	
	//校验数字
	private void validateNumber(String fieldValue) throws Exception {
		// A value that cannot be parsed warns and ends the check.
		double doubleValue;
		try {
			doubleValue = Double.parseDouble(fieldValue);
		}
		catch(Exception e) {
			setHint("格式错误", true, false);
			return;
		}
		// "length" is "p" or "p,s". With one number the value must be whole with at most p
		// characters; with two the integer part may have p - s digits and the fraction s. Example
		// "5,2" with 123.456: integer part 3 is within 3, fraction 3 exceeds 2, so it warns.
		String length = JSONUtils.getString(fieldDefinition, "length");
		if(length!=null) {
			// This pattern prints without exponent notation or trailing zeros, so 1.50 is measured
			// as "1.5".
			String value = new DecimalFormat("#.############################").format(doubleValue);
			int dotPosition = value.indexOf('.');
			String[] lengths = length.split(",");
			if(lengths.length==1) { //只设置了整数部分
				if(dotPosition!=-1) {
					setHint("必须是整数", true, false);
				}
				else if(value.length()>Integer.parseInt(lengths[0])) {
					setHint("不能超过" + length + "位数", true, false);
				}
			}
			else {
				int integerPartLength = dotPosition==-1 ? value.length() : dotPosition;
				if(integerPartLength > (Integer.parseInt(lengths[0]) - Integer.parseInt(lengths[1]))) {
					setHint("整数部分不能超过" + (Integer.parseInt(lengths[0]) - Integer.parseInt(lengths[1])) + "位数", true, false);
				}
				else if(dotPosition!=-1 && (value.length() - dotPosition - 1) > Integer.parseInt(lengths[1])) {
					setHint("小数部分不能超过" + lengths[1] + "位数", true, false);
				}
			}
		}
		String minValue = JSONUtils.getString(fieldDefinition, "minValue");
		String maxValue = JSONUtils.getString(fieldDefinition, "maxValue");
		if(minValue==null && maxValue==null) {
			return;
		}
		// Both bounds are inclusive; with only one given, only that side is checked.
		if(minValue!=null && maxValue!=null) {
			if(doubleValue < Double.parseDouble(minValue) || doubleValue > Double.parseDouble(maxValue)) {
				setHint("必须介于" + minValue + "和" + maxValue + "之间", true, false);
			}
		}
		else if(minValue!=null) {
			if(doubleValue < Double.parseDouble(minValue)) {
				setHint("必须大等于" + minValue, true, false);
			}
		}
		else {
			if(doubleValue > Double.parseDouble(maxValue)) {
				setHint("必须小等于" + maxValue, true, false);
			}
		}
	}
	
	//获取整数值
	private int getFieldIntValue(int index, int defaultValue) throws Exception {
		// An empty part returns the default, and a non-integer part warns through setHint.
		String value = getFieldTextValue(index);
		if(value.isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		}
		catch(Exception e) {
			setHint("格式错误", true, false);
		}
		return 0;
	}
	
	//获取日期值
	private Date getFieldDateValue(int index) throws Exception {
		// Empty text returns null with no warning; text that does not parse as a date warns.
		Date date = null;
		String value = getFieldTextValue(0);
		if(!value.isEmpty()) {
			date = StringUtils.parseDate(value, null);
			if(date==null) {
				setHint("格式错误", true, false);
			}
		}
		return date;
	}
	
	//获取时间值
	private String getFieldTimeValue(int index, boolean secondEnabled) throws Exception {
		// Empty parts count as 0, so blank boxes give "00:00". Hours must be 0 to 23, and minutes
		// and seconds 0 to 59.
		int hour = getFieldIntValue(index, 0);
		int minute = getFieldIntValue(index + 2, 0);
		if(hour < 0 || hour > 23 ||
		   minute < 0 || minute > 59) {
			setHint("格式错误", true, false);
		}
		String value = StringUtils.formatNumber(hour, 2, true) + ":" + StringUtils.formatNumber(minute, 2, true);
		if(secondEnabled) {
			int second = getFieldIntValue(index + 4, 0);
			if(second < 0 || second > 59) {
				setHint("格式错误", true, false);
			}
			value += ":" + StringUtils.formatNumber(second, 2, true);
		}
		return value;
	}
	
	//获取文本值
	private String getFieldTextValue(int index) {
		// The indexed child's inner view must be an EditText.
		EditText editText = (EditText)getChildViews().get(index).getInnerView();
		return editText.getText().toString();
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#setSelected(boolean)
	 */
	public void setSelected(boolean selected) {
		// A selection change refreshes the hint with keepWarn set, so a shown warning stays until
		// a real check replaces it.
		super.setSelected(selected);
		try {
			setHint(null, false, true);
		}
		catch(Exception e) {
			Log.e("FormField", "setHint", e);
		}
		
	}
	
	/**
	 * 设置属性提示控件
	 * @param formFieldHint
	 * @throws Exception
	 */
	public void initHint(FormFieldHint formFieldHint) throws Exception {
		// Attaching the hint view shows its starting state right away.
		this.formFieldHint = formFieldHint;
		setHint(null, false, false);
	}

	//设置提示信息
	private void setHint(String hint, boolean isWarn, boolean keepWarn) throws Exception {
		// With no message, the placeholder is shown while the field is selected or has text, and
		// the hint is hidden otherwise. A message is appended directly when the placeholder equals
		// the title or the title with "*", and otherwise after a comma unless the placeholder
		// already contains it.
		if(formFieldHint!=null) {
			// A normal hint with keepWarn never replaces a warning that is already shown.
			if(!isWarn && keepWarn && formFieldHint.getView().isActivated()) { //是正常提示，不允许覆盖警告
				return;
			}
			String text = hint;
			if(text==null) {
				text = placeholder!=null && (getView().isSelected() || !getFieldTextValue(0).isEmpty()) ? placeholder : null; //预留为占位符文本
			}
			else if(placeholder!=null) {
				text = placeholder.equals(JSONUtils.getString(fieldDefinition, "title")) || placeholder.equals(JSONUtils.getString(fieldDefinition, "title") + "*") ? (placeholder + text) : (placeholder + (placeholder.indexOf(text)==-1 ? ("," + text) : ""));
			}
			formFieldHint.setText(text);
			// The activated state on the hint view marks it as a warning.
			formFieldHint.setActivated(isWarn);
			formFieldHint.getView().setVisibility(text==null ? android.view.View.GONE : android.view.View.VISIBLE);
		}
		// Every warning ends in this Exception, carrying the field title and message; it is how
		// validation failures leave getFieldValue and its helpers.
		if(isWarn) {
			throw new Exception(JSONUtils.getString(fieldDefinition, "title") + hint);
		}
	}
	
	public StyleSheet getTextViewStyleSheet() {
		return textViewStyleSheet;
	}

	public void setTextViewStyleSheet(StyleSheet textViewStyleSheet) {
		this.textViewStyleSheet = textViewStyleSheet;
	}

	public StyleSheet getButtonStyleSheet() {
		return buttonStyleSheet;
	}

	public void setButtonStyleSheet(StyleSheet buttonStyleSheet) {
		this.buttonStyleSheet = buttonStyleSheet;
	}

	public StyleSheet getItemStyleSheet() {
		return itemStyleSheet;
	}

	public void setItemStyleSheet(StyleSheet itemStyleSheet) {
		this.itemStyleSheet = itemStyleSheet;
	}

	/**
	 * Returns the field's own object, so changes made by a caller affect this field's later
	 * checks.
	 */
	public JSONObject getFieldDefinition() {
		return fieldDefinition;
	}

	/**
	 * Null when the field definition has no inputMode.
	 */
	public String getInputMode() {
		return inputMode;
	}
}

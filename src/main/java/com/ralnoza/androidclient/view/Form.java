/*
 * Makes a Division act as a form. init runs the form service's setup, sorts the FormField,
 * FormFieldHint, FormFieldLabel and FormButton descendants into lists, gives each field its hint
 * and picks the keyboard's Enter action for each edit text. getFieldValue and setFieldValue reach
 * values through getField, which looks first at child FormFields by the "name" in their definition
 * and then at the "hiddenFields" entries of the element instance. The lists are filled only in
 * init and the Enter listener reads them later, so descendants added after init are not in them.
 */
package com.ralnoza.androidclient.view;

import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.ListUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Form extends Division {
	private com.ralnoza.androidclient.forms.Form form; //表单数据，用于存放当前的表单数据
	private List<FormField> formFields = new ArrayList<FormField>(); //表单字段列表
	private List<FormFieldHint> formFieldHints = new ArrayList<FormFieldHint>();
	private List<FormFieldLabel> formFieldLabels = new ArrayList<FormFieldLabel>();
	private List<FormButton> formButtons = new ArrayList<FormButton>();

	public Form(Activity activity, JSONObject elementDefinition, View fatherView) {
		super(activity, elementDefinition, fatherView);
	}
	
	/**
	 * 完成View初始化，如注册事件处理程序等
	 */
	public void init() {
		super.init();
		//完成表单初始化
		try {
			// Both Errors and Exceptions from the service are logged, so the children are still
			// sorted and set up afterwards.
			ServiceFactory.getFormService().init(this);
		} catch (Error e) {
			Log.e("Form", "init", e);
		} catch (Exception e) {
			Log.e("Form", "init", e);
		}
		//分类存放表单字段、提示、标签、按钮等子元素
		traversalChildView(new TraversalViewCallback() {
			public boolean processView(View view) throws Exception{
				if(view instanceof FormField) {
					formFields.add((FormField)view);
				}
				else if(view instanceof FormFieldHint) {
					formFieldHints.add((FormFieldHint)view);
				}
				else if(view instanceof FormFieldLabel) {
					formFieldLabels.add((FormFieldLabel)view);
				}
				else if(view instanceof FormButton) {
					formButtons.add((FormButton)view);
				}
				else {
					return false;
				}
				return true;
			}
		});
		//查找当前字段，以及最后一个字段
		FormField currentField = null; //固定光标的字段
		FormField lastField = null;
		// Scans backward. lastField is the last field whose input mode is set and is not hidden,
		// readonly or none. currentField is the last field whose first child is an edit text with
		// a visible cursor, and finding it ends the scan.
		for(int i=formFields.size()-1; i>=0; i--) {
			if(currentField!=null) break;
			FormField formField = formFields.get(i);
			// An empty input mode is excluded too, because indexOf of an empty string returns 0.
			if(lastField==null && formField.getInputMode()!=null && ",hidden,readonly,none,".indexOf(formField.getInputMode())==-1) { //排除隐藏字段和只读字段、空字段
				lastField = formField;
			}
			if(formField.getChildViews()==null || formField.getChildViews().isEmpty()) continue;
			if(!(formField.getChildViews().get(0) instanceof FormFieldEditText)) continue; 
			FormFieldEditText formFieldEditText = (FormFieldEditText)formField.getChildViews().get(0);
			// The field is kept only when that edit text shows its cursor; otherwise the scan goes
			// on to earlier fields.
			currentField = ((EditText)formFieldEditText.getInnerView()).isCursorVisible() ? formField : null; 
		}
		//设置虚拟键盘上的回车按钮样式
		int imeAction; //回车按钮样式
		//有多个按钮时，不指定样式
		if(formButtons.size()>1) {
			imeAction = EditorInfo.IME_ACTION_UNSPECIFIED;
		}
		else {
			// With zero or one button, the form name picks the action by substring, checked in the
			// order search, send, go, then DONE; "categoryForm" contains "go" and so gets GO.
			String formName = JSONUtils.getString(getElementDefinition(), "formName").toLowerCase();
			imeAction = formName.indexOf("search")==-1 ? (formName.indexOf("send")==-1 ? (formName.indexOf("go")==-1 ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_GO) : EditorInfo.IME_ACTION_SEND) : EditorInfo.IME_ACTION_SEARCH;
		}
		//设置字段提示、虚拟键盘上的回车键模式
		for(Iterator<FormField> iterator = formFields.iterator(); iterator.hasNext();) {
			FormField formField = iterator.next();
			//初始化域提示
			initHint(formField);
			// The last edit text of a field gets the form's own action only when that field is
			// both currentField and lastField.
			setImeOption(formField, imeAction, currentField==formField, lastField==formField);
		}
	}
	
	/**
	 * 取得字段值
	 * @param fieldName
	 * @return
	 * @throws Exception
	 */
	public String getFieldValue(String fieldName) throws Exception {
		Object field = getField(fieldName);
		if(field instanceof JSONObject) {
			// A hidden field object holds its value under the field name itself.
			return JSONUtils.getString((JSONObject)field, fieldName);
		}
		if(field instanceof FormField) {
			FormField formField = (FormField)field;
			// The field's first child must be a FormFieldEditText that wraps an EditText, or the
			// casts fail.
			final EditText editText = (EditText)((FormFieldEditText)formField.getChildViews().get(0)).getInnerView();
			return editText.getText().toString();
		}
		return null;
	}

	/**
	 * 设置字段值
	 * @param fieldName
	 * @throws Exception
	 */
	public void setFieldValue(String fieldName, String value) throws Exception {
		Object field = getField(fieldName);
		if(field instanceof JSONObject) {
			JSONUtils.setString((JSONObject)field, fieldName, value);
		}
		if(field instanceof FormField) {
			FormField formField = (FormField)field;
			final EditText editText = (EditText)((FormFieldEditText)formField.getChildViews().get(0)).getInnerView();
			editText.setText(value);
		}
	}
	
	private Object getField(final String fieldName) {
		// A one-element array lets the anonymous callback hand back its match, and a later match
		// overwrites an earlier one, so the last one wins.
		final FormField[] formFields = new FormField[1];
		traversalChildView(new TraversalViewCallback() {
			public boolean processView(View view) throws Exception {
				if(view instanceof FormField) {
					final FormField formField = (FormField)view;
					if(fieldName.equals(JSONUtils.getString(formField.getFieldDefinition(), "name"))) {
						formFields[0] = formField;
					}
					return true;
				}
				return false;
			}
		});
		if(formFields[0]==null) {
			JSONArray hiddenFields = JSONUtils.getJSONArray(getActivity().getElementInstance(this), "hiddenFields");
			// Each hidden field is matched by the first key its object yields, not by a value.
			for(int i=0; i<(hiddenFields==null ? 0 : hiddenFields.length()); i++) {
				JSONObject hiddenField = JSONUtils.getJSONObject(hiddenFields, i);
				if(fieldName.equals(hiddenField.keys().next())) {
					return hiddenField;
				}
			}
			return null;
		}
		return formFields[0];
	}
	
	/**
	 * 初始化字段提示
	 * @param formField
	 */
	private void initHint(FormField formField) {
		String fieldName = JSONUtils.getString(formField.getFieldDefinition(), "name");
		FormFieldHint formFieldHint = null;
		// The first hint whose "fieldName" equals the field's "name" is used, and null is passed
		// when none matches.
		for(Iterator<FormFieldHint> iterator = formFieldHints.iterator(); formFieldHint==null && iterator.hasNext();) {
			FormFieldHint hint = iterator.next();
			if(fieldName.equals(JSONUtils.getString(hint.getElementDefinition(), "fieldName"))) {
				formFieldHint = hint;
			}
		}
		try {
			formField.initHint(formFieldHint);
		} catch (Exception e) {
			Log.e("FormService", "initHint", e);
		}
	}
	
	/**
	 * 设置虚拟键盘的回车键模式
	 * @param formField
	 * @param imeAction 虚拟键盘回车键模式
	 * @param enableImeAction 是否最后一个可编辑的字段
	 * @param lastField 是否最后一个字段
	 */
	private void setImeOption(FormField formField, int imeAction, boolean enableImeAction, boolean lastField) {
		List<Object> formFieldEditTexts = ListUtils.getSubListByType(formField.getChildViews(), FormFieldEditText.class, false);
		for(int i=0; i<(formFieldEditTexts==null ? 0 : formFieldEditTexts.size()); i++) {
			FormFieldEditText formFieldEditText = (FormFieldEditText)formFieldEditTexts.get(i);
			// The loop stops at the first edit text whose cursor is hidden, leaving the later ones
			// untouched.
			final EditText editText = (EditText)formFieldEditText.getInnerView();
			//域没有启用虚拟键盘回车键
			if(!editText.isCursorVisible()) break;
			int imeActionType = imeAction;
			// Every edit text but the last gets NEXT. The last one gets no action for a "textarea"
			// field, NEXT unless the field is currentField, DONE unless it is also lastField, and
			// otherwise the form action together with a submitting listener.
			if(i<formFieldEditTexts.size() - 1) {
				imeActionType = EditorInfo.IME_ACTION_NEXT;
			}
			else if("textarea".equals(JSONUtils.getString(formField.getFieldDefinition(), "inputMode"))) {
				imeActionType = EditorInfo.IME_ACTION_UNSPECIFIED;
			}
			else if(!enableImeAction) {
				imeActionType = EditorInfo.IME_ACTION_NEXT;
			}
			else if(!lastField) {
				imeActionType = EditorInfo.IME_ACTION_DONE;
			}
			else { //最后一个字段，按下回车时直接提交表单
				editText.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
					public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
						//防止回车键被处理两次
						if(event==null) {
							try {
								if(formButtons.isEmpty()) {
									ServiceFactory.getFormService().submit(Form.this);
								}
								else if(formButtons.size()==1) {
									formButtons.get(0).onClick();
								}
							} catch (Exception e) {
								Log.e("Form", "onEditorAction", e);
							}
						}
						// Returning false leaves the default action handling in place.
						return false;
					}
				});
			}
			editText.setImeOptions(imeActionType);
		}
	}
	
	public com.ralnoza.androidclient.forms.Form getForm() {
		return form;
	}

	public void setForm(com.ralnoza.androidclient.forms.Form form) {
		this.form = form;
	}
}

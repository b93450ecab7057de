/*
 * Binds form views to callback classes and builds form submissions. At construction a JSON
 * resource maps "application_form" keys to `Form` subclasses; unmapped forms get a plain `Form`.
 * On submit, values are collected from every `FormField` under the form view, and field errors
 * stop the submission with a toast. Hidden fields from the form's instance JSON are then appended,
 * and the callback may rewrite the action URL or cancel. For GET, the values are encoded into the
 * query string before the activity's `submit` is called.
 */
package com.ralnoza.androidclient.services;

import android.util.Log;

import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.forms.Form;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.FormField;
import com.ralnoza.androidclient.view.View;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FormService {
	
	private AndroidClient androidClient;
	
	private Map<String, String> formClassMapping = new HashMap<String, String>();
	
	public FormService(AndroidClient androidClient) {
		super();
		this.androidClient = androidClient;
		initFormClassMapping();
	}
	
	/**
     * 获取表单回调器
     * @param formView
     * @return
     */
    private Form getForm(com.ralnoza.androidclient.view.Form formView) throws Exception {
    	String applicationName = JSONUtils.getString(formView.getElementDefinition(), "applicationName");
  		String formName = JSONUtils.getString(formView.getElementDefinition(), "formName");
  		// The lookup key joins the two names with an underscore, e.g. applicationName "crm" and
  		// formName "order" give "crm_order". Each call creates a new instance, so the object
  		// passed to `onFormCreate` in `init` is not the one that receives `onBeforeSubmit`.
  		String formClassName = formClassMapping.get(applicationName + "_" + formName);
  		return formClassName==null ? new Form() : (Form)Class.forName(formClassName).newInstance();
    }
	
	/**
	 * 初始化表单类映射
	 */
	private void initFormClassMapping() {
		JSONArray formsMapping = JSONUtils.parseJSONArray(androidClient.getResourceString("formClassMapping"));
		JSONObject formMapping;
		String[] forms;
		for(int i = 0; i<(formsMapping==null ? 0 : formsMapping.length()); i++) {
			formMapping = JSONUtils.getJSONObject(formsMapping, i);
			// One mapping entry may list several keys separated by commas; each is trimmed and
			// points to the same class. A key repeated in a later entry overwrites the earlier
			// class.
			forms = JSONUtils.getString(formMapping, "form").split(",");
			for(int j = 0; j<forms.length; j++) {
				formClassMapping.put(forms[j].trim(), JSONUtils.getString(formMapping, "class"));
			}
		}
	}

	/**
	 * 初始化视图
	 * @param formView
	 * @throws Exception
	 */
	public void init(com.ralnoza.androidclient.view.Form formView) throws Exception {
		Form form = getForm(formView);
		formView.setForm(form);
		form.onFormCreate(formView);
	}
	
	/**
	 * 提交表单
	 * @param childView
	 * @throws Exception
	 */
	public void submit(View childView) throws Exception {
		doAction(null, null, childView); //执行默认按钮的动作
	}
	
	/**
	 * 执行表单动作
	 * @param actionDefinition
	 * @param actionInstance
	 * @param childView
	 * @throws Exception
	 */
	public void doAction(String actionDefinition, String actionInstance, View childView) throws Exception {
		com.ralnoza.androidclient.view.Form formView;
		// The view may be the form itself or any view nested inside it; in the latter case the
		// nearest `Form` ancestor is used.
		if(childView instanceof com.ralnoza.androidclient.view.Form)
			formView = (com.ralnoza.androidclient.view.Form)childView;
		else
			formView = (com.ralnoza.androidclient.view.Form)childView.findParentView(com.ralnoza.androidclient.view.Form.class, false);
		JSONObject formDefinition = formView.getElementDefinition();
		JSONObject formInstance = formView.getActivity().getElementInstance(formView);
    	final List<NameValuePair> values = new ArrayList<NameValuePair>();
    	// One-element arrays let the anonymous callback write results back, since it can only
    	// capture final locals.
    	final String[] errors = new String[1];
		formView.traversalChildView(new View.TraversalViewCallback() {
			public boolean processView(View view) throws Exception {
				if(view instanceof FormField) {
					//获取字段值
					try {
						List<NameValuePair> fieldValue = ((FormField)view).getFieldValue();
						if(fieldValue!=null)
							values.addAll(fieldValue);
					}
					catch(Exception e) {
						// An exception without a message is only logged and does not block
						// submission. For exceptions with a message, only the first one is kept
						// and shown to the user.
						if(e.getMessage()==null)
							Log.e("FormService", "getFieldValue", e);
						else if(errors[0]==null)
							errors[0] = e.getMessage();
					}
					return true;
				}
				return false;
			}
		});
		if(errors[0]!=null) {
			childView.getAndroidClient().showToast(errors[0]);
			return; //有错误，退出
		}
		//增加隐藏字段
		JSONArray hiddenFields = JSONUtils.getJSONArray(formInstance, "hiddenFields");
		JSONObject hiddenField;
		String fieldName;
		for(int i = 0; i<(hiddenFields==null ? 0 : hiddenFields.length()); i++) {
			hiddenField = JSONUtils.getJSONObject(hiddenFields, i);
			// Each hidden-field entry is expected to hold one key; only the first key returned by
			// the iterator is submitted.
			fieldName = (String)hiddenField.keys().next();
			values.add(new NameValuePair(fieldName, JSONUtils.getString(hiddenField, fieldName)));
		}
		//调用表单回调
		String[] action = new String[] {JSONUtils.getString(formInstance, "action")};
		String method = JSONUtils.getString(formInstance, "method");
		Form form = getForm(formView);
		if(form!=null) {
			if(!form.onBeforeSubmit(formView, formDefinition, formInstance, action, values))
				return;
		}
		//处理GET方式
		if("GET".equalsIgnoreCase(method)) {
			Iterator<NameValuePair> iterator = values==null ? null : values.iterator();
			while(iterator!=null && iterator.hasNext()) {
				NameValuePair nameValuePair = iterator.next();
				// The first pair is added with '?', unless the URL already has one, and later
				// pairs with '&'. Only values are URL-encoded, and a null value becomes empty. For
				// example, "/save" with a=1 and b="x y" gives "/save?a=1&b=x+y". The values list
				// is still passed to `submit` as well.
				action[0] += (action[0].indexOf('?')==-1 ? '?' : '&') + nameValuePair.getName() + "=" + (nameValuePair.getValue()==null ? "" : URLEncoder.encode(nameValuePair.getValue(), "utf-8"));
			}
		}
		formView.getActivity().submit(action[0], method, formInstance, values);
	}
	
	/**
	 * 设置隐藏字段的值
	 * @param childView
	 * @param fieldName
	 * @param value
	 * @throws Exception
	 */
	public void setHiddenFieldValue(View childView, String fieldName, String value) throws Exception {
		// Unlike `doAction`, only ancestors are searched, so the given view must be nested inside
		// a form.
		com.ralnoza.androidclient.view.Form formView = (com.ralnoza.androidclient.view.Form)childView.findParentView(com.ralnoza.androidclient.view.Form.class, false);
		JSONArray hiddenFields = JSONUtils.getJSONArray(formView.getActivity().getElementInstance(formView),"hiddenFields");
		JSONObject hiddenField;
		for(int i = 0; i<(hiddenFields==null ? 0 : hiddenFields.length()); i++) {
			hiddenField = JSONUtils.getJSONObject(hiddenFields, i);
			// Only the first entry that holds the key is updated. If no entry holds it, nothing is
			// added and the call has no effect.
			if(hiddenField.has(fieldName)) {
				JSONUtils.setString(hiddenField, fieldName, value);
				return;
			}
		}
	}
}

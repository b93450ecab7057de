package com.ralnoza.androidclient.forms;

import com.ralnoza.androidclient.view.View;

import java.util.List;

import org.apache.commons.httpclient.NameValuePair;
import org.json.JSONObject;

/**
 * 表单处理基类
 */
public class Form { 
	
	/**
	 * 表单创建完成
	 * @param  form
	 * @throws Exception
	 */
	public void onFormCreate(com.ralnoza.androidclient.view.Form form) throws Exception {
		
	}
	
	/**
	 * 表单提交前
	 * @param  form 表单
	 * @param  formDefinition 表单页面定义
	 * @param  formInstance 表单数据
	 * @param  actionUrl 要向服务器发送的URL,action/formId,表单提交时所访问的URL
	 * @param  param 要向服务器发送的参数
	 * @return 是否继续完成提交
	 * @throws Exception
	 */
	public boolean onBeforeSubmit(com.ralnoza.androidclient.view.Form form, JSONObject formDefinition, JSONObject formInstance, String[] actionUrl, List<NameValuePair> param) throws Exception {
		// Default lets every submission go ahead; an override returns false to stop it, and may
		// change the param list or the actionUrl element before the request is sent.
		return true;
	}
	
	/**
	 * 点击按钮
	 * @param  form
	 * @param  button
	 * @param  tag
	 * @param  action
	 * @return 是否继续操作
	 * @throws Exception
	 */
	public boolean onClickButton(com.ralnoza.androidclient.view.Form form, View button, String tag, String action) throws Exception {
		// Default returns false for every button; an override handles its tag and returns true to
		// continue the operation.
		return false;
	}
}

/*
 * Keeps the client for subclasses and offers executeScript, whose body is empty here, so a call
 * changes neither the script nor the view.
 */
package com.ralnoza.androidclient.services;

import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.view.View;

public class ScriptService {
	protected AndroidClient androidClient;
	
	public ScriptService(AndroidClient androidClient) {
		super();
		this.androidClient = androidClient;
	}
	
	/**
	 * 执行脚本,此处不做处理
	 * @param script
	 * @param view
	 * @throws Exception
	 */
	public void executeScript(String script, View view) throws Exception {
		
	}
}

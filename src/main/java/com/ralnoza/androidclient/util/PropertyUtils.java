/*
 * Reads and writes bean-style properties by reflection, upper-casing the first letter of the name
 * to form getter and setter names.
 */
package com.ralnoza.androidclient.util;

import android.util.Log;

import java.lang.reflect.Method;

public class PropertyUtils {
	
	/**
	 * 取属性值
	 * @param bean
	 * @param propertyName
	 * @return
	 */
	public static Object getProperty(Object bean, String propertyName) {
		propertyName = propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
		Method method = null;
		try {
			// getX is tried first and isX only if that lookup fails. A null result can mean a null
			// value, no such method, or an exception thrown by the getter.
			method = bean.getClass().getMethod("get" + propertyName);
		}
		catch(Exception e) {}
		if(method==null) {
			try {
				method = bean.getClass().getMethod("is" + propertyName);
			}
			catch(Exception e) {
				return null;
			}
		}
		try {
			return method.invoke(bean);
		}
		catch(Exception e) {
			return null;
		}
	}

	/**
	 * 设置属性值
	 * @param bean
	 * @param propertyName
	 * @param propertyValue
	 */
	public static void setProperty(Object bean, String propertyName, Class<?> propertyType, Object propertyValue){
		try {
			// getMethod needs the exact parameter type, so a primitive setter needs int.class
			// rather than Integer.class. Failures are only logged.
			Method method = bean.getClass().getMethod("set" + propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1), propertyType);
			method.invoke(bean, propertyValue);
		}
		catch(Exception e) {
			Log.d("PropertyUtils", "set " + propertyName + " of " + bean.getClass() + " failed");
		}
	}
}

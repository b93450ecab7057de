package com.ralnoza.androidclient.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 通过反射读写私有成员
 *
 */
public class BeanUtils {

	/**
	 * 读取类中声明的字段
	 * @param declaringClass
	 * @param bean
	 * @param fieldName
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static Object getDeclaredFieldValue(Class declaringClass, Object bean, String fieldName) {
		try {
			Field field = declaringClass.getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(bean);
		}
		catch(Exception e) {
			throw new Error(e);
		}
	}

	/**
	 * 设置类中声明的字段
	 * @param declaringClass
	 * @param bean
	 * @param fieldName
	 * @param value
	 */
	@SuppressWarnings("rawtypes")
	public static void setDeclaredFieldValue(Class declaringClass, Object bean, String fieldName, Object value) {
		try {
			Field field = declaringClass.getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(bean, value);
		}
		catch(Exception e) {
			throw new Error(e);
		}
	}

	/**
	 * 调用类中声明的方法
	 * @param declaringClass
	 * @param bean
	 * @param methodName
	 * @param parameterTypes
	 * @param parameters
	 * @return
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static Object invokeDeclaredMethod(Class declaringClass, Object bean, String methodName, Class[] parameterTypes, Object... parameters) {
		try {
			Method method = declaringClass.getDeclaredMethod(methodName, parameterTypes);
			method.setAccessible(true);
			return method.invoke(bean, parameters);
		}
		catch(Exception e) {
			throw new Error(e);
		}
	}
}

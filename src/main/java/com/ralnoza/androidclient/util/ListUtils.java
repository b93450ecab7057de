package com.ralnoza.androidclient.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表工具
 *
 */
public class ListUtils {

	/**
	 * 查找第一个指定类型的对象
	 * @param list
	 * @param type
	 * @param isSubClass true:包括子类, false:类型完全相同
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static Object findObjectByType(List list, Class type, boolean isSubClass) {
		List<Object> objects = getSubListByType(list, type, isSubClass);
		return objects.isEmpty() ? null : objects.get(0);
	}

	/**
	 * 获取指定类型的对象列表
	 * @param list
	 * @param type
	 * @param isSubClass true:包括子类, false:类型完全相同
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static List<Object> getSubListByType(List list, Class type, boolean isSubClass) {
		List<Object> objects = new ArrayList<Object>();
		for(int i=0; i<(list==null ? 0 : list.size()); i++) {
			Object object = list.get(i);
			if(object!=null && (isSubClass ? type.isInstance(object) : type.equals(object.getClass()))) {
				objects.add(object);
			}
		}
		return objects;
	}
}

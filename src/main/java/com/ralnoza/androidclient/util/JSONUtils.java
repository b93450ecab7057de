package com.ralnoza.androidclient.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONUtils {

	/**
	 * 解析文件JSON
	 * @param assetFile Asset文件
	 * @return
	 */
	public static Object parseJSONFile(AssetFile assetFile) {
		try {
			return new JSONTokener(assetFile.readString("utf-8")).nextValue(); 
		}
		catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * 解析JSON对象
	 * @param assetFile
	 * @return
	 */
	public static JSONObject parseJSONObject(AssetFile assetFile) {
		return (JSONObject)parseJSONFile(assetFile);
	}
	
	/**
	 * 解析JSON数组
	 * @param assetFile
	 * @return
	 */
	public static JSONArray parseJSONArray(AssetFile assetFile) {
		return (JSONArray)parseJSONFile(assetFile);
	}
	
	/**
	 * 解析JSON字符串
	 * @param jsonString
	 * @return
	 */
	public static Object parseJSONString(String jsonString) {
		try {
			return new JSONTokener(jsonString).nextValue();
		}
		catch(Exception e) {
			return null;
		}
	}

	/**
	 * 解析JSON对象
	 * @param jsonString
	 * @return
	 */
	public static JSONObject parseJSONObject(String jsonString) {
		return (JSONObject)parseJSONString(jsonString);
	}
	
	/**
	 * 解析JSON数组
	 * @param jsonString
	 * @return
	 */
	public static JSONArray parseJSONArray(String jsonString) {
		return (JSONArray)parseJSONString(jsonString);
	}

	/**
	 * 取JSON对象属性值
	 * @param jsonObject
	 * @param propertyName
	 * @return
	 */
	public static Object getObject(JSONObject jsonObject, String propertyName) {
		try {
			return jsonObject.get(propertyName);
		}
		catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * 取JSON对象字符串属性值
	 * @param jsonObject
	 * @param propertyName
	 * @return
	 */
	public static String getString(JSONObject jsonObject, String propertyName){
		try {
			return jsonObject.get(propertyName).toString();
		}
		catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * 设置JSON对象字符串属性值
	 * @param jsonObject
	 * @param propertyName
	 * @param propertyValue
	 */
	public static void setString(JSONObject jsonObject, String propertyName, String propertyValue){
		try {
			jsonObject.put(propertyName, propertyValue);
		}
		catch(Exception e) {}
	}
	
	/**
	 * 取JSON对象布尔属性值
	 * @param jsonObject
	 * @param propertyName
	 * @return
	 */
	public static boolean getBoolean(JSONObject jsonObject, String propertyName){
		try {
			return "true".equals("" + jsonObject.get(propertyName));
		}
		catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * 设置JSON对象布尔属性值
	 * @param jsonObject
	 * @param propertyName
	 * @param propertyValue
	 */
	public static void setBoolean(JSONObject jsonObject, String propertyName, boolean propertyValue){
		try {
			jsonObject.put(propertyName, propertyValue);
		}
		catch(Exception e) {}
	}
	
	/**
	 * 取JSON对象长整型属性值
	 * @param jsonObject
	 * @param propertyName
	 * @param defaultValue
	 * @return
	 */
	public static long getLong(JSONObject jsonObject, String propertyName, long defaultValue) {
		try {
			return jsonObject.getLong(propertyName);
		}
		catch(Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * 设置JSON对象长整型属性值
	 * @param jsonObject
	 * @param propertyName
	 * @param propertyValue
	 */
	public static void setLong(JSONObject jsonObject, String propertyName, long propertyValue){
		try {
			jsonObject.put(propertyName, propertyValue);
		}
		catch(Exception e) {}
	}
	
	/**
	 * 取JSON对象整型属性值
	 * @param jsonObject
	 * @param propertyName
	 * @param defaultValue
	 * @return
	 */
	public static int getInt(JSONObject jsonObject, String propertyName, int defaultValue) {
		try {
			return jsonObject.getInt(propertyName);
		}
		catch(Exception e) {
			return defaultValue;
		}
	}

	/**
	 * 设置JSON对象整型属性值
	 * @param jsonObject
	 * @param propertyName
	 * @param propertyValue
	 */
	public static void setInt(JSONObject jsonObject, String propertyName, int propertyValue){
		try {
			jsonObject.put(propertyName, propertyValue);
		}
		catch(Exception e) {}
	}
	
	/**
	 * 取JSON对象浮点型属性值
	 * @param jsonObject
	 * @param propertyName
	 * @param defaultValue
	 * @return
	 */
	public static double getDouble(JSONObject jsonObject, String propertyName, double defaultValue) {
		try {
			return jsonObject.getDouble(propertyName);
		}
		catch(Exception e) {
			return defaultValue;
		}
	}

	/**
	 * 设置JSON对象浮点属性值
	 * @param jsonObject
	 * @param propertyName
	 * @param propertyValue
	 */
	public static void setDouble(JSONObject jsonObject, String propertyName, double propertyValue){
		try {
			jsonObject.put(propertyName, propertyValue);
		}
		catch(Exception e) {}
	}
	
	/**
	 * 取JSON对象对象属性
	 * @param jsonObject
	 * @param propertyName
	 * @return
	 */
	public static JSONObject getJSONObject(JSONObject jsonObject, String propertyName) {
		try {
			return jsonObject.getJSONObject(propertyName);
		}
		catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * 设置JSON对象对象属性值
	 * @param jsonObject
	 * @param propertyName
	 * @param propertyValue
	 */
	public static void setJSONObject(JSONObject jsonObject, String propertyName, JSONObject propertyValue){
		try {
			jsonObject.put(propertyName, propertyValue);
		}
		catch(Exception e) {}
	}
	
	/**
	 * 设置JSON对象数组属性值
	 * @param jsonObject
	 * @param propertyName
	 * @param propertyValue
	 */
	public static void setJSONArray(JSONObject jsonObject, String propertyName, JSONArray propertyValue) {
		try {
			jsonObject.put(propertyName, propertyValue);
		} 
		catch(Exception e) {}
	}
	
	/**
	 * 取JSON对象数组属性
	 * @param jsonObject
	 * @param propertyName
	 * @return
	 */
	public static JSONArray getJSONArray(JSONObject jsonObject, String propertyName) {
		try {
			return jsonObject.getJSONArray(propertyName);
		}
		catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * 取JSON数组对象
	 * @param jsonArray
	 * @param index 下标，从0开始
	 * @return
	 */
	public static JSONObject getJSONObject(JSONArray jsonArray, int index) {
		try {
			return jsonArray.getJSONObject(index);
		}
		catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * 查找有指定属性值的对象
	 * @param jsonArray 要查找的JSON数组
	 * @param propertyName 属性名称
	 * @param propertyValue 属性值
	 * @return
	 */
	public static JSONObject findObjectByProperty(JSONArray jsonArray, String propertyName, String propertyValue) {
		for(int i = 0; i < (jsonArray==null ? 0 : jsonArray.length()); i++) {
			JSONObject jsonObject = getJSONObject(jsonArray, i);
			if(propertyValue.equals(getString(jsonObject, propertyName))) return jsonObject;
		}
		return null;
	}
	
	/**
	 * 删除指定属性值的对象
	 * @param jsonArray 要删除的JSON数组
	 * @param propertyName 属性名称
	 * @param propertyValue 属性值
	 * @return
	 */
	public static JSONObject removeObjectByProperty(JSONArray jsonArray, String propertyName, Object propertyValue) {
		for(int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = getJSONObject(jsonArray, i);
			if(propertyValue.equals(getObject(jsonObject, propertyName))) {
				jsonArray.remove(i);
				return jsonObject;
			}
		}
		return null;
	}
	
	/**
	 * 添加JSON对象数组元素
	 * @param jsonObject
	 * @param arrayPropertyName 数组属性名称
	 * @param newElement 新的元素
	 * @param elementIndex 插入位置,-1表示添加到最后
	 */
	public static void addJSONArrayElement(JSONObject jsonObject, String arrayPropertyName, JSONObject newElement, int elementIndex) {
		JSONArray elements = getJSONArray(jsonObject, arrayPropertyName);
		if(elements==null) {
			elements = new JSONArray();
			setJSONArray(jsonObject, arrayPropertyName, elements);
		}
		if(elementIndex==-1) { //添加到最后
			elements.put(newElement);
			return;
		}
		try {
			elements.put(null);
			for(int i = elements.length() - 1; i > elementIndex; i--) { //后移插入位置之后的元素
				elements.put(i, elements.get(i-1));
			}
			elements.put(elementIndex, newElement);
		}
		catch(JSONException e) {}
	}
	
	/**
	 * 取指定的元素
	 * @param jsonObject 寻找的上级对象
	 * @param propertyName 要比较的属性
	 * @param propertyValue 要比较的属性值
	 * @return
	 */
	public static JSONObject findElement(JSONObject jsonObject, String elementsName, String propertyName, Object propertyValue) {
		JSONArray elements = JSONUtils.getJSONArray(jsonObject, elementsName);
		for(int i = 0; i < (elements==null ? 0 : elements.length()); i++) {
			JSONObject element = JSONUtils.getJSONObject(elements, i);
			if(propertyValue.equals(JSONUtils.getObject(element, propertyName))) return element;
			element = JSONUtils.findElement(element, elementsName, propertyName, propertyValue); //递归查找
			if(element!=null) return element;
		}
		return null;
	}
	
	/**
	 * 判断两个JSONObject是否相等
	 * @param object1
	 * @param object2
	 * @return
	 */
	public static boolean isEquals(JSONObject object1, JSONObject object2) {
		if(object1.length()!=object2.length()) return false;
		Iterator<String> iterator =  object1.keys();
		while(iterator.hasNext()) {
			String key = iterator.next();
			Object value1 = getObject(object1, key);
			Object value2 = getObject(object2, key);
			if(value1==null && value2==null) continue;
			if((value1==null && value2!=null) || (value1!=null && value2==null)) return false;
			if(value1.getClass()!=value2.getClass()) return false;
			if(value1 instanceof JSONArray) {
				JSONArray array1 = (JSONArray)value1;
				JSONArray array2 = (JSONArray)value2;
				if(array1.length()!=array2.length()) return false;
				for(int i = 0; i < array1.length(); i++) {
					Object item1 = array1.opt(i), item2 = array2.opt(i);
					if(item1 instanceof JSONObject && item2 instanceof JSONObject ? !isEquals((JSONObject)item1, (JSONObject)item2) : !item1.equals(item2)) return false;
				}
			}
			else if(value1 instanceof JSONObject) {
				if(!isEquals((JSONObject)value1, (JSONObject)value2)) return false;
			}
			else if(!value1.equals(value2)) return false;
		}
		return true;
	}
	
	/**
	 * 遍历所有子节点，包括子树的子节点
	 * @param parentElement
	 * @param elementsName
	 * @param callback
	 * @throws Exception
	 */
	public static void traversalChildElements(JSONObject parentElement, String elementsName, TraversalChildElementCallback callback) throws Exception {
		JSONArray elements = JSONUtils.getJSONArray(parentElement, elementsName);
		for(int i = (elements==null ? -1 : elements.length()-1); i >= 0; i--) {//倒序查找
			JSONObject element = JSONUtils.getJSONObject(elements, i);
			if(callback.processChildElement(element, parentElement, i)) continue;
			traversalChildElements(element, elementsName, callback);
		}
	}
	
	public static interface TraversalChildElementCallback {
		
		/**
		 * 处理子节点
		 * @param childElement
		 * @param parentElement
		 * @param index
		 * @return
		 * @throws Exception
		 */
		public boolean processChildElement(JSONObject childElement, JSONObject parentElement, int index) throws Exception;
	}
}

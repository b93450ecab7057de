/*
 * Base class for dialogs built from a page template. init routes the page view's child callbacks
 * to this object, then rewrites the template JSON: the title field becomes text, the body link
 * becomes the area a subclass fills through initDialogBody, and button links are renamed or
 * removed. While child views are set up, onGetStyleSheet resolves styles under the subclass's
 * dialog style class, and onInitChildView collects buttons with percentage widths. onDialogCreated
 * then rescales those widths so they add up to 100%, and onClickButton records the pressed button
 * before finishing the activity or handing over to doOk.
 */
package com.ralnoza.androidclient.dialog;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.pages.DialogPage;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.Division;
import com.ralnoza.androidclient.view.Link;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 对话框
 */
public abstract class Dialog {
	/**
	 * Loaded on the first onGetStyleSheet call for an element that has a style class, then reused
	 * as the parent of every child style sheet.
	 */
	private StyleSheet dialogStyleSheet; //页面样式表
	/**
	 * Keyed by the template link name, in the order onInitChildView meets the buttons.
	 */
	private LinkedHashMap<String, View> buttons = new LinkedHashMap<String, View>(); //对话框按钮列表
	/**
	 * Sum of the collected buttons' percentage widths and the divisor in onDialogCreated; zero
	 * means no button was collected.
	 */
	private float buttonWidthTotal = 0; //按钮宽度总和
	private Map<String, Object> parameters;
	/**
	 * Stays null until onClickButton matches a collected button, and keeps its previous value when
	 * a later click matches none.
	 */
	private String clickedButtonName; //被点击的按钮名称
	
	/**
	 * 构造器
	 * @param parameters
	 */
	public Dialog(Map<String, Object> parameters) {
		super();
		this.parameters = parameters;
	}
	
	/**
	 * 获取对话框按钮
	 * @return
	 */
	protected Map<String, String> getDialogButtons() {
		// Keys are template link names and values the names shown. Template buttons missing from
		// this map are deleted from the page in init; by default that is 其它1 to 其它3. Subclasses
		// override this to rename or add buttons.
		Map<String, String> dialogButtons = new HashMap<String, String>(); //对话框按钮列表, 格式: 模板中按钮名称,对话框按钮名称
		dialogButtons.put("确定", "确定");
		dialogButtons.put("取消", "取消");
		return dialogButtons;
	}

	/**
	 * 初始化对话框
	 * @param activity
	 * @param page
	 * @throws Exception
	 */
	public void init(Activity activity, PageView pageView, final DialogPage page) throws Exception {
		// Installed before the definition is rewritten, so each child view created from it passes
		// through this dialog's overridable hooks.
		pageView.setViewEventListener(new View.ViewEventListener() {
			public StyleSheet onGetChildViewStyleSheet(View view) throws Exception {
				return Dialog.this.onGetStyleSheet(view.getActivity(), page, view);
			}
			
			public void onInitChildView(View view) throws Exception {
				Dialog.this.onInitChildView(view.getActivity(), page, view, view.getStyleSheet());
			}

			public void onChildViewCreated(View view) throws Exception {
				Dialog.this.onPageElementCreated(view.getActivity(), page, view);
			}
		});
		//处理对话框button
		JSONUtils.traversalChildElements(page.getPageDefinition(), "elements", new JSONUtils.TraversalChildElementCallback() {
			// Returns true for the title field and for every link, and false for any other element
			// type.
			public boolean processChildElement(JSONObject childElement, JSONObject parentElement, int index) throws Exception {
				boolean createNow = false;
				String type = JSONUtils.getString(childElement, "type");
				if("recordField".equals(type) && "pageTitle".equals(JSONUtils.getString(childElement, "fieldName"))) { //页面标题
					JSONUtils.setString(childElement, "type", "textView"); //替换为文字
					JSONUtils.setString(childElement, "text", (String)page.getParameters().get("dialogTitle"));
					createNow = true;
				}
				else if("link".equals(type)) { //链接
					String linkName = JSONUtils.getString(childElement, "linkName");
					if("对话框主体".equals(linkName)) {
						//对话框主体
						JSONArray children = JSONUtils.getJSONArray(parentElement, "elements");
						// If the body link is its parent's only child, the link is dropped and the
						// parent itself becomes the body. Otherwise the link is turned into a
						// division and filled in place.
						if(children.length()==1) {
							children.remove(0);
						}
						else {
							JSONUtils.setString(childElement, "type", "division"); //替换为层
							parentElement = childElement;
						}
						// The dialogBody flag lets onInitChildView recognise the body later and
						// give it full width and automatic height.
						JSONUtils.setBoolean(parentElement, "dialogBody", true);
						Dialog.this.initDialogBody(parentElement);
						createNow = true;
					}
					else if(",确定,其它1,其它2,其它3,取消,".indexOf(","+linkName+",")!=-1) { //按钮
						Map<String, String> buttons = getDialogButtons(); //按钮列表, 格式: 模板中按钮名称,对话框按钮名称
						final String buttonName = buttons.get(linkName);
						// A button with no entry in getDialogButtons is removed from the parent's
						// elements at the current index.
						if(buttonName==null) {
							JSONUtils.getJSONArray(parentElement, "elements").remove(index); //删除按钮链接
							createNow = true;
						}
						else {
							//重设按钮文字
							JSONUtils.traversalChildElements(childElement, "elements", new JSONUtils.TraversalChildElementCallback() {
								// Only a text view whose text equals the template name is renamed;
								// other text inside the link is left unchanged.
								public boolean processChildElement(JSONObject childElement2, JSONObject parentElement2, int index2) throws Exception {
									if("textView".equals(JSONUtils.getString(childElement2, "type")) &&
										linkName.equals(JSONUtils.getString(childElement2, "text"))) {
										JSONUtils.setString(childElement2, "text", buttonName);
										return true;
									}
									return false;
								}
							});
							createNow = true;
						}
					}
					else { //其他链接
						createNow = true;
					}
				}
				return createNow;
			}
		});
	}
	
	/**
	 * 初始化对话框主体
	 * @param parentElement
	 */
	protected abstract void initDialogBody(JSONObject parentElement);
	
	/**
	 * 对话框页面组件创建完毕
	 * @param activity
	 * @param page
	 * @param pageView
	 * @throws Exception
	 */
	public void onDialogCreated(Activity activity, DialogPage page, PageView pageView) throws Exception {
		//重新计算对话框button宽度
		Iterator<View> buttonIterator = buttonWidthTotal==0 ? null : buttons.values().iterator();
		// Skipped when the total is zero. Each width becomes its share of the total, rounded to
		// two decimals: 30% and 20% give a total of 50, so 30/50*10000 = 6000, which divided by
		// 100 gives 60.0%, and the other becomes 40.0%.
		while(buttonIterator!=null && buttonIterator.hasNext()) {
			View button = buttonIterator.next();
			float width = Float.parseFloat(button.getStyleSheet().getWidth().replaceFirst("%", ""));
			width = Math.round(width / buttonWidthTotal * 10000) / 100f;
			button.getStyleSheet().setWidth(width + "%");
		}
	}
	
	/**
	 * 获取对话框样式类名称
	 * @return
	 */
	protected abstract String getDialogStyleClassName();
	
	/**
	 * 获取对话框组件样式表
	 * @param activity
	 * @param page
	 * @param view
	 * @return
	 * @throws Exception
	 */
	public StyleSheet onGetStyleSheet(Activity activity, DialogPage page, View view) throws Exception {
		String styleClassName = JSONUtils.getString(view.getElementDefinition(), "styleClassName");
		// Elements without a style class get no style sheet from the dialog.
		if(styleClassName==null) return null;
		if(dialogStyleSheet==null) {
			dialogStyleSheet = ServiceFactory.getStyleService().getStyleSheet(getDialogStyleClassName());
		}
		return ServiceFactory.getStyleService().getChildStyleSheet(dialogStyleSheet, styleClassName);
	}
	
	/**
	 * 初始化对话框组件
	 * @param activity
	 * @param page
	 * @param view
	 * @param styleSheet
	 * @throws Exception
	 */
	public void onInitChildView(Activity activity, DialogPage page, View view, StyleSheet styleSheet) throws Exception {
		if(view instanceof Division && JSONUtils.getBoolean(view.getElementDefinition(), "dialogBody")) {
			styleSheet.setWidth("100%");
			styleSheet.setHeight("auto");
		}
		else if(view instanceof Link &&
				",确定,其它1,其它2,其它3,取消,".indexOf("," + JSONUtils.getString(view.getElementDefinition(), "linkName") + ",")!=-1 &&
				styleSheet.getWidth().indexOf("%")!=-1) { //收集对话框按钮
			// Only buttons whose width contains % reach here, so fixed-width buttons keep their
			// size and add nothing to the total.
			buttons.put(JSONUtils.getString(view.getElementDefinition(), "linkName"), view);
			buttonWidthTotal += Float.parseFloat(styleSheet.getWidth().replaceFirst("%", ""));
		}
	}
	
	/**
	 * 页面控件创建完毕
	 * @param activity
	 * @param page
	 * @param view
	 * @throws Exception
	 */
	public void onPageElementCreated(Activity activity, DialogPage page, View view) throws Exception {
		
	}
	
	/**
	 * 点击对话框按钮
	 * @param button
	 * @param function
	 * @return
	 * @throws Exception
	 */
	public boolean onClickButton(View button, String function) throws Exception {
		for(Map.Entry<String, View> entry : buttons.entrySet()) {
			if(entry.getValue()==button) {
				// Matching is by identity. The stored name is the shown name from
				// getDialogButtons, not the template link name.
				clickedButtonName = getDialogButtons().get(entry.getKey());
				break;
			}
		}
		// Any other function string only records the clicked button; the method returns true in
		// every case.
		if("window.close();".equals(function)) {
			button.getActivity().finish();
		}
		else if("doOk();".equals(function)) {
			doOk(button.getActivity(), button);
		}
		return true;
	}
	
	/**
	 * Receives the request code, the name of the chosen button and the dialog parameters when a
	 * dialog closes.
	 */
	public static interface OnDialogCloseListener {
		
		/**
		 * 对话框关闭时的响应
		 * @param requestCode
		 * @param selectedButtonName
		 * @param parameters
		 * @throws Exception
		 */
		public void onClose(final int requestCode, final String selectedButtonName, final Map<String, Object> parameters) throws Exception;
	}
	
	/**
	 * Called from onClickButton for the doOk(); action. Each subclass decides what to put into the
	 * parameters and how to end the activity.
	 */
	protected abstract void doOk(Activity activity, View button) throws Exception;

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public StyleSheet getDialogStyleSheet() {
		return dialogStyleSheet;
	}

	public String getClickedButtonName() {
		return clickedButtonName;
	}
}

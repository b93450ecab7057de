package com.ralnoza.androidclient.pages;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.View;

import java.util.Map;

import org.json.JSONObject;

/**
 * 页面
 *
 */
public class Page {
  
  private int id; //在页面堆栈中的id
  private Activity activity; //Activity引用
  private String url; //页面对应的URL
  private JSONObject pageDefinition; //页面定义
  private JSONObject pageInstance; //页面实例
  /**
   * ImageViewerPage and WebBrowserPage read these in init or child setup, so they must be set
   * before then.
   */
  private Map<String, Object> parameters; //打开页面的参数
  
  public Page(int id, String url, JSONObject pageDefinition, JSONObject pageInstance) {
    this.id = id;
    this.url = url;
    this.pageDefinition = pageDefinition;
    this.pageInstance = pageInstance;
  }
  
  /**
   * 初始化
   * @param activity
   * @param pageView 页面视图
   * @throws Exception
   */
  public void init(Activity activity, PageView pageView) throws Exception {
    // Subclasses must call super.init before using getActivity, since the activity is only stored
    // here.
    this.activity = activity;
  }
  
  /**
   * 页面装载后的回调方法
   * @param activity
   * @param pageView
   * @throws Exception
   */
  public void onPageCreated(Activity activity, PageView pageView) throws Exception {
    // Full-screen pages leave the status bar colour unchanged.
    if(JSONUtils.getBoolean(pageDefinition, "fullscreen")) return;
    // The header is the page's first child, or its second child when the first has no children.
    // The page therefore needs at least one child, and two when the first is empty.
    View headerView = pageView.getChildViews().get(0); //获取顶部部分视图样式
    if(headerView.getChildViews()==null || headerView.getChildViews().isEmpty()) {
      headerView = pageView.getChildViews().get(1);
    }
    // Descends through first children until a background colour is found or a leaf is reached.
    // With no colour found, the status bar is left unchanged.
    while(headerView!=null) {
      Integer backgroundColor = headerView.getStyleSheet().getBackgroundColor(null);
      if(backgroundColor!=null) {
        activity.getWindow().setStatusBarColor(backgroundColor);
        break;
      }
      if(headerView.getChildViews()==null || headerView.getChildViews().isEmpty()) {
        headerView = null;
      }
      else {
        headerView = headerView.getChildViews().get(0);
      }
    }
  }
  
  /**
   * 页面结束后的回调方法
   * @param activity
   * @throws Exception
   */
  public void onPageFinished(Activity activity) throws Exception {
  }
  
  /**
   * 按钮动作
   * @param button
   * @param action
   * @return
   * @throws Exception
   */
  public boolean onClickButton(View button, String action) throws Exception {
    // By default no button action is handled.
    return false;
  }
  
  /**
   * @return url
   */
  public String getUrl() {
    return url;
  }

  /**
   * @param url 要设置的 url
   */
  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * @return pageDefinition
   */
  public JSONObject getPageDefinition() {
    return pageDefinition;
  }

  /**
   * @param pageDefinition 要设置的 pageDefinition
   */
  public void setPageDefinition(JSONObject pageDefinition) {
    this.pageDefinition = pageDefinition;
  }

  /**
   * @return pageInstance
   */
  public JSONObject getPageInstance() {
    return pageInstance;
  }

  /**
   * @param pageInstance 要设置的 pageInstance
   */
  public void setPageInstance(JSONObject pageInstance) {
    this.pageInstance = pageInstance;
  }

  /**
   * @return activity
   */
  public Activity getActivity() {
    return activity;
  }

  /**
   * @return id
   */
  public int getId() {
    return id;
  }

  /**
   * @param id 要设置的 id
   */
  public void setId(int id) {
    this.id = id;
  }

  /**
   * @return parameters
   */
  public Map<String, Object> getParameters() {
    return parameters;
  }

  /**
   * @param parameters 要设置的 parameters
   */
  public void setParameters(Map<String, Object> parameters) {
    this.parameters = parameters;
  }
}

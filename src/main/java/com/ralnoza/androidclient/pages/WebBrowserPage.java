/*
 * A page hosting a browser view. init binds the title, load-progress and browser children by
 * fieldName and loads the url parameter into the browser when that view is bound. The browser
 * listener hides the progress bar at 100 and copies page titles into the title view. A key
 * listener added to the activity sends the back key to the browser's history.
 */
package com.ralnoza.androidclient.pages;

import android.view.KeyEvent;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.Progress;
import com.ralnoza.androidclient.view.TextView;
import com.ralnoza.androidclient.view.View;
import com.ralnoza.androidclient.view.WebView;

import org.json.JSONObject;

/**
 * 浏览器页面
 *
 */
public class WebBrowserPage extends Page {
  /**
   * Set only when the browser child is bound, which is also when the event listeners are added, so
   * they can rely on it.
   */
  private WebView webView;
  private Progress pageLoadProgress;
  private TextView pageTitle;
  
  /**
   * @param id
   * @param url
   * @param pageDefinition
   * @param pageInstance
   */
  public WebBrowserPage(int id, String url, JSONObject pageDefinition, JSONObject pageInstance) {
    super(id, url, pageDefinition, pageInstance);
  }
  
  /* (non-Javadoc)
   * @see com.ralnoza.androidclient.pages.Page#init(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.view.PageView)
   */
  @Override
  public void init(Activity activity, PageView pageView) throws Exception {
    super.init(activity, pageView);
    pageView.setViewEventListener(new View.ViewEventListener(null) {
      public void onInitChildView(View view) throws Exception {
        super.onInitChildView(view);
        String fieldName = JSONUtils.getString(view.getElementDefinition(), "fieldName");
        if("pageTitle".equals(fieldName)) {
          pageTitle = (TextView) view;
        }
        else if("pageLoadProgress".equals(fieldName)) {
          // The title and progress views may be absent, so the callbacks check for null.
          pageLoadProgress = (Progress) view;
        }
        else if("browser".equals(fieldName)) {
          webView = (WebView) view;
          // The url parameter is passed with a "#URL#" prefix to setHtml, and the listeners are
          // added right after the field is set.
          webView.setHtml("#URL#" + getParameters().get("url"));
          addWebViewEventListeners();
        }
      }
    });
  }
  
  /**
   * 添加浏览器View的事件监听
   */
  private void addWebViewEventListeners() {
    webView.setViewEventListener(new WebView.BrowserEventListener(null) {
      public void onProgressChanged(int newProgress) throws Exception {
        super.onProgressChanged(newProgress);
        if(pageLoadProgress!=null) {
          // At 100 the bar is hidden and its value left unchanged; any lower value shows it and
          // updates the value.
          pageLoadProgress.getView().setVisibility(newProgress==100 ? android.view.View.GONE : android.view.View.VISIBLE); //页面加载完毕后进度条隐藏
          if(newProgress<100) {
            pageLoadProgress.setProgress(newProgress);
          }
        }
      }
      
      public void onReceivedTitle(String title) throws Exception {
        super.onReceivedTitle(title);
        if(pageTitle!=null) {
          pageTitle.setText(title);
        }
      }
    });
    getActivity().addKeyEventListener(new Activity.KeyEventListener() {
      public boolean onKeyDown(int keyCode, KeyEvent event) throws Exception {
        if(keyCode==KeyEvent.KEYCODE_BACK) {
          // The back key returns whatever goBack reports; every other key returns false.
          return webView.goBack();
        }
        return false;
      }
    });
  }
}

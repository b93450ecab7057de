/*
 * A splash page that, after the definition's duration in seconds (default 3), tells the page
 * service that launch is done. onPageCreated schedules the call on the UI handler, and
 * onPageFinished sets a flag that stops the call if the page ended first.
 */
package com.ralnoza.androidclient.pages;

import android.util.Log;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.PageView;

import org.json.JSONObject;

public class LaunchPage extends Page {

  private boolean finished = false;
  
  public LaunchPage(int id, String url, JSONObject pageDefinition, JSONObject pageInstance) {
    super(id, url, pageDefinition, pageInstance);
  }
  
  /* (non-Javadoc)
   * @see com.ralnoza.androidclient.pages.Page#onPageCreated(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.view.PageView)
   */
  public void onPageCreated(Activity activity, PageView pageView) throws Exception {
    super.onPageCreated(activity, pageView);
    // The delay is the duration times 1000 ms, e.g. 3 gives 3000; if the page has already finished
    // when it runs, onLaunched is skipped.
    getActivity().getAndroidClient().handler.postDelayed(new Runnable() {
      public void run() {
        try {
          if(!finished) {
            ServiceFactory.getPageService().onLaunched();
          }
        }
        catch(Exception e) {
          // The runnable cannot throw checked exceptions, so a failure is logged instead.
          Log.e("AndroidClient", "onLaunched", e);
        }
      }
    }, JSONUtils.getInt(getPageDefinition(), "duration", 3)*1000);
  }
  
  /* (non-Javadoc)
   * @see com.ralnoza.androidclient.pages.Page#onPageFinished(com.ralnoza.androidclient.Activity)
   */
  public void onPageFinished(Activity activity) throws Exception {
    super.onPageFinished(activity);
    finished = true;
  }
}

/*
 * Shows one image that can be downloaded, and lets the user pan, pinch-zoom and rotate it. init
 * reads the fileName and url parameters and converts the dp size in the url's mobile properties to
 * pixels. It binds child views by fieldName and starts downloadImage when the data service has no
 * cached file. Download callbacks post progress to the UI handler and set the image source when
 * done. Custom measure and layout of the image read the display fields, and the touch callbacks
 * change those fields and then call requestLayout.
 */
package com.ralnoza.androidclient.pages;

import android.graphics.Point;
import android.util.Size;
import android.view.MotionEvent;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.HttpUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.view.Image;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.Progress;
import com.ralnoza.androidclient.view.TextView;
import com.ralnoza.androidclient.view.View;

import org.json.JSONObject;

public class ImageViewerPage extends Page {
  
  private Image imageView; //图片区域
  private Progress downloadProgress;
  private TextView downloadProgressText;
  private TextView downloadSpeed;
  private String url; //图片URL
  
  //图片尺寸
  private int imageWidth;
  /**
   * Natural image size in pixels, taken from mobile.imageWidth and mobile.imageHeight in the url
   * (default 100 dp each); the zoom and fit code uses it for the aspect ratio.
   */
  private int imageHeight;
  
  //图片显示的大小及位置
  private int displayWidth=-1;
  /**
   * -1 means the image has not yet been laid out with a source. The first such layout records the
   * size, and measureImageView then returns these values instead of fitting again.
   */
  private int displayHeight=-1;
  /**
   * Top-left of the image in the parent's coordinates, passed straight to layout(); both panning
   * and zooming shift it.
   */
  private int displayLeft;
  private int displayTop;
  
  private double multiTouchStartDistance; //多点触屏开始距离
  private double multiTouchStartDegree; //多点触屏开始角度
  /**
   * -1 marks that the current gesture is still zooming. Once rotation begins, it holds the angle
   * of the previous move.
   */
  private double multiTouchPreviousDegree;//多点触屏前一次角度
  /**
   * Zoom scales from the width at gesture start, so successive moves do not compound.
   */
  private int multiTouchStartImageWidth; //多点触屏滑动开始时的图片宽度
  
  /**
   * Last finger midpoint; null makes the next setImagePosition only record a point without moving
   * the image.
   */
  private Point touchMidpoint; //手指/多点触屏的中点
  
  public ImageViewerPage(int id, String url, JSONObject pageDefinition, JSONObject pageInstance) {
    super(id, url, pageDefinition, pageInstance);
  }
  
  /* (non-Javadoc)
   * @see com.ralnoza.androidclient.pages.Page#init(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.view.PageView)
   */
  @Override
  public void init(Activity activity, PageView pageView) throws Exception {
    super.init(activity, pageView);
    // Parameters must already be set on the page before init, because they are read and cast here.
    final String fileName = (String) getParameters().get("fileName");
    url = (String) getParameters().get("url");
    //图片尺寸
    imageWidth = DimensionUtils.dp2px(getActivity(), (int) StringUtils.getPropertyLongValue(url, "mobile.imageWidth", 100));
    imageHeight = DimensionUtils.dp2px(getActivity(), (int) StringUtils.getPropertyLongValue(url, "mobile.imageHeight", 100));
    // Decides whether a download starts and whether the progress and speed views are shown at all.
    final boolean cached = ServiceFactory.getDataService().getCachedFile(url)!=null;
    pageView.setViewEventListener(new View.ViewEventListener(null) {
      public void onInitChildView(View view) throws Exception {
        super.onInitChildView(view);
        String fieldName = JSONUtils.getString(view.getElementDefinition(), "fieldName");
        if("name".equals(fieldName)) {
          JSONUtils.setString(view.getElementDefinition(), "text", fileName);
        }
        else if("size".equals(fieldName)) {
          JSONUtils.setString(view.getElementDefinition(), "text", StringUtils.getFileSize(StringUtils.getPropertyLongValue(url, "mobile.fileSize", 0)));
        }
        else if("image".equals(fieldName)) {
          imageView = (Image) view;
          addImageViewEventListeners(); //添加图片的事件监听
          // Without a cached file the source is set later, in onResponseComplete.
          if(cached) { //图片已经下载
            imageView.setSrc(url); //显示图片      
          }
        }
        else if("downloadSpeed".equals(fieldName)) {
          downloadSpeed = (TextView) view;
          view.getStyleSheet().setVisibility(cached ? "gone" : "visible");
        }
        else if("downloadProgress".equals(fieldName)) {
          // A downloadProgress field may be a progress bar or a text view, and the callbacks
          // null-check whichever of the two is bound.
          view.getStyleSheet().setVisibility(cached ? "gone" : "visible");
          if(view instanceof Progress) {
            downloadProgress = (Progress) view;
          }
          else {
            downloadProgressText = (TextView) view;
          }
        }
      }
    });
    if(!cached) { //图片还未下载
      downloadImage(); //下载图片
    }
  }
  
  /**
   * 下载图片
   */
  private void downloadImage() throws Exception {
    ServiceFactory.getDataService().openRequest(url, false, true, false, true, 0, 0, new DataService.DataServiceCallback() {
      public boolean onResponsing(HttpUtils.HttpResponse response, byte[] data, int dataLen, final int fileSize, final int completed, final int speed) throws Exception {
        // If the base callback rejects the chunk, false is returned and the views are not updated.
        if(!super.onResponsing(response, data, dataLen, fileSize, completed, speed)) return false;
        getActivity().getAndroidClient().handler.post(new Runnable() {
          public void run() {
            if(downloadProgress!=null) {
              // Percent done, e.g. 300 of 1200 bytes gives 25.
              downloadProgress.setProgress(completed*100f/fileSize);
            }
            if(downloadProgressText!=null) {
              // Rounded to one decimal: 1 of 3 gives 333.33, which rounds to 333 and shows as
              // 33.3%.
              downloadProgressText.setText(Math.round(completed*1000f/fileSize)/10f + "%");
            }
            if(downloadSpeed!=null) {
              downloadSpeed.setText(StringUtils.getFileSize(speed) + "/s");
            }
          }
        });
        return true;
      }
      
      public void onResponseComplete(HttpUtils.HttpResponse response) throws Exception {
        super.onResponseComplete(response);
        // Runs on the UI handler: it hides all the progress views, then sets the source, which
        // makes onMeasure and onLayout take effect.
        getActivity().getAndroidClient().handler.post(new Runnable() {
          public void run() {
            if(downloadProgress!=null) {
              downloadProgress.setVisibility(android.view.View.GONE);
            }
            if(downloadProgressText!=null) {
              downloadProgressText.setVisibility(android.view.View.GONE);
            }
            if(downloadSpeed!=null) {
              downloadSpeed.setVisibility(android.view.View.GONE);
            }
            imageView.setSrc(url); //显示图片
          }
        });
      }
    });
  }
  
  /**
   * 添加图片事件监听
   */
  private void addImageViewEventListeners() {
    imageView.setViewEventListener(new View.ViewEventListener(null) {
      public Size onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        return measureImageView(widthMeasureSpec, heightMeasureSpec);
      }
      
      public boolean onLayout(int l, int t, int r, int b) {
        // Without a source no custom layout is applied and false is returned.
        if(imageView.getSrc()==null || imageView.getSrc().isEmpty()) return false;
        int width = r - l;
        int height = b - t;
        // Only the first layout with a source centres the image, e.g. a parent 1080 wide and an
        // image 800 wide give left 140.
        if(displayWidth==-1) {
          displayWidth = width;
          displayHeight = height;
          displayLeft = (imageView.getParentView().getView().getWidth() - width)/2;
          displayTop = (imageView.getParentView().getView().getHeight() - height)/2;
        }
        // Later layouts keep the stored position and use the size that measureImageView returned
        // from the display fields.
        imageView.getView().layout(displayLeft, displayTop, displayLeft + width, displayTop + height);
        return true;
      }
    });
    
    imageView.setTouchEventListener(new Activity.TouchEventListener(null) {
      public boolean onClick(MotionEvent event) throws Exception {
        getActivity().finish(); //关闭页面
        return true;
      }
      
      public void onMultiTouchStart(MotionEvent event, double distance, double degrees) throws Exception {
        super.onMultiTouchStart(event, distance, degrees);
        multiTouchStartDistance = distance;
        multiTouchStartDegree = degrees;
        // Each gesture starts as a zoom; rotation begins only after the twist exceeds 20 degrees.
        multiTouchPreviousDegree = -1;
        multiTouchStartImageWidth = imageView.getView().getWidth();
        touchMidpoint = null; //重置上一次的位置
      }
      
      public void onMultiTouchMove(MotionEvent event, double distance, double degrees) throws Exception {
        super.onMultiTouchMove(event, distance, degrees);
        Point midpoint = getMidpoint(event);
        // Truncated to an int modulo 360, so 450 becomes 90; an angle that is not a right angle
        // falls to the last branch.
        int rotation = (int) imageView.getView().getRotation() % 360;
        //记录图片的坐标
        int[] imagePosition = new int[2];
        imageView.getView().getLocationOnScreen(imagePosition);
        Point topLeftMidPointDistance;
        // Each branch turns the midpoint's offset from the view's on-screen origin into the
        // image's own unrotated axes by swapping or negating components per quarter turn.
        if(rotation==90 || rotation==-270) {
          //中点距离图片左上角的距离
          topLeftMidPointDistance = new Point(midpoint.y - imagePosition[1], imagePosition[0] - midpoint.x);
        }
        else if(rotation==180 || rotation==-180) {
          //中点距离图片左上角的距离
          topLeftMidPointDistance = new Point(imagePosition[0] - midpoint.x, imagePosition[1] - midpoint.y);
        }
        else if(rotation==270 || rotation==-90) {
          //中点距离图片左上角的距离
          topLeftMidPointDistance = new Point(imagePosition[1] - midpoint.y, midpoint.x - imagePosition[0]);
        }
        else {
          //中点距离图片左上角的距离
          topLeftMidPointDistance = new Point(midpoint.x - imagePosition[0], midpoint.y - imagePosition[1]);
        }
        // Before rotation starts, the twist is measured from the start angle; after that, it is
        // measured from the previous move.
        double currentDegrees = multiTouchPreviousDegree==-1 ? multiTouchStartDegree : multiTouchPreviousDegree;
        double degreesDiff = degrees - currentDegrees; //角度差
        // Differences beyond ±90 are folded by 180, e.g. start 5 and now 175 give 170, which
        // becomes -10.
        if(degreesDiff>90) { //角度差超过90度时按180度修正
          degreesDiff -= 180;
        }
        else if(degreesDiff<-90) {
          degreesDiff += 180;
        }
        // While rotating, each move adds only the step since the last move to the view's rotation.
        if(multiTouchPreviousDegree!=-1) {
          imageView.getView().setRotation(imageView.getView().getRotation() + (float)degreesDiff);
          multiTouchPreviousDegree = degrees;
        }
        else if(Math.abs(degreesDiff)>20) {
          multiTouchPreviousDegree = multiTouchStartDegree; //开始多点旋转
          setPivot(topLeftMidPointDistance.x, topLeftMidPointDistance.y);
        }
        else {
          // Width follows the finger-distance ratio with a 32 px floor, e.g. width 400 and
          // distance 100→150 give 600.
          int newWidth = Math.max(32, (int) (multiTouchStartImageWidth * distance / multiTouchStartDistance));
          // Height keeps the natural aspect ratio rather than the current display ratio.
          int newHeight = imageHeight * newWidth/imageWidth;
          //图片是正常或180度旋转时
          if(rotation%180==0) {
            // Shifts the image so the point under the fingers stays put. Growing 400→600 with the
            // midpoint 100 px in moves left by 50; at 180 degrees the sign flips.
            displayLeft += (rotation==180 || rotation==-180 ? 1 : -1) * ((0f + newWidth - displayWidth) * topLeftMidPointDistance.x/displayWidth);
            displayTop += (rotation==180 || rotation==-180 ? 1 : -1) * ((0f + newHeight - displayHeight) * topLeftMidPointDistance.y/displayHeight);
          }
          //图片旋转90度或270度时
          else {
            // At quarter turns the image's width runs vertically on screen, so growth along x
            // moves top and growth along y moves left.
            displayTop += (rotation==270 || rotation==-90 ? 1 : -1) * ((0f + newWidth - displayWidth) * topLeftMidPointDistance.x/displayWidth);
            displayLeft += (rotation==270 || rotation==-90 ? -1 : 1) * ((0f + newHeight - displayHeight) * topLeftMidPointDistance.y/displayHeight);
          }
          displayWidth = newWidth;
          displayHeight = newHeight;
        }
        // Panning by midpoint movement follows the zoom or rotation step, and requestLayout then
        // applies the display fields.
        setImagePosition(event);
        imageView.getView().requestLayout();
      }
      
      public void onMultiTouchEnd(MotionEvent event) throws Exception {
        super.onMultiTouchEnd(event);
        // Cleared so the remaining finger's first move does not jump by the gap to the old
        // midpoint.
        touchMidpoint = null;
      }

      public boolean onTouchStart(MotionEvent event) throws Exception {
        if(event.getPointerCount()==1) {
          touchMidpoint = null;
        }
        return super.onTouchStart(event);
      }

      public void onTouchMove(MotionEvent event) throws Exception {
        super.onTouchMove(event);
        // A single-finger drag only pans; only the multi-touch callbacks zoom or rotate.
        if(event.getPointerCount()==1) { //单点触屏
          setImagePosition(event);
          imageView.getView().requestLayout();
        }
      }

      public void onTouchEnd(MotionEvent event) throws Exception {
        super.onTouchEnd(event);
        // Snaps to the nearest quarter turn: 100 gives 90, 50 gives 90, 40 gives 0.
        int rotation = Math.round(imageView.getView().getRotation() / 90) * 90;
        imageView.getView().setRotation(rotation);
      }
    });
  }
  
  /**
   * 设置图片旋转中心
   * @param pivotX
   * @param pivotY
   */
  private void setPivot(float pivotX, float pivotY) {
    //记录设置旋转中心锚点前的坐标
    int[] oldLocation = new int[2];
    // Moving the pivot of a rotated view shifts where it is drawn. The on-screen shift is measured
    // and taken off displayLeft/Top, so the next layout cancels the jump.
    imageView.getView().getLocationOnScreen(oldLocation);
    imageView.getView().setPivotX(pivotX);
    imageView.getView().setPivotY(pivotY);
    //记录设置旋转中心锚点后的坐标
    int[] newLocation = new int[2];
    imageView.getView().getLocationOnScreen(newLocation);
    displayLeft -= newLocation[0]-oldLocation[0];
    displayTop -= newLocation[1]-oldLocation[1];
  }
  
  /**
   * 设置图片位置
   * @param event
   */
  private void setImagePosition(MotionEvent event) {
    Point midpoint = getMidpoint(event);
    // The first call after a reset only records the midpoint.
    if(touchMidpoint!=null) {
      displayLeft += midpoint.x - touchMidpoint.x;
      displayTop += midpoint.y - touchMidpoint.y;
    }
    touchMidpoint = midpoint;
  }
  
  /**
   * 获取手指或多点触屏的中点
   * @param event
   * @return
   */
  private Point getMidpoint(MotionEvent event) {
    // With two or more pointers this is halfway between the first two; with one, it is that
    // pointer, truncated to int.
    return new Point((int) (event.getX(0) + (event.getPointerCount()>1 ? (event.getX(1) - event.getX(0))/2 : 0)),
                     (int) (event.getY(0) + (event.getPointerCount()>1 ? (event.getY(1) - event.getY(0))/2 : 0)));
  }
  
  /**
   * 测算图片View的尺寸
   * @param widthMeasureSpec
   * @param heightMeasureSpec
   * @return
   */
  private Size measureImageView(int widthMeasureSpec, int heightMeasureSpec) {
    // Returns null when there is no source, as onLayout does nothing then.
    if(imageView.getSrc()==null || imageView.getSrc().isEmpty()) {
      return null;
    }
    if(displayWidth!=-1) {
      return new Size(displayWidth, displayHeight);
    }
    // A ratio above 1 means the image overflows the parent in that dimension.
    double widthScale = ((double) imageWidth)/((double) imageView.getParentView().getView().getMeasuredWidth());
    double heightScale = ((double) imageHeight)/((double) imageView.getParentView().getView().getMeasuredHeight());
    double width = imageWidth;
    double height = imageHeight;
    // The image shrinks only when both dimensions overflow, fitting the worse one. For example
    // 2000x1000 in a 1000x800 parent gives ratios 2 and 1.25, so the size becomes 1000x500;
    // otherwise the natural size is kept.
    if(widthScale>heightScale && heightScale>1) { //宽度超出比例大于高度超出比例
      width = imageView.getParentView().getView().getMeasuredWidth();
      height = width * imageHeight/imageWidth;
    }
    else if(widthScale<heightScale && widthScale>1) {
      height = imageView.getParentView().getView().getMeasuredHeight();
      width = height * imageWidth/imageHeight;
    }
    return new Size((int) width, (int) height);
  }
}

/*
 * Turns one JSON element definition into a tree of wrapper objects, each owning an Android
 * ViewGroup and an optional inner content view. The constructor only records inputs; init() must
 * be called next, and it runs a fixed sequence: pick a style sheet, register with the parent,
 * create and mount the ViewGroup, style it, maybe swap in a loading placeholder, then build
 * children by reflection from the "elements" array. The nearest ancestor ViewEventListener can
 * supply style sheets and sizes and is told about child creation. Measuring and layout follow
 * style-sheet rules for "auto", px, dp, percent and ratio sizes. Backgrounds come from shape
 * drawables chosen by view state.
 */
package com.ralnoza.androidclient.view;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.pages.Page;
import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.AssetFile;
import com.ralnoza.androidclient.util.BitmapUtils;
import com.ralnoza.androidclient.util.CanvasUtils;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.HttpUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.PropertyUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for every element view; loadChildViews finds subclasses by name in this package, so each
 * needs a public constructor taking (Activity, JSONObject, View).
 */
public class View {
	public static final int VIEW_STATUS_NORMAL = 0;
	public static final int VIEW_STATUS_LOADING = 3;
	private Activity activity; //界面
	private JSONObject elementDefinition; //对象定义
	private StyleSheet styleSheet; //对象样式
	private ViewGroup view; //对象控件, 显示背景、阴影等
	/**
	 * Read by child views in getParentViewUnfixedSize; "no" lays siblings out on one row and
	 * "always" stacks them. It is replaced while the loading placeholder is shown.
	 */
	private String wrap; //是否另起一行
	private android.view.View innerView; //对象内容控件, 显示实际内容
	private View parentView; //父对象
	/**
	 * Null until the first child's init adds itself; reload clears it but keeps the list.
	 */
	private List<View> childViews; //子对象
	private boolean detachedFromWindow = false; //是否已经从活动界面中分离
	private Activity.TouchEventListener touchEventListener = null; //触摸事件监听器
	/**
	 * Consulted for this view's own measure, layout and style class, and by descendants walking up
	 * through traversalParentView.
	 */
	private ViewEventListener viewEventListener;
	/**
	 * Set by showLoadingPage and cleared only after reload rebuilds the real children.
	 */
	private boolean loading; //是否已换成懒加载界面
	
	/**
	 * 构造函数
	 * @param activity
	 * @param elementDefinition
	 * @param parentView 父对象
	 */
	public View(Activity activity, JSONObject elementDefinition, View parentView) {
		this.activity = activity;
		this.elementDefinition = elementDefinition;
		this.parentView = parentView;
		// Nothing is built here; getView() stays null until init runs.
		wrap = JSONUtils.getString(elementDefinition, "wrap");
	}

	/**
	 * 初始化
	 */
	public void init() {
		//获取样式表
		traversalParentView(new TraversalViewCallback() {
			
			public boolean processView(View view) throws Exception {
				// The assignment happens inside the condition, so the nearest ancestor whose
				// listener returns a non-null sheet wins, and returning true stops the upward
				// walk. A null result keeps the walk going.
				if(view.viewEventListener!=null && (styleSheet = view.viewEventListener.onGetChildViewStyleSheet(View.this))!=null) {
					return true;
				}
				return false;
			}
		});
		// No ancestor supplied a sheet, so the style service resolves one; later steps dereference
		// styleSheet without checks.
		if(styleSheet==null) {
			retrieveStyleSheet(); //读取样式表
		}
		//更新样式表
		if(viewEventListener!=null) {
			// Only a listener set before init, for example by a subclass constructor, sees this
			// call.
			try {
				viewEventListener.onResetStyleSheet(styleSheet);
			} catch (Exception e) {
				Log.e("View", "onResetStyleSheet", e);
			}
		}
		//初始化子控件
		traversalParentView(new TraversalViewCallback() {
			
			public boolean processView(View view) throws Exception {
				// Returning true whenever a listener exists means only the nearest ancestor with a
				// listener is told. That listener can still pass the call up through its
				// parentListener chain.
				if(view.viewEventListener!=null) {
					view.viewEventListener.onInitChildView(View.this);
				}
				return view.viewEventListener!=null;
			}
		});
		//挂载到父对象
		if(parentView!=null) {
			// The child joins the parent's list before its own ViewGroup exists, so code iterating
			// childViews during init must not rely on view being set.
			if(parentView.childViews==null) {
				parentView.childViews = new ArrayList<>();
			}
			parentView.childViews.add(this);
		}
		//创建控件
		view = createView();
		//添加子控件
		if(innerView!=null) {
			view.addView(innerView);
		}
		//设置为父控件的子控件
		if(parentView!=null) {
			// Goes through the overridable addChildView, so containers can put the child's
			// ViewGroup somewhere other than their own.
			parentView.addChildView(view);
		}
		//设置样式
		applyStyle();
		//显示加载控件
		showLoadingPage();
		//创建子控件
		if(!selfCreateChildViews()) {
			// A subclass that returns true from selfCreateChildViews builds its children itself,
			// so the generic builder is skipped.
			loadChildViews();
		}
		//更新子控件
		traversalParentView(new TraversalViewCallback() {
			
			// Runs after the whole subtree is built; again only the nearest ancestor listener is
			// told.
			public boolean processView(View view) throws Exception {
				if(view.viewEventListener!=null) {
					view.viewEventListener.onChildViewCreated(View.this);
				}
				return view.viewEventListener!=null;
			}
		});
	}
	
	/**
	 * 是否自己负责创建子控件
	 * @return
	 */
	protected boolean selfCreateChildViews() {
		return false;
	}
	
	/**
	 * 添加子控件
	 * @param childView
	 */
	protected void addChildView(android.view.View childView) {
		view.addView(childView);
	}
	
	/**
	 * 删除全部子控件
	 */
	protected void removeAllViews() {
		view.removeAllViews();
	}
	
	/**
	 * 显示加载控件
	 */
	private void showLoadingPage() {
		// An absent or empty "loadingPageId" gives a null body, and the view loads normally.
		JSONObject loadingPageBody = getSubPageBody(JSONUtils.getString(elementDefinition, "loadingPageId"));
		if(loadingPageBody==null) return;
		loading = true;
		// The real element list is saved under "elements.backup" so showLazyLoadView can put it
		// back later.
		JSONUtils.setJSONArray(elementDefinition, "elements.backup", JSONUtils.getJSONArray(elementDefinition, "elements")); //备份原始控件
		JSONUtils.setJSONArray(elementDefinition, "elements", JSONUtils.getJSONArray(loadingPageBody, "elements")); //替换为“加载中”控件
		wrap = JSONUtils.getString(loadingPageBody, "wrap");
		// The base isShown always returns true, so the restore is queued at once. Subclasses can
		// return false and call showLazyLoadView themselves later.
		if(isShown()) {
			showLazyLoadView();
		}
	}
	
	/**
	 * 在纵向滑动视图中
	 * @return
	 */
	protected boolean isInVerticalScrollView() {
		// Finds the nearest ancestor that is a ScrollView or a subclass of it. If that one does
		// not scroll vertically, it asks whether that ScrollView is itself inside a vertical
		// scroller, so the check climbs the whole chain.
		ScrollView scrollView = (ScrollView)findParentView(ScrollView.class, true);
		return scrollView!=null && (scrollView.isVerticalScrollable() || scrollView.isInVerticalScrollView());
	}
	
	/**
	 * 在横向滑动视图中
	 * @return
	 */
	protected boolean isInHorizontalScrollView() {
		//在分页视图中
		if(findParentView(TabStripBody.class, false)!=null) return true;
		ScrollView scrollView = (ScrollView)findParentView(ScrollView.class, true);
		return scrollView!=null && (scrollView.isHorizontalScrollable() || scrollView.isInHorizontalScrollView());
	}
	
	/**
	 * 检查是否包含指定的子控件
	 * @param childView
	 * @return
	 */
	public boolean containChildView(View childView) {
		// True for any descendant at any depth, not only direct children; false when childView is
		// this view.
		return childView.isChildView(this);
	}
	
	/**
	 * 判断是否为指定控件的子控件
	 * @param view
	 * @return
	 */
	private boolean isChildView(View view) {
		// Recursive walk up the parent chain; it ends at the root, whose parentView is null.
		return this.parentView==view || (this.parentView!=null && this.parentView.isChildView(view));
	}
	
	/**
	 * 是否可显示
	 * @return
	 */
	protected boolean isShown() {
		return true;
	}
	
	/**
	 * 显示延时加载界面
	 */
	protected void showLazyLoadView() {
		// The guard keeps the restore from running more than once, because reload clears loading.
		if(!loading) return;
		getAndroidClient().handler.post(new Runnable() {
					
			public void run() {
				// Runs on the handler thread. It puts back the real elements and wrap that
				// showLoadingPage replaced.
				JSONUtils.setJSONArray(elementDefinition, "elements", JSONUtils.getJSONArray(elementDefinition, "elements.backup")); //恢复原始控件
				wrap = JSONUtils.getString(elementDefinition, "wrap");
				// If the activity already holds instance data for this element, rebuild from it.
				// Otherwise fetch it, trying cached data first.
				if(getActivity().getElementInstance(View.this)!=null) {
					reload();
				}
				else {
					try {
						refresh(true);
					} catch (Exception e) {
						Log.e("View", "processLoadingPage", e);
					}
				}
			}
		});		
	}
	
	/**
	 * 刷新控件
	 * @param cachedFirst
	 * @throws Exception
	 */
	protected void refresh(boolean cachedFirst) throws Exception {
		Page page = getActivity().getPage();
		// The element id is appended as a query parameter. Example: page URL "/home" and id
		// "list1" give "/home?mobile.fetch=list1", while "/home?a=1" gives
		// "/home?a=1&mobile.fetch=list1".
		String url = page.getUrl() + (page.getUrl().indexOf('?')==-1 ? '?' : '&') + "mobile.fetch=" + JSONUtils.getString(elementDefinition, "id");
		// cachedFirst is passed negated as the fourth flag. Both the downloaded and the updated
		// callbacks feed doRefresh, so each delivery triggers its own rebuild.
		ServiceFactory.getDataService().openRequest(url, true, true, !cachedFirst, true, 0, 0, new DataService.DataServiceCallback() {
			
			public void onJsonDownloaded(Object jsonObject, boolean cachedJson) throws Exception {
				super.onJsonDownloaded(jsonObject, cachedJson);
				doRefresh(jsonObject);
			}
			
			public void onJsonUpdated(Object jsonObject) throws Exception {
				super.onJsonUpdated(jsonObject);
				doRefresh(jsonObject);
			}

			public void onEnd(boolean failed) throws Exception {
				super.onEnd(failed);
				// A ScrollView is told whether the refresh succeeded, so it can end its refresh
				// state.
				if(View.this instanceof ScrollView) {
					((ScrollView)View.this).onRefreshCompleted(!failed);
				}
			}
		});
	}
	
	/**
	 * 更新控件信息
	 * @param jsonObject
	 */
	private void doRefresh(Object jsonObject) {
		// The fetched response's first elementInstances entry is taken as this element's instance.
		JSONObject fetchedInstance = (JSONObject)jsonObject;
		JSONObject elementInstance = getActivity().getElementInstance(this);
		if(elementInstance!=null) {
			// An existing instance keeps its identity; only its child "elementInstances" are
			// replaced with the fetched entry's children.
			JSONUtils.setJSONArray(elementInstance, "elementInstances", JSONUtils.getJSONArray(JSONUtils.getJSONObject(JSONUtils.getJSONArray(fetchedInstance, "elementInstances"), 0), "elementInstances"));
		}
		else {
			Page page = getActivity().getPage();
			JSONArray elementInstances = JSONUtils.getJSONArray(page.getPageInstance(), "elementInstances");
			if(elementInstances!=null) {
				// The page already has an instance list, so the fetched entry is appended to it.
				// Otherwise the page takes the whole fetched array.
				elementInstances.put(JSONUtils.getJSONObject(JSONUtils.getJSONArray(fetchedInstance, "elementInstances"), 0));
			}
			else {
				JSONUtils.setJSONArray(page.getPageInstance(), "elementInstances", JSONUtils.getJSONArray(fetchedInstance, "elementInstances"));
			}
		}
		// The data is updated first; the view tree is then rebuilt on the handler thread.
		getAndroidClient().handler.post(new Runnable() {
					
			public void run() {
				reload();
			}
		});
	}
	
	/**
	 * 重新加载界面
	 */
	private void reload() {
		// Android children and wrapper children are both cleared before rebuilding, so old
		// wrappers do not stay in childViews. Errors are caught as well because loadChildViews
		// reports reflection failures as Error. loading stays true if the rebuild fails.
		try {
			removeAllViews();
			if(childViews!=null) {
				childViews.clear();
			}
			loadChildViews();
			loading = false;
		} 
		catch (Error e) {
			Log.e("View", "reload", e);
		}
		catch (Exception e) {
			Log.e("View", "reload", e);
		}
	}
	
	/**
	 * 加载子控件
	 */
	public void loadChildViews() {
		JSONArray elements = JSONUtils.getJSONArray(elementDefinition, "elements");
		// A missing "elements" array yields zero iterations.
		for(int i=0; i<(elements==null ? 0 : elements.length()); i++) {
			JSONObject childViewDefinition = JSONUtils.getJSONObject(elements, i);
			// The type becomes a class name: "pageElement" is replaced by "pageView", dots are
			// removed, and the first letter is upper-cased. Example: "foo.bar" becomes "Foobar",
			// which is looked up as com.ralnoza.androidclient.view.Foobar.
			String elementType = JSONUtils.getString(childViewDefinition, "type").replace("pageElement", "pageView").replaceAll("\\.", "");
			String className = View.class.getPackage().getName() + "." + elementType.substring(0, 1).toUpperCase()  + elementType.substring(1);
			View childView;
			try {
				@SuppressWarnings("unchecked")
				Class<View> viewClass = (Class<View>)Class.forName(className);
				Constructor<?> constructor = viewClass.getConstructor(new Class<?>[] {Activity.class, JSONObject.class, View.class});
				childView = (View)constructor.newInstance(activity, childViewDefinition, this);
			}
			catch (Exception e) {
				// Any lookup or construction failure becomes an Error that ends the loop. Children
				// built before it stay attached.
				throw new Error(e);
			}
			// The child registers itself into this.childViews and mounts its ViewGroup during
			// init.
			childView.init();
		}
	}
	
	/**
	 * 读取样式表
	 */
	protected void retrieveStyleSheet() {
		styleSheet = ServiceFactory.getStyleService().getStyleSheet(this);
	}
	
	/**
	 * 创建控件
	 * @return
	 */
	protected ViewGroup createView() {
		// The layout delegates measuring, layout, touch and attach events back to this wrapper.
		return new WrapLayout(getActivity(), styleSheet) {
			
			protected Size doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				Size size;
				// A gone view, or one under a gone ancestor, measures 0x0. Otherwise a non-null
				// size from the listener chain wins over the style-sheet calculation.
				if(isGone()) {
					size = new Size(0, 0);
				}
				else {
					size = viewEventListener==null ? null : viewEventListener.onMeasure(widthMeasureSpec, heightMeasureSpec);
					if(size==null) {
						size = View.this.doMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				}
				return size;
			}

			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				// Exceptions and Errors are logged here, so one bad element does not abort the
				// whole layout pass.
				if(isGone()) return;
				try {
					doLayout(changed, l, t, r, b);
				} catch (Exception e) {
					Log.e("View", "onLayout", e);
				}
				catch (Error e) {
					Log.e("View", "onLayout", e);
				}
			}
			
			/**
			 * 处理触摸事件
			 */
			public boolean onTouchEvent(MotionEvent event) {
				boolean result;
				// Only a press-down on a visible view that has a touch listener is handled here.
				// The activity gets a wrapper listener that also turns the pressed look on at
				// start and off at end. Every other event goes to the superclass.
				if(touchEventListener!=null && event.getAction()==MotionEvent.ACTION_DOWN && isVisible()) { //自己处理
					// This local variable shadows the field of the same name; it holds the wrapper
					// the activity returns.
					Activity.TouchEventListener touchEventListener = getActivity().addTouchEventListener(true, event, new Activity.TouchEventListener(View.this.touchEventListener) {	
						
						public boolean onTouchStart(MotionEvent event) throws Exception {
							View.this.setPressed(true);
							return super.onTouchStart(event);
						}
						
						public void onTouchEnd(MotionEvent event) throws Exception {
							super.onTouchEnd(event);
							View.this.setPressed(false);
							if(getParent()!=null) {
								getParent().requestDisallowInterceptTouchEvent(false);
							}
						}
					});
					try {
						result = touchEventListener.onTouchStart(event);
						// Once the listener accepts the touch, the parent is asked not to steal
						// the gesture; onTouchEnd lifts that request.
						if(result && getParent()!=null) {
							getParent().requestDisallowInterceptTouchEvent(true);
						}
					} catch (Exception e) {
						Log.e("View", "onTouch", e);
						return false;
					}
				}
				else { //让父控件处理
					result = super.onTouchEvent(event);
				}
				return result;
			}
			
			protected void onDetachedFromWindow() {
				super.onDetachedFromWindow();
				// isGone and isVisible read this flag, so a detached view measures as 0x0 and
				// skips layout.
				detachedFromWindow = true;
				try {
					if(viewEventListener!=null) {
						viewEventListener.onDetachedFromWindow();
					}
				} catch (Exception e) {
					Log.e("View", "onDetachedFromWindow", e);
				}
			}
			
			protected void onAttachedToWindow() {
				super.onAttachedToWindow();
				detachedFromWindow = false;
			}
			
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
			}

			//不向子控件分发选中和活动状态
			public void dispatchSetSelected(boolean selected) {
				
			}

			// Children keep their own selected and activated states; setState spreads them
			// explicitly instead.
			public void dispatchSetActivated(boolean activated) {
				
			}
		};
	}
	
	/**
	 * 设置触摸状态
	 * @param pressed
	 */
	public void setPressed(boolean pressed) {
		// Pressed is shown through the hovered state. cancelState is !pressed, and the inner
		// setState applies !cancelState, so setPressed(true) ends in setHovered(true).
		setState(android.R.attr.state_hovered, !pressed);
	}	
	
	/**
	 * 设置选中状态
	 * @param selected
	 */
	public void setSelected(boolean selected) {
		setState(android.R.attr.state_selected, !selected);
	}
	
	/**
	 * 设置活动状态
	 * @param activated
	 */
	public void setActivated(boolean activated) {
		setState(android.R.attr.state_activated, !activated);
	}
	
	/**
	 * 设置状态
	 * @param state
	 * @param cancelState
	 */
	private void setState(int state, boolean cancelState) {
		// Applies the state to the outer and inner views, then recurses into children.
		setState(view, state, cancelState);
		setState(innerView, state, cancelState);
		Iterator<View> iterator = childViews==null ? null : childViews.iterator();
		while(iterator!=null && iterator.hasNext()) {
			View childView = iterator.next();
			// A child with its own touch listener is skipped along with its whole subtree, so it
			// keeps its own pressed and selected look.
			if(childView.touchEventListener!=null) {
				continue;
			}
			childView.setState(state, cancelState);
		}
	}
	
	/**
	 * 设置状态
	 * @param view
	 * @param state
	 * @param cancelState
	 */
	private void setState(android.view.View view, int state, boolean cancelState) {
		// A null view is ignored, and so is any state id other than hovered, selected or
		// activated.
		if(view==null) return;
		if(state==android.R.attr.state_hovered) {
			view.setHovered(!cancelState);
		}
		else if(state==android.R.attr.state_selected) {
			view.setSelected(!cancelState);
		}
		else if(state==android.R.attr.state_activated) {
			view.setActivated(!cancelState);
		}
	}
	
	/**
	 * 计算大小
	 * @param widthMeasureSpec
	 * @param heightMeasureSpec
	 * @return
	 */
	protected Size doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's free space is computed only if width or height is a percentage.
		Size parentViewUnfixedSize = (styleSheet.getWidth().indexOf('%')==-1 && styleSheet.getHeight().indexOf('%')==-1) ? null : getParentViewUnfixedSize();
		//计算最终的宽度
	    int width = "auto".equals(styleSheet.getWidth()) ?
	    		((innerView==null ? 0 : innerView.getMeasuredWidth()) + styleSheet.getPaddingLeft() + styleSheet.getPaddingRight() + styleSheet.getBorderLeftWidth() + styleSheet.getBorderRightWidth()) :
	    			(styleSheet.getWidth().indexOf("px") != -1 ? Integer.parseInt(styleSheet.getWidth().replace("px", "")) :
	    				(styleSheet.getWidth().indexOf('%') == -1 ? DimensionUtils.dp2px(activity, Double.parseDouble(styleSheet.getWidth())) :
	    					Math.round(Float.parseFloat(styleSheet.getWidth().replace("%", "")) * parentViewUnfixedSize.getWidth() / 100 - (int)styleSheet.getMarginLeft() - (int)styleSheet.getMarginRight())));
		//计算最终的高度
		int height = "auto".equals(styleSheet.getHeight()) ?
				((innerView==null ? 0 : innerView.getMeasuredHeight()) + styleSheet.getPaddingTop() + styleSheet.getPaddingBottom() + styleSheet.getBorderTopWidth() + styleSheet.getBorderBottomWidth()) :
					(styleSheet.getHeight().indexOf("px")!=-1 ? Integer.parseInt(styleSheet.getHeight().replace("px", "")) :
						(styleSheet.getHeight().indexOf(':')!=-1 ? (int)(Double.parseDouble(styleSheet.getHeight().split(":")[0]) * width / Double.parseDouble(styleSheet.getHeight().split(":")[1])) :
							(styleSheet.getHeight().indexOf('%')==-1 ? DimensionUtils.dp2px(activity, Double.parseDouble(styleSheet.getHeight())) :
								Math.round(Float.parseFloat(styleSheet.getHeight().replace("%", "")) * parentViewUnfixedSize.getHeight() / 100 - (int)styleSheet.getMarginTop() - (int)styleSheet.getMarginBottom()))));
		return new Size(width, height);
	}
	
	/**
	 * 计算父控件没有固定的尺寸
	 * @return
	 */
	protected Size getParentViewUnfixedSize() {
		// Walks up from this view, adding each ancestor's padding and borders to a running total.
		// On each axis, the first ancestor that is the root or has a non-"auto" size supplies its
		// measured size minus that total. Example: parent width 400 with 10 padding on each side,
		// wrap "no", and one fixed 100-wide sibling gives 400 - 100 - 20 = 280. An axis stays -1
		// if this view is the root.
		int width = -1;
		int height = -1;
		int widthFixedTotal = 0, heightFixedTotal = 0;
		View parentView = this;
		// The position of this view, not of each ancestor, decides whether siblings' space is
		// subtracted at every level.
		boolean isAbsolutePosition = "absolute".equals(styleSheet.getPosition());
		while(parentView!=null && (width==-1 || height==-1)) {
			if(parentView!=this) {
				widthFixedTotal += parentView.styleSheet.getPaddingLeft() + parentView.styleSheet.getPaddingRight() + parentView.styleSheet.getBorderLeftWidth() + parentView.styleSheet.getBorderRightWidth();
				heightFixedTotal += parentView.styleSheet.getPaddingTop() + parentView.styleSheet.getPaddingBottom() + parentView.styleSheet.getBorderTopWidth() + parentView.styleSheet.getBorderBottomWidth();
				if(width==-1 && (parentView.getParentView()==null || !"auto".equals(parentView.styleSheet.getWidth()))) {
					width = parentView.view.getMeasuredWidth() - widthFixedTotal;
				}
				if(height==-1 && (parentView.getParentView()==null || !"auto".equals(parentView.styleSheet.getHeight()))) {
					height = parentView.view.getMeasuredHeight() - heightFixedTotal;
				}
			}
			if(parentView.getParentView()!=null) {
				String wrap = parentView.getParentView().getWrap(); //父控件是否自动换行
				// Siblings only take space on the axis their parent lays them out along: a row for
				// "no", a column for "always".
				if(!isAbsolutePosition && ("no".equals(wrap) || "always".equals(wrap))) {
					Size fixedSizeTotal = parentView.fixedSizeTotal(); //控件同一行(列)子控件总大小(固定长度)
					if("no".equals(wrap)) { //不自动换行, 横向
						widthFixedTotal += fixedSizeTotal.getWidth();
					}
					else if("always".equals(wrap)) { //必须换行, 纵向
						heightFixedTotal += fixedSizeTotal.getHeight();
					}
				}
			}
			parentView = parentView.getParentView();
		}
		return new Size(width, height);
	}
	
	/**
	 * 布局界面元素
	 * @param changed
	 * @param l
	 * @param t
	 * @param r
	 * @param b
	 */
	protected void doLayout(boolean changed, int l, int t, int r, int b) {
		//布局控件
		int width = (r-l);
		// l, t, r and b are relative to the parent, so width and height are this view's own size.
		int height = (b-t);
		float offset; //偏移量
		//layout内容控件
		if(innerView!=null) { 
			int innerViewLeft = styleSheet.getPaddingLeft() + styleSheet.getBorderLeftWidth();
			int innerViewRight = styleSheet.getPaddingRight() + styleSheet.getBorderRightWidth();
			int innerViewTop = styleSheet.getPaddingTop() + styleSheet.getBorderTopWidth();
			int innerViewBottom = styleSheet.getPaddingBottom() + styleSheet.getBorderBottomWidth();
			//横向位置
			if("left".equals(styleSheet.getHorizontalAlign())) { //居左, 不调整
				offset = 0;
			}
			else { //居中或居右
				offset = width - innerView.getMeasuredWidth() - innerViewLeft - innerViewRight; //剩余空间
				if("center".equals(styleSheet.getHorizontalAlign())) {
					offset = offset * 0.5f;
				}
			}
			innerViewLeft += Math.round(offset);
			//纵向位置
			if("top".equals(styleSheet.getVerticalAlign())) { //居顶, 不调整
				offset = 0;
			}
			else { //居中或居底
				offset = height - innerView.getMeasuredHeight() - innerViewTop - innerViewBottom; //剩余空间
				if("middle".equals(styleSheet.getVerticalAlign())) {
					offset = offset * 0.5f;
				}
			}
			innerViewTop += Math.round(offset);
			innerView.layout(innerViewLeft, innerViewTop, innerViewLeft + innerView.getMeasuredWidth(), innerViewTop + innerView.getMeasuredHeight());
		}
		//layout绝对定位的子控件
		Iterator<View> iterator = getChildViews()==null ? null : getChildViews().iterator();
		while(iterator!=null && iterator.hasNext()) {
			View childView = iterator.next();
			if(!"absolute".equals(childView.styleSheet.getPosition())) continue;
			//调整横向位置
			int childViewLeft;
			// A margin equal to Double.MIN_VALUE counts as unset. A left margin wins over a right
			// one, and with neither the child is centered in the content box. Example: width 300,
			// child 100, padding 10 each side gives (300-100-20)/2 + 10 = 100.
			if(childView.styleSheet.getMarginLeft()!=Double.MIN_VALUE) { //居左
				childViewLeft = (int)childView.styleSheet.getMarginLeft() + styleSheet.getPaddingLeft() + styleSheet.getBorderLeftWidth();
			}
			else if(childView.styleSheet.getMarginRight()!=Double.MIN_VALUE) { //居右
				childViewLeft = width - childView.view.getMeasuredWidth() - (int)childView.styleSheet.getMarginRight() - styleSheet.getPaddingRight() - styleSheet.getBorderRightWidth();
			}
			else { //居中
				childViewLeft = Math.round((width - childView.view.getMeasuredWidth() - styleSheet.getPaddingLeft() - styleSheet.getPaddingRight() - styleSheet.getBorderLeftWidth() - styleSheet.getBorderRightWidth()) / 2) + styleSheet.getPaddingLeft() + styleSheet.getBorderLeftWidth();
			}
			//调整纵向位置
			int childViewTop;
			// Vertical placement mirrors the horizontal rules: top margin, then bottom margin,
			// then centered.
			if(childView.styleSheet.getMarginTop()!=Double.MIN_VALUE) { //居顶
				childViewTop = (int)childView.styleSheet.getMarginTop() + styleSheet.getPaddingTop() + styleSheet.getBorderTopWidth();
			}
			else if(childView.styleSheet.getMarginBottom()!=Double.MIN_VALUE) { //居底
				childViewTop = height - childView.view.getMeasuredHeight() - (int)childView.styleSheet.getMarginBottom() - styleSheet.getPaddingBottom() - styleSheet.getBorderBottomWidth();
			}
			else { //居中
				childViewTop = Math.round((height - childView.view.getMeasuredHeight() - styleSheet.getPaddingTop() - styleSheet.getPaddingBottom() - styleSheet.getBorderTopWidth() - styleSheet.getBorderBottomWidth()) / 2) + styleSheet.getPaddingTop() + styleSheet.getBorderTopWidth();
			}
			// Goes through layout() so a listener can take over the final placement.
			childView.layout(childViewLeft, childViewTop, childViewLeft + childView.view.getMeasuredWidth(), childViewTop + childView.view.getMeasuredHeight());
		}
	}
	
	/**
	 * 附加layout
	 * @param l
	 * @param t
	 * @param r
	 * @param b
	 */
	protected void layout(int l, int t, int r, int b) {	
		// A listener chain returning true means it placed the view itself, and the default layout
		// is skipped.
		if(viewEventListener==null || !viewEventListener.onLayout(l, t, r, b)) {
			getView().layout(l, t, r, b);
		}
	}
	
	/**
	 * 计算子控件占用的空间
	 * @return
	 */
	private Size fixedSizeTotal() {
		int width = 0, height = 0;
		// Called only when a parent exists, and this view is in the parent's list, so the list is
		// non-null.
		Iterator<View> iterator = getParentView().getChildViews().iterator();
		while(iterator.hasNext()) {
			View childView = iterator.next();
			// Skips this view, gone siblings and absolute siblings, since none of them take space
			// in the flow.
			if(childView.isGone() || childView==this || "absolute".equals(childView.styleSheet.getPosition())) continue;
			// Siblings sized by percentage are left out of that axis's total. Heights also count
			// each sibling's elevation.
			if(childView.styleSheet.getWidth().indexOf("%")==-1) {
				width += (childView.view.getMeasuredWidth() + childView.styleSheet.getMarginLeft() + childView.styleSheet.getMarginRight());
			}
			if(childView.styleSheet.getHeight().indexOf("%")==-1) {
				height += (childView.view.getMeasuredHeight() + childView.styleSheet.getMarginTop() + childView.styleSheet.getMarginBottom() + childView.styleSheet.getElevation());
			}
		}
		return new Size(width, height);
	}
	
	/**
	 * 查找父对象
	 * @param viewClass
	 * @param isSubClass 是否子类
	 * @return
	 */
	public View findParentView(Class<?> viewClass, boolean isSubClass) {
		// Returns null at the root. isSubClass chooses between an assignable-type match and an
		// exact class match.
		return parentView==null || (isSubClass ? viewClass.isAssignableFrom(parentView.getClass()) : parentView.getClass().equals(viewClass)) ? parentView : parentView.findParentView(viewClass, isSubClass);
	}
	
	/**
	 * 遍历子对象
	 * @param callback
	 */
	public void traversalChildView(TraversalViewCallback callback) {
		// Depth-first, parents before children. Returning true skips that child's subtree.
		Iterator<View> iterator = childViews==null ? null : childViews.iterator();
		while(iterator!=null && iterator.hasNext()) {
			View childView = iterator.next();
			try {
				if(!callback.processView(childView)) {
					childView.traversalChildView(callback);
				}
			} catch (Exception e) {
				// An exception is logged and skips that child's subtree, but its siblings are
				// still visited.
				Log.e("View", "traversalChildView", e);
			}
		}
	}
	
	/**
	 * 遍历父对象
	 * @param callback
	 */
	public void traversalParentView(TraversalViewCallback callback) {
		try {
			// The walk starts at the parent, not at this view, and stops at the first callback
			// that returns true or throws.
			if(parentView!=null && !callback.processView(parentView)) {
				parentView.traversalParentView(callback);
			}
		} catch (Exception e) {
			Log.e("View", "traversalChildView", e);
		}
	}
	
	/**
	 * 获取子页面
	 * @param subPageId
	 * @return
	 */
	protected JSONObject getSubPageBody(String subPageId) {
		// Finds the sub-page by "id" in the page instance's "pages" array, loads its full
		// definition, and returns the second entry of its "elements". Any failure is logged and
		// gives null.
		if(subPageId==null || subPageId.isEmpty()) return null;
		try {
			JSONObject pageDefinition = JSONUtils.findObjectByProperty(JSONUtils.getJSONArray(getActivity().getPage().getPageInstance(), "pages"), "id", subPageId);
			if(pageDefinition!=null) {
				pageDefinition = ServiceFactory.getPageService().loadPageDefinition(pageDefinition);
				return JSONUtils.getJSONArray(pageDefinition, "elements").getJSONObject(1);
			}
		} 
		catch (Exception e) {
			Log.e("View", "getSubPageBody", e);
		}
		return null;
	}
	
	/**
	 * 创建子页面
	 * @param subPageId
	 * @param width
	 * @param height
	 * @param scrollBar
	 * @return
	 */
	protected PageBody createSubPage(String subPageId, String width, String height, String scrollBar) {
		JSONObject pageBodyJson = getSubPageBody(subPageId);
		if(pageBodyJson!=null) {
			// With a null parent, init mounts the body nowhere; the caller must add
			// pageBody.getView() itself.
			PageBody pageBody = new PageBody(getActivity(), pageBodyJson, null, width, height, scrollBar);
			pageBody.init();
			return pageBody;
		}
		return null;
	}
		
	/**
	 * 是否隐藏
	 * @return
	 */
    public boolean isGone() {
    	// True if this view is detached or GONE, or if any ancestor is gone.
    	return detachedFromWindow || getView().getVisibility()==android.view.View.GONE || (getParentView()!=null && getParentView().isGone());
    }
	
    /**
     * 是否显示
     * @return
     */
    public boolean isVisible() {
    	// Needs VISIBLE all the way to the root, so an INVISIBLE view is neither gone nor visible.
    	return !detachedFromWindow && getView().getVisibility()==android.view.View.VISIBLE && (getParentView()==null || getParentView().isVisible());
    }
    
	/**
	 * 获取控件类型, 用于样式表
	 * @return
	 */
	public String getStyleClass() {
		// The listener chain can override the class; otherwise the definition's "type" is used.
		String styleClass = viewEventListener==null ? null : viewEventListener.onGetStyleClass();
		if(styleClass==null) {
			styleClass = JSONUtils.getString(elementDefinition, "type");
		}
		return styleClass;
	}
	
	/**
	 * 设置样式
	 */
	protected void applyStyle() {
		if(styleSheet.getElevation()>0) { //立体感
			PropertyUtils.setProperty(view, "elevation", float.class, styleSheet.getElevation());
		}
		// Style values "invisible" and "gone" map to the matching constants; anything else means
		// VISIBLE.
		setVisibility("invisible".equals(styleSheet.getVisibility()) ? android.view.View.INVISIBLE : ("gone".equals(styleSheet.getVisibility()) ? android.view.View.GONE : android.view.View.VISIBLE));
		// -1 for both sizes keeps the drawables' own intrinsic sizes.
		view.setBackground(getStateListDrawable(styleSheet, -1, -1));
	}
	
	/**
	 * 设置可见性
	 * @param visibility
	 */
	public void setVisibility(int visibility) {
		// The visibility is set only when it actually changes.
		if(view.getVisibility()!=visibility) {
			view.setVisibility(visibility);
		}
	}
	
	/**
	 * 设置所有子控件的可见性
	 * @param visibility
	 */
	public void setChildViewsVisibility(int visibility) {
		// Affects direct children only. It requires childViews to be non-null, which means at
		// least one child has been created.
		Iterator<View> iterator = getChildViews().iterator();
		while(iterator.hasNext()) {
			View childView = iterator.next();
			childView.setVisibility(visibility);
		}
	}
		
	/**
	 * 设置字体属性
	 */
	protected void applyFontStyle(android.widget.TextView textView) {
		//设置字体
		textView.setTypeface(Typeface.create(styleSheet.getFontFamily(),(styleSheet.isFontBold() ? Typeface.BOLD : 0) | (styleSheet.isFontItalic() ? Typeface.ITALIC : 0)));
		//设置字体大小
		if(styleSheet.getFontSize()>0) {
			// The size is in sp and applied only when positive; otherwise the TextView keeps its
			// default.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)styleSheet.getFontSize());
		}
		//设置行高
		if(styleSheet.getLineHeight()>0) {
			// A positive line height is used as the spacing multiplier, with no extra spacing
			// added.
			textView.setLineSpacing(0, (float)styleSheet.getLineHeight());
		}
		//设置各状态下的字体颜色
		int[][] states = new int[][] {
			new int[] {-android.R.attr.state_activated, android.R.attr.state_selected}, 
			new int[] {-android.R.attr.state_activated, android.R.attr.state_checked}, 
			new int[] {-android.R.attr.state_activated, android.R.attr.state_hovered}, 
			new int[] {-android.R.attr.state_activated, -android.R.attr.state_hovered}, 
			new int[] {android.R.attr.state_activated, android.R.attr.state_selected}, 
			new int[] {android.R.attr.state_activated, android.R.attr.state_checked}, 
			new int[] {android.R.attr.state_activated, android.R.attr.state_hovered}, 
			new int[] {android.R.attr.state_activated, -android.R.attr.state_hovered},
		};
		int selectedColor = styleSheet.getFontColor().get("selected");
		int activatedAndSelectedColor = styleSheet.getFontColor().get("activated_selected");
		int []colors = new int[] {
			selectedColor, 
			selectedColor, 
			styleSheet.getFontColor().get("pressed"), 
			styleSheet.getFontColor().get(null), 
			activatedAndSelectedColor, 
			activatedAndSelectedColor, 
			styleSheet.getFontColor().get("activated_pressed"), 
			styleSheet.getFontColor().get("activated_normal")
		};
		textView.setTextColor(new ColorStateList(states, colors));
	}
	
	/**
	 * 构建StateListDrawable
	 * @param styleSheet
	 * @param intrinsicWidth
	 * @param intrinsicHeight
	 * @return
	 */
	protected StateListDrawable getStateListDrawable(StyleSheet styleSheet, final int intrinsicWidth, final int intrinsicHeight) {
		// An intrinsic size is overridden only when it is positive.
		StateListDrawable stateListDrawable = new StateListDrawable() {
			
			public int getIntrinsicWidth() {
				return intrinsicWidth>0 ? intrinsicWidth : super.getIntrinsicWidth();
			}
			
			public int getIntrinsicHeight() {
				return intrinsicHeight>0 ? intrinsicHeight : super.getIntrinsicHeight();
			}
		};
		// The same drawable instance is shared by the selected and checked states. The rows follow
		// the same order as the font colors in applyFontStyle.
		Drawable drawable = getDrawable(styleSheet, "selected");
		stateListDrawable.addState(new int[] {-android.R.attr.state_activated, android.R.attr.state_selected}, drawable);
		stateListDrawable.addState(new int[] {-android.R.attr.state_activated, android.R.attr.state_checked}, drawable);
		stateListDrawable.addState(new int[] {-android.R.attr.state_activated, android.R.attr.state_hovered}, getDrawable(styleSheet, "pressed"));
		stateListDrawable.addState(new int[] {-android.R.attr.state_activated, -android.R.attr.state_hovered}, getDrawable(styleSheet, null));
		drawable = getDrawable(styleSheet, "activated_selected");
		stateListDrawable.addState(new int[] {android.R.attr.state_activated, android.R.attr.state_selected}, drawable);
		stateListDrawable.addState(new int[] {android.R.attr.state_activated, android.R.attr.state_checked}, drawable);
		stateListDrawable.addState(new int[] {android.R.attr.state_activated, android.R.attr.state_hovered}, getDrawable(styleSheet, "activated_pressed"));
		stateListDrawable.addState(new int[] {android.R.attr.state_activated, -android.R.attr.state_hovered}, getDrawable(styleSheet, "activated_normal"));
		return stateListDrawable;
	}
	
	/**
	 * 获取Drawable
	 * @param styleSheet
	 * @param status 按钮状态(selected, pressed)
	 * @return
	 */
	protected Drawable getDrawable(final StyleSheet styleSheet, final String status) {
		int roundRectRadius = styleSheet.getRoundRectRadius();
		Shape shape;
		// Any shape value other than "rect" and "oval" is built as a rounded rectangle. The radius
		// is repeated for the x and y of all four corners.
		if("rect".equals(styleSheet.getShape())) {
			shape = new RectShape();
		}
		else if("oval".equals(styleSheet.getShape())) {
			shape = new OvalShape();
		}
		else {
			float[] outerRadii = new float[] {roundRectRadius, roundRectRadius, roundRectRadius, roundRectRadius, roundRectRadius, roundRectRadius, roundRectRadius, roundRectRadius}; //外边框弧, 左上、右上、右下、左下
			shape = new RoundRectShape(outerRadii, null, null);
		}
		ShapeDrawable drawable = new ShapeDrawable(shape) {
			
			public void draw(Canvas canvas) {
				super.draw(canvas);
				try {
					// The shape's own paint is transparent, so everything visible comes from this
					// custom draw call.
					View.this.draw(this, canvas, styleSheet, status);
				} catch (Exception e) {
					Log.e("View", "getDrawable", e);
				} 
				catch (Error e) {
					Log.e("View", "getDrawable", e);
				}
			}
		};
		drawable.getPaint().setColor(Color.TRANSPARENT);
		drawable.getPaint().setStyle(Paint.Style.FILL);
		return drawable;
	}
	
	/**
	 * 绘制按钮
	 * @param drawable
	 * @param canvas
	 * @param styleSheet
	 * @param status
	 * @throws Exception 
	 */
	protected void draw(final ShapeDrawable drawable, final Canvas canvas, StyleSheet styleSheet, final String status) throws Exception {
		Shape shape = drawable.getShape();
		// Draws over the shape's full size, starting at 0,0.
		draw(drawable, canvas, 0, 0, shape.getWidth(), shape.getHeight(), styleSheet, status);
	}
	
	/**
	 * 绘制按钮
	 * @param drawable
	 * @param canvas
	 * @param left 按钮在画布中的位置
	 * @param top
	 * @param width
	 * @param height
	 * @param styleSheet
	 * @param status
	 */
	protected void draw(final ShapeDrawable drawable, final Canvas canvas, final float left, final float top, float width, float height, final StyleSheet styleSheet, final String status) {
		// A zero or negative size draws nothing, not even the background image.
		if(width<=0 || height<=0) return;
		//绘制背景
		if("rect".equals(styleSheet.getShape())) { //矩形
			CanvasUtils.drawRect(canvas, 
					left,
					top,
					width,
					height, 
					styleSheet.getBorderLeftWidth(), //左边框宽度
					styleSheet.getBorderTopWidth(), //上边框宽度
					styleSheet.getBorderRightWidth(), //右边框宽度
					styleSheet.getBorderBottomWidth(), //底边框宽度
					styleSheet.getBorderLeftColor(status),
					styleSheet.getBorderTopColor(status),
					styleSheet.getBorderRightColor(status),
					styleSheet.getBorderBottomColor(status),
					styleSheet.getBackgroundColor(status));
		}
		else if("oval".equals(styleSheet.getShape())) { //圆形
			CanvasUtils.drawOval(canvas, 
					left, 
					top, 
					width, 
					height, 
					styleSheet.getBorderLeftWidth(), 
					styleSheet.getBorderLeftColor(status), 
					styleSheet.getBackgroundColor(status));
		}
		else if("roundRect".equals(styleSheet.getShape())) { //圆角矩形
			// Only the exact value "roundRect" paints a rounded background. Other unknown shapes
			// paint only the background image.
			CanvasUtils.drawRoundRect(canvas, 
					left, 
					top, 
					width, 
					height, 
					styleSheet.getRoundRectRadius(), 
					styleSheet.getBorderLeftWidth(), 
					styleSheet.getBorderLeftColor(status), 
					styleSheet.getBackgroundColor(status));
		}
		//绘制图片背景
		String backgroundImage = styleSheet.getBackgroundImage(status);
		if(backgroundImage==null) return;
		// A one-slot array lets the callback read and clear the thread that started this draw.
		final Thread[] thread = new Thread[] {Thread.currentThread()};
		ServiceFactory.getDataService().openRequest(backgroundImage, false, true, false, true, 0, 0, new DataService.DataServiceCallback() {

			public boolean onFailed(HttpUtils.HttpResponse httpResponse, String exceptionInfo) throws Exception {
				// A 404 is reported as handled without calling the default failure handling.
				if(httpResponse!=null && httpResponse.getStatusCode()==404) return true;
				return super.onFailed(httpResponse, exceptionInfo);
			}

			public void onFileDownloaded(final AssetFile assetFile, boolean cachedFile) throws Exception {
				// After one direct draw, later deliveries to this callback are ignored.
				if(thread[0]==null) return;
				// If the file arrives on another thread, this canvas can no longer be used. The
				// drawable is invalidated on the handler instead, so a later draw runs again.
				if(Thread.currentThread()!=thread[0]) {
					getAndroidClient().handler.post(new Runnable() {
						
						public void run() {
							drawable.invalidateSelf();
						}
					});
					return;
				}
				// The file arrived on the drawing thread, so it is drawn right away, and only
				// once.
				thread[0] = null;
				try {
					Bitmap bitmap = BitmapUtils.readBitmap(assetFile);
					CanvasUtils.drawImage(canvas, 
							new Rect((int)left, (int)top, (int)(left + width), (int)(top + height)), 
							getAndroidClient().density, 
							bitmap, 
							styleSheet.getBackgroundRepeat(status), 
							styleSheet.getBackgroundStretch(status), 
							styleSheet.getBackgroundXPosition(status),
							styleSheet.getBackgroundYPosition(status));
					// The bitmap is read again on every draw and freed after use.
					bitmap.recycle();
				} 
				catch(Error e) {
					Log.e("View", "drawImage", e);
				}
				catch(Exception e) {
					Log.e("View", "drawImage", e);
				}
			}
		});
	}
	
	/**
	 * @return androidClient
	 */
	public AndroidClient getAndroidClient() {
		// The activity's Application object is expected to be an AndroidClient.
		return (AndroidClient)getActivity().getApplication();
	}
	
	/**
	 * @return view
	 */
	public ViewGroup getView() {
		// Null until init has run createView.
		return view;
	}

	/**
	 * @return styleSheet
	 */
	public StyleSheet getStyleSheet() {
		return styleSheet;
	}
	
	/**
	 * @param styleSheet要设置的 styleSheet
	 */
	public void setStyleSheet(StyleSheet styleSheet) {
		this.styleSheet = styleSheet;
	}

	/**
	 * @return childViews
	 */
	public List<View> getChildViews() {
		// May be null if no child has been created.
		return childViews;
	}

	/**
	 * @return parentView
	 */
	public View getParentView() {
		return parentView;
	}

	/**
	 * @return elementDefinition
	 */
	public JSONObject getElementDefinition() {
		return elementDefinition;
	}

	/**
	 * @param elementDefinition要设置的 elementDefinition
	 */
	public void setElementDefinition(JSONObject elementDefinition) {
		this.elementDefinition = elementDefinition;
	}

	/**
	 * @return activity
	 */
	public Activity getActivity() {
		return activity;
	}

	/**
	 * @return innerView
	 */
	public android.view.View getInnerView() {
		return innerView;
	}

	/**
	 * @param innerView要设置的 innerView
	 */
	public void setInnerView(android.view.View innerView) {
		// Must be set before init's createView step for it to be mounted and measured.
		this.innerView = innerView;
	}

	/**
	 * @return wrap
	 */
	public String getWrap() {
		return wrap;
	}

	/**
	 * @param wrap要设置的 wrap
	 */
	public void setWrap(String wrap) {
		this.wrap = wrap;
	}

	/**
	 * @return touchEventListener
	 */
	public Activity.TouchEventListener getTouchEventListener() {
		return touchEventListener;
	}

	/**
	 * @param touchEventListener要设置的 touchEventListener
	 */
	public void setTouchEventListener(Activity.TouchEventListener touchEventListener) {
		this.touchEventListener = touchEventListener;
	}

	/**
	 * @param viewEventListener要设置的 viewEventListener
	 */
	public void setViewEventListener(ViewEventListener viewEventListener) {
		// A listener set before init is also asked to reset the style sheet during init.
		this.viewEventListener = viewEventListener;
	}
	
	/**
	 * @return viewEventListener
	 */
	public ViewEventListener getViewEventListener() {
		return viewEventListener;
	}
	
	/**
	 * @return loading
	 */
	public boolean isLoading() {
		return loading;
	}
	
	/**
	 * In traversalParentView, returning true stops the climb at that ancestor.
	 */
	public interface TraversalViewCallback {

		/**
		 * 处理View
		 * @param view
		 * @return true:终止遍历子对象, false:继续遍历子对象
		 * @throws Exception
		 */
		public boolean processView(View view) throws Exception;
	}
	
	/**
	 * Every hook forwards to parentListener if there is one, so listeners can wrap one another.
	 * With no parent, null or false means not handled, and the caller falls back to its default
	 * behavior.
	 */
	public static class ViewEventListener {
		private ViewEventListener parentListener;
		
		public ViewEventListener() {
		}
		
		public ViewEventListener(ViewEventListener parentListener) {
			this.parentListener = parentListener;
		}
		
		//设置样式表
		public void onResetStyleSheet(StyleSheet styleSheet) throws Exception {
			if(parentListener!=null) {
				parentListener.onResetStyleSheet(styleSheet);
			}
		}
		
		public String onGetStyleClass() {
			return parentListener==null ? null : parentListener.onGetStyleClass();
		}
		
		public Size onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			return parentListener==null ? null : parentListener.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
		public boolean onLayout(int l, int t, int r, int b) {
			// false lets View.layout place the view itself.
			return parentListener==null ? false : parentListener.onLayout(l, t, r, b);
		}
		
		public StyleSheet onGetChildViewStyleSheet(View childView) throws Exception {
			return parentListener==null ? null : parentListener.onGetChildViewStyleSheet(childView);
		}
		
		public void onInitChildView(View childView) throws Exception {
			if(parentListener!=null) {
				parentListener.onInitChildView(childView);
			}
		}
		
		public void onChildViewCreated(View childView) throws Exception {
			if(parentListener!=null) {
				parentListener.onChildViewCreated(childView);
			}
		}
		
		/**
		 * 已分离
		 */
		public void onDetachedFromWindow() throws Exception {
			if(parentListener!=null) {
				parentListener.onDetachedFromWindow();
			}
		}
	}
}

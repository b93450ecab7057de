/*
 * Puts the support-library pager into the client's View tree. Pages register through
 * addFragmentView; createView builds the pager, loads the children, wraps each registered view in
 * a Fragment for a FragmentPagerAdapter, and relays scrolls and selections both to the pages and
 * to a TabStripBar when that is the parent's first child. Vertical mode reuses the horizontal
 * pager: it swaps touch coordinates before the pager sees them, and a page transformer moves pages
 * along Y instead of X.
 */
package com.ralnoza.androidclient.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.util.BeanUtils;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.EdgeEffectUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 分页组件。
 */
public class ViewPager extends View {
	
	protected boolean verticalScroll = false; //是否上下分页,默认为左右分页，true时为上下分页
	/**
	 * Converted with dp2px and set by reflection on the pager's private mMinimumVelocity; a
	 * negative value keeps the library's own value.
	 */
	protected int minimumVelocity = -1; //分页切换的最小速度,单位为DP,小于0时使用系统值
	protected int flingDistance = -1; //分页切换的最小距离,单位为DP,小于0时使用系统值
	private android.support.v4.view.ViewPager viewPager; //分页控件
	/**
	 * Registration order is page order, so an index here is also the adapter position and the tab
	 * index.
	 */
	private List<View> fragmentViews = new ArrayList<>(); //分页

	public ViewPager(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}
	
	/**
	 * A view registered after createView has sized the fragment array gets no page.
	 */
	public void addFragmentView(View fragmentView) {
		fragmentViews.add(fragmentView);
	}
	
	public boolean isCurrentView(View view) {
		return fragmentViews.get(viewPager.getCurrentItem())==view;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#createView()
	 */
	@Override
	protected ViewGroup createView() {
		viewPager = new android.support.v4.view.ViewPager(getActivity()) {

			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// The size from the base doMeasure is passed on as EXACTLY specs, so the pager
				// takes that size whatever its parent offers.
				Size size = doMeasure(widthMeasureSpec, heightMeasureSpec);
				super.onMeasure(MeasureSpec.makeMeasureSpec(size.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size.getHeight(), MeasureSpec.EXACTLY));
			}
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				if(!verticalScroll) {
					return super.onInterceptTouchEvent(ev);
				}
				// swapXY edits the event in place, so the second call restores it. On a 400x800
				// pager, a touch at (100,400) becomes (200,200) for the check and then (100,400)
				// again.
				boolean returnValue = super.onInterceptTouchEvent(swapXY(ev, this));
				swapXY(ev, this); //恢复原坐标
				return returnValue;
			}
			public boolean onTouchEvent(MotionEvent ev) {
				if(verticalScroll) {
					ev = swapXY(ev, this);
				}
				return super.onTouchEvent(ev);
			}
		};
		//修改分页切换速度
		if(minimumVelocity>=0) {
			BeanUtils.setDeclaredFieldValue(android.support.v4.view.ViewPager.class, viewPager, "mMinimumVelocity", DimensionUtils.dp2px(getActivity(), minimumVelocity));
		}
		if(flingDistance>=0) {
			BeanUtils.setDeclaredFieldValue(android.support.v4.view.ViewPager.class, viewPager, "mFlingDistance", DimensionUtils.dp2px(getActivity(), flingDistance));
		}
		// FragmentPagerAdapter needs its container to have a view id; it uses the id to tag the
		// fragments it adds, so each pager takes an id of its own.
		viewPager.setId(android.view.View.generateViewId());
		// fragmentViews is read right after this call to size the fragment array, so every page
		// must be registered by the time it returns.
		loadChildViews();
		
		//创建Fragment
		Fragment[] fragments = new Fragment[fragmentViews.size()];
		for(int i=0; i<fragments.length; i++) {
			final int index = i;
			// Each fragment keeps its index and hands over the child's existing native view
			// instead of inflating a layout.
			fragments[i] = new Fragment() {
				public android.view.View onCreateView(LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
					return fragmentViews.get(index).getView();
				}
			};
		}
		viewPager.setAdapter(new FragmentPagerAdapter(getActivity().getSupportFragmentManager()) {
			public int getCount() {
				return fragments.length;
			}
			public Fragment getItem(int position) {
				return fragments[position];
			}
		});
		viewPager.addOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				View tabStripBar = getParentView().getChildViews().get(0);
				// When position is the current item, the drag goes forward and an offset above 0.2
				// targets position+1. Otherwise the drag goes back and the target stays at
				// position until the offset reaches 0.8. For example, current 2, position 2 and
				// offset 0.3 give 3, while current 3, position 2 and offset 0.7 give 2.
				int nextPosition = position + (position==viewPager.getCurrentItem() ? (positionOffset>0.2 ? 1 : 0) : (positionOffset<0.8 ? 0 : 1));
				if(tabStripBar instanceof TabStripBar) {
					((TabStripBar)tabStripBar).onTabScrolled(nextPosition);
				}
				//调用分页显示事件
				ViewPagerFlagment viewPagerFlagment = (ViewPagerFlagment)fragmentViews.get(nextPosition);
				// Every page must be a ViewPagerFlagment, or this cast throws.
				viewPagerFlagment.onPageScrolled();
			}
			public void onPageSelected(int position) {
				//调用分页选中事件
				ViewPagerFlagment viewPagerFlagment = (ViewPagerFlagment)fragmentViews.get(position);
				viewPagerFlagment.onPageSelected();
				View tabStripBar = getParentView().getChildViews().get(0);
				if(tabStripBar instanceof TabStripBar) {
					((TabStripBar)tabStripBar).onTabSelected(position);
				}
			}
			public void onPageScrollStateChanged(int state) {
			}
      	});
		if(!verticalScroll) { //左右分页
			//修改过卷效果颜色
			EdgeEffectUtils.changeEdgeGlowColor(viewPager, getStyleSheet().getEdgeGlowColor());
		}
		else { //上下分页
			//上下分页特效
			viewPager.setPageTransformer(true, new android.support.v4.view.ViewPager.PageTransformer() {
				public void transformPage(android.view.View view, float position) {
					if (position < -1)
						view.setAlpha(0);
					else if (position <= 1) {
						view.setAlpha(1);
						// The X shift cancels the pager's own sideways slide, and the Y shift
						// moves the page by its height instead. At position 0.5, a 400x800 page
						// gets X -200 and Y 400.
						view.setTranslationX(view.getWidth() * -position);
						float yPosition = position * view.getHeight();
						view.setTranslationY(yPosition);
					}
					else
						view.setAlpha(0);
				}
			});
		}
		return viewPager;
	}
	
	/**
	 * 交换触摸事件的横纵坐标,用于上下分页
	 */
	private MotionEvent swapXY(MotionEvent ev, final android.support.v4.view.ViewPager viewGroup) {
		float width = viewGroup.getWidth();
		float height = viewGroup.getHeight();
		// Values are scaled across the axes rather than just exchanged, so coordinates stay inside
		// the view when width and height differ.
		float newX = (ev.getY() / height) * width;
		float newY = (ev.getX() / width) * height;
		ev.setLocation(newX, newY);
		return ev;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#selfCreateChildViews()
	 */
	@Override
	protected boolean selfCreateChildViews() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	@Override
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		// This is set after the base style sheet is read, so the pager always fills its parent
		// whatever the definition says.
		getStyleSheet().setWidth("100%");
		getStyleSheet().setHeight("100%");
	}

	/**
	 * @return verticalScroll
	 */
	public boolean isVerticalScroll() {
		return verticalScroll;
	}
}

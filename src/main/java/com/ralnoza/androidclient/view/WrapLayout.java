/*
 * Measures a style-driven container by taking its own size from the subclass's doMeasure, then
 * re-measuring each child against that size. An axis wraps to content when there is no style sheet
 * or its style value is "auto". When a child's size changes on a wrapping axis, the loop measures
 * the whole view again. Child specs subtract padding plus border taken from the style sheet. A
 * child counts as percent-sized only if it is a WrapLayout whose style width or height contains
 * "%".
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import com.ralnoza.androidclient.model.StyleSheet;

//围绕内容的布局器
public abstract class WrapLayout extends ViewGroup {
	/**
	 * May be null. It is also read from child instances by a parent WrapLayout when that parent
	 * classifies its children.
	 */
	private StyleSheet styleSheet;
	
	/**
	 * 构造器
	 * @param context
	 * @param styleSheet
	 */
	public WrapLayout(Context context, StyleSheet styleSheet) {
		super(context);
		this.styleSheet = styleSheet;
	}
	
	/* (non-Jsdoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			// A null style sheet makes both axes wrap to content.
			boolean widthWrap = (styleSheet==null || "auto".equals(styleSheet.getWidth()));
			boolean heightWrap = (styleSheet==null || "auto".equals(styleSheet.getHeight()));
			// Outer loop: this view's size from doMeasure depends on its children, so any change
			// in a child's size on a wrapping axis forces the measurement to run again.
			boolean wrapChanged = true;
			while(wrapChanged) { //子视图包裹尺寸变化时,重新计算自身尺寸
				Size size = doMeasure(widthMeasureSpec, heightMeasureSpec);
				// doMeasure runs before the children are re-measured below, so on the first pass
				// it sees their earlier measurements.
				setMeasuredDimension(size.getWidth(), size.getHeight());
				wrapChanged = false;
				boolean relayout = true;
				// Allows at most two child passes per outer pass, and leaves early once a wrap
				// change will restart the outer loop anyway.
				for(int wrapTime = 0; relayout && !wrapChanged && wrapTime<2; wrapTime++) { //最多相互包裹2次
					relayout = false;
					boolean hasFixedWidthChild = false;
					boolean hasWrapWidthChild = false;
					boolean hasFixedHeightChild = false;
					boolean hasWrapHeightChild = false;
					for(int i=0; i<getChildCount(); i++) {
						View child = getChildAt(i);
						int oldChildWidth = widthWrap ? child.getMeasuredWidth() : -1;
						int oldChildHeight = heightWrap ? child.getMeasuredHeight() : -1;
						ViewGroup.LayoutParams lp = child.getLayoutParams();
						int hPadding = styleSheet==null ? 0 : (styleSheet.getPaddingLeft() + styleSheet.getPaddingRight() + styleSheet.getBorderLeftWidth() + styleSheet.getBorderRightWidth());
						int vPadding = styleSheet==null ? 0 : (styleSheet.getPaddingTop() + styleSheet.getPaddingBottom() + styleSheet.getBorderTopWidth() + styleSheet.getBorderBottomWidth());
						int childWidthMeasureSpec, childHeightMeasureSpec;
						//计算子视图宽度
						if(styleSheet==null) {
							childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, 0, lp.width);
						}
						else if(lp.width==LayoutParams.MATCH_PARENT) {
							// The child gets exactly this view's width minus horizontal padding
							// and borders. For example, a width of 300 with padding 10+10 and
							// borders 1+1 gives 278.
							childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(size.getWidth() - hPadding, MeasureSpec.EXACTLY);
						}
						else {
							// When this view does not wrap and has a positive width, the child is
							// capped AT_MOST by that width instead of by the parent's spec.
							childWidthMeasureSpec = getChildMeasureSpec(widthWrap || size.getWidth()<=0 ? widthMeasureSpec : MeasureSpec.makeMeasureSpec(size.getWidth(), MeasureSpec.AT_MOST), hPadding, lp.width);
						}
						//计算子视图高度
						if(styleSheet==null) {
							childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec, 0, lp.height);
						}
						else if(lp.height==LayoutParams.MATCH_PARENT) {
							childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(size.getHeight() - vPadding, MeasureSpec.EXACTLY);
						}
						else {
							// Passing this view's own height as UNSPECIFIED means a wrap-content
							// child is not capped vertically.
							childHeightMeasureSpec = getChildMeasureSpec(heightWrap || size.getHeight()<=0 ? heightMeasureSpec : MeasureSpec.makeMeasureSpec(size.getHeight(), MeasureSpec.UNSPECIFIED), vPadding, lp.height);
						}
						//重新计算
						if(wrapTime>0) child.forceLayout(); //第二次计算时兄弟视图尺寸已变, 不用缓存的尺寸
						child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
						wrapChanged = wrapChanged || (widthWrap && oldChildWidth!=child.getMeasuredWidth()) || (heightWrap && oldChildHeight!=child.getMeasuredHeight());
						//检查子视图是否包裹内容
						StyleSheet childStyle = child instanceof WrapLayout ? ((WrapLayout)child).styleSheet : null;
						// A child with no style sheet, or without "%", counts as fixed on that
						// axis.
						boolean childFixedWidth = (childStyle==null || childStyle.getWidth()==null || childStyle.getWidth().indexOf("%")==-1);
						boolean childFixedHeight = (childStyle==null || childStyle.getHeight()==null || childStyle.getHeight().indexOf("%")==-1);
						hasFixedWidthChild = hasFixedWidthChild || childFixedWidth;
						hasWrapWidthChild = hasWrapWidthChild || !childFixedWidth;
						hasFixedHeightChild = hasFixedHeightChild || childFixedHeight;
						hasWrapHeightChild = hasWrapHeightChild || !childFixedHeight;
						relayout = relayout || (childFixedWidth && oldChildWidth!=child.getMeasuredWidth()) || (childFixedHeight && oldChildHeight!=child.getMeasuredHeight());
					}
					relayout = relayout && ((hasFixedWidthChild && hasWrapWidthChild) || (hasFixedHeightChild && hasWrapHeightChild)); //同时存在包裹内容和填充布局，因为包裹内容宽度的不确定，导致填充布局也需要重新计算
				}
			}
		}
		catch(Exception e) {
			// Exceptions and errors are logged and swallowed, so the last dimension passed to
			// setMeasuredDimension stays in effect.
			Log.e("View", "onMeasure", e);
		}
		catch(Error e) {
			Log.e("View", "onMeasure", e);
		}
	}
	
	/* (non-Jsdoc)
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
	
	/**
	 * 子类实现，用于确定视图大小
	 * @param widthMeasureSpec
	 * @param heightMeasureSpec
	 * @return
	 */
	protected abstract Size doMeasure(int widthMeasureSpec, int heightMeasureSpec);
	
}

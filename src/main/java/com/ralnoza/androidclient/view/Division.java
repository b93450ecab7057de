/*
 * Lays out child views in rows, like wrapped text, and reports the size of the content. doWrap
 * turns the children's measured sizes into a Wrap made of WrapRows of WrapCells.
 * retrieveWrapResult rebuilds that result when none exists or when its viewWidth differs from the
 * measured width. doMeasure rebuilds it when the width or height is "auto", and doLayout places
 * each cell from it. Cells copy whatever measured sizes the children hold at wrap time.
 */
package com.ralnoza.androidclient.view;

import android.util.Size;

import com.ralnoza.androidclient.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Division extends ScrollView {
	private Wrap wrapResult; //排版结果

	public Division(Activity activity, JSONObject elementDefinition, View fatherView) {
		super(activity, elementDefinition, fatherView);
	}
	
	protected int getContentWidth() {
		retrieveWrapResult();
		return wrapResult==null ? 0 : wrapResult.width;
	}
	
	protected int getContentHeight() {
		//计算排版结果
		retrieveWrapResult();
		return wrapResult==null ? 0 : wrapResult.height;
	}
	
	protected Size doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Size size = super.doMeasure(widthMeasureSpec, heightMeasureSpec);
		//自适应宽度和高度时，需要重新计算一次内容宽度和高度
		boolean autoWidth = "auto".equals(getStyleSheet().getWidth());
		boolean autoHeight = "auto".equals(getStyleSheet().getHeight());
		if(autoWidth || autoHeight) {
			// For auto width the limit passed is 0, so in "auto" wrap mode a cell goes on a new
			// row once the current row holds any width beyond padding and border, as long as the
			// total stays above 0.
			wrapResult = doWrap(autoWidth ? 0 : size.getWidth()); //要重新排版
		}
		// The wrap width and height already include padding and border, so they replace the
		// measured size directly.
		if(autoWidth) {
			size = new Size(wrapResult.width, size.getHeight());
		}
		if(autoHeight) {
			size = new Size(size.getWidth(), wrapResult.height);
		}
		return size;
	}
	
	protected void doLayout(boolean changed, int l, int t, int r, int b) { 
		// With a content body, r and b are reset to its measured size, so both super and the
		// alignment below use that box.
		if(contentBodyView!=null) {
			r = l + contentBodyView.getMeasuredWidth();
			b = t + contentBodyView.getMeasuredHeight();
		}
		super.doLayout(changed, l, t, r, b);
		
		//排版结果和子视图布局
		retrieveWrapResult();
		int width = r - l; //页面内的宽度
		int height = b - t; //页面内内的高度
		int y = getStyleSheet().getPaddingTop() + getStyleSheet().getBorderTopWidth(); 
		if("middle".equals(getStyleSheet().getVerticalAlign())) { //去除顶边框和下边框的高度，然后居中
			// The free space is split evenly, so a height of 300 with a wrap height of 200 starts
			// the rows 50 below the top padding and border.
			y += (height - wrapResult.height) / 2; 
		}
		else if("bottom".equals(getStyleSheet().getVerticalAlign())) { //去除顶边框和下边框的高度，然后居下
			y += height - wrapResult.height; 
		}
		for(Iterator<WrapRow> iteratorRow = wrapResult==null ? null : wrapResult.rows.iterator(); iteratorRow!=null && iteratorRow.hasNext();) {
			WrapRow wrapRow = iteratorRow.next();
			int x = getStyleSheet().getPaddingLeft() + getStyleSheet().getBorderLeftWidth(); 
			if("center".equals(getStyleSheet().getHorizontalAlign())) { //去除左右边框的宽度，然后居中
				x += (width - wrapRow.width) / 2; 
			}
			else if("right".equals(getStyleSheet().getHorizontalAlign())) { //去除左右边框的宽度，然后居右
				x += width - wrapRow.width; 
			}
			for(Iterator<WrapCell> iteratorCell = wrapRow.cells.iterator(); iteratorCell.hasNext();) {
				WrapCell wrapCell = iteratorCell.next();
				//调整单元格位置
				int left = x + (int)wrapCell.view.getStyleSheet().getMarginLeft();
				// A cell moves down within its row by its leftover height, which is the row height
				// minus the cell's height, vertical margins and elevation. It moves by none of it
				// for "top", all of it for "bottom" and half of it otherwise, rounded, so a cell
				// of 30 in a row of 50 with no margins moves down 10 in the middle case.
				int top = y + (int)wrapCell.view.getStyleSheet().getMarginTop() + Math.round(
						"top".equals(getStyleSheet().getLineVerticalAlign()) ? 0 :
						(wrapRow.height - wrapCell.height - (int)wrapCell.view.getStyleSheet().getMarginTop() - (int)wrapCell.view.getStyleSheet().getMarginBottom() - wrapCell.view.getStyleSheet().getElevation()) * (
								"bottom".equals(getStyleSheet().getLineVerticalAlign()) ? 1 : 0.5f));
				wrapCell.view.layout(left, top, left + wrapCell.width, top + wrapCell.height);
				// x moves on by the cell's outer width, margins included.
				x += wrapCell.width + wrapCell.view.getStyleSheet().getMarginLeft() + wrapCell.view.getStyleSheet().getMarginRight(); 
			}
			y += wrapRow.height; 
		}
	}
	
	//取得排版结果
	private void retrieveWrapResult() {
		//计算排版结果
		if(wrapResult==null || wrapResult.viewWidth!=getView().getMeasuredWidth()) {
			// Auto width wraps against a limit of 0, as in doMeasure.
			wrapResult = doWrap("auto".equals(getStyleSheet().getWidth()) ? 0 : getView().getMeasuredWidth());
		}
	}
	
	/**
	 * 排版
	 * @param viewWidth 排版视图固定宽度（外边框尺寸），自适应宽度时，固定宽度为0
	 */
	protected Wrap doWrap(int viewWidth) {
		// Row widths and the total both start at the horizontal padding plus border, so 10px
		// padding and a 1px border on each side, plus two 100px cells with 5px margins, give a
		// width of 242.
		int wrapWidth = getStyleSheet().getPaddingLeft() + getStyleSheet().getPaddingRight() + getStyleSheet().getBorderLeftWidth() + getStyleSheet().getBorderRightWidth(); //左右内边距和左右边框线的宽度
		Wrap wrap = new Wrap(wrapWidth, getStyleSheet().getPaddingTop() + getStyleSheet().getPaddingBottom() + getStyleSheet().getBorderTopWidth() + getStyleSheet().getBorderBottomWidth()); //初始化排版结果
		WrapRow wrapRow = null; //当前行
		for(Iterator<View> iterator = getChildViews()==null ? null : getChildViews().iterator(); iterator!=null && iterator.hasNext();) {
			View childView = iterator.next();
			if(childView.getView().getVisibility()==android.view.View.GONE || "absolute".equals(childView.getStyleSheet().getPosition())) continue; //不显示的元素，不需要排版，绝对定位的元素也不需要排版
			
			WrapCell cell = new WrapCell(childView, childView.getView().getMeasuredWidth(), childView.getView().getMeasuredHeight()); //新增单元格
			// A new row starts for the first cell. After that, once the current row has content
			// width, a new row starts always in "always" mode, and in "auto" mode only when the
			// cell's outer width would push the row past viewWidth; any other mode keeps a single
			// row.
			if(wrapRow==null || (wrapRow.width>wrapWidth && (
					"always".equals(getWrap()) || 
					("auto".equals(getWrap()) && (wrapRow.width + cell.width + cell.view.getStyleSheet().getMarginLeft() + cell.view.getStyleSheet().getMarginRight())>viewWidth)))) { //需要换行
				wrap.height += (wrapRow==null ? 0 : wrapRow.height); //加上之前行的高度
				wrapRow = new WrapRow(wrapWidth); //新增一行
				wrap.rows.add(wrapRow);
			}
			wrapRow.cells.add(cell);
			wrapRow.width += cell.width + cell.view.getStyleSheet().getMarginLeft() + cell.view.getStyleSheet().getMarginRight();
			// The row height is that of the tallest cell, counting its vertical margins and
			// elevation.
			wrapRow.height = Math.max(wrapRow.height, cell.height + (int)cell.view.getStyleSheet().getMarginTop() + (int)cell.view.getStyleSheet().getMarginBottom() + cell.view.getStyleSheet().getElevation());
			wrap.width = Math.max(wrap.width, wrapRow.width); 
		}
		wrap.height += (wrapRow==null ? 0 : wrapRow.height); //加上最后行的高度
		return wrap;
	}
	
	/**
	 * 排版行
	 * @see com.ralnoza.androidclient.view.Division.Wrap
	 */
	private class WrapRow {
		private int width; //行宽度，单位像素
		private int height = 0; //行高度，单位像素
		private List<WrapCell> cells = new ArrayList<WrapCell>(); //单元格列表
		
		public WrapRow(int wrapWidth) {
			width = wrapWidth; 
		}
	} 
	
	/**
	 * 排版单元格
	 * @see com.ralnoza.androidclient.view.Division.Wrap
	 */
	private class WrapCell {
		private View view;
		private int width;  //单元格宽度，单位像素
		private int height; //单元格高度，单位像素
		
		public WrapCell(View view, int width, int height) {
			this.view = view;
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * 排版结果
	 */
	protected class Wrap {
		private int viewWidth; //排版时的视图宽度，单位像素
		private int width; //排版结果的内容宽度，单位像素
		private int height; //排版结果的内容高度，单位像素
		private List<WrapRow> rows = new ArrayList<WrapRow>(); //行列表
		
		public Wrap(int wrapWidth, int wrapHeight) {
			// viewWidth starts as the padding-and-border width and nothing here changes it;
			// retrieveWrapResult compares it with the measured width.
			viewWidth = wrapWidth;
			width = wrapWidth;
			height = wrapHeight;
		}
	}
}

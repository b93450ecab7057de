/*
 * Thumb child of a Progress, styled from the parent's "progressThumb" child sheet. In rect mode it
 * keeps that sheet's size and moves itself in layout to match the parent's progress. In oval mode
 * it fills the parent and draws a marker rotated to the progress angle. For quantified oval
 * progress it uses the angle the sibling ProgressBar recorded for its last lit tick.
 */
package com.ralnoza.androidclient.view;

import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.CanvasUtils;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.StringUtils;

import org.json.JSONObject;

/**
 * 进度条标记
 */
public class ProgressThumb extends Division {
	
	/**
	 * Always the parent's "progressThumb" sheet; in rect mode it is also this view's own sheet.
	 */
	private StyleSheet thumbStyleSheet; //拖动的样式表

	public ProgressThumb(Activity activity, JSONObject viewDefinition,
			View parentView) {
		super(activity, viewDefinition, parentView);
	}
	
	/**
	 * @see com.ralnoza.androidclient.view.Division#retrieveStyleSheet()
	 */
	@Override
	protected void retrieveStyleSheet() {
		thumbStyleSheet = ServiceFactory.getStyleService().getChildStyleSheet(getParentView().getStyleSheet(), "progressThumb");
		if("oval".equals(getParentView().getStyleSheet().getShape())) {
			setStyleSheet(new StyleSheet());
			getStyleSheet().setWidth("100%");
			getStyleSheet().setHeight("100%");
		}
		else {
			// The same object, not a copy, so Progress.init's later width and height rewrites
			// apply to thumbStyleSheet too.
			setStyleSheet(thumbStyleSheet);
			getStyleSheet().setMarginLeft(0);
		}
		getStyleSheet().setPosition("absolute");
	}

	@Override
	protected void layout(int left, int top, int right, int bottom) {
		if("oval".equals(getParentView().getStyleSheet().getShape())) { //圆形
			super.layout(left, top, right, bottom);
		}
		else {
			Progress progress = (Progress)getParentView();
			// Slides across the parent's free width: a parent of 400, a thumb of 40 and progress
			// 25 give a left of 90, and the thumb's width is kept.
			int newLeft = Math.round((progress.getView().getWidth() - (right - left)) * progress.getProgress() / 100); //计算左右位置
			super.layout(newLeft, top, right - left + newLeft, bottom);
		}
	}

	@Override
	protected void draw(ShapeDrawable drawable, Canvas canvas, StyleSheet styleSheet, String backgroundImageType) throws Exception {
		if(!"oval".equals(getParentView().getStyleSheet().getShape())) { //不是圆形
			super.draw(drawable, canvas, styleSheet, backgroundImageType);
		}
		else {
			int width = DimensionUtils.dp2px(getActivity(), StringUtils.parseDouble(thumbStyleSheet.getWidth(), 0));
			int height = DimensionUtils.dp2px(getActivity(), StringUtils.parseDouble(thumbStyleSheet.getHeight(), 0));
			// A width or height of 0, including unparsable text, draws nothing.
			if(width<=0 || height<=0) { //进度标记无效
				return;
			}
			int saveCount = canvas.save();
			Shape shape = drawable.getShape(); //获取初始shape
			float cx = shape.getWidth() / 2f; //中心点
			float cy = shape.getHeight() / 2f; //中心点
			Progress progress = (Progress)getParentView();
			ProgressBar progressBar = (ProgressBar)progress.getChildViews().get(0);
			float rotate;
			// Snapping to the bar's last lit tick keeps the marker on a tick; the raw fraction of
			// a turn is used when that angle is unavailable.
			if("nonQuantifiable".equals(progress.getProgressType()) || progressBar.getProgressRotateDegrees()==-1) { //非定量，或专用进度条没有计算或计算无效
				rotate = 360f * progress.getProgress() / 100f;
			}
			else { //定量
				rotate = progressBar.getProgressRotateDegrees();
			}
			canvas.rotate(rotate, cx, cy); //旋转画布
			if(!"rect".equals(thumbStyleSheet.getShape())) {
				// A non-rect marker is centred horizontally at the top of the rotated canvas,
				// pushed down by its top margin.
				draw(drawable, canvas, cx-width/2f, (float)thumbStyleSheet.getMarginTop(), width, height, thumbStyleSheet, null);
			}
			else { //矩形，绘制进度标记
				//周长
				double perimeter = Math.PI * (cx + cy);
				//进度标记对应的角度
				float tickRotateDegrees = (float)(width * 360 / perimeter);
				CanvasUtils.drawArcLine(canvas, 0, 0, shape.getWidth(), shape.getHeight(), -90, tickRotateDegrees, height, 
						thumbStyleSheet.getBorderTopWidth(), thumbStyleSheet.getBorderTopColor(backgroundImageType),
						thumbStyleSheet.getBorderBottomWidth(), thumbStyleSheet.getBorderBottomColor(backgroundImageType),
						thumbStyleSheet.getBorderLeftWidth(), thumbStyleSheet.getBorderLeftColor(backgroundImageType),
						thumbStyleSheet.getBorderRightWidth(), thumbStyleSheet.getBorderRightColor(backgroundImageType),
						thumbStyleSheet.getBackgroundColor(backgroundImageType)
				);
			}
			canvas.restoreToCount(saveCount);
		}
	}
}

/*
 * Bar child of a Progress, which it finds at construction and reads each time it draws. Its tick
 * styles come from the parent's "progressTick", "mainProgressTick" and "secondaryProgressTick"
 * child sheets. The main and secondary sheets copy their geometry from the base tick sheet. The
 * tick width selects segmented ticks or a continuous fill, drawn along a line for rect or around a
 * ring for oval. For oval ticks it records the angle of the last main tick, which ProgressThumb
 * uses to place its marker.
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
 * 进度条
 */
public class ProgressBar extends Division {
	
	private Progress progress; //父进度条
	private StyleSheet tickStyleSheet; //刻度样式表
	private StyleSheet mainProgressTickStyleSheet; //主进度的刻度样式表
	private StyleSheet secondaryProgressTickStyleSheet; //辅助进度的刻度样式表
	/**
	 * Stays -1 until drawCircularTickProgress runs; ProgressThumb treats -1 as "not computed".
	 */
	private float progressRotateDegrees = -1; //进度条旋转到的角度

	public ProgressBar(Activity activity, JSONObject viewDefinition,
			View parentView) {
		super(activity, viewDefinition, parentView);
		// Looked up in the constructor because retrieveStyleSheet needs the parent's sheet.
		progress = (Progress)findParentView(Progress.class, false); //父进度条
	}

	/**
	 * @see com.ralnoza.androidclient.view.Division#retrieveStyleSheet()
	 */
	@Override
	protected void retrieveStyleSheet() {
		tickStyleSheet = ServiceFactory.getStyleService().getChildStyleSheet(progress.getStyleSheet(), "progressTick");
		mainProgressTickStyleSheet = ServiceFactory.getStyleService().getChildStyleSheet(progress.getStyleSheet(), "mainProgressTick");
		secondaryProgressTickStyleSheet = ServiceFactory.getStyleService().getChildStyleSheet(progress.getStyleSheet(), "secondaryProgressTick");
		// Main and secondary ticks share the base tick's shape, size and left margin, so only
		// their colours and borders differ.
		inheritTickStyles(mainProgressTickStyleSheet);
		inheritTickStyles(secondaryProgressTickStyleSheet);
		if("oval".equals(progress.getStyleSheet().getShape())) {
			// An oval bar gets an empty sheet that fills the parent, because all its drawing is
			// done by hand as arcs or rotated ticks.
			setStyleSheet(new StyleSheet());
			getStyleSheet().setWidth("100%");
			getStyleSheet().setHeight("100%");
		}
		else { //矩形
			// A clone, so the width and margin changes below don't alter tickStyleSheet, which
			// draw still uses for measurements.
			setStyleSheet(tickStyleSheet.cloneStyleSheet());
			getStyleSheet().setWidth("100%");
			getStyleSheet().setMarginLeft(0);
		}
		// Absolute positioning lets the bar and thumb overlap inside the parent.
		getStyleSheet().setPosition("absolute");
	}

	/**
	 * 继承刻度样式
	 * @param styleSheet
	 */
	protected void inheritTickStyles(StyleSheet styleSheet) {
		styleSheet.setShape(tickStyleSheet.getShape());
		styleSheet.setRoundRectRadius(tickStyleSheet.getRoundRectRadius());
		styleSheet.setWidth(tickStyleSheet.getWidth());
		styleSheet.setHeight(tickStyleSheet.getHeight());
		styleSheet.setMarginLeft(tickStyleSheet.getMarginLeft());
	}
	
	@Override
	protected void draw(ShapeDrawable drawable, final Canvas canvas, final StyleSheet styleSheet, String backgroundImageType) throws Exception {
		int saveCount = canvas.save();
		Shape shape = drawable.getShape(); //获取初始shape
		float mainProgress = progress.getProgress()/100; //主进度
		float secondaryProgress = progress.getSecondaryProgress()/100; //辅助进度
		// The tick's left plus right margin serves as the gap between neighbouring ticks.
		float weight = (float)(tickStyleSheet.getMarginLeft() + tickStyleSheet.getMarginRight());
		int tickHeight = (int)shape.getHeight();
		// A non-percentage height is parsed as dp, defaulting to 6dp; a percentage height uses the
		// full shape height.
		if(tickStyleSheet.getHeight().indexOf("%")==-1) {
			tickHeight = DimensionUtils.dp2px(getActivity(), StringUtils.parseDouble(tickStyleSheet.getHeight(), 6));
		}
		//刻度的宽度
		int tickWidth = 0;
		//宽度不是百分比
		if(tickStyleSheet.getWidth().indexOf("%")==-1) {
			tickWidth = DimensionUtils.dp2px(getActivity(), StringUtils.parseDouble(tickStyleSheet.getWidth(), 0));
		}
		else if(!"100%".equals(tickStyleSheet.getWidth())) {
			// For an oval, the length is the circumference of a circle whose diameter is the
			// average of width and height minus twice the tick thickness.
			double length = ("oval".equals(progress.getStyleSheet().getShape()) ? Math.PI*(shape.getWidth()/2 + shape.getHeight()/2 - tickHeight*2) : shape.getWidth());
			double rate = 100d / StringUtils.parseDouble(tickStyleSheet.getWidth().replace("%", ""), 100);
			tickWidth = (int)((length + ("oval".equals(progress.getStyleSheet().getShape()) ? 0 : weight)) / rate - weight);
		}
		if(tickWidth!=0) { //刻度方式的进度条
			if("oval".equals(progress.getStyleSheet().getShape())) { //圆形
				drawCircularTickProgress(drawable, canvas, shape.getWidth(), shape.getHeight(), tickWidth, tickHeight, weight, mainProgress, secondaryProgress);
			}
			else { //矩形
				drawHorizontalTickProgress(drawable, canvas, shape.getWidth(), shape.getHeight(), tickWidth, tickHeight, weight, mainProgress, secondaryProgress);
			}
		}
		else { //连续方式的进度条
			if("oval".equals(progress.getStyleSheet().getShape())) { //圆形
				// The base ring is drawn first, then secondary, then main on top; each sweep is
				// proportional, so main 0.25 covers 90 degrees.
				drawArcLine(canvas, shape.getWidth(), shape.getHeight(), -90, 360, tickHeight, tickStyleSheet); //底色
				drawArcLine(canvas, shape.getWidth(), shape.getHeight(), -90, 360 * secondaryProgress, tickHeight, secondaryProgressTickStyleSheet); //辅助进度
				drawArcLine(canvas, shape.getWidth(), shape.getHeight(), -90, 360 * mainProgress, tickHeight, mainProgressTickStyleSheet); //主进度
			}
			else { //矩形
				// super.draw paints the bar background from the cloned tick sheet; the two fills
				// then start at the left edge.
				super.draw(drawable, canvas, styleSheet, backgroundImageType); //绘制背景等属性
				draw(drawable, canvas, 0, 0, shape.getWidth() * secondaryProgress, tickHeight, secondaryProgressTickStyleSheet, null); //辅助进度	
				draw(drawable, canvas, 0, 0, shape.getWidth() * mainProgress, tickHeight, mainProgressTickStyleSheet, null); //主进度
			}
		}
		canvas.restoreToCount(saveCount);
	}
	
	/**
	 * 绘制圆环
	 * @param canvas
	 * @param start 开始角度
	 * @param end 转过的角度
	 * @param tickHeight 刻度的厚度
	 * @param tickStyleSheet
	 */
	private void drawArcLine(Canvas canvas, float width, float height, float start, float end, float tickHeight, StyleSheet tickStyleSheet) {
		// The arc takes the given sheet's per-side border widths and colours plus its background
		// colour.
		CanvasUtils.drawArcLine(canvas, 0, 0, width, height, start, end, tickHeight, 
				tickStyleSheet.getBorderTopWidth(), tickStyleSheet.getBorderTopColor(null),
				tickStyleSheet.getBorderBottomWidth(), tickStyleSheet.getBorderBottomColor(null),
				tickStyleSheet.getBorderLeftWidth(), tickStyleSheet.getBorderLeftColor(null),
				tickStyleSheet.getBorderRightWidth(), tickStyleSheet.getBorderRightColor(null),
				tickStyleSheet.getBackgroundColor(null));
	}
	
	/**
	 * 绘制矩形进度条
	 * @param canvas
	 * @param width
	 * @param height
	 * @param tickWidth 刻度的宽度
	 * @param tickHeight 刻度的厚度
	 * @param weight 刻度之间的空隙
	 * @param mainProgress 主进度
	 * @param subProgress 副进度
	 */
	private void drawHorizontalTickProgress(ShapeDrawable drawable, Canvas canvas, float width, float height, int tickWidth, int tickHeight, float weight, float mainProgress, float subProgress) {
		// The gap is added to the width because the last tick needs no gap after it: width 300,
		// tick 26, gap 4 gives floor(304/30) = 10.
		int tickCount =(int)Math.floor((("oval".equals(progress.getStyleSheet().getShape()) ? 0 : weight) + width) / (tickWidth + weight));
		if("nonQuantifiable".equals(progress.getProgressType())) { //非定量
			float left = progress.getProgress() * width / 100;
			// Shifts the tick pattern by up to one pitch to the left, so the ticks appear to slide
			// as progress grows. With width 300 and pitch 30, progress 51 gives 153 - 180 = -27.
			left -= Math.ceil(left / (tickWidth + weight)) * (tickWidth + weight);
			while(left<width) {
				draw(drawable, canvas, left, 0, tickWidth, tickHeight, tickStyleSheet, null);
				left += tickWidth + weight;
			}
			return;
		}
		//已过去的刻度数
		int progressTickCount = Math.round(tickCount * mainProgress);
		//已缓存的刻度数
		int secondaryProgressTickCount = Math.round(tickCount * subProgress);
		for(int i = 0; i < tickCount; i++) {
			// Main style wins over secondary, so secondary ticks show only beyond the main ones.
			draw(drawable, canvas, i * (tickWidth + weight), 0, tickWidth, tickHeight, 
					i<progressTickCount ? mainProgressTickStyleSheet : (i<secondaryProgressTickCount ? secondaryProgressTickStyleSheet : tickStyleSheet),
					null);
		}
	}
	
	/**
	 * 绘制圆形进度条
	 * @param canvas
	 * @param width
	 * @param height
	 * @param tickWidth 刻度的宽度
	 * @param tickHeight 刻度的厚度
	 * @param weight 刻度之间的空隙
	 * @param mainProgress 主进度
	 * @param subProgress 副进度
	 */
	private void drawCircularTickProgress(ShapeDrawable drawable, Canvas canvas, float width, float height, int tickWidth, int tickHeight, float weight, float mainProgress, float subProgress) {
		float cx = width / 2f;
		float cy = height / 2f;
		if("nonQuantifiable".equals(progress.getProgressType())) { //非定量
			// In non-quantifiable mode the whole wheel turns with progress; the ticks themselves
			// stay unfilled.
			canvas.rotate(360f * progress.getProgress() / 100f, cx, cy); //旋转画布
		}
		//周长
		double perimeter = Math.PI * (cx + cy - tickHeight*2);
		//总刻度数目
		int tickCount = (int)Math.round(perimeter / (tickWidth + weight));
		//每个刻度旋转角度
		float tickRotateDegrees = 360f / tickCount;
		//已过去刻度数目
		int progressTickCount = Math.round(tickCount * mainProgress);
		//已缓存刻度数目
		int secondaryProgressTickCount = Math.round(tickCount * subProgress);
		// The angle of the last main tick: with 38 ticks at 0.5, 19 ticks are lit, so 18*9.47 ≈
		// 170.5 degrees. With no lit ticks the angle is 0.
		progressRotateDegrees = (progressTickCount==0 ? 0 : (progressTickCount - 1)) * tickRotateDegrees;
		//完整刻度绕一圈
		for(int i = 0; i < tickCount; i++) {
			// Each tick is drawn centred at the top of the current canvas rotation, so the
			// accumulated rotations carry the ticks around the centre. draw undoes them with
			// restoreToCount.
			float left = cx - tickWidth/2f;
			draw(drawable, canvas, left, 0, tickWidth, tickHeight, 
					i<progressTickCount ? mainProgressTickStyleSheet : (i<secondaryProgressTickCount ? secondaryProgressTickStyleSheet : tickStyleSheet),
					null);
			canvas.rotate(tickRotateDegrees, cx, cy); //旋转画布
		}
	}
	
	/**
	 * 获取进度条旋转到的角度
	 * @return
	 */
	public float getProgressRotateDegrees() {
		return progressRotateDegrees;
	}
}

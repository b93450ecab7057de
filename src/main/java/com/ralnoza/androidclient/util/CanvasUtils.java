package com.ralnoza.androidclient.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

/**
 * Draws boxes with per-side borders and backgrounds. Each public method saves the canvas and
 * restores it to the same count, so its translations and rotations never reach the caller.
 */
public class CanvasUtils {
	
	public CanvasUtils() {
		super();
	}
	
	/**
	 * 画界线
	 * @param canvas
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param borderLeftWidth
	 * @param borderTopWidth
	 * @param borderRightWidth
	 * @param borderBottomWidth
	 * @param borderLeftColor
	 * @param borderTopColor
	 * @param borderRightColor
	 * @param borderBottomColor
	 * @param backgroundColor
	 */
	public static void drawRect(Canvas canvas, float left, float top, float width, float height, float borderLeftWidth, float borderTopWidth, float borderRightWidth, float borderBottomWidth, Integer borderLeftColor, Integer borderTopColor, Integer borderRightColor, Integer borderBottomColor, Integer backgroundColor) {
		// The background step translates the canvas, so it is restored before borders are drawn in
		// untranslated coordinates.
		int count = canvas.save();
		if (backgroundColor!=null) {
			RectShape rectShape = new RectShape();
			// The fill covers only the area inside the borders. With width 100, left border 2 and
			// right border 3, it is 95 wide and starts at left+2.
			rectShape.resize(width - borderLeftWidth - borderRightWidth, height - borderTopWidth - borderBottomWidth);
			canvas.translate(left + borderLeftWidth, top + borderTopWidth);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(backgroundColor);
			paint.setStyle(Paint.Style.FILL);
			rectShape.draw(canvas, paint);
			canvas.restoreToCount(count);
		}
		// Strokes are centred on their path, so each side is offset by half its width to lie
		// inside the box. A 4-wide left border at left+2 covers left to left+4. Sides span the
		// full box, so corners overlap and later sides paint over earlier ones. A side with null
		// colour or width <= 0 is skipped.
		drawLine(canvas, left + borderLeftWidth/2f, top, left + borderLeftWidth/2f, top + height, borderLeftWidth, borderLeftColor);
		drawLine(canvas, left, top + borderTopWidth/2f, left + width, top + borderTopWidth/2f, borderTopWidth, borderTopColor);
		drawLine(canvas, left + width - borderRightWidth/2f, top, left + width - borderRightWidth/2f, top + height, borderRightWidth, borderRightColor);
		drawLine(canvas, left, top + height - borderBottomWidth/2f, left + width, top + height - borderBottomWidth/2f, borderBottomWidth, borderBottomColor);
		canvas.restoreToCount(count);
	}
	
	/**
	 * 画椭圆
	 * @param canvas
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param borderWidth
	 * @param borderColor
	 * @param backgroundColor
	 */
	public static void drawOval(Canvas canvas, float left, float top, float width, float height, float borderWidth, Integer borderColor, Integer backgroundColor) {
		int count = canvas.save();
		if(backgroundColor!=null) {
			fillBackground(canvas, new OvalShape(), left, top, width, height, borderWidth, backgroundColor);
			// fillBackground leaves the canvas translated, so it is restored before the border
			// uses box coordinates.
			canvas.restoreToCount(count);
		}
		drawBorder(canvas, new OvalShape(), left, top, width, height, borderWidth, borderColor);
		canvas.restoreToCount(count);
	}
	
	/**
	 * 画弧
	 * @param canvas
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param startAngle
	 * @param sweepAngle
	 * @param borderWidth
	 * @param borderColor
	 * @param backgroundColor
	 */
	public static void drawArc(Canvas canvas, float left, float top, float width, float height, float startAngle, float sweepAngle, float borderWidth, Integer borderColor, Integer backgroundColor) {
		//扇形背景
		int count = canvas.save();
		if(backgroundColor!=null) {
			fillBackground(canvas, new ArcShape(startAngle, sweepAngle), left, top, width, height, borderWidth, backgroundColor);
			canvas.restoreToCount(count);
		}
		drawBorder(canvas, new ArcShape(startAngle, sweepAngle), left, top, width, height, borderWidth, borderColor);
		canvas.restoreToCount(count);
	}
	
	/**
	 * 画弧线
	 * @param canvas
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param startAngle
	 * @param sweepAngle
	 * @param lineWeight
	 * @param borderOuterWidth
	 * @param borderOuterColor
	 * @param borderInnerWidth
	 * @param borderInnerColor
	 * @param borderStartWidth
	 * @param borderStartColor
	 * @param borderStopWidth
	 * @param borderStopColor
	 * @param backgroundColor
	 */
	public static void drawArcLine(Canvas canvas, float left, float top, float width, float height, float startAngle, float sweepAngle, float lineWeight, float borderOuterWidth, Integer borderOuterColor, float borderInnerWidth, Integer borderInnerColor, float borderStartWidth, Integer borderStartColor, float borderStopWidth, Integer borderStopColor, Integer backgroundColor) {
		int count = canvas.save();
		//背景
		if (backgroundColor!=null) {
			// The background fills the band between the outer and inner borders, centred in it.
			// With lineWeight 20, outer 2 and inner 4, the stroke is 14 wide at inset 2+7 = 9.
			float borderWidth = borderOuterWidth + (lineWeight - borderOuterWidth - borderInnerWidth)/2f;
			drawArcLine(canvas, left + borderWidth, top + borderWidth, width - 2*borderWidth, height - 2*borderWidth, startAngle, sweepAngle, lineWeight - borderOuterWidth - borderInnerWidth, backgroundColor);
		}
		drawArcLine(canvas, left + borderOuterWidth/2f, top + borderOuterWidth/2f, width - borderOuterWidth, height - borderOuterWidth, startAngle, sweepAngle, borderOuterWidth, borderOuterColor);
		// The inner border is centred at lineWeight minus half its width from the outer edge. For
		// example, 20-4/2 = 18.
		float borderWidth = lineWeight - borderInnerWidth/2f;
		drawArcLine(canvas, left + borderWidth, top + borderWidth, width - 2*borderWidth, height - 2*borderWidth, startAngle, sweepAngle, borderInnerWidth, borderInnerColor);
		// End caps are drawn only for a partial arc with positive sweep. Rotating by 90 turns the
		// top-centre position to angle 0 of drawArc, so 90+startAngle aligns the start cap. The
		// further sweepAngle rotation aligns the stop cap. Each cap spans lineWeight from the
		// outer edge.
		if (sweepAngle!=360 && sweepAngle>0) {
			canvas.rotate(90 + startAngle, left + width/2f, top + height/2f);
			drawLine(canvas, left + width/2f - borderStartWidth/2f, top, left + width/2f - borderStartWidth/2f, top + lineWeight, borderStartWidth, borderStartColor);
			canvas.rotate(sweepAngle, left + width/2f, top + height/2f);
			drawLine(canvas, left + width/2f - borderStopWidth/2f, top, left + width/2f - borderStopWidth/2f, top + lineWeight, borderStopWidth, borderStopColor);
		}
		canvas.restoreToCount(count);
	}
	
	/**
	 * 画圆角矩形
	 * @param canvas
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param radius
	 * @param borderWidth
	 * @param borderColor
	 * @param backgroundColor
	 */
	public static void drawRoundRect(Canvas canvas, float left, float top, float width, float height, float radius, float borderWidth, Integer borderColor, Integer backgroundColor) {
		int count = canvas.save();
		//圆角矩形背景
		if(backgroundColor!=null) {
			// The corner radius of the fill is reduced by the border width so its curve follows
			// the inner edge of the border.
			fillBackground(canvas, new RoundRectShape(new float[]{radius - borderWidth, radius - borderWidth, radius - borderWidth, radius - borderWidth, radius - borderWidth, radius - borderWidth, radius - borderWidth, radius - borderWidth}, null, null), left, top, width, height, borderWidth, backgroundColor);
			canvas.restoreToCount(count);
		}
		drawBorder(canvas, new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null), left, top, width, height, borderWidth, borderColor);
		canvas.restoreToCount(count);
	}
	
	/**
	 * 画界线
	 * @param canvas
	 * @param shape
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param borderWidth
	 * @param borderColor
	 */
	private static void drawBorder(Canvas canvas, Shape shape, float left, float top, float width, float height, float borderWidth, Integer borderColor) {
		// The stroke is centred on the outline, so the shape shrinks by borderWidth and shifts by
		// half of it. With width 100 and border 4, the shape is 96 wide at left+2, and the stroke
		// covers left to left+100. The canvas is left translated, and callers restore it.
		if(borderWidth<=0 || borderColor==null)
			return;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(borderColor);
		paint.setStrokeWidth(borderWidth);
		paint.setStyle(Paint.Style.STROKE);
		shape.resize(width - borderWidth, height - borderWidth);
		canvas.translate(borderWidth/2f + left, borderWidth/2f + top);
		shape.draw(canvas, paint);
	}
	
	/**
	 * 画弧线
	 * @param canvas
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param startAngle
	 * @param sweepAngle
	 * @param lineWidth
	 * @param lineColor
	 */
	private static void drawArcLine(Canvas canvas, float left, float top, float width, float height, float startAngle, float sweepAngle, float lineWidth, Integer lineColor) {
		// The arc stroke is centred on the oval inscribed in the rectangle, so callers inset the
		// rectangle by half the line width.
		if(lineWidth<=0 || lineColor==null)
			return;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(lineColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		canvas.drawArc(new RectF(left, top, left + width, top + height), startAngle, sweepAngle, false, paint);
	}
	
	/**
	 * 画线
	 * @param canvas
	 * @param startX
	 * @param startY
	 * @param stopX
	 * @param stopY
	 * @param lineWidth
	 * @param lineColor
	 */
	private static void drawLine(Canvas canvas, float startX, float startY, float stopX, float stopY, float lineWidth, Integer lineColor) {
		if(lineWidth<=0 || lineColor==null) {
			return;
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(lineColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		canvas.drawLine(startX, startY, stopX, stopY, paint);
	}
	
	/**
	 * 填充背景
	 * @param canvas
	 * @param shape
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param borderWidth
	 * @param backgroundColor
	 */
	private static void fillBackground(Canvas canvas, Shape shape, float left, float top, float width, float height, float borderWidth, Integer backgroundColor) {
		// Shrinks by twice the border width to fill inside the border. The canvas is left
		// translated, and callers restore it.
		shape.resize(width - 2*borderWidth, height - 2*borderWidth);
		canvas.translate(left + borderWidth, top + borderWidth);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(backgroundColor);
		paint.setStyle(Paint.Style.FILL);
		shape.draw(canvas, paint);
	}
	
	/**
	 * 画图像
	 * @param canvas
	 * @param rect
	 * @param density
	 * @param bitmap
	 * @param backgroundRepeat
	 * @param backgroundStretch
	 * @param backgroundPositionX
	 * @param backgroundPositionY
	 */
	public static void drawImage(Canvas canvas, Rect rect, float density, Bitmap bitmap, String backgroundRepeat, String backgroundStretch, String backgroundPositionX, String backgroundPositionY) {
		//backgroundRepeat: repeat, repeat-x, repeat-y, no-repeat
		String repeat = backgroundRepeat==null ? "no-repeat" : backgroundRepeat;
		// A null repeat means no-repeat. Values other than the four listed tile in neither
		// direction.
		boolean repeatX = "repeat".equals(repeat) || "repeat-x".equals(repeat);
		boolean repeatY = "repeat".equals(repeat) || "repeat-y".equals(repeat);
		//创建BitmapShader
		BitmapShader bitmapShader = new BitmapShader(bitmap, repeatX ? Shader.TileMode.REPEAT : Shader.TileMode.CLAMP, repeatY ? Shader.TileMode.REPEAT : Shader.TileMode.CLAMP);
		//调整图片大小
		Matrix matrix = new Matrix();
		float width = rect.width();
		float height = rect.height();
		//backgroundStretch: no, horizontal, vertical, both
		if("horizontal".equals(backgroundStretch)) { //横向铺满
			// Fills the width and keeps the aspect ratio. A 300-wide rect with a 100x50 bitmap
			// gives height 150.
			height = width/(float)bitmap.getWidth()*(float)bitmap.getHeight();
		}
		else if("vertical".equals(backgroundStretch)) { //纵向铺满
			width = height/(float)bitmap.getHeight()*(float)bitmap.getWidth();
		}
		else if("no".equals(backgroundStretch)) {
			// "no" uses the bitmap size times density. Any other stretch value, including null,
			// keeps the rect size and so scales both ways.
			width = (float)bitmap.getWidth()*density;
			height = (float)bitmap.getHeight()*density;
		}
		// Scale is relative to the bitmap size. A 100-pixel-wide bitmap drawn 300 wide is scaled
		// 3x.
		matrix.preScale(width/(float)bitmap.getWidth(), height/(float)bitmap.getHeight());
		bitmapShader.setLocalMatrix(matrix);
		float tempLeft = rect.left;
		float tempTop = rect.top;
		//backgroundPositionY: "top" | "bottom" | "center"
		if("repeat-x".equals(repeat) || "no-repeat".equals(repeat)) {
			// Only a non-tiled axis is positioned. A tiled axis starts at the rect edge. With
			// "bottom", a rect 200 high and an image 150 high give an offset of 50.
			if("bottom".equals(backgroundPositionY))
				tempTop += rect.height() - height;
			else if("center".equals(backgroundPositionY))
				tempTop += (rect.height() - height)/2f;
		}
		//backgroundPositionX: "left" | "right" | "center"
		if("repeat-y".equals(repeat) || "no-repeat".equals(repeat)) {
			if("right".equals(backgroundPositionX))
				tempLeft += rect.width() - width;
			else if("center".equals(backgroundPositionX))
				tempLeft += (rect.width() - width)/2f;
		}
		int count = canvas.save();
		// drawPaint fills the whole clip, so the clip limits the image to rect. The translation
		// moves the origin of the shader pattern to the computed position.
		canvas.clipRect(rect);
		//画背景图片
		Paint backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setShader(bitmapShader);
		canvas.translate(tempLeft, tempTop);
		canvas.drawPaint(backgroundPaint);
		canvas.restoreToCount(count);
	}
	
}

/*
 * Lays out a grid of TableRow children holding TableCell children, sized by the definition's
 * "rows" and "cols". init aligns column widths and moves the table's padding into the cells.
 * doMeasure computes column widths and row heights, which TableRow and TableCell read back through
 * the getters, and doLayout stacks the rows using them. Borders are shared: the table draws the
 * left and top edges, and each cell draws its right and bottom edges.
 */
package com.ralnoza.androidclient.view;

import android.util.Size;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.PropertyUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * 表格
 *
 */
public class Table extends Division {

	private int tableWidth; //表格宽度
	private int tableHeight; //表格高度
	/**
	 * Null until the first measure; TableCell checks for that before using it.
	 */
	private int[] colWidths; //各列宽度
	/**
	 * Hidden rows keep a height of 0, so doLayout gives them no space.
	 */
	private int[] rowHeights; //各行高度

	/**
	 * @param activity
	 * @param elementDefinition
	 * @param parentView
	 */
	public Table(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
		setWrap("always");
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#init()
	 */
	public void init() {
		super.init();
		// With no rows or no columns, widths are left unaligned and the table padding stays in
		// place.
		if(JSONUtils.getInt(getElementDefinition(), "rows", 0)<=0 || JSONUtils.getInt(getElementDefinition(), "cols", 0)<=0) { //行或列无效，则终止
			return;
		}
		// The first row's cells define every column's width rule.
		List<View> firstRowCells = getChildViews().get(0).getChildViews(); //取得第1行的单元格
		//检查第1行是否有百分比宽度的单元格
		boolean colWidthSet = false;
		// Ends true if any cell in the first row has a percent width.
		for(int i=0; i<firstRowCells.size(); i++) {
			if(firstRowCells.get(i).getStyleSheet().getWidth().indexOf("%")!=-1) { //宽度单位为百分比
				colWidthSet = true;
			}
			else {
				colWidthSet = false;
			}
			if(colWidthSet) {
				break;
			}
		}
		//检查是否有列宽度设置
		if(colWidthSet && getStyleSheet().getWidth().equals("auto")) { //有列宽度设置
			getStyleSheet().setWidth("100%"); //转换当表格模块为全宽
		}
		else if(!colWidthSet && !getStyleSheet().getWidth().equals("auto")) { //没有列宽度设置
			firstRowCells.get(firstRowCells.size() - 1).getStyleSheet().setWidth("100%"); //转换单元格为全宽
		}
		String[] testStyles = new String[]{"paddingLeft", "paddingTop", "paddingRight", "paddingBottom"};
		//检查单元格是否有padding设置
		for(int i=0; i<getChildViews().size(); i++) {
			TableRow tableRow = (TableRow)getChildViews().get(i);
			for(int j=0; j<tableRow.getChildViews().size(); j++) {
				TableCell tableCell = (TableCell)tableRow.getChildViews().get(j);
				//第2行开始的单元格，统一宽度设置
				if(i>0) {
					// Later rows copy the first row's widths, so every cell in a column follows
					// the same rule; no row may have more cells than the first.
					tableCell.getStyleSheet().setWidth(firstRowCells.get(j).getStyleSheet().getWidth());
				}
				for(int k=0; k<testStyles.length; k++) {
					// A side with zero padding takes the table's padding for that side.
					if(((Number)PropertyUtils.getProperty(tableCell.getStyleSheet(), testStyles[k])).intValue()==0) { //未设置padding
						PropertyUtils.setProperty(tableCell.getStyleSheet(), testStyles[k], int.class, PropertyUtils.getProperty(getStyleSheet(), testStyles[k])); //采用表格的padding
					}
				}
			}
		}
		//清空表格模块的padding
		for(int k=0; k<testStyles.length; k++) {
			// The table's own padding is then zeroed so it is not applied a second time around the
			// grid.
			PropertyUtils.setProperty(getStyleSheet(), testStyles[k], int.class, 0);
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		// With a left border, the table keeps only its left and top edges, both in the left
		// border's width and color. TableCell draws right and bottom edges in the same style, so
		// each grid line is drawn once.
		if(getStyleSheet().getBorderLeftWidth()!=0) { //有左边框
			getStyleSheet().setShape("rect"); //转成矩形
			getStyleSheet().setBorderTopColor(getStyleSheet().getBorderLeftColor());
			getStyleSheet().setBorderTopWidth(getStyleSheet().getBorderLeftWidth());
			getStyleSheet().setBorderRightColor(null); //清空右边框样式
			getStyleSheet().setBorderRightWidth(0);
			getStyleSheet().setBorderBottomColor(null); //清空底边框样式
			getStyleSheet().setBorderBottomWidth(0);
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#doMeasure(int, int)
	 */
	protected Size doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Size size = super.doMeasure(widthMeasureSpec, heightMeasureSpec);
		// The base width is what the percent columns share out.
		measureTable(size.getWidth(), size.getHeight());
		if("auto".equals(getStyleSheet().getWidth())) { //表格宽度为自适应
			size = new Size(tableWidth, size.getHeight());
		}
		if("auto".equals(getStyleSheet().getHeight())) { //表格高度为自适应
			size = new Size(size.getWidth(), tableHeight);
		}
		return size;
	}
	
	/**
	 * 调整表格大小
	 * @param width
	 * @param height
	 */
	private void measureTable(int width, int height) {
		int rows = JSONUtils.getInt(getElementDefinition(), "rows", 0);
		int cols = JSONUtils.getInt(getElementDefinition(), "cols", 0);
		//设置各列的宽度
		colWidths = new int[cols];
		//取得各列宽度，确定每列宽度为最大列宽度
		for(int i=0; i<rows; i++) {
			TableRow tableRow = (TableRow)getChildViews().get(i);
			if("gone".equals(tableRow.getStyleSheet().getVisibility())) { //忽略已隐藏行的单元格
				continue;
			}
			for(int j=0; j<cols; j++) {
				TableCell tableCell = (TableCell)tableRow.getChildViews().get(j);
				if("gone".equals(tableCell.getStyleSheet().getVisibility())) { //忽略已隐藏单元格
					continue;
				}
				String cellWidth = tableCell.getStyleSheet().getWidth();
				if(cellWidth.indexOf("%")!=-1) { //宽度单位为百分比
					colWidths[j] = -1; //暂时不设置
				}
				else if(cellWidth.equals("auto")) { //宽度为自动
					colWidths[j] = Math.max(colWidths[j], tableCell.getView().getMeasuredWidth());
				}
				else { //指定了宽度
					colWidths[j] = DimensionUtils.dp2px(getActivity(), Double.parseDouble(cellWidth));
				}
			}
		}
		//累计百分比列的百分比和其他列的宽度
		double percentColWidthSum = 0;
		int fixedColWidthSum = 0;
		for(int i=0; i<cols; i++) {
			if(colWidths[i]==-1) { //宽度单位为百分比
				// Percents are summed from the first row and divided by this sum, so they need not
				// total 100.
				percentColWidthSum += Double.parseDouble(getChildViews().get(0).getChildViews().get(i).getStyleSheet().getWidth().replace("%", ""));
			}
			else { //宽度单位不为百分比
				fixedColWidthSum += colWidths[i];
			}	
		}
		//取得行高度，确定每行高度为最大行高度
		tableHeight = 0;
		rowHeights = new int[rows];
		int rowIndex = 0;
		for(int i=0; i<rows; i++) {
			TableRow tableRow = (TableRow)getChildViews().get(i);
			if("gone".equals(tableRow.getStyleSheet().getVisibility())) { //已隐藏
				continue;
			}
			boolean allCellsHidden = true; //是否所有单元格都已隐藏
			for(int j=0; j<cols; j++) {
				TableCell tableCell = (TableCell)tableRow.getChildViews().get(j);
				if("gone".equals(tableCell.getStyleSheet().getVisibility())) { //已隐藏
					continue;
				}
				allCellsHidden = false;
				if(colWidths[j]==-1) { //宽度单位为百分比
					//计算每列百分比宽度
					String cellWidth = tableCell.getStyleSheet().getWidth();
					// Percent columns split what remains after the left border and the fixed
					// columns, in proportion. Example: a width of 1000, a border of 2, fixed
					// columns of 198 and columns of 30% and 70% give 240 and 560. Once set, the
					// value is no longer -1, so later rows leave it.
					colWidths[j] = (int)Math.max(0, (width - getStyleSheet().getBorderLeftWidth() - fixedColWidthSum) * Double.parseDouble(cellWidth.replace("%", "")) / percentColWidthSum);
				}
				// A row is as tall as its tallest visible cell.
				rowHeights[i] = Math.max(rowHeights[i], tableCell.getView().getMeasuredHeight());
			}
			if(!allCellsHidden) { //没有全部隐藏
				// Tracks the last row with a visible cell, which gets any spare height.
				rowIndex = i;
			}
			tableHeight += rowHeights[i];
		}
		tableWidth = getStyleSheet().getBorderLeftWidth();
		//累加
		for(int i=0; i<cols; i++) {
			tableWidth += colWidths[i];
		}
		tableHeight += getStyleSheet().getBorderTopWidth();
		if((!"auto".equals(getStyleSheet().getHeight()) && 
			tableHeight<height)) { //表格高度不为自适应，实际高度小于指定的高度
			// Example: a set height of 500 against rows of 398 plus a 2px top border (400) grows
			// that row by 100, while tableHeight stays 400.
			rowHeights[rowIndex] += height - tableHeight; //把差值计算到最后一个未隐藏的行
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#doLayout(boolean, int, int, int, int)
	 */
	protected void doLayout(boolean changed, int left, int top, int right, int bottom) {
		// Rows start inside the top and left borders and all end at tableWidth, each as tall as
		// its rowHeights entry.
		int rowTop = getStyleSheet().getBorderTopWidth();
		int rowLeft = getStyleSheet().getBorderLeftWidth();
		int rowRight = tableWidth;
		//逐行调整子组件的大小及位置
		for(int i=0; i<(getChildViews()==null ? 0 : getChildViews().size()); i++) {
			int rowBottom = rowTop + rowHeights[i];
			View tableRow = getChildViews().get(i);
			tableRow.layout(rowLeft, rowTop, rowRight, rowBottom);
			rowTop = rowBottom;
		}
	}

	/**
	 * 取得表格宽度
	 * @return
	 */
	public int getTableWidth() {
		return tableWidth;
	}

	/**
	 * 取得表格高度
	 * @return
	 */
	public int getTableHeight() {
		return tableHeight;
	}

	/**
	 * 取得各列宽度
	 * @return
	 */
	public int[] getColWidths() {
		// Read by TableRow to place cells and by TableCell for percent widths and wrapping.
		return colWidths;
	}

	/**
	 * 取得各行高度
	 * @return
	 */
	public int[] getRowHeights() {
		return rowHeights;
	}
}

/*
 * A Division holding one table row, whose cells are placed by the parent Table's computed sizes
 * rather than by their own.
 */
package com.ralnoza.androidclient.view;

import com.ralnoza.androidclient.Activity;

import org.json.JSONObject;

/**
 * 表格行组件
 *
 */
public class TableRow extends Division {

	/**
	 * @param activity
	 * @param elementDefinition
	 * @param parentView
	 */
	public TableRow(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
		setWrap("no");
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#doLayout(boolean, int, int, int, int)
	 */
	protected void doLayout(boolean changed, int left, int top, int right, int bottom) {
		//把所有单元格设为指定的高度
		Table table = (Table)getParentView();
		// The row's index among the table's children picks its height; the parent must be a Table.
		int rowHeight = table.getRowHeights()[table.getChildViews().indexOf(this)]; //行高度
		int colLeft = 0;
		//逐列调整子组件的大小及位置
		for(int i=0; i<(getChildViews()==null ? 0 : getChildViews().size()); i++) {
			int colWidth = table.getColWidths()[i];
			int colRight = colLeft + colWidth;
			View tableCell = getChildViews().get(i);
			// Cells sit side by side from x 0 within the row, each as wide as its column and as
			// tall as the row; columns of 240 and 560 span 0–240 and 240–800.
			tableCell.layout(colLeft, 0, colRight, rowHeight);
			colLeft = colRight;
		}
	}
}

/*
 * A Division inside a TableRow that takes its size and borders from the enclosing Table. It draws
 * the table's left border style on its right and bottom edges. Once the table has measured its
 * columns, a percent-width cell is sized, and its content wrapped, to its column's width.
 */
package com.ralnoza.androidclient.view;

import android.util.Size;

import com.ralnoza.androidclient.Activity;

import org.json.JSONObject;

/**
 * 表格单元组件
 *
 */
public class TableCell extends Division {

	/**
	 * @param activity
	 * @param elementDefinition
	 * @param parentView
	 */
	public TableCell(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		Table table = (Table)findParentView(Table.class, false);
		// Dropping the left and top edges leaves those lines to the table and to neighbouring
		// cells.
		if(table.getStyleSheet().getBorderLeftWidth()!=0) { //有左边框
			getStyleSheet().setShape("rect"); //转成矩形
			//左、上边框不显示
			getStyleSheet().setBorderLeftColor(null);
			getStyleSheet().setBorderLeftWidth(0);
			getStyleSheet().setBorderTopColor(null); 
			getStyleSheet().setBorderTopWidth(0);
			//取表格左边框样式作为右、底的样式显示
			getStyleSheet().setBorderRightColor(table.getStyleSheet().getBorderLeftColor());
			getStyleSheet().setBorderRightWidth(table.getStyleSheet().getBorderLeftWidth());
			getStyleSheet().setBorderBottomColor(table.getStyleSheet().getBorderLeftColor());
			getStyleSheet().setBorderBottomWidth(table.getStyleSheet().getBorderLeftWidth());
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#doMeasure(int, int)
	 */
	protected Size doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Size size = super.doMeasure(widthMeasureSpec, heightMeasureSpec);
		Table table = (Table)findParentView(Table.class, false);
		// colWidths is null before the table's first measure, so the base size is kept until then.
		if(getStyleSheet().getWidth().indexOf("%")!=-1 && table.getColWidths()!=null) { //宽度单位为百分比，调整列宽度
			size = new Size(table.getColWidths()[getColIndex()], size.getHeight());
		}
		return size;
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#doWrap(int)
	 */
	protected Division.Wrap doWrap(int maxWidth) {
		Table table = (Table)findParentView(Table.class, false);
		// Wraps to the column width once it is known, otherwise to the given maxWidth.
		return super.doWrap(table.getColWidths()!=null ? table.getColWidths()[getColIndex()] : maxWidth);
	}

	/**
	 * 取得列号
	 * @return
	 */
	private int getColIndex() {
		// The cell's position in its row is its column index; it is -1 if the cell is absent.
		return getParentView().getChildViews().indexOf(this);
	}
}

/* Stand-in for the host client's table cell: its row's data source, its graphic, tooltip and sort value. */
package org.gudy.azureus2.plugins.ui.tables;

import org.gudy.azureus2.plugins.ui.Graphic;

public class
TableCell
{
	private TableRow			row;
	private volatile long		sort_value	= Long.MIN_VALUE;
	private volatile Graphic	graphic;
	private volatile Object		tooltip;

	public
	TableCell(
		TableRow	_row )
	{
		row	= _row;
	}

	public TableRow
	getTableRow()
	{
		return( row );
	}

	public Object
	getDataSource()
	{
		return( row.getDataSource());
	}

		// tells whether the value changed

	public boolean
	setSortValue(
		long		value )
	{
		boolean changed = value != sort_value;

		sort_value = value;

		return( changed );
	}

	public long
	getSortValue()
	{
		return( sort_value );
	}

	public Graphic
	getGraphic()
	{
		return( graphic );
	}

	public void
	setGraphic(
		Graphic		_graphic )
	{
		graphic = _graphic;
	}

	public Object
	getToolTip()
	{
		return( tooltip );
	}

	public void
	setToolTip(
		Object		_tooltip )
	{
		tooltip = _tooltip;
	}
}

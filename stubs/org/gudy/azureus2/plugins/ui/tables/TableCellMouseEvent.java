/* Stand-in for the host client's mouse event on a table cell. */
package org.gudy.azureus2.plugins.ui.tables;

public class
TableCellMouseEvent
{
	public int			eventType;
	public boolean		skipCoreFunctionality;
	public TableRow		row;
	public TableCell	cell;
}

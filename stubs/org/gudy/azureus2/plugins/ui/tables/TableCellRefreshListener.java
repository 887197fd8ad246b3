/* Stand-in for the host client's refresh listener of a column's cells. */
package org.gudy.azureus2.plugins.ui.tables;

public interface
TableCellRefreshListener
{
	public void
	refresh(
		TableCell	cell );
}

/* Stand-in for the host client's mouse listener of a column's cells. */
package org.gudy.azureus2.plugins.ui.tables;

public interface
TableCellMouseListener
{
	public void
	cellMouseTrigger(
		TableCellMouseEvent		event );
}

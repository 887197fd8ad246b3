/* Stand-in for the host client's context menu item of a table; remove() takes it off its table. */
package org.gudy.azureus2.plugins.ui.tables;

import org.gudy.azureus2.plugins.ui.menus.MenuItem;

public class
TableContextMenuItem
	extends MenuItem
{
	private TableManager	manager;
	private String			table_id;

	public
	TableContextMenuItem(
		TableManager	_manager,
		String			_table_id,
		String			_resource_key )
	{
		super( _resource_key );

		manager		= _manager;
		table_id	= _table_id;
	}

	public void
	remove()
	{
		manager.removeContextMenuItem( this );
	}

	public String
	getTableID()
	{
		return( table_id );
	}
}

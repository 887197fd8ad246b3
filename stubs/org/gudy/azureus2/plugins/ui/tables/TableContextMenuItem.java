/* Stand-in for the host client's context menu item of a table. */
package org.gudy.azureus2.plugins.ui.tables;

import org.gudy.azureus2.plugins.ui.menus.MenuItem;

public class
TableContextMenuItem
	extends MenuItem
{
	private String	table_id;

	public
	TableContextMenuItem(
		String		_table_id,
		String		_resource_key )
	{
		super( _resource_key );

		table_id	= _table_id;
	}

	public String
	getTableID()
	{
		return( table_id );
	}
}

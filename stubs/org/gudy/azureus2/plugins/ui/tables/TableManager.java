/* Stand-in for the host client's table manager: the columns and context menu items plug-ins add. */
package org.gudy.azureus2.plugins.ui.tables;

import com.aelitis.azureus.core.util.CopyOnWriteList;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the columns and menu items that plug-ins add in two lists, and hands back, per table id,
 * those whose id matches exactly; nothing is drawn.
 */
public class
TableManager
{
	private CopyOnWriteList<TableColumn>			columns		= new CopyOnWriteList<TableColumn>();
	private CopyOnWriteList<TableContextMenuItem>	menu_items	= new CopyOnWriteList<TableContextMenuItem>();

	public TableColumn
	createColumn(
		String		table_id,
		String		name )
	{
		return( new TableColumn( this, table_id, name ));
	}

	public void
	addColumn(
		TableColumn		column )
	{
		columns.add( column );
	}

	protected void
	removeColumn(
		TableColumn		column )
	{
		columns.remove( column );
	}

	public TableContextMenuItem
	addContextMenuItem(
		String		table_id,
		String		resource_key )
	{
		TableContextMenuItem item = new TableContextMenuItem( this, table_id, resource_key );

		menu_items.add( item );

		return( item );
	}

	protected void
	removeContextMenuItem(
		TableContextMenuItem	item )
	{
		menu_items.remove( item );
	}

		// the host's side

	public List<TableColumn>
	getColumns(
		String		table_id )
	{
		List<TableColumn> result = new ArrayList<TableColumn>();

		for ( TableColumn c: columns ){

			if ( c.getTableID().equals( table_id )){

				result.add( c );
			}
		}

		return( result );
	}

	public List<TableContextMenuItem>
	getMenuItems(
		String		table_id )
	{
		List<TableContextMenuItem> result = new ArrayList<TableContextMenuItem>();

		for ( TableContextMenuItem m: menu_items ){

			if ( m.getTableID().equals( table_id )){

				result.add( m );
			}
		}

		return( result );
	}
}

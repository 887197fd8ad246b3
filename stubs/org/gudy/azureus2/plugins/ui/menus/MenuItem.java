/* Stand-in for the host client's menu item: its text key, graphic, enabled state and listeners. */
package org.gudy.azureus2.plugins.ui.menus;

import com.aelitis.azureus.core.util.CopyOnWriteList;

import org.gudy.azureus2.plugins.ui.Graphic;

public class
MenuItem
{
	private String				resource_key;
	private volatile boolean	enabled	= true;
	private volatile Graphic	graphic;

	private CopyOnWriteList<MenuItemFillListener>	fill_listeners	= new CopyOnWriteList<MenuItemFillListener>();
	private CopyOnWriteList<MenuItemListener>		multi_listeners	= new CopyOnWriteList<MenuItemListener>();

	public
	MenuItem(
		String		_resource_key )
	{
		resource_key	= _resource_key;
	}

	public String
	getResourceKey()
	{
		return( resource_key );
	}

	public boolean
	isEnabled()
	{
		return( enabled );
	}

	public void
	setEnabled(
		boolean		_enabled )
	{
		enabled = _enabled;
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

	public void
	addFillListener(
		MenuItemFillListener	l )
	{
		fill_listeners.add( l );
	}

	public void
	addMultiListener(
		MenuItemListener		l )
	{
		multi_listeners.add( l );
	}

		// the host's side: before the menu shows, and when the item is chosen, with the selected rows

	public void
	fireWillBeShown(
		Object		target )
	{
		for ( MenuItemFillListener l: fill_listeners ){

			l.menuWillBeShown( this, target );
		}
	}

	public void
	fireSelected(
		Object		target )
	{
		for ( MenuItemListener l: multi_listeners ){

			l.selected( this, target );
		}
	}
}

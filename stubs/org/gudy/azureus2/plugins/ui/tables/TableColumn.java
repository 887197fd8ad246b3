/* Stand-in for the host client's table column added by a plug-in: its settings and its cell listeners. */
package org.gudy.azureus2.plugins.ui.tables;

import com.aelitis.azureus.core.util.CopyOnWriteList;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class
TableColumn
{
	public static final int	ALIGN_CENTER	= 3;
	public static final int	TYPE_GRAPHIC	= 2;

	private TableManager	manager;
	private String			table_id;
	private String			name;

	private int				alignment;
	private int				position;
	private boolean			visible;
	private int				refresh_interval;
	private int				type;

	private Map<String,Object>		user_data	= new ConcurrentHashMap<String,Object>();

	private CopyOnWriteList<TableCellRefreshListener>	refresh_listeners	= new CopyOnWriteList<TableCellRefreshListener>();
	private CopyOnWriteList<TableCellMouseListener>		mouse_listeners		= new CopyOnWriteList<TableCellMouseListener>();

	protected
	TableColumn(
		TableManager	_manager,
		String			_table_id,
		String			_name )
	{
		manager		= _manager;
		table_id	= _table_id;
		name		= _name;
	}

	public String
	getTableID()
	{
		return( table_id );
	}

	public String
	getName()
	{
		return( name );
	}

	public void
	setAlignment(
		int		_alignment )
	{
		alignment = _alignment;
	}

	public void
	setPosition(
		int		_position )
	{
		position = _position;
	}

	public void
	setVisible(
		boolean	_visible )
	{
		visible = _visible;
	}

	public void
	setRefreshInterval(
		int		interval )
	{
		// Only stored here, while the host client uses the interval to decide how often the
		// column's cells are refreshed.
		refresh_interval = interval;
	}

	public void
	setType(
		int		_type )
	{
		type = _type;
	}

	public void
	setUserData(
		String	key,
		Object	value )
	{
		user_data.put( key, value );
	}

	public void
	addCellRefreshListener(
		TableCellRefreshListener	l )
	{
		refresh_listeners.add( l );
	}

	public void
	addCellMouseListener(
		TableCellMouseListener		l )
	{
		mouse_listeners.add( l );
	}

	public void
	remove()
	{
		manager.removeColumn( this );
	}

		// the host's side

	public void
	refresh(
		TableCell	cell )
	{
		for ( TableCellRefreshListener l: refresh_listeners ){

			l.refresh( cell );
		}
	}

	public void
	mouseTrigger(
		TableCellMouseEvent	event )
	{
		for ( TableCellMouseListener l: mouse_listeners ){

			l.cellMouseTrigger( event );
		}
	}
}

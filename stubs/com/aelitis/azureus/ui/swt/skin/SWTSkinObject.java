/* Stand-in for the host client's skin object: one SWT control that a skin built, known by its id. */
package com.aelitis.azureus.ui.swt.skin;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

public class
SWTSkinObject
{
	protected SWTSkin		skin;
	protected String		id;
	protected SWTSkinObject	parent;
	protected Control		control;

	public
	SWTSkinObject(
		SWTSkin			_skin,
		String			_id,
		SWTSkinObject	_parent,
		Control			_control )
	{
		skin	= _skin;
		id		= _id;
		parent	= _parent;
		control	= _control;
	}

	public SWTSkin
	getSkin()
	{
		return( skin );
	}

	public Control
	getControl()
	{
		return( control );
	}

		// a hidden object takes no room in its container's layout

	public void
	setVisible(
		boolean		visible )
	{
		control.setVisible( visible );

		if ( control.getLayoutData() instanceof GridData ){

			((GridData)control.getLayoutData()).exclude = !visible;
		}
	}

	public boolean
	isVisible()
	{
		return( control.getVisible());
	}

	public boolean
	isDisposed()
	{
		return( control.isDisposed());
	}

	protected boolean
	isWithin(
		SWTSkinObject	ancestor )
	{
		for ( SWTSkinObject p = parent; p != null; p = p.parent ){

			if ( p == ancestor ){

				return( true );
			}
		}

		return( false );
	}
}

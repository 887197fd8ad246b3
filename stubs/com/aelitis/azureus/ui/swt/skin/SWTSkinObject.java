/* Stand-in for the host client's skin object. SKELETON */
package com.aelitis.azureus.ui.swt.skin;

import org.eclipse.swt.widgets.Control;

public class
SWTSkinObject
{
	public SWTSkin
	getSkin()
	{
		return( null );
	}

	public Control
	getControl()
	{
		return( null );
	}

	public void
	setVisible(
		boolean		visible )
	{
	}

	public boolean
	isVisible()
	{
		return( false );
	}

	public boolean
	isDisposed()
	{
		return( true );
	}
}

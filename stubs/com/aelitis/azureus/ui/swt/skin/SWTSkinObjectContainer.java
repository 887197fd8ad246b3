/* Stand-in for the host client's skin container: a Composite holding its children. */
package com.aelitis.azureus.ui.swt.skin;

import org.eclipse.swt.widgets.Composite;

public class
SWTSkinObjectContainer
	extends SWTSkinObject
{
	public
	SWTSkinObjectContainer(
		SWTSkin			skin,
		String			id,
		SWTSkinObject	parent,
		Composite		composite )
	{
		super( skin, id, parent, composite );
	}
}

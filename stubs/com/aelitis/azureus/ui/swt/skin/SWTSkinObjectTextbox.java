/* Stand-in for the host client's skin text box: a read-only multi-line Text. */
package com.aelitis.azureus.ui.swt.skin;

import org.eclipse.swt.widgets.Text;

public class
SWTSkinObjectTextbox
	extends SWTSkinObject
{
	public
	SWTSkinObjectTextbox(
		SWTSkin			skin,
		String			id,
		SWTSkinObject	parent,
		Text			text )
	{
		super( skin, id, parent, text );
	}

	public void
	setText(
		String		text )
	{
		((Text)control).setText( text );
	}
}

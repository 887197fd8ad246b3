/* Stand-in for the host client's skin text box. SKELETON */
package com.aelitis.azureus.ui.swt.skin;

public class
SWTSkinObjectTextbox
	extends SWTSkinObject
{
	public void
	setText(
		String		text )
	{
	}
}

/* Stand-in for the host client's skin text. SKELETON */
package com.aelitis.azureus.ui.swt.skin;

import org.eclipse.swt.graphics.Color;

public class
SWTSkinObjectText
	extends SWTSkinObject
{
	public void
	setText(
		String		text )
	{
	}

	public void
	setTextID(
		String		id )
	{
	}

	public void
	setTextColor(
		Color		color )
	{
	}

	public void
	addUrlClickedListener(
		SWTSkinObjectText_UrlClickedListener	l )
	{
	}
}

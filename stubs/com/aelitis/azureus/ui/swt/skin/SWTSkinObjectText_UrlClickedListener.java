/* Stand-in for the host client's listener of a link clicked in a skin text. */
package com.aelitis.azureus.ui.swt.skin;

import org.gudy.azureus2.ui.swt.shells.GCStringPrinter;

public interface
SWTSkinObjectText_UrlClickedListener
{
	public boolean
	urlClicked(
		GCStringPrinter.URLInfo		url_info );
}

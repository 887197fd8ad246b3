/* Stand-in for the host client's listener told when a message box's shell is ready. */
package com.aelitis.azureus.ui.swt.views.skin;

import com.aelitis.azureus.ui.swt.skin.SWTSkinObjectContainer;

import org.eclipse.swt.widgets.Shell;

public interface
VuzeMessageBoxListener
{
	public void
	shellReady(
		Shell						shell,
		SWTSkinObjectContainer		so_extra );
}

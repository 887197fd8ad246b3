/* Stand-in for the host client's ManagerUtils: removing a download, and its data when asked. */
package org.gudy.azureus2.ui.swt.views.utils;

import org.eclipse.swt.widgets.Shell;
import org.gudy.azureus2.core3.download.DownloadManager;
import org.gudy.azureus2.core3.util.FileUtil;

public class
ManagerUtils
{
	public static void
	remove(
		DownloadManager		dm,
		Shell				shell,
		boolean				delete_torrent,
		boolean				delete_data )
	{
		dm.getGlobalManager().removeDownload( dm );

		if ( delete_data ){

			FileUtil.recursiveDeleteNoCheck( dm.getSaveLocation());
		}
	}
}

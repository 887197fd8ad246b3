/* Stand-in for the host client's default save locations: a move on completion is pending for a
 * download while a folder is set and the download's flags neither switch it off (4) nor mark it done (8). */
package org.gudy.azureus2.plugins.download.savelocation;

import java.io.File;

import org.gudy.azureus2.core3.download.DownloadManagerState;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.pluginsimpl.local.PluginCoreUtils;

public class
DefaultSaveLocationManager
	implements SaveLocationManager
{
	private volatile File	move_on_completion;

	public void
	setMoveOnCompletion(
		File		folder )
	{
		move_on_completion = folder;
	}

	public File
	testOnCompletion(
		Download	download,
		boolean		for_move,
		boolean		on_event )
	{
		DownloadManagerState state = PluginCoreUtils.unwrap( download ).getDownloadState();

		if ( state.getFlag( 4L ) || state.getFlag( 8L )){

			return( null );
		}

		return( move_on_completion );
	}
}

/* Stand-in for the host client's download manager: the downloads, their listeners and the save locations. */
package org.gudy.azureus2.plugins.download;

import com.aelitis.azureus.core.util.CopyOnWriteList;

import org.gudy.azureus2.plugins.download.savelocation.DefaultSaveLocationManager;
import org.gudy.azureus2.plugins.download.savelocation.SaveLocationManager;

public class
DownloadManager
{
	private CopyOnWriteList<Download>					downloads	= new CopyOnWriteList<Download>();
	private CopyOnWriteList<DownloadManagerListener>	listeners	= new CopyOnWriteList<DownloadManagerListener>();

	private DefaultSaveLocationManager	save_location_manager = new DefaultSaveLocationManager();

	public void
	addListener(
		DownloadManagerListener		l,
		boolean						notify_of_current_downloads )
	{
		listeners.add( l );

		if ( notify_of_current_downloads ){

			for ( Download d: downloads ){

				l.downloadAdded( d );
			}
		}
	}

	public void
	removeListener(
		DownloadManagerListener		l )
	{
		listeners.remove( l );
	}

	public Download[]
	getDownloads()
	{
		return( downloads.toArray( new Download[0] ));
	}

	public SaveLocationManager
	getSaveLocationManager()
	{
		return( save_location_manager );
	}

		// the host's side

	public void
	addDownload(
		Download	download )
	{
		// Downloads enter only here, as existing Download objects; the client's own addDownload
		// calls instead take a torrent and create the download themselves.
		downloads.add( download );

		for ( DownloadManagerListener l: listeners ){

			l.downloadAdded( download );
		}
	}

	public void
	removeDownload(
		Download	download )
	{
		if ( downloads.remove( download )){

			for ( DownloadManagerListener l: listeners ){

				l.downloadRemoved( download );
			}
		}
	}
}

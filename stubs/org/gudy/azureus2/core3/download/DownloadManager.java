/* Stand-in for the host client's core download; it is also the plug-in's view of it (Download).
 * On completion it does the host's move on completion: the data goes to the pending folder and flag 8 marks it done. */
package org.gudy.azureus2.core3.download;

import com.aelitis.azureus.core.util.CopyOnWriteList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.gudy.azureus2.core3.disk.DiskManager;
import org.gudy.azureus2.core3.disk.DiskManagerFileInfo;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.savelocation.DefaultSaveLocationManager;
import org.gudy.azureus2.plugins.download.savelocation.SaveLocationManager;
import org.gudy.azureus2.plugins.torrent.TorrentAttribute;

public class
DownloadManager
	implements Download
{
	public static final int	STATE_READY		= 30;
	public static final int	STATE_SEEDING	= 60;

	private org.gudy.azureus2.plugins.download.DownloadManager	global_manager;

	private File					save_location;
	private DiskManagerFileInfo[]	files;
	private int						state	= STATE_SEEDING;
	private boolean					complete;

	private DiskManager				disk_manager	= new DiskManager();
	private DownloadManagerState	download_state	= new DownloadManagerState();

	private Map<TorrentAttribute,Map>	attributes = new HashMap<TorrentAttribute,Map>();

	private CopyOnWriteList<DownloadManagerListener>		listeners 		= new CopyOnWriteList<DownloadManagerListener>();
	private CopyOnWriteList<DownloadManagerDiskListener>	disk_listeners 	= new CopyOnWriteList<DownloadManagerDiskListener>();

		// a finished download of the given files, used where they are in its save location

	public
	DownloadManager(
		org.gudy.azureus2.plugins.download.DownloadManager	_global_manager,
		File												_save_location,
		File[]												_files )
	{
		global_manager	= _global_manager;
		save_location	= _save_location;
		files			= new DiskManagerFileInfo[ _files.length ];

		for ( int i=0;i<_files.length;i++ ){

			files[i] = new DiskManagerFileInfo( this, i, _files[i], _files[i].length());
		}

		complete = isComplete();
	}

	public org.gudy.azureus2.plugins.download.DownloadManager
	getGlobalManager()
	{
		return( global_manager );
	}

	public File
	getSaveLocation()
	{
		return( save_location );
	}

	public String
	getName()
	{
		return( save_location.getName());
	}

	public String
	getDisplayName()
	{
		return( getName());
	}

	public DiskManagerFileInfo[]
	getDiskManagerFileInfo()
	{
		return( files );
	}

	public synchronized Map
	getMapAttribute(
		TorrentAttribute	attribute )
	{
		return( attributes.get( attribute ));
	}

	public synchronized void
	setMapAttribute(
		TorrentAttribute	attribute,
		Map					value )
	{
		attributes.put( attribute, value );
	}

	/**
	 * This stub always gives true, while the client gives false for a download that is not
	 * persistent.
	 */
	public boolean
	isPersistent()
	{
		return( true );
	}

	public void
	setFlag(
		long		flag,
		boolean		set )
	{
		download_state.setFlag( flag, set );
	}

	public DownloadManagerState
	getDownloadState()
	{
		return( download_state );
	}

	public DiskManager
	getDiskManager()
	{
		return( disk_manager );
	}

	public int
	getState()
	{
		return( state );
	}

	public void
	addListener(
		DownloadManagerListener		l )
	{
		listeners.add( l );
	}

	public void
	removeListener(
		DownloadManagerListener		l )
	{
		listeners.remove( l );
	}

		// the disk manager is there from the start, so a new listener hears of it at once

	public void
	addDiskListener(
		DownloadManagerDiskListener		l )
	{
		disk_listeners.add( l );

		l.diskManagerAdded( disk_manager );
	}

	public void
	removeDiskListener(
		DownloadManagerDiskListener		l )
	{
		disk_listeners.remove( l );
	}

		// the host's side: each change tells the listeners as the client would

	public void
	setState(
		int		_state )
	{
		state = _state;

		for ( DownloadManagerListener l: listeners ){

			l.stateChanged( this, state );
		}
	}

	private boolean
	isComplete()
	{
		for ( DiskManagerFileInfo file: files ){

			if ( !file.isSkipped() && file.getDownloaded() != file.getLength()){

				return( false );
			}
		}

		return( true );
	}

	public void
	checkCompletion()
	{
		boolean now_complete = isComplete();

		if ( now_complete == complete ){

			return;
		}

		complete = now_complete;

		if ( complete ){

			moveOnCompletion();
		}

		for ( DownloadManagerListener l: listeners ){

			l.completionChanged( this, complete );

			if ( complete ){

				l.downloadComplete( this );
			}
		}
	}

		// the data keeps each file's path inside the download's folder in the new place

	private void
	moveOnCompletion()
	{
		SaveLocationManager slm = global_manager.getSaveLocationManager();

		File folder = slm instanceof DefaultSaveLocationManager?((DefaultSaveLocationManager)slm).testOnCompletion( this, true, true ):null;

		if ( folder == null ){

			return;
		}

		Path from	= save_location.toPath();
		Path to		= new File( folder, getName()).toPath();

		try{
			Files.createDirectories( folder.toPath());

			Files.move( from, to );

		}catch( IOException e ){

			e.printStackTrace();

			return;
		}

		save_location = to.toFile();

		for ( DiskManagerFileInfo file: files ){

			file.setFile( to.resolve( from.relativize( file.getFile( false ).toPath())).toFile());
		}

		download_state.setFlag( 8L, true );
	}

	public void
	filePriorityChanged(
		DiskManagerFileInfo		file )
	{
		for ( DownloadManagerListener l: listeners ){

			l.filePriorityChanged( this, file );
		}

		disk_manager.filePriorityChanged( file );
	}
}

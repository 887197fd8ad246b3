/* Stand-in for the host client's core file of a download; it is also the plug-in's view of it. */
package org.gudy.azureus2.core3.disk;

import java.io.File;

import org.gudy.azureus2.core3.download.DownloadManager;
import org.gudy.azureus2.plugins.disk.DiskManagerChannel;

public class
DiskManagerFileInfo
	implements org.gudy.azureus2.plugins.disk.DiskManagerFileInfo
{
	public static final int	READ	= 1;
	public static final int	WRITE	= 2;

	private DownloadManager	download_manager;
	private int				index;
	private File			file;
	private long			length;
	private long			downloaded;
	private boolean			skipped;
	private int				access_mode	= READ;

	public
	DiskManagerFileInfo(
		DownloadManager		_download_manager,
		int					_index,
		File				_file,
		long				_length )
	{
		download_manager	= _download_manager;
		index				= _index;
		file				= _file;
		length				= _length;
		// Every file starts as fully downloaded, so a new download counts as complete. The client
		// instead takes this from the data on disk.
		downloaded			= _length;
	}

	public DownloadManager
	getDownloadManager()
	{
		return( download_manager );
	}

	public DownloadManager
	getDownload()
	{
		return( download_manager );
	}

	public int
	getIndex()
	{
		return( index );
	}

	/**
	 * The follow_link argument is ignored in this stub, so the result is always the path set by
	 * the constructor or setFile. In the client, true gives the file that a link points to.
	 */
	public File
	getFile(
		boolean		follow_link )
	{
		return( file );
	}

	public long
	getLength()
	{
		return( length );
	}

	public long
	getDownloaded()
	{
		return( downloaded );
	}

	public boolean
	isSkipped()
	{
		return( skipped );
	}

		// a skipped file whose data is not there

	public boolean
	isDeleted()
	{
		return( skipped && !file.exists());
	}

	public int
	getAccessMode()
	{
		return( access_mode );
	}

	public DiskManagerChannel
	createChannel()
	{
		return( new DiskManagerChannel( this ));
	}

		// the host's side: each change tells the download's listeners as the client would

	public void
	setDownloaded(
		long		_downloaded )
	{
		downloaded = _downloaded;

		download_manager.checkCompletion();
	}

	public void
	setFile(
		File		_file )
	{
		file = _file;
	}

	public void
	setSkipped(
		boolean		_skipped )
	{
		skipped = _skipped;

		download_manager.filePriorityChanged( this );
	}

	public void
	setAccessMode(
		int			mode )
	{
		int old_mode = access_mode;

		access_mode = mode;

		download_manager.getDiskManager().fileAccessModeChanged( this, old_mode, mode );
	}
}

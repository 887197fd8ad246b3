/* Stand-in for the host client's launch manager: before the host launches a download or file,
 * every controller is asked; one that throws declines the launch. */
package com.aelitis.azureus.core.util;

import org.gudy.azureus2.core3.disk.DiskManagerFileInfo;
import org.gudy.azureus2.core3.download.DownloadManager;

public class
LaunchManager
{
	private static final LaunchManager	singleton = new LaunchManager();

	private CopyOnWriteList<LaunchController>	controllers = new CopyOnWriteList<LaunchController>();

	public static LaunchManager
	getManager()
	{
		return( singleton );
	}

	public void
	addController(
		LaunchController	controller )
	{
		controllers.add( controller );
	}

	public void
	removeController(
		LaunchController	controller )
	{
		controllers.remove( controller );
	}

		// the host's side: blocks while a controller asks the user

	public boolean
	launchRequest(
		LaunchTarget		target )
	{
		for ( LaunchController c: controllers ){

			try{
				c.handleRequest( target );

			}catch( Throwable e ){

				return( false );
			}
		}

		return( true );
	}

	public interface
	LaunchController
	{
		public void
		handleRequest(
			LaunchTarget	target )

			throws Throwable;
	}

	public static class
	LaunchTarget
	{
		private DownloadManager			download;
		private DiskManagerFileInfo		file;

		public
		LaunchTarget(
			DownloadManager			_download,
			DiskManagerFileInfo		_file )
		{
			download	= _download;
			file		= _file;
		}

		public DownloadManager
		getDownload()
		{
			return( download );
		}

		public DiskManagerFileInfo
		getFile()
		{
			return( file );
		}
	}
}

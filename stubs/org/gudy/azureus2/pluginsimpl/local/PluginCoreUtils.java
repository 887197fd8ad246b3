/* Stand-in for the host client's PluginCoreUtils: in this host the core download and file are also
 * their plug-in views, so wrapping and unwrapping hand back the same object. */
package org.gudy.azureus2.pluginsimpl.local;

import org.gudy.azureus2.core3.disk.DiskManagerFileInfo;
import org.gudy.azureus2.core3.download.DownloadManager;
import org.gudy.azureus2.plugins.download.Download;

public class
PluginCoreUtils
{
	public static Download
	wrap(
		DownloadManager		dm )
	{
		return( dm );
	}

	public static DownloadManager
	unwrap(
		Download			download )
	{
		return((DownloadManager)download );
	}

	public static org.gudy.azureus2.plugins.disk.DiskManagerFileInfo
	wrap(
		DiskManagerFileInfo		file )
	{
		return( file );
	}

	public static DiskManagerFileInfo
	unwrap(
		org.gudy.azureus2.plugins.disk.DiskManagerFileInfo		file )
	{
		return((DiskManagerFileInfo)file );
	}
}

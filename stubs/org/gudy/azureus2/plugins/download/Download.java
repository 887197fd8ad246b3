/* Stand-in for the host client's plug-in view of a download. */
package org.gudy.azureus2.plugins.download;

import java.util.Map;

import org.gudy.azureus2.plugins.disk.DiskManagerFileInfo;
import org.gudy.azureus2.plugins.torrent.TorrentAttribute;

public interface
Download
{
	public String
	getName();

	public DiskManagerFileInfo[]
	getDiskManagerFileInfo();

	public Map
	getMapAttribute(
		TorrentAttribute	attribute );

	public void
	setMapAttribute(
		TorrentAttribute	attribute,
		Map					value );

	public boolean
	isPersistent();

	public void
	setFlag(
		long		flag,
		boolean		set );
}

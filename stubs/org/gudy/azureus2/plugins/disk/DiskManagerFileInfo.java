/* Stand-in for the host client's plug-in view of a download's file. */
package org.gudy.azureus2.plugins.disk;

import java.io.File;

import org.gudy.azureus2.plugins.download.Download;

public interface
DiskManagerFileInfo
{
	public Download
	getDownload();

	public int
	getIndex();

	public File
	getFile(
		boolean		follow_link );

	public long
	getLength();

	public long
	getDownloaded();

	public boolean
	isSkipped();

	public boolean
	isDeleted();

	public DiskManagerChannel
	createChannel();
}

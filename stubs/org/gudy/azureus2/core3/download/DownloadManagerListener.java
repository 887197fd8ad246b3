/* Stand-in for the host client's core download listener. */
package org.gudy.azureus2.core3.download;

import org.gudy.azureus2.core3.disk.DiskManagerFileInfo;

public interface
DownloadManagerListener
{
	public void
	stateChanged(
		DownloadManager		manager,
		int					state );

	public void
	downloadComplete(
		DownloadManager		manager );

	public void
	completionChanged(
		DownloadManager		manager,
		boolean				completed );

	public void
	positionChanged(
		DownloadManager		download,
		int					old_position,
		int					new_position );

	public void
	filePriorityChanged(
		DownloadManager		download,
		DiskManagerFileInfo	file );
}

/* Stand-in for the host client's listener for a download's disk manager. */
package org.gudy.azureus2.core3.download;

import org.gudy.azureus2.core3.disk.DiskManager;

public interface
DownloadManagerDiskListener
{
	public void
	diskManagerAdded(
		DiskManager		dm );

	public void
	diskManagerRemoved(
		DiskManager		dm );
}

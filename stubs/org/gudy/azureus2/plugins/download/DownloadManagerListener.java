/* Stand-in for the host client's listener of downloads added and removed. */
package org.gudy.azureus2.plugins.download;

public interface
DownloadManagerListener
{
	public void
	downloadAdded(
		Download	download );

	public void
	downloadRemoved(
		Download	download );
}

/* Stand-in for the host client's listener of a read request. */
package org.gudy.azureus2.plugins.disk;

public interface
DiskManagerListener
{
	public void
	eventOccurred(
		DiskManagerEvent	event );
}

/* Stand-in for the host client's disk manager of a download: it tells its listeners of file changes. */
package org.gudy.azureus2.core3.disk;

import com.aelitis.azureus.core.util.CopyOnWriteList;

public class
DiskManager
{
	private CopyOnWriteList<DiskManagerListener>	listeners = new CopyOnWriteList<DiskManagerListener>();

	public void
	addListener(
		DiskManagerListener		l )
	{
		listeners.add( l );
	}

	public void
	fileAccessModeChanged(
		DiskManagerFileInfo		file,
		int						old_mode,
		int						new_mode )
	{
		for ( DiskManagerListener l: listeners ){

			l.fileAccessModeChanged( file, old_mode, new_mode );
		}
	}

	public void
	filePriorityChanged(
		DiskManagerFileInfo		file )
	{
		for ( DiskManagerListener l: listeners ){

			l.filePriorityChanged( file );
		}
	}
}

/* Stand-in for the host client's disk manager listener. */
package org.gudy.azureus2.core3.disk;

public interface
DiskManagerListener
{
	public void
	stateChanged(
		int		old_state,
		int		new_state );

	public void
	filePriorityChanged(
		DiskManagerFileInfo		file );

	public void
	pieceDoneChanged(
		DiskManagerPiece		piece );

	public void
	fileAccessModeChanged(
		DiskManagerFileInfo		file,
		int						old_mode,
		int						new_mode );
}

/* Stand-in for the host client's cell refresher, which keeps animated cells redrawn. Frames step
 * every quarter second; this host redraws every cell each second, so a cell added here is already
 * redrawn and needs nothing more. */
package org.gudy.azureus2.plugins.ui.tables;

import org.gudy.azureus2.core3.util.SystemTime;

public class
TableCellRefresher
{
	public static int
	getRefreshIndex(
		int		refresh_every,
		int		num_frames )
	{
		return((int)(( SystemTime.getMonotonousTime() / ( 250L * refresh_every )) % num_frames ));
	}

	public static void
	addCell(
		TableColumn		column,
		TableCell		cell )
	{
	}
}

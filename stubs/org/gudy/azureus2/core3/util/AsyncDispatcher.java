/* Stand-in for the host client's AsyncDispatcher: runs its tasks one at a time, in order, on its own thread. */
package org.gudy.azureus2.core3.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class
AsyncDispatcher
{
	private final ExecutorService	executor =
		Executors.newSingleThreadExecutor(
			r -> {
				Thread t = new Thread( r, "AsyncDispatcher" );

				t.setDaemon( true );

				return( t );
			});

	public void
	dispatch(
		AERunnable	target )
	{
		executor.execute( target );
	}
}

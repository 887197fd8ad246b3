/* Stand-in for the host client's SimpleTimer: runs each event at its time on a timer thread. */
package org.gudy.azureus2.core3.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class
SimpleTimer
{
	private static final ScheduledExecutorService	timer =
		Executors.newSingleThreadScheduledExecutor(
			r -> {
				Thread t = new Thread( r, "SimpleTimer" );

				t.setDaemon( true );

				return( t );
			});

	public static TimerEvent
	addEvent(
		String					name,
		long					when,
		TimerEventPerformer		performer )
	{
		TimerEvent event = new TimerEvent();

		timer.schedule(
			new AERunnable()
			{
				public void
				runSupport()
				{
					performer.perform( event );
				}
			},
			Math.max( 0, when - SystemTime.getCurrentTime()), TimeUnit.MILLISECONDS );

		return( event );
	}
}

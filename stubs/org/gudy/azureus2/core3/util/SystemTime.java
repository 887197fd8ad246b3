/* Stand-in for the host client's SystemTime: wall-clock and monotonic milliseconds. */
package org.gudy.azureus2.core3.util;

public class
SystemTime
{
	public static long
	getCurrentTime()
	{
		return( System.currentTimeMillis());
	}

	public static long
	getMonotonousTime()
	{
		return( System.nanoTime() / 1000000 );
	}
}

/* Stand-in for the host client's Debug: prints the stack trace. */
package org.gudy.azureus2.core3.util;

public class
Debug
{
	public static void
	out(
		String		str )
	{
		new Exception( str ).printStackTrace();
	}

	public static void
	out(
		Throwable	e )
	{
		e.printStackTrace();
	}

	public static void
	printStackTrace(
		Throwable	e )
	{
		e.printStackTrace();
	}
}

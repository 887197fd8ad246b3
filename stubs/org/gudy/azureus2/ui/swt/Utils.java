/* Stand-in for the host client's SWT utilities: work on the UI thread, and launching an address,
 * which this host only logs. */
package org.gudy.azureus2.ui.swt;

import org.eclipse.swt.widgets.Display;

public class
Utils
{
	private static volatile Display	display;

	public static void
	setDisplay(
		Display		_display )
	{
		display = _display;
	}

	public static Display
	getDisplay()
	{
		return( display );
	}

	public static void
	execSWTThread(
		Runnable	code )
	{
		Display d = display;

		if ( d == null || d.isDisposed()){

			return;
		}

		if ( Thread.currentThread() == d.getThread()){

			code.run();

		}else{

			d.asyncExec( code );
		}
	}

	public static void
	launch(
		String		url )
	{
		System.out.println( "Launch: " + url );
	}
}

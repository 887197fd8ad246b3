/* Stand-in for the host client's AERunnable: a Runnable whose failures are reported, not thrown. */
package org.gudy.azureus2.core3.util;

public abstract class
AERunnable
	implements Runnable
{
	public void
	run()
	{
		try{
			runSupport();

		}catch( Throwable e ){

			Debug.out( e );
		}
	}

	public abstract void
	runSupport();
}

/* Stand-in for the host client's AESemaphore: reserve( ms ) waits up to ms for a release. */
package org.gudy.azureus2.core3.util;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class
AESemaphore
{
	private final Semaphore	sem = new Semaphore( 0 );

	public
	AESemaphore(
		String		name )
	{
	}

	public boolean
	reserve(
		long		millis )
	{
		try{
			return( sem.tryAcquire( millis, TimeUnit.MILLISECONDS ));

		}catch( InterruptedException e ){

			return( false );
		}
	}

	public void
	release()
	{
		sem.release();
	}
}

/* Stand-in for the host client's pooled buffer; this host has no pool, so returning it drops it. */
package org.gudy.azureus2.plugins.utils;

import java.nio.ByteBuffer;

public class
PooledByteBuffer
{
	private ByteBuffer	buffer;

	public
	PooledByteBuffer(
		ByteBuffer		_buffer )
	{
		buffer	= _buffer;
	}

	public ByteBuffer
	toByteBuffer()
	{
		return( buffer );
	}

	public void
	returnToPool()
	{
		buffer	= null;
	}
}

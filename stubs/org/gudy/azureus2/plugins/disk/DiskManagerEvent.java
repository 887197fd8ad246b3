/* Stand-in for the host client's event of a read request: a chunk read, a failure or a block. */
package org.gudy.azureus2.plugins.disk;

import org.gudy.azureus2.plugins.utils.PooledByteBuffer;

public class
DiskManagerEvent
{
	public static final int	EVENT_TYPE_SUCCESS	= 1;
	public static final int	EVENT_TYPE_FAILED	= 2;
	public static final int	EVENT_TYPE_BLOCKED	= 3;

	private int					type;
	private PooledByteBuffer	buffer;
	private int					length;
	private Throwable			failure;

	protected
	DiskManagerEvent(
		int					_type,
		PooledByteBuffer	_buffer,
		int					_length,
		Throwable			_failure )
	{
		type	= _type;
		buffer	= _buffer;
		length	= _length;
		failure	= _failure;
	}

	public int
	getType()
	{
		return( type );
	}

	public PooledByteBuffer
	getBuffer()
	{
		return( buffer );
	}

	public int
	getLength()
	{
		return( length );
	}

	public Throwable
	getFailure()
	{
		return( failure );
	}
}

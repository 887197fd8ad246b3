/* Stand-in for the host client's read request on a channel: run() reads the file in chunks and
 * hands each to the listeners, or tells them of the failure. */
package org.gudy.azureus2.plugins.disk;

import com.aelitis.azureus.core.util.CopyOnWriteList;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.gudy.azureus2.plugins.utils.PooledByteBuffer;

public class
DiskManagerRequest
{
	public static final int	REQUEST_READ	= 1;

	private DiskManagerFileInfo		file;
	private long					offset;
	private long					length;
	private int						max_chunk	= 65536;
	private volatile boolean		cancelled;

	private CopyOnWriteList<DiskManagerListener>	listeners = new CopyOnWriteList<DiskManagerListener>();

	protected
	DiskManagerRequest(
		DiskManagerFileInfo		_file )
	{
		file	= _file;
	}

	public void
	setType(
		int		type )
	{
	}

	public void
	setOffset(
		long	_offset )
	{
		offset = _offset;
	}

	public void
	setLength(
		long	_length )
	{
		length = _length;
	}

	public void
	setMaximumReadChunkSize(
		int		size )
	{
		max_chunk = size;
	}

	public void
	addListener(
		DiskManagerListener		l )
	{
		listeners.add( l );
	}

	public void
	cancel()
	{
		cancelled = true;
	}

	/**
	 * Reads the file as it stands, downloaded or not, and never sends a blocked event, unlike the
	 * host client, which waits on missing pieces and reports the block.
	 */
	public void
	run()
	{
		try( RandomAccessFile raf = new RandomAccessFile( file.getFile( true ), "r" )){

			long	pos	= offset;
			long	end	= offset + length;

			while( pos < end && !cancelled ){

				int	len = (int)Math.min( max_chunk, end - pos );

				byte[]	chunk = new byte[ len ];

				raf.seek( pos );

				raf.readFully( chunk );

				fire( new DiskManagerEvent( DiskManagerEvent.EVENT_TYPE_SUCCESS, new PooledByteBuffer( ByteBuffer.wrap( chunk )), len, null ));

				pos += len;
			}
		}catch( Throwable e ){

			fire( new DiskManagerEvent( DiskManagerEvent.EVENT_TYPE_FAILED, null, 0, e ));
		}
	}

	private void
	fire(
		DiskManagerEvent	event )
	{
		for ( DiskManagerListener l: listeners ){

			l.eventOccurred( event );
		}
	}
}

/* Stand-in for the host client's persistent download state: its flags. */
package org.gudy.azureus2.core3.download;

public class
DownloadManagerState
{
	private long	flags;

	public synchronized boolean
	getFlag(
		long		flag )
	{
		return(( flags & flag ) != 0 );
	}

	public synchronized void
	setFlag(
		long		flag,
		boolean		set )
	{
		flags = set?( flags | flag ):( flags & ~flag );
	}
}

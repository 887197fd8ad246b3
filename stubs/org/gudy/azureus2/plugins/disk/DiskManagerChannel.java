/* Stand-in for the host client's channel onto a download's file: reads through it come as requests. */
package org.gudy.azureus2.plugins.disk;

public class
DiskManagerChannel
{
	private DiskManagerFileInfo		file;

	public
	DiskManagerChannel(
		DiskManagerFileInfo		_file )
	{
		file	= _file;
	}

	public DiskManagerRequest
	createRequest()
	{
		return( new DiskManagerRequest( file ));
	}

	public void
	destroy()
	{
	}
}

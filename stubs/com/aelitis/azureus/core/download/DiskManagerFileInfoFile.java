/* Stand-in for the host client's file info over a plain file, outside any download. */
package com.aelitis.azureus.core.download;

import java.io.File;

import org.gudy.azureus2.core3.disk.DiskManagerFileInfo;

public class
DiskManagerFileInfoFile
	extends DiskManagerFileInfo
{
	public
	DiskManagerFileInfoFile(
		File		file )
	{
		super( null, 0, file, file.length());
	}
}

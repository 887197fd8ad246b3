/* Stand-in for the host client's AETemporaryFileHandler: temporary files deleted at exit. */
package org.gudy.azureus2.core3.util;

import java.io.File;
import java.io.IOException;

public class
AETemporaryFileHandler
{
	public static File
	createTempFile()

		throws IOException
	{
		File f = File.createTempFile( "AZU", ".tmp" );

		f.deleteOnExit();

		return( f );
	}
}

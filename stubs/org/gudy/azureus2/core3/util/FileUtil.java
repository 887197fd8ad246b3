/* Stand-in for the host client's FileUtil: deletes a file or folder tree. */
package org.gudy.azureus2.core3.util;

import java.io.File;

public class
FileUtil
{
	public static void
	recursiveDeleteNoCheck(
		File		file )
	{
		File[] kids = file.listFiles();

		if ( kids != null ){

			for ( File kid: kids ){

				recursiveDeleteNoCheck( kid );
			}
		}

		file.delete();
	}
}

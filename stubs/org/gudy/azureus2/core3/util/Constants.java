/* Stand-in for the host client's Constants: the platform comes from the JVM, or from the
 * system property host.platform (such as "Mac OS X" or "Windows") naming the platform the host poses as. */
package org.gudy.azureus2.core3.util;

public class
Constants
{
	private static final String	platform	= System.getProperty( "host.platform", System.getProperty( "os.name" )).toLowerCase();

	public static final boolean	isWindows	= platform.startsWith( "windows" );
	public static final boolean	isOSX		= platform.startsWith( "mac" );
}

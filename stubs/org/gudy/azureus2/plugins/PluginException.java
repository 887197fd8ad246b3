/* Stand-in for the host client's plug-in exception. */
package org.gudy.azureus2.plugins;

public class
PluginException
	extends Exception
{
	public
	PluginException(
		String		message )
	{
		super( message );
	}
}

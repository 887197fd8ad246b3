/* Stand-in for the host client's logger: one channel per name, its diagnostics in the logs folder. */
package org.gudy.azureus2.plugins.logging;

import java.io.File;

public class
Logger
{
	private File	log_dir;

	public
	Logger(
		File	_log_dir )
	{
		log_dir	= _log_dir;
	}

	public LoggerChannel
	getChannel(
		String	name )
	{
		return( new LoggerChannel( name, new File( log_dir, name + ".log" )));
	}
}

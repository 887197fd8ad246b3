/* Stand-in for the host client's logger channel: prints each line, hands it to the listeners and,
 * once its diagnostics are forced on, writes it to the channel's log file. */
package org.gudy.azureus2.plugins.logging;

import com.aelitis.azureus.core.util.CopyOnWriteList;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class
LoggerChannel
{
	public static final int	LT_INFORMATION	= 1;

	private String		name;
	private File		log_file;

	private DiagnosticsLogger	diagnostic_logger;

	private CopyOnWriteList<LoggerChannelListener>	listeners = new CopyOnWriteList<LoggerChannelListener>();

	protected
	LoggerChannel(
		String		_name,
		File		_log_file )
	{
		name		= _name;
		log_file	= _log_file;
	}

	public void
	setDiagnostic()
	{
		diagnostic_logger = new DiagnosticsLogger( log_file );
	}

	public void
	addListener(
		LoggerChannelListener	l )
	{
		listeners.add( l );
	}

	public void
	log(
		String		message )
	{
		System.out.println( "[" + name + "] " + message );

		diagnose( message, null );

		for ( LoggerChannelListener l: listeners ){

			l.messageLogged( LT_INFORMATION, message );
		}
	}

	public void
	log(
		Throwable	error )
	{
		log( "", error );
	}

	public void
	log(
		String		message,
		Throwable	error )
	{
		System.out.println( "[" + name + "] " + message + " " + error );

		diagnose( message, error );

		for ( LoggerChannelListener l: listeners ){

			l.messageLogged( message, error );
		}
	}

	private void
	diagnose(
		String		message,
		Throwable	error )
	{
		DiagnosticsLogger	dl = diagnostic_logger;

		if ( dl != null ){

			dl.log( message, error );
		}
	}

	private static class
	DiagnosticsLogger
	{
		private File		file;
		/**
		 * Starts false, and this stub has no setForce, so nothing ever reaches the log file; the
		 * client's channel offers setForce to write there.
		 */
		private boolean		force;

		private
		DiagnosticsLogger(
			File	_file )
		{
			file	= _file;
		}

		private synchronized void
		log(
			String		message,
			Throwable	error )
		{
			if ( !force ){

				return;
			}

			file.getParentFile().mkdirs();

			try( PrintWriter pw = new PrintWriter( new FileWriter( file, true ))){

				pw.println( message );

				if ( error != null ){

					error.printStackTrace( pw );
				}
			}catch( Throwable e ){

				e.printStackTrace();
			}
		}
	}
}

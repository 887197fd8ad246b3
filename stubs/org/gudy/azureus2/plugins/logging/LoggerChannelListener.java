/* Stand-in for the host client's logger channel listener. */
package org.gudy.azureus2.plugins.logging;

public interface
LoggerChannelListener
{
	public void
	messageLogged(
		int			type,
		String		content );

	public void
	messageLogged(
		String		str,
		Throwable	error );
}

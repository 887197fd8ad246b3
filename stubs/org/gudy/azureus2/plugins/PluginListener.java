/* Stand-in for the host client's plug-in life-cycle listener. */
package org.gudy.azureus2.plugins;

public interface
PluginListener
{
	public void
	initializationComplete();

	public void
	closedownInitiated();

	public void
	closedownComplete();
}

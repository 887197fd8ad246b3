/*
 * Callback made with no arguments after each licence check settles the plugin state.
 */
package com.calremex.azureus.plugins.antivirus;

public interface
AntiVirusPluginListener
{
	public void
	stateChanged();
}

/* Stand-in for the host client's plug-in type. */
package org.gudy.azureus2.plugins;

public interface
Plugin
{
	public void
	initialize(
		PluginInterface		plugin_interface )

		throws PluginException;
}

/* Stand-in for the host client's plug-in config: values kept by key. */
package org.gudy.azureus2.plugins;

import java.util.concurrent.ConcurrentHashMap;

public class
PluginConfig
{
	/**
	 * Values are held only in memory here, unlike the host client, which saves plug-in parameters.
	 */
	private ConcurrentHashMap<String,Object>	values = new ConcurrentHashMap<String,Object>();

	public void
	setPluginParameter(
		String		key,
		boolean		value )
	{
		values.put( key, value );
	}

	public void
	setPluginParameter(
		String		key,
		long		value )
	{
		values.put( key, value );
	}

	public void
	setPluginParameter(
		String		key,
		String		value )
	{
		values.put( key, value );
	}

	public boolean
	getPluginBooleanParameter(
		String		key,
		boolean		def )
	{
		return((Boolean)values.getOrDefault( key, def ));
	}

	public long
	getPluginLongParameter(
		String		key,
		long		def )
	{
		return((Long)values.getOrDefault( key, def ));
	}
}

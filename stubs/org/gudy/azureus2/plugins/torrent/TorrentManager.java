/* Stand-in for the host client's torrent manager: one attribute per plug-in attribute name. */
package org.gudy.azureus2.plugins.torrent;

import java.util.HashMap;
import java.util.Map;

public class
TorrentManager
{
	private Map<String,TorrentAttribute>	attributes = new HashMap<String,TorrentAttribute>();

	public synchronized TorrentAttribute
	getPluginAttribute(
		String		name )
	{
		return( attributes.computeIfAbsent( name, TorrentAttribute::new ));
	}
}

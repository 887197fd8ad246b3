/* Stand-in for the host client's torrent attribute: a named key for a download's attributes. */
package org.gudy.azureus2.plugins.torrent;

public class
TorrentAttribute
{
	private String	name;

	public
	TorrentAttribute(
		String		_name )
	{
		name	= _name;
	}

	public String
	getName()
	{
		return( name );
	}
}

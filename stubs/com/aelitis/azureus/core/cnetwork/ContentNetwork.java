/* Stand-in for the host client's content network: its site, named by the setting
 * content.network.site, which defaults to this machine. */
package com.aelitis.azureus.core.cnetwork;

public class
ContentNetwork
{
	private String	site = System.getProperty( "content.network.site", "http://localhost/" );

	public String
	getSiteRelativeURL(
		String		relative_url,
		boolean		append_suffix )
	{
		return( site + relative_url );
	}
}

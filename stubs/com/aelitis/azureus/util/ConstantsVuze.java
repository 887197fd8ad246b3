/* Stand-in for the host client's ConstantsVuze: the default content network. */
package com.aelitis.azureus.util;

import com.aelitis.azureus.core.cnetwork.ContentNetwork;

public class
ConstantsVuze
{
	private static final ContentNetwork	default_network = new ContentNetwork();

	public static ContentNetwork
	getDefaultContentNetwork()
	{
		return( default_network );
	}
}

/* Stand-in for the host client's UrlUtils: URL-encodes a query value as UTF-8. */
package org.gudy.azureus2.core3.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class
UrlUtils
{
	public static String
	encode(
		String		str )
	{
		return( URLEncoder.encode( str, StandardCharsets.UTF_8 ));
	}
}

/* Stand-in for the host client's Base32, handing on to commons-codec: unpadded RFC 4648 base 32. */
package org.gudy.azureus2.core3.util;

public class
Base32
{
	public static String
	encode(
		byte[]		data )
	{
		return( new org.apache.commons.codec.binary.Base32().encodeAsString( data ).replace( "=", "" ));
	}
}

/* Stand-in for the host client's BDecoder, handing on to the bencode library from Maven Central. */
package org.gudy.azureus2.core3.util;

import com.dampcake.bencode.Bencode;
import com.dampcake.bencode.Type;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class
BDecoder
{
	public static Map<String,Object>
	decode(
		byte[]		data )
	{
		return( new Bencode( true ).decode( data, Type.DICTIONARY ));
	}

		// byte strings in the map become UTF-8 Strings

	public static Map<String,Object>
	decodeStrings(
		Map<String,Object>	map )
	{
		Map<String,Object> result = new HashMap<String,Object>();

		for ( Map.Entry<String,Object> e: map.entrySet()){

			Object value = e.getValue();

			if ( value instanceof ByteBuffer ){

				value = StandardCharsets.UTF_8.decode(((ByteBuffer)value).duplicate()).toString();
			}

			result.put( e.getKey(), value );
		}

		return( result );
	}
}

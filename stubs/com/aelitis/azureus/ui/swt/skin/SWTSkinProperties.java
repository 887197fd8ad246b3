/* Stand-in for the host client's skin properties: values by key, from skin properties files. */
package com.aelitis.azureus.ui.swt.skin;

import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

public class
SWTSkinProperties
{
	protected Properties	properties	= new Properties();
	protected ClassLoader	loader		= SWTSkinProperties.class.getClassLoader();
	protected String		path		= "";

	public void
	addProperties(
		SWTSkinProperties	other )
	{
		properties.putAll( other.properties );
	}

	public Set<String>
	getKeys()
	{
		return( properties.stringPropertyNames());
	}

	public String
	getStringValue(
		String		key )
	{
		return( properties.getProperty( key ));
	}

	public int
	getIntValue(
		String		key,
		int			def )
	{
		String value = getStringValue( key );

		return( value==null?def:Integer.parseInt( value.trim()));
	}

		// the file the key's value names, relative to the properties file's folder

	public InputStream
	getResourceAsStream(
		String		key )
	{
		String value = getStringValue( key );

		return( value==null?null:loader.getResourceAsStream( path + value ));
	}
}

/* Stand-in for the host client's skin properties file: path + name + ".properties" from the loader. */
package com.aelitis.azureus.ui.swt.skin;

import java.io.InputStream;

import org.gudy.azureus2.core3.util.Debug;

public class
SWTSkinPropertiesImpl
	extends SWTSkinProperties
{
	public
	SWTSkinPropertiesImpl(
		ClassLoader		_loader,
		String			_path,
		String			name )
	{
		loader	= _loader;
		path	= _path;

		try( InputStream is = loader.getResourceAsStream( path + name + ".properties" )){

			properties.load( is );

		}catch( Throwable e ){

			Debug.out( e );
		}
	}
}

/* Stand-in for the host client's image loader: images by id, from the skin properties files added. */
package com.aelitis.azureus.ui.swt.imageloader;

import com.aelitis.azureus.ui.swt.skin.SWTSkinProperties;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;
import org.gudy.azureus2.core3.util.Debug;
import org.gudy.azureus2.ui.swt.Utils;

public class
ImageLoader
{
	private static final ImageLoader	singleton = new ImageLoader();

	private Map<String,SWTSkinProperties>	files	= new HashMap<String,SWTSkinProperties>();
	private Map<String,Image[]>				images	= new HashMap<String,Image[]>();
	private Display							images_display;

	public static ImageLoader
	getInstance()
	{
		return( singleton );
	}

		// the image of the file the id names; a few blank frames for an id it doesn't know. Images
		// are made once per display.

	public synchronized Image[]
	getImages(
		String		id )
	{
		Display display = Utils.getDisplay();

		if ( display != images_display ){

			images.clear();

			images_display = display;
		}

		Image[] result = images.get( id );

		if ( result == null ){

			SWTSkinProperties props = files.get( id );

			if ( props != null ){

				try( InputStream is = props.getResourceAsStream( id )){

					result = new Image[]{ new Image( display, is )};

				}catch( Throwable e ){

					Debug.out( e );
				}
			}

			if ( result == null ){

				result = new Image[4];

				for ( int i=0;i<result.length;i++ ){

					ImageData data = new ImageData( 16, 16, 24, new PaletteData( 0xff0000, 0xff00, 0xff ));

					data.alphaData = new byte[ 16*16 ];

					result[i] = new Image( display, data );
				}
			}

			images.put( id, result );
		}

		return( result );
	}

		// each key an image id, each value its file, relative to the properties file's folder

	public synchronized void
	addSkinProperties(
		SWTSkinProperties	properties )
	{
		for ( String id: properties.getKeys()){

			files.put( id, properties );
		}
	}
}

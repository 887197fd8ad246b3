/* Stand-in for the host client's skin image: a Label showing an image that the image loader has by id. */
package com.aelitis.azureus.ui.swt.skin;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Label;

public class
SWTSkinObjectImage
	extends SWTSkinObject
{
	public
	SWTSkinObjectImage(
		SWTSkin			skin,
		String			id,
		SWTSkinObject	parent,
		Label			label )
	{
		super( skin, id, parent, label );
	}

	public void
	setImageByID(
		String		image_id,
		Runnable	callback )
	{
		Image[] images = skin.getImageLoader( null ).getImages( image_id );

		((Label)control).setImage( images.length==0?null:images[0] );

		if ( callback != null ){

			callback.run();
		}
	}
}

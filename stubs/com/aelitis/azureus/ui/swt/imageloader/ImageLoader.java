/* Stand-in for the host client's image loader. SKELETON */
package com.aelitis.azureus.ui.swt.imageloader;

import com.aelitis.azureus.ui.swt.skin.SWTSkinProperties;

import org.eclipse.swt.graphics.Image;

public class
ImageLoader
{
	private static final ImageLoader	singleton = new ImageLoader();

	public static ImageLoader
	getInstance()
	{
		return( singleton );
	}

	public Image[]
	getImages(
		String		id )
	{
		return( new Image[0] );
	}

	public void
	addSkinProperties(
		SWTSkinProperties	properties )
	{
	}
}

/* Stand-in for the host client's skin. SKELETON */
package com.aelitis.azureus.ui.swt.skin;

import com.aelitis.azureus.ui.swt.imageloader.ImageLoader;

public class
SWTSkin
{
	public SWTSkinProperties
	getSkinProperties()
	{
		return( null );
	}

	public ImageLoader
	getImageLoader(
		SWTSkinProperties	properties )
	{
		return( null );
	}

	public SWTSkinObject
	createSkinObject(
		String			id,
		String			prop_id,
		SWTSkinObject	parent )
	{
		return( null );
	}

	public SWTSkinObject
	getSkinObject(
		String			id )
	{
		return( null );
	}

	public SWTSkinObject
	getSkinObject(
		String			id,
		SWTSkinObject	parent )
	{
		return( null );
	}

	public void
	layout()
	{
	}
}

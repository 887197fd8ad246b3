/* Stand-in for the host client's skin image. SKELETON */
package com.aelitis.azureus.ui.swt.skin;

public class
SWTSkinObjectImage
	extends SWTSkinObject
{
	public void
	setImageByID(
		String		image_id,
		Runnable	callback )
	{
	}
}

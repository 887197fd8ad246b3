/* Stand-in for the host client's skin properties file. SKELETON */
package com.aelitis.azureus.ui.swt.skin;

public class
SWTSkinPropertiesImpl
	extends SWTSkinProperties
{
	public
	SWTSkinPropertiesImpl(
		ClassLoader		loader,
		String			path,
		String			name )
	{
	}
}

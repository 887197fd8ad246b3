/* Stand-in for the host client's skin container. SKELETON */
package com.aelitis.azureus.ui.swt.skin;

public class
SWTSkinObjectContainer
	extends SWTSkinObject
{
}

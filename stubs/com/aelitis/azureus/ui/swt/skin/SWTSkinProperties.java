/* Stand-in for the host client's skin properties. SKELETON */
package com.aelitis.azureus.ui.swt.skin;

public class
SWTSkinProperties
{
}

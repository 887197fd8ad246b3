/* Stand-in for the host client's SWT graphic: an image. */
package org.gudy.azureus2.ui.swt.plugins;

import org.eclipse.swt.graphics.Image;
import org.gudy.azureus2.plugins.ui.Graphic;

public class
UISWTGraphic
	implements Graphic
{
	private Image	image;

	public
	UISWTGraphic(
		Image	_image )
	{
		image	= _image;
	}

	public Image
	getImage()
	{
		return( image );
	}
}

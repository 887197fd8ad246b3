/* Stand-in for the host client's SWT user interface: images from the plug-in's resources, graphics,
 * and entries on the host's status bar. */
package org.gudy.azureus2.ui.swt.plugins;

import java.io.InputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.gudy.azureus2.plugins.ui.UIInstance;

public class
UISWTInstance
	implements UIInstance
{
	private Composite	status_bar;

	public
	UISWTInstance(
		Composite	_status_bar )
	{
		status_bar	= _status_bar;
	}

	public Image
	loadImage(
		String		resource )
	{
		try( InputStream is = UISWTInstance.class.getClassLoader().getResourceAsStream( resource )){

			return( is==null?null:new Image( status_bar.getDisplay(), is ));

		}catch( Throwable e ){

			e.printStackTrace();

			return( null );
		}
	}

	public UISWTGraphic
	createGraphic(
		Image		image )
	{
		return( new UISWTGraphic( image ));
	}

	public UISWTStatusEntry
	createStatusEntry()
	{
		return( new UISWTStatusEntry( status_bar ));
	}
}

/* Stand-in for the host client's skin text: a Label, or a Link whose clicks go to the URL listeners. */
package com.aelitis.azureus.ui.swt.skin;

import com.aelitis.azureus.core.util.CopyOnWriteList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.gudy.azureus2.plugins.utils.LocaleUtilities;
import org.gudy.azureus2.ui.swt.shells.GCStringPrinter;

public class
SWTSkinObjectText
	extends SWTSkinObject
{
	private CopyOnWriteList<SWTSkinObjectText_UrlClickedListener>	url_listeners = new CopyOnWriteList<SWTSkinObjectText_UrlClickedListener>();

	public
	SWTSkinObjectText(
		SWTSkin			skin,
		String			id,
		SWTSkinObject	parent,
		Control			label_or_link )
	{
		super( skin, id, parent, label_or_link );

		control.addListener( SWT.Selection, e -> {
			GCStringPrinter.URLInfo info = new GCStringPrinter.URLInfo();

			info.url = e.text;

			for ( SWTSkinObjectText_UrlClickedListener l: url_listeners ){

				l.urlClicked( info );
			}
		});
	}

	public void
	setText(
		String		text )
	{
		if ( control instanceof Link ){

			((Link)control).setText( text );

		}else{

			((Label)control).setText( text );
		}
	}

		// the text of that id in the host's message table

	public void
	setTextID(
		String		id )
	{
		setText( LocaleUtilities.getMessageText( id ));
	}

	public void
	setTextColor(
		Color		color )
	{
		control.setForeground( color );
	}

	public void
	addUrlClickedListener(
		SWTSkinObjectText_UrlClickedListener	l )
	{
		url_listeners.add( l );
	}
}

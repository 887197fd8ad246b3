/* Stand-in for the host client's status bar entry: a label on the host's status bar showing image,
 * text and tooltip; a click on it tells the listener. */
package org.gudy.azureus2.ui.swt.plugins;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.gudy.azureus2.ui.swt.Utils;

/**
 * Backs the entry with one CLabel; each setter except setListener pushes all fields to it on the
 * SWT thread and lays out the whole shell, and the label starts hidden until setVisible(true).
 */
public class
UISWTStatusEntry
{
	private CLabel		label;

	private volatile String		text		= "";
	private volatile String		tooltip;
	private volatile Image		image;
	private volatile boolean	image_enabled;
	private volatile boolean	visible;

	private volatile UISWTStatusEntryListener	listener;

	protected
	UISWTStatusEntry(
		Composite	status_bar )
	{
		label = new CLabel( status_bar, SWT.SHADOW_NONE );

		label.addListener( SWT.MouseUp, e -> {
			UISWTStatusEntryListener l = listener;

			if ( l != null ){

				l.entryClicked( this );
			}
		});

		update();
	}

	public CLabel
	getControl()
	{
		return( label );
	}

	public String
	getText()
	{
		return( text );
	}

	public String
	getTooltipText()
	{
		return( tooltip );
	}

	public Image
	getImage()
	{
		return( image );
	}

	public void
	setImageEnabled(
		boolean		enabled )
	{
		image_enabled = enabled;

		update();
	}

	public void
	setVisible(
		boolean		_visible )
	{
		visible = _visible;

		update();
	}

	public void
	setImage(
		Image		_image )
	{
		image = _image;

		update();
	}

	public void
	setText(
		String		_text )
	{
		text = _text;

		update();
	}

	public void
	setTooltipText(
		String		_tooltip )
	{
		tooltip = _tooltip;

		update();
	}

	public void
	setListener(
		UISWTStatusEntryListener	l )
	{
		listener = l;
	}

	public void
	destroy()
	{
		Utils.execSWTThread(() -> {
			if ( !label.isDisposed()){

				Composite bar = label.getParent();

				label.dispose();

				bar.layout( true );
			}
		});
	}

	private void
	update()
	{
		Utils.execSWTThread(() -> {
			if ( !label.isDisposed()){

				label.setVisible( visible );
				label.setImage( image_enabled?image:null );
				label.setText( text );
				label.setToolTipText( tooltip );

				label.getShell().layout( true, true );
			}
		});
	}
}

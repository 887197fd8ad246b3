/* Stand-in for the host client's skinned message box: an SWT dialog with its skin and buttons. */
package com.aelitis.azureus.ui.swt.views.skin;

import com.aelitis.azureus.ui.UserPrompterResultListener;
import com.aelitis.azureus.ui.swt.imageloader.ImageLoader;
import com.aelitis.azureus.ui.swt.skin.SWTSkin;
import com.aelitis.azureus.ui.swt.skin.SWTSkinObjectContainer;
import com.aelitis.azureus.ui.swt.skin.SWTSkinProperties;
import com.aelitis.azureus.ui.swt.skin.SWTSkinPropertiesImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.gudy.azureus2.core3.util.Debug;
import org.gudy.azureus2.ui.swt.Utils;

public class
VuzeMessageBox
{
	private String		title;
	private String		text;
	private String[]	buttons;
	private int			default_option;
	private Integer[]	button_vals;
	private String		icon_id;

	private SWTSkinProperties		skin_properties	= new SWTSkinProperties();
	private VuzeMessageBoxListener	listener;

	private List<UserPrompterResultListener>	result_listeners = new ArrayList<UserPrompterResultListener>();

	private volatile Integer	result;
	private CountDownLatch		closed = new CountDownLatch( 1 );

	public
	VuzeMessageBox(
		String		_title,
		String		_text,
		String[]	_buttons,
		int			_default_option )
	{
		title			= _title;
		text			= _text;
		buttons			= _buttons;
		default_option	= _default_option;
	}

		// the value each button closes the box with; by default its index

	public void
	setButtonVals(
		Integer[]	vals )
	{
		button_vals = vals;
	}

		// a skin properties file, path + name + ".properties", from the class's loader

	public void
	addResourceBundle(
		Class<?>	cla,
		String		path,
		String		name )
	{
		skin_properties.addProperties( new SWTSkinPropertiesImpl( cla.getClassLoader(), path, name ));
	}

	public void
	setListener(
		VuzeMessageBoxListener	l )
	{
		listener = l;
	}

		// the image shown at the top; set before open or while the shell is made ready

	public void
	setIconResource(
		String		id )
	{
		icon_id = id;
	}

		// shows the dialog: the image at the top, the skin container that the listener fills once the
		// shell is ready, and the buttons, each closing it with its value; closing the shell otherwise
		// gives SWT.CANCEL. Every result listener hears the value.

	public void
	open(
		UserPrompterResultListener	l )
	{
		if ( l != null ){

			addListener( l );
		}

		Display display = Utils.getDisplay();

		if ( display == null || display.isDisposed()){

			closed( SWT.CANCEL );

		}else{

			Utils.execSWTThread( this::build );
		}
	}

	private void
	build()
	{
		Shell shell = new Shell( Utils.getDisplay(), SWT.DIALOG_TRIM );

		shell.setText( title );
		shell.setLayout( new GridLayout());

		if ( text != null ){

			new Label( shell, SWT.WRAP ).setText( text );
		}

		Composite extra = new Composite( shell, SWT.NONE );

		GridLayout layout = new GridLayout();

		layout.marginWidth = layout.marginHeight = 0;

		extra.setLayout( layout );

		Composite button_area = new Composite( shell, SWT.NONE );

		button_area.setLayoutData( new GridData( SWT.END, SWT.CENTER, true, false ));
		button_area.setLayout( new GridLayout( buttons.length, true ));

		for ( int i=0;i<buttons.length;i++ ){

			Integer value = button_vals==null?i:button_vals[i];

			Button button = new Button( button_area, SWT.PUSH );

			button.setText( buttons[i] );
			button.setData( value );
			button.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ));
			button.addListener( SWT.Selection, e -> {
				shell.setData( value );

				shell.dispose();
			});

			if ( i == default_option ){

				shell.setDefaultButton( button );
			}
		}

		shell.addListener( SWT.Dispose, e -> closed( shell.getData() instanceof Integer?(Integer)shell.getData():SWT.CANCEL ));

		if ( listener != null ){

			try{
				listener.shellReady( shell, new SWTSkinObjectContainer( new SWTSkin( shell, skin_properties ), "extra", null, extra ));

			}catch( Throwable e ){

				Debug.out( e );
			}
		}

		if ( icon_id != null ){

			Label icon = new Label( shell, SWT.NONE );

			icon.setImage( ImageLoader.getInstance().getImages( icon_id )[0] );
			icon.moveAbove( null );
		}

		shell.pack();

		Rectangle	area = shell.getDisplay().getPrimaryMonitor().getClientArea();
		Point		size = shell.getSize();

		shell.setLocation( area.x + ( area.width - size.x )/2, area.y + ( area.height - size.y )/2 );

		shell.open();
	}

	private void
	closed(
		int		value )
	{
		List<UserPrompterResultListener> to_tell;

		synchronized( this ){

			if ( result != null ){

				return;
			}

			result = value;

			to_tell = new ArrayList<UserPrompterResultListener>( result_listeners );
		}

		for ( UserPrompterResultListener l: to_tell ){

			try{
				l.prompterClosed( value );

			}catch( Throwable e ){

				Debug.out( e );
			}
		}

		closed.countDown();
	}

		// a listener added after the box closed hears the result at once

	public void
	addListener(
		UserPrompterResultListener	l )
	{
		synchronized( this ){

			if ( result == null ){

				result_listeners.add( l );

				return;
			}
		}

		l.prompterClosed( result );
	}

		// blocks a caller off the UI thread until the box closes

	public int
	waitUntilClosed()
	{
		try{
			closed.await();

		}catch( InterruptedException e ){

			Thread.currentThread().interrupt();

			return( SWT.CANCEL );
		}

		return( result );
	}
}

/* Stand-in for the host client's skin: SWT controls built from the skin properties, found by id. */
package com.aelitis.azureus.ui.swt.skin;

import com.aelitis.azureus.ui.swt.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.gudy.azureus2.plugins.utils.LocaleUtilities;

public class
SWTSkin
{
	private Shell					shell;
	private SWTSkinProperties		properties;
	private List<SWTSkinObject>		objects = new ArrayList<SWTSkinObject>();

	public
	SWTSkin(
		Shell				_shell,
		SWTSkinProperties	_properties )
	{
		shell		= _shell;
		properties	= _properties;
	}

	public SWTSkinProperties
	getSkinProperties()
	{
		return( properties );
	}

	public ImageLoader
	getImageLoader(
		SWTSkinProperties	properties )
	{
		return( ImageLoader.getInstance());
	}

		// each id's ".type" says what it is: container (a Composite holding the ids in ".widgets", in
		// ".columns" columns), text (a Label, or a Link when its text holds one; ".text.id" names the
		// text), image (a Label with the image ".image" names) or textbox (a read-only multi-line
		// Text); ".width" and ".height" are size hints

	public SWTSkinObject
	createSkinObject(
		String			id,
		String			prop_id,
		SWTSkinObject	parent )
	{
		Composite	composite	= parent==null?shell:(Composite)parent.getControl();
		String		type		= properties.getStringValue( prop_id + ".type" );
		String		text_id		= properties.getStringValue( prop_id + ".text.id" );
		String		image_id	= properties.getStringValue( prop_id + ".image" );
		GridData	data		= new GridData( SWT.FILL, SWT.CENTER, false, false );

		SWTSkinObject	so;

		if ( "container".equals( type )){

			Composite c = new Composite( composite, SWT.NONE );

			GridLayout layout = new GridLayout( properties.getIntValue( prop_id + ".columns", 1 ), false );

			layout.marginWidth = layout.marginHeight = 0;

			c.setLayout( layout );

			so = new SWTSkinObjectContainer( this, id, parent, c );

			for ( String child: properties.getStringValue( prop_id + ".widgets" ).split( "," )){

				createSkinObject( child.trim(), child.trim(), so );
			}
		}else if ( "image".equals( type )){

			so = new SWTSkinObjectImage( this, id, parent, new Label( composite, SWT.NONE ));

			if ( image_id != null ){

				((SWTSkinObjectImage)so).setImageByID( image_id, null );
			}
		}else if ( "textbox".equals( type )){

			so = new SWTSkinObjectTextbox( this, id, parent, new Text( composite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER ));

			data = new GridData( SWT.FILL, SWT.FILL, true, true );

		}else{

			String text = text_id==null?"":LocaleUtilities.getMessageText( text_id );

			Control control = text.contains( "<a" )?new Link( composite, SWT.NONE ):new Label( composite, SWT.WRAP );

			so = new SWTSkinObjectText( this, id, parent, control );

			((SWTSkinObjectText)so).setText( text );
		}

		data.widthHint	= properties.getIntValue( prop_id + ".width", SWT.DEFAULT );
		data.heightHint	= properties.getIntValue( prop_id + ".height", SWT.DEFAULT );

		so.getControl().setLayoutData( data );

		objects.add( so );

		return( so );
	}

	public SWTSkinObject
	getSkinObject(
		String			id )
	{
		return( getSkinObject( id, null ));
	}

		// the object of that id, within the parent when one is given

	public SWTSkinObject
	getSkinObject(
		String			id,
		SWTSkinObject	parent )
	{
		for ( SWTSkinObject so: objects ){

			if ( so.id.equals( id ) && ( parent == null || so.isWithin( parent ))){

				return( so );
			}
		}

		return( null );
	}

		// lays the shell out again at its new size, as after showing or hiding an object

	public void
	layout()
	{
		shell.pack();

		shell.layout( true, true );
	}
}

/* Stand-in for the host client's basic view of a plug-in: its activity, progress and log area. */
package org.gudy.azureus2.plugins.ui.model;

import java.util.List;

import org.gudy.azureus2.plugins.ui.components.UIComponent;
import org.gudy.azureus2.plugins.ui.components.UITextArea;

public class
BasicPluginViewModel
{
	private String					name;
	private String					config_section_id;
	private List<BasicPluginViewModel>	owner;

	private UIComponent		activity	= new UIComponent();
	private UIComponent		progress	= new UIComponent();
	private UITextArea		log_area	= new UITextArea();

	public
	BasicPluginViewModel(
		String						_name,
		List<BasicPluginViewModel>	_owner )
	{
		name	= _name;
		owner	= _owner;
	}

	public String
	getName()
	{
		return( name );
	}

	public void
	setConfigSectionID(
		String		id )
	{
		// Only stored here; in the host client it links the view to that config section.
		config_section_id = id;
	}

	public UIComponent
	getActivity()
	{
		return( activity );
	}

	public UIComponent
	getProgress()
	{
		return( progress );
	}

	public UITextArea
	getLogArea()
	{
		return( log_area );
	}

	public void
	destroy()
	{
		owner.remove( this );
	}
}

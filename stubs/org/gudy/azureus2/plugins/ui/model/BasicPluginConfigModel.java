/* Stand-in for the host client's basic config section of a plug-in: its parameters in order. */
package org.gudy.azureus2.plugins.ui.model;

import com.aelitis.azureus.core.util.CopyOnWriteList;

import java.util.List;

import org.gudy.azureus2.plugins.PluginConfig;
import org.gudy.azureus2.plugins.ui.config.ActionParameter;
import org.gudy.azureus2.plugins.ui.config.BooleanParameter;
import org.gudy.azureus2.plugins.ui.config.InfoParameter;
import org.gudy.azureus2.plugins.ui.config.Parameter;

public class
BasicPluginConfigModel
{
	private String							section;
	private PluginConfig					config;
	private List<BasicPluginConfigModel>	owner;

	private CopyOnWriteList<Parameter>		parameters = new CopyOnWriteList<Parameter>();

	public
	BasicPluginConfigModel(
		String							_section,
		PluginConfig					_config,
		List<BasicPluginConfigModel>	_owner )
	{
		section	= _section;
		config	= _config;
		owner	= _owner;
	}

	public String
	getSection()
	{
		return( section );
	}

	public List<Parameter>
	getParameters()
	{
		return( parameters );
	}

	public BooleanParameter
	addBooleanParameter2(
		String		key,
		String		label_key,
		boolean		def )
	{
		return( add( new BooleanParameter( config, key, label_key, def )));
	}

	public InfoParameter
	addInfoParameter2(
		String		label_key,
		String		value )
	{
		InfoParameter p = add( new InfoParameter( label_key ));

		p.setValue( value );

		return( p );
	}

	public ActionParameter
	addActionParameter2(
		String		label_key,
		String		button_key )
	{
		return( add( new ActionParameter( label_key, button_key )));
	}

	private <T extends Parameter> T
	add(
		T		p )
	{
		parameters.add( p );

		return( p );
	}

	public void
	destroy()
	{
		owner.remove( this );
	}
}

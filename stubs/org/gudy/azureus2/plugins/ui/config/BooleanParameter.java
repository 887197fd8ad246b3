/* Stand-in for the host client's checkbox parameter: its value lives in the plug-in config, and the
 * parameters enabled on its selection follow it. */
package org.gudy.azureus2.plugins.ui.config;

import com.aelitis.azureus.core.util.CopyOnWriteList;

import org.gudy.azureus2.plugins.PluginConfig;

public class
BooleanParameter
	extends Parameter
{
	private PluginConfig	config;
	private String			key;
	private boolean			def;

	private CopyOnWriteList<Parameter>	enabled_on_selection = new CopyOnWriteList<Parameter>();

	public
	BooleanParameter(
		PluginConfig	_config,
		String			_key,
		String			_label_key,
		boolean			_def )
	{
		super( _label_key );

		config	= _config;
		key		= _key;
		def		= _def;
	}

	public boolean
	getValue()
	{
		return( config.getPluginBooleanParameter( key, def ));
	}

	public void
	setValue(
		boolean		value )
	{
		config.setPluginParameter( key, value );

		for ( Parameter p: enabled_on_selection ){

			p.setEnabled( value );
		}

		fireParameterChanged();
	}

	public void
	addEnabledOnSelection(
		Parameter	p )
	{
		enabled_on_selection.add( p );

		p.setEnabled( getValue());
	}
}

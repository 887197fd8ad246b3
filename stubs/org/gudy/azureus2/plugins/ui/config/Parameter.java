/* Stand-in for the host client's config parameter: its label, whether it is enabled, its listeners. */
package org.gudy.azureus2.plugins.ui.config;

import com.aelitis.azureus.core.util.CopyOnWriteList;

public class
Parameter
{
	private String				label_key;
	private volatile boolean	enabled	= true;

	private CopyOnWriteList<ParameterListener>	listeners = new CopyOnWriteList<ParameterListener>();

	protected
	Parameter(
		String		_label_key )
	{
		label_key	= _label_key;
	}

	public String
	getLabelKey()
	{
		return( label_key );
	}

	public boolean
	isEnabled()
	{
		return( enabled );
	}

	public void
	setEnabled(
		boolean		_enabled )
	{
		enabled = _enabled;
	}

	public void
	addListener(
		ParameterListener	l )
	{
		listeners.add( l );
	}

		// the host's side: the user changed it, or pressed its button

	public void
	fireParameterChanged()
	{
		for ( ParameterListener l: listeners ){

			l.parameterChanged( this );
		}
	}
}

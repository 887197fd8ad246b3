/* Stand-in for the host client's button parameter: pressing it tells the listeners. */
package org.gudy.azureus2.plugins.ui.config;

public class
ActionParameter
	extends Parameter
{
	private String	button_key;

	public
	ActionParameter(
		String		_label_key,
		String		_button_key )
	{
		super( _label_key );

		button_key	= _button_key;
	}

	public String
	getButtonKey()
	{
		return( button_key );
	}
}

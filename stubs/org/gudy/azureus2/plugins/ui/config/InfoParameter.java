/* Stand-in for the host client's information parameter: a label and its text. */
package org.gudy.azureus2.plugins.ui.config;

public class
InfoParameter
	extends Parameter
{
	private volatile String	value;

	public
	InfoParameter(
		String		_label_key )
	{
		super( _label_key );
	}

	public String
	getValue()
	{
		return( value );
	}

	public void
	setValue(
		String		_value )
	{
		value = _value;
	}
}

/* Stand-in for the host client's text area of a view: the text appended so far. */
package org.gudy.azureus2.plugins.ui.components;

public class
UITextArea
	extends UIComponent
{
	private StringBuffer	text = new StringBuffer();

	public void
	appendText(
		String		str )
	{
		text.append( str );
	}

	public String
	getText()
	{
		return( text.toString());
	}
}

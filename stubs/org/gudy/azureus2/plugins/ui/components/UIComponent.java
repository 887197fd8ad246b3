/* Stand-in for the host client's view component: a part that can be shown or hidden. */
package org.gudy.azureus2.plugins.ui.components;

public class
UIComponent
{
	private volatile boolean	visible = true;

	public void
	setVisible(
		boolean		_visible )
	{
		visible = _visible;
	}

	public boolean
	isVisible()
	{
		return( visible );
	}
}

/* Stand-in for the host client's listener of user interfaces attached and detached. */
package org.gudy.azureus2.plugins.ui;

public interface
UIManagerListener
{
	public void
	UIAttached(
		UIInstance	instance );

	public void
	UIDetached(
		UIInstance	instance );
}

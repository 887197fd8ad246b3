/* Stand-in for the host client's listener of a menu item's selection. */
package org.gudy.azureus2.plugins.ui.menus;

public interface
MenuItemListener
{
	public void
	selected(
		MenuItem	menu,
		Object		target );
}

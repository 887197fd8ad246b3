/* Stand-in for the host client's listener called before a menu item is shown. */
package org.gudy.azureus2.plugins.ui.menus;

public interface
MenuItemFillListener
{
	public void
	menuWillBeShown(
		MenuItem	menu,
		Object		data );
}

/* Stand-in for the host client's listener of clicks on a status bar entry. */
package org.gudy.azureus2.ui.swt.plugins;

public interface
UISWTStatusEntryListener
{
	public void
	entryClicked(
		UISWTStatusEntry	entry );
}

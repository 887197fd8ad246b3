/* Stand-in for the host client's listener of a prompt's result. */
package com.aelitis.azureus.ui;

public interface
UserPrompterResultListener
{
	public void
	prompterClosed(
		int		result );
}

/* Stand-in for the host client's TimerEventPerformer. */
package org.gudy.azureus2.core3.util;

public interface
TimerEventPerformer
{
	public void
	perform(
		TimerEvent	event );
}

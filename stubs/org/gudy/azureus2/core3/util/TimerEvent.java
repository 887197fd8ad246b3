/* Stand-in for the host client's TimerEvent: the event handed to its performer. */
package org.gudy.azureus2.core3.util;

public class
TimerEvent
{
}

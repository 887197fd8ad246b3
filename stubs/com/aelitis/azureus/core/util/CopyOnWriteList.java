/* Stand-in for the host client's CopyOnWriteList: a list whose iteration sees a snapshot. */
package com.aelitis.azureus.core.util;

import java.util.concurrent.CopyOnWriteArrayList;

public class
CopyOnWriteList<T>
	extends CopyOnWriteArrayList<T>
{
}

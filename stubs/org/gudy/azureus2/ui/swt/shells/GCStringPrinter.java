/* Stand-in for the host client's string printer: only its link information type is used. */
package org.gudy.azureus2.ui.swt.shells;

public class
GCStringPrinter
{
	public static class
	URLInfo
	{
		public String	url;
	}
}

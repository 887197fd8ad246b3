/* Stand-in for the host client's locale listener. */
package org.gudy.azureus2.plugins.utils;

import java.util.Locale;

public interface
LocaleListener
{
	public void
	localeChanged(
		Locale		locale );
}

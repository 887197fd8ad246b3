/* Stand-in for the host client's utilities offered to a plug-in. */
package org.gudy.azureus2.plugins.utils;

import org.gudy.azureus2.plugins.utils.security.SecurityManager;

/**
 * Gives one locale, feature and security manager per instance.
 */
public class
Utilities
{
	private LocaleUtilities		locale_utilities	= new LocaleUtilities();
	private FeatureManager		feature_manager		= new FeatureManager();
	private SecurityManager		security_manager	= new SecurityManager();

	public LocaleUtilities
	getLocaleUtilities()
	{
		return( locale_utilities );
	}

	public FeatureManager
	getFeatureManager()
	{
		return( feature_manager );
	}

	public SecurityManager
	getSecurityManager()
	{
		return( security_manager );
	}
}

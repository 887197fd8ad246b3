/* Stand-in for the host client's config parameter listener. */
package org.gudy.azureus2.plugins.ui.config;

public interface
ParameterListener
{
	public void
	parameterChanged(
		Parameter	param );
}

/* Stand-in for the host client's save-location manager type. */
package org.gudy.azureus2.plugins.download.savelocation;

public interface
SaveLocationManager
{
}

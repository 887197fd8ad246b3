/*
 * Callback interface receiving a file's scan state through fileScanned.
 */
package com.calremex.azureus.plugins.antivirus;

public interface 
AntiVirusScannerListener 
{
	public void
	fileScanned(
		AntiVirusScanState	scan_state );
}

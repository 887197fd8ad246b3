/* Stand-in for the host client's user interface type. */
package org.gudy.azureus2.plugins.ui;

public interface
UIInstance
{
}

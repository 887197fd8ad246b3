/* Stand-in for the host client's graphic type. */
package org.gudy.azureus2.plugins.ui;

public interface
Graphic
{
}

/* Stand-in for the host client's piece of a download. */
package org.gudy.azureus2.core3.disk;

public interface
DiskManagerPiece
{
}

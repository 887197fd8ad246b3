/*
 * Checked exception that pairs its message with an integer type code, one of the ET_ constants, so
 * callers can branch on the kind of failure.
 */
package com.calremex.azureus.plugins.antivirus;

public class
AntiVirusException
	extends Exception
{
	public static final int		ET_COPY_FAILED				= 1;
	public static final int		ET_SIGNATURE_UPDATE_FAILED	= 2;
	public static final int		ET_CANCELLED				= 3;
	public static final int		ET_FILE_SCANNER_FAILED		= 4;

	private int		type;

	public
	AntiVirusException(
		int		_type,
		String	message )
	{
		super( message );

		type = _type;
	}

	public int
	getType()
	{
		return( type );
	}
}

/* Stand-in for the host client's public key. */
package org.gudy.azureus2.plugins.utils.security;

public class
SEPublicKey
{
	private byte[]	encoded;

	protected
	SEPublicKey(
		byte[]		_encoded )
	{
		encoded	= _encoded;
	}

	public byte[]
	encodeRawPublicKey()
	{
		return( encoded );
	}
}

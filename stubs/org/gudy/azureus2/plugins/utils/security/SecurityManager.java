/* Stand-in for the host client's security manager: this installation's own key pair. */
package org.gudy.azureus2.plugins.utils.security;

import java.security.KeyPairGenerator;

public class
SecurityManager
{
	private SEPublicKey		public_key;

	public synchronized SEPublicKey
	getPublicKey(
		int			type,
		String		reason )

		throws Exception
	{
		if ( public_key == null ){

			public_key = new SEPublicKey( KeyPairGenerator.getInstance( "EC" ).generateKeyPair().getPublic().getEncoded());
		}

		return( public_key );
	}
}

/* Stand-in for the host client's feature manager: the licences installed and their features. This
 * host installs none; a licence added here is only checked by the plug-in, never made valid. */
package org.gudy.azureus2.plugins.utils;

import com.aelitis.azureus.core.util.CopyOnWriteList;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores licences in a list and returns each feature whose id matches; adding or removing a
 * licence tells every listener at once, and this stub never calls licenceChanged.
 */
public class
FeatureManager
{
	private CopyOnWriteList<Licence>					licences	= new CopyOnWriteList<Licence>();
	private CopyOnWriteList<FeatureManagerListener>		listeners	= new CopyOnWriteList<FeatureManagerListener>();

	public Licence[]
	getLicences()
	{
		return( licences.toArray( new Licence[0] ));
	}

	public FeatureDetails[]
	getFeatureDetails(
		String		feature_id )
	{
		List<FeatureDetails> result = new ArrayList<FeatureDetails>();

		for ( Licence l: licences ){

			for ( FeatureDetails fd: l.getFeatures()){

				if ( fd.getFeatureID().equals( feature_id )){

					result.add( fd );
				}
			}
		}

		return( result.toArray( new FeatureDetails[0] ));
	}

	public void
	addListener(
		FeatureManagerListener		l )
	{
		listeners.add( l );
	}

	public void
	removeListener(
		FeatureManagerListener		l )
	{
		listeners.remove( l );
	}

		// the host's side

	public void
	addLicence(
		Licence		licence )
	{
		licences.add( licence );

		for ( FeatureManagerListener l: listeners ){

			l.licenceAdded( licence );
		}
	}

	public void
	removeLicence(
		Licence		licence )
	{
		licences.remove( licence );

		for ( FeatureManagerListener l: listeners ){

			l.licenceRemoved( licence );
		}
	}

	public interface
	Licence
	{
		public FeatureDetails[]
		getFeatures();
	}

	public interface
	FeatureDetails
	{
		public String
		getFeatureID();

		public byte[]
		getEncodedProperties();

		public byte[]
		getSignature();
	}

	public interface
	FeatureManagerListener
	{
		public void
		licenceAdded(
			Licence		licence );

		public void
		licenceChanged(
			Licence		licence );

		public void
		licenceRemoved(
			Licence		licence );
	}
}

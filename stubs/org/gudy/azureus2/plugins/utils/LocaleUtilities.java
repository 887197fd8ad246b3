/* Stand-in for the host client's locale utilities. The message table is the host's one table: the
 * bundles plug-ins integrate, for the current locale; %1, %2... in a text take the arguments. */
package org.gudy.azureus2.plugins.utils;

import com.aelitis.azureus.core.util.CopyOnWriteList;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class
LocaleUtilities
{
	private static Map<String,String>		messages	= new ConcurrentHashMap<String,String>();
	private static CopyOnWriteList<String>	bundles		= new CopyOnWriteList<String>();

	private CopyOnWriteList<LocaleListener>	listeners = new CopyOnWriteList<LocaleListener>();

	public void
	integrateLocalisedMessageBundle(
		String		bundle_name )
	{
		bundles.addIfAbsent( bundle_name );

		ResourceBundle bundle = ResourceBundle.getBundle( bundle_name, Locale.getDefault(), LocaleUtilities.class.getClassLoader());

		for ( String key: bundle.keySet()){

			messages.put( key, bundle.getString( key ));
		}
	}

	public static String
	getMessageText(
		String		key )
	{
		String text = messages.get( key );

		return( text==null?( "!" + key + "!" ):text );
	}

	public String
	getLocalisedMessageText(
		String		key )
	{
		return( getMessageText( key ));
	}

	public String
	getLocalisedMessageText(
		String		key,
		String[]	params )
	{
		String text = getMessageText( key );

		for ( int i=params.length;i>0;i-- ){

			text = text.replace( "%" + i, params[i-1] );
		}

		return( text );
	}

	public void
	addListener(
		LocaleListener	l )
	{
		listeners.add( l );
	}

	public void
	removeListener(
		LocaleListener	l )
	{
		listeners.remove( l );
	}

		// the host's side: a new locale reloads the integrated bundles and tells the listeners

	public void
	setLocale(
		Locale		locale )
	{
		Locale.setDefault( locale );

		for ( String bundle: bundles ){

			integrateLocalisedMessageBundle( bundle );
		}

		for ( LocaleListener l: listeners ){

			l.localeChanged( locale );
		}
	}
}

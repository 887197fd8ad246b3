/*
 * Plugin entry point that lets the virus scanner run only while a signed licence feature is valid.
 * initialize builds the log view, the config panel and the scanner. Once the host reports that
 * initialization is complete, it loads the current licences and subscribes to licence changes.
 * Every licence event and every toggle of the enable option runs checkLicence, which verifies each
 * feature's signed properties, settles plugin_state and calls setEnabled. setEnabled starts or
 * stops the scanner, hooks download events and creates or destroys the UI. Update bookkeeping is
 * kept in plugin config keys that the scanner drives through setUpdateRequired, isUpdateNeeded and
 * setUpdateDone.
 */
package com.calremex.azureus.plugins.antivirus;

import com.aelitis.azureus.core.util.CopyOnWriteList;
import com.calremex.azureus.plugins.antivirus.ui.AntiVirusPluginUI;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.gudy.azureus2.core3.util.BDecoder;
import org.gudy.azureus2.core3.util.Base32;
import org.gudy.azureus2.core3.util.Debug;
import org.gudy.azureus2.core3.util.SystemTime;
import org.gudy.azureus2.plugins.PluginConfig;
import org.gudy.azureus2.plugins.PluginException;
import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.PluginListener;
import org.gudy.azureus2.plugins.UnloadablePlugin;
import org.gudy.azureus2.plugins.disk.DiskManagerFileInfo;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadManager;
import org.gudy.azureus2.plugins.download.DownloadManagerListener;
import org.gudy.azureus2.plugins.logging.LoggerChannel;
import org.gudy.azureus2.plugins.logging.LoggerChannelListener;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.ui.config.ActionParameter;
import org.gudy.azureus2.plugins.ui.config.BooleanParameter;
import org.gudy.azureus2.plugins.ui.config.InfoParameter;
import org.gudy.azureus2.plugins.ui.config.Parameter;
import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;
import org.gudy.azureus2.plugins.ui.model.BasicPluginViewModel;
import org.gudy.azureus2.plugins.utils.FeatureManager;
import org.gudy.azureus2.plugins.utils.FeatureManager.FeatureDetails;
import org.gudy.azureus2.plugins.utils.FeatureManager.FeatureManagerListener;
import org.gudy.azureus2.plugins.utils.FeatureManager.Licence;
import org.gudy.azureus2.plugins.utils.LocaleUtilities;
import org.gudy.azureus2.plugins.utils.security.SEPublicKey;

public class
AntiVirusPlugin
	implements UnloadablePlugin, FeatureManagerListener, DownloadManagerListener
{
	/**
	 * Values of plugin_state. Only checkLicence assigns them, and PS_OK (0) is also the field's
	 * value before the first check runs.
	 */
	public static final int	PS_OK						= 0;
	public static final int	PS_INTERNAL_ERROR			= 1;
	public static final int	PS_NO_LICENCE				= 2;
	public static final int	PS_LICENCE_EXPIRED			= 3;
	public static final int PS_OFFLINE_LIMIT_EXCEEDED	= 4;
	public static final int	PS_DISABLED					= 5;

	/**
	 * 4*60*60*1000 = 14,400,000 ms, which is four hours. A successful update younger than this
	 * suppresses another one unless an update is pending.
	 */
	private static final long		MIN_UPDATE_MILLIS		= 4*60*60*1000L;

	/**
	 * Every FeatureDetails found under this id is examined in checkLicence.
	 */
	private static final String	av_feature_id	= "av";

			// RSA public key used to verify the licence feature signatures

	private final String RSA_PUB_EXP = "10001";
	/**
	 * Parsed as base 16 in decodeProperties, together with RSA_PUB_EXP, which is also hex.
	 */
	private final String RSA_MODULUS = "914123dd9e9e15ca3634c05b51b47ec68029c813988a81b4ed53a914ec29cf84364025637216e508ba9763806a5c5d8fced08911175062f8b1b87913715be514deee8ca62728a74e3daedf35b6a9f386b7ecb4299f104a759401f98fb23d0012828cdd9e58f90b7420b6b388a8d774304601b3f5843315f6872eb56ccdad386ce1717f36efa974d7759e91e10f970da2e91d1a6dddb8f09903253ae5cf5f00df";

	private PluginInterface plugin_interface;

	private LocaleUtilities 	loc_utils;
	private BasicPluginViewModel view_model;
	private BasicPluginConfigModel config_model;
	private BooleanParameter	plugin_enable;
	private InfoParameter		param_info;
	private ActionParameter		update_now;
	private LoggerChannel		logger;
	/**
	 * Makes setEnabled log the first state it is given even when that matches enabled's default of
	 * false.
	 */
	private boolean			logged_initial_state;

	private AntiVirusScanner		virus_scanner;
	private AntiVirusPluginUI		av_ui;

	/**
	 * Copy-on-write list, so fireChanged iterates a snapshot while listeners may be added or
	 * removed.
	 */
	private CopyOnWriteList<AntiVirusPluginListener>	listeners	= new CopyOnWriteList<AntiVirusPluginListener>();

	/**
	 * Read by listeners through getPluginState after fireChanged.
	 */
	private int		plugin_state;

	/**
	 * Holds the last value applied by setEnabled. Only a change in it starts or stops the scanner.
	 */
	private boolean	enabled;

	/**
	 * Must run before any other method, because every later path uses the logger, the config
	 * parameters and the scanner created here.
	 */
	public void
	initialize(
		PluginInterface _plugin_interface )

		throws PluginException
	{
		plugin_interface = _plugin_interface;

		logger = plugin_interface.getLogger().getChannel( "Antivirus" );

		loc_utils = plugin_interface.getUtilities().getLocaleUtilities();

		loc_utils.integrateLocalisedMessageBundle( "com.calremex.azureus.plugins.antivirus.internat.Messages");

		UIManager ui_manager = plugin_interface.getUIManager();

		view_model = ui_manager.createBasicPluginViewModel( loc_utils.getLocalisedMessageText( "antivirus.name" ));

		view_model.setConfigSectionID( "antivirus.name" );

		view_model.getActivity().setVisible( false );
		view_model.getProgress().setVisible( false );

		// Mirrors every log line into the view's log area. The throwable variant appends the
		// message only when it is non-empty, then the full stack trace.
		logger.addListener(
			new LoggerChannelListener()
			{
				@Override
				public void
				messageLogged(
					int		type,
					String	content )
				{
					view_model.getLogArea().appendText( content + "\n" );
				}

				@Override
				public void
				messageLogged(
					String		message,
					Throwable	error )
				{
					if ( message.length() > 0 ){

						view_model.getLogArea().appendText( message + "\n" );
					}

					StringWriter sw = new StringWriter();

					PrintWriter pw = new PrintWriter( sw );

					error.printStackTrace( pw );

					pw.flush();

					view_model.getLogArea().appendText( sw.toString() + "\n" );
				}
			});

		logger.setDiagnostic();
		try{
			// Uses reflection to reach the logger's private diagnostic_logger and set its force
			// flag. Any failure, such as a missing field, goes to Debug.out and initialization
			// carries on.
			Field	f1 = logger.getClass().getDeclaredField( "diagnostic_logger" );

			f1.setAccessible( true );

			Object diagnostic_logger = f1.get( logger );

			Field	f2 = diagnostic_logger.getClass().getDeclaredField( "force" );

			f2.setAccessible( true );

			// force diagnostic logging on

			f2.set( diagnostic_logger, true );

		}catch( Throwable e ){

			Debug.out( e );
		}

		config_model = ui_manager.createBasicPluginConfigModel( "antivirus.name" );

		plugin_enable =
			config_model.addBooleanParameter2(
				"antivirus.config.enable", "antivirus.config.enable", true );

		// Toggling the option re-runs the licence check. That either applies the licence result or
		// sets PS_DISABLED and removes the UI.
		plugin_enable.addListener(
			new org.gudy.azureus2.plugins.ui.config.ParameterListener()
			{
				@Override
				public void
				parameterChanged(
					Parameter param)
				{
					checkLicence();
				}
			});

		param_info = config_model.addInfoParameter2("antivirus.config.last_update", "" );

		// param_info has to exist first, because updateInfo writes either the localized never text
		// or the formatted last update time into it.
		updateInfo();

		update_now = config_model.addActionParameter2( "antivirus.config.update_now", "antivirus.config.update_now.button" );

		// These handlers read virus_scanner when clicked, so the field only needs to be assigned
		// by the end of initialize.
		update_now.addListener(
			new org.gudy.azureus2.plugins.ui.config.ParameterListener()
			{
				@Override
				public void
				parameterChanged(
					Parameter	param)
				{
					virus_scanner.updateNow();
				}
			});

		ActionParameter rebuild = config_model.addActionParameter2( "antivirus.config.rebuild", "antivirus.config.rebuild.button" );

		rebuild.addListener(
			new org.gudy.azureus2.plugins.ui.config.ParameterListener()
			{
				@Override
				public void
				parameterChanged(
					Parameter	param)
				{
					virus_scanner.rebuild();
				}
			});

		ActionParameter rescan = config_model.addActionParameter2( "antivirus.config.rescan_all", "antivirus.config.rescan_all.button" );

		rescan.addListener(
			new org.gudy.azureus2.plugins.ui.config.ParameterListener()
			{
				@Override
				public void
				parameterChanged(
					Parameter	param)
				{
					virus_scanner.rescanAll();
				}
			});

		// Only the info, update and rescan controls follow the enable checkbox; rebuild stays
		// active when the plugin is disabled.
		plugin_enable.addEnabledOnSelection( param_info );
		plugin_enable.addEnabledOnSelection( update_now );
		plugin_enable.addEnabledOnSelection( rescan );

		virus_scanner = new AntiVirusScanner( this, plugin_interface );

		plugin_interface.addListener(
			new PluginListener()
			{
				@Override
				public void
				initializationComplete()
				{
					// plugin_interface is null after unload, so a late callback does nothing.
					if ( plugin_interface != null ){

						FeatureManager fm = plugin_interface.getUtilities().getFeatureManager();

						// Each existing licence triggers a full check, and the final checkLicence
						// covers a host that has no licences at all.
						for ( Licence l: fm.getLicences()){

							licenceAdded( l );
						}

						fm.addListener( AntiVirusPlugin.this );

						checkLicence();
					}
				}

				@Override
				public void
				closedownInitiated()
				{
					virus_scanner.destroy();
				}

				@Override
				public void
				closedownComplete()
				{

				}
			});
	}

	public PluginInterface
	getPluginInterface()
	{
		return( plugin_interface );
	}

	@Override
	public void
	licenceAdded(
		Licence licence)
	{
		checkLicence();
	}

	@Override
	public void
	licenceChanged(
		Licence licence)
	{
		checkLicence();
	}

	@Override
	public void
	licenceRemoved(
		Licence licence)
	{
		checkLicence();
	}

	public AntiVirusScanner
	getScanner()
	{
		return( virus_scanner );
	}

	public int
	getPluginState()
	{
		return( plugin_state );
	}

	/**
	 * Calls every listener in turn. A listener that throws is reported to Debug and the rest still
	 * run.
	 */
	public void
	fireChanged()
	{
		for ( AntiVirusPluginListener l: listeners ){

			try{
				l.stateChanged();

			}catch( Throwable e ){

				Debug.out( e );
			}
		}
	}

	public void
	addListener(
		AntiVirusPluginListener l )
	{
		listeners.add( l );
	}

	public void
	removeListener(
		AntiVirusPluginListener l )
	{
		listeners.remove( l );
	}

	/**
	 * Derives plugin_state from every licence detail. A detail that verifies, matches this
	 * client's key and is within both expiry limits enables the feature. Otherwise, any detail
	 * that threw gives PS_INTERNAL_ERROR; failing that, the state of the last failing detail is
	 * used, or PS_NO_LICENCE when there are no details. For example, one expired detail plus one
	 * valid detail gives PS_OK, while one expired detail plus one that fails to decode gives
	 * PS_INTERNAL_ERROR.
	 */
	protected void
	checkLicence()
	{
		if ( plugin_enable.getValue() && plugin_interface != null ){

			FeatureManager fm = plugin_interface.getUtilities().getFeatureManager();

			FeatureDetails[] fd = fm.getFeatureDetails( av_feature_id );

			boolean is_enabled = false;
			Throwable last_error = null;
			int		last_state = PS_NO_LICENCE;

			for ( FeatureDetails details: fd ){

				try{
					// A null result, from a bad signature or a decode error, makes properties.get
					// throw, and the catch below records that as an internal error.
					Map<String,Object> properties = decodeProperties( details, RSA_MODULUS );

					String pk = (String)properties.get( "PublicKey" );

					// Binds the licence to this client: the signed PublicKey must equal the Base32
					// form of the local validity-test key.
					SEPublicKey my_key = plugin_interface.getUtilities().getSecurityManager().getPublicKey( 1, "validity-test" );

					String my_key_str = Base32.encode( my_key.encodeRawPublicKey());

					if ( !pk.equals( my_key_str )){

						throw( new Exception( "public key mismatch" ));
					}

					Long	expiry 			= (Long)properties.get( "ValidUntil" );
					Long	offline_expiry 	= (Long)properties.get( "OfflineValidUntil" );

					int	feature_state = PS_OK;

					// A null or non-positive expiry means no limit. A limit at or before the
					// current time counts as passed.
					if ( expiry != null && expiry > 0 && expiry <= SystemTime.getCurrentTime()){

						feature_state = PS_LICENCE_EXPIRED;
					}

					// Checked second, so when both limits have passed the offline state wins.
					if ( offline_expiry != null && offline_expiry > 0 && offline_expiry <= SystemTime.getCurrentTime()){

						feature_state = PS_OFFLINE_LIMIT_EXCEEDED;
					}

					if ( feature_state == PS_OK ){

						is_enabled = true;

					}else{

						last_state = feature_state;
					}
				}catch( Throwable e ){

					last_state 	= PS_INTERNAL_ERROR;
					last_error	= e;
				}
			}

			if ( is_enabled ){

				plugin_state = PS_OK;

			}else{

				if ( last_error != null ){

					plugin_state = PS_INTERNAL_ERROR;

					Debug.out( last_error );

					logger.log( last_error );

				}else{

					plugin_state = last_state;
				}
			}

			// Passing true keeps or creates the UI even when the feature is unlicensed. Only the
			// disabled branch passes false, which lets setEnabled destroy it.
			setEnabled( is_enabled, true );

		}else{

			plugin_state = PS_DISABLED;

			setEnabled( false, false );
		}

		// Listeners are told after every check, even when nothing changed.
		fireChanged();
	}

	/**
	 * Runs while holding this object's lock. With no change in state it only logs the first call
	 * and may create the UI. Otherwise it records the new state, destroys the UI only when
	 * disabling with _enable_ui false, and starts or stops the scanner together with the download
	 * listener.
	 */
	private void
	setEnabled(
		boolean		_enabled,
		boolean		_enable_ui )
	{
		synchronized( this ){

			if ( !logged_initial_state || enabled != _enabled ){

				logged_initial_state = true;

				logger.log( "Feature is " + ( _enabled?"enabled":"disabled" ));
			}

			// No transition: the scanner and the download listener stay as they are, and the only
			// action is creating a missing UI when asked.
			if ( enabled == _enabled ){

				if ( _enable_ui ){

					if ( av_ui == null ){

						av_ui = new AntiVirusPluginUI( this );
					}
				}

				return;
			}

			enabled = _enabled;

			if ( !enabled && !_enable_ui ){

				if ( av_ui != null ){

					av_ui.destroy();

					av_ui = null;
				}
			}else{

				if ( av_ui == null ){

					av_ui = new AntiVirusPluginUI( this );
				}
			}

			if ( plugin_interface != null ){

				if ( enabled ){

					virus_scanner.setEnabled( true );

					DownloadManager dm = plugin_interface.getDownloadManager();

					// Passing false skips notification of existing downloads. The loop below adds
					// the current downloads with false, while later arrivals come through
					// downloadAdded with true.
					dm.addListener( this, false );

					for ( Download d: dm.getDownloads()){

						virus_scanner.addDownload( d, false );
					}
				}else{

					// Removing the listener before disabling the scanner stops further
					// downloadAdded calls from reaching it.
					plugin_interface.getDownloadManager().removeListener( this );

					virus_scanner.setEnabled( false );
				}
			}
		}
	}

	public boolean
	isEnabled()
	{
		return( enabled );
	}

	@Override
	public void
	downloadAdded(
		Download download)
	{
		virus_scanner.addDownload( download, true );
	}

	@Override
	public void
	downloadRemoved(
		Download download)
	{
		virus_scanner.removeDownload( download );
	}

	public AntiVirusScanState
	getScanState(
		Download		download )
	{
		return( virus_scanner.getScanState( download ));
	}

	public AntiVirusScanState
	getScanState(
		Download			download,
		DiskManagerFileInfo	file )
	{
		return( virus_scanner.getScanState( download, file ));
	}

	public void
	rescan(
		Download		download )
	{
		virus_scanner.rescan( download );
	}

	public void
	rescan(
		Download			download,
		DiskManagerFileInfo	file )
	{
		virus_scanner.rescan( download, file );
	}

	private void
	updateInfo()
	{
		long last_time = getLastUpdateTime();

		if ( last_time <= 0 ){

			param_info.setValue( loc_utils.getLocalisedMessageText( "antivirus.never" ));

		}else{

			param_info.setValue( timeToString( last_time ));
		}
	}

	protected void
	setUpdateRequired()
	{
		if ( plugin_interface != null ){

			plugin_interface.getPluginconfig().setPluginParameter( "update.pending", true );
		}
	}

	/**
	 * Returns true when an update is pending (the flag defaults to true, so a fresh config
	 * updates). It also returns true when the last success is missing, lies in the future, or is
	 * more than four hours old. For example, a last update 3 hours ago gives false and one 5 hours
	 * ago gives true.
	 */
	protected boolean
	isUpdateNeeded()
	{
		if ( plugin_interface == null ){

			return( false );
		}

		boolean pending = plugin_interface.getPluginconfig().getPluginBooleanParameter( "update.pending", true );

		if ( pending ){

			return( true );
		}

		long now = SystemTime.getCurrentTime();

		long last_update = getLastUpdateTime();

		if ( last_update > 0 && now >= last_update && now - last_update <= MIN_UPDATE_MILLIS ){

			return( false );

		}else{

			return( true );
		}
	}

	/**
	 * Records the success time and clears the pending flag. It then writes a UTC "UD=" stamp to
	 * plugin.info and refreshes the config label.
	 */
	protected void
	setUpdateDone()
	{
		if ( plugin_interface != null ){

			PluginConfig config = plugin_interface.getPluginconfig();

			long now = SystemTime.getCurrentTime();

			config.setPluginParameter( "update.last.ok", now );
			config.setPluginParameter( "update.pending", false );

			// Locale.US and UTC make this stamp independent of the user's locale and time zone,
			// unlike the display format in timeToString.
			SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss z", Locale.US);

			format.setTimeZone( TimeZone.getTimeZone( "UTC" ));

			config.setPluginParameter( "plugin.info", "UD=" + format.format( new Date( now )));

			updateInfo();
		}
	}

	protected long
	getLastUpdateTime()
	{
		if ( plugin_interface == null ){

			return( 0 );
		}

		return( plugin_interface.getPluginconfig().getPluginLongParameter( "update.last.ok", 0 ));
	}

	protected String
	timeToString(
		long	time )
	{
		// Uses the default locale and time zone. A new formatter is built on each call because
		// SimpleDateFormat is not thread-safe.
		return (new SimpleDateFormat ("dd MMM yyyy HH:mm:ss")).format(new Date(time));
	}

	/**
	 * Tears down the view and config models, the listeners, the scanner and the UI, then sets
	 * plugin_interface to null. Every guarded method treats null as unloaded, so a second call
	 * does nothing.
	 */
	@Override
	public void
	unload()

		throws PluginException
	{
		if ( plugin_interface != null ){

			view_model.destroy();

			config_model.destroy();

			FeatureManager fm = plugin_interface.getUtilities().getFeatureManager();

			fm.removeListener( this );

			plugin_interface.getDownloadManager().removeListener( this );

			virus_scanner.destroy();

			if ( av_ui != null ){

				av_ui.destroy();
			}

			plugin_interface = null;
		}
	}

	/**
	 * Rebuilds the RSA key from the hex constants and verifies the MD5withRSA signature over the
	 * raw encoded bytes. Only after that does it bdecode them, turning byte values into strings.
	 * It returns null on a failed signature or on any exception.
	 */
	private Map<String,Object>
	decodeProperties(
		FeatureDetails		fd,
		String				modulus )
	{
		try{
			KeyFactory key_factory = KeyFactory.getInstance("RSA");

			RSAPublicKeySpec public_key_spec = new RSAPublicKeySpec(new BigInteger(modulus, 16), new BigInteger(RSA_PUB_EXP, 16));

			RSAPublicKey public_key = (RSAPublicKey)key_factory.generatePublic(public_key_spec);

			Signature sig = Signature.getInstance("MD5withRSA");

			sig.initVerify( public_key );

			byte[]	encoded = fd.getEncodedProperties();

			sig.update( encoded );

			if ( !sig.verify( fd.getSignature())){

				return( null );
			}

			return( BDecoder.decodeStrings( BDecoder.decode( encoded )));

		}catch( Throwable e ){

			Debug.out( e );

			return( null );
		}
	}

	public void
	log(
		String		message )
	{
		logger.log( message );
	}

	public void
	log(
		String 		message,
		Throwable	e )
	{
		logger.log( message, e );
	}
}

/* Stand-in for the host client's interface to a plug-in: what this host offers it. */
package org.gudy.azureus2.plugins;

import com.aelitis.azureus.core.util.CopyOnWriteList;

import java.io.File;

import org.gudy.azureus2.plugins.download.DownloadManager;
import org.gudy.azureus2.plugins.logging.Logger;
import org.gudy.azureus2.plugins.torrent.TorrentManager;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.utils.Utilities;

public class
PluginInterface
{
	private File				plugin_dir;

	private PluginConfig		config				= new PluginConfig();
	private Logger				logger;
	private Utilities			utilities			= new Utilities();
	private UIManager			ui_manager			= new UIManager( config );
	private DownloadManager		download_manager	= new DownloadManager();
	private TorrentManager		torrent_manager		= new TorrentManager();

	private CopyOnWriteList<PluginListener>	listeners = new CopyOnWriteList<PluginListener>();

	public
	PluginInterface(
		File		_plugin_dir )
	{
		plugin_dir	= _plugin_dir;
		logger		= new Logger( new File( plugin_dir, "logs" ));
	}

	public String
	getPerUserPluginDirectoryName()
	{
		return( plugin_dir.getAbsolutePath());
	}

	public Logger
	getLogger()
	{
		return( logger );
	}

	public Utilities
	getUtilities()
	{
		return( utilities );
	}

	public UIManager
	getUIManager()
	{
		return( ui_manager );
	}

	public DownloadManager
	getDownloadManager()
	{
		return( download_manager );
	}

	public TorrentManager
	getTorrentManager()
	{
		return( torrent_manager );
	}

	public PluginConfig
	getPluginconfig()
	{
		return( config );
	}

	/**
	 * Listeners are only stored; this stub never calls them, whereas the client tells each one
	 * when initialization completes and when closedown starts and ends.
	 */
	public void
	addListener(
		PluginListener	l )
	{
		listeners.add( l );
	}

	public CopyOnWriteList<PluginListener>
	getListeners()
	{
		return( listeners );
	}
}

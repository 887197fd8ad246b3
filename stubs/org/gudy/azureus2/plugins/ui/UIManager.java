/* Stand-in for the host client's UI manager: the plug-in's views, config sections and table additions,
 * and the user interface once the host attaches it. */
package org.gudy.azureus2.plugins.ui;

import com.aelitis.azureus.core.util.CopyOnWriteList;

import org.gudy.azureus2.plugins.PluginConfig;
import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;
import org.gudy.azureus2.plugins.ui.model.BasicPluginViewModel;
import org.gudy.azureus2.plugins.ui.tables.TableManager;

public class
UIManager
{
	private PluginConfig		config;
	private TableManager		table_manager	= new TableManager();
	private volatile UIInstance	ui_instance;

	private CopyOnWriteList<BasicPluginViewModel>	view_models		= new CopyOnWriteList<BasicPluginViewModel>();
	private CopyOnWriteList<BasicPluginConfigModel>	config_models	= new CopyOnWriteList<BasicPluginConfigModel>();
	private CopyOnWriteList<UIManagerListener>		listeners		= new CopyOnWriteList<UIManagerListener>();

	public
	UIManager(
		PluginConfig	_config )
	{
		config	= _config;
	}

	public BasicPluginViewModel
	createBasicPluginViewModel(
		String		name )
	{
		BasicPluginViewModel model = new BasicPluginViewModel( name, view_models );

		view_models.add( model );

		return( model );
	}

	public BasicPluginConfigModel
	createBasicPluginConfigModel(
		String		section )
	{
		BasicPluginConfigModel model = new BasicPluginConfigModel( section, config, config_models );

		config_models.add( model );

		return( model );
	}

	public TableManager
	getTableManager()
	{
		return( table_manager );
	}

		// a listener added after the host's UI is attached hears of it at once

	public void
	addUIListener(
		UIManagerListener	l )
	{
		listeners.add( l );

		UIInstance instance = ui_instance;

		if ( instance != null ){

			l.UIAttached( instance );
		}
	}

		// the host's side

	public void
	attachUI(
		UIInstance	instance )
	{
		ui_instance = instance;

		for ( UIManagerListener l: listeners ){

			l.UIAttached( instance );
		}
	}

	public CopyOnWriteList<BasicPluginViewModel>
	getViewModels()
	{
		return( view_models );
	}

	public CopyOnWriteList<BasicPluginConfigModel>
	getConfigModels()
	{
		return( config_models );
	}
}

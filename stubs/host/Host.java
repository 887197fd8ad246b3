/* Stand-in for the host client program: it loads the plug-in as the client would and shows one
 * window with its downloads, their files, the plug-in's columns, menus, status bar entries, config
 * section and log view. Each path on the command line is one finished, seeding download. */
package host;

import com.aelitis.azureus.core.util.LaunchManager;
import com.calremex.azureus.plugins.antivirus.AntiVirusPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.gudy.azureus2.core3.disk.DiskManagerFileInfo;
import org.gudy.azureus2.core3.download.DownloadManager;
import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.PluginListener;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.ui.config.ActionParameter;
import org.gudy.azureus2.plugins.ui.config.BooleanParameter;
import org.gudy.azureus2.plugins.ui.config.InfoParameter;
import org.gudy.azureus2.plugins.ui.config.Parameter;
import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;
import org.gudy.azureus2.plugins.ui.model.BasicPluginViewModel;
import org.gudy.azureus2.plugins.ui.tables.TableCell;
import org.gudy.azureus2.plugins.ui.tables.TableCellMouseEvent;
import org.gudy.azureus2.plugins.ui.tables.TableColumn;
import org.gudy.azureus2.plugins.ui.tables.TableContextMenuItem;
import org.gudy.azureus2.plugins.ui.tables.TableManager;
import org.gudy.azureus2.plugins.ui.tables.TableRow;
import org.gudy.azureus2.plugins.utils.LocaleUtilities;
import org.gudy.azureus2.ui.swt.Utils;
import org.gudy.azureus2.ui.swt.plugins.UISWTGraphic;
import org.gudy.azureus2.ui.swt.plugins.UISWTInstance;

public class
Host
{
		// the cell mouse event type that the plug-in takes for a click

	public static final int	EVENT_CLICK	= 2;

	private PluginInterface		plugin_interface;
	private AntiVirusPlugin		plugin;

	private Display		display;
	private Shell		shell;
	private Composite	status_bar;
	private Composite	config_pane;
	private Text		log_text;
	private Table		downloads_table;
	private Table		files_table;

	private List<Object>	config_shown	= new ArrayList<Object>();

	private Map<Object,Map<TableColumn,TableCell>>	cells 		= new HashMap<Object,Map<TableColumn,TableCell>>();
	private Map<Table,TableColumn>					sort_by		= new HashMap<Table,TableColumn>();

	public static void
	main(
		String[]	args )

		throws Exception
	{
		File plugin_dir = new File( System.getProperty( "host.plugin.dir", System.getProperty( "user.home" ) + "/.av-host/plugins/antivirus" ));

		Host host = new Host( plugin_dir );

		for ( String arg: args ){

			host.addDownload( new File( arg ));
		}

		host.start();

		host.waitUntilClosed();
	}

		// the per-user plug-in folder gets the engine stand-ins (setting host.engine.dir)

	public
	Host(
		File		plugin_dir )

		throws IOException
	{
		Path engine = new File( System.getProperty( "host.engine.dir", "stubs/engine" )).toPath();

		try( Stream<Path> paths = Files.walk( engine )){

			for ( Path p: (Iterable<Path>)paths::iterator ){

				Path to = plugin_dir.toPath().resolve( engine.relativize( p ).toString());

				if ( Files.isDirectory( p )){

					Files.createDirectories( to );

				}else{

					Files.copy( p, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES );
				}
			}
		}

		plugin_interface = new PluginInterface( plugin_dir );
	}

	public PluginInterface
	getPluginInterface()
	{
		return( plugin_interface );
	}

	public AntiVirusPlugin
	getPlugin()
	{
		return( plugin );
	}

		// a folder gives one file per file in it, a file a single file

	public DownloadManager
	addDownload(
		File		path )

		throws IOException
	{
		File[] files;

		try( Stream<Path> paths = Files.walk( path.toPath())){

			files = paths.filter( Files::isRegularFile ).sorted().map( Path::toFile ).toArray( File[]::new );
		}

		DownloadManager dm = new DownloadManager( plugin_interface.getDownloadManager(), path.getAbsoluteFile(), files );

		plugin_interface.getDownloadManager().addDownload( dm );

		return( dm );
	}

	public void
	start()

		throws Exception
	{
		Object ready = new Object();

		Thread ui_thread = new Thread(() -> {
			synchronized( ready ){

				display = new Display();

				Utils.setDisplay( display );

				buildWindow();

				ready.notifyAll();
			}

			while( !shell.isDisposed()){

				if ( !display.readAndDispatch()){

					display.sleep();
				}
			}

			display.dispose();
		}, "SWT" );

		synchronized( ready ){

			ui_thread.start();

			while( shell == null ){

				ready.wait();
			}
		}

		plugin = new AntiVirusPlugin();

		plugin.initialize( plugin_interface );

		for ( PluginListener l: plugin_interface.getListeners()){

			l.initializationComplete();
		}

		plugin_interface.getUIManager().attachUI( new UISWTInstance( status_bar ));

		display.asyncExec( this::tick );
	}

		// closing the window runs closedownInitiated, then unload

	public void
	close()
	{
		if ( !display.isDisposed()){

			display.syncExec(() -> shell.close());
		}

		waitUntilClosed();
	}

	public void
	waitUntilClosed()
	{
		while( !display.isDisposed()){

			try{
				Thread.sleep( 100 );

			}catch( InterruptedException e ){

				return;
			}
		}
	}

	private void
	closedown()
	{
		for ( PluginListener l: plugin_interface.getListeners()){

			l.closedownInitiated();
		}

		try{
			plugin.unload();

		}catch( Throwable e ){

			e.printStackTrace();
		}
	}

	private void
	buildWindow()
	{
		shell = new Shell( display );

		shell.setText( "Host" );
		shell.setLayout( new GridLayout( 1, false ));
		shell.setSize( 1000, 700 );

		SashForm sash = new SashForm( shell, SWT.VERTICAL );

		sash.setLayoutData( new GridData( GridData.FILL_BOTH ));

		downloads_table	= createTable( sash, "MyTorrents" );
		files_table		= createTable( sash, "Files" );

		SashForm bottom = new SashForm( sash, SWT.HORIZONTAL );

		config_pane = new Composite( bottom, SWT.BORDER );

		config_pane.setLayout( new GridLayout( 1, false ));

		log_text = new Text( bottom, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.BORDER );

		status_bar = new Composite( shell, SWT.NONE );

		status_bar.setLayout( new RowLayout());
		status_bar.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ));

		downloads_table.addListener( SWT.Selection, e -> refresh());

		shell.addListener( SWT.Close, e -> closedown());

		shell.open();
	}

	private Table
	createTable(
		Composite	parent,
		String		table_id )
	{
		Table table = new Table( parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER );

		table.setHeaderVisible( true );
		table.setData( "id", table_id );
		table.setData( "columns", new ArrayList<TableColumn>());

		new org.eclipse.swt.widgets.TableColumn( table, SWT.NONE ).setText( table_id );

		table.getColumn( 0 ).setWidth( 300 );

		table.addListener( SWT.MouseUp, e -> {
			if ( e.button == 1 ){

				clicked( table, new Point( e.x, e.y ));
			}
		});

		table.addListener( SWT.DefaultSelection, e -> launch( e.item.getData()));

		Menu menu = new Menu( table );

		menu.addListener( SWT.Show, e -> fillMenu( table, menu ));

		table.setMenu( menu );

		return( table );
	}

	private TableRow[]
	getSelectedRows(
		Table		table )
	{
		TableItem[]	items	= table.getSelection();
		TableRow[]	rows	= new TableRow[ items.length ];

		for ( int i=0;i<items.length;i++ ){

			rows[i] = new TableRow( items[i].getData());
		}

		return( rows );
	}

		// the plug-in's items are filled before they show, and chosen with the selected rows

	private void
	fillMenu(
		Table		table,
		Menu		menu )
	{
		for ( MenuItem item: menu.getItems()){

			item.dispose();
		}

		TableRow[] rows = getSelectedRows( table );

		TableManager tm = plugin_interface.getUIManager().getTableManager();

		for ( TableContextMenuItem pi_item: tm.getMenuItems((String)table.getData( "id" ))){

			pi_item.fireWillBeShown( rows );

			MenuItem item = new MenuItem( menu, SWT.PUSH );

			item.setText( LocaleUtilities.getMessageText( pi_item.getResourceKey()));
			item.setEnabled( pi_item.isEnabled());

			if ( pi_item.getGraphic() instanceof UISWTGraphic ){

				item.setImage(((UISWTGraphic)pi_item.getGraphic()).getImage());
			}

			item.addListener( SWT.Selection, e -> pi_item.fireSelected( rows ));
		}
	}

	private void
	clicked(
		Table		table,
		Point		pt )
	{
		TableItem item = table.getItem( pt );

		if ( item == null ){

			return;
		}

		List<TableColumn> columns = getColumns( table );

		for ( int i=0;i<columns.size();i++ ){

			// Only a left-button release reaches the plug-in's columns, as one event of type
			// EVENT_CLICK for the cell under the pointer; the real client also reports presses,
			// double clicks and pointer movement to a column's mouse listeners.
			if ( item.getBounds( i+1 ).contains( pt )){

				TableCellMouseEvent event = new TableCellMouseEvent();

				event.eventType	= EVENT_CLICK;
				event.cell		= getCell( item.getData(), columns.get(i));
				event.row		= event.cell.getTableRow();

				columns.get(i).mouseTrigger( event );
			}
		}
	}

		// the launch controllers are asked off the UI thread, as they may wait for the user

	private void
	launch(
		Object		data_source )
	{
		LaunchManager.LaunchTarget target =
			data_source instanceof DiskManagerFileInfo?
				new LaunchManager.LaunchTarget(((DiskManagerFileInfo)data_source).getDownloadManager(), (DiskManagerFileInfo)data_source ):
				new LaunchManager.LaunchTarget((DownloadManager)data_source, null );

		// Nothing is opened here: once every controller has agreed, this stub only prints a line,
		// unlike the real client, which goes on to open the download or file.
		new Thread(() -> {
			boolean ok = LaunchManager.getManager().launchRequest( target );

			Object what = target.getFile()==null?target.getDownload().getName():target.getFile().getFile( true );

			System.out.println( "Host: " + ( ok?"launched ":"launch declined for " ) + what );
		}, "Launch" ).start();
	}

	@SuppressWarnings("unchecked")
	private List<TableColumn>
	getColumns(
		Table		table )
	{
		return((List<TableColumn>)table.getData( "columns" ));
	}

	private TableCell
	getCell(
		Object			data_source,
		TableColumn		column )
	{
		return( cells.computeIfAbsent( data_source, ds -> new HashMap<TableColumn,TableCell>()).computeIfAbsent( column, c -> new TableCell( new TableRow( data_source ))));
	}

		// each second the tables, the config section and the log view follow the plug-in

	private void
	tick()
	{
		if ( !shell.isDisposed()){

			refresh();

			display.timerExec( 1000, this::tick );
		}
	}

	private void
	refresh()
	{
		List<Object> downloads = new ArrayList<Object>( List.of( plugin_interface.getDownloadManager().getDownloads()));

		refreshTable( downloads_table, downloads );

		TableItem[] selected = downloads_table.getSelection();

		List<Object> files = new ArrayList<Object>();

		if ( selected.length > 0 ){

			files.addAll( List.of(((Download)selected[0].getData()).getDiskManagerFileInfo()));
		}

		refreshTable( files_table, files );

		refreshConfig();
	}

	private void
	refreshTable(
		Table			table,
		List<Object>	data_sources )
	{
		List<TableColumn> columns = getColumns( table );

		List<TableColumn> now = plugin_interface.getUIManager().getTableManager().getColumns((String)table.getData( "id" ));

		if ( !now.equals( columns )){

			while( table.getColumnCount() > 1 ){

				table.getColumn( 1 ).dispose();
			}

			columns.clear();
			columns.addAll( now );

			for ( TableColumn column: columns ){

				org.eclipse.swt.widgets.TableColumn tc = new org.eclipse.swt.widgets.TableColumn( table, SWT.LEFT );

				tc.setText( LocaleUtilities.getMessageText( column.getName()));
				tc.setWidth( 250 );
				tc.addListener( SWT.Selection, e -> sort_by.put( table, column ));
			}
		}

		for ( Object ds: data_sources ){

			for ( TableColumn column: columns ){

				column.refresh( getCell( ds, column ));
			}
		}

		TableColumn sort_column = sort_by.get( table );

		if ( sort_column != null ){

			data_sources.sort( Comparator.comparingLong( ds -> getCell( ds, sort_column ).getSortValue()));
		}

		Object selected = table.getSelectionCount()==0?null:table.getSelection()[0].getData();

		table.setItemCount( data_sources.size());

		for ( int i=0;i<data_sources.size();i++ ){

			Object		ds		= data_sources.get(i);
			TableItem	item	= table.getItem( i );

			item.setData( ds );
			item.setText( 0, ds instanceof DiskManagerFileInfo?((DiskManagerFileInfo)ds).getFile( true ).getName():((Download)ds).getName());

			for ( int j=0;j<columns.size();j++ ){

				TableCell cell = getCell( ds, columns.get(j));

				item.setImage( j+1, cell.getGraphic() instanceof UISWTGraphic?((UISWTGraphic)cell.getGraphic()).getImage():null );
				// The cell's tooltip is shown as its text in this stub, whereas the real client
				// shows the cell's own text in the column and the tooltip only on hover.
				item.setText( j+1, cell.getToolTip()==null?"":String.valueOf( cell.getToolTip()));
			}

			if ( ds == selected ){

				table.setSelection( i );
			}
		}
	}

		// the config section: checkbox, info, buttons, each enabled as its parameter; and the log view

	private void
	refreshConfig()
	{
		List<Object> models = new ArrayList<Object>( plugin_interface.getUIManager().getConfigModels());

		models.addAll( plugin_interface.getUIManager().getViewModels());

		if ( !models.equals( config_shown )){

			config_shown = models;

			for ( Control c: config_pane.getChildren()){

				c.dispose();
			}

			log_text.setText( "" );

			for ( BasicPluginConfigModel model: plugin_interface.getUIManager().getConfigModels()){

				Group group = new Group( config_pane, SWT.NONE );

				group.setText( LocaleUtilities.getMessageText( model.getSection()));
				group.setLayout( new GridLayout( 2, false ));

				for ( Parameter p: model.getParameters()){

					addParameter( group, p );
				}
			}

			config_pane.layout( true, true );
		}

		for ( Control group: config_pane.getChildren()){

			for ( Control c: ((Composite)group).getChildren()){

				Parameter p = (Parameter)c.getData();

				c.setEnabled( p.isEnabled());

				if ( p instanceof InfoParameter && c instanceof Text ){

					((Text)c).setText( String.valueOf(((InfoParameter)p).getValue()));
				}
			}
		}

		String log = "";

		for ( BasicPluginViewModel model: plugin_interface.getUIManager().getViewModels()){

			// Every view model's log is joined into the one text box here, where the real client
			// gives each view model a view of its own.
			log += model.getLogArea().getText();
		}

		if ( log.length() != log_text.getCharCount()){

			log_text.setText( log );
			log_text.setTopIndex( log_text.getLineCount());
		}
	}

	private void
	addParameter(
		Composite	group,
		Parameter	p )
	{
		String label = LocaleUtilities.getMessageText( p.getLabelKey());

		if ( p instanceof BooleanParameter ){

			Button check = new Button( group, SWT.CHECK );

			check.setText( label );
			check.setSelection(((BooleanParameter)p).getValue());
			check.setData( p );
			check.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false, 2, 1 ));
			check.addListener( SWT.Selection, e -> ((BooleanParameter)p).setValue( check.getSelection()));

			return;
		}

		new Label( group, SWT.NONE ).setText( label );

		group.getChildren()[ group.getChildren().length - 1 ].setData( p );

		// Only checkbox, info and action parameters get a control in this stub; any other kind
		// shows just its label, while the real client gives such parameters editors of their own.
		if ( p instanceof InfoParameter ){

			Text value = new Text( group, SWT.READ_ONLY );

			value.setData( p );

		}else if ( p instanceof ActionParameter ){

			Button button = new Button( group, SWT.PUSH );

			button.setText( LocaleUtilities.getMessageText(((ActionParameter)p).getButtonKey()));
			button.setData( p );
			button.addListener( SWT.Selection, e -> p.fireParameterChanged());
		}
	}
}

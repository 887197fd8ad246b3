/*
 * Adds antivirus feedback to the client UI: a graphic status column and a rescan context menu in
 * several download and file tables, a status-bar entry, and pop-up alert boxes, all driven by scan
 * states read from the plugin. The constructor registers the columns and menus at once, but defers
 * icons and the status entry until an SWT UI attaches; that setup sets ui_attached, which gates
 * updateStatus. Scanner callbacks (fileScanned), plugin state changes (stateChanged) and launch
 * requests (handleRequest) all arrive later and funnel into updateStatus or openVirusAlert.
 * openVirusAlert is shared by cell clicks, the status entry, the scanner and the launch gate, and
 * keeps per-state open-box counts under the instance lock. destroy undoes every registration once.
 */
package com.calremex.azureus.plugins.antivirus.ui;

import com.aelitis.azureus.core.util.LaunchManager;
import com.aelitis.azureus.ui.UserPrompterResultListener;
import com.aelitis.azureus.ui.swt.imageloader.ImageLoader;
import com.aelitis.azureus.ui.swt.skin.SWTSkin;
import com.aelitis.azureus.ui.swt.skin.SWTSkinObject;
import com.aelitis.azureus.ui.swt.skin.SWTSkinObjectContainer;
import com.aelitis.azureus.ui.swt.skin.SWTSkinObjectImage;
import com.aelitis.azureus.ui.swt.skin.SWTSkinObjectText;
import com.aelitis.azureus.ui.swt.skin.SWTSkinObjectText_UrlClickedListener;
import com.aelitis.azureus.ui.swt.skin.SWTSkinObjectTextbox;
import com.aelitis.azureus.ui.swt.skin.SWTSkinProperties;
import com.aelitis.azureus.ui.swt.skin.SWTSkinPropertiesImpl;
import com.aelitis.azureus.ui.swt.utils.ColorCache;
import com.aelitis.azureus.ui.swt.views.skin.VuzeMessageBox;
import com.aelitis.azureus.ui.swt.views.skin.VuzeMessageBoxListener;
import com.aelitis.azureus.util.ConstantsVuze;
import com.calremex.azureus.plugins.antivirus.AntiVirusPlugin;
import com.calremex.azureus.plugins.antivirus.AntiVirusPluginListener;
import com.calremex.azureus.plugins.antivirus.AntiVirusScanState;
import com.calremex.azureus.plugins.antivirus.AntiVirusScanner;
import com.calremex.azureus.plugins.antivirus.AntiVirusScannerListener;
import com.calremex.azureus.plugins.antivirus.bitdefender.BDScanner;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.gudy.azureus2.core3.util.Constants;
import org.gudy.azureus2.core3.util.Debug;
import org.gudy.azureus2.core3.util.SimpleTimer;
import org.gudy.azureus2.core3.util.SystemTime;
import org.gudy.azureus2.core3.util.TimerEvent;
import org.gudy.azureus2.core3.util.TimerEventPerformer;
import org.gudy.azureus2.core3.util.UrlUtils;
import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.disk.DiskManagerFileInfo;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.ui.Graphic;
import org.gudy.azureus2.plugins.ui.UIInstance;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.ui.UIManagerListener;
import org.gudy.azureus2.plugins.ui.menus.MenuItem;
import org.gudy.azureus2.plugins.ui.menus.MenuItemFillListener;
import org.gudy.azureus2.plugins.ui.menus.MenuItemListener;
import org.gudy.azureus2.plugins.ui.tables.TableCell;
import org.gudy.azureus2.plugins.ui.tables.TableCellMouseEvent;
import org.gudy.azureus2.plugins.ui.tables.TableCellMouseListener;
import org.gudy.azureus2.plugins.ui.tables.TableCellRefreshListener;
import org.gudy.azureus2.plugins.ui.tables.TableCellRefresher;
import org.gudy.azureus2.plugins.ui.tables.TableColumn;
import org.gudy.azureus2.plugins.ui.tables.TableContextMenuItem;
import org.gudy.azureus2.plugins.ui.tables.TableManager;
import org.gudy.azureus2.plugins.ui.tables.TableRow;
import org.gudy.azureus2.plugins.utils.LocaleListener;
import org.gudy.azureus2.plugins.utils.LocaleUtilities;
import org.gudy.azureus2.pluginsimpl.local.PluginCoreUtils;
import org.gudy.azureus2.ui.swt.Utils;
import org.gudy.azureus2.ui.swt.plugins.UISWTInstance;
import org.gudy.azureus2.ui.swt.plugins.UISWTStatusEntry;
import org.gudy.azureus2.ui.swt.plugins.UISWTStatusEntryListener;
import org.gudy.azureus2.ui.swt.shells.GCStringPrinter;
import org.gudy.azureus2.ui.swt.views.utils.ManagerUtils;

public class 
AntiVirusPluginUI
	implements AntiVirusPluginListener, LocaleListener, LaunchManager.LaunchController, AntiVirusScannerListener
{
	/**
	 * Prefix that loadImage and loadGraphic put in front of each icon file name, so names such as
	 * "col_ok.png" resolve inside this classpath folder.
	 */
	private static final String resource_path = "com/calremex/azureus/plugins/antivirus/ui/icons/";
	
	/**
	 * State codes compared with AntiVirusScanState.getState() throughout; they also index
	 * SORT_ORDER, which is sized ST_FAILED + 1, so ST_FAILED must remain the highest code.
	 */
	public static final int ST_OK				= 0;
	public static final int ST_VIRUS_FOUND		= 1;
	public static final int ST_PENDING			= 2;
	public static final int ST_SCANNING			= 3;
	public static final int ST_FAILED			= 4;

	/**
	 * Maps each state code to a column sort value so that ascending order puts the most serious
	 * rows first: virus 0, failed 1, scanning 2, pending 3, ok 4.
	 */
	private static final int[] SORT_ORDER;
	static {
		SORT_ORDER = new int[ ST_FAILED + 1 ];
		SORT_ORDER[ST_OK]	 		= 4;
		SORT_ORDER[ST_VIRUS_FOUND]	= 0;
		SORT_ORDER[ST_PENDING]		= 3;
		SORT_ORDER[ST_SCANNING]		= 2;
		SORT_ORDER[ST_FAILED]		= 1;
	}
	
	/**
	 * Result values paired with the buttons through setButtonVals and compared in the close
	 * listener and handleRequest; cancel reuses SWT.CANCEL, and the others need only differ from
	 * it and from each other.
	 */
	private static final Integer MB_ACTION_CANCEL	= SWT.CANCEL;
	private static final Integer MB_ACTION_PROCEED	= 10;
	private static final Integer MB_ACTION_DELETE	= 11;
	private static final Integer MB_ACTION_FAQ		= 13;
	private static final Integer MB_ACTION_IGNORE	= 14;
	
	
	private AntiVirusPlugin			plugin;
	private PluginInterface			plugin_interface;
	
	private Graphic	icon_col_flag;
	private Graphic	icon_col_virus;
	private Graphic	icon_col_ok;
	/**
	 * Frames of the animated scanning icon, one Graphic per image; null until the SWT UI attaches,
	 * and getIcon returns no graphic while it is null.
	 */
	private Graphic[]	icon_col_scanning;
	private Graphic	icon_col_pending;
	
	private Image 	img_sb_idle;
	private Graphic	icon_sb_idle;
	
	private Image	img_sb_virus;
	private Image	img_sb_flag;
		
	/**
	 * Cap on open passive failure alerts for a state, checked in openVirusAlert; other alert kinds
	 * are counted but not capped.
	 */
	private static final int MAX_MSG_BOXES = 10;
	
	/**
	 * Open alert count per state code. Each value is a one-element array so the close listener can
	 * change the count in place. Read and written only under the instance lock.
	 */
	private Map<Integer,int[]>	msg_box_map = new HashMap<Integer,int[]>();
	
	/**
	 * Every column and scan menu item made in the constructor is kept here so destroy can remove
	 * them.
	 */
	private List<TableColumn>	columns 	= new ArrayList<TableColumn>();
	/**
	 * Volatile because the SWT thread sets it while scanner and plugin callbacks read it in
	 * updateStatus. It is set only after status_icon and the status images exist, so updateStatus
	 * never touches them earlier.
	 */
	private volatile boolean	ui_attached;
	
	private List<TableContextMenuItem>	scan_menus = new ArrayList<TableContextMenuItem>();
	
	private UISWTStatusEntry	status_icon;
	
	/**
	 * Image state, text key with its arguments, and tooltip key last applied to the status entry;
	 * updateStatus compares against them to skip redundant updates, and an empty last_status_key
	 * forces both the image and the text to be reapplied.
	 */
	private int		last_status_state;
	private String	last_status_key 	= "";
	private String	last_status_tooltip = "";
	
	/**
	 * Set once by destroy under the instance lock; the UI attach runnable checks it under the same
	 * lock so nothing is created after teardown.
	 */
	private boolean	destroyed;
	
	/**
	 * Formats the signature update progress; the constructor fixes both fraction digit limits at
	 * zero, so it prints whole percentages only.
	 */
	private NumberFormat	percentage_format	= NumberFormat.getPercentInstance();
	

	/**
	 * Creates, for each listed table, a graphic column and a scan menu item, then registers a UI
	 * listener that finishes the SWT-only setup later, and finally registers with the locale,
	 * launch, scanner and plugin listener lists. Cells refreshed before a UI attaches get null
	 * icons because the graphics do not exist yet.
	 */
	public 
	AntiVirusPluginUI(
		AntiVirusPlugin		_plugin )
	{
		percentage_format.setMinimumFractionDigits(0);
		percentage_format.setMaximumFractionDigits(0);
		
		plugin				= _plugin;
		plugin_interface	= plugin.getPluginInterface();
		
		UIManager ui_manager = plugin_interface.getUIManager();
		
		final LocaleUtilities	loc_util = plugin_interface.getUtilities().getLocaleUtilities();
		
		TableManager table_manager = ui_manager.getTableManager();
		
		// Each table id gets its own column and menu item. The listeners below treat any row data
		// source that is not a Download as a DiskManagerFileInfo.
		String[] tables= { "MyTorrents", "MyTorrents.big", "MySeeders", "MySeeders.big", "MyLibrary.big", "Unopened", "Unopened.big", "Files" };
		
		for ( final String table: tables ){
			
			final TableColumn column = table_manager.createColumn( table, "antivirus.ui.column.av" );
			
			columns.add( column );
			
			column.setAlignment( TableColumn.ALIGN_CENTER );
			column.setPosition( 0 );
			column.setVisible( true );
			column.setRefreshInterval( -2 );
			column.setType( TableColumn.TYPE_GRAPHIC );
			column.setUserData( "ud_fv", 1L );
			
			column.addCellRefreshListener(
					new TableCellRefreshListener() {
						
						// Looks up the scan state for the row's download or file, picks an icon
						// and tooltip, and writes them to the cell only when something changed.
						// Any exception is logged and the cell falls back to the pending sort
						// value with no icon.
						public void 
						refresh(
							TableCell cell )
						{
							AntiVirusScanState	scan_state 	= null;
							Graphic				icon		= null;
							String				tooltip		= null;
							
							try{
								Object ds = cell.getDataSource();
								
								if ( ds == null ){
									
									return;
								}

								if ( ds instanceof Download ){
									
									Download	download = (Download)ds;
									
									scan_state = plugin.getScanState( download );
									
								}else{
									
									DiskManagerFileInfo	file = (DiskManagerFileInfo)ds;
									
									Download download = file.getDownload();

									// A file is looked up when it is fully downloaded or when it
									// is neither deleted nor skipped; a partial skipped file keeps
									// scan_state null and so shows no icon or tooltip.
									if ( file.getDownloaded()  == file.getLength() || ( !file.isDeleted() && !file.isSkipped())){
										
										scan_state = plugin.getScanState( download, file );
									}	
								}
								
								if ( scan_state != null ){
									
									icon 	 = getIcon( cell, scan_state );
							
									tooltip = getToolTip( scan_state );
								}						
							}catch( Throwable e ){
								
								Debug.out(e);
							}
							
							// A missing scan state sorts as pending, sort value 3.
							int	state = scan_state==null?ST_PENDING:scan_state.getState();
							
							int	sort_order = SORT_ORDER[state];
							
							// Graphic and tooltip are rewritten when setSortValue returns true,
							// when the icon object differs, or on every refresh while scanning, so
							// the animation frame keeps advancing.
							if ( cell.setSortValue( sort_order ) || cell.getGraphic() != icon || state == ST_SCANNING ){
									
								cell.setGraphic( icon );									

								cell.setToolTip( tooltip );
							}
						}
						
						// Maps a state to its column icon. Scanning picks an animation frame and
						// re-registers the cell with TableCellRefresher so it keeps being
						// refreshed; unknown codes get the pending icon.
						private Graphic
						getIcon(
							TableCell			cell,
							AntiVirusScanState	scan_state )
						{
							int	state = scan_state.getState();
							
							if ( state == ST_OK ){
								
								return( icon_col_ok );
								
							}else if ( state == ST_FAILED ){
								
								return( icon_col_flag );
								
							}else if ( state == ST_VIRUS_FOUND ){
								
								return( icon_col_virus );
								
							}else if ( state == ST_SCANNING ){
								
								if ( icon_col_scanning == null ){
									
									return( null );
								}
								
								// The refresher index is reversed so the frames play backwards;
								// with 8 frames an index of 0 selects frame 7 and an index of 7
								// selects frame 0.
								int i = TableCellRefresher.getRefreshIndex( 1, icon_col_scanning.length );
	
								i = icon_col_scanning.length - i - 1;
		
								if ( i >= 0 && i <= icon_col_scanning.length ){
	
									TableCellRefresher.addCell( column, cell );
								
									return( icon_col_scanning[i] );
								}
								
								return( null );
								
							}else{
								
								return( icon_col_pending );
							}
						}
						
						// Maps a state to a localised tooltip; virus found is split into suspected
						// or threat by the scanner's reported state, and unknown codes read as
						// pending.
						private String
						getToolTip(
							AntiVirusScanState	scan_state )
						{								
							int	state = scan_state.getState();

							if ( state == ST_OK ){
								
								return( loc_util.getLocalisedMessageText("antivirus.ok" ));
								
							}else if ( state == ST_FAILED ){
								
								return( loc_util.getLocalisedMessageText("antivirus.failed" ));
								
							}else if ( state == ST_VIRUS_FOUND ){
								
								if ( scan_state.getReportedState() == BDScanner.RESULT_SUSPECTED ){
									
									return( loc_util.getLocalisedMessageText("antivirus.suspected" ));

								}else{
									
									return( loc_util.getLocalisedMessageText("antivirus.threat" ));
								}
								
							}else if ( state == ST_SCANNING ){
								
								return( loc_util.getLocalisedMessageText("antivirus.scanning" ));
								
							}else{
								
								return( loc_util.getLocalisedMessageText("antivirus.pending" ));
							}

						}
					});
			
			column.addCellMouseListener(
					new TableCellMouseListener()
					{
						// Only events of type 2 are handled. For those the core default action is
						// suppressed, and only virus or failed rows open an alert.
						public void 
						cellMouseTrigger(
							final TableCellMouseEvent event )
						{
							final boolean	clicked = event.eventType == 2;
							
							if ( clicked ){
								
								try{								
									event.skipCoreFunctionality	= true;
									
									Object ds = event.row.getDataSource();
									
									if ( ds == null ){
										
										return;
									}
								
									AntiVirusScanState	scan_state;
									
									if ( ds instanceof Download ){
										
										Download	download = (Download)ds;
										
										scan_state = plugin.getScanState( download );
										
									}else{
										
										DiskManagerFileInfo	file = (DiskManagerFileInfo)ds;
										
										Download download = file.getDownload();
									
										// Unlike refresh, a click on a file row goes ahead only
										// when the file is complete; clicks on partial files are
										// ignored.
										if ( file.getDownloaded() == file.getLength()){
											
											scan_state = plugin.getScanState( download, file );
										}else{
											
											return;
										}	
									}
									
									if ( scan_state == null ){
										
										return;
									}
									
									int	state = scan_state.getState();

									// Opened with for_access false, so a failed-state alert from
									// here counts toward the MAX_MSG_BOXES cap.
									if ( state == ST_VIRUS_FOUND || state == ST_FAILED ){
										
										openVirusAlert( scan_state, false );
									}
								}catch( Throwable e ){
									
									Debug.out( e );
								}
							}
						}
					});
								
			table_manager.addColumn(column);
			
			final TableContextMenuItem scan_menu = table_manager.addContextMenuItem( table,"antivirus.ui.contextmenu.scan");
			
			scan_menus.add( scan_menu );
			
			scan_menu.addFillListener(
					new MenuItemFillListener() 
					{					
						// Enables the item only when the plugin is enabled and no selected row is
						// scanning or pending. A row whose lookup or state read throws is logged
						// and does not disable the item.
						public void 
						menuWillBeShown(
							MenuItem 	menu, 
							Object 		target )
						{	
							TableRow[]	rows = (TableRow[])target;
							
							boolean	enabled = true;
							
							if ( plugin.isEnabled()){
								
								for ( int i=0;i<rows.length;i++ ){
									
									TableRow row = rows[i];
									
									Object ds = row.getDataSource();
									
									try{
										AntiVirusScanState	scan_state;
										
										if ( ds instanceof Download ){
		
											scan_state = plugin.getScanState((Download)ds );
											
										}else{
											
											DiskManagerFileInfo	file = (DiskManagerFileInfo)ds;
	
											scan_state = plugin.getScanState( file.getDownload(), file );
										}
										
										int	state = scan_state.getState();
										
										if ( state == ST_SCANNING || state == ST_PENDING  ){
											
											enabled = false;
											
											break;
										}
									}catch( Throwable e ){
										
										Debug.out(e);
									}
								}
							}else{
								
								enabled = false;
							}
							
							menu.setEnabled( enabled );
						}
					});

			scan_menu.addMultiListener( 
					new MenuItemListener() 
					{						
						// Requests a rescan for each selected row that is not already scanning or
						// pending, at download or file level according to the data source. enabled
						// turns false once any rescan is requested, so the item is disabled
						// afterwards. If every row was skipped it stays enabled.
						public void 
						selected(
							MenuItem 	menu, 
							Object 		target)
						{
							TableRow[]	rows = (TableRow[])target;
							
							boolean	enabled = true;
							
							for ( int i=0;i<rows.length;i++ ){
								
								TableRow row = rows[i];
								
								Object ds = row.getDataSource();
								
								try{
									Download			download;
									DiskManagerFileInfo	file;
									
									AntiVirusScanState	scan_state;
									
									if ( ds instanceof Download ){
	
										download	= (Download)ds;
										
										file		= null;
										
										scan_state = plugin.getScanState( download );
										
									}else{
										
										file		= (DiskManagerFileInfo)ds;

										download	= file.getDownload();
										
										scan_state = plugin.getScanState( download, file );
									}
									
									int	state = scan_state.getState();
									
									if ( state == ST_SCANNING || state == ST_PENDING  ){
										
										continue;
									}
									
									enabled = false;
																		
									if ( file == null ){
										
										plugin.rescan( download );
										
									}else{
										
										plugin.rescan( download, file );
									}
								}catch( Throwable e ){
									
									Debug.out(e);
								}
							}
							
							menu.setEnabled( enabled );
						}
					});
		}
		
		// Only SWT UI instances get icons and a status entry. The work runs on the SWT thread
		// because it creates images and a status entry there.
		ui_manager.addUIListener(
				new UIManagerListener()
				{
					public void
					UIAttached(
						UIInstance		instance )
					{
						if ( !( instance instanceof UISWTInstance )){
							
							return;
						}
						
						final UISWTInstance	swt = (UISWTInstance)instance;
		
						Utils.execSWTThread(
								new Runnable() 
								{
									public void 
									run()
									{
										// The destroyed check and every assignment share the lock
										// that destroy uses. Either this setup is skipped
										// entirely, or it finishes first and destroy then finds
										// the status entry it created.
										synchronized( AntiVirusPluginUI.this ){
											
											if ( destroyed ){
												
												return;
											}
											
											icon_col_flag 		= loadGraphic( swt, "col_flag.png" );
											icon_col_virus 		= loadGraphic( swt, "col_virus.png" );
											icon_col_ok			= loadGraphic( swt, "col_ok.png" );
											icon_col_pending	= loadGraphic( swt, "col_pending.png" );
										
											// The scanning animation reuses the images registered
											// under this ImageLoader id, wrapping each frame as a
											// Graphic.
											Image[] imgs = ImageLoader.getInstance().getImages("image.sidebar.vitality.ul");
											
											icon_col_scanning = new Graphic[imgs.length];
											
											for ( int i=0;i<imgs.length;i++ ){
												
												icon_col_scanning[i] = swt.createGraphic( imgs[i] );
											}
											
												// status bar
											
											status_icon	= swt.createStatusEntry();
											
											status_icon.setImageEnabled( true );
											status_icon.setVisible( true );
											
											UISWTStatusEntryListener status_listener =
												new UISWTStatusEntryListener()
												{
													public void 
													entryClicked(
														UISWTStatusEntry entry)
													{
														// Shows the infected states first, then the failed
														// ones, one box at a time. prompterClosed is called
														// once by hand to open the first box, and each box's
														// close calls it again for the next. With 2 infected
														// and 1 failed, index steps 0, 1, 2 and three boxes
														// appear in turn. After the third closes, index
														// reaches 3 and the chain ends.
														List<AntiVirusScanState>	infected = plugin.getScanner().getInfectedDownloads();
														List<AntiVirusScanState>	failed   = plugin.getScanner().getFailedDownloads();
														
														final List<AntiVirusScanState>	bigList = new ArrayList<AntiVirusScanState>();
														bigList.addAll( infected );
														bigList.addAll( failed );
														
														if ( bigList.size() > 0 ){
															final int[]	index = { -1 };
															
															UserPrompterResultListener prompter = new UserPrompterResultListener(){
																
																public void 
																prompterClosed(
																	int result ) 
																{
																	index[0]++;
																	
																	if ( index[0] < bigList.size()){
																		
																		final UserPrompterResultListener	this_listener = this;
																		
																		// The next box is opened from a SimpleTimer event
																		// due immediately, not inside the previous box's
																		// close callback.
																		SimpleTimer.addEvent(
																			"nxtVirAlert",
																			SystemTime.getCurrentTime(),
																			new TimerEventPerformer() {
																				public void 
																				perform(
																					TimerEvent event)
																				{
																					VuzeMessageBox box = openVirusAlert( bigList.get(index[0]), destroyed);
																			
																					// When openVirusAlert returns null, because of the
																					// cap or a state without a dialog, no listener is
																					// attached and the chain stops there.
																					if ( box != null ){
																					
																						box.addListener(this_listener);
																					}
																				}
																			});
																	}
																}
															};
															
															prompter.prompterClosed( 0 );
														}														
													}
												};
											
											status_icon.setListener( status_listener );
											
											img_sb_virus 	= loadImage( swt, "sb_virus.png" );
											img_sb_flag 		= loadImage( swt, "sb_flag.png" );
											img_sb_idle 		= loadImage( swt, "sb_idle.png" );
											icon_sb_idle 	= loadGraphic( swt, "sb_idle.png" );
											
											// Menu items were created before any UI existed, so
											// they receive the idle icon only now.
											for ( TableContextMenuItem menu: scan_menus ){
												
												menu.setGraphic( icon_sb_idle );
											}
																				
											// Set last inside the lock so updateStatus can rely on
											// every status image and the entry being present; the
											// call below then paints the initial status.
											ui_attached = true;
										}
										
										updateStatus();
									}
								});
					}
					
					public void
					UIDetached(
						UIInstance		instance )
					{
					}
				});
		
		loc_util.addListener( this );
		
		LaunchManager.getManager().addController( this );

		plugin.getScanner().addListener( this );
		
		plugin.addListener( this );
	}
	
	/**
	 * Opens an alert for a scan state and returns the box, or null when the failure cap is reached
	 * or the state has no dialog. for_access true is the launch path, whose boxes offer proceed
	 * and cancel; false is a passive notice.
	 */
	protected VuzeMessageBox
	openVirusAlert(
		AntiVirusScanState		_scan_state,
		boolean					for_access )
	{
		// For a download-level state the alert shows the first infected child, or else the last
		// failed one. If no child is infected or failed, the state passed in is used.
		AntiVirusScanState worst_scan_state = selectWorstState( _scan_state );
		
		AntiVirusScanState scan_state =  worst_scan_state!=null?worst_scan_state:_scan_state;
		
		int	state = scan_state.getState();
			
		LocaleUtilities	loc_util = plugin.getPluginInterface().getUtilities().getLocaleUtilities();
	
		String PATH_SKIN_DEFS	= "com/calremex/azureus/plugins/antivirus/ui/";
	
		String	msg_id 		= null;
		String	icon_id		= null;
		String	msg_color	= null;
		
		String[]	buttons;
		Integer[]	buttonVals;
		
		// Only passive failure alerts are capped. Virus, pending, scanning and access alerts
		// always open but still add to their state's count.
		final boolean limit_boxes = state == ST_FAILED && !for_access;
		
		int[]	num_boxes;
		
		// Stays false until the close listener is installed; the finally block undoes the
		// increment for every earlier exit, including exceptions and the default-case null return.
		boolean box_opened;
		
		// Counts open boxes per state under the instance lock. The count is decremented when a box
		// closes. A new capped box is refused once MAX_MSG_BOXES are open.
		synchronized( this ){
			
			num_boxes = msg_box_map.get( state );
				
			if ( num_boxes == null ){
				
				num_boxes = new int[1];
				
				msg_box_map.put( state, num_boxes );
			}
			
			if ( limit_boxes && num_boxes[0] >= MAX_MSG_BOXES ){
				
				return( null );
			}
			
			num_boxes[0]++;
			
			box_opened = false;
		}
		
		try{
			// Chooses the message id, which prefixes the av.dlg.<id> resource keys, the buttons
			// with their matching result values, and an optional header icon and text colour.
			// Passive pending or scanning alerts leave icon and colour null.
			switch( state ){
			
				case ST_VIRUS_FOUND:{
					
					if ( for_access ){
						
						msg_id 			= "access-virus";
						
						buttons 		= new String[]{ 
											loc_util.getLocalisedMessageText("av.button.delete"),
											loc_util.getLocalisedMessageText("av.button.proceed"),
											loc_util.getLocalisedMessageText("av.button.cancel"),
										};	
										
						buttonVals = new Integer[]{ MB_ACTION_DELETE, MB_ACTION_PROCEED, MB_ACTION_CANCEL }; 
												
						msg_color	= "#660000";
						
					}else{
						
						buttons 		= new String[]{ 
											loc_util.getLocalisedMessageText("av.button.delete"),
											loc_util.getLocalisedMessageText("av.button.ignore"),
										};	
										
						buttonVals = new Integer[]{ MB_ACTION_DELETE, MB_ACTION_IGNORE }; 
				
						if ( scan_state.getReportedState() == BDScanner.RESULT_SUSPECTED ){
							
							msg_id 		= "suspected";
							msg_color	= "#333333";	
							
						}else{				
							msg_id			= "virus";
							msg_color		= "#660000";
						}
												
						icon_id	= "av.image.dlg.warning";
					}	
					
					break;
				}
				case ST_PENDING:
				case ST_SCANNING:{
					
					buttons = new String[]{ 
							loc_util.getLocalisedMessageText("av.button.proceed"),
							loc_util.getLocalisedMessageText("av.button.cancel"),
					};	
					
					buttonVals = new Integer[]{ MB_ACTION_PROCEED, MB_ACTION_CANCEL }; 
					
	
					if ( for_access ){
						
						msg_id		= "access-pending";
						icon_id		= "av.image.dlg.pending";
						msg_color		= "#333333";
						
					}else{
										
						msg_id 		= "pending";
					}
					
					break;
				}
				case ST_FAILED:{
					
					if ( for_access ){
						
						msg_id 		= "access-failed";
						
						buttons 		= new String[]{ 
											loc_util.getLocalisedMessageText("av.button.delete"),
											loc_util.getLocalisedMessageText("av.button.proceed"),
											loc_util.getLocalisedMessageText("av.button.cancel"),
										};	
										
						buttonVals = new Integer[]{ MB_ACTION_DELETE, MB_ACTION_PROCEED, MB_ACTION_CANCEL };
						
						msg_color	= "#660000";
						
					}else{
						
						buttons = new String[]{ 
								loc_util.getLocalisedMessageText("av.button.goToFAQ"),
								loc_util.getLocalisedMessageText("av.button.close"),
						};	
						
						buttonVals = new Integer[]{ MB_ACTION_FAQ, MB_ACTION_CANCEL }; 
						
						icon_id			= "av.image.dlg.flag";
						
						msg_id 			= "fail";
						msg_color		= "#ff6600";
					}			
					
					break;
				}
				default:{
					
					return( null );
				}
			}
			
			// On OSX both arrays are reversed in place through Arrays.asList views, which keeps
			// each label paired with its value, and the default moves to the last slot, still the
			// originally first button. For example delete, proceed, cancel becomes cancel,
			// proceed, delete with default index 2, still delete.
			int	def_button = 0;
			
			if ( Constants.isOSX ){
				
				Collections.reverse( Arrays.asList( buttons ));
				
				Collections.reverse( Arrays.asList( buttonVals ));
				
				def_button = buttons.length - 1;
			}
					
			final VuzeMessageBox box = 
				new VuzeMessageBox( 
					loc_util.getLocalisedMessageText( "av.dlg." + msg_id + ".title"), 
					null,
					buttons,
					def_button );
			
			
			box.setButtonVals( buttonVals );
			
			final String fmsg_id 	= msg_id;
			final String ficon_id 	= icon_id;
			final String fmsg_color = msg_color;
			
			// Makes the plugin's av_dlg_skins definitions available to the box so shellReady can
			// create the dlg.av.threat skin object.
			box.addResourceBundle( getClass(), PATH_SKIN_DEFS, "av_dlg_skins" );
			
			box.setListener(
					new VuzeMessageBoxListener() 
					{
						// Fills the skinned body once the shell exists. It adds the plugin's image
						// properties to the skin's image loader, creates dlg.av.threat, and then
						// fills or hides each named part; any part the skin does not provide is
						// skipped.
						public void 
						shellReady(
							Shell shell, 
							SWTSkinObjectContainer soExtra ) 
						{
							SWTSkin skin = soExtra.getSkin();
							
							ClassLoader loader = AntiVirusPluginUI.class.getClassLoader();
							
							// Add images.properties
							SWTSkinProperties skinProperties = skin.getSkinProperties();
							
							SWTSkinPropertiesImpl imageProps = 
								new SWTSkinPropertiesImpl( loader, PATH_SKIN_DEFS, "av_skin_images");
							
							skin.getImageLoader(skinProperties).addSkinProperties( imageProps );
							
							box.setIconResource( "av.image.dlg.header" );
							
							String id = "dlg.av.threat";
							
							SWTSkinObject so = skin.createSkinObject( id, id, soExtra );
							
							if ( ficon_id != null ){
							
								SWTSkinObjectImage soHeaderIcon = (SWTSkinObjectImage) skin.getSkinObject("header-icon", so);
								
								if ( soHeaderIcon != null ){
									
									soHeaderIcon.setImageByID( ficon_id, null );
								}
							}
							
							SWTSkinObjectText soHeaderText = (SWTSkinObjectText) skin.getSkinObject("header-text", so);
	
							if ( soHeaderText != null ){
								
								soHeaderText.setTextID("av.dlg." + fmsg_id + ".line1" );
							
								if ( fmsg_color != null ){
									
									soHeaderText.setTextColor( ColorCache.getColor( shell.getDisplay(), fmsg_color ));
								}
							}
							
							SWTSkinObjectText soThreatText = (SWTSkinObjectText) skin.getSkinObject("threat-text", so);
							
							if ( soThreatText != null ){
								
								soThreatText.setTextID("av.dlg." + fmsg_id + ".line2" );
							}		
							
							SWTSkinObjectText soTorrentName = (SWTSkinObjectText) skin.getSkinObject("torrent-name", so);
							
							if ( soTorrentName != null ){
								
								soTorrentName.setText( scan_state.getDownload().getName());
							}		
							
							// For a download-level state getFile can be null; the resulting
							// exception is swallowed, fileName stays null and the file area is
							// hidden.
							String	fileName = null;
							
							try{
								fileName = scan_state.getFile().getFile( true ).getName();
								
							}catch( Exception e ){
							}
							
							if ( fileName == null ){
								
								SWTSkinObject soArea = skin.getSkinObject("threat-file-area");
								
								if ( soArea != null ){
									
									soArea.setVisible( false );
								}
								
							}else{
								
								SWTSkinObjectText soFileName = (SWTSkinObjectText) skin.getSkinObject("file-name", so);
								
								if ( soFileName != null ){
									
									try{
									
										soFileName.setText( fileName );
										
									}catch( Exception e ){
									}
								}
							}
							
							// A null signature hides the whole threat-name area, so neither the
							// name nor its info link is shown.
							final String threatName = scan_state.getVirusSignature();
							
							if ( threatName == null ){
								
								SWTSkinObject soArea = skin.getSkinObject("threat-name-area");
								
								if ( soArea != null ){
									
									soArea.setVisible( false );
								}
								
							}else{
								
								SWTSkinObjectText soThreatName = (SWTSkinObjectText) skin.getSkinObject("threat-name", so);		
								
								if ( soThreatName != null ){
									
									soThreatName.setText( scan_state.getVirusSignature());
								}			
													
								SWTSkinObjectText soThreatURL = (SWTSkinObjectText) skin.getSkinObject("threat-url");
								
								if ( soThreatURL != null ){
									
									soThreatURL.addUrlClickedListener(
										new SWTSkinObjectText_UrlClickedListener(){
											
											public boolean 
											urlClicked(
												GCStringPrinter.URLInfo urlInfo) 
											{
												// Builds the info URL on the default content network
												// with the signature URL-encoded as the virus
												// parameter, then opens it.
												String url = ConstantsVuze.getDefaultContentNetwork().getSiteRelativeURL( "virus_info.start?virus=" + UrlUtils.encode( threatName ), false );
								
												Utils.launch( url );

												return( true );
											}
										});
								}
							}
							
							final SWTSkinObjectTextbox soDetails = (SWTSkinObjectTextbox) skin.getSkinObject("details-textbox", so);		
							
							final SWTSkinObjectImage soTwist = (SWTSkinObjectImage) skin.getSkinObject("twist", so);
													
							SWTSkinObject soDetailsHeader = skin.getSkinObject("details-header-text");
							
							if ( soDetailsHeader != null ){
							
								// Clicking the details header or the twist image toggles the
								// details textbox, swaps the twist between its expanded and
								// collapsed image ids, and re-lays out the skin. A disposed or
								// missing textbox makes the click do nothing.
								MouseListener mouseListener = 
									new MouseListener() {
										public void mouseDoubleClick(MouseEvent e) {}
										
										public void mouseDown(MouseEvent e) {}
										
										public void mouseUp(MouseEvent e) {
											
											if (soDetails == null || soDetails.isDisposed()) {
												return;
											}
											boolean newVisibility = !soDetails.isVisible();
					
											if (soTwist != null && !soTwist.isDisposed()) {
												soTwist.setImageByID(
														"av.image.dlg.linkarrow." + (newVisibility ? "expanded" : "collapsed"),
														null);
											}
											soDetails.setVisible( newVisibility );
					
											skin.layout();
										}
									};
								
								soDetailsHeader.getControl().addMouseListener( mouseListener );
								
								if ( soTwist != null ){
									
									soTwist.getControl().addMouseListener( mouseListener );
								}
							}
							
							// Details start hidden and a null details string shows as empty text.
							if ( soDetails != null ){
								
								String details = scan_state.getDetails();
																	
								soDetails.setText( details==null?"":details);
								
								soDetails.setVisible( false );							
							}
						}
					});	
			
			final int[] f_num_boxes = num_boxes;
			
			// The close listener first decrements this box's state count under the lock, then acts
			// on the chosen result.
			box.open(
				new UserPrompterResultListener() 
				{
					public void 
					prompterClosed(
						int result )
					{
						synchronized( AntiVirusPluginUI.this ){
							
							f_num_boxes[0]--;
						}
						
						// Delete logs the choice, sets flag 128L on the download, tells the
						// scanner the download will be removed, and only then removes it through
						// ManagerUtils.
						if ( result == MB_ACTION_DELETE ){
							
							Download	download = scan_state.getDownload();
							
							plugin.log( "User selected to delete " + download.getName());
							
							download.setFlag( 128L, true );
							
							plugin.getScanner().downloadWillBeRemoved( download );
							
							ManagerUtils.remove( PluginCoreUtils.unwrap( download ), null, true, true );
							
						}else if ( result == MB_ACTION_FAQ ){
							
							// The FAQ link carries the scanner's reported state as its result
							// parameter.
							String url = ConstantsVuze.getDefaultContentNetwork().getSiteRelativeURL("avfaq.start?type=scanfail&result=" +scan_state.getReportedState(), false );
							
							Utils.launch( url );
						}
					}
				});	
			
			// Reached only after open returns; from here the close listener owns the decrement, so
			// finally must not repeat it.
			box_opened = true;
			
			return( box );
			
		}finally{
			
			if ( !box_opened ){
				
				synchronized( AntiVirusPluginUI.this ){
					
					num_boxes[0]--;
				}
			}
		}
	}
	
	/**
	 * Scanner callback for each finished scan. It opens a passive alert for a virus, or for a
	 * failure whose details are null or lack the marker text. Every other state opens nothing.
	 */
	public void 
	fileScanned(
		AntiVirusScanState scan_state ) 
	{
		boolean open_dialog;
		
		int	state = scan_state.getState();
		
		if ( state == ST_VIRUS_FOUND ){
			
			open_dialog = true;
			
		}else if ( state == ST_FAILED ){
			
				// failures reporting FILE NOT FOUND don't open a dialog
			
			String details = scan_state.getDetails();
			
			open_dialog = details == null || !details.contains( "FILE NOT FOUND" );
			
		}else{
			
			open_dialog = false;
		}
		
		if ( open_dialog ){
			
			openVirusAlert( scan_state, false );
		}
	}

	/**
	 * Launch gate for a download or one of its files. An OK state returns at once and the launch
	 * goes ahead. Any other state blocks on an access alert, and only the proceed result returns
	 * normally. Cancel, delete or any other close throws, which refuses the launch. A pending
	 * file, for instance, gets proceed and cancel buttons.
	 */
	public void 
	handleRequest(
		final LaunchManager.LaunchTarget 	target ) 
	
		throws Throwable
	{
		Download 			download 	= PluginCoreUtils.wrap( target.getDownload());
		DiskManagerFileInfo	file		= PluginCoreUtils.wrap( target.getFile());
		
		final AntiVirusScanState	scan_state;
		
		if ( file == null ){
			
			scan_state = plugin.getScanState( download );
			
		}else{
			
			scan_state = plugin.getScanState( download, file );
		}
		
		int	state = scan_state.getState();
		
		if ( state == ST_OK ){
			
			return;
		}
		
		VuzeMessageBox	box = openVirusAlert( scan_state, true );
		
		// Blocks the calling thread until the user closes the box.
		final int closeResult = box.waitUntilClosed();
		
		if ( closeResult == MB_ACTION_PROCEED ){
			
				// proceed
			
		}else{
			
			throw( new Exception( "User declined to launch" ));
		}
	}
	
	/**
	 * Loads an icon from resource_path as a plain SWT image, used for the status entry.
	 */
	protected Image
	loadImage(
		UISWTInstance		swt,
		String				name )
	{
		return( swt.loadImage( resource_path + name ));
	}
	
	/**
	 * Loads an icon from resource_path and wraps it as a plugin Graphic for columns and menus.
	 */
	protected Graphic
	loadGraphic(
		UISWTInstance		swt,
		String				name )
	{
		Image image = swt.loadImage( resource_path + name );
		
		return( swt.createGraphic( image ));
	}
	
	/**
	 * Clearing the key makes the next updateStatus call reapply the image and re-localise the
	 * text; nothing is redrawn until then.
	 */
	public void 
	localeChanged(
		Locale locale )
	{
		last_status_key 	= "";
	}
	
	/**
	 * Plugin and scanner state callbacks land here and just refresh the status entry.
	 */
	public void
	stateChanged()
	{
		updateStatus();
	}
	
	/**
	 * Recomputes the status entry. Plugin state comes first; when it is OK, the order is: updating
	 * signatures, scanning, update failed, update pending, then infected and failed counts. Image,
	 * text and tooltip are each applied only when they differ from the last values. Any plugin
	 * state not listed keeps the idle key.
	 */
	protected void
	updateStatus()
	{
		if ( !ui_attached ){
			
			return;
		}
		
		int		plugin_state = plugin.getPluginState();
		
		// current_state only selects the status bar image here. ST_OK shows the idle image,
		// ST_FAILED shows the flag image, and anything else shows the virus image.
		int		current_state = ST_PENDING;
		String	key = "antivirus.status.idle";
		String[]	args = {};
		
		String	tooltip = "antivirus.status.tt.default";

		if ( plugin_state == AntiVirusPlugin.PS_OK ){
			
			AntiVirusScanner scanner = plugin.getScanner();

			if ( scanner.isUpdatingSignatures()){
				
				key	= "antivirus.status.updating";

				// The scanner's percent is divided by 100 for the percent formatter, so 42 becomes
				// 0.42 and is shown as a whole percentage.
				args = new String[]{ percentage_format.format( scanner.getSignatureUpdatePercent()/100.0 ) };
				
			}else if ( scanner.isScanning()){
				
				int pending = scanner.getPendingFileCount();
				
				// Picks variant 1 when files are pending and variant 2 when none are; the count is
				// passed either way.
				key	= "antivirus.status.scanning" + (pending>0?"1":"2" );

				args = new String[]{ String.valueOf( pending ) };
				
			}else if ( scanner.getUpdateFailed()){
				
				key	= "antivirus.status.update.failed";
				
			}else if ( scanner.isUpdatePending()){

				key	= "antivirus.status.update.pending";

			}else{
				
				int infected 	= scanner.getInfectedDownloadCount();
				int failed 	= scanner.getFailedDownloadCount();
				
				if ( infected > 0 ){
					
					key = "antivirus.status.threat";
					
					args = new String[]{ String.valueOf( infected )};
					
					tooltip = "antivirus.status.tt.click";

					current_state = ST_VIRUS_FOUND;

				}else if ( failed > 0 ){

					key = "antivirus.status.failed";
					
					args = new String[]{ String.valueOf( failed )};
					
					tooltip = "antivirus.status.tt.click";

					current_state = ST_FAILED;
					
				}else{
					
					tooltip = "antivirus.status.tt.idle";

					current_state = ST_OK;
				}
			}
		}else if ( plugin_state == AntiVirusPlugin.PS_NO_LICENCE ){
		
			key = "antivirus.status.no_licence";			
			
		}else if ( plugin_state == AntiVirusPlugin.PS_LICENCE_EXPIRED ){

			key = "antivirus.status.licence_expired";
							
		}else if ( plugin_state == AntiVirusPlugin.PS_OFFLINE_LIMIT_EXCEEDED ){

			key = "antivirus.status.licence_offline";
			
		}else if ( plugin_state == AntiVirusPlugin.PS_INTERNAL_ERROR ){
			
			key = "antivirus.status.error";

		}else if ( plugin_state == AntiVirusPlugin.PS_DISABLED ){
		
			key = "antivirus.status.disabled";
		}
		
		// The image changes only when the state category changes, or after localeChanged cleared
		// the key.
		if ( last_status_state != current_state ||last_status_key.length() == 0 ){
					
			status_icon.setImage( current_state==ST_OK?img_sb_idle:(current_state==ST_FAILED?img_sb_flag:img_sb_virus ));
			
			last_status_state = current_state;
		}
					
		String	this_key = key;
	
		// Joining the arguments into the key means a change in a count alone, such as
		// antivirus.status.threat!2 becoming antivirus.status.threat!3, still triggers a text
		// update.
		for ( String arg: args ){
			
			this_key += "!" + arg;
		}
		
		if ( !this_key.equals( last_status_key )){
			
			LocaleUtilities	loc_util = plugin.getPluginInterface().getUtilities().getLocaleUtilities();

			// In the OK state the text is blanked so only the idle image shows.
			if ( current_state == ST_OK ){
				
				status_icon.setText( "" );
				
			}else{
				
				status_icon.setText(
					loc_util.getLocalisedMessageText("antivirus.status.prefix" ) + " " +
					loc_util.getLocalisedMessageText( key, args ));
			}
				
			last_status_key = this_key;
		}
		
		if ( !tooltip.equals( last_status_tooltip )){
			
			LocaleUtilities	loc_util = plugin.getPluginInterface().getUtilities().getLocaleUtilities();

			String text = loc_util.getLocalisedMessageText( tooltip );
			
			status_icon.setTooltipText( text );
			
			last_status_tooltip = tooltip;
		}
	}

  	/**
  	 * Returns the state itself when it belongs to a file. For a download it walks the children,
  	 * returning the first infected one at once, else the last failed one, else null, which
  	 * openVirusAlert replaces with the original state.
  	 */
  	private AntiVirusScanState
  	selectWorstState(
  		AntiVirusScanState	scan_state )
  	{
  		if ( scan_state.getFile() != null ){
  			
  			return( scan_state );
  		}
  		
  		List<AntiVirusScanState> kids = scan_state.getChildren();
  	
  		AntiVirusScanState	worst = null;
  		
  		for ( AntiVirusScanState kid: kids ){
  			
  			int	state = kid.getState();
  			
  			if ( state == ST_VIRUS_FOUND ){
  				
  				return( kid );
  				
  			}else if ( state == ST_FAILED ){
  				
  				worst = kid;
  			}
  		}
  		
  		return( worst );
  	}
  	
	/**
	 * Tears down once; later calls return at the flag check. It removes every column and menu item
	 * and the status entry, which is null if no UI ever attached, and then removes the four
	 * listener registrations the constructor made.
	 */
	public void
	destroy()
	{
		synchronized( this ){
			
			if ( destroyed ){
				
				return;
			}
			
			destroyed = true;
		}
		
		for ( TableColumn column: columns ){
			
			column.remove();
		}
		
		for ( TableContextMenuItem menu: scan_menus ){
			
			menu.remove();
		}
		
		if ( status_icon != null ){
			
			status_icon.destroy();
		}
		
		plugin_interface.getUtilities().getLocaleUtilities().removeListener( this );

		LaunchManager.getManager().removeController( this );
		
		plugin.getScanner().removeListener( this );

		plugin.removeListener( this );
	}
}

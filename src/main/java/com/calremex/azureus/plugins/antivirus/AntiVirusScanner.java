/*
 * Tracks downloads and virus-scans their completed files, keeping per-file and per-download
 * results in a map attribute stored on each download. Download events and rescan calls post check
 * requests to one dispatcher. checkSupport turns those requests into entries on check_queue, and
 * the first entry on an empty queue starts process() on a second dispatcher. process() batches
 * ready files into an AntiVirusScannerJob and loops until the queue is empty, and a receiver
 * writes each result, recomputes the download's overall state and updates the infected and failed
 * sets. Shared state is guarded by the scanner's own monitor, except check_request_queue, which
 * has its own lock; current_job is volatile so status queries can read it without locking.
 */
package com.calremex.azureus.plugins.antivirus;

import com.aelitis.azureus.core.download.DiskManagerFileInfoFile;
import com.aelitis.azureus.core.util.CopyOnWriteList;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gudy.azureus2.core3.disk.DiskManager;
import org.gudy.azureus2.core3.disk.DiskManagerFileInfo;
import org.gudy.azureus2.core3.disk.DiskManagerListener;
import org.gudy.azureus2.core3.disk.DiskManagerPiece;
import org.gudy.azureus2.core3.download.DownloadManager;
import org.gudy.azureus2.core3.download.DownloadManagerDiskListener;
import org.gudy.azureus2.core3.download.DownloadManagerListener;
import org.gudy.azureus2.core3.util.AERunnable;
import org.gudy.azureus2.core3.util.AESemaphore;
import org.gudy.azureus2.core3.util.AETemporaryFileHandler;
import org.gudy.azureus2.core3.util.AsyncDispatcher;
import org.gudy.azureus2.core3.util.Constants;
import org.gudy.azureus2.core3.util.Debug;
import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.savelocation.DefaultSaveLocationManager;
import org.gudy.azureus2.plugins.download.savelocation.SaveLocationManager;
import org.gudy.azureus2.plugins.torrent.TorrentAttribute;
import org.gudy.azureus2.pluginsimpl.local.PluginCoreUtils;

public class 
AntiVirusScanner
	implements DownloadManagerListener, DownloadManagerDiskListener
{
	/**
	 * Batch limits used by process(): a batch closes once it reaches 250 files or 4 GiB in total.
	 */
	private static final int MAX_FILES_IN_BATCH = 250;
	
	private static final long	MAX_BYTES_IN_BATCH			= 4L*1024*1024*1024;
	/**
	 * Tighter limit of 512 MiB for files that must be copied before scanning; for example, five
	 * 120 MiB copy-needed files total 600 MiB, so the batch closes at the fifth file, which is
	 * still included.
	 */
	private static final long	MAX_BYTES_IN_BATCH_COPY		= MAX_BYTES_IN_BATCH/8;

	private AntiVirusPlugin 	plugin;
	private PluginInterface		plugin_interface;
	
	/**
	 * Map attribute holding all scan results for a download: per-file index keys map to a state,
	 * "<index>_info" keys map to a map of reported state, signature and details, and "latest" and
	 * "done" hold overall states.
	 */
	private TorrentAttribute	ta_virus_checked;
	
	private AsyncDispatcher 	process_dispatcher 			= new AsyncDispatcher();
	/**
	 * check_request_dispatcher serialises check requests; process_dispatcher runs the scanning
	 * loop.
	 */
	private AsyncDispatcher		check_request_dispatcher 	= new AsyncDispatcher();
	/**
	 * Pending check requests as {DownloadManager, Boolean full_check, Integer file_index} triples,
	 * used only to drop a request identical to one not yet started; guarded by its own monitor.
	 */
	private LinkedList<Object[]>check_request_queue			= new LinkedList<Object[]>();
	
	private boolean						enabled;
	private boolean						destroyed;
	/**
	 * Downloads currently tracked, keyed by core manager; process() drops any queued file whose
	 * manager is missing here.
	 */
	private Map<DownloadManager,Download>	download_map		= new HashMap<DownloadManager,Download>();
	/**
	 * Downloads added as new that still get one extra check when they first reach the ready state.
	 */
	private Set<DownloadManager>			recently_added		= new HashSet<DownloadManager>();
	/**
	 * Downloads announced by downloadWillBeRemoved; process() drops their queued files rather than
	 * scanning them.
	 */
	private List<DownloadManager>			download_will_be_removed		= new ArrayList<DownloadManager>();
	
	/**
	 * Complete files waiting to be scanned, plus possibly dummy_update_file. Files stay here while
	 * in a job and are removed one by one as their results arrive.
	 */
	private LinkedList<DiskManagerFileInfo>	check_queue	= new LinkedList<DiskManagerFileInfo>();
	
	/**
	 * Job being scanned, or null; set and cleared under the monitor and read without it by the
	 * status queries.
	 */
	private volatile AntiVirusScannerJob		current_job;
	
	/**
	 * Downloads whose "latest" state is virus found or failed, kept in step with the attribute by
	 * addLatest, removeLatest and updateLatest.
	 */
	private Set<Download>				infected_downloads 	= new HashSet<Download>();
	private Set<Download>				failed_downloads	= new HashSet<Download>();
	
	private CopyOnWriteList<AntiVirusScannerListener>	listeners	= new CopyOnWriteList<AntiVirusScannerListener>();
	
	/**
	 * Temporary file used only as a queue marker: when process() meets it, the next job runs with
	 * a forced signature update.
	 */
	private DiskManagerFileInfo		dummy_update_file;
	
	private volatile int			signature_percentage;
	private volatile boolean		signatures_updating;
	
	/**
	 * Counts signature update failures since the last setUpdateDone; at three or more,
	 * getUpdateFailed reports true.
	 */
	private volatile int			signature_update_fail_count;
	
	private boolean					rebuild_requested;
	
	/**
	 * process() sleeps on this between rounds; destroy releases it so the loop wakes and sees
	 * destroyed.
	 */
	private AESemaphore				wait_sem	= new AESemaphore( "AVS" );
	/**
	 * Per-user plugin directory, replaced on Windows by the path the helper prints when that path
	 * exists.
	 */
	private String			adjusted_plugin_dir_name;

	
	protected
	AntiVirusScanner(
		AntiVirusPlugin			_plugin,
		PluginInterface			_plugin_interface )
	{
		plugin				= _plugin;
		plugin_interface	= _plugin_interface;
		
		// The attribute is looked up once and shared by every TA helper below.
		ta_virus_checked = plugin_interface.getTorrentManager().getPluginAttribute("av_checked");

		adjusted_plugin_dir_name = plugin_interface.getPerUserPluginDirectoryName();
		
		if ( 	Constants.isWindows ){
			// resolve the short form of the plugin directory path via the helper exe
			
			File exe = new File( adjusted_plugin_dir_name, "vzspath.exe" );
						
			adjusted_plugin_dir_name = getShortFileName( exe, adjusted_plugin_dir_name );
		}
	}

	/**
	 * Runs exe with name as its working directory, reads all of its standard output as text and
	 * trims it. The result replaces name only when it is non-empty and names an existing file, so
	 * any failure, empty output or bad path leaves name unchanged.
	 */
	private String getShortFileName( File exe, String name ){
		Process process = null;
		
		try{
			ProcessBuilder builder = new ProcessBuilder(exe.getAbsolutePath());
			
			builder.directory(new File(name));
			
			process = builder.start();
			
			InputStream is = process.getInputStream();
			
			String result = "";
			
			while(true){
				
				byte[] buffer = new byte[4096];
				
				int len = is.read( buffer );
				
				if ( len <= 0 ){
										
					break;
				}
				
				result += new String(buffer, 0, len);
			}
			
			result = result.trim();
			
			if (result.length() > 0){
				File shortFile = new File(result);
								
				if ( shortFile.exists()){
					
					name = shortFile.getAbsolutePath();
				}
			}
		}catch (Throwable e){
		
			Debug.out(e);
			
		}finally{
			if (process != null){
				try{
					// The process is destroyed whether or not reading succeeded, so the helper
					// does not outlive this call.
					process.destroy();
				}catch (Throwable e){
					Debug.printStackTrace(e);
				}
			}
		}
		
		return( name );
	}

	public String
	getAdjustedPerUserPluginDirectoryName()
	{
		return( adjusted_plugin_dir_name );
	}
	
	public PluginInterface
	getPluginInterface()
	{
		return( plugin_interface );
	}
	
	
	public int
	getInfectedDownloadCount()
	{
		return( infected_downloads.size());
	}
	
	public List<AntiVirusScanState>
	getInfectedDownloads()
	{
		// Builds each state under the monitor so the set cannot change while it is iterated.
		synchronized( this ){
			
			List<AntiVirusScanState> result = new ArrayList<AntiVirusScanState>( infected_downloads.size());
			
			for ( Download d: infected_downloads ){
				
				result.add( getScanState( d ));
			}
			
			return( result );
		}
	}
	
	public int
	getFailedDownloadCount()
	{
		return( failed_downloads.size());
	}
	
	public List<AntiVirusScanState>
	getFailedDownloads()
	{
		synchronized( this ){
			
			List<AntiVirusScanState> result = new ArrayList<AntiVirusScanState>( failed_downloads.size());
			
			for ( Download d: failed_downloads ){
				
				result.add( getScanState( d ));
			}
			
			return( result );
		}
	}
	
	public int
	getPendingFileCount()
	{
		return( check_queue.size());
	}
	
	public boolean
	isScanning()
	{
		// True only while process() holds a job, from building it until its finally block.
		if ( current_job != null ){
			
			return( true );
		}
		
		return( false );
	}
	
	public boolean
	isUpdatePending()
	{
		return( plugin.isUpdateNeeded());
	}
	
	public boolean
	isUpdatingSignatures()
	{
		return( signatures_updating );
	}
	
	public int
	getSignatureUpdatePercent()
	{
		return( signature_percentage );
	}
	
	protected void
	addDownload(
		Download		download,
		boolean			is_new )
	{
		DownloadManager dm = PluginCoreUtils.unwrap( download );
		
		boolean	status_changed = false;
		
		synchronized( this ){

			// Nothing is tracked while disabled; setEnabled(false) has already dropped everything.
			if ( destroyed || !enabled ){
				
				return;
			}
			
			if ( download_map.containsKey( dm )){
				
				return;
			}
			
			download_map.put( dm, download );
			
			// A new download starts with an empty result attribute and is remembered so
			// stateChanged rechecks it once on reaching ready.
			if ( is_new ){
			
				recently_added.add( dm );
				
				removeTA( download );
			}
			
			dm.addListener( this );
			
			dm.addDiskListener( this );
			
			// Restores infected or failed membership from the stored "latest" state.
			status_changed = addLatest( download );
		}
		
		// fireChanged is called after the monitor is released, as elsewhere in this class.
		if ( status_changed ){
			
			plugin.fireChanged();
		}
		
		// A quick check queues any complete, unscanned files; it does nothing if the download is
		// already marked done.
		check( dm, false );
	}
	
	protected void
	removeDownload(
		Download		download )
	{
		DownloadManager dm = PluginCoreUtils.unwrap( download );
		
		AntiVirusScannerJob	to_cancel = null;
		
		boolean	status_changed = false;
		
		synchronized( this ){

			download_map.remove( dm );
			
			recently_added.remove( dm );
			
			download_will_be_removed.remove( dm );
			
			dm.removeListener( this );
			
			dm.removeDiskListener( this );
						
			DiskManagerFileInfo[] files = dm.getDiskManagerFileInfo();
			
			// If the running job holds any of this download's files, the whole job is cancelled,
			// after the monitor is released.
			for ( DiskManagerFileInfo file: files ){
				
				if ( current_job != null && current_job.hasFile( file )){
					
					to_cancel = current_job;
				}
					
				check_queue.remove( file );
			}
			
			status_changed = removeLatest( download );
		}
		
		if ( to_cancel != null ){
			
			to_cancel.cancel();
		}
		
		if ( status_changed ){
			
			plugin.fireChanged();
		}
	}
	
	public void
	downloadWillBeRemoved(
		Download	download )
	{
		// Marks the download so process() drops its queued files; removeDownload clears the mark.
		// Untracked downloads are ignored.
		DownloadManager dm = PluginCoreUtils.unwrap( download );
		
		synchronized( this ){

			if ( download_map.containsKey( dm )){
				
				download_will_be_removed.add( dm );
			}
		}
	}
	
	private void
	check(
		Download		download,
		boolean			full_check )
	{
		check( PluginCoreUtils.unwrap( download ), full_check );
	}
	
	private void
	check(
		DownloadManager		dm,
		boolean				full_check )
	{
		check( dm, full_check, -1 );
	}
	
	/**
	 * Posts a check to the request dispatcher; file_index -1 means every file. A request equal to
	 * one still waiting is dropped, so two quick downloadComplete events for the same manager
	 * yield one check.
	 */
	private void
	check(
		final DownloadManager		dm,
		final boolean				full_check,
		final int					file_index )
	{
		final Object[] entry = new Object[]{ dm, full_check, file_index };
		
		synchronized( check_request_queue ){
			
			for ( Object[] x: check_request_queue ){
				
				if ( 	x[0] == dm &&
						((Boolean)x[1]) == full_check &&
						((Integer)x[2]) == file_index ){
					
					return;
				}
			}
			
			check_request_queue.add( entry );
		}
		
		check_request_dispatcher.dispatch(
			new AERunnable()
			{
				public void
				runSupport()
				{
					synchronized( check_request_queue ){
						
						// The entry leaves the pending list before the check runs, so a request
						// arriving during the check is queued again rather than lost.
						check_request_queue.remove( entry );
					}
					
					checkSupport( dm, full_check, file_index );
				}
			});
	}
	
	/**
	 * Decides which files of a download need scanning and, on a full check, derives and stores the
	 * download's overall state.
	 */
	private void
	checkSupport(
		DownloadManager		dm,
		boolean				full_check,
		int					file_index )
	{
		boolean	status_changed = false;
		
		synchronized( this ){

			if ( destroyed || !enabled ){
				
				return;
			}
			
			Download download = download_map.get( dm );
			
			if ( download == null ){
				
				return;
			}
			
			Map map = getTA( download );
							
			boolean	was_done = false;
			
			// A full check clears "done" first and keeps the returned map, since TARemove stores a
			// new copy; a quick check of a done download stops at the next test.
			if ( full_check && map.containsKey( "done" )){
	
				map = TARemove( download, "done" );
				
				was_done = true;
			}
				
			if ( map.containsKey( "done" )){
				
				return;
			}
			
			// A full check always covers every file, whatever index was asked for.
			if ( full_check ){
				
				file_index = -1;
			}
			
			DiskManagerFileInfo[] files = dm.getDiskManagerFileInfo();
			
			long	overall_state = AntiVirusScanState.ST_OK;
			
			int	from_index;
			int	to_index;
			
			if ( file_index == -1 ){
				
				from_index 	= 0;
				to_index	= files.length;
			}else{
				
				from_index 	= file_index;
				to_index	= file_index + 1;
			}
			
			boolean	all_done = true;
			
			for ( int i=from_index;i<to_index;i++ ){
				
				DiskManagerFileInfo file = files[i];
				
				Long state = TAGet( map, String.valueOf( file.getIndex()));
										
				// Unscanned complete files are queued. Unscanned incomplete files that are not
				// skipped also keep the download from being done, while skipped incomplete ones do
				// not.
				if ( state == null ){
										
					if ( file.getDownloaded() == file.getLength()){
					
						all_done = false;
						
						if ( !check_queue.contains( file )){
													
							check_queue.add( file );
							
							status_changed = true;
							
							// process() loops until the queue is empty, so it is started only when
							// the queue goes from empty to one entry.
							if ( check_queue.size() == 1 ){
								
								process_dispatcher.dispatch(
									new AERunnable()
									{
										public void
										runSupport()
										{
											process();
										}
									});
							}
						}
						
					}else if ( !file.isSkipped()){
						
						all_done = false;
					}
				}else if ( state.longValue() == AntiVirusScanState.ST_VIRUS_FOUND ){
					
					overall_state	= state;
					
				}else if ( state.longValue() == AntiVirusScanState.ST_FAILED ){
					
					if ( overall_state != AntiVirusScanState.ST_VIRUS_FOUND ){
						
						overall_state	= state;
					}
				}
			}
			
			// Only full checks write "latest" and "done". "done" is set only when every file
			// either has a stored state or is skipped and unfinished.
			if ( full_check ){
				
				if ( updateLatest( download, overall_state )){
					
					status_changed = true;
				}
				
				if ( all_done ){
					
					// was_done suppresses the completion log when a full check merely rewrites an
					// existing "done".
					if ( !was_done ){
				
						log( "Download '" + dm.getDisplayName() + "' - scanning complete" );
					}
					
					TASet( download, "done", overall_state );
				}
			}
		}
		
		if ( status_changed ){
			
			plugin.fireChanged();
		}
	}
	
	protected void
	rebuild()
	{
		// Flags a rebuild for isRebuildRequested callers and forces a signature update round.
		rebuild_requested = true;
		
		updateNow();
	}
	
	protected boolean
	isRebuildRequested()
	{
		return( rebuild_requested );
	}
	
	protected void
	clearRebuildRequested()
	{
		rebuild_requested = false;
	}
	
	protected void
	updateNow()
	{
		synchronized( this ){

			if ( destroyed || !enabled ){
				
				return;
			}
			
			try{
				// The marker file is created on first need and reused afterwards.
				if ( dummy_update_file == null ){
				
					dummy_update_file = PluginCoreUtils.unwrap(
							new DiskManagerFileInfoFile( AETemporaryFileHandler.createTempFile()));
				}
				
				// At most one marker is queued. It goes to the front, and since process() walks
				// the whole queue, the next job it builds carries the update.
				if ( !check_queue.contains( dummy_update_file )){
					
					setUpdateRequired();
					
					check_queue.addFirst( dummy_update_file );
					
					if ( check_queue.size() == 1 ){
						
						process_dispatcher.dispatch(
							new AERunnable()
							{
								public void
								runSupport()
								{
									process();
								}
							});
					}
				}
			}catch( Throwable e ){
				
				Debug.out( e );
			}
		}
		
		// Reached on success or on a caught error, but not when disabled or destroyed, which
		// return early.
		plugin.fireChanged();
	}
	
	/**
	 * Scanning loop run on process_dispatcher. Each round builds one job from the queue under the
	 * monitor, scans outside it and handles errors with a back-off. The loop returns once the
	 * queue is empty or the scanner is destroyed.
	 */
	private void
	process()
	{
		SaveLocationManager	slm = plugin_interface.getDownloadManager().getSaveLocationManager();
		
		// Counts consecutive signature update failures within this run of the loop; any scan that
		// returns normally resets it.
		int	consec_update_fails = 0;
		
		while( true ){
			
			if ( destroyed ){
				
				return;
			}
			
			AntiVirusScannerJob	ready_job = null;
			
			boolean	force_update = false;
			
			synchronized( this ){

				if ( check_queue.size() == 0 ){
					
					return;
				}
				
				List<DiskManagerFileInfo>	ready_files = new ArrayList<DiskManagerFileInfo>();
				List<Boolean>		copy_neededs = new ArrayList<Boolean>();
				
				List<DiskManagerFileInfo>	to_delete = new ArrayList<DiskManagerFileInfo>();
				
				long	total_bytes = 0;
				long	total_copy_bytes = 0;
				
				// Every queue entry is examined each round. The marker and files that cannot be
				// scanned are collected for removal, ready files join the batch, and the rest stay
				// queued for a later round.
				for ( int i=0;i<check_queue.size();i++ ){
					
					DiskManagerFileInfo file = check_queue.get( i );
					
					if ( file == dummy_update_file ){
						
						force_update = true;
						
						to_delete.add( file );
						
					}else if ( file.getDownloaded() != file.getLength()){
						
						to_delete.add( file );
						
					}else{
						
						DownloadManager dm = file.getDownloadManager();
						
						Download download = download_map.get( dm );
						
						if ( download == null || download_will_be_removed.contains( dm )){
					
							to_delete.add( file );
							
						}else{

							DiskManagerFileInfo ready_file	= null;
							boolean				copy_needed	= false;
							
							int	state = dm.getState();
							
								// stopped or error
							
							if 	(	state == 70 ||
									state == 100 ){
								
								ready_file = file;
								
							}else if ( 	!( slm instanceof DefaultSaveLocationManager ) ||
										((DefaultSaveLocationManager)slm).testOnCompletion( download, true, true ) != null ){
																	
								DiskManagerFileInfo[] files = dm.getDiskManagerFileInfo();
								
								boolean		wait = true;
								
								for( DiskManagerFileInfo f: files ){
									
									if ( f.getDownloaded() != f.getLength()){
										
										wait = false;
										
										break;
									}
								}
								
								if ( wait ){
									
									if ( download.isPersistent() && !( dm.getDownloadState().getFlag( 4L ) || dm.getDownloadState().getFlag( 8L ))){
										
											// wait for the move on completion to happen first
										
									}else{
										
										ready_file = file;
									}
								}else{
									
									ready_file		= file; // incomplete copy as we can defer move on complete
									copy_needed = true;
								}
								
							}else if ( file.getAccessMode() == DiskManagerFileInfo.READ ){
								
								ready_file = file;
							}
							
							if ( ready_file != null ){
								
								long len = ready_file.getLength();
								
								total_bytes += len;
								
								if ( copy_needed ){
									
									total_copy_bytes += len;
								}
								
								ready_files.add( ready_file );
								copy_neededs.add( copy_needed );
								
								// The file that crosses a limit is still included; the batch
								// closes after it.
								if ( ready_files.size() >= MAX_FILES_IN_BATCH || 
									 total_bytes >= MAX_BYTES_IN_BATCH ||
									 total_copy_bytes >= MAX_BYTES_IN_BATCH_COPY ){
									
									break;
								}
							}
						}
					}
				}
				
				// A job is built even with no files when an update is forced, so the update can
				// run alone.
				if ( ready_files.size() > 0 || force_update ){
					
					ready_job = new AntiVirusScannerJob( this, ready_files, copy_neededs );
				}
				
				// Only the marker and unscannable files are removed here; batched files leave the
				// queue as their results arrive.
				for ( DiskManagerFileInfo file: to_delete ){
					
					check_queue.remove( file );
				}
				
				current_job = ready_job;
			}
			
			if ( ready_job != null ){
				
				plugin.fireChanged();
				
				long	backoff = 0;
				
				try{
					ready_job.scan(
							new AntiVirusScannerJob.AntiVirusScanResultReceiver()
							{
								public void
								receive(
									AntiVirusScannerJob.AntiVirusScanResult		result )
								{
									DiskManagerFileInfo target_file = result.getFile();
									
									DownloadManager dm = target_file.getDownloadManager();
									
									Download download = PluginCoreUtils.wrap( dm );
									
									// Results are written under the monitor. The overall state is
									// recomputed the same way checkSupport does it, except that
									// completion is logged on every result that finds the download
									// done.
									synchronized( AntiVirusScanner.this ){
										
										int result_state = result.getState();
										
										TASet( download, String.valueOf( target_file.getIndex()), result_state );
										
										int		reported_state 	= result.getReportedState();
										String 	vs 				= result.getVirusSignature();
										String	details			= result.getDetails();
										
										// The info map is written only when the result carries a
										// reported state, signature or details. Strings are stored
										// as UTF-8 bytes, which addInfo passes on unchanged.
										if ( reported_state != -1 || vs != null || details != null ){
											
											Map result_details = new HashMap();
											
											if ( reported_state != -1 ){
												
												result_details.put( "r", new Long( reported_state ));
											}
											
											try{
												if ( vs != null ){
													
													result_details.put( "v", vs.getBytes( "UTF-8" ));
												}
												
												if ( details != null ){
													
													result_details.put( "d", details.getBytes( "UTF-8" ));
												}
											}catch( Throwable e ){
												
												Debug.out( e );
											}
											
											TASet( download, target_file.getIndex() + "_info", result_details );
										}
										
										DiskManagerFileInfo[] files = dm.getDiskManagerFileInfo();
										
										boolean	all_done = true;
										
										long	overall_state = AntiVirusScanState.ST_OK;
										
										Map ta_map = getTA( download );
										
										for ( DiskManagerFileInfo f: files ){
											
											Long state = TAGet( ta_map, String.valueOf( f.getIndex()));
																					
											if ( state == null ){
													
												if ( f.getDownloaded() == f.getLength()){
												
													all_done = false;
													
												}else if ( !f.isSkipped()){
													
													all_done = false;
												}
											}else if ( state.longValue() == AntiVirusScanState.ST_FAILED ){
												
												if ( overall_state != AntiVirusScanState.ST_VIRUS_FOUND ){
													
													overall_state	= state;
												}
											}else if ( state.longValue() == AntiVirusScanState.ST_VIRUS_FOUND ){
												
												overall_state = state;
											}
										}
										
										updateLatest( download, overall_state );
										
										if ( all_done ){
											
											log( "Download '" + dm.getDisplayName() + "' - scanning complete" );
											
											TASet( download, "done", overall_state );
										}
										
										// Removing the file here keeps the next round from
										// scanning it again; the monitor is released before
										// listeners run.
										check_queue.remove( target_file );
									}
									
									// The job is still current, so the scanning state is ignored
									// and the stored result is reported.
									AntiVirusScanState state = getScanState( download, download.getDiskManagerFileInfo()[target_file.getIndex()], true );
									
									for ( AntiVirusScannerListener listener: listeners ){
										
										try{
											listener.fileScanned( state );
											
										}catch( Throwable e ){
											
											Debug.out( e );
										}
									}
									
									plugin.fireChanged();
								}
							},
							force_update );
					
					// Reached only when scan returns normally.
					consec_update_fails	= 0;
					
				}catch ( AntiVirusException e ){
					
					int error_type = e.getType();
					
					// Every handled failure waits at least 30 seconds before the next round.
					backoff = 30*1000; // 30 sec back off
					
					long	max_backoff = 60*60*1000;
					
					if ( error_type == AntiVirusException.ET_COPY_FAILED ){
						
						// Sets download-state flag 4L, once per download, on each download that
						// had a copy-needed file in the failed job, as the log line reports.
						List<DiskManagerFileInfo>	ready_files = ready_job.getFiles();
						List<Boolean>		copy_neededs = ready_job.getCopyNeededs();

						Set<DownloadManager>	done_dms = new HashSet<DownloadManager>();
						
						for ( int i=0;i<ready_files.size();i++ ){
							
							DiskManagerFileInfo	ready_file 	= ready_files.get(i);
							boolean				cn			= copy_neededs.get(i);
							
							if ( cn ){
							
								DownloadManager dm = ready_file.getDownloadManager();
								
								if ( !done_dms.contains( dm )){
									
									done_dms.add( dm );
										
									dm.getDownloadState().setFlag( 4L, true );
									
									log( "Switching off move-on-complete for '" + dm.getDisplayName() + "' as copy failed" );
								}
							}
						}
						
					}else if ( error_type == AntiVirusException.ET_SIGNATURE_UPDATE_FAILED ){
						
						// The back-off doubles per consecutive failure up to one hour. One failure
						// waits 30 s, two wait 60 s and three wait 120 s. At eight failures, seven
						// doublings give 3840 s, which is capped at 3600 s.
						consec_update_fails++;
						
						for (int i=1;i<consec_update_fails;i++ ){
							
							backoff <<= 1;
							
							if ( backoff > max_backoff ){
								
								backoff = max_backoff;
								
								break;
							}
						}
						
						setUpdateFailed();
						
						log( "Signature update failed - consecutive=" + consec_update_fails );
						
						synchronized( this ){
							
							// Re-adds the marker only when the queue is empty, since an empty
							// queue would end the loop with no update retry.
							if ( check_queue.size() == 0 ){
								
								check_queue.add( dummy_update_file );
							}
						}
						
					}else if ( error_type == AntiVirusException.ET_FILE_SCANNER_FAILED ){
						
						synchronized( this ){
							
								// shuffle so that a batch doesn't keep failing on the same bad file
							
							Collections.shuffle( check_queue );
						}
						
						log( "Scanner failed - scheduling signature update" );
						
						// After shuffling, an update is requested and the marker is re-added only
						// on an empty queue, as above.
						setUpdateRequired();
						
						synchronized( this ){
							
							if ( check_queue.size() == 0 ){
								
								check_queue.add( dummy_update_file );
							}
						}
						
					}else if ( error_type == AntiVirusException.ET_CANCELLED ){

							// cancelled, the files stay queued and are retried
							
					}else{
						
						Debug.out( "Unknown error type " + error_type );
					}
				}finally{
					
					// Cleared under the monitor whatever the outcome, so status queries stop
					// reporting scanning.
					synchronized( this ){
						
						current_job = null;
					}
				}
				
				plugin.fireChanged();
						
				if ( backoff > 0 ){
					
					try{
						
						wait_sem.reserve( backoff );
						
					}catch( Throwable e ){
						
						Debug.out( e );
					}
				}
			}else{
				
				// No job could be built because the queued files are still waiting, for example
				// for a move on completion or read access. The loop polls again after 10 seconds,
				// or sooner on release.
				try{
					wait_sem.reserve( 10*1000 );

				}catch( Throwable e ){
					
					Debug.out( e );
					
				}
			}
		}
	}
	
	/**
	 * Adds the download to the infected or failed set from its stored "latest" state and reports
	 * whether it did; any other or missing state changes nothing.
	 */
	protected boolean
	addLatest(
		Download		download )
	{
		Map map = getTA( download );
		
		Long	latest = TAGet( map, "latest" );
		
		boolean	status_changed = false;
		
		if ( latest != null ){
						
			if ( latest.longValue() == AntiVirusScanState.ST_VIRUS_FOUND ){
				
				infected_downloads.add( download );
				
				status_changed = true;
					
			}else if ( latest.longValue() == AntiVirusScanState.ST_FAILED ){
				
				failed_downloads.add( download );
				
				status_changed = true;
			}
		}
		
		return( status_changed );
	}
	
	/**
	 * Mirror of addLatest: removes the download from the set its stored "latest" state names.
	 */
	protected boolean
	removeLatest(
		Download		download )
	{
		Map map = getTA( download );
		
		Long	latest = TAGet( map, "latest" );
		
		boolean	status_changed = false;

		if ( latest != null ){
			
			if ( latest.longValue() == AntiVirusScanState.ST_VIRUS_FOUND ){
				
				infected_downloads.remove( download );
				
				status_changed = true;
					
			}else if ( latest.longValue() == AntiVirusScanState.ST_FAILED ){
				
				failed_downloads.remove( download );
				
				status_changed = true;
			}
		}	
		
		return( status_changed );
	}
	
	/**
	 * A missing "latest" is treated as ST_PENDING, so a first result of ST_OK is still written
	 * even though it reports no change.
	 */
	protected boolean
	updateLatest(
		Download	download,
		long		new_latest )
	{
		Map map = getTA( download );
			
		Long	old_latest = TAGet( map, "latest" );
		
		if ( old_latest == null ){
				
			old_latest = new Long( AntiVirusScanState.ST_PENDING );
		}
			
		return( updateLatest( download, old_latest.longValue(), new_latest ));
	}
	
	/**
	 * Writes "latest" only when the state differs, moving the download between sets. It returns
	 * true only when set membership changed: FAILED to OK removes the download from failed and
	 * returns true, while PENDING to OK writes the attribute but returns false.
	 */
	protected boolean
	updateLatest(
		Download	download,
		long		old_latest,
		long		new_latest )
	{
		boolean	status_changed = false;
		
		if ( old_latest != new_latest ){

			if ( old_latest == AntiVirusScanState.ST_FAILED ){
				
				failed_downloads.remove( download );
				
				status_changed = true;
				
			}else if ( old_latest == AntiVirusScanState.ST_VIRUS_FOUND ){
				
				infected_downloads.remove( download );
				
				status_changed = true;
			}
			
			TASet( download, "latest", new_latest );
			
			if ( new_latest == AntiVirusScanState.ST_VIRUS_FOUND ){
				
				infected_downloads.add( download );
				
				status_changed = true;
				
			}else if ( new_latest == AntiVirusScanState.ST_FAILED ){
				
				failed_downloads.add( download );
				
				status_changed = true;
			}
		}
		
		return( status_changed );
	}
	
	/**
	 * Derives a state from per-file states alone: the first virus found wins at once, otherwise
	 * any failure, otherwise ST_PENDING, even when every file scanned OK.
	 */
	protected int
	calculateLatest(
		Download	download )
	{
		Map map = getTA( download );
		
		int	state = AntiVirusScanState.ST_PENDING;
		
		for ( org.gudy.azureus2.plugins.disk.DiskManagerFileInfo file: download.getDiskManagerFileInfo()){
			
			Long	l_state = TAGet( map, String.valueOf( file.getIndex()));
			
			if ( l_state != null ){
				
				if ( l_state.longValue() == AntiVirusScanState.ST_VIRUS_FOUND ){
					
					state = l_state.intValue();
					
					break;
					
				}else if ( l_state.longValue() == AntiVirusScanState.ST_FAILED ){
					
					state = l_state.intValue();
				}
			}
		}
		
		return( state );
	}
	
	/**
	 * Precedence: a running job holding any of the download's files gives scanning; then a stored
	 * "done"; then a stored "latest" of failed or virus; otherwise calculateLatest.
	 */
	public AntiVirusScanState
	getScanState(
		Download		download )
	{
		DownloadManager dm = PluginCoreUtils.unwrap( download );

		// Reads the volatile job once, so the null test and the use see the same job.
		AntiVirusScannerJob	job = current_job;
		
		if ( job != null ){
			
			if ( job.hasDownload( dm )){
				
				return( new AntiVirusScanState( this, download, AntiVirusScanState.ST_SCANNING ));

			}
		}
		
		int state;
		
		Map map = getTA( download );
		
		Long overall_state = TAGet( map, "done" );
		
		if ( overall_state != null ){
			
			state = overall_state.intValue();
			
		}else{
			
			Long latest_state = TAGet( map, "latest" );
			
			if ( latest_state != null ){
			
				state = latest_state.intValue();
				
				if ( state == AntiVirusScanState.ST_FAILED || state == AntiVirusScanState.ST_VIRUS_FOUND ){
					
					// ok
					
				}else{
					
					state = calculateLatest( download );
				}
			}else{
				
				state = calculateLatest( download );
			}
		}
		
		return( new AntiVirusScanState( this, download, state ));
	}
	
	public AntiVirusScanState
	getScanState(
		Download										download,
		org.gudy.azureus2.plugins.disk.DiskManagerFileInfo	file )
	{
		return( getScanState( download, file, false ));
	}
	
	/**
	 * Per-file state: scanning if the current job holds the matching core file, unless
	 * ignore_scanning_state is set; otherwise the stored state, or ST_PENDING when there is none,
	 * with any stored info attached.
	 */
	private AntiVirusScanState
	getScanState(
		Download										download,
		org.gudy.azureus2.plugins.disk.DiskManagerFileInfo	file,
		boolean											ignore_scanning_state )
	{
		if ( !ignore_scanning_state ){
			
			AntiVirusScannerJob	job = current_job;
			
			if ( job != null ){
				
				DownloadManager dm = PluginCoreUtils.unwrap( download );

				if ( job.hasFile( dm.getDiskManagerFileInfo()[ file.getIndex()])){
					
					return( new AntiVirusScanState( this, download, file, AntiVirusScanState.ST_SCANNING ));
				}
			}
		}
		
		Map map = getTA( download );
		
		Long	l_state = TAGet( map, String.valueOf( file.getIndex()));
		
		int	state = l_state==null?AntiVirusScanState.ST_PENDING:l_state.intValue();
		
		AntiVirusScanState result = new AntiVirusScanState( this, download, file, state );
		
		Map info = TAGetMap( map, file.getIndex() + "_info" );
		
		if ( info != null ){
			
			addInfo( result, info );
		}		
		
		return( result );
	}
	
	/**
	 * Same per-file lookup for every file, reading the attribute once and skipping the scanning
	 * check.
	 */
	public List<AntiVirusScanState>
	getAllFilesScanState(
		Download		download )
	{
		List<AntiVirusScanState> result = new ArrayList<AntiVirusScanState>();
		
		Map map = getTA( download );
				
		for ( org.gudy.azureus2.plugins.disk.DiskManagerFileInfo file: download.getDiskManagerFileInfo()){
			
			Long	l_state = TAGet( map, String.valueOf( file.getIndex()));
			
			int	state = l_state==null?AntiVirusScanState.ST_PENDING:l_state.intValue();
			
			AntiVirusScanState s = new AntiVirusScanState( this, download, file, state );
			
			Map info = TAGetMap( map, file.getIndex() + "_info" );
			
			if ( info != null ){
				
				addInfo( s, info );
			}
			
			result.add( s );
		}
		
		return( result );
	}
	
	private void
	addInfo(
		AntiVirusScanState	state,
		Map					map )
	{
		Long l_rs = (Long)map.get("r");

		// A missing reported state becomes -1, matching the receiver's value for none.
		int rs = l_rs==null?-1:l_rs.intValue();

		state.setInfo(rs, (byte[])map.get( "v"),(byte[])map.get( "d"));
	}
	
	/**
	 * Rescans every tracked download and fires one change notice at the end instead of one per
	 * download.
	 */
	public void
	rescanAll()
	{	
		boolean	status_changed = false;
		
		synchronized( this ){
			
			for ( Download download: download_map.values()){
		
				if ( rescanSupport( download, false )){
					
					status_changed = true;
				}
			}
		}
		
		if ( status_changed ){
		
			plugin.fireChanged();
		}
	}
	
	public void
	rescan(
		Download		download )
	{
		rescanSupport( download, true );
	}
	
	/**
	 * Drops the download from its set, wipes the whole attribute, then queues a full check, which
	 * re-queues every complete file.
	 */
	private boolean
	rescanSupport(
		Download		download,
		boolean			report_changed )
	{
		boolean	status_changed = false;
	
		synchronized( this ){

			Map map = getTA( download );
			
			Long	latest = TAGet( map, "latest" );
			
			if ( latest != null ){
				
				if ( latest.longValue() == AntiVirusScanState.ST_FAILED ){
					
					failed_downloads.remove( download );
					
					status_changed = true;
					
				}else if ( latest.longValue() == AntiVirusScanState.ST_VIRUS_FOUND ){
					
					infected_downloads.remove( download );
					
					status_changed = true;
				}
			}
			
			removeTA( download );
		}
		
		if ( status_changed && report_changed ){
				
			plugin.fireChanged();
		}
		
		check( download, true );
		
		return( status_changed );
	}
	
	/**
	 * Forgets one file's result and re-derives "latest" from per-file states before and after. For
	 * example, clearing the only virus file moves a download from infected to pending. The full
	 * check that follows clears "done" and re-queues the file.
	 */
	public void
	rescan(
		Download										download,
		org.gudy.azureus2.plugins.disk.DiskManagerFileInfo	file )
	{
		boolean	status_changed = false;
		
		synchronized( this ){

			int	old_latest = calculateLatest( download );
			
			TARemove( download, String.valueOf( file.getIndex()));
			
			int new_latest = calculateLatest( download );
	
			status_changed = updateLatest( download, old_latest, new_latest );
		}
		
		if ( status_changed ){
			
			plugin.fireChanged();
		}
		
		check( download, true );
	}
	
	public void
	stateChanged(
		DownloadManager manager,
		int 			state )
	{
		// A new download is checked once more on first reaching ready; removing it from
		// recently_added makes this happen only once.
		if ( state == DownloadManager.STATE_READY ){

			boolean recheck;
			
			synchronized( this ){

				recheck = recently_added.remove( manager );
			}
			
			if ( recheck ){
				
				check( manager, false );
			}
		}
	}

	public void
	downloadComplete(
		DownloadManager manager )
	{
		check( manager, false );
	}

	public void
	completionChanged(
		DownloadManager 	manager,
		boolean 			bCompleted )
	{
		// Losing completion triggers a full rescan with all stored results discarded.
		if ( bCompleted ){
			
			check( manager, false );
	
		}else{
			
			rescan( PluginCoreUtils.wrap( manager ));
		}
	}

	public void
	positionChanged(
		DownloadManager	download,
		int 			oldPosition,
		int 			newPosition )
	{
	}

	public void
	filePriorityChanged(
		DownloadManager 	download, 
		DiskManagerFileInfo file )
	{
		// Uses a full check because a changed skip status can change whether the download counts
		// as done.
		check( download, true );
	}
	
	public void 
	diskManagerAdded(
		DiskManager		dm )
	{
		dm.addListener(
			new DiskManagerListener()
			{
				public void 
				stateChanged(
					int oldState, 
					int newState )
				{	
				}
				
				public void
				filePriorityChanged(
					DiskManagerFileInfo file )
				{
				}

				public void
				pieceDoneChanged(
					DiskManagerPiece piece ) 
				{
				}

				public void
				fileAccessModeChanged(
					DiskManagerFileInfo	file,
					int					old_mode,
					int					new_mode )
				{
					// A complete file switching to read access is checked alone, since process()
					// treats read access as ready when no move on completion applies.
					if ( 	file.getDownloaded() == file.getLength() &&
							new_mode == DiskManagerFileInfo.READ ){
						
						check( file.getDownloadManager(), false, file.getIndex());
					}
				}
			});
	}

	public void
	diskManagerRemoved(
		DiskManager 			dm )
	{
	}

	public void
	addListener(
		AntiVirusScannerListener		l )
	{
		listeners.add( l );
	}
	
	public void
	removeListener(
		AntiVirusScannerListener		l )
	{
		listeners.remove( l );
	}
	
	protected void
	signatureUpdateStarted()
	{
		signatures_updating = true;
		
		signature_percentage = 0;
		
		plugin.fireChanged();
	}
	
	protected void
	signatureUpdateProgress(
		int		percent )
	{
		// Notifies only when the percentage actually changes.
		if ( percent != signature_percentage ){
			
			signature_percentage = percent;
			
			plugin.fireChanged();
		}
	}
	
	protected void
	signatureUpdateCompleted ()
	{
		signature_percentage = 100;
		
		signatures_updating = false;
		
		plugin.fireChanged();
	}
	
	protected void
	setUpdateRequired()
	{
		plugin.setUpdateRequired();
	}
	
	protected boolean
	isUpdateNeeded()
	{
		return( plugin.isUpdateNeeded());
	}
	
	protected void
	setUpdateDone()
	{
		signature_update_fail_count = 0;
		
		plugin.setUpdateDone();
	}
	
	public boolean
	getUpdateFailed()
	{
		// True once three failures have been counted since the last setUpdateDone.
		if ( signature_update_fail_count >= 3 ){
			
			return( true );
		}
		
		return( false );
	}
	
	protected void
	setUpdateFailed()
	{
		// Notifies only at failure counts of three and above.
		signature_update_fail_count++;
		
		if ( getUpdateFailed()){
			
			plugin.fireChanged();
		}
	}

	/**
	 * Returns the stored map, or a fresh empty map that is not stored, so writes must go through
	 * TASet, TARemove or removeTA.
	 */
	private Map
	getTA(
		Download		download )
	{
		Map map = download.getMapAttribute( ta_virus_checked );
	
		if ( map == null ){
			
			map = new HashMap();
		}
		
		return( map );
	}

	private void
	removeTA(
		Download		download )
	{
		// Replaces the attribute with an empty map, dropping every result including "latest" and
		// "done".
		download.setMapAttribute( ta_virus_checked, new HashMap());
	}

	/**
	 * Copies the current map, removes the key and stores the copy, returning it so callers keep
	 * working with what was stored.
	 */
	private Map
	TARemove(
		Download		download,
		String			key )
	{
		Map map = new HashMap( getTA( download ));
		
		map.remove( key );
		
		download.setMapAttribute( ta_virus_checked, map );
		
		return( map );
	}
	
	/**
	 * Returns the value only when it is a Long; absence or any other type gives null.
	 */
	private Long
	TAGet(
		Map			map,
		String		key )
	{
		Object obj = map.get( key );
		
		if ( obj instanceof Long ){
			
			return((Long)obj );
		}
		
		return( null );
	}
	
	private Map
	TAGetMap(
		Map			map,
		String		key )
	{
		Object obj = map.get( key );
		
		if ( obj instanceof Map ){
			
			return((Map)obj );
		}
		
		return( null );
	}
	
	/**
	 * Same copy-then-store pattern as TARemove, adding or replacing one key.
	 */
	private Map
	TASet(
		Download		download,
		String			key,
		long			value )
	{
		Map map = new HashMap( getTA( download ));
		
		map.put( key, value );
		
		download.setMapAttribute( ta_virus_checked, map );
		
		return( map );
	}
	
	private Map
	TASet(
		Download		download,
		String			key,
		Map				value )
	{
		Map map = new HashMap( getTA( download ));
		
		map.put( key, value );
		
		download.setMapAttribute( ta_virus_checked, map );
		
		return( map );
	}
	
	/**
	 * Disabling forgets every tracked download and its listeners and empties both sets. Enabling
	 * tracks nothing itself, but runs an update outside the monitor when the plugin needs one.
	 */
	protected void
	setEnabled(
		boolean		_enabled )
	{
		boolean	check_update = false;
		
		synchronized( this ){
			
			enabled = _enabled;
			
			if ( !enabled ){
			
				infected_downloads.clear();
				
				failed_downloads.clear();
				
				for ( DownloadManager dm: download_map.keySet()){
					
					dm.removeListener( this );
					
					dm.removeDiskListener( this );
				}
				
				download_map.clear();
				
				recently_added.clear();
				
			}else{
				
				check_update = true;
			}
		}
		
		if ( check_update ){
			
			if ( plugin.isUpdateNeeded()){
				
				updateNow();
			}
		}
	}
	
	protected void
	destroy()
	{
		// Sets destroyed before disabling so calls that check it return early, then releases
		// wait_sem so a sleeping process() loop wakes and returns.
		synchronized( this ){
			
			destroyed = true;
			
			setEnabled( false );
		}
		
		wait_sem.release();
	}
	
	protected void
	log(
		String		str )
	{
		plugin.log( str );
	}
	
	protected void
	log(
		String		str,
		Throwable	e )
	{
		plugin.log( str, e );
	}
}

/*
 * Runs one antivirus pass over a list of download files and reports one result per file to a
 * receiver. scan() turns each target into a path on disk; when its copy flag is set, it first
 * streams the file's contents through a disk manager read request into a temporary file.
 * scanSupport() may first refresh the signature database with an external updater, then runs an
 * external scanner over those paths. It maps each path the scanner reports back to its file info
 * before building a result. cancel() may be called at any time; it sets a flag that each stage
 * checks and destroys whichever updater or scanner exists.
 */
package com.calremex.azureus.plugins.antivirus;

import com.calremex.azureus.plugins.antivirus.bitdefender.BDScanner;
import com.calremex.azureus.plugins.antivirus.bitdefender.BDUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gudy.azureus2.core3.disk.DiskManagerFileInfo;
import org.gudy.azureus2.core3.download.DownloadManager;
import org.gudy.azureus2.core3.util.AETemporaryFileHandler;
import org.gudy.azureus2.core3.util.Constants;
import org.gudy.azureus2.core3.util.FileUtil;
import org.gudy.azureus2.core3.util.SystemTime;
import org.gudy.azureus2.plugins.disk.DiskManagerChannel;
import org.gudy.azureus2.plugins.disk.DiskManagerEvent;
import org.gudy.azureus2.plugins.disk.DiskManagerListener;
import org.gudy.azureus2.plugins.disk.DiskManagerRequest;
import org.gudy.azureus2.plugins.utils.PooledByteBuffer;
import org.gudy.azureus2.pluginsimpl.local.PluginCoreUtils;

public class 
AntiVirusScannerJob 
{
	private AntiVirusScanner			scanner;
	/**
	 * targets and copy_neededs are parallel lists: entry i of copy_neededs says whether targets
	 * entry i must be copied before scanning.
	 */
	private List<DiskManagerFileInfo>	targets;
	private List<Boolean>				copy_neededs;
	/**
	 * Distinct download managers of the targets, filled once in the constructor and used only by
	 * hasDownload.
	 */
	private Set<DownloadManager>		target_dms = new HashSet<DownloadManager>();
	
	/**
	 * Both are assigned inside synchronized(this) so that cancel() either sees the new instance
	 * and destroys it, or the creating code sees the flag and throws instead.
	 */
	private BDScanner		bd_scanner;
	private BDUpdater		db_updater;
	
	/**
	 * Volatile because the copy listener reads it without taking the lock that cancel() uses to
	 * set it.
	 */
	private volatile boolean	cancelled;

	protected
	AntiVirusScannerJob(
		AntiVirusScanner			_scanner,
		List<DiskManagerFileInfo>	_targets,
		List<Boolean>				_copy_neededs )
	{
		scanner 		= _scanner;
		targets			= _targets;
		copy_neededs	= _copy_neededs;
		
		for ( DiskManagerFileInfo file: targets ){
			
			target_dms.add( file.getDownloadManager());
		}
	}
	
	protected List<DiskManagerFileInfo>
	getFiles()
	{
		// Returns the list given to the constructor itself, not a copy.
		return( targets );
	}
	
	protected List<Boolean>
	getCopyNeededs()
	{
		return( copy_neededs );
	}
	
	protected boolean
	hasFile(
		DiskManagerFileInfo		file )
	{
		return( targets.contains( file ));
	}
	
	protected boolean
	hasDownload(
		DownloadManager			dm )
	{
		return( target_dms.contains( dm ));
	}
	
	protected void
	scan(	
		AntiVirusScanResultReceiver		receiver,
		boolean							force_update )
	
		throws AntiVirusException
	{
		// Grows in step with targets, so index i here matches copy_neededs index i; the finally
		// block below relies on that to decide which paths are temporary copies.
		List<File>	target_files = new ArrayList<File>(targets.size());
		
		try{
			for ( int i=0;i<targets.size();i++ ){
				
				DiskManagerFileInfo	target 		= targets.get(i);
				File				to_scan 	= target.getFile( true );
				boolean				copy_needed	= copy_neededs.get(i);
				
				scanner.log( "Scanning " + to_scan.getAbsolutePath() + ", copy=" + copy_needed );
				
				if ( copy_needed ){
					
					final File copy_to = AETemporaryFileHandler.createTempFile();
					
					final DiskManagerChannel channel = PluginCoreUtils.wrap( target ).createChannel();
					
					FileOutputStream fos = new FileOutputStream( copy_to );
					
					try{
						DiskManagerRequest request = channel.createRequest();
						
						request.setType( DiskManagerRequest.REQUEST_READ );
						request.setOffset( 0 );
						// Asks for the whole file from offset 0, delivered in chunks of at most
						// 2*1024*1024 = 2097152 bytes.
						request.setLength( target.getLength());
						request.setMaximumReadChunkSize( 2*1024*1024 );
						
						// One-element array so the anonymous listener can record a failure that is
						// rethrown once run() returns.
						final Throwable[] error = { null };
						
						request.addListener(
							new DiskManagerListener()
							{
								final FileChannel channel = fos.getChannel();
								
								public void
								eventOccurred(
									DiskManagerEvent	event )
								{											
									int type = event.getType();
									
									if ( type == DiskManagerEvent.EVENT_TYPE_FAILED ){
										
										error[0] = event.getFailure();
										
									}else if ( type == DiskManagerEvent.EVENT_TYPE_SUCCESS ){
										
										PooledByteBuffer	buffer	= null;
										
										try{
											buffer = event.getBuffer();
											
											if ( cancelled ){
												
												throw( new Exception( "Cancelled" ));
											}
											
											int	len = event.getLength();
											
											ByteBuffer	bb = buffer.toByteBuffer();
											
											// Limits the write to the bytes this event delivered;
											// for example, len 1000 writes buffer bytes 0 to 999
											// even if the pooled buffer is larger.
											bb.position( 0 );
											
											bb.limit( len );
											
											channel.write( bb );
											
										}catch( Throwable e ){
											
											error[0] = e;
											
											// Stops any further chunk events once a write has
											// failed or the job was cancelled.
											request.cancel();
											
										}finally{
											
											if ( buffer != null ){
												
												// The pooled buffer goes back to the pool even when
												// the write fails.
												buffer.returnToPool();
											}
										}
									}else if ( type == DiskManagerEvent.EVENT_TYPE_BLOCKED ){
										
										// A blocked stream is treated as a failure of the whole
										// copy rather than waited out.
										error[0] = new Exception( "Stream blocked during copy");

										request.cancel();
									}
								}
							});
						
						request.run();
						
						if ( error[0] != null ){
							
							throw( error[0] );
						}
					}catch( Throwable e ){
						
						// The copy is not in target_files yet, so it is deleted here.
						fos.close();
						
						copy_to.delete();
						
						throw( e );
						
					}finally{
						
						// Runs on success and failure; on failure the exception still propagates,
						// so the copy never reaches target_files.
						channel.destroy();
						
						fos.close();
						
						to_scan = copy_to;
					}
				}
			
				// On every path that reaches here the list grows by one entry per target, keeping
				// it aligned with copy_neededs.
				target_files.add( to_scan );
			}
			
				// push on to next sublevel
			
			scanSupport( receiver, new ArrayList<DiskManagerFileInfo>( targets ), target_files, force_update );
			
		}catch( AntiVirusException e ){
			
			// Scanner errors pass through unchanged; any other failure becomes a copy failure.
			throw( e );
			
		}catch( Throwable e ){
		
			scanner.log( "Failed to copy file", e );
		
			// Every non-scanner failure reaches the caller as ET_COPY_FAILED, whatever its cause.
			throw( new AntiVirusException( AntiVirusException.ET_COPY_FAILED, "Failed to copy file prior to scanning" ));
			
		}finally{
			
			// Only indexes already added are visited, so a copy that failed part-way has already
			// been deleted by the inner catch.
			for ( int i=0;i<target_files.size();i++ ){
				
				if ( copy_neededs.get(i)){
					
					target_files.get(i).delete();
				}
			}
		}
	}
	
	protected void
	scanSupport(	
		final AntiVirusScanResultReceiver	receiver,
		final List<DiskManagerFileInfo>		file_infos,
		final List<File>					files,
		boolean								force_update )
	
		throws AntiVirusException
	{
		String	pi_dir 			= scanner.getAdjustedPerUserPluginDirectoryName();
		// Signature database directory inside the per-user plugin directory.
		File	virus_db_dir	= new File( pi_dir, "bddb" );
			
		// An update is run when forced, when the scanner asks for one, or when the database
		// directory does not exist yet.
		boolean	update_needed = force_update || scanner.isUpdateNeeded() || !virus_db_dir.exists();
				
		if ( update_needed ){
		
			// Shares the lock with cancel(): a cancel that comes first makes this throw, and one
			// that comes later finds db_updater set and destroys it.
			synchronized( this ){
				
				if ( cancelled ){
					
					throw( new AntiVirusException( AntiVirusException.ET_CANCELLED, "Signature update cancelled" ));
					
				}else{
			
					File updater_bin;
					File	updater_lib;
					String	addr_base;
					
					// Only Windows and OSX have an updater binary; any other OS fails with
					// ET_CANCELLED.
					if ( Constants.isWindows ){
						
						updater_bin = new File( pi_dir, "bdupdater.exe" );
						updater_lib = new File( pi_dir, "BDUpdateServiceCom.dll" );
						
						addr_base = "http://avupdate.example/av32bit";
						
					}else if ( Constants.isOSX ){
						
						updater_bin = new File( pi_dir, "bdupdater" );
						updater_lib = new File( pi_dir, "BDUpdateServiceCom.dylib" );
						
						addr_base = "http://avupdate.example/av32bit-mac";
						
					}else{
						
						throw( new AntiVirusException( AntiVirusException.ET_CANCELLED, "Unsupported OS" ));
					}
			
					db_updater = new BDUpdater( updater_bin, updater_lib, virus_db_dir, addr_base );
				}
			}
			
			db_updater.setListener(
				new BDUpdater.Listener()
				{
					long	last_log 		= -1;
					int		last_percent	= -1;
					
					public void
					progress(
						int		percentComplete,
						long	bytesDone,
						long	bytesRemain )
					{
						long	now = SystemTime.getMonotonousTime();
						
						// Every progress value is forwarded to the scanner; only the log line is
						// throttled.
						scanner.signatureUpdateProgress( percentComplete );
						
						// Logs at most once per 10 seconds, and only when percentComplete / 10
						// differs from the last logged value.
						if ( last_log < 0 || now - last_log >= 10*1000 ){
							
							// For example, 47% logs as bucket 4; 49% ten seconds later is still
							// bucket 4, so nothing is logged and last_log is unchanged; 52% after
							// that logs as bucket 5.
							int	x = percentComplete/10;
							
							if ( x != last_percent ){
								
								last_percent = x;
								
								last_log = now;
								
								scanner.log( "BDUpdate: " + percentComplete + "% complete" );
							}
						}
					}
					
					public void
					log(
						String	str )
					{
						scanner.log( "BDUpdate: " + str );
					}
				});
			
		
			try{
				// Paired with signatureUpdateCompleted() in the finally block, so the completion
				// call happens even when the update throws.
				scanner.signatureUpdateStarted();
				
				if ( scanner.isRebuildRequested()){
					
					try{
						// The rebuild flag is cleared even when deleting the old database fails.
						FileUtil.recursiveDeleteNoCheck(virus_db_dir);
						
					}finally{
						
						scanner.clearRebuildRequested();
					}
				}
				
				// setUpdateDone() is reached only after update() returns true.
				if ( !db_updater.update()){
					
					throw( new AntiVirusException( AntiVirusException.ET_SIGNATURE_UPDATE_FAILED, "Failed to update signatures" ));
				}
							
				scanner.setUpdateDone();
				
			}finally{
				
				scanner.signatureUpdateCompleted();
			}

				// nothing to scan, only the signature update was needed
			
			if ( files.size() == 0 ){
				
				return;
			}
			
				// brief pause after a signature update before scanning
			
			try{
				// An interrupt ends the pause early and is otherwise ignored.
				Thread.sleep( 5*1000 );
				
			}catch( Throwable e ){
				
			}
		}
		
		// Same lock pattern as for the updater, so a cancel during the update stops the scan from
		// starting.
		synchronized( this ){
			
			if ( cancelled ){
				
				throw( new AntiVirusException( AntiVirusException.ET_CANCELLED, "Scanning cancelled" ));

			}else{
		
				File scanner_bin;
				
				if ( Constants.isWindows ){
					
					scanner_bin = new File( pi_dir, "bdscanner.exe" );
				
				}else if ( Constants.isOSX ){
					
					scanner_bin = new File( pi_dir, "bdscanner" );
					
				}else{
					
					throw( new AntiVirusException( AntiVirusException.ET_CANCELLED, "Unsupported OS" ));
				}
		
				bd_scanner = new BDScanner( scanner_bin, virus_db_dir, files.toArray( new File[ files.size()]));
			}
		}
		
		// Keyed by absolute path; a path listed more than once holds its file infos in target
		// order, and results consume them front first.
		final Map<String, List<DiskManagerFileInfo>>	file_map = new HashMap<String, List<DiskManagerFileInfo>>();
		
		for (int i=0;i<files.size();i++){
			
			DiskManagerFileInfo	file_info = file_infos.get(i);
			
			String key = files.get(i).getAbsolutePath();
			
			List<DiskManagerFileInfo> infos = file_map.get( key );

			if ( infos == null ){
				
				infos = new ArrayList<DiskManagerFileInfo>(1);
				
				file_map.put( key, infos );
			}
			
			infos.add( file_info );
		}
		
		bd_scanner.setListener(
			new BDScanner.Listener()
			{
				public void
				result(
					File						file,
					int							status,
					String						virus_id,
					String						details )
				{
					String	key = file.getAbsolutePath();
					
					List<DiskManagerFileInfo> file_infos = file_map.get( key );
					
					if ( file_infos == null ){
						
						scanner.log( "File '" + key + "' not found in map!" );
						
					}else{
						
						// Takes one file info per result and drops the key once its list is empty,
						// so entries left in the map afterwards are files with no reported result.
						DiskManagerFileInfo file_info = file_infos.remove(0);

						if ( file_infos.size() == 0 ){
							
							file_map.remove( key );
						}
				
						// The copy flag is taken from the first position of this file info in
						// targets.
						boolean	was_copied = copy_neededs.get(targets.indexOf( file_info ));
						
						String report_file = key;
						
						if ( was_copied ){
						
								// scanned a copy, substitute in the original name to show the user
							
							report_file = file_info.getFile(true).getAbsolutePath();
	
							if ( details != null ){
								
								// Each case-insensitive occurrence of the temporary path in
								// details is replaced with the original path; for example, with
								// copy /tmp/a.tmp and original /dl/b.iso, details "/TMP/A.TMP: ok"
								// becomes "/dl/b.iso: ok".
								String copy_file = file.getAbsolutePath().toLowerCase();
								
								String temp = details.toLowerCase();
								
								String substituted = "";
								
								int	pos = 0;
								
								while( true ){
									
									int	new_pos = temp.indexOf( copy_file, pos );
									
									if ( new_pos == -1 ){
										
										substituted += details.substring(pos);
										
										break;
									}
									
									if ( new_pos > pos ){
										
										substituted += details.substring(pos,new_pos);
									}
									
									substituted += report_file;
									
									pos = new_pos + copy_file.length();
								}
								
								details = substituted;
							}
						}
							
						// The file name is prefixed only when details do not already contain it.
						scanner.log( "BDScan: " + ( details != null && details.toLowerCase().contains( report_file.toLowerCase())?"":(report_file + ": "))  + status + "/" + virus_id + "/" + details );
						
						AntiVirusScanResult scan_result;
						
						// OK maps to ST_OK, infected or suspected to ST_VIRUS_FOUND, and any other
						// status to ST_FAILED.
						if ( status == BDScanner.RESULT_OK ){
							
							scan_result = new AntiVirusScanResult( file_info );
							
						}else if ( status == BDScanner.RESULT_INFECTED || status == BDScanner.RESULT_SUSPECTED ) {
							
							scan_result = new AntiVirusScanResult( file_info, AntiVirusScanState.ST_VIRUS_FOUND );
							
						}else{
							
							scan_result = new AntiVirusScanResult( file_info, AntiVirusScanState.ST_FAILED );
						}
						
						// The scanner's raw status is kept only for non-OK results; OK results
						// keep reported_state at -1.
						if ( status != BDScanner.RESULT_OK ){
							
							scan_result.setReportedState( status );
						}
						
						scan_result.setVirusSignature( virus_id );
						
						scan_result.setDetails( details );
						
						receiver.receive( scan_result );
					}
				}
				
				public void
				log(
					String						str )
				{
					scanner.log( "BDScan: " + str );
				}
			});
		
		// A false return is a failed process; a true return with files still in the map means some
		// results were never reported.
		boolean ok = bd_scanner.scan();
		
		if ( ok ){
			
			if ( file_map.size() > 0 ){
				
				throw( new AntiVirusException( AntiVirusException.ET_FILE_SCANNER_FAILED, "results not reported for " + file_map.size() + " files" ));
			}
		}else{
			
			throw( new AntiVirusException( AntiVirusException.ET_FILE_SCANNER_FAILED, "Bad process exit" ));
		}
	}
	
	protected void
	cancel()
	{
		BDUpdater	update_to_cancel;
		BDScanner	scanner_to_cancel;
		
		// The flag and the current instances are read under the lock, and destroy() runs after the
		// lock is released.
		synchronized( this ){
			
			cancelled = true;
			
			update_to_cancel		= db_updater;
			
			scanner_to_cancel 		= bd_scanner;
		}
		
		if ( update_to_cancel != null ){
			
			update_to_cancel.destroy();
		}
		
		if ( scanner_to_cancel != null ){
			
			scanner_to_cancel.destroy();
		}
	}
	
	public class
	AntiVirusScanResult
	{
		private DiskManagerFileInfo		file;
		private int						state;
		
		/**
		 * -1 means no raw scanner status was recorded, as for results that scanned OK.
		 */
		private int						reported_state = -1;
		
		private String					virus_sig;
		private String					details;
		
		protected
		AntiVirusScanResult(
			DiskManagerFileInfo		_file )
		{
			file	= _file;
			state	= AntiVirusScanState.ST_OK;
		}
		
		protected
		AntiVirusScanResult(
			DiskManagerFileInfo		_file,
			int						_state )
		{
			file	= _file;
			state	= _state;
		}
		
		protected void
		setReportedState(
			int		rs )
		{
			reported_state	= rs;
		}
		
		protected void
		setVirusSignature(
			String		str )
		{
			// Blank or whitespace-only values are stored as null, so readers see either null or
			// trimmed text.
			if ( str != null ){
				
				str = str.trim();
				
				if ( str.length() == 0 ){
					
					str = null;
				}
			}
			
			virus_sig = str;
		}
		
		protected void
		setDetails(
			String		str )
		{
			if ( str != null ){
				
				str = str.trim();
				
				if ( str.length() == 0 ){
					
					str = null;
				}
			}
			
			details = str;
		}
		
		protected DiskManagerFileInfo
		getFile()
		{
			return( file );
		}
		
		public int
		getState()
		{
			return( state );
		}
		
		public int
		getReportedState()
		{
			return( reported_state );
		}
		
		public String
		getVirusSignature()
		{
			return( virus_sig );
		}
		
		public String
		getDetails()
		{
			return( details );
		}
	}
	
	public interface
	AntiVirusScanResultReceiver
	{
		/**
		 * Called from the scanner listener once for each file result the scanner reports.
		 */
		public void receive( AntiVirusScanResult result );
	}
}

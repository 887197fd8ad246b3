/*
 * Runs an external updater binary through commons-exec and turns its numbered output lines into
 * percentage progress callbacks. update() builds the command line and registers the process with a
 * BDProcessDestroyer so that destroy() can kill it. It pipes each output line to updateProgress(),
 * which keeps running byte totals in fields shared across lines. These counters are not reset
 * between runs, so a second update() on the same instance continues from the earlier totals.
 */
package com.calremex.azureus.plugins.antivirus.bitdefender;

import java.io.File;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.LogOutputStream;
import org.apache.commons.exec.PumpStreamHandler;

public class BDUpdater {

  private final File UPDATE_BIN;
  private final File UPDATE_DLL;
  private final File UPDATE_VDB_PATH;
  private final String UPDATE_URL;

  private Listener     	progress_listener;
  private BDProcessDestroyer destroyer;
	  
  public BDUpdater( File bin, File dll, File vdb, String update_url ) {
  	UPDATE_BIN = bin;
  	UPDATE_DLL = dll;
  	UPDATE_VDB_PATH = vdb;
  	UPDATE_URL = update_url;
  	destroyer = new BDProcessDestroyer();
  }
  
  /**
  * Assign progress listener.
  */
  public void setListener( Listener listener ) {
  	progress_listener = listener;
  }
	  
	/*
	 * 	UPDATER
	*---------------------------------------------------------------------------------------

	bdupdater -l [update library] -lp [signature dir] -fl [update location]
	 */
  public boolean update() {
    
    try {
      CommandLine cl = new CommandLine( UPDATE_BIN );
      cl.addArgument("-l", false);
      // Only the names of the library and the signature directory are passed, not full paths, so
      // both resolve against the working directory set below, which is the library's parent.
      cl.addArgument( UPDATE_DLL.getName(), false);         
      cl.addArgument("-lp", false);
      cl.addArgument( UPDATE_VDB_PATH.getName(), false);
      cl.addArgument("-fl", false);
      cl.addArgument( UPDATE_URL, false);      	
      
  		DefaultExecutor exec = new DefaultExecutor();
  		exec.setWorkingDirectory( UPDATE_DLL.getParentFile() );
      exec.setProcessDestroyer( destroyer );
  		// The watchdog kills the process after 60 * 60 * 1000 = 3,600,000 ms, one hour. With the
  		// default exit-value setting, execute throws on a nonzero exit, so such failures land in
  		// the catch block and return false.
  		exec.setWatchdog( new ExecuteWatchdog( 60 * 60 * 1000 )); // just for in case
  		exec.setStreamHandler( new PumpStreamHandler( new LogOutputStream () {
        @Override
        protected void processLine(String line, int level) {
          updateProgress(line); 
        }
      }));
  		
  		// The directory is created before launch because the updater receives only its bare name.
  		UPDATE_VDB_PATH.mkdirs();

  		int exit_val = exec.execute( cl ); // launch !!
  		
  		log("--> exit value: "+exit_val);

  		if( exit_val == 0 ) {
  			return true;
  		}
    }
    catch( Throwable t ){
      log("==> ERROR:");
      log( t.getMessage());
      t.printStackTrace( );
    }
    
    return false;
  }
  
  private int		prev_percent 	= 0;
  private long	total_bytes		= 0;
  private long	done_bytes		= 0;
	  
  /**
  * Progress data from BitDefender updater 
  */
  private void updateProgress( final String status )
  {
    log( "| "+status );
      
  	if( progress_listener == null || status == null ){
  		return;
  	}
  	
  	// After trimming, the line is split on single spaces; the first word is a numeric code and the
  	// second a byte count, so "002 1000" sets total_bytes to 1000.
  	final String[] result = status.trim().split( " " );
  	 
  	if (result.length >= 2) {
  		final String id = result[0];   	
  		final String rs = result[1];

  		if (id.length() > 0 && rs.length() > 0) {
  		  /* start */  				
  			if (id.equals ("002")) {
  				total_bytes = parseHelper( rs );
  				progress_listener.progress( 0, 0, total_bytes );
  			} 
  			/* progress */	
        else if (id.equals ("005")) {
  				final long chunk = parseHelper( rs );        
					done_bytes += chunk;              
  				// With a total of 1000, chunks of 120 and 130 give done_bytes of 120 and then 250,
  				// which is 12% and then 25%. A chunk that does not lift the integer percent above
  				// prev_percent sends no callback.
  				final int percent = (int)(done_bytes * 100 / total_bytes);
  				if (percent > prev_percent) {
  					progress_listener.progress( percent, done_bytes, (total_bytes-done_bytes) );
  					prev_percent = percent;
  				}      
  			}
  			/* finish */
        else if (id.equals ("001")) {
  			  progress_listener.progress( 100, total_bytes, 0 );
  			}
  			/* error */    				
        else if (id.equals ("010")) {
  			  // Code 010 is reported the same way as the finish code 001, at 100% with nothing
  			  // remaining.
  			  progress_listener.progress( 100, total_bytes, 0 );
  			}              
  		}
  	}
  	
  }

  /**
   * A count that does not parse becomes 0, so a bad "005" line adds nothing and a bad "002" line
   * leaves the total at 0.
   */
  private long parseHelper(String length) {
    try {
      return Long.parseLong(length);
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    return 0;
  }
  
	public void destroy(){
	
		destroyer.destroy();
	}
	
  /**
  * Internal logger
  */
  private void log( final String str ) {
    if ( progress_listener == null ) {
      return;
    }
    progress_listener.log( str );
  }
  
  /*
   * INTERFACE Listener
   */
  public static interface Listener {

    public void progress( int percent, long done, long remaining );
    
    public void log( String line );

  }
  
}

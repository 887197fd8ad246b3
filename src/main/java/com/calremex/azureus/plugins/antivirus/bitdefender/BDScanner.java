package com.calremex.azureus.plugins.antivirus.bitdefender;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.LogOutputStream;
import org.apache.commons.exec.PumpStreamHandler;
import org.gudy.azureus2.core3.util.Constants;

/**
 * Runs the scanner binary once over a fixed file array. Each top-level "result" line is paired
 * with the next SCAN_FILES entry by position.
 */
public class 
BDScanner 
{
	public static final String		VIRUS_LOOKUP_URL		= "http://www.bitdefender.com/site/Search/?mod=7&query=";			// + virus id
	
	/**
	 * Codes rise with severity. Archive handling keeps the highest code seen, so reordering them
	 * changes which entry decides the archive result.
	 */
	public static final int 		RESULT_OK 				= 0;
	public static final int			RESULT_FAILED			= 1;
	public static final int			RESULT_CORRUPTED		= 2;
	public static final int			RESULT_ENCRYPTED		= 3;
	public static final int			RESULT_SUSPECTED		= 4;
	public static final int			RESULT_INFECTED			= 5;
	
	private static final boolean 	DEBUG = false;	

	private final File SCAN_BIN;
	private final File SCAN_VDB_PATH;
	private final File[] SCAN_FILES;

	private Listener     	result_listener;
	private BDProcessDestroyer destroyer;
	
  	public BDScanner( File bin, File vdb, File[] files ) {
  		SCAN_BIN = bin;
  		SCAN_VDB_PATH = vdb;
  		SCAN_FILES = files;
  		destroyer = new BDProcessDestroyer();
  	}  	
  
  	/**
  	* Assign result listener.
  	*/
	public void setListener( Listener listener ) {
  		result_listener = listener;
	}
	  
	/*
	 * 	scan()
	 *---------------------------------------------------------------------------------------
	 *  Runs bdscanner [license key] [engine path] [db path] [file list] and
	 *  passes its output to updateProgress().
	 */
	public boolean scan()
	{  
		File scan_list = null;
		try {
			
		  /* prepare temp-file with list of files to be scanned */
	    scan_list = File.createTempFile("scan_", ".vzav");
	    // One absolute path per line, CRLF-terminated and UTF-8 encoded, so non-ASCII names reach
	    // the scanner intact.
	    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(scan_list), "UTF8"));
	    for( File f: SCAN_FILES ){
	      writer.write( f.getAbsolutePath() +"\r\n");      
	    }
	    writer.close();

		  /* create command line and setup executor */
		  CommandLine cl = new CommandLine( SCAN_BIN );
		  
		  /* inject bitdefender license credentials */
		  cl.addArgument("bitdefender_oem_license", false);
		  
		  /* add engine path */     
		  String bdcore_file = new File(SCAN_BIN.getParentFile(), "bdcore.so").getAbsolutePath();
		  // On Windows the engine library is taken from the db directory. Elsewhere it is taken
		  // from beside the scanner binary.
		  if (Constants.isWindows) {
		    bdcore_file = new File(SCAN_VDB_PATH, "bdcore.dll").getAbsolutePath();
		  }
			cl.addArgument(bdcore_file, false);  
			
			/* add db path */
			cl.addArgument("Plugins", false);
			
  		/* add list of files, one per line in temp-file */
  		cl.addArgument( scan_list.getAbsolutePath(), false );

  		/* run it */
      DefaultExecutor exec = new DefaultExecutor();
      exec.setWorkingDirectory( SCAN_VDB_PATH );
      exec.setProcessDestroyer( destroyer );
      // One hour is 60 * 60 * 1000 = 3,600,000 ms. A killed scan gives a non-zero exit or an
      // exception, and either makes scan() return false.
      exec.setWatchdog( new ExecuteWatchdog( 60 * 60 * 1000 ));

  		/* Piping all output to updateProgress() method; the buffer is read via reflection to decode it as UTF-8 */          
      exec.setStreamHandler( new PumpStreamHandler( new LogOutputStream () {

        private Field buffer_field;
	      {
	        try {
	          // Reads LogOutputStream's private "buffer" field so line bytes can be decoded as
	          // UTF-8 rather than the platform charset. If this fails, buffer_field stays null and
	          // the superclass decoding is used.
	          buffer_field = getClass().getSuperclass().getDeclaredField("buffer");
	          buffer_field.setAccessible(true);
	        }
	        catch (Throwable e) {
	          e.printStackTrace();
	        }
	      }

        @Override
	      protected void processBuffer() {
	        if (buffer_field == null) {
	          super.processBuffer();
	        }
	        else {
	          try {
	            ByteArrayOutputStream buffer = (ByteArrayOutputStream)buffer_field.get(this);
	            processLine(buffer.toString("UTF-8"));
	            // The reset is needed, or the next line would start with this line's bytes.
	            buffer.reset();
	          }
	          catch( Throwable e ) {
	            e.printStackTrace();
	            super.processBuffer();
	          }
	        }
	      }
        
	      @Override
        protected void processLine(String line, int level) {
          updateProgress(line);
        } 
           
      }));
      
			int exit_val = exec.execute( cl ); // launch !!		  
			
			/* output that ends inside an archive still reports it */
			if ( archive ) {
			  archive = false;
			  result_listener.result( SCAN_FILES[file_num], archive_result, archive_virus_id, archive_details);
			}
			
			log("--> exit value: "+exit_val);
			
			/* check results */
			if( exit_val == 0 ) {
				return true;
			}
		}	
		catch( Throwable t ) {
			log("==> ERROR:");
			log(t.getMessage());
			t.printStackTrace();
		}
		finally {
			if ( scan_list != null ) {
				scan_list.delete();  /* delete temp-file */
			}
		}
		
		return false;
	}
	  
	/**
	 * Parser state carried across output lines. file_num starts at -1 so the first "result" line
	 * maps to index 0.
	 */
	private int file_num = -1;
	private boolean archive = false;
  private int archive_result;
  private String archive_virus_id;
  private String archive_details;
	
	/*
	 * 	OUTPUT
	*---------------------------------------------------------------------------------------
    OK         : 0
    FAILED     : 1
    CORRUPT    : 2
    PASSWORDED : 3
    SUSPECTED  : 4
    INFECTED   : 5
	*/	
	/**
	* Output passed into result listener by BDS scanner
	*/	
	private void updateProgress(final String status)
	{ 		
	  log( status );
		
		if ( result_listener != null && status != null ) {
  		// Splits on single spaces. Runs of spaces produce empty tokens, which shift the word
  		// positions used below.
  		String[] results = status.trim().split (" ");
  		if (results.length > 0) {
  		  /* standard file result ... or ... */   
      	String pfx = results[0];
    		// Inside an archive every line is an entry whose first word is a status. The first
    		// line whose first word parses to -1 closes the archive and reports it for the current
    		// file; a "result" line that closes it is then read as the next file's result.
    		if (archive) {
    		  /* 
    		   * File is processed and within archive
    		   */
    	  	int rslt = parse (pfx);
    	  	/* archive description, e.g. root file name */
    	  	File file = SCAN_FILES[file_num];
    	  	if (rslt == -1) {
    	  	  archive = false;
    	  	  result_listener.result( file, archive_result, archive_virus_id, archive_details);
    	  	}
    	  	else {
    	  	  /* concat archive result */
    	  	  archive_details += humanize (file, results, true) + "\n";
    	  	  
    	  		/* absolute status is converted as highest immediate status result */
    	  	  if (rslt > archive_result) {
    	  	    archive_result = rslt;
    	  	    if (archive_result == RESULT_SUSPECTED) {
    	  	      // In archive entries the virus id is word 1 for suspected and word 2 for
    	  	      // infected. Top-level lines put it one word later because "result" comes first.
    	  	      archive_virus_id = results[1];
    	  	    }
    	  	    if (archive_result == RESULT_INFECTED) {
    	  	      archive_virus_id = results[2];
    	  	    }
    	  	  }
    	  	}
  	  	}
  	  	if (!archive) {			
  	  		if (pfx.equals ("result")) {
  	  		  /* 
  	  		   * File is processed and it is not within archive
  	  		   */
  	  		  file_num++;
  	  		  final File file = SCAN_FILES[file_num];
  	  			// Word 1 is the status. A status that parses to -1 marks this file as an archive
  	  			// whose entries follow.
  	  			int rslt = parse (results[1]);
  	  			if (rslt == -1) {
  	  			  /* archive is encountered ! */
  	  			  archive = true;
  	  			  /* each archive is treated as separate from previous */
  	  			  archive_result = RESULT_OK;
  	  			  archive_virus_id = "";
  	  			  archive_details = humanize (file, results, false) + "\n";
  	  			}
  	  			else {
  	  			  /* single file result to be notified ! */  
  	  			  String vid = "";
              if (rslt == RESULT_SUSPECTED) {
                vid = results[2];
              }
              if (rslt == RESULT_INFECTED) {
                vid = results[3];
              }
  	  			  result_listener.result( file, rslt, vid, humanize (file, results, false));
  	  			}
  	  		}
    		}
  		}
  	}
  }  
	
	/**
	* Parses first word as result, if not result within archive reports only archive
	* @return see RESULT_* codes
	*/
	private int parse( final String prefix ) {
	  String p = prefix.toUpperCase();
    if (p.startsWith ("O")) {
      return RESULT_OK;
    }
    if (p.startsWith ("I")) {
      return RESULT_INFECTED;
    }
    if (p.startsWith ("S")) {
      return RESULT_SUSPECTED;
    }
    if (p.startsWith ("E")) {
      return RESULT_ENCRYPTED;
    }
    if (p.startsWith ("C")) {
      return RESULT_CORRUPTED;
    }
    if (p.startsWith ("F")) {
      return RESULT_FAILED;
    }
    return -1;
	}
	
	/**
	* Returns human readable result
	*/
	private String humanize( final File file, final String[] status, final boolean in_archive ) {
	  int state = 99;
	  if (in_archive) {
      state = parse (status[0]);
	  }
	  else {
      state = parse (status[1]);
	  }
	  
	  String human_st = "";
    switch( state ){
    case RESULT_OK:         human_st = "CLEAN";  break;
    case RESULT_FAILED:     human_st = "FAILED";  break;
    case RESULT_CORRUPTED:  human_st = "CORRUPTED";  break;
    case RESULT_ENCRYPTED:  human_st = "PASSWORDED";  break;    
    case RESULT_SUSPECTED:  human_st = "SUSPECTED";  break;    
    case RESULT_INFECTED:   human_st = "INFECTED";  break; 
	  default: human_st = "ERROR"; break;  
	  }
	  
    /*  file failed ? Identify true cause: access denied, not existing */
    if (state == RESULT_FAILED) {
      if (!file.exists()) {
        human_st = "FILE NOT FOUND";
      }
      else {
        FileInputStream fis;
        try {
          fis = new FileInputStream(file);
          fis.close();
        }
        catch (Throwable e) {
          human_st = "ACCESS DENIED";
        }  
      }
    }
	  
    /* finally build up string result */
	  String cleaned = (in_archive ? "  " : "Result: ");
	  if (state == -1) {
      cleaned += (in_archive ? "" : "ARCHIVE");
	  }
	  else {
      cleaned += human_st;
	  }
	  // Skips the words already turned into the state. For example, ["result","ok","a.exe"]
	  // becomes "Result: CLEAN a.exe".
	  for (int i = (in_archive ? 1 : 2); i < status.length; i++) {
	    cleaned += " " + status[i];
	  }
	  
	  return cleaned;
	}

	public void destroy(){
	
		destroyer.destroy();
	}
	
  /**
  * Internal logger
  */
  private void log( final String str ) {
    // With no listener set, log lines are dropped.
    if ( result_listener == null ) {
      return;
    }
    result_listener.log( str );
  }
	
  /*
   * INTERFACE Listener
   */
  public static interface Listener {

    public void result( File file, int result, String virus_id, String details );
    
    public void log( String line );

  }
  
}

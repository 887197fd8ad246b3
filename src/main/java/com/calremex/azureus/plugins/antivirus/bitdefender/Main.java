/*
 * Command-line harness that runs one update and then one scan against fixed local paths, and
 * prints listener output and elapsed seconds to standard output. The is_windows flag chooses
 * between the Windows and the macOS sets of binaries, library, signature directory, update
 * location and test files. The update runs first, and the scan then reads the directory it filled.
 * On Windows the scan database is the same File object as the update path, and on macOS both point
 * to "/TEST/bddb_osx".
 */
package com.calremex.azureus.plugins.antivirus.bitdefender;

import java.io.File;

public class Main {

	/*
	 * BEWARE  TESTING  ONLY !!!
	 */
	
	public final static String ROOT_WIN						= "C:\\TEST\\win    exec\\";	
	public final static File UPDATE_BIN_WIN32				= new File( ROOT_WIN+"bdupdater.exe" );
	public final static File UPDATE_DLL_WIN32				= new File( ROOT_WIN+ "BDUpdateServiceCom.dll" );
	public final static File UPDATE_VDB_PATH_WIN32			= new File( "C:\\TEST\\bddb      win" );
	public final static String UPDATE_URL_WIN32				= "http://avupdate.example/av32bit";
	public final static File SCAN_BIN_WIN32					= new File( ROOT_WIN+"bdscanner.exe" );	
	/**
	 * Sharing this directory with the updater is what lets the update in main() feed the scan that
	 * follows.
	 */
	public final static File SCAN_VDB_WIN32					= UPDATE_VDB_PATH_WIN32; // keep original db !
	public final static String TEST_WIN						= "C:\\TEST\\test     viri\\";	
	public final static File[] SCAN_TEST_FILES_WIN = {
		new File( TEST_WIN+"clean1.exe"),	
		new File( TEST_WIN+"eicar.com"),	
		new File( TEST_WIN+"Backdoor.Buttman.zip"),	
		new File( TEST_WIN+"clean2.exe"),	
		new File( TEST_WIN+"ThisFileDoesNotExist.exe"),	
		new File( TEST_WIN+"archive-multiple-susp-pass-clean"),	
		new File( TEST_WIN+"clean4.zip"),	
		new File( TEST_WIN+"archive-infected-password.rar"),	
		new File( TEST_WIN+"multi.zip"),
		new File( TEST_WIN+"uberbad.zip")
	};
	
	public final static File UPDATE_BIN_OSX32				= new File("/TEST/bin/bdupdater");
	public final static File UPDATE_DLL_OSX32				= new File("/TEST/bin/BDUpdateServiceCom.dylib");
	public final static File UPDATE_VDB_PATH_OSX32			= new File("/TEST/bddb_osx");
	public final static String UPDATE_URL_OSX32				= "http://avupdate.example/av32bit-mac";
	
	public final static File SCAN_BIN_OSX32					= new File("/TEST/bin/bdscanner");	
	public final static File SCAN_VDB_OSX32					= new File("/TEST/bddb_osx");
	public final static File[] SCAN_TEST_FILES_OSX = {
		new File("/TEST/test/clean1.exe"),	
		new File("/TEST/test/eicar.com"),	
		new File("/TEST/test/Backdoor.Buttman.zip"),	
		new File("/TEST/test/clean2.exe"),	
		new File("/TEST/test/ThisFileDoesNotExist.exe"),	
		new File("/TEST/test/archive-multiple-susp-pass-clean"),	
		new File("/TEST/test/clean4.zip"),	
		new File("/TEST/test/archive-infected-password.rar"),	
		new File("/TEST/test/multi.zip"),
		new File("/TEST/test/uberbad.zip")
	};
	
	
	
  public static void main(String[] args) {
  	
  	System.out.println( "Starting UPDATE ..." );
  	
  	long u_start = System.currentTimeMillis();
  	
  	// Hard-coded to true, so only the Windows set runs; setting it to false selects the macOS
  	// paths for both steps.
  	boolean is_windows = true;
  	doUpdate( is_windows );
  	
  	long u_diff = System.currentTimeMillis() - u_start;
  	// Integer division truncates the time to whole seconds, so 2500 ms prints as 2.
  	System.out.println ("Update done in ["+(u_diff/1000)+"] seconds.");
  	
  	System.out.println( "\nStarting SCAN ..." );
  	
  	long s_start = System.currentTimeMillis();
  	
  	doScan( is_windows );
  	
  	long s_diff = System.currentTimeMillis() - s_start;
  	System.out.println ("Scan done in ["+(s_diff/1000)+"] seconds.");
  }
  
  private static void doUpdate( final boolean is_win ) {
    BDUpdater updater = null;

    if (is_win) {
      // BDUpdater runs with the library's parent directory as its working directory, so the
      // binary, library and signature directory names must make sense from there.
      updater = new BDUpdater( UPDATE_BIN_WIN32, UPDATE_DLL_WIN32, UPDATE_VDB_PATH_WIN32, UPDATE_URL_WIN32 );
    }
    else {
      updater = new BDUpdater( UPDATE_BIN_OSX32, UPDATE_DLL_OSX32, UPDATE_VDB_PATH_OSX32, UPDATE_URL_OSX32 );
    }
    
    updater.setListener( new BDUpdater.Listener() {
      public void progress( int percent, long done, long remain ) {
        System.out.println(percent + "%  " + done + " | " + remain);
      }
      public void log( final String line ) {
        System.out.println( line );
      }
    });
    // Blocks until the updater exits or the one-hour watchdog kills it, and returns true only when
    // it exits with code 0.
    final boolean result = updater.update();
    System.out.println( "BitDefender UPDATE "+(result ? "OK" : "FAIL")  );
  }  
	
  private static void doScan( final boolean is_win ) {

    BDScanner scanner = null;
    if (is_win) {
      scanner = new BDScanner( SCAN_BIN_WIN32, SCAN_VDB_WIN32, SCAN_TEST_FILES_WIN );
    }
    else {
      scanner = new BDScanner( SCAN_BIN_OSX32, SCAN_VDB_OSX32, SCAN_TEST_FILES_OSX );
    }
    
    scanner.setListener( new BDScanner.Listener() {
      public void result( final File file, final int result, final String virus_id, final String details ) {
        String bad = "";
        if (result == BDScanner.RESULT_INFECTED || result == BDScanner.RESULT_SUSPECTED) {
          bad = " , virus_id=" + virus_id + ", url= " + BDScanner.VIRUS_LOOKUP_URL + virus_id;
        }
        // The details string already carries the "Result: " prefix and status word for plain
        // files, and "Result: ARCHIVE" followed by indented entry lines for archives.
        System.out.println( details  );
      }
      // Scanner log lines are discarded, so the console shows only per-file results.
      public void log( final String line ) {
      }
    });
    // Per-file outcomes arrive through result() during this call; the returned value reflects only
    // the scanner's exit code.
    final boolean result = scanner.scan();
    System.out.println( "BitDefender SCAN "+(result ? "OK" : "FAIL")  );
  }
	
}

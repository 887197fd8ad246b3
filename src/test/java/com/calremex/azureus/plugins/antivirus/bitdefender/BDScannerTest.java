/*
 * Runs BDScanner over files made in the temporary folder and records each Listener result as
 * "result virus_id details" in results, in the order files were given. It checks per-file pairing,
 * archive blocks with their entry lines and where a block ends, and that destroy stops the running
 * scan and any later one. scanner builds each BDScanner from bin, which a test may replace with
 * its own script before calling it.
 */
package com.calremex.azureus.plugins.antivirus.bitdefender;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * B2 and B3 through BDScanner, running the scanner stand-in over files made here, with the signature set
 * in stubs/engine.
 */
class BDScannerTest {

	/**
	 * Absolute paths, so the engine and signature set are found whatever directory the engine runs
	 * in.
	 */
	static final File BIN = new File( "stubs/engine/bdscanner" ).getAbsoluteFile();
	static final File DB = new File( "stubs/engine/av32bit-mac" ).getAbsoluteFile();
	// the standard antivirus test string, as hex so that no copy of it sits in this source or its class
	static final byte[] EICAR = HexFormat.of().parseHex( "58354f2150254041505b345c505a58353428505e2937434329377d24"
		+ "45494341522d5354414e444152442d414e544956495255532d544553542d46494c452124482b482a" );
	/**
	 * The engine reports a file containing these bytes as SUSPECTED Heur.Suspect.Marker, result 4.
	 */
	static final byte[] MARKER = "<<HEUR-SUSPECT-MARKER>>".getBytes();
	static final byte[] CLEAN = "harmless".getBytes();

	@TempDir
	File dir;

	/**
	 * JUnit makes a new instance per test method, so each test starts with an empty list.
	 */
	final List<String> results = new ArrayList<>();

	File bin = BIN;

	@Test
	void scanPairsEachResultWithItsFile() throws Exception {
		// The test bytes sit between clean bytes, so a match need not begin at the file start;
		// gone.exe is never created.
		File clean = file( "clean.exe", CLEAN ), bad = file( "bad.com", CLEAN, EICAR, CLEAN ), gone = new File( dir, "gone.exe" );
		assertTrue( scanner( DB, clean, bad, gone ).scan());
		assertEquals( List.of(
			"0  Result: CLEAN " + clean,
			"5 EICAR-Test-File Result: INFECTED by EICAR-Test-File " + bad,
			"1  Result: FILE NOT FOUND " + gone ), results );

		// no signature set: the engine's non-zero exit gives false
		assertFalse( scanner( dir, clean ).scan());
	}

	@Test
	void archivesTakeTheWorstEntryAndIdsComeFromTheirWord() throws Exception {
		// Same entries in another order: the worst entry sets the archive's result, 5 for infected
		// over 4 for suspected.
		File worst = zip( "worst.zip", "a.com", EICAR, "b.exe", MARKER, "c.txt", CLEAN );
		File suspect = zip( "suspect.zip", "c.txt", CLEAN, "b.exe", MARKER, "d.txt", CLEAN );
		// A double space in the folder and a space in the name check that paths with spaces come
		// through whole.
		File spaced = file( "two  words/sus pect.exe", MARKER );
		assertTrue( scanner( DB, worst, suspect, spaced ).scan());
		assertEquals( List.of(
			"5 EICAR-Test-File Result: ARCHIVE " + worst
				+ "\n  INFECTED by EICAR-Test-File a.com\n  SUSPECTED Heur.Suspect.Marker b.exe\n  CLEAN c.txt\n",
			"4 Heur.Suspect.Marker Result: ARCHIVE " + suspect
				+ "\n  CLEAN c.txt\n  SUSPECTED Heur.Suspect.Marker b.exe\n  CLEAN d.txt\n",
			"4 Heur.Suspect.Marker Result: SUSPECTED Heur.Suspect.Marker " + spaced ), results );
	}

	@Test
	void anArchiveEndsAtTheNextFilesResultOrAtTheEndOfTheOutput() throws Exception {
		File a = file( "a.zip", CLEAN ), b = file( "b.txt", CLEAN ), c = file( "c.zip", CLEAN );
		// an engine that closes an archive with no line of its own
		bin = file( "engine", "#!/bin/sh\ncat \"$0.out\"\n".getBytes());
		bin.setExecutable( true );
		// A "result archive" line opens a block and the lines after it are its entries; the next
		// result line, or the end of output for c, closes it, and c's infected entry makes its
		// result 5.
		file( "engine.out", ( "result archive " + a + "\nok x.txt\nresult ok " + b + "\nresult archive " + c + "\ninfected by EICAR-Test-File y.com\n" ).getBytes());
		assertTrue( scanner( dir, a, b, c ).scan());
		assertEquals( List.of(
			"0  Result: ARCHIVE " + a + "\n  CLEAN x.txt\n",
			"0  Result: CLEAN " + b,
			"5 EICAR-Test-File Result: ARCHIVE " + c + "\n  INFECTED by EICAR-Test-File y.com\n" ), results );
	}

	@Test
	void destroyKillsTheRunningScanAndAnyStartedAfter() throws Exception {
		// far more output than a pipe holds, so the engine is still running when the first result arrives
		File[] files = new File[ 5000 ];
		// The same file listed 5000 times.
		Arrays.fill( files, file( "f.txt", CLEAN ));
		BDScanner scanner = scanner( DB, files );
		scanner.setListener( new BDScanner.Listener() {
			public void result( File file, int result, String virus_id, String details ) {
				if ( results.isEmpty()){
					// destroy runs inside the first callback, while scan is still reading the
					// engine's output.
					scanner.destroy();
				}
				results.add( details );
			}
			public void log( String line ) {
			}
		});
		// The destroyed scan returns false before every result arrives, and a second scan returns
		// false with no new results.
		assertFalse( scanner.scan());
		int seen = results.size();
		assertTrue( seen > 0 && seen < files.length, seen + " results" );
		assertFalse( scanner.scan());
		assertEquals( seen, results.size());
	}

	private BDScanner scanner( File db, File... files ) {
		BDScanner scanner = new BDScanner( bin, db, files );
		scanner.setListener( new BDScanner.Listener() {
			public void result( File file, int result, String virus_id, String details ) {
				results.add( result + " " + virus_id + " " + details );
			}
			public void log( String line ) {
			}
		});
		return( scanner );
	}

	private File file( String name, byte[]... parts ) throws IOException {
		File f = new File( dir, name );
		f.getParentFile().mkdirs();
		try ( OutputStream os = new FileOutputStream( f )){
			for ( byte[] part: parts ){
				os.write( part );
			}
		}
		return( f );
	}

	private File zip( String name, Object... entries ) throws IOException {
		File f = new File( dir, name );
		try ( ZipOutputStream zos = new ZipOutputStream( new FileOutputStream( f ))){
			// Arguments alternate name and bytes; an odd count would fail on the missing bytes.
			for ( int i = 0; i < entries.length; i += 2 ){
				zos.putNextEntry( new ZipEntry( (String)entries[i] ));
				zos.write( (byte[])entries[i + 1] );
			}
		}
		return( f );
	}
}

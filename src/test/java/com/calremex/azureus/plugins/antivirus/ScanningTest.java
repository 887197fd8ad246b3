/*
 * Exercises the scanner end to end inside the host. Each test enables it from code through enable
 * and adds downloads whose files it writes to the temporary folder. Scans and updates run on other
 * threads and processes, so results are polled with waitFor on the av_checked marks, the log text
 * or the scanner's busy flag. The cases cover results per file and per download, rescans started
 * by host events, update scheduling and back-off, batch size, copying files of unfinished
 * downloads and killing the engine. The helpers marks, count and scanners only read state.
 */
package com.calremex.azureus.plugins.antivirus;

import static com.calremex.azureus.plugins.antivirus.ui.HostFixture.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import com.calremex.azureus.plugins.antivirus.ui.HostFixture;

import java.io.File;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.gudy.azureus2.core3.download.DownloadManager;
import org.gudy.azureus2.plugins.PluginConfig;
import org.gudy.azureus2.plugins.ui.config.InfoParameter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** P4 to P11 through the plug-in's scanner and the engine stand-ins, the scanner enabled from code as the licence can't be had. */
class ScanningTest {

	/**
	 * Same bytes as BDScannerTest.EICAR, kept as hex; the engine reports a file containing them as
	 * EICAR-Test-File.
	 */
	static final byte[] TEST_STRING = HexFormat.of().parseHex( "58354f2150254041505b345c505a58353428505e2937434329377d2445494341522d5354414e444152442d414e544956495255532d544553542d46494c452124482b482a" );

	@TempDir
	File dir;

	/** what the plug-in does once enabled, but for the licence: the scanner enabled, downloads followed */
	static AntiVirusScanner enable( HostFixture h, DownloadManager... downloads ) {
		AntiVirusScanner scanner = h.host.getPlugin().getScanner();
		scanner.setEnabled( true );
		// With the plug-in listening to the download manager, downloads added later also reach the
		// scanner, which aNewDownloadStarts… and the copy test rely on.
		h.host.getPluginInterface().getDownloadManager().addListener( h.host.getPlugin(), false );
		for ( DownloadManager dm: downloads ) scanner.addDownload( dm, false );
		return( scanner );
	}

	static Map<?,?> marks( HostFixture h, DownloadManager dm ) {
		// av_checked is the attribute the scanner writes its marks to; a download not yet touched
		// has none, so null becomes an empty map and callers can use containsKey directly.
		Map<?,?> m = dm.getMapAttribute( h.host.getPluginInterface().getTorrentManager().getPluginAttribute( "av_checked" ));
		return( m == null ? Map.of() : m );
	}

	static int count( String text, String part ) {
		// Limit -1 keeps trailing empty pieces, so pieces minus one is the number of occurrences
		// even at the end: "abab" split on "b" gives "a", "a", "", so 3 pieces and a count of 2.
		// Pattern.quote keeps path characters from being read as a regex.
		return( text.split( java.util.regex.Pattern.quote( part ), -1 ).length - 1 );
	}

	@Test
	void aDownloadWithTheTestStringEndsThreatAndACleanOneClean() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			DownloadManager bad = h.download( new File( dir, "bad" ), "a.txt", "hello".getBytes(), "b.com", TEST_STRING );
			DownloadManager good = h.download( new File( dir, "good" ), "readme.txt", "hi".getBytes());
			AntiVirusScanner scanner = enable( h, bad, good );
			// Marks are written while the queue may still be running, so the wait also needs the
			// scanner idle.
			waitFor(() -> marks( h, bad ).containsKey( "done" ) && marks( h, good ).containsKey( "done" ) && !scanner.isScanning());
			// Per file, clean a.txt is 0 and infected b.com is 1; done and latest are both 1, the
			// download's overall result.
			assertEquals( List.of( 0L, 1L, 1L, 1L ), List.of( marks( h, bad ).get( "0" ), marks( h, bad ).get( "1" ), marks( h, bad ).get( "done" ), marks( h, bad ).get( "latest" )));
			assertEquals( AntiVirusScanState.ST_VIRUS_FOUND, scanner.getScanState( bad ).getState());
			assertEquals( AntiVirusScanState.ST_OK, scanner.getScanState( good ).getState());
			// Index 1 is b.com, the second file given to download.
			assertEquals( "EICAR-Test-File", scanner.getScanState( bad, bad.getDiskManagerFileInfo()[1] ).getVirusSignature());
			assertEquals( 1, scanner.getInfectedDownloadCount());
			assertTrue( h.log().contains( "Download 'bad' - scanning complete" ) && h.log().contains( "Download 'good' - scanning complete" ));
			assertEquals( "Threat Found", h.ui( h.waitForAlerts( 1 ).get( 0 )::getText ));
		}
	}

	@Test
	void aNewDownloadStartsWithItsMarksClearedAndARemovedOneIsDropped() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			AntiVirusScanner scanner = enable( h );
			File folder = new File( dir, "again" );
			folder.mkdirs();
			java.nio.file.Files.write( new File( folder, "a.txt" ).toPath(), "hello".getBytes());
			// Built by hand rather than through h.download so the old marks exist before the host
			// announces it.
			DownloadManager stale = new DownloadManager( h.host.getPluginInterface().getDownloadManager(), folder, folder.listFiles());
			// Marks claiming a finished infected scan; once added, the plug-in clears them and
			// rescans, so done ends as 0 because the file is clean.
			stale.setMapAttribute( h.host.getPluginInterface().getTorrentManager().getPluginAttribute( "av_checked" ), Map.of( "0", 1L, "done", 1L, "latest", 1L ));
			h.host.getPluginInterface().getDownloadManager().addDownload( stale );
			DownloadManager bad = h.download( new File( dir, "bad" ), "b.com", TEST_STRING );
			waitFor(() -> marks( h, stale ).containsKey( "done" ) && marks( h, bad ).containsKey( "done" ));
			assertEquals( 0L, marks( h, stale ).get( "done" ));
			assertEquals( 1, scanner.getInfectedDownloadCount());
			// The infected count drops as soon as the download is removed, with no wait.
			h.host.getPluginInterface().getDownloadManager().removeDownload( bad );
			assertEquals( 0, scanner.getInfectedDownloadCount());
		}
	}

	@Test
	void updateNowAndRebuildRunTheUpdaterAndTheConfigShowsTheLastUpdate() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			enable( h );
			// Enabling starts one signature update by itself; every finished updater run logs one
			// exit line, so counts 1, 2 and 3 track the runs.
			waitFor(() -> count( h.log(), "BDUpdate: --> exit value: 0" ) == 1 );
			InfoParameter last = (InfoParameter)h.host.getPluginInterface().getUIManager().getConfigModels().get( 0 ).getParameters().get( 1 );
			waitFor(() -> !last.getValue().equals( "Never" ));
			// A marker file in the database folder tells the two buttons apart: Update Now leaves
			// it in place, while Rebuild clears the folder and fetches the set again.
			File marker = new File( dir, "plugin/bddb/old" );
			marker.createNewFile();
			h.press( h.window(), "Update Now", SWT.Selection );
			waitFor(() -> count( h.log(), "BDUpdate: --> exit value: 0" ) == 2 );
			assertTrue( marker.exists());
			h.press( h.window(), "Rebuild", SWT.Selection );
			waitFor(() -> count( h.log(), "BDUpdate: --> exit value: 0" ) == 3 );
			assertFalse( marker.exists());
			assertTrue( new File( dir, "plugin/bddb/Plugins/signatures" ).exists());
		}
	}

	@Test
	void anUpdateIsNeededWhenPendingOrOlderThanFourHours() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			AntiVirusPlugin plugin = h.host.getPlugin();
			PluginConfig config = h.host.getPluginInterface().getPluginconfig();
			// A fresh config has no successful update recorded, so one is needed.
			assertTrue( plugin.isUpdateNeeded());
			plugin.setUpdateDone();
			assertFalse( plugin.isUpdateNeeded());
			// Last success set to four hours and one second ago, just past the limit.
			config.setPluginParameter( "update.last.ok", System.currentTimeMillis() - 4*60*60*1000L - 1000 );
			assertTrue( plugin.isUpdateNeeded());
			plugin.setUpdateDone();
			// setUpdateRequired makes an update needed even straight after setUpdateDone.
			plugin.setUpdateRequired();
			assertTrue( plugin.isUpdateNeeded());
		}
	}

	@Test
	void rescanAllOneDownloadOrOneFileScansThemAgain() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			DownloadManager one = h.download( new File( dir, "one" ), "a.txt", "a".getBytes(), "b.txt", "b".getBytes());
			DownloadManager two = h.download( new File( dir, "two" ), "c.txt", "c".getBytes());
			AntiVirusScanner scanner = enable( h, one, two );
			// Every pass of a file through the engine logs one "Scanning <path>" line, so these
			// counts say how often each file was scanned.
			String a = "Scanning " + new File( dir, "one/a.txt" ), b = "Scanning " + new File( dir, "one/b.txt" ), c = "Scanning " + new File( dir, "two/c.txt" );
			waitFor(() -> marks( h, one ).containsKey( "done" ) && marks( h, two ).containsKey( "done" ));
			// Rescanning one file scans b.txt only; a.txt stays at one line.
			scanner.rescan( one, one.getDiskManagerFileInfo()[1] );
			waitFor(() -> count( h.log(), b ) == 2 && marks( h, one ).containsKey( "done" ) && !scanner.isScanning());
			scanner.rescan( two );
			waitFor(() -> count( h.log(), c ) == 2 && marks( h, two ).containsKey( "done" ) && !scanner.isScanning());
			// Rescan All scans every file once more: a goes to 2, b and c to 3.
			h.press( h.window(), "Rescan All", SWT.Selection );
			waitFor(() -> count( h.log(), a ) == 2 && count( h.log(), b ) == 3 && count( h.log(), c ) == 3 && marks( h, one ).containsKey( "done" ) && !scanner.isScanning());
		}
	}

	@Test
	void aFileOfADownloadStillGettingOthersIsCopiedForTheScanTheLastWaitsForTheHostsMoveAndAFailedCopyStopsTheMove() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			((org.gudy.azureus2.plugins.download.savelocation.DefaultSaveLocationManager)h.host.getPluginInterface().getDownloadManager().getSaveLocationManager()).setMoveOnCompletion( new File( dir, "completed" ));
			DownloadManager one = h.download( new File( dir, "one" ), "a.com", TEST_STRING, "b.txt", "b".getBytes());
			// With b.txt not downloaded the download is unfinished, so a.com is scanned from a
			// copy, as the "copy=true" log line shows.
			one.getDiskManagerFileInfo()[1].setDownloaded( 0 );
			AntiVirusScanner scanner = enable( h, one );
			waitFor(() -> marks( h, one ).containsKey( "0" ) && !scanner.isScanning());
			assertTrue( h.log().contains( "Scanning " + new File( dir, "one/a.com" ) + ", copy=true" ));
			// The details name the file's own path, not the copy's.
			assertEquals( "Result: INFECTED by EICAR-Test-File " + new File( dir, "one/a.com" ), scanner.getScanState( one, one.getDiskManagerFileInfo()[0] ).getDetails());
			// Finishing b.txt completes the download; b.txt is then scanned at its moved place
			// with copy=false.
			one.getDiskManagerFileInfo()[1].setDownloaded( 1 );
			waitFor(() -> marks( h, one ).containsKey( "done" ) && !scanner.isScanning());
			// a.com 1, b.txt 0, done 1: the infected file sets the download's result.
			assertEquals( List.of( 1L, 0L, 1L ), List.of( marks( h, one ).get( "0" ), marks( h, one ).get( "1" ), marks( h, one ).get( "done" )));
			assertTrue( h.log().contains( "Scanning " + new File( dir, "completed/one/b.txt" ) + ", copy=false" ));
			assertEquals( AntiVirusScanState.ST_VIRUS_FOUND, scanner.getScanState( one ).getState());
			assertTrue( new File( dir, "completed/one/a.com" ).exists() && !new File( dir, "one" ).exists());
			// c.txt goes before the host hands the download on, so the plug-in never sees it to copy
			File c = new File( dir, "two/c.txt" ), d = new File( dir, "two/d.txt" );
			c.getParentFile().mkdirs();
			java.nio.file.Files.write( c.toPath(), "c".getBytes());
			java.nio.file.Files.write( d.toPath(), "d".getBytes());
			DownloadManager two = new DownloadManager( h.host.getPluginInterface().getDownloadManager(), new File( dir, "two" ), new File[]{ c, d });
			two.getDiskManagerFileInfo()[1].setDownloaded( 0 );
			// c.txt is removed after the download lists it, so copying it fails.
			c.delete();
			h.host.getPluginInterface().getDownloadManager().addDownload( two );
			// The wait is on download-state flag 4L; download "one", whose copy worked, must not
			// have it.
			waitFor(() -> two.getDownloadState().getFlag( 4L ));
			assertTrue( h.log().contains( "Switching off move-on-complete for 'two' as copy failed" ));
			assertFalse( one.getDownloadState().getFlag( 4L ));
		}
	}

	@Test
	void aBadScannerExitSchedulesASignatureUpdate() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			AntiVirusScanner scanner = enable( h );
			waitFor(() -> h.log().contains( "BDUpdate: --> exit value: 0" ) && !scanner.isScanning());
			// With the signature set gone after the first update, the next engine run exits badly.
			new File( dir, "plugin/bddb/Plugins/signatures" ).delete();
			scanner.addDownload( h.download( new File( dir, "d" ), "a.txt", "a".getBytes()), false );
			waitFor(() -> h.log().contains( "Scanner failed - scheduling signature update" ));
			assertTrue( h.host.getPlugin().isUpdateNeeded());
		}
	}

	@Test
	void removingADownloadWhoseFilesAreBeingScannedKillsTheScanner() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			File big = new File( dir, "big/huge.bin" );
			big.getParentFile().mkdirs();
			// setLength makes a 64 GiB file without writing it, so the engine is still reading
			// when the download is removed.
			try ( java.io.RandomAccessFile raf = new java.io.RandomAccessFile( big, "rw" )) { raf.setLength( 64L << 30 ); }
			DownloadManager dm = h.host.addDownload( big.getParentFile());
			AntiVirusScanner scanner = enable( h, dm );
			// One engine process must be running before the removal for the kill to be observed.
			waitFor(() -> scanners().size() == 1 );
			h.host.getPluginInterface().getDownloadManager().removeDownload( dm );
			waitFor(() -> scanners().isEmpty());
			waitFor(() -> h.log().contains( "Scanner failed" ));
			// The removed download is left with no marks at all.
			assertEquals( Map.of(), marks( h, dm ));
		}
	}

	static List<ProcessHandle> scanners() {
		// Finds engine processes among this JVM's descendants by command line; a command line that
		// can't be read counts as empty and is skipped.
		return( ProcessHandle.current().descendants().filter( p -> p.info().commandLine().orElse( "" ).contains( "bdscanner" )).toList());
	}

	@Test
	void eachHostEventStartsItsCheck() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			AntiVirusScanner scanner = enable( h );
			// Waits out the start-up update so the scans below aren't queued behind it.
			waitFor(() -> h.log().contains( "BDUpdate: --> exit value: 0" ) && !scanner.isScanning());
			File folder = new File( dir, "d" );
			folder.mkdirs();
			for ( String name: List.of( "a", "b", "c" )) java.nio.file.Files.write( new File( folder, name ).toPath(), name.getBytes());
			File[] names = folder.listFiles();
			// Sorting makes indexes 0, 1 and 2 be a, b and c whatever order listFiles returns.
			java.util.Arrays.sort( names );
			DownloadManager dm = new DownloadManager( h.host.getPluginInterface().getDownloadManager(), folder, names );
			org.gudy.azureus2.core3.disk.DiskManagerFileInfo[] files = dm.getDiskManagerFileInfo();
			// All three start undownloaded, so adding the download scans nothing yet.
			for ( org.gudy.azureus2.core3.disk.DiskManagerFileInfo f: files ) f.setDownloaded( 0 );
			h.host.getPluginInterface().getDownloadManager().addDownload( dm );
			files[0].setDownloaded( 1 );
			dm.setState( DownloadManager.STATE_READY );
			waitFor(() -> marks( h, dm ).containsKey( "0" ));
			// File 1 is finished while open for writing and then set back to READ; its scan
			// follows.
			files[1].setAccessMode( org.gudy.azureus2.core3.disk.DiskManagerFileInfo.WRITE );
			files[1].setDownloaded( 1 );
			files[1].setAccessMode( org.gudy.azureus2.core3.disk.DiskManagerFileInfo.READ );
			waitFor(() -> marks( h, dm ).containsKey( "1" ) && !scanner.isScanning());
			// c is neither downloaded nor skipped, so the download is not done.
			assertFalse( marks( h, dm ).containsKey( "done" ));
			// Skipping the last file makes the download done, and unskipping it removes done
			// again.
			files[2].setSkipped( true );
			waitFor(() -> marks( h, dm ).containsKey( "done" ));
			files[2].setSkipped( false );
			waitFor(() -> !marks( h, dm ).containsKey( "done" ));
			files[2].setDownloaded( 1 );
			waitFor(() -> marks( h, dm ).containsKey( "2" ) && marks( h, dm ).containsKey( "done" ) && !scanner.isScanning());
			// Making c undownloaded again scans the download once more, so a's count reaches 2,
			// and c's mark is dropped.
			files[2].setDownloaded( 0 );
			waitFor(() -> count( h.log(), "Scanning " + files[0].getFile( true )) == 2 && marks( h, dm ).containsKey( "1" ) && !scanner.isScanning());
			assertFalse( marks( h, dm ).containsKey( "2" ));
		}
	}

	@Test
	void infectedOutranksFailedWhicheverComesFirst() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			byte[] broken = "PK\3\4 not a zip".getBytes();
			// x has the broken zip first, y the infected file first, and z only the broken zip.
			DownloadManager x = h.download( new File( dir, "x" ), "a.zip", broken, "b.com", TEST_STRING );
			DownloadManager y = h.download( new File( dir, "y" ), "a.com", TEST_STRING, "b.zip", broken );
			DownloadManager z = h.download( new File( dir, "z" ), "a.zip", broken );
			AntiVirusScanner scanner = enable( h, x, y, z );
			waitFor(() -> !scanner.isScanning() && List.of( x, y, z ).stream().allMatch( d -> marks( h, d ).containsKey( "done" )));
			// x and y both end at 1 whatever came first, and z at 4; the counts 2 and 1 show each
			// download is counted once.
			assertEquals( List.of( 1L, 1L, 4L ), List.of( x, y, z ).stream().map( d -> marks( h, d ).get( "done" )).toList());
			assertEquals( List.of( 1L, 1L, 4L ), List.of( x, y, z ).stream().map( d -> marks( h, d ).get( "latest" )).toList());
			assertEquals( List.of( 2, 1 ), List.of( scanner.getInfectedDownloadCount(), scanner.getFailedDownloadCount()));
		}
	}

	@Test
	void aBatchHoldsAtMost250Files() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			File folder = new File( dir, "many" );
			folder.mkdirs();
			// 251 one-byte files, one more than a batch holds.
			for ( int i=0;i<251;i++ ) java.nio.file.Files.write( new File( folder, "f" + i ).toPath(), new byte[]{ (byte)i });
			DownloadManager dm = h.host.addDownload( folder );
			AntiVirusScanner scanner = enable( h, dm );
			waitFor(() -> marks( h, dm ).containsKey( "done" ) && !scanner.isScanning());
			// The files split as 250 plus 1, giving two engine runs.
			assertEquals( 2, count( h.log(), "BDScan: --> exit value: 0" ));
		}
	}

	@Test
	void failedSignatureUpdatesBackOffDoublingAndTheThirdReportsTheFailure() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			// Removing plugin/av32bit-mac makes every update fail here.
			org.gudy.azureus2.core3.util.FileUtil.recursiveDeleteNoCheck( new File( dir, "plugin/av32bit-mac" ));
			AntiVirusScanner scanner = enable( h );
			long[] at = new long[3];
			for ( int i=0;i<3;i++ ) {
				String line = "Signature update failed - consecutive=" + ( i+1 );
				// Up to 1200 polls of 100 ms, two minutes per failure line.
				for ( int j=0;j<1200 && !h.log().contains( line );j++ ) Thread.sleep( 100 );
				at[i] = System.currentTimeMillis();
				// getUpdateFailed turns true only with the third consecutive failure.
				assertEquals( i == 2, scanner.getUpdateFailed(), line );
			}
			// Gaps of at least 30 s and then 60 s show the wait doubling between retries.
			assertTrue( at[1] - at[0] >= 30000 && at[2] - at[1] >= 60000, java.util.Arrays.toString( at ));
		}
	}
}

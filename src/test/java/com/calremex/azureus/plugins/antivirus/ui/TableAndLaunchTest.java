/*
 * Each test starts the host program with the plug-in in a fresh temporary folder through
 * HostFixture, adds downloads, writes av_checked marks straight onto them with mark, and then
 * reads or drives the SWT tables, menu, alert shells and status bar on the UI thread. Table
 * refreshes happen asynchronously, so expectations on rows are polled with HostFixture.waitFor (up
 * to 600 tries of 100 ms) rather than checked once.
 */
package com.calremex.azureus.plugins.antivirus.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.aelitis.azureus.core.util.LaunchManager;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.gudy.azureus2.core3.download.DownloadManager;
import org.gudy.azureus2.plugins.torrent.TorrentAttribute;
import org.gudy.azureus2.plugins.ui.tables.TableManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** U1, U3, U7 and U8 through the host program, marks written to av_checked as the scanner writes them. */
class TableAndLaunchTest {

	/**
	 * JUnit gives each test its own empty folder, holding both the host's plugin folder and every
	 * download folder.
	 */
	@TempDir
	File dir;

	@Test
	void theAvColumnShowsEachStatesTooltipAndSortsThreatsFirst() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			TableManager tm = h.host.getPluginInterface().getUIManager().getTableManager();
			// Each of these table ids must have exactly one column registered, the plug-in's AV
			// column.
			for ( String t: List.of( "MyTorrents", "MyTorrents.big", "MySeeders", "MySeeders.big", "MyLibrary.big", "Unopened", "Unopened.big", "Files" )) {
				assertEquals( 1, tm.getColumns( t ).size(), t );
			}
			// A "done" of 0, 1 or 4 shows as "No threats found", "Threat found" or "Could not be
			// scanned"; a download with no attribute at all shows "Waiting to be scanned".
			mark( h, h.download( new File( dir, "clean" ), "a", new byte[1] ), Map.of( "done", 0L ));
			mark( h, h.download( new File( dir, "threat" ), "a", new byte[1] ), Map.of( "done", 1L ));
			mark( h, h.download( new File( dir, "failed" ), "a", new byte[1] ), Map.of( "done", 4L ));
			h.download( new File( dir, "pending" ), "a", new byte[1] );
			Table t = table( h, "MyTorrents" );
			HostFixture.waitFor(() -> rows( h, t ).equals( List.of( "clean No threats found", "threat Threat found", "failed Could not be scanned", "pending Waiting to be scanned" )));
			// Column 1 is the AV column, as rows reads it; a Selection on its header sorts by it,
			// putting the threat first and the clean download last.
			h.display.syncExec(() -> t.getColumn( 1 ).notifyListeners( SWT.Selection, null ));
			HostFixture.waitFor(() -> rows( h, t ).equals( List.of( "threat Threat found", "failed Could not be scanned", "pending Waiting to be scanned", "clean No threats found" )));
			DownloadManager two = h.download( new File( dir, "two" ), "f0", new byte[1], "f1", new byte[1] );
			// Both files have state 1 and no "done" key; only their "r" differs, so the Files
			// table shows f0 (r 4) as "Suspicious content found" and f1 (r 5) as "Threat found",
			// while the download row still reads "Threat found".
			mark( h, two, Map.of( "0", 1L, "0_info", Map.of( "r", 4L ), "1", 1L, "1_info", Map.of( "r", 5L )));
			HostFixture.waitFor(() -> rows( h, t ).contains( "two Threat found" ));
			// Selecting the download's row is what makes the Files table list that download's
			// files.
			h.display.syncExec(() -> t.setSelection( rows( h, t ).indexOf( "two Threat found" )));
			Table files = table( h, "Files" );
			HostFixture.waitFor(() -> rows( h, files ).equals( List.of( "f0 Suspicious content found", "f1 Threat found" )));
		}
	}

	@Test
	void scanIsDisabledWithoutTheFeatureAndRescansTheSelectedFinishedDownloads() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			DownloadManager clean = h.download( new File( dir, "clean" ), "a", new byte[1] );
			DownloadManager pending = h.download( new File( dir, "pending" ), "a", new byte[1] );
			mark( h, clean, Map.of( "done", 0L, "0", 0L ));
			Table t = table( h, "MyTorrents" );
			HostFixture.waitFor(() -> h.ui( t::getItemCount ) == 2 );
			MenuItem scan = h.ui(() -> {
				t.selectAll();
				Menu menu = t.getMenu();
				// The Show event lets the plug-in's menu listener set the items up before the
				// first one is read.
				menu.notifyListeners( SWT.Show, null );
				return( menu.getItems()[0] );
			});
			assertEquals( "Scan for Viruses", h.ui( scan::getText ));
			assertFalse( h.ui( scan::getEnabled ));
			// notifyListeners reaches the listener even though the item is disabled, so this
			// exercises the handler itself: the marked download's map is emptied and the unmarked
			// one still has no attribute.
			h.display.syncExec(() -> scan.notifyListeners( SWT.Selection, null ));
			assertEquals( Map.of(), clean.getMapAttribute( attribute( h )));
			assertNull( pending.getMapAttribute( attribute( h )));
		}
	}

	@Test
	void launchingContentThatIsNotCleanAsksAndOnlyProceedGoesOn() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			DownloadManager clean = h.download( new File( dir, "clean" ), "a", new byte[1] );
			DownloadManager pending = h.download( new File( dir, "pending" ), "a", new byte[1] );
			mark( h, clean, Map.of( "done", 0L ));
			// A clean download raises no alert and every controller lets the launch go on.
			assertTrue( LaunchManager.getManager().launchRequest( new LaunchManager.LaunchTarget( clean, null )));
			assertTrue( h.alerts().isEmpty());
			for ( String button: List.of( "Proceed", "Cancel" )) {
				// launchRequest blocks while the alert waits for an answer, so it runs on another
				// thread; the test thread stays free to find and press the button.
				CompletableFuture<Boolean> launch = CompletableFuture.supplyAsync(() -> LaunchManager.getManager().launchRequest( new LaunchManager.LaunchTarget( pending, pending.getDiskManagerFileInfo()[0] )));
				assertEquals( "Not Scanned Yet", h.ui( h.waitForAlerts( 1 ).get( 0 )::getText ));
				h.press( h.alerts().get( 0 ), button, SWT.Selection );
				assertEquals( button.equals( "Proceed" ), launch.get());
			}
		}
	}

	@Test
	void aLocaleChangeRebuildsTheStatusTextOnTheNextUpdate() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			assertEquals( "Antivirus: No licence", h.status());
			Locale was = Locale.getDefault();
			try {
				h.host.getPluginInterface().getUtilities().getLocaleUtilities().setLocale( Locale.GERMAN );
				// Setting the locale alone doesn't redraw; the change event triggers the update
				// that rebuilds the text.
				h.host.getPlugin().fireChanged();
				HostFixture.waitFor(() -> h.status().equals( "Virenschutz: Keine Lizenz" ));
			} finally {
				h.host.getPluginInterface().getUtilities().getLocaleUtilities().setLocale( was );
			}
		}
	}

	static void mark( HostFixture h, DownloadManager dm, Map<String,Object> marks ) {
		// The marks go into a HashMap copy, so a mutable map is stored rather than the immutable
		// one Map.of gives.
		dm.setMapAttribute( attribute( h ), new java.util.HashMap<>( marks ));
	}

	static TorrentAttribute attribute( HostFixture h ) {
		return( h.host.getPluginInterface().getTorrentManager().getPluginAttribute( "av_checked" ));
	}

	static Table table( HostFixture h, String id ) {
		// The table is looked up by its "id" data in the first shell's control tree, on the UI
		// thread.
		return( h.ui(() -> (Table)HostFixture.find( h.display.getShells()[0], c -> id.equals( c.getData( "id" )))));
	}

	static List<String> rows( HostFixture h, Table t ) {
		// Each row reads as its name, a space and its AV text, e.g. "clean No threats found".
		return( h.ui(() -> java.util.Arrays.stream( t.getItems()).map(( TableItem i ) -> i.getText( 0 ) + " " + i.getText( 1 )).toList()));
	}
}

/*
 * Opens alerts from the MyTorrents table inside the host, with results put into av_checked by
 * HostFixture.setResult instead of a scan. It checks which rows open an alert, what the threat
 * alert shows, and that Delete removes the download. It also checks where the failure alert's FAQ
 * button leads and that open alerts are capped.
 */
package com.calremex.azureus.plugins.antivirus.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.gudy.azureus2.core3.download.DownloadManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** U2, U4 and U5 through the host program, results written to av_checked as the scanner writes them. */
class AntiVirusPluginUITest {

	@TempDir
	File dir;

	@Test
	void clickingAThreatOrFailedCellOpensItsAlert() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			DownloadManager bad = h.download( new File( dir, "bad" ), "a.exe", "x".getBytes());
			DownloadManager failed = h.download( new File( dir, "failed" ), "b.exe", "y".getBytes());
			h.download( new File( dir, "pending" ), "c.exe", "z".getBytes());
			// Row 0 gets an infected result and row 1 a failed one, while row 2 has none.
			h.setResult( bad, 0, 1, 5, "EICAR-Test-File", "Result: INFECTED" );
			h.setResult( failed, 0, 4, 2, null, "Result: CORRUPTED" );
			// A row without a result opens nothing.
			h.click( "MyTorrents", 2 );
			assertEquals( 0, h.alerts().size());
			h.click( "MyTorrents", 0 );
			h.click( "MyTorrents", 1 );
			assertEquals( List.of( "Scan Failed", "Threat Found" ), h.alerts().stream().map( s -> h.ui( s::getText )).sorted().toList());
		}
	}

	@Test
	void theVirusAlertShowsItsThreatAndDeleteRemovesTheDownloadAndItsData() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			File folder = new File( dir, "Some Download" );
			DownloadManager dm = h.download( folder, "setup.exe", "x".getBytes());
			h.setResult( dm, 0, 1, 5, "EICAR-Test-File", "Result: INFECTED by EICAR-Test-File setup.exe" );
			h.click( "MyTorrents", 0 );
			Shell alert = h.alerts().get( 0 );
			assertEquals( "Threat Found", h.ui( alert::getText ));
			String texts = h.texts( alert );
			for ( String s: List.of( "A threat was found in this download", "Opening it could harm", "Torrent:", "Some Download", "File:", "setup.exe", "Threat:", "EICAR-Test-File", "More info", "Details" )) {
				assertTrue( texts.contains( s ), s + " in " + texts );
			}
			// The raw details stay hidden until Details is pressed.
			assertFalse( texts.contains( "Result: INFECTED" ));
			h.press( alert, "Details", SWT.MouseUp );
			assertTrue( h.texts( alert ).contains( "Result: INFECTED by EICAR-Test-File setup.exe" ));
			// Delete removes the download and also its data folder.
			h.press( alert, "Delete", SWT.Selection );
			assertEquals( 0, h.host.getPluginInterface().getDownloadManager().getDownloads().length );
			assertFalse( folder.exists());
		}
	}

	@Test
	void failureAlertsLeadToTheFaqAndAtMostTenOpen() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			h.setResult( h.download( new File( dir, "d" ), "a.zip", "PK".getBytes()), 0, 4, 2, null, "Result: CORRUPTED" );
			// Twelve clicks, yet no more than ten alerts stay open.
			for ( int i=0;i<12;i++ ) h.click( "MyTorrents", 0 );
			List<Shell> alerts = h.alerts();
			assertEquals( 10, alerts.size());
			PrintStream out = System.out;
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			// The host prints the launched address to standard out, so it is captured here and
			// restored in finally for later tests.
			System.setOut( new PrintStream( log, true ));
			try {
				h.press( alerts.get( 0 ), "Go to FAQ", SWT.Selection );
			} finally {
				System.setOut( out );
			}
			// result=2 is the 2 given to setResult above.
			assertTrue( log.toString().contains( "Launch: http://localhost/avfaq.start?type=scanfail&result=2" ), log.toString());
			// Pressing the button also closes that alert.
			assertEquals( 9, h.alerts().size());
		}
	}

	@Test
	void theStatusTextReadsAsWords() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			assertEquals( "Antivirus: No licence", h.status());
		}
	}
}

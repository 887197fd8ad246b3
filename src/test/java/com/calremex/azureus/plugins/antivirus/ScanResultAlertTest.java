/*
 * Scans one download of three files with the real scanner and the engine under stubs/engine. It
 * checks that the infected file and the broken archive each raise an alert, while the file deleted
 * before the scan raises none.
 */
package com.calremex.azureus.plugins.antivirus;

import static org.junit.jupiter.api.Assertions.*;

import com.calremex.azureus.plugins.antivirus.ui.HostFixture;

import java.io.File;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.List;

import org.gudy.azureus2.core3.download.DownloadManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** U6 through the real scanner and the engine stand-ins: the scanner is enabled from code, as the licence can't be had. */
class ScanResultAlertTest {

	@TempDir
	File dir;

	@Test
	void aThreatOrFailureResultOpensItsAlertButNotOneOfAMissingFile() throws Exception {
		// infected: the bytes of the signature set's first pattern
		String sig = Files.readAllLines( new File( "stubs/engine/av32bit-mac/Plugins/signatures" ).toPath()).get( 1 ).split( " " )[2];
		try ( HostFixture h = new HostFixture( dir )) {
			DownloadManager dm = h.download( new File( dir, "d" ), "bad.com", HexFormat.of().parseHex( sig ), "broken.zip", "PK\3\4 not a zip".getBytes(), "gone.exe", "x".getBytes());
			// The download still lists gone.exe while the disk lacks it, the file-not-found case.
			new File( dir, "d/gone.exe" ).delete();
			AntiVirusScanner scanner = h.host.getPlugin().getScanner();
			scanner.setEnabled( true );
			scanner.addDownload( dm, false );
			// Polls up to 600 times at 100 ms, about a minute, for the virus state, then waits for
			// the alerts either way.
			for ( int i=0;i<600 && h.host.getPlugin().getScanState( dm ).getState() != AntiVirusScanState.ST_VIRUS_FOUND;i++ ) Thread.sleep( 100 );
			// Each alert becomes "title: texts" and the list is sorted, so opening order doesn't
			// matter and "Scan Failed" comes before "Threat Found".
			List<String> alerts = h.waitForAlerts( 2 ).stream().map( s -> h.ui( s::getText ) + ": " + h.texts( s )).sorted().toList();
			assertEquals( 2, alerts.size(), alerts.toString());
			assertTrue( alerts.get( 0 ).startsWith( "Scan Failed" ) && alerts.get( 0 ).contains( "broken.zip" ), alerts.get( 0 ));
			assertTrue( alerts.get( 1 ).startsWith( "Threat Found" ) && alerts.get( 1 ).contains( "EICAR-Test-File" ), alerts.get( 1 ));
		}
	}
}

/*
 * Drives the plug-in through a HostFixture that starts it inside the host program. The tests check
 * what start-up registers and how the plugin state and status text follow licence changes and the
 * enable box. They also check what closing takes down, and that a status click opens the alerts
 * one after another. Every test except the closing one opens its own fixture over the temporary
 * folder in try-with-resources; that test calls close itself so it can inspect the host
 * afterwards.
 */
package com.calremex.azureus.plugins.antivirus;

import static org.junit.jupiter.api.Assertions.*;

import com.calremex.azureus.plugins.antivirus.ui.HostFixture;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Button;
import org.gudy.azureus2.core3.download.DownloadManager;
import org.gudy.azureus2.plugins.torrent.TorrentAttribute;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.ui.config.Parameter;
import org.gudy.azureus2.plugins.utils.FeatureManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** P1, P2, P3, P12 and U4's click through the host program; the licence is never satisfied here. */
class AntiVirusPluginTest {

	@TempDir
	File dir;

	@Test
	void startMakesTheLogViewAndConfigSectionAndChecksTheLicence() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			UIManager ui = h.host.getPluginInterface().getUIManager();
			assertEquals( "Antivirus", ui.getViewModels().get( 0 ).getName());
			// The five config labels are compared in order, so adding, removing or moving a
			// parameter breaks this list; ScanningTest also reads index 1 as the last-update
			// InfoParameter.
			assertEquals( List.of( "antivirus.config.enable", "antivirus.config.last_update", "antivirus.config.update_now", "antivirus.config.rebuild", "antivirus.config.rescan_all" ),
				ui.getConfigModels().get( 0 ).getParameters().stream().map( Parameter::getLabelKey ).toList());
			// With no licence ever added, start-up ends in PS_NO_LICENCE and writes the
			// disabled-feature line to the plug-in's own log view.
			assertEquals( AntiVirusPlugin.PS_NO_LICENCE, h.host.getPlugin().getPluginState());
			assertTrue( ui.getViewModels().get( 0 ).getLogArea().getText().contains( "Feature is disabled" ));
			assertEquals( "Antivirus: No licence", h.status());
		}
	}

	@Test
	void aLicenceWhoseSignatureFailsIsAnErrorAndEachChangeIsCheckedAgain() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			FeatureManager fm = h.host.getPluginInterface().getUtilities().getFeatureManager();
			// The details carry the id "av", a short encoded property map and a signature of 128
			// zero bytes, which the plug-in rejects, so the state becomes PS_INTERNAL_ERROR rather
			// than NO_LICENCE.
			FeatureManager.FeatureDetails forged = new FeatureManager.FeatureDetails() {
				public String getFeatureID() { return( "av" ); }
				public byte[] getEncodedProperties() { return( "d9:PublicKey1:Xe".getBytes()); }
				public byte[] getSignature() { return( new byte[128] ); }
			};
			// Licence is used as a functional interface, so the lambda yields one licence holding
			// only the forged details; adding and later removing the same instance makes the
			// plug-in check the licence again each time.
			FeatureManager.Licence licence = () -> new FeatureManager.FeatureDetails[]{ forged };
			fm.addLicence( licence );
			assertEquals( AntiVirusPlugin.PS_INTERNAL_ERROR, h.host.getPlugin().getPluginState());
			assertFalse( h.host.getPlugin().isEnabled());
			assertEquals( "Antivirus: Licence error", h.status());
			// Removing it returns to PS_NO_LICENCE, so the error state does not persist once the
			// bad licence is gone.
			fm.removeLicence( licence );
			assertEquals( AntiVirusPlugin.PS_NO_LICENCE, h.host.getPlugin().getPluginState());
			assertEquals( "Antivirus: No licence", h.status());
		}
	}

	@Test
	void untickingEnableDisablesThePluginAndTickingChecksAgain() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			// Widgets may only be touched on the display thread, so the search runs through h.ui;
			// the box is found by its label text in the first shell.
			Button enable = h.ui(() -> (Button)HostFixture.find( h.display.getShells()[0], c -> c instanceof Button && ((Button)c).getText().equals( "Enable virus scanning" )));
			// setSelection by itself raises no event, so the Selection listener is notified by
			// hand for the config parameter to see the change.
			h.display.syncExec(() -> { enable.setSelection( false ); enable.notifyListeners( SWT.Selection, null ); });
			assertEquals( AntiVirusPlugin.PS_DISABLED, h.host.getPlugin().getPluginState());
			assertEquals( "Antivirus: Disabled", h.status());
			// Ticking again does not re-enable scanning; the licence is checked again and is still
			// missing.
			h.display.syncExec(() -> { enable.setSelection( true ); enable.notifyListeners( SWT.Selection, null ); });
			assertEquals( AntiVirusPlugin.PS_NO_LICENCE, h.host.getPlugin().getPluginState());
			assertEquals( "Antivirus: No licence", h.status());
		}
	}

	@Test
	void closingTakesDownViewsColumnsAndListeners() throws Exception {
		// No try-with-resources here, because the assertions after close still need the host and
		// its UIManager.
		HostFixture h = new HostFixture( dir );
		UIManager ui = h.host.getPluginInterface().getUIManager();
		assertFalse( ui.getTableManager().getColumns( "MyTorrents" ).isEmpty());
		assertFalse( ui.getTableManager().getMenuItems( "MyTorrents" ).isEmpty());
		h.close();
		assertTrue( ui.getViewModels().isEmpty());
		assertTrue( ui.getConfigModels().isEmpty());
		assertTrue( ui.getTableManager().getColumns( "MyTorrents" ).isEmpty());
		assertTrue( ui.getTableManager().getMenuItems( "MyTorrents" ).isEmpty());
		// After close the plug-in no longer holds its PluginInterface.
		assertNull( h.host.getPlugin().getPluginInterface());
	}

	@Test
	void clickingTheStatusWalksThroughTheInfectedThenTheFailedAlerts() throws Exception {
		try ( HostFixture h = new HostFixture( dir )) {
			DownloadManager bad = h.download( new File( dir, "bad" ), "a.exe", new byte[1] );
			DownloadManager failed = h.download( new File( dir, "failed" ), "b.zip", new byte[1] );
			TorrentAttribute av = h.host.getPluginInterface().getTorrentManager().getPluginAttribute( "av_checked" );
			// The map keys a file index to its code, "0_info" to r, v and d (signature and details
			// as bytes) and "latest" to the download's code; code 1 is the infected case and 4 the
			// failed one, as in ScanningTest's marks.
			bad.setMapAttribute( av, Map.of( "0", 1L, "0_info", Map.of( "r", 5L, "v", "EICAR-Test-File".getBytes(), "d", "Result: INFECTED".getBytes()), "latest", 1L ));
			failed.setMapAttribute( av, Map.of( "0", 4L, "0_info", Map.of( "r", 2L, "d", "Result: CORRUPTED".getBytes()), "latest", 4L ));
			AntiVirusScanner scanner = h.host.getPlugin().getScanner();
			// Enabled from code because no licence is present.
			scanner.setEnabled( true );
			scanner.addDownload( bad, false );
			scanner.addDownload( failed, false );
			// The status is the CLabel in the main window; a MouseUp on it opens the alerts.
			h.display.syncExec(() -> HostFixture.find( h.window(), c -> c instanceof CLabel ).notifyListeners( SWT.MouseUp, new Event()));
			// The infected alert opens first; only after Ignore closes it does the failed one
			// open, leaving one shell titled "Scan Failed".
			assertEquals( "Threat Found", h.ui( h.waitForAlerts( 1 ).get( 0 )::getText ));
			h.press( h.alerts().get( 0 ), "Ignore", SWT.Selection );
			HostFixture.waitFor(() -> h.alerts().size() == 1 && h.ui( h.alerts().get( 0 )::getText ).equals( "Scan Failed" ));
		}
	}
}

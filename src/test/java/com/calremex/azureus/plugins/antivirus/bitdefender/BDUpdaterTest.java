package com.calremex.azureus.plugins.antivirus.bitdefender;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * B1: BDUpdater runs the updater stand-in and turns its lines into percent progress.
 */
class BDUpdaterTest {

	@Test
	void updateCopiesTheSetAndReportsPercentProgress( @TempDir File dir ) throws Exception {
		// the stand-in's mirror is the folder it sits in: a set of four 100-byte files gives 25% steps
		File engine = new File( dir, "engine" ), set = new File( engine, "av32bit-mac/Plugins" );
		set.mkdirs();
		Files.copy( new File( "stubs/engine/bdupdater" ).toPath(), new File( engine, "bdupdater" ).toPath(), StandardCopyOption.COPY_ATTRIBUTES );
		for ( String name: new String[]{ "a", "b", "c", "d" } ){
			Files.write( new File( set, name ).toPath(), new byte[ 100 ] );
		}
		List<Integer> percents = new ArrayList<>();
		assertTrue( updater( engine, dir, "http://avupdate.example/av32bit-mac", percents ).update());
		assertEquals( List.of( 0, 25, 50, 75, 100, 100 ), percents );
		assertEquals( 100, new File( dir, "bddb/Plugins/d" ).length());

		// a set the mirror lacks: "010" ends the progress, the non-zero exit gives false
		percents.clear();
		assertFalse( updater( engine, dir, "http://avupdate.example/av64bit-none", percents ).update());
		assertEquals( List.of( 100 ), percents );
	}

	private BDUpdater updater( File engine, File dir, String url, List<Integer> percents ) {
		BDUpdater updater = new BDUpdater( new File( engine, "bdupdater" ), new File( dir, "BDUpdateServiceCom.dylib" ), new File( dir, "bddb" ), url );
		updater.setListener( new BDUpdater.Listener() {
			public void progress( int percent, long done, long remaining ) {
				percents.add( percent );
			}
			public void log( String line ) {
			}
		});
		return( updater );
	}
}

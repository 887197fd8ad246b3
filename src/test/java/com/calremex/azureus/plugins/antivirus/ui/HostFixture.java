package com.calremex.azureus.plugins.antivirus.ui;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.gudy.azureus2.core3.download.DownloadManager;
import org.gudy.azureus2.ui.swt.Utils;

import host.Host;

/** The host program with the plug-in joined, one download per folder; and its widgets, found and pressed as a user would. */
public class HostFixture implements AutoCloseable {

	public final Host host;
	public final Display display;

	public HostFixture( File dir ) throws Exception {
		host = new Host( new File( dir, "plugin" ));
		host.start();
		display = Utils.getDisplay();
		display.syncExec(() -> {});	// the plug-in's UI attach, queued by the start, has run
	}

	/** a download of the files named, each holding its bytes */
	public DownloadManager download( File folder, Object... name_and_bytes ) throws Exception {
		folder.mkdirs();
		for ( int i=0;i<name_and_bytes.length;i+=2 ) Files.write( new File( folder, (String)name_and_bytes[i] ).toPath(), (byte[])name_and_bytes[i+1] );
		return( host.addDownload( folder ));
	}

	/** the file's result written to av_checked as the scanner does */
	public void setResult( DownloadManager dm, int index, long state, long reported, String virus, String details ) {
		Map<String,Object> info = new HashMap<>(), map = new HashMap<>();
		info.put( "r", reported );
		if ( virus != null ) info.put( "v", virus.getBytes());
		info.put( "d", details.getBytes());
		map.put( "" + index, state );
		map.put( index + "_info", info );
		dm.setMapAttribute( host.getPluginInterface().getTorrentManager().getPluginAttribute( "av_checked" ), map );
	}

	public <T> T ui( Supplier<T> s ) {
		List<T> r = new ArrayList<>();
		display.syncExec(() -> r.add( s.get()));
		return( r.get( 0 ));
	}

	public List<Shell> alerts() {
		return( ui(() -> { List<Shell> r = new ArrayList<>( List.of( display.getShells())); r.removeIf( s -> s.getText().equals( "Host" ) || !s.isVisible()); return( r ); }));
	}

	public List<Shell> waitForAlerts( int n ) throws Exception {
		for ( int i=0;i<300 && alerts().size() < n;i++ ) Thread.sleep( 100 );
		return( alerts());
	}

	/** clicks row's AV cell in the table, once the host has shown the row */
	public void click( String table_id, int row ) throws Exception {
		Table t = ui(() -> (Table)find( window(), c -> table_id.equals( c.getData( "id" ))));
		for ( int i=0;i<100 && ui(() -> t.getItemCount()) <= row;i++ ) Thread.sleep( 100 );
		display.syncExec(() -> {
			Event e = new Event();
			e.button = 1;
			e.x = t.getItem( row ).getBounds( 1 ).x + 2;
			e.y = t.getItem( row ).getBounds( 1 ).y + 2;
			t.notifyListeners( SWT.MouseUp, e );
		});
	}

	/** the visible texts of the shell, a line each */
	public String texts( Shell s ) {
		StringBuilder b = new StringBuilder();
		ui(() -> find( s, c -> { if ( c.isVisible()) b.append( c instanceof Label ? ((Label)c).getText() : c instanceof Link ? ((Link)c).getText() : c instanceof Text ? ((Text)c).getText() : "" ).append( "\n" ); return( false ); }));
		return( b.toString());
	}

	public void press( Shell s, String text, int event ) {
		display.syncExec(() -> find( s, c -> text.equals( c instanceof Button ? ((Button)c).getText() : c instanceof Label ? ((Label)c).getText() : null )).notifyListeners( event, new Event()));
	}

	/** the plug-in's log view */
	public String log() {
		return( host.getPluginInterface().getUIManager().getViewModels().get( 0 ).getLogArea().getText());
	}

	public static void waitFor( java.util.function.BooleanSupplier condition ) throws Exception {
		for ( int i=0;i<600 && !condition.getAsBoolean();i++ ) Thread.sleep( 100 );
		if ( !condition.getAsBoolean()) throw( new AssertionError( "timed out" ));
	}

	/** the status bar's text: the plug-in's entry */
	public String status() {
		return( ui(() -> ((org.eclipse.swt.custom.CLabel)find( window(), c -> c instanceof org.eclipse.swt.custom.CLabel )).getText()));
	}

	public Shell window() {
		return( ui(() -> List.of( display.getShells()).stream().filter( s -> s.getText().equals( "Host" )).findFirst().get()));
	}

	public static Control find( Control c, java.util.function.Predicate<Control> p ) {
		if ( p.test( c )) return( c );
		for ( Control k: c instanceof Composite ? ((Composite)c).getChildren() : new Control[0] ) {
			Control f = find( k, p );
			if ( f != null ) return( f );
		}
		return( null );
	}

	public void close() {
		host.close();
	}
}

/*
 * Holds the scan result for a whole download or, when file is set, for one of its files. state
 * holds the ST_ code given at construction. setInfo later attaches the scanner's reported state,
 * virus signature and details. A download-level state asks the scanner for its per-file children,
 * while a file-level state has none.
 */
package com.calremex.azureus.plugins.antivirus;

import java.util.ArrayList;
import java.util.List;

import org.gudy.azureus2.core3.util.Debug;
import org.gudy.azureus2.plugins.disk.DiskManagerFileInfo;
import org.gudy.azureus2.plugins.download.Download;

public class
AntiVirusScanState
{
	public static final int	ST_OK		= 0;
	public static final int	ST_VIRUS_FOUND		= 1;
	public static final int	ST_PENDING	= 2;
	public static final int	ST_SCANNING	= 3;
	public static final int	ST_FAILED	= 4;

	private AntiVirusScanner		scanner;
	private Download 				download;
	private DiskManagerFileInfo		file;
	private int						state;

	/**
	 * Stays -1 until setInfo supplies a reported value.
	 */
	private int			reported_state	= -1;
	private String		virus_signature;
	private String		details;


	public
	AntiVirusScanState(
		AntiVirusScanner		_scanner,
		Download				_download,
		int						_state )
	{
		scanner		= _scanner;
		download	= _download;
		state		= _state;
	}

	public
	AntiVirusScanState(
		AntiVirusScanner		_scanner,
		Download				_download,
		DiskManagerFileInfo		_file,
		int						_state )
	{
		scanner		= _scanner;
		download	= _download;
		file		= _file;
		state		= _state;
	}

	/**
	 * Both byte arrays are decoded as UTF-8. A null array leaves the earlier string unchanged, and
	 * the reported state is stored even if decoding throws.
	 */
	protected void
	setInfo(
		int			reported,
		byte[]		signature_bytes,
		byte[]		details_bytes )
	{
		reported_state	= reported;

		try{
			if ( signature_bytes != null ){

				virus_signature = new String( signature_bytes, "UTF-8" );
			}

			if ( details_bytes != null ){

				details = new String( details_bytes, "UTF-8" );
			}
		}catch( Throwable e ){

			Debug.out( e );
		}
	}

	public Download
	getDownload()
	{
		return( download );
	}

	public DiskManagerFileInfo
	getFile()
	{
		return( file );
	}

	/**
	 * A file-level state returns a new empty list on each call, while a download-level state
	 * delegates to the scanner.
	 */
	public List<AntiVirusScanState>
	getChildren()
	{
		if ( file != null ){

			return( new ArrayList<AntiVirusScanState>());
		}

		return( scanner.getAllFilesScanState( download ));
	}

	public int
	getState()
	{
		return( state );
	}

	public int
	getReportedState()
	{
		return( reported_state );
	}

	public String
	getVirusSignature()
	{
		return( virus_signature );
	}

	public String
	getDetails()
	{
		return( details );
	}

	public String
	getString()
	{
		return( "state=" + state + ", rs=" + reported_state + ", vs=" + virus_signature + ", details=" + details );
	}
}

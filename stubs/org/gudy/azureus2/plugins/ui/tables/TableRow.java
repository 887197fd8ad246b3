/* Stand-in for the host client's table row: what it shows, a download or a file. */
package org.gudy.azureus2.plugins.ui.tables;

public class
TableRow
{
	private Object	data_source;

	public
	TableRow(
		Object	_data_source )
	{
		data_source	= _data_source;
	}

	public Object
	getDataSource()
	{
		return( data_source );
	}
}

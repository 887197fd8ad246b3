/* Stand-in for the host client's skinned message box. SKELETON */
package com.aelitis.azureus.ui.swt.views.skin;

import com.aelitis.azureus.ui.UserPrompterResultListener;

public class
VuzeMessageBox
{
	public
	VuzeMessageBox(
		String		title,
		String		text,
		String[]	buttons,
		int			default_option )
	{
	}

	public void
	setButtonVals(
		Integer[]	vals )
	{
	}

	public void
	addResourceBundle(
		Class<?>	cla,
		String		path,
		String		name )
	{
	}

	public void
	setListener(
		VuzeMessageBoxListener	l )
	{
	}

	public void
	setIconResource(
		String		id )
	{
	}

	public void
	open(
		UserPrompterResultListener	l )
	{
	}

	public void
	addListener(
		UserPrompterResultListener	l )
	{
	}

	public int
	waitUntilClosed()
	{
		return( -1 );
	}
}

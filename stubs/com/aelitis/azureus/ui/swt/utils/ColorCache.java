/* Stand-in for the host client's colour cache: one colour per "#rrggbb" text. */
package com.aelitis.azureus.ui.swt.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;

public class
ColorCache
{
	private static Map<String,Color>	colors = new ConcurrentHashMap<String,Color>();

	public static Color
	getColor(
		Device		device,
		String		hex )
	{
		return( colors.computeIfAbsent( hex, h -> {
			int rgb = Integer.parseInt( h.substring( 1 ), 16 );

			return( new Color( device, rgb >> 16, ( rgb >> 8 ) & 0xff, rgb & 0xff ));
		}));
	}
}

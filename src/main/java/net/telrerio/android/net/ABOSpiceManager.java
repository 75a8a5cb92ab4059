/*
 * Builds a SpiceManager bound to the given service class and, on each construction, sets Ln's
 * shared logging level to debug.
 */
package net.telrerio.android.net;

import android.util.Log;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;

import roboguice.util.temp.Ln;

public class ABOSpiceManager extends SpiceManager{
	
	public ABOSpiceManager(Class<? extends SpiceService> spiceServiceClass) {
		super(spiceServiceClass);
		Ln.getConfig().setLoggingLevel(Log.DEBUG);
	}

}

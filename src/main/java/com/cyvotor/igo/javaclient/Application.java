package com.cyvotor.igo.javaclient;

import android.content.res.Resources;
import android.util.Log;

import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class Application extends android.app.Application {
	static private final String  logname = "Application";

	public static Application anApplication = null;

	@Override
	public void onCreate() {
		// Config reads anApplication while it initializes, so it is set before anything else.
		anApplication = this;
		super.onCreate();
		// The first touch of Config runs its static block, which loads the settings.
		D3(logname, "started, serverFolder= " + Config.serverFolder);
	}

	/**
	 * True when serverFolder holds the sentinel of this build, i.e. the files installed there
	 * belong to it; false when the file is missing or differs.
	 */
	static boolean sentinelMatch( Resources res ) {
		try {
			return Arrays.equals( StreamUtility.readStream( res.openRawResource( R.raw.sentinel ) ),
					StreamUtility.readStream( new FileInputStream( Config.serverFolder + "sentinel" ) ) );
		} catch( IOException e ) {
			return false;
		}
	}

	// android.util.Log priorities of levels 1 (error) to 5 (verbose)
	static private final int[] logPriority = { Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE };

	/** Writes up to Config.logcat_level under Config.logcat_tag, the throwable's stack after it. */
	static private void log( int level, String name, String msg, Throwable e ) {
		if( level > Config.logcat_level )
			return;
		msg = name + Config.logcat_pid + msg;
		if( e != null )
			msg += "\n" + Log.getStackTraceString( e );
		Log.println( logPriority[level - 1], Config.logcat_tag, msg );
	}

	public static void D1( String name, String msg ) { log( 1, name, msg, null ); }
	public static void D1( String name, String msg, Throwable e ) { log( 1, name, msg, e ); }
	public static void D2( String name, String msg ) { log( 2, name, msg, null ); }
	public static void D2( String name, String msg, Throwable e ) { log( 2, name, msg, e ); }
	public static void D3( String name, String msg ) { log( 3, name, msg, null ); }
	public static void D4( String name, String msg ) { log( 4, name, msg, null ); }
	public static void D5( String name, String msg ) { log( 5, name, msg, null ); }
}

package com.cyvotor.igo.javaclient.utils;

import android.content.res.Resources;

import com.cyvotor.igo.javaclient.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtility {
	public static boolean isDirectory( String path ) {
		return new File( path ).isDirectory();
	}

	/** Reads the stream to its end and closes it. */
	public static byte[] readStream( InputStream in ) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy( in, out );
		return out.toByteArray();
	}

	/**
	 * Reads to the end of the stream rather than to the file's length, since files such as
	 * /proc/mounts report a size of 0. A missing file throws.
	 */
	public static String readFile( String path ) throws IOException {
		return new String( readStream( new FileInputStream( path ) ), "UTF-8" );
	}

	/**
	 * Writes the raw resource name to dst, then its parts name_1, name_2, ... while they exist,
	 * so that an asset split for packaging comes out whole.
	 */
	public static void unsplitAsset( Resources res, String name, String dst ) throws IOException {
		int id = res.getIdentifier( name, "raw", Config.packageName );
		if( id == 0 )
			throw new IOException( "Missing raw resource " + name );
		File dstFile = new File( dst );
		dstFile.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream( dstFile );
		try {
			for( int part = 1; id != 0; id = res.getIdentifier( name + "_" + part++, "raw", Config.packageName ) )
				copy( res.openRawResource( id ), out );
		} finally {
			out.close();
		}
	}

	static private void copy( InputStream in, OutputStream out ) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int rsz;
			while( (rsz = in.read( buf )) != -1 )
				out.write( buf, 0, rsz );
		} finally {
			in.close();
		}
	}
}

package com.cyvotor.igo.javaclient.utils;

import java.io.BufferedInputStream;
import java.io.IOException;

public class EncodingDetector {
	/**
	 * The charset of the stream from its byte-order mark, which is read past so that it isn't
	 * copied with the text. Without a mark the stream is reset to where it was, and the text is
	 * taken as UTF-8.
	 */
	public static String detect( BufferedInputStream in ) throws IOException {
		in.mark( 3 );
		final int b0 = in.read(), b1 = in.read(), b2 = in.read();
		if( b0 == 0xEF && b1 == 0xBB && b2 == 0xBF )
			return "UTF-8";
		in.reset();
		if( b0 == 0xFF && b1 == 0xFE ) {
			in.skip( 2 );
			return "UTF-16LE";
		}
		if( b0 == 0xFE && b1 == 0xFF ) {
			in.skip( 2 );
			return "UTF-16BE";
		}
		return "UTF-8";
	}
}

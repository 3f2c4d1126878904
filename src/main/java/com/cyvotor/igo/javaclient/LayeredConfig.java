package com.cyvotor.igo.javaclient;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Settings in layers, one for each source at its priority. A lookup answers from the layer of
 * the highest priority that holds the key; between layers of equal priority, the one added later
 * wins. Sections and keys are matched in any case.
 */
public class LayeredConfig {
	static private class Layer {
		final int priority;
		final String source;
		final HashMap<String,String> values = new HashMap<String,String>();

		Layer( int priority, String source ) {
			this.priority = priority;
			this.source = source;
		}
	}

	// in the order of their first key
	private final ArrayList<Layer> layers = new ArrayList<Layer>();

	static private String fullKey( String section, String key ) {
		return (section + "\n" + key).toLowerCase();
	}

	/** A key that the source's layer holds already gets the new value, the layer keeps its place. */
	public void add( int priority, String section, String key, String value, String source ) {
		Layer layer = null;
		for( Layer l : layers )
			if( l.priority == priority && l.source.equals( source ) )
				layer = l;
		if( layer == null ) {
			layer = new Layer( priority, source );
			layers.add( layer );
		}
		layer.values.put( fullKey( section, key ), value );
	}

	public String getString( String section, String key, String def ) {
		final String k = fullKey( section, key );
		String value = def;
		int best = Integer.MIN_VALUE;
		for( Layer l : layers )
			if( l.priority >= best && l.values.containsKey( k ) ) {
				best = l.priority;
				value = l.values.get( k );
			}
		return value;
	}

	public int getInt( String section, String key, int def ) {
		try {
			return Integer.parseInt( getString( section, key, "" ).trim() );
		} catch( NumberFormatException e ) {
			return def;
		}
	}

	public long getLong( String section, String key, long def ) {
		try {
			return Long.parseLong( getString( section, key, "" ).trim() );
		} catch( NumberFormatException e ) {
			return def;
		}
	}

	public double getDouble( String section, String key, double def ) {
		try {
			return Double.parseDouble( getString( section, key, "" ).trim() );
		} catch( NumberFormatException e ) {
			return def;
		}
	}

	/** True for "true" or an integer other than 0, false for "false" or 0. */
	public boolean getBool( String section, String key, boolean def ) {
		final String value = getString( section, key, "" ).trim();
		if( value.equalsIgnoreCase( "true" ) )
			return true;
		if( value.equalsIgnoreCase( "false" ) )
			return false;
		return getInt( section, key, def ? 1 : 0 ) != 0;
	}
}

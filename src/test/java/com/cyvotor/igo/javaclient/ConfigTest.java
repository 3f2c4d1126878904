/*
 * Tests Config under Robolectric by writing a sys.txt and this build's sentinel into serverFolder,
 * reloading Config in one of its reload modes, then checking typed lookups, cached fields, created
 * folders, the content-root search, path translation and logging. install writes both files and
 * reloads, uninstall deletes them after each test, and logged searches what Application's logger
 * wrote through ShadowLog. A reload keeps keys from an earlier install until they are overwritten,
 * so a test that changes a setting other tests read puts it back.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/**
 * Config's static block runs once, in the first test, and its layers and fields stay for the
 * whole run: each test sets the keys it checks in serverFolder's sys.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, so folders made under
	 * it never leak into serverFolder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static File installed( String name ) {
		return new File( Config.serverFolder, name );
	}

	private static void write( File file, byte[] bytes ) throws IOException {
		Files.write( file.toPath(), bytes );
	}

	/**
	 * These are the bytes Application.sentinelMatch compares with serverFolder's copy, so writing
	 * them makes the installed sys.txt count as this build's.
	 */
	private static byte[] ownSentinel() throws IOException {
		return StreamUtility.readStream( RuntimeEnvironment.getApplication().getResources().openRawResource( R.raw.sentinel ) );
	}

	/** Installs text as serverFolder's sys.txt beside this build's sentinel, then reloads. */
	private static void install( String sysTxt ) throws IOException {
		write( installed( "sentinel" ), ownSentinel() );
		write( installed( "sys.txt" ), sysTxt.getBytes( StandardCharsets.UTF_8 ) );
		// Both files are in place before this reload, which reads the installed sys.txt only while
		// the sentinel matches.
		Config.reload( Config.RELOAD_AT_REINIT );
	}

	/**
	 * Matches by prefix, because Application.log puts the name and logcat_pid before the message
	 * and may append a stack trace; only entries under the current Config.logcat_tag are seen.
	 */
	private static boolean logged( int priority, String msg ) {
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( Config.logcat_tag ) )
			if( item.type == priority && item.msg.startsWith( msg ) )
				return true;
		return false;
	}

	/**
	 * Deleting both files leaves later reloads reading only the bundled settings from disk; a
	 * missing file makes delete return false, which is ignored.
	 */
	@After
	public void uninstall() {
		installed( "sentinel" ).delete();
		installed( "sys.txt" ).delete();
	}

	@Test
	public void startLoadsBundledSysTxt() {
		// Application.onCreate stored itself before Config's static block ran, so the block could
		// read it.
		assertSame( RuntimeEnvironment.getApplication(), Application.anApplication );
		assertEquals( 300000, Config.getInt( "android", "background_shutdown_timeout", 0 ) );
		assertEquals( 300000, Config.background_shutdown_timeout );
	}

	@Test
	public void packagedDeviceConfigByAliasElseDefault() throws IOException {
		byte[] packaged = StreamUtility.readStream( Application.anApplication.getResources().openRawResource( R.raw.config_zip ) );
		assertArrayEquals( packaged, StreamUtility.readStream( new FileInputStream( installed( "config.zip" ) ) ) );

		// emu64xa is an alias of emulator.ini, which is UTF-16LE with a byte-order mark
		ShadowBuild.setDevice( "emu64xa" );
		// RELOAD_AT_INIT selects the device ini again from the shadowed Build values.
		Config.reload( Config.RELOAD_AT_INIT );
		assertEquals( 15, Config.dragprocesstime );

		// with devtype_fallback_to_model, Build.MODEL's alias
		install( "[device]\ndevtype_fallback_to_model = 1\n" );
		ShadowBuild.setDevice( "nosuchdevice" );
		ShadowBuild.setModel( "EMU64A" );
		Config.reload( Config.RELOAD_AT_INIT );
		assertEquals( 15, Config.dragprocesstime );

		// default_android.ini (UTF-8, no mark) at 1090 over sys.txt's 20
		ShadowBuild.setModel( "nosuchmodel" );
		Config.reload( Config.RELOAD_AT_INIT );
		assertEquals( 25, Config.getInt( "android", "dragprocesstime", 0 ) );
	}

	@Test
	public void installedSysTxtIsReadOnlyWithMatchingSentinel() throws IOException {
		// orientationchange_timeout is set both as a lookup key and as a cached field, so the
		// field shows whether the reload read this file.
		install( "[android]\norientationchange_timeout = 1234\n" );
		assertEquals( 1234, Config.orientationchange_timeout );

		write( installed( "sentinel" ), "another build\n".getBytes( StandardCharsets.UTF_8 ) );
		write( installed( "sys.txt" ), "[android]\norientationchange_timeout = 4321\n".getBytes( StandardCharsets.UTF_8 ) );
		// the bundled sys.txt, read again, keeps its place below the installed one
		Config.reload( Config.RELOAD_AT_INIT );
		assertEquals( 1234, Config.orientationchange_timeout );

		// a missing sys.txt stops loading but keeps what was loaded
		write( installed( "sentinel" ), ownSentinel() );
		installed( "sys.txt" ).delete();
		Config.reload( Config.RELOAD_AFTER_REBUILD_DATA );
		assertEquals( 1234, Config.orientationchange_timeout );
	}

	@Test
	public void lookupsFollowLoadConfigRules() throws IOException {
		install( "top = 1\n"
				+ "  [ Lookup ] trailing\n"
				+ "\n"
				+ "; number = 9\n"
				+ "Number = \" 42 \"\n"
				+ "quoted = \"a=b\"\n"
				+ "ratio = 2.5\n"
				+ "big = 9000000000\n"
				+ "yes = TRUE\n"
				+ "two = 2\n"
				+ "no = 0\n"
				+ "nonsense = 4x2\n"
				+ "broken line\n"
				+ "inner = a\"b\n"
				+ "[gps]\nlocation_net = 0\n"
				+ "[android]\ndragprocesstime = 99\n" );

		// A key before any section header is stored under the empty section.
		assertEquals( "1", Config.getString( "", "top", null ) );
		// Quotes are stripped but the spaces inside them kept; getInt trims " 42 " to 42.
		assertEquals( 42, Config.getInt( "LOOKUP", "NUMBER", 0 ) );
		assertEquals( "a=b", Config.getString( "lookup", "quoted", null ) );
		assertEquals( 2.5, Config.getDouble( "lookup", "ratio", 0 ), 0 );
		// 9000000000 is above the int range, so only getLong parses it.
		assertEquals( 9000000000L, Config.getLong( "lookup", "big", 0 ) );
		assertTrue( Config.getBool( "lookup", "yes", false ) );
		// "2" is neither "true" nor "false", so getBool falls back to getInt, and 2 != 0 gives
		// true.
		assertTrue( Config.getBool( "lookup", "two", false ) );
		assertFalse( Config.getBool( "lookup", "no", true ) );
		assertEquals( 7, Config.getInt( "lookup", "nonsense", 7 ) );
		// getInt fails on "4x2" and returns the default passed in, def ? 1 : 0 = 1, so the result
		// is true.
		assertTrue( Config.getBool( "lookup", "nonsense", true ) );
		assertEquals( "none", Config.getString( "lookup", "missing", "none" ) );
		assertEquals( "none", Config.getString( "lookup", "inner", "none" ) );
		assertTrue( logged( Log.WARN, "Config: bad line:" + Config.serverFolder + "sys.txt:13:broken line" ) );

		// later wins at equal priority (10), the device ini (1090) wins over both
		assertFalse( Config.location_net );
		assertEquals( 25, Config.dragprocesstime );

		// This install overwrites only the keys it names; quoted survives from the previous file
		// because the layer is not emptied.
		install( "[lookup]\nnumber = 43\n[gps]\nlocation_net = 1\n" );
		assertEquals( 43, Config.getInt( "lookup", "number", 0 ) );
		assertEquals( "a=b", Config.getString( "lookup", "quoted", null ) );
	}

	@Test
	public void updateCacheRules() throws IOException {
		// With accuracy_workaround = 1 the cached location_nmea is true even though location_nmea
		// = 0; the second install clears only accuracy_workaround.
		install( "[gps]\nlocation_nmea = 0\naccuracy_workaround = 1\n"
				+ "[android]\ncanvas_matrix_hack = Invert-NegOffset\nmouse_matrix_hack = none\nshow_background_notification = 2\n"
				+ "[device]\ntype = MOZ\n" );
		assertTrue( Config.location_nmea );
		assertEquals( Config.CANVAS_MATRIX_HACK_INVERT_NEGOFFSET, Config.canvas_matrix_hack );
		assertEquals( Config.MOUSE_MATRIX_HACK_NONE, Config.mouse_matrix_hack );
		assertTrue( Config.start_service_foreground );
		assertTrue( Config.fourway_orientable_device );

		// canvas_matrix_hack accepts the number 2 as well as the name, both mapping to
		// INVERT_NEGOFFSET.
		install( "[gps]\naccuracy_workaround = 0\n"
				+ "[android]\ncanvas_matrix_hack = 2\nmouse_matrix_hack = invert\nshow_background_notification = 1\n"
				+ "[device]\ntype = other\n" );
		assertFalse( Config.location_nmea );
		assertEquals( Config.CANVAS_MATRIX_HACK_INVERT_NEGOFFSET, Config.canvas_matrix_hack );
		assertEquals( Config.MOUSE_MATRIX_HACK_INVERT, Config.mouse_matrix_hack );
		assertFalse( Config.start_service_foreground );
		assertFalse( Config.fourway_orientable_device );
	}

	@Test
	public void foldersAreCreated() throws IOException {
		File made = new File( tmp.getRoot(), "a/b" );
		install( "[folders]\nmkdirs = " + made + "\n" );
		assertTrue( made.isDirectory() );

		// create_sdcard_dir acts at init only
		File sdcardDir = new File( tmp.getRoot(), "sd/files" );
		install( "[android]\ncreate_sdcard_dir = 1\n" );
		Config.sdcardDir = sdcardDir + "/";
		Config.reload( Config.RELOAD_AT_REINIT );
		// A reinit reload leaves create_sdcard_dir without effect.
		assertFalse( sdcardDir.exists() );
		Config.sdcardDir = sdcardDir + "/";
		Config.reload( Config.RELOAD_AT_INIT );
		assertTrue( sdcardDir.isDirectory() );
		// Turned off again so later init reloads in the run don't create sdcardDir.
		install( "[android]\ncreate_sdcard_dir = 0\n" );
	}

	/** sys.txt is read after the search, so its list counts from the next reload on. */
	private static void searchContentRoot( String linkedRootList ) throws IOException {
		install( "[folders]\nlinked_root_list = " + linkedRootList + "\n" );
		// Cleared so the asserted values come from this search, not an earlier one.
		Config.sdcardRoot = Config.sdcardDir = null;
		Config.reload( Config.RELOAD_ON_MEDIA_CHANGE );
	}

	@Test
	public void contentRootIsSearchedFor() throws IOException {
		File root = tmp.newFolder( "linked" );
		assertTrue( new File( root, Config.packageName ).mkdir() );
		// A missing entry is skipped; root qualifies because it holds a folder named
		// Config.packageName.
		searchContentRoot( "/nonexistent " + root );
		assertEquals( root.getAbsolutePath() + "/", Config.sdcardRoot );
		assertEquals( root.getAbsolutePath() + "/" + Config.packageName + "/", Config.sdcardDir );

		// then on the mounts: the system's temporary folder is one, or lies on one
		File mounted = new File( System.getProperty( "java.io.tmpdir" ), Config.packageName );
		assertTrue( mounted.mkdir() );
		try {
			// The listed folder lacks a package folder, so the result comes from the mounts
			// search.
			searchContentRoot( tmp.newFolder( "empty" ).getPath() );
			assertEquals( mounted.getAbsolutePath() + "/", Config.sdcardDir );
		} finally {
			mounted.delete();
		}

		// With the temporary package folder deleted, no candidate remains and both fields end up
		// null.
		searchContentRoot( tmp.getRoot() + "/empty" );
		assertNull( Config.sdcardRoot );
		assertNull( Config.sdcardDir );
	}

	@Test
	public void pathsAndDefaultLocation() throws IOException {
		// A relative path is placed under serverStartDir; an absolute one passes unchanged.
		assertEquals( Config.serverStartDir + "maps/a.map", Config.translatePath( "maps/a.map" ) );
		assertEquals( "/abs/a.map", Config.translatePath( "/abs/a.map" ) );

		// All location sources are switched off, accuracy_workaround included, since it turns
		// location_nmea on.
		install( "[gps]\nlocation_gps = 0\nlocation_net = 0\nlocation_nmea = 0\naccuracy_workaround = 0\n"
				+ "default_latitude = 47.5\ndefault_longitude = 19.04\n" );
		assertTrue( Config.useDefaultLocation() );
		install( "[gps]\nlocation_gps = 1\nlocation_net = 1\n" );
		assertFalse( Config.useDefaultLocation() );
	}

	@Test
	public void logsUnderTagUpToLevel() throws IOException {
		install( "[android]\nlogcat_tag = cfgtest\nlogcat_level = 2\nlogcat_pid = 1\n" );
		ShadowLog.clear();
		// Level 2 admits errors and warnings only, so this reload's INFO line is dropped.
		Config.reload( Config.RELOAD_AT_REINIT );
		assertEquals( "cfgtest", Config.logcat_tag );
		assertFalse( logged( Log.INFO, "Config" ) );

		// egl.cfg is missing here: the fallback, and a warning with the exception's stack
		assertEquals( "/system/lib/egl/libGLES_android.so", Config.find_libEGL() );
		// logcat_pid = 1 puts the process id in parentheses after the name, and the exception's
		// stack follows a newline.
		assertTrue( logged( Log.WARN, "Config (" + android.os.Process.myPid() + "): find_libEGL:egl.cfg not found\njava.io.FileNotFoundException" ) );

		// Restores tag, level and pid for the tests that follow, since Config's fields outlive
		// this test.
		install( "[android]\nlogcat_tag = cyvotor\nlogcat_level = 3\nlogcat_pid = 0\n" );
		Config.reload( Config.RELOAD_AT_REINIT );
		assertTrue( logged( Log.INFO, "Config: reloading configs AT_REINIT" ) );
	}
}

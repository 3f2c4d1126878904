/*
 * Keeps application-wide settings as static fields, each with a built-in default, and overrides
 * many of them from INI-style configuration text. The static initializer at the end calls
 * reload(RELOAD_AT_INIT). That parses the packaged sys resource and a per-device ini chosen from
 * config.zip, and can also parse sys.txt copies from serverFolder and the sdcard, adding every key
 * to one shared LayeredConfig. UpdateCache then copies selected keys back into the public fields,
 * and detectRootPaths searches storage mount points to settle sdcardRoot and sdcardDir. The typed
 * getters read straight from that LayeredConfig, so at least one key line must have been parsed
 * before they are called.
 */
package com.cyvotor.igo.javaclient;

import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;

import com.cyvotor.igo.javaclient.utils.EncodingDetector;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Config {
	static private final String  logname = "Config";
	
	public static boolean check_gps_timestamp = true;
	public static int     horizontal_accuracy_treshold = 100;
	public static final int     gps_time_treshold = 1471228928;
	public static final int     getGpsMinTime = 999;

	public static final boolean is_toolbox = "".equals("1");
	public static final boolean is_synctool = "".equals("1");
	public static String def_generic_synctool_igo_package_name = 
		"com.cyvotor.igo.javaclient";
	public static int def_generic_synctool_kill_igo_trycount = 3;
	public static int def_generic_synctool_waiting_time = 1000;
	/**
	 * Default for play_main_exp_version and play_patch_exp_version until the [android] keys of the
	 * same names set them in UpdateCache.
	 */
	static public final int PLAY_EXP_INVALID_VERSION = 0;
	
	public static final boolean  def_start_on_boot = "0".equals("1");
	public static final boolean  destroy_with_activity = "1".equals("1");
	public static boolean		start_service_foreground = false;
	
	
	public static final boolean  googleaddressdecoder = false;
	
	public static final boolean  def_show_background_notification = true;
	public static final int def_getdeviceid_trycount = 5;
	public static final String		appname = "iGO";
	
	public final static boolean isGooglePlay = true;
	/**
	 * Read from the application context while the class initializes, so Application.anApplication
	 * must already be set before anything touches Config; serverFolder, dataFolderName and the
	 * sdcard defaults are all built from this value.
	 */
	public final static String packageName = Application.anApplication.getApplicationContext().getPackageName();
	public final static boolean inAppShopEnabled = "0".equals("1") && isGooglePlay;
	// Encoded Google Play licensing public key
	public static byte[] playStorePublicKey = new byte[]{ 0x00 /* PLAY_STORE_PUBLIC_KEY */ };
	public static boolean publicKeyDecodeNeeded = true;

	// Main Google Play expansion version
	public static int play_main_exp_version = PLAY_EXP_INVALID_VERSION;
	// Patch Google Play expansion version
	public static int play_patch_exp_version = PLAY_EXP_INVALID_VERSION;


	/**
	 * Private data folder of the package; the packaged config_zip asset is unsplit here as
	 * config.zip, and a sys.txt here is read when Application.sentinelMatch holds.
	 */
	public static final String serverFolder = Environment.getDataDirectory() + "/data/" + packageName + "/";
	public static final String           licensezip= "license.zip";
	public static final String           resourceszip= "resources.zip";
	public static final String           pluginszip= "ui_plugins.zip";
	public static final String           contentzip= "content.zip";
	public static final String           oslangcodes_ini = "content/config/oslangcodes.ini";
	public static final String[]         extlist_license = {".lic", ".lyc", };
	public static final String[]			extlist_lang = {".zip", ".gro", };
	public static final String[]			extlist_voice = {".zip", ".gro", };
	public static final String[] 		extlist_plugins = {".zip", };
	public static final boolean			def_tablet = false;
	public static final String link_to_sdcard_igo_dir = "android_linked_root";
	public static final String[]         assets_to_install = {"data.zip", 
														 "data.gro",
														 "branding.zip",
														 "branding.gro",
														 };
	public static final String           def_additional_assets = "";
	public static final String[]		 gravis71g_build_model_names = { "Gravis 71G", "C_701"};
	/**
	 * Base that translatePath puts in front of relative paths; it starts out equal to
	 * serverFolder.
	 */
	public static String                 serverStartDir = serverFolder;
	public static final boolean             sd_full_on_install_is_fatal = false;
	public static final boolean          install_to_sd = true ? !"1".equals("") : false;
	public static final boolean          install_tahoma = false;
	public static final boolean          install_tuttifrutti = false;
	public static final boolean          delete_old_solib = true;
	public static final boolean          delete_tahoma = true;
	public static final boolean          delete_tuttifrutti = true;
	public static final boolean          load_systxt_from_sd = true ? !"".equals("") : false;
	/**
	 * Mirrors load_systxt_from_sd, so the sdcard copy of config.zip's device ini and the sdcard
	 * sys.txt are switched on and off together.
	 */
	private static final boolean          sd_config_allowed = load_systxt_from_sd;
	public static final boolean          ignore_spoofed_keys = true;
	public static boolean          disable_restart_after_phone_call = false;
	public static final boolean          sdcard_on_notification_bar = false;
	/**
	 * One file name shared by the packaged source label, the serverFolder copy and the sdcard
	 * copy.
	 */
	private static final String sysTxtName = "sys.txt";
	public static final String         bipbip_filename  = "audio/!bipbip.wav";
	public static final int            install_timeout  = 60000;
	public static final int            def_on_low_memory  = 12000000;

	public static final int            def_wait_for_gdbserver  = 60000;
	public static final int            def_wait_for_sdcard_on_boot  = 30000;

	public static final String    def_imei = null;
	public static boolean getdeviceid_gemini = false;
	public static final String    def_locked_to  = null;
	public static boolean    fourway_orientable_device = false;
	public static boolean    upside_down_bug = false;
	public static int        orientationchange_timeout = 4000;

	public final static String libName = "igo_jni";

	public static String            logcat_file = null;
	public static String            logcat_tag = "cyvotor";
	public static int      		logcat_oslevel = 5;
	public static boolean         logcat_date = true;
	public static boolean         logcat_thread = false;
	/**
	 * Separator placed after the tag in log lines; UpdateCache rebuilds it from [android]
	 * logcat_pid on every call.
	 */
	public static String          logcat_pid = ": ";
	public static int         logcat_file_delay = 0;
	public static int         log_fps = 0;


	
	public static final int    def_mediascanning_timeout  = 20000; //msec
	public static final int    def_startengine_timeout  = 120000; //msec
	public static int    		background_shutdown_distance  = 100;
	public static int    background_shutdown_timeout  = 600000; //msec
	public static int    memorywatcher_timeout_foreground  = 30000; //msec
	public static long    memorywatcher_timeout_background  = -1; //msec
	
	public static int       def_paint_data_unavailable_timeout = 10;
	public static int       update_denied_timeout_foreground = 5000;//msec
	
	public static final int    def_cache_size =
		20000000;
	
	public static final int    CANVAS_MATRIX_HACK_NONE = 0;
	public static final int    CANVAS_MATRIX_HACK_NULL = 1;
	public static final int    CANVAS_MATRIX_HACK_IDENTITY = 2;
	public static final int    CANVAS_MATRIX_HACK_INVERT = 3;
	public static final int    CANVAS_MATRIX_HACK_INVERT_NEGOFFSET = 4;
	public static final int    CANVAS_MATRIX_HACK_INVERT_ZEROOFFSET = 5;
	/**
	 * Holds one of the CANVAS_MATRIX_HACK_* values; UpdateCache maps the names none, null,
	 * identity, invert, invert-negoffset and invert-zerooffset onto them.
	 */
	public static int    canvas_matrix_hack = CANVAS_MATRIX_HACK_NONE;
	public static final int    MOUSE_MATRIX_HACK_NONE = 0;
	/**
	 * Shares the value 3 with CANVAS_MATRIX_HACK_INVERT.
	 */
	public static final int    MOUSE_MATRIX_HACK_INVERT = 3;
	public static int    mouse_matrix_hack = MOUSE_MATRIX_HACK_INVERT;
	/**
	 * The forward reference is qualified and names a compile-time constant, so it is inlined as 2
	 * instead of being read before it is initialized.
	 */
	public static final int    def_android_muting_device = Config.ANDROID_MUTING_DEVICE_AUDIOFOCUS;
	public static final int    ANDROID_MUTING_DEVICE_EMPTY = 0;
	public static final int    ANDROID_MUTING_DEVICE_ANDROID = 1;
	public static final int    ANDROID_MUTING_DEVICE_AUDIOFOCUS = 2;
	
	public static final int       audio_mode = 0;
	// audio stream used for voices/bip
	public static int       navigation_audio_stream = AudioManager.STREAM_MUSIC;
	public static final boolean     def_disable_volume_changed_action = false;
	public static final int def_bt_route = 16;
	public static final boolean       def_setup_audio_path = false;
	public static final boolean    def_has_physical_home_button = true;
	public static final boolean     def_sensors_on = false;
	public static final boolean   def_bt_sco_on = false;
	public static final boolean   def_speakerphone_on = false;
	public static final int       def_SOUND_TIMEOUT = 1500;
	
	public static final boolean   def_bipbip_during_call = true;
	public static final int       def_bipbip_timeout = 1400;
	
	public static final boolean     def_register_functors = true;
	
	public static final boolean     def_interface_vfont_enabled = false;

	public static boolean     def_callSystemExit = false;
	public static final String      def_factory_reset = null;
	public static String      def_customMissingContentMessage = "";
	public static final boolean	  def_oldViewContactMethod = false;
	
	public static final boolean	  def_use_last_known_position = false;
	public static final String      def_location_log_filename = "LocationManager";
	public static final boolean     def_location_log_repeat = true;
	public static boolean		def_notify_network_status=true;

	public static boolean     check_for_dead_links = false;
	public static boolean     def_wait_for_closing_igo = false;
	public static boolean     def_recheck_igo_folder_after_restart = false;
	public static boolean     def_no_zip_if_city_available = false;

	public static int    dragprocesstime = 20;

	public static int    gps_lost_timeout  = 30000; //msec
	public static int   network_jelre_fanyalodunk_timeout = 0;

	/**if external sdcard available content will not be moved to internal*/
	public static boolean   lock_to_external_sd = false;

	public static boolean     location_gps = true;
	public static boolean     location_net = true;
	public static boolean     location_nmea = false;
	public static boolean     accuracy_workaround = false;
	public static boolean     location_log = false;
	/**
	 * NaN means that no coordinate was configured; useDefaultLocation tests for it with
	 * Double.isNaN.
	 */
	public static double      default_latitude = Double.NaN;
	public static double      default_longitude = Double.NaN;
	/**
	 * True only when the gps, net and nmea sources are all off and both coordinates hold real
	 * numbers. Because UpdateCache forces location_nmea on when accuracy_workaround is set, that
	 * workaround alone makes this false.
	 */
	public static boolean useDefaultLocation(){
		return !location_gps && !location_net && !location_nmea && !Double.isNaN(default_latitude) && !Double.isNaN(default_longitude) ;
	}
	public static boolean enableInsertContactWithNewApi = false;

	/**
	 * Shared store that every loadConfig call adds to. It is created on the first parsed key line
	 * and nothing here clears it, so a later reload calls add again for keys that were already
	 * loaded.
	 */
	private static LayeredConfig mLayeredConfig = null ;

	/**
	 * Throws IOException "Missing <name>" when the file is absent, which in reload stops the
	 * remaining loads. The reader is closed in finally even if parsing throws.
	 */
	static private void loadConfig( final String name,final int priority )throws java.io.IOException {
		final File cfg = new File( name );
		if ( !cfg.exists() )
			throw new java.io.IOException( "Missing " + name );

		BufferedReader rdr = null;
		try {
			rdr = new BufferedReader(new FileReader(cfg),10000);
			loadConfig( name,rdr,priority );
		} finally {
			if( rdr != null )
				rdr.close();
		}
	}

	/**
	 * Parses INI text until readLine returns null. Each key=value line is stored under the current
	 * section together with the priority and the source name. The reader belongs to the caller and
	 * is not closed here.
	 */
	static private void loadConfig( final String name, BufferedReader rdr,final int priority) throws IOException {
		String curSection = "";
		// Counts every line read, including skipped ones, so a logged number points at the real
		// line in the file.
		int lineno = 0;
		for(;;) {
			final String s = rdr.readLine();
			if( s == null )
				return;

			String sLine = s.trim();
			++lineno;
			if ( sLine.matches( "^\\s*$" ) )// skip empty lines
				continue;

			// Only a leading ';' starts a comment; a line beginning with '#' that contains '=' is
			// stored as a key.
			if ( sLine.matches( "^\\s*;.*" ) )// skip comments
				continue;

			// Example: "[ GPS ] ; x" is replaced by its first group, "GPS", which becomes section
			// "gps". For "[abc" with no closing bracket, replaceFirst finds no match and returns
			// the whole line, so the section becomes "[abc".
			if ( sLine.matches( "^\\[.*" ) ) {
				curSection = sLine.replaceFirst( ".*\\[\\s*(.*?)\\s*\\].*",
						"$1" ).toLowerCase();
				continue;
			}

			// The key group is lazy, so "a=b=c" gives key "a" and value "b=c". For Logcat_Tag =
			// "my app" the key is "logcat_tag" and the value is my app, with the quotes dropped. A
			// value that holds an inner quote, such as a="b"c", cannot match and is logged as a
			// bad line.
			if ( sLine.matches( "^\\s*(.*?)\\s*=\\s*(\"?)([^\"]*)(\"?)\\s*" ) ) {
				String key = sLine.replaceFirst(
						"^\\s*(.*?)\\s*=\\s*(\"?)([^\"]*)(\"?)\\s*", "$1" )
						.toLowerCase();
				String value = sLine.replaceFirst(
						"^\\s*(.*?)\\s*=\\s*(\"?)([^\"]*)(\"?)\\s*", "$3" );

				// Created lazily, so the getters and UpdateCache find it only after some key line
				// has been parsed.
				if ( mLayeredConfig == null )
					mLayeredConfig = new LayeredConfig();

				mLayeredConfig.add( priority, curSection, key, value,name );
			} else
				Application.D2(logname, "bad line:" + name + ":" + lineno
						+ ":" + sLine);
		}
	}

	/**
	 * Copies configured values into the static fields. Most lookups pass the field's current value
	 * as the default, so a missing key keeps what the declaration or an earlier call set. The
	 * whole body is skipped while no key has been loaded.
	 */
	static private void UpdateCache() {
		if (mLayeredConfig != null) {
			//keep saved value as default
			location_gps = getBool( "gps",	"location_gps",	location_gps );
			location_net = getBool( "gps",	"location_net",	location_net );
			location_log = getBool( "gps",	"location_log",	location_log );
			default_latitude = getDouble("gps",	"default_latitude", default_latitude);
			default_longitude = getDouble("gps",	"default_longitude", default_longitude);
			location_nmea = getBool( "gps", "location_nmea", location_nmea );
			accuracy_workaround = getBool( "gps", "accuracy_workaround", accuracy_workaround );
			// Runs after location_nmea has been read, so the configuration cannot keep NMEA off
			// while the workaround is on.
			if(accuracy_workaround){
				location_nmea = true;
				Application.D3(logname, "Android accuracy_workaround enabled");
			}
			else {
				Application.D3(logname, "Android accuracy_workaround disabled");
			}
			// Logged on every call so that the value in effect appears in the log.
			network_jelre_fanyalodunk_timeout = getInt( "gps",	"network_jelre_fanyalodunk_timeout", network_jelre_fanyalodunk_timeout );
			Application.D3(logname,String.format( "network_jelre_fanyalodunk_timeout = %d",network_jelre_fanyalodunk_timeout));
			check_gps_timestamp = getBool( "gps",	"check_gps_timestamp",	check_gps_timestamp );
			log_fps = getInt( "debug", "log_fps", log_fps );
			logcat_file = getString( "android", "logcat_file", logcat_file );
			logcat_tag = getString( "android", "logcat_tag", logcat_tag );

			lock_to_external_sd = getBool( "android",	"lock_to_external_sd",	lock_to_external_sd );

			logcat_level = getInt( "android",	"logcat_level",	logcat_level );
			logcat_oslevel = getInt( "android",	"logcat_oslevel",	logcat_oslevel );
			logcat_date = getBool( "android",	"logcat_date", logcat_date );
			logcat_thread = getBool( "android",	"logcat_thread", logcat_thread );
			// Unlike its neighbours this one does not default to its current value: if logcat_pid
			// is absent or false it becomes ": ", and if true it becomes " (<pid>): " built from
			// the current process id.
			logcat_pid = getBool( "android","logcat_pid",false) ? " ("+android.os.Process.myPid()+"): " : ": ";
			logcat_file_delay = getInt( "android",	"logcat_file_delay",	logcat_file_delay );
			
			memorywatcher_timeout_foreground = 
				getInt( "android",	"memorywatcher_timeout_foreground", memorywatcher_timeout_foreground );
			memorywatcher_timeout_background = 
				getLong( "android",	"memorywatcher_timeout_background", memorywatcher_timeout_background );

			background_shutdown_timeout  = getInt( "android",	"background_shutdown_timeout", background_shutdown_timeout );
			background_shutdown_distance  = getInt( "android",	"background_shutdown_distance", background_shutdown_distance );

			// The default is the current number as text, for example "0". No branch matches
			// digits, so an absent key or an unknown name leaves canvas_matrix_hack unchanged.
			final String canvas_hack = getString( "android",	"canvas_matrix_hack", "" + canvas_matrix_hack );
			if( canvas_hack.equalsIgnoreCase( "none" ) )
				canvas_matrix_hack = CANVAS_MATRIX_HACK_NONE;
			else if( canvas_hack.equalsIgnoreCase( "null" ) )
				canvas_matrix_hack = CANVAS_MATRIX_HACK_NULL;
			else if( canvas_hack.equalsIgnoreCase( "identity" ) )
				canvas_matrix_hack = CANVAS_MATRIX_HACK_IDENTITY;
			else if( canvas_hack.equalsIgnoreCase( "invert" ) )
				canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT;
			else if( canvas_hack.equalsIgnoreCase( "invert-negoffset" ) )
				canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT_NEGOFFSET;
			else if( canvas_hack.equalsIgnoreCase( "invert-zerooffset" ) )
				canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT_ZEROOFFSET;
			// Only none and invert are recognized; any other text, including the numeric default,
			// keeps the current value.
			final String mouse_hack = getString( "android",	"mouse_matrix_hack",  "" + mouse_matrix_hack );
			if( mouse_hack.equalsIgnoreCase( "none" ) )
				mouse_matrix_hack = MOUSE_MATRIX_HACK_NONE;
			else if( mouse_hack.equalsIgnoreCase( "invert" ) )
				mouse_matrix_hack = MOUSE_MATRIX_HACK_INVERT;
			navigation_audio_stream  = getInt( "android",	"navigation_audio_stream", navigation_audio_stream );
			dragprocesstime  = getInt( "android",	"dragprocesstime", dragprocesstime );
			upside_down_bug = getBool( "android","upside_down_bug", upside_down_bug);
			// When [android] fourway_orientable_device is absent, the default is true only if
			// [device] type equals moz, ignoring case.
			fourway_orientable_device = getBool( "android","fourway_orientable_device"
					,getString("device","type","").equalsIgnoreCase("moz"));
			orientationchange_timeout  = getInt( "android", "orientationchange_timeout", orientationchange_timeout );
			fullscreen = getBool("android", "fullscreen", fullscreen);
			
			update_denied_timeout_foreground  = getInt( "android",	"update_denied_timeout_foreground", update_denied_timeout_foreground );

			getdeviceid_gemini = getBool("android", "getdeviceid_gemini", getdeviceid_gemini);
			check_for_dead_links = getBool("android", "check_for_dead_links", check_for_dead_links);
			create_sdcard_dir = getBool("android", "create_sdcard_dir", create_sdcard_dir);
			check_folders_after_rebuild = getBool("android", "check_folders_after_rebuild", check_folders_after_rebuild);

			play_main_exp_version = getInt("android", "play_main_exp_version", play_main_exp_version);
            play_patch_exp_version = getInt("android", "play_patch_exp_version", play_patch_exp_version);

			// Ignores the current value and holds only for values of 2 or more: 1 gives false, 2
			// gives true, and a missing key reads as 0 and gives false.
			start_service_foreground = 1 < getInt ("android", "show_background_notification", 0);

			disable_restart_after_phone_call = getBool( "android", "disable_restart_after_phone_call", disable_restart_after_phone_call );

			// [folders]
			dataFolderName = getString("folders", "data_folder_name", dataFolderName);

			// detectRootPaths later checks that both of these name directories and searches again
			// if either does not.
			sdcardRoot = getString("folders", "sdcardpath", sdcardRoot);
			sdcardDir = getString("folders", "linked_root", sdcardDir);

			ux_plugin_folder = getString("folders", "ux_folder", ux_plugin_folder);
			content_folder = getString("folders", "content", content_folder);

			// The empty default means no folder is created unless [folders] mkdirs is set.
			String mkdirs = getString("folders", "mkdirs", "" ) ;

			// Resets to "" whenever the key is absent, instead of keeping an earlier value.
			nonNaviRoot = getString("folders", "non_navi_card_path", "" );

			// create the configured folder
			if ( mkdirs.length()  > 0 ) {
				// A path that exists but is not a directory is only logged; a failed mkdirs is not
				// reported.
				File dstFld = new File( mkdirs );
				if ( !dstFld.isDirectory() ) {
					if ( dstFld.exists() ) {
						Application.D2(logname, "non-directory:mkdirs=" + mkdirs);
					} else if ( dstFld.mkdirs() )
						Application.D3(logname, "Directory created: " + mkdirs);
				}
			}
		}
	}

	/**
	 * Stays null until the first UpdateCache that runs with a loaded configuration.
	 */
	public static String nonNaviRoot;
	static private boolean generateChecksum( final File rc, final File cks ) {
		if ( !rc.exists() )
			return false;

		final long fileSize = rc.length();

		if ( cks.exists() ) {
			if ( !cks.canWrite() ) {
				Application.D2(logname, "cks is read only");
				return false;
			}

			if ( cks.isDirectory() ) {
				Application.D2(logname, "cks is directory");
				return false;
			}

			if ( !cks.delete() )// try to delete
			{
				Application.D2(logname, "cks can not be deleted");
				return false;
			}
		}
		try {
			final FileOutputStream fs = new FileOutputStream( cks );
			fs.write( new byte[] { (byte) fileSize, (byte) (fileSize >>> 8),
					(byte) (fileSize >>> 16), (byte) (fileSize >>> 24) } );
			fs.write( new byte[] { '\r', '\0', '\n', '\0' } );
			fs.close();

		} catch (Exception e) {
			Application.D2(logname, "cks can not be written");
			return false;
		}
		return true;
	}

	static private boolean detectRootPathsProcedure(String folderLst,
			String folderName) {
		if ((sdcardDir != null) && try_sdcardDir(sdcardDir, folderName)) {
			Application.D3(logname, "detectRootPaths: found specified dir");
		} else if ((folderLst != null)
				&& try_sdcard_dirlist(folderLst.split("\\s+"), folderName)) {
			Application.D3(logname, "detectRootPaths: found on linked_root_list");
		} else if (try_sdcard_dirlist(getMountedDirs(".*/sd.*", null,
				false), folderName)) {
			Application.D3(logname, "detectRootPaths: found mounted /sd*");
		} else if (try_sdcard_dirlist(getMountedDirs(null, null, false),
				folderName)) {
			Application.D3(logname, "detectRootPaths: found in /proc/mounts");
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Searches only when either path is null or is not a directory. It looks first for
	 * dataFolderName and then for the literal "iGO"; if both fail, both paths become null.
	 * getString throws if no configuration was loaded, and that exception is caught and logged
	 * here.
	 */
	static private void detectRootPaths() {
		try {
			if ( (sdcardRoot == null) || !StreamUtility.isDirectory( sdcardRoot ) ||
				(sdcardDir == null) || !StreamUtility.isDirectory( sdcardDir ) ) {
				Application.D4(logname, "detectRootPaths: searching better than: " +
					"sdcardRoot= " + sdcardRoot + " sdcardDir= " + sdcardDir);
	
				String folderLst = getString( "folders", "linked_root_list",
					def_linked_root_list );
	
				if (!(detectRootPathsProcedure(folderLst, dataFolderName))) {
					if (!(detectRootPathsProcedure(folderLst, "iGO"))) {
						Application.D2(logname, "detectRootPaths: Content dir "
							+ "not found");
						sdcardRoot = sdcardDir = null;
					}
				}
			} else {
				Application.D3(logname, "detectRootPaths: first guess matches");
			}
		} catch (Exception e) {
			Application.D1(logname, "detectRootPaths", e);
		} finally {
			Application.D3(logname, "sdcardRoot= " + sdcardRoot +
				" sdcardDir= " + sdcardDir);
		}
	}

	/**
	 * Looks for dir/pk and, if that is absent, for pk inside each subdirectory of dir. Example:
	 * dir "/mnt/sdcard" and pk "iGO" tries /mnt/sdcard/iGO, then /mnt/sdcard/<each subdir>/iGO. On
	 * success sdcardRoot becomes the found folder's parent and sdcardDir the folder itself, both
	 * with a trailing slash.
	 */
	static private boolean try_sdcardDir(String dir, String pk) {
		Application.D3(logname, "trying " + dir + "/" + pk);
		File f = new File(dir + "/" + pk);
		if (!f.exists()) {
			// Try subdirs if folder doesn't exist at the first place
			final File[] ary = f.getParentFile().listFiles();
			// listFiles returns null when the parent is not a readable directory, and then no
			// subfolder is tried.
			if (null != ary) {
				for (final File dirName : ary) {
					Application.D3(logname, "trying " + dirName + "/" + pk);
					if (dirName.isDirectory()) {
						f = new File(dirName, pk);
						if (f.exists() && f.isDirectory())
							break;
					}
				}
			}
		}
		if (f.exists()) {
			sdcardRoot = f.getParentFile().getAbsolutePath() + "/";
			sdcardDir = f.getAbsolutePath() + "/";
			return true;
		}
		return false;
	}

	/**
	 * Returns true at the first entry for which try_sdcardDir succeeds, so the order of the list
	 * decides which folder is used; an empty array gives false.
	 */
	static private boolean try_sdcard_dirlist(String[] dirlist, String pk) {

		for (String dir : dirlist) {
			if (try_sdcardDir(dir, pk)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the second whitespace-separated field of each /proc/mounts line as the mount point and
	 * keeps only those that are existing directories. A non-null regexp must match the whole path,
	 * because String.matches is used. A read failure is logged and yields whatever was collected,
	 * normally an empty array. Both callers here pass a null postfix and create=false.
	 */
	static private String[] getMountedDirs(String regexp, String postfix,
			boolean create) {
		ArrayList<String> ret = new ArrayList<String>();
		String procNode = "/proc/mounts";
		try {
			String mounts = StreamUtility.readFile(procNode);
			String[] lines = mounts.split("(?s)\\n");

			for (String line : lines) {
				String[] entries = line.split("\\s+");
				if (entries.length <= 1) // strange line
				{
					continue;
				}
				if (regexp != null) {
					if (!entries[1].matches(regexp)) {
						continue;
					}
				}
				File dir = new File(entries[1]);
				if (!dir.isDirectory())
					continue;
				if (postfix != null) {
					dir = new File(dir, postfix);
				}
				ret.add(dir.getAbsolutePath());
				if (create && dir.mkdirs())
					Application.D3(logname, "detectRootPaths: created " +
						sdcardDir);
			}
		} catch (IOException e) {
			Application.D2(logname, "detectRootPaths:", e);
		}
		return ret.toArray(new String[ret.size()]);
	}

	public static final boolean     useCustomLicensingPolicy = false;

	/** Return full path, based on serverStartDir */
	public static String translatePath( String path ) {
		if ( !path.startsWith("/") )
			path = serverStartDir + path;
		return path;
	}

	static private final String aliases_ini = "!aliases.ini";

	/**
	 * With usePackage the config_zip asset is first unsplit to serverFolder/config.zip; otherwise
	 * sdcardDir/config.zip is used. The entry config/devices/!aliases.ini is read fully into
	 * memory and returned as a reader in the detected encoding. The result is null when the zip or
	 * the entry is missing, or when anything fails.
	 */
	private static BufferedReader getAliasesIni( final boolean usePackage ) {
		String fileName = (usePackage ? serverFolder : sdcardDir) + "config.zip";
		if ( usePackage ) {
			try {
				StreamUtility.unsplitAsset(Application.anApplication.getResources(),"config_zip",fileName);
			}
			catch( IOException e ) {
				return null;
			}
		}
		if ( !(new File( fileName )).exists() )
			return null;

		ZipFile zipFile = null;
		InputStream inputStream = null;
		IOException error = null;

		try {
			zipFile = new ZipFile( fileName );
		} catch( Exception e ) {
			Application.D1( logname, "failed to load config.zip: ", e );
			return null;
		}

		try {
			ZipEntry zipEntry = zipFile.getEntry( "config/devices/" + aliases_ini );
			if( zipEntry != null ) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];

				inputStream = zipFile.getInputStream( zipEntry );
				BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream );

				// The copy loop below reads from the same BufferedInputStream that the detector
				// was given.
				String enc = EncodingDetector.detect(bufferedInputStream);

				Application.D3(logname, "getAliasesIni(): "+aliases_ini+" detected encoding:"+enc);

				int rsz;
				while( (rsz = bufferedInputStream.read( buf )) != -1 ) {
					outputStream.write(buf,0,rsz);
				}

				// Buffered into a byte array because the zip and its stream are closed in finally,
				// before the caller reads the returned reader.
				byte[] res = outputStream.toByteArray();

				return new BufferedReader(
					new InputStreamReader(
						new ByteArrayInputStream(res),
						enc
					)
				);
			}
			else
				Application.D3( logname, "getAliasesIni(): "+aliases_ini+" not found" );

		} catch( Exception e ) {
			error = new IOException(e.getLocalizedMessage());
		}
		finally {
			try {
				if( inputStream != null )
					inputStream.close();
				if( zipFile != null )
					zipFile.close();
			} catch ( IOException e ) {
				// Keeps the first failure, so an error from closing does not hide an earlier read
				// error.
				if (error == null)
					error = e;
			}
		}
		if( error != null )
			Application.D1(logname, "getAliasesIni(): ", error);

		return null;
	}

	/**
	 * Loads the aliases at priority 1090 under a source label that names the apk or the sdcard
	 * zip. getDeviceConfig later looks them up as [aliases] keys. IOExceptions from parsing are
	 * dropped.
	 */
	private static void loadAliasesIni( final boolean usePackage ) {
		BufferedReader rdr = null;
		try {
			rdr = getAliasesIni( usePackage );
			if( rdr != null )
				loadConfig( (usePackage ? "iGO.apk#" : sdcardDir + "config.zip#") + aliases_ini,rdr,1090 );
		} catch( IOException e ) {
			// unreadable aliases are ignored
		}
		finally {
			if( rdr != null )
				try {
					rdr.close();
				} catch( IOException e ) {
					Application.D1(logname, "", e);
				}
		}
	}

	/**
	 * Returns the zip entry config/devices/<device>.ini, or null. An empty name is never looked
	 * up, and the name is used with its case unchanged.
	 */
	static private ZipEntry checkDeviceIni( final ZipFile zipFile,String device ) {
		ZipEntry zipEntry = null;

		Application.D3( logname, "trying to use device config by "+device+".ini" );

		if( device.length() > 0 ) {
			zipEntry = zipFile.getEntry( "config/devices/" + device + ".ini" );
			if( zipEntry != null ) {
				Application.D3( logname, "using device config by : " + device );
			}
		}

		return zipEntry;
	}

	/**
	 * Picks one device ini from config.zip in this order: [device] type (default Build.DEVICE);
	 * the [aliases] entry for the lowercased Build.DEVICE; then, if [device]
	 * devtype_fallback_to_model is true, [device] type with Build.MODEL as the default and the
	 * model's alias; and finally default_android. Example: Build.DEVICE "Foo", no type key, no
	 * Foo.ini, and aliases mapping foo=bar, so config/devices/bar.ini is used.
	 */
	private static BufferedReader getDeviceConfig( final boolean usePackage ) {
		String fileName = (usePackage ? serverFolder : sdcardDir) + "config.zip";
		if ( usePackage ) {
			try {
				StreamUtility.unsplitAsset(Application.anApplication.getResources(),"config_zip",fileName);
			}
			catch( IOException e ) {
				return null;
			}
		}
		if ( !(new File( fileName )).exists() )
			return null;

		ZipFile zipFile = null;
		InputStream inputStream = null;
		IOException error = null;

		try {
			zipFile = new ZipFile( fileName );
		} catch( Exception e ) {
			Application.D1( logname, "failed to load config.zip: ", e );
			return null;
		}

		try {
			ZipEntry zipEntry = checkDeviceIni(zipFile,getString("device","type",Build.DEVICE));

			if ( zipEntry == null ) {
				loadAliasesIni( usePackage );
				// loadConfig stores keys in lower case, so the device name is lowercased for this
				// lookup.
				String alias = getString( "aliases", Build.DEVICE.toLowerCase(), "" );
				Application.D3( logname, "aliases loaded, Build.DEVICE:" + Build.DEVICE + " device:" + alias );
				if( alias.length() > 0 )
					zipEntry = checkDeviceIni( zipFile,alias );
			}

			if ( zipEntry == null && getBool( "device","devtype_fallback_to_model",false ) ) {
				zipEntry = checkDeviceIni(zipFile,getString("device","type",Build.MODEL));
				Application.D3(logname,"devtype_fallback_to_model enabled, Build.MODEL:" + Build.MODEL);
				if ( zipEntry == null ) {
					String alias = getString("aliases", Build.MODEL.toLowerCase(), "");
					if ( alias.length() > 0 )
						zipEntry = checkDeviceIni( zipFile,alias );
				}
			}

			if ( zipEntry == null ) {
				zipEntry = checkDeviceIni( zipFile,"default_android" );
			}

			if( zipEntry != null ) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];

				inputStream = zipFile.getInputStream( zipEntry );
				BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream );

				String enc = EncodingDetector.detect(bufferedInputStream);

				Application.D3(logname, "getDeviceConfig(): device ini detected encoding:"+enc);

				int rsz;
				while( (rsz = bufferedInputStream.read( buf )) != -1 )
					outputStream.write(buf,0,rsz);

				byte[] res = outputStream.toByteArray();

				return new BufferedReader(
					new InputStreamReader(
						new ByteArrayInputStream(res),
						enc
					)
				);
			}
			else
				Application.D3( logname, "getDeviceConfig(): device config not found");

		} catch( Exception e ) {
			error = new IOException(e.getLocalizedMessage());
		}
		finally {
			try {
				if( inputStream != null )
					inputStream.close();
				if( zipFile != null )
					zipFile.close();
			} catch ( IOException e ) {
				if (error == null)
					error = e;
			}
		}
		if( error != null )
			Application.D1(logname, "getDeviceConfig(): ", error);

		return null;
	}

	/**
	 * Reload reasons; only RELOAD_AT_INIT changes what reload does, and the others just name the
	 * log line.
	 */
	static public final int    RELOAD_AT_INIT = 0;
	static public final int    RELOAD_AT_REINIT = 1;
	static public final int    RELOAD_AT_BOOT_RECEIVE = 2;
	static public final int    RELOAD_BEFORE_SD_READY = 3;
	static public final int    RELOAD_ON_MEDIA_CHANGE = 4;
	static public final int    RELOAD_AFTER_REBUILD_DATA = 5;

	static public final int    RELOAD_BEFORE_MEDIA_SCANNING = 6;
	static public final int    RELOAD_AFTER_MEDIA_SCANNING = 7;

	/**
	 * Synchronized on the class so that concurrent reloads do not interleave their adds and field
	 * updates. At init it loads the packaged sys at priority 10 and the packaged device ini at
	 * 1090 before the first UpdateCache. Every reason then detects root paths, may load the sdcard
	 * device ini, the serverFolder sys.txt and the sdcard sys.txt, and runs UpdateCache again. Any
	 * IOException, such as "Missing" for an absent sys.txt, silently skips the remaining loads.
	 */
	public static synchronized void reload( int reason ) {
		String s = null;
		switch( reason ) {
		case RELOAD_AT_INIT:
			s = "AT_INIT";
			break;
		case RELOAD_AT_REINIT:
			s = "AT_REINIT";
			break;
		case RELOAD_AT_BOOT_RECEIVE:
			s = "AT_BOOT_RECEIVE";
			break;
		case RELOAD_BEFORE_SD_READY:
			s = "BEFORE_SD_READY";
			break;
		case RELOAD_ON_MEDIA_CHANGE:
			s = "ON_MEDIA_CHANGE";
			break;
		case RELOAD_AFTER_REBUILD_DATA:
			s = "AFTER_REBUILD_DATA";
			break;
		case RELOAD_BEFORE_MEDIA_SCANNING:
			s = "BEFORE_MEDIA_SCANNING";
			break;
		case RELOAD_AFTER_MEDIA_SCANNING:
			s = "AFTER_MEDIA_SCANNING";
			break;
		default:
			s = "DON'T KNOW WHY";
			break;
		}
		Application.D3( logname, "reloading configs " + s );

		BufferedReader rdrSysTxt = null;
		BufferedReader rdrDevConf = null;
		try {
			if( reason == RELOAD_AT_INIT ) {// resources
				// InputStreamReader is given no charset here, so the packaged sys text is decoded
				// with the platform default.
				rdrSysTxt = new BufferedReader(
					new InputStreamReader(
						Application.anApplication.getResources().openRawResource(R.raw.sys)
					)
				,10000);
				loadConfig( "iGO.apk#" + sysTxtName,rdrSysTxt,10 );
				rdrDevConf = getDeviceConfig( true );
				if( rdrDevConf != null )
					loadConfig( "iGO.apk#device.ini",rdrDevConf,1090 );
			}

			// Runs before detection so that the [folders] keys and create_sdcard_dir from the
			// packaged configs take effect.
			UpdateCache();

			if( reason == RELOAD_AT_INIT && create_sdcard_dir ) {
				if ( sdcardDir != null ) {
					File sdFile = new File( sdcardDir );
					if ( !sdFile.exists() ) {
						Application.D3( logname, "creating sdcardDir: " + sdcardDir );
						if ( !sdFile.mkdirs() ) {
							Application.D3(logname, "failed to create sdcardDir: " + sdcardDir);
						}
					}
				}
			}
			detectRootPaths();

			// rdrDevConf is null for every reason except init, and also at init when no packaged
			// device ini was found, so this step is tried on each such reload.
			if ( sd_config_allowed && ( rdrDevConf == null ) ) {
				rdrDevConf = getDeviceConfig( false );
				if( rdrDevConf != null )
					loadConfig( sdcardDir + "config.zip#device.ini", rdrDevConf, 1090 );
			}

			// If sentinelMatch holds and serverFolder has no sys.txt, loadConfig throws and the
			// sdcard sys.txt below is also skipped.
			if( Application.sentinelMatch(Application.anApplication.getResources()) ) {
				loadConfig( serverFolder + sysTxtName,10 );
			}

			if( load_systxt_from_sd ) {
				loadConfig( sdcardDir + sysTxtName,10 );
			}

		}catch( IOException e ){
			// a missing or unreadable config stops loading the remaining ones
		}
		finally {
			try {
				if( rdrSysTxt != null )
					rdrSysTxt.close();
			} catch( IOException e ) {
				Application.D1(logname, "", e);
			}
			try {
				if( rdrDevConf != null )
					rdrDevConf.close();
			} catch( IOException e ) {
				Application.D1(logname, "", e);
			}
		}
		// Applies the keys loaded after the first pass; it runs even when a load failed, and does
		// nothing while no key has been loaded.
		UpdateCache();
	}

	/**
	 * Reads egl.cfg lines of the form "<display> <type> <name>" and uses only those with display
	 * egl_display_index and type 1. For each such name it returns the first existing path from
	 * egl_variants. Example: "0 1 foo" tries /system/lib/egl/libGLES_foo.so, then libEGL_foo.so,
	 * and so on. With no match the result is "libEGL.so"; an unreadable cfg gives
	 * egl_cfg_missing_fallback.
	 */
	public static String find_libEGL() {
		String ret;
		try {
			// Needs exactly three fields, the first two made of digits; any other line is logged
			// as a comment and skipped.
			Pattern pType = Pattern.compile( "^\\s*(\\d+)\\s+(\\d+)\\s+(\\S+)\\s*$" );
			String[] curLines = StreamUtility.readFile( egl_cfg ).split("(?s)\\n");

			for ( String curLine : curLines ) {
				Matcher m = pType.matcher( curLine );
				if ( !m.matches() )
					Application.D5( logname, "find_libEGL: comment line:     "+curLine );
				else {
					int orderNo = Integer.parseInt( m.group( 1 ) );
					int libType = Integer.parseInt( m.group( 2 ) );
					String implName = m.group( 3 );

					if ( (orderNo != egl_display_index) || (libType != 1) ) {
						Application.D5( logname, "find_libEGL: non-matching line: " + curLine );
						continue;
					}

					for ( String libPattern : egl_variants ) {
						ret = String.format(libPattern,implName );
						File f = new File( ret );
						ret = f.getAbsolutePath();
						if ( f.exists() ) {
							Application.D5( logname, "find_libEGL: using line:        "+curLine );
							Application.D4( logname, "find_libEGL: using lib: " + ret );
							return ret;
						}
						Application.D5( logname, "find_libEGL: not found: " + ret );
					}
				}
			}
			ret = "libEGL.so";
		} catch (IOException e) {
			ret = egl_implementation_hardware ? egl_cfg_missing_fallback : "libEGL.so";
			Application.D2(logname, "find_libEGL:egl.cfg not found", e);
		}
		Application.D2(logname, "find_libEGL: better then nothing: " + ret);
		return ret;
	}
	/**
	 * Order matters, because find_libEGL returns the first variant that exists.
	 */
	private final static String[] egl_variants = { "/system/lib/egl/libGLES_%s.so",
		"/system/lib/egl/libEGL_%s.so","/system/lib/egl/libGLES_v1_CM_%s.so",
		"/system/lib/egl/libGLES_v2_%s.so"
	};

	/**
	 * These getters delegate to mLayeredConfig and throw NullPointerException until loadConfig has
	 * parsed at least one key line and created it.
	 */
	static public boolean getBool( String group,String key,boolean def ) {
		return( mLayeredConfig.getBool( group,key,def ) );
	}

	static public int getInt( String group,String key,int def ) {
		return( mLayeredConfig.getInt( group,key,def ) );
	}

	static public String getString( String group,String key,String def ) {
		return( mLayeredConfig.getString( group,key,def ) );
	}

	static public long getLong( String group,String key,long def ) {
		return( mLayeredConfig.getLong( group,key,def ) );
	}

	static public double getDouble( String group,String key,double def ) {
		return( mLayeredConfig.getDouble(group,key,def ) );
	}

	static public final boolean    debug = !"".equals("") || "".equals("DEBUG");
	static public final boolean    gdb = !"".equals("") || "".equals("GDB");

	/**
	 * 5 in debug builds and 3 otherwise, and [android] logcat_level can override it. Its
	 * initializer runs before the static block at the end, so UpdateCache sees it set.
	 */
	public static int         logcat_level = debug ? 5 : 3;

	/**
	 * First folder name detectRootPaths looks for; "iGO" is tried only after it fails.
	 */
	static public String	dataFolderName = packageName;
	// true creates sdcardDir at init if it is missing
	static public boolean	create_sdcard_dir = false;

	static public boolean	check_folders_after_rebuild = true;

	/**
	 * Default for [folders] linked_root_list; a null list skips that step of
	 * detectRootPathsProcedure.
	 */
	static public final String    def_linked_root_list = null; // space-separated list

	/**
	 * Display number that an egl.cfg line must carry to be used.
	 */
	static private final int egl_display_index = 0;

	static public boolean fullscreen = false;
	static public String ux_plugin_folder = "ux";
	static public String content_folder = null;

	static   private final String egl_cfg = "/system/lib/egl/egl.cfg";
	/**
	 * Selects egl_cfg_missing_fallback instead of "libEGL.so" when egl.cfg cannot be read.
	 */
	static   private final boolean egl_implementation_hardware = true;
	static   private final String egl_cfg_missing_fallback = "/system/lib/egl/libGLES_android.so";

	/**
	 * Both defaults end with '/', which the concatenations sdcardDir + "config.zip" and sdcardDir
	 * + sysTxtName depend on.
	 */
	public static String sdcardRoot = Environment.getExternalStorageDirectory() + "/Android/data/" + packageName
			+ "/";
	public static String sdcardDir = sdcardRoot + "files/";

	// runs after all fields above are initialized
	static {
		// reload catches only IOException, so a runtime exception from it would fail class
		// initialization and surface as ExceptionInInitializerError on first use of Config.
		reload(RELOAD_AT_INIT);
	}
}

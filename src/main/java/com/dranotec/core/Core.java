/*
 * Holds the engine's global state in static fields and drives its lifecycle. init reads
 * command-line flags, detects the OS and Java version, builds the libgdx camera, sprite batch and
 * shape renderer, and starts the other modules. It then loads and upgrades the settings, which can
 * trigger an update check against the server. Each frame the host calls update and then draw.
 * update clamps and scales the frame time, then ticks input, sound, the main layer, the current
 * scene and collisions, and writes any pending save. draw prepares every layer, draws the current
 * scene and flushes each layer's draw queue. handleEvent turns ERROR events into logs, dialogs and
 * shutdown, and NETWORK events into update checks.
 */
package com.dranotec.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.dranotec.core.host.DefaultHost;
import com.dranotec.core.host.Host;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import javax.swing.JOptionPane;

/**
*
* Main game engine. Holds the global engine state; init() sets up the modules in this order:
* 	<ul>
* 	<li>Event</li>
* 	<li>Assets</li>
* 	<li>Pools</li>
* 	<li>Display</li>
* 	<li>Sound</li>
* 	<li>Input</li>
* 	<li>Collision</li>
* </ul>
*
*/

public class Core {
	/**
	 * Raw list of command-line strings, filled in by the host before init; init replaces null with
	 * an empty list. Flags read here are -upath followed by a directory, and one of -logmajor,
	 * -logminor or -logverbose.
	 */
	public static ArrayList args = null;
	
	/**
	 * Settings whose stored version key is below this value get their missing keys filled with
	 * defaults, and are then stamped with this value.
	 */
	private static float settingsVersion = 2.1f;
	
	/**
	 * Major.minor part of the java.version property, parsed on desktop only; for example
	 * "1.8.0_292" gives 1.8. It falls back to 1.6 elsewhere or when parsing fails.
	 */
	public static double javaVersion = 0;
	/**
	 * If the parsed Java version is below this, init shows an error dialog and returns before any
	 * libgdx object or module is created.
	 */
	private static double requiredJavaVersion = 1.6;
	/**
	 * Must be set before init. DESKTOP enables the Java version check and the error dialogs;
	 * ANDROID makes checkForUpdates return at once.
	 */
	public static Platform platform = Platform.DESKTOP;
	/**
	 * Chosen in init by substring tests on the lower-cased os.name property; stays UNKNOWN when
	 * that property is null.
	 */
	public static OsType osFamily = OsType.UNKNOWN;
	private static String osName = "";
	/**
	 * Init installs a DefaultHost only when nothing was assigned beforehand, so a host set earlier
	 * is kept.
	 */
	public static Host host;
	/**
	 * Written into the update config file as game_id for the updater.
	 */
	public static String gameId = "";
	/**
	 * When true, checkForUpdates returns before contacting the server.
	 */
	public static boolean updateDeferred = false;
	/**
	 * When true, a check still sets updateDetected but skips the updater MD5 step and never
	 * launches the updater.
	 */
	public static boolean deferUpdate = false;
	/**
	 * Reset at the start of each check and set only when the server lists a newer version than the
	 * running one.
	 */
	public static boolean updateDetected = false;
	public static boolean checkUpdates = true;
	private static boolean updateFailed = false;
	/**
	 * Set when the settings still record the running version as the one an update was launched
	 * from. That means the update did not take, and further NETWORK update checks are skipped.
	 */
	public static boolean dirtyUpdate = false;
	/**
	 * Set when the local updater.jar is missing or its MD5 differs from the server's. It stays
	 * set, so later checks skip the MD5 step, and a NETWORK "update" event shows the waiting
	 * dialog.
	 */
	private static boolean updaterRequired = false;
	/**
	 * Taken from -upath with "/" appended, and inserted between Server.baseUrl and each file name
	 * on the server. For example, "-upath beta" fetches baseUrl + "beta/version.txt".
	 */
	private static String extraPath = "";
	/**
	 * When false, settings come only from the copy in the jar, and verifySettings never writes
	 * them back.
	 */
	private static boolean useExternalSettings = true;
	
	/**
	 * Gates the scene, collision and save work in update and everything in draw. engineStart and
	 * resume set it; pause and engineShutdown clear it.
	 */
	private static boolean engineRunning;
	public static boolean locked;
	/**
	 * Counts draw calls made while running. update runs Assets.update whenever this is a multiple
	 * of 6, so roughly every sixth frame.
	 */
	private static int frameCount;
	private static List<Scene> scenes;
	private static Scene currentScene;
	/**
	 * switchScene sets this to the name of the scene being left, not the one being entered.
	 */
	public static String currentSceneName;
	
	/**
	 * Fixed 1920x1080 view. Its combined matrix is given to both the sprite batch and the shape
	 * renderer once, in init.
	 */
	private static OrthographicCamera camera;
	public static SpriteBatch spriteBatch;
	public static ShapeRenderer shapeRenderer;
	/**
	 * This flag and the two below track which renderer is open. beginBatch and beginShape call
	 * endDrawing first, so at most one of them is open at a time.
	 */
	public static boolean batchActive;
	private static boolean shapeActive;
	private static boolean shapeFilled;
	/**
	 * Running sum of the clamped, time-scaled deltas, including the zero delta of a skipped frame.
	 */
	public static float elapsedTime;
	private static float fixedStep;
	/**
	 * Multiplies the already clamped delta; for example, 0.5 halves game time.
	 */
	public static float timeScale = 1;
	/**
	 * Raw frame delta from libgdx, stored before clamping and scaling.
	 */
	public static float deltaTimeLast;
	
	private static boolean initDone;

	/**
	 * Key/value entity whose values are stored as strings; verifySettings parses numbers out of
	 * them.
	 */
	public static Entity2 settings;
	public static Entity2 defaultSettings;
	
	private static Entity2 saveData = null;
	/**
	 * Set by requestSave. update clears it only when Storage.save reports success, so a failed
	 * save is retried on the next frame.
	 */
	private static boolean saveDirty;
	
	/**
	 * Always the layer stored under key 0, because setLayer keeps the two in step.
	 */
	public static CameraGroup mainLayer;
	/**
	 * Maps integer keys to CameraGroup layers. draw prepares and flushes every entry each frame.
	 */
	private static HashMap layers;
	
	/**
	 * Entity manager of the current scene, set by switchScene and used to add and remove the
	 * update dialog.
	 */
	public static EntityManager currentEntities;
	
	/**
	 * Set by requestFrameReset; the next update runs with a zero delta.
	 */
	private static boolean skipFrame;
	private static ArrayList<String> ignoredErrors;
	
	/**
	 * Initializes the engine, loads settings and initializes the other modules.
	 */
	
	public static void init() {
		// The host may not have set args, and the indexOf calls below need a list.
		if (args == null) args = new ArrayList<String>();
		if (args.indexOf("-upath") != -1) {
			try {
				// The token after -upath becomes the path. If -upath is the last argument, get
				// throws, the message is logged, and extraPath stays as it was.
				extraPath = (String)args.get(args.indexOf("-upath") + 1) + "/";
			} catch (Exception e) {
				Log.log(LogLevel.MAJOR, "Missing upath parameter.");
			}
		}
		elapsedTime = 0.0f;
		locked = false;
		
		
		// Everything below catches both Exception and Error. A failure logs the stack trace to the
		// log and to stderr, then returns normally, leaving the later modules uninitialized.
		try {
			// Assignment inside the condition; when os.name is null, osFamily keeps its previous
			// value.
			if ((osName = System.getProperty("os.name")) != null) {
				osName = osName.toLowerCase();
				if (osName.indexOf("win") != -1) {
					osFamily = OsType.WINDOWS;
				} else if (osName.indexOf("mac") != -1) {
					osFamily = OsType.MAC;
				} else if ((osName.indexOf("nix") != -1) || (osName.indexOf("nux") != -1)) {
					osFamily = OsType.LINUX;
				} else {
					osFamily = OsType.UNKNOWN;
				}
			}
			
			if (host == null) {
				host = new DefaultHost();
			}
			
			// Only the first flag present counts, checked in the order major, minor, verbose. The
			// level is chosen before Log.init runs.
			if (args.indexOf("-logmajor") != -1) {
				Log.level = LogLevel.MAJOR;
			} else if (args.indexOf("-logminor") != -1) {
				Log.level = LogLevel.MINOR;
			} else if (args.indexOf("-logverbose") != -1) {
				Log.level = LogLevel.VERBOSE;
			}
			
			Log.init();
			
			Log.log(LogLevel.MAJOR, "Working directory: " + System.getProperty("user.dir"));
			Log.log(LogLevel.MAJOR, "Home directory: " + System.getProperty("user.home"));
			Log.log(LogLevel.MAJOR, "Java version: " +System.getProperty("java.version"));
			Log.log(LogLevel.MAJOR, "Platform: " +platform);
			Log.log(LogLevel.MAJOR, "OS Family: " +osFamily);
			Log.log(LogLevel.MAJOR, "OS Flavor: " +osName);
			
			if (platform == Platform.DESKTOP) {
				try {
					String vs = System.getProperty("java.version");
					int dotCount = 0;
					int endIndex = 0;
					// Stops at the second dot. For "1.8.0_292", the dots sit at positions 1 and 3,
					// so endIndex is 3 and "1.8" is parsed. For "17.0.2" it parses "17.0". A
					// string with fewer than two dots, such as "11", is parsed whole as 11.0.
					for (endIndex = 0; endIndex < vs.length(); endIndex++) {
						if (vs.charAt(endIndex) == '.') {
							++dotCount;
						}
						if (dotCount == 2) {
							break;
						}
					}
					
					// A non-numeric prefix such as "9-ea" throws NumberFormatException, which the
					// catch below turns into the 1.6 fallback.
					javaVersion = Double.parseDouble(vs.substring(0, endIndex));
					if (javaVersion < requiredJavaVersion) {
						Log.log("Java is not up-to-date.");
						JOptionPane.showMessageDialog(null, "Java is not up-to-date. Java " + requiredJavaVersion + " is required to play this game.\nYour version: " + vs + "\nYou can get the latest version of Java from www.java.com.", "Please update Java", JOptionPane.ERROR_MESSAGE);
						// Returns before the libgdx objects and modules exist, so the engine must
						// not be started after this path.
						return;
					}
				} catch (Exception e) {
					Log.log("Exception while getting Java version.");
					javaVersion = 1.6;
				}
			} else {
				javaVersion = 1.6;
			}
			
			if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MAJOR, "Initializing libgdx.");
			camera = new OrthographicCamera(1920f, 1080f);
			spriteBatch = new SpriteBatch();
			spriteBatch.setProjectionMatrix(camera.combined);
			batchActive = false;
			shapeRenderer = new ShapeRenderer();
			shapeRenderer.setProjectionMatrix(camera.combined);
			shapeActive = false;
			shapeFilled = false;
			
			if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MAJOR, "Initializing Bolt.");
			if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MINOR, "Initilizing Event module.");
			Event.initListeners();
			if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MINOR, "Initializing Asset module.");
			// Settings are loaded through Assets, so Event, Assets and Pools have to be
			// initialized before the settings step.
			Assets.init();
			if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MAJOR, "Initializing PoolManager.");
			Pools.init();
			if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MAJOR, "Loading settings.");
	
			Assets settingsAssets = null;
			// The external copy is tried first. When external settings are disabled,
			// settingsAssets stays null and the jar copy is used.
			if (useExternalSettings) {
				settingsAssets = Assets.load("EXTERNAL::settings");
			}
			if (settingsAssets == null || settingsAssets.isEmpty()) {
				if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MINOR, "Problem while loading settings.");
				if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MINOR, "Loading settings from jar.");
				// Fallback to the copy packaged in the jar. If that is empty too, settings is not
				// assigned and verifySettings only logs.
				settingsAssets = Assets.load("dat/settings");
				if (settingsAssets.isEmpty()) {
					if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MAJOR, "Failed to load settings from jar.");
				} else {
					settings = (Entity2)settingsAssets.get(0);
				}
			} else {
				settings = (Entity2)settingsAssets.get(0);
				if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MINOR, "Settings loaded successfully.");
			}
			
			// Runs before the display and sound modules start, so any defaults it adds are already
			// in settings by then.
			verifySettings();
			
			if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MAJOR, "Initializing Display module.");
			
			// The map has to exist before setLayer or getLayer is called. Key 0 also becomes
			// mainLayer.
			layers = new HashMap();
			setLayer(0, new CameraGroup("main_layer", 1920f, 1080f));
			Display.init();
			if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MAJOR, "Initializing Sound module.");
			Sound.init();
			if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MAJOR, "Initializing Input module.");
			InputManager2.initialize();
			if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MAJOR, "Initializing Collision module.");
			CollisionSystem.init();
			if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MAJOR, "Initializing Core.");
			saveDirty = false;
			scenes = new ArrayList<Scene>();
			currentSceneName = "";
			// The engine stays idle in update and draw until engineStart is called.
			engineRunning = false;
			
			frameCount = 0;
			skipFrame = false;
			initDone = false;
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Log.log(LogLevel.MAJOR, "Critical exception while initializing Core:");
			Log.log(LogLevel.MAJOR, sw.toString());
			System.err.println("Critical exception while initializing Core:");
			System.err.println(sw.toString());
		} catch (Error err) {
			StringWriter sw = new StringWriter();
			err.printStackTrace(new PrintWriter(sw));
			Log.log(LogLevel.MAJOR, "Critical error while initializing Core:");
			Log.log(LogLevel.MAJOR, sw.toString());
			System.err.println("Critical error while initializing Core:");
			System.err.println(sw.toString());
		}
	}
	
	/*************************
	 * LAYER HANDLING
	 *************************/
	
	public static void setLayer(int key, CameraGroup layer) {
		// A null layer is ignored. Any existing layer under the same key is replaced, and key 0
		// also replaces mainLayer.
		if (layer == null) return;
		if (key == 0) {
			mainLayer = layer;
		}
		layers.put(key, layer);
	}
	
	/**
	 * Returns the layer with the given key, creating it from the main layer if it doesn't exist yet.
	 */
	
	public static CameraGroup getLayer(int key) {
		// A missing key gets a new layer that copies the main layer's name and size, for example
		// 1920x1080, and is stored so later calls return the same instance.
		CameraGroup layer = (CameraGroup)layers.get(key);
		if (layer == null) {
			layer = new CameraGroup(mainLayer.name, mainLayer.getWidth(), mainLayer.getHeight());
			setLayer(key, layer);
		}
		return layer;
	}
	
	/*************************
	 * CORE SETUP
	 *************************/
	
	private static void reserved() {
		
	}
	
	/**
	 * Closes the display and then the sound module; it does not touch engineRunning or the log.
	 */
	public static void cleanup() {
		Display.close();
		Sound.close();
	}
	
	private static void verifySettings() {
		Log.log(LogLevel.MAJOR, "Verifying settings.");
		
		if (settings == null) {
			Log.log(LogLevel.MAJOR, "Unable to verify null settings!");
		} else {
			boolean changed = false;
			float curVersion = -1;
			// Stored as a string. When the key is missing, curVersion stays -1, so any settings
			// without it are upgraded.
			if (settings.has("bolt_version")) {
				curVersion = Float.parseFloat((String)settings.get("bolt_version"));
			}
			
			// For example, a stored "2.0" is below 2.1. Missing keys get their defaults, existing
			// values are left untouched, and "2.1" is stored back.
			if (curVersion < settingsVersion) {
				if (!settings.has("fullscreen")) {
					settings.put("fullscreen", "True");
				}
				
				if (!settings.has("window_size")) {
					settings.put("window_size", "medium");
				}
				
				if (!settings.has("music_volume")) {
					settings.put("music_volume", "1.0");
				}
				
				if (!settings.has("sfx_volume")) {
					settings.put("sfx_volume", "1.0");
				}
				
				if (!settings.has("master_volume")) {
					settings.put("master_volume", "1.0");
				}
				
				if (!settings.has("particle_amount")) {
					settings.put("particle_amount", "high");
				}
				
				if (!settings.has("achievement_toasts")) {
					settings.put("achievement_toasts", "True");
				}
				
				settings.put("bolt_version", settingsVersion + "");
				
				changed = true;
			}
			
			// An invalid Storage.info also forces the settings to be saved, even when nothing was
			// upgraded.
			if (Storage.info != null && !Storage.info.isValid()) {
				changed = true;
			}
			
			// Writes only when something changed and external settings are allowed, so the jar
			// copy is never overwritten.
			if (changed && useExternalSettings) {
				Storage.save("settings.dat", settings);
			}
			
			// Update checking depends on Storage.info. Exceptions from it are caught here so that
			// init carries on.
			if (Storage.info != null) {
				Log.log(LogLevel.MAJOR, "Game version: " + Storage.info.version);
				if (checkUpdates) {
					try {
						checkForUpdates();
					} catch (Exception e) {
						StringWriter sw = new StringWriter();
						e.printStackTrace(new PrintWriter(sw));
						Log.log(LogLevel.MAJOR, "Exception while checking for updates:");
						Log.log(LogLevel.MAJOR, sw.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Asks the update server for a newer version and, if one is found, writes the update config
	 * and launches the updater.
	 */
	
	public static void checkForUpdates() {
		// The steps are: detect a failed earlier update, fetch credentials, fetch version.txt,
		// verify or fetch the updater, compare versions, then write the update config and launch
		// the updater. Every exit resets the default Authenticator to null.
		if (platform == Platform.ANDROID) return;
		if (!checkUpdates) {
			Log.log(LogLevel.MINOR, "Updates not enabled.");
			return;
		}
		if (updateDeferred) {
			Log.log(LogLevel.MINOR, "Update check deferred.");
			return;
		}
		
		try {
			updateDetected = false;
			Log.log(LogLevel.MAJOR, "Checking for updates.");
			String un = "";
			String pw = "";
			File tempFile;
		
			// checkForUpdates writes this key, holding the running version, just before it
			// launches the updater. If the game still runs that same version afterwards, the
			// update is treated as failed.
			if (settings.has("dirty_update_version")) {
				float updateDirtyVersion = Float.parseFloat((String)settings.get("dirty_update_version"));
				if (updateDirtyVersion == Storage.info.version) {
					Log.log(LogLevel.MAJOR, "Dirty update detected.");
					updateFailed = true;
					dirtyUpdate = true;
					handleDirtyUpdate();
					return;
				}
			}
		
			try {
				// The download location comes from Event.decrypt over two embedded strings, the
				// second reversed before use. The un and pw entries of the downloaded data become
				// the HTTP credentials.
				tempFile = Download.download(Event.decrypt("0m7yAFOEWQd/RfFM7dWwBfsttJNNZ3pX+tDIJyBspzs0J83RRDPXZWnRDD0XkARV", new StringBuilder("8jOS/lqVas2QyCOT1H3pnzm5/gjFOohJmQgaN47OSGmN").reverse().toString()), "etadpu", ".dat", LoadMode.SYNCHRONOUS).getFile();
				Assets updateData = Assets.load("EXTERNAL::" + Storage.toRelativePath(tempFile.getAbsolutePath()));
				if (updateData.isEmpty()) {
					Log.log("Unable to load file at " + tempFile.getAbsolutePath());
				}
			
				Entity2 update = (Entity2)updateData.get(0);
				un = (String)update.get("un");
				pw = (String)update.get("pw");
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				Log.log(LogLevel.MAJOR, "Exception while getting update data:");
				Log.log(LogLevel.MAJOR, sw.toString());
				Authenticator.setDefault(null);
				return;
			}
		
			Credentials credentials = new Credentials();
			credentials.set(un, pw);
			// Authenticator.setDefault is JVM-wide, so the credentials apply to every later
			// download until they are reset to null.
			Authenticator.setDefault(credentials);
		
			try {
				Log.log(LogLevel.MINOR, "Attempting to retrieve info from server.");
				// version.txt holds floats separated by whitespace. The first is the latest
				// version, followed by a chain of versions. See the worked example before the
				// patch loop below.
				tempFile = Download.download(Server.baseUrl + extraPath + "version.txt", "version", ".txt", LoadMode.SYNCHRONOUS).getFile();
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				Log.log(LogLevel.MAJOR, "Exception while checking update version:");
				Log.log(LogLevel.MAJOR, sw.toString());
				Authenticator.setDefault(null);
				return;
			}
			
			Scanner scanner = null;
			if (tempFile == null) {
				Log.log(LogLevel.MAJOR, "Unable to retrieve update version from server.");
				Authenticator.setDefault(null);
				return;
			}
			
			try {
				
				scanner = new Scanner(tempFile);
				// The MD5 step is skipped when updates are deferred, or once the updater is
				// already known to need replacing.
				if (!deferUpdate && !updaterRequired) {
					Log.log(LogLevel.MINOR, "Retrieving md5.");
					String md5sum = "";
					boolean mismatch = false;
					File updater = new File("updater.jar");
					if (!updater.exists()) {
						mismatch = true;
					} else {
						md5sum = ErrorReport.fileMd5("updater.jar");
					}
					
					Log.log(LogLevel.MINOR, "md5sum: " + md5sum);
					
					if (!mismatch) {
						File md5File = null;
						// Only the first token of the server's MD5 file is compared. A missing
						// file or any difference marks the updater as outdated.
						if ((md5File = Download.download(Server.baseUrl + extraPath + "updater_md5.txt", "updater_md5", ".txt", LoadMode.SYNCHRONOUS).getFile()) != null) {
							try {
								Scanner s = new Scanner(md5File);
								String serverMd5 = s.next();
								s.close();
								md5File.delete();
								if (!serverMd5.equals(md5sum)) {
									mismatch = true;
								}
							} catch (Exception e) {
								Log.log(LogLevel.MAJOR, "Problem encountered while getting md5 from server.");
								Log.log(LogLevel.MAJOR, ErrorReport.stackTraceOf(e));
							}
						} else {
							mismatch = true;
						}
					}
					
					// An outdated updater is deleted and downloaded again asynchronously, and the
					// check stops. The download_complete event in handleEvent runs the check again
					// later.
					if (mismatch) {
						updaterRequired = true;
						
						Log.log(LogLevel.MAJOR, "Updater requires updating.");
						
						if (updater.exists()) {
							updater.delete();
						}
						
						Download updaterDownload = Download.download(Server.baseUrl + extraPath + "updater.jar", "updater.jar", LoadMode.ASYNCHRONOUS);
						Log.log(LogLevel.MAJOR, "Downloading updater.");
						updaterDownload.start();
						scanner.close();
						Authenticator.setDefault(null);
						return;
					}
				}
				
				Log.log(LogLevel.MINOR, "Parsing version info.");
				float updateVersion = scanner.nextFloat();
				Log.log(LogLevel.MINOR, "Update version: " + updateVersion);
				
				// For example, running 1.1 against a first token of 1.3 detects an update; running
				// 1.3 against 1.3 goes to the else branch.
				if (Storage.info.version < updateVersion) {
					updateDetected = true;
					Log.log(LogLevel.MAJOR, "Update detected.");
					if (deferUpdate) {
						Log.log(LogLevel.MAJOR, "Deferring update.");
						scanner.close();
						Authenticator.setDefault(null);
						return;
					}
					
					boolean found = false;
					// Skips tokens until the running version appears in the chain.
					while (scanner.hasNext()) {
						float f = scanner.nextFloat();
						if (f == Storage.info.version) {
							found = true;
							break;
						}
					}
					
					// If the running version is not in the chain, no patch path exists and the
					// update is marked failed.
					if (!found) {
						scanner.close();
						Log.log(LogLevel.MAJOR, "Failed to find update version.");
						updateFailed = true;
						Authenticator.setDefault(null);
						return;
					}
					
					File f = null;
					
					try {
						// Finds the running jar from the code source location. A path without
						// ".jar", such as a classes directory, stops the update.
						f = new File(Core.class.getProtectionDomain().getCodeSource().getLocation().toURI());
						if (f.getAbsolutePath().indexOf(".jar") == -1) {
							Log.log(LogLevel.MAJOR, "Not running JAR. Detected path: " + f.getAbsolutePath());
							scanner.close();
							Authenticator.setDefault(null);
							return;
						}
					} catch (SecurityException e) {
						Log.log(LogLevel.MAJOR, "Encountered security exception while attempting to find location of the game JAR:");
						StringWriter sw = new StringWriter();
						e.printStackTrace(new PrintWriter(sw));
						Log.log(LogLevel.MAJOR, sw.toString());
						
						Log.log(LogLevel.MAJOR, "Attempting to locate the game JAR through other means.");
						
						// Fallback guess: the working directory plus Display.getName() plus
						// ".jar".
						f = new File(new File(".").getAbsolutePath() + "/" + Display.getName() + ".jar");
						if (!f.exists()) {
							Log.log("Unable to locate JAR at " + f.getAbsolutePath() + ".");
							scanner.close();
							updateFailed = true;
							Authenticator.setDefault(null);
							return;
						}
					}
					
					Log.log(LogLevel.MAJOR, "Making update config file.");
					Entity2 updateConfig = new Entity2("update_config");
					updateConfig.put("game_id", gameId);
					if (extraPath.length() > 0) {
						updateConfig.put("update_extra_path", extraPath);
					}
					updateConfig.put("target", Storage.formatPath(f.getAbsolutePath()));
					
					// The tokens after the running version become patch_0, patch_1 and so on. With
					// "1.3 1.0 1.1 1.2 1.3" and running 1.1, the scan stops at 1.1, and 1.2 and
					// 1.3 become patch_0 and patch_1.
					int count = 0;
					while (scanner.hasNext()) {
						float f2 = scanner.nextFloat();
						updateConfig.put("patch_" + count, f2 + "");
						++count;
					}
					Storage.save("update_config.dat", updateConfig);
					Log.log(LogLevel.MAJOR, "Finished writing update config file.");
					
					try {
						// The marker is saved before the updater launches, so the next start can
						// detect an update that did not apply.
						settings.put("dirty_update_version", Storage.info.version);
						Storage.save("settings.dat", settings);
						Log.log(LogLevel.MAJOR, "Attempting to run updater.");
						// An IOException from exec is caught by the outer Exception handler, which
						// marks the update as failed.
						Runtime.getRuntime().exec(new String[]{"java", "-jar", "updater.jar"});
						engineShutdown();
					} catch (SecurityException e) {
						Log.log(LogLevel.MAJOR, "Encountered security exception:");
						StringWriter sw = new StringWriter();
						e.printStackTrace(new PrintWriter(sw));
						Log.log(LogLevel.MAJOR, sw.toString());
						scanner.close();
						updateFailed = true;
						Authenticator.setDefault(null);
						return;
					}
				} else {
					// No newer version exists, so any leftover failure marker is cleared and
					// saved.
					if (settings.has("dirty_update_version")) {
						settings.remove("dirty_update_version");
						Storage.save("settings.dat", settings);
					}
				}
		
				scanner.close();
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				Log.log(LogLevel.MAJOR, "Exception while updating:");
				Log.log(LogLevel.MAJOR, sw.toString());
				if (scanner != null) scanner.close();
				updateFailed = true;
				Authenticator.setDefault(null);
				return;
			}
			
			if (tempFile != null) {
				// Deletes the downloaded version file once it has been read.
				tempFile.delete();
			}
		} catch (Error e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Log.log(LogLevel.MAJOR, "Error while checking for updates:");
			Log.log(LogLevel.MAJOR, sw.toString());
			updateFailed = true;
			Authenticator.setDefault(null);
			return;
		}
		
		Authenticator.setDefault(null);
	}
	
	/**
	 * Clears the dirty update marker and reports a failed update.
	 */
	
	private static void handleDirtyUpdate() {
		// Clears the failure marker so it is reported only once, saves the settings, and
		// dispatches an ERROR event keyed update_fail.
		if (updateFailed || dirtyUpdate) {
			settings.remove("dirty_update_version");
			Storage.save("settings.dat", settings);
			Event.dispatch(new Event(null, EventType.ERROR, "update_fail"));
		}
	}
	
	/**
	 * 
	 * @return An entity2 containing save data.
	 */
	
	public static Entity2 getSaveData() {
		// Lazily loads on first use; reloadSaveData forces a fresh load by nulling the field
		// first.
		if (saveData == null) loadSaveData();
		return saveData;
	}
	
	/**
	 * Reloads save data.
	 */
	
	private static void reloadSaveData() {
		saveData = null;
		loadSaveData();
	}
	
	/**
	 * Loads game save data.
	 */
	
	private static void loadSaveData() {
		boolean changed = false;
	
		// The external save is tried first. On failure, the failed "save" entry is removed from
		// Assets and the jar default is loaded. changed is set so the default gets written out as
		// the external save.
		Assets temp = Assets.load("EXTERNAL::save");
		if (temp.isEmpty()) {
			Assets.remove("save");
			temp = Assets.load("dat/save");
			changed = true;
			if (temp.isEmpty()) {
				System.err.println("Couldn't load save data!");
				// With neither copy available, an empty entity is used so callers still get a
				// non-null result.
				saveData = new Entity2("save_data");
			}
		}
		
		// Skipped when the empty fallback entity was just created above.
		if (saveData == null) {
			saveData = (Entity2)temp.get(0);
		}

		// A failed validation also schedules a save.
		if (Storage.info != null && !Storage.info.validate(saveData)) {
			changed = true;
		}
		
		if (changed == true) {
			Core.requestSave();
		}
	}
	
	/**
	 * Marks the save data to be written on the next update.
	 */
	
	public static void requestSave() {
		// Nothing is written here; update writes saveData on its next frame while the engine runs.
		if (saveData == null) {
			System.err.println("Can't save save data when save data wasn't loaded!");
			return;
		}
		
		saveDirty = true;
	}
	
	/**
	 * Starts the engine.
	 */
	
	public static void engineStart() {
		if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MAJOR, "Engine started.");
		engineRunning = true;
		// Resets the guard so that a later engineShutdown works again.
		shutDown = false;
	}
	
	/** Set by the first shutdown: a Quit shuts down, then the window's dispose asks again. */
	private static boolean shutDown;
	
	/**
	 * Shuts the engine down and exits the application.
	 */
	
	public static void engineShutdown() {
		// A second call, such as from the window's dispose after a quit, returns at once.
		if (shutDown) return;
		shutDown = true;
		if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MAJOR, "Engine shut down.");
		Log.close();
		engineRunning = false;
		// The log is closed before exiting, so nothing should be logged after this call.
		Gdx.app.exit();
	}
	
	/**
	 * Adds an error to the error bypass list
	 * 
	 * @param error An error that should be ignored
	 */
	
	public static void addIgnoredError(String error) {
		// The list is created lazily and keeps each key only once.
		if (ignoredErrors == null) ignoredErrors = new ArrayList<String>();
		if (!ignoredErrors.contains(error)) ignoredErrors.add(error);
	}
	
	/**
	 * Removes an error from the error bypass list.
	 * 
	 * @param error An error to remove from the bypass list
	 */
	
	public static void removeIgnoredError(String error) {
		if (ignoredErrors == null) ignoredErrors = new ArrayList<String>();
		ignoredErrors.remove(error);
	}
	
	/**
	 * Handles error and network events.
	 * 
	 * @param event An event recieved by Bolt
	 */
	
	public static void handleEvent(Event event) {
		// ERROR events carry an ErrorReport in data and the error key in message.
		if (event.type == EventType.ERROR) {
			String key = event.message;
			ErrorReport errData = (ErrorReport)event.data;
			
			label: {
				if (ignoredErrors != null) {
					for (int i = 0; i < ignoredErrors.size(); ++i) {
						if (key.equals(ignoredErrors.get(i))) {
							Log.log(LogLevel.MAJOR, "Ignoring error: " + ignoredErrors.get(i));
							// An exact key match on the ignore list drops the event after a single
							// log line.
							return;
						}
					}
				}
			}
	
			String reason = "General exception";
			reason = errData.getMessage();
			// A report whose message just repeats the key is shown as "General exception" instead.
			if (reason.equals(key)) reason = "General exception";
	
			if (errData.getSeverity() != ErrorSeverity.WARNING) {
				if ((platform == Platform.DESKTOP)) {
					// In fullscreen, the game first switches to a 640x480 window before showing
					// the dialog, unless the report key contains "display".
					if (Display.isFullscreen() && errData.getKey().indexOf("display") == -1) Display.setMode(640, 480, false);
					JOptionPane.showMessageDialog(null, "The game has encountered a problem and needs to shut down." + "\n" +
																				"Reason:" + "\n" +
																				reason + "\n" +
																				"Please send the log file at " + Log.getPath() + " to bugs@studio.example." + "\n" +
																				"\n" +
																				"Sorry for the inconvenience!",
																				"Error",
																				JOptionPane.ERROR_MESSAGE);
				}
		
				if ((Log.enabled || platform == Platform.DESKTOP)) Log.log("Error: " + key + "\r\nError data follows.\r\n" + reason);
				
				if (errData.getDetails().size() > 0) {
					Log.log(LogLevel.MAJOR, "Details:");
					ArrayList details = errData.getDetails();
					for (int i = 0; i < details.size(); ++i) {
						Log.log(LogLevel.MAJOR, (String)details.get(i));
					}
				}
				
				// On Android a file_write_fail error is logged but not fatal. Every other
				// non-warning error shuts the engine down and exits the process.
				if (platform != Platform.ANDROID || !key.equals("file_write_fail")) {
					if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MAJOR, "The game has crashed unexpectedly. Please send this log file to bugs@studio.example.");
					System.err.println("The game has crashed unexpectedly.");
					System.err.println("Error code: " + key);
					engineShutdown();
					System.exit(0);
				}
			} else {
				// Warnings are only logged, and the game keeps running.
				Log.log(LogLevel.MAJOR, "Warning: " + key + "\r\nWarning data follows.\r\n" + reason);
		
				if (errData.getDetails().size() > 0) {
					Log.log(LogLevel.MAJOR, "Details:");
					ArrayList details = errData.getDetails();
					for (int i = 0; i < details.size(); ++i) {
						Log.log(LogLevel.MAJOR, (String)details.get(i));
					}
				}
				
				System.err.println("///////////////////");
				System.err.println("//WARNING LOGGED!//");
				System.err.println("///////////////////");
			}
		} else if (event.type == EventType.NETWORK) {
			if (event.message.equals("update")) {
				// Once a failed update has been detected, further update checks are skipped.
				if (!dirtyUpdate) {
					checkForUpdates();
				}
				
				if (updaterRequired) {
					// The entity that raised the event is removed before the waiting overlay is
					// shown in its place.
					if (event.source != null && event.source instanceof Entity) {
						currentEntities.remove((Entity)event.source);
					}
					
					Entity dialog = Entity.create("update_dialog");
					
					Entity entity = Entity.create("bg");
					entity.sprite.setAsset(Assets.load("gfx/pixel"));
					// The backdrop sits at depth -1 inside the dialog: full screen, black at 75%
					// opacity.
					entity.position.set(0, 0, -1);
					entity.size.set(1920, 1080);
					entity.tint.set(0, 0, 0, 0.75f);
					dialog.addChild(entity);
					
					TextElement text = new TextElement("text", Assets.load("fnt/default_ui"));
					text.setText("Getting ready...");
					dialog.addChild(text);
					
					entity = Entity.create("loading");
					entity.sprite.setAsset(Assets.load("gfx/ui/loading"));
					entity.position.set(0, 150);
					dialog.addChild(entity);
					// The very large third coordinate places the dialog above other entities.
					dialog.position.set(0, 0, 100000000);
					currentEntities.add(dialog);
					// Flushing applies the pending add so the dialog is part of the entity set
					// right away.
					currentEntities.flush();
				}
		
				handleDirtyUpdate();
				event.stop();
			} else if (event.message.equals("download_complete")) {
				// updaterRequired is still true at this point, so the rerun skips the MD5 step and
				// goes straight to version parsing.
				Download d = (Download)event.data;
				File f = d.getFile();
				if (f != null && f.getName().equals("updater.jar")) {
					checkForUpdates();
					handleDirtyUpdate();
					event.stop();
				}
			}
		}
	}

	/**
	 * Takes an ERROR event directly and applies the same ignore, dialog, log and shutdown steps as
	 * the ERROR branch of handleEvent.
	 */
	private static void handleCrash(Event obj) {
		String key = obj.message;
		ErrorReport errData = (ErrorReport)obj.data;
		
		label: {
			if (ignoredErrors != null) {
				for (int i = 0; i < ignoredErrors.size(); ++i) {
					if (key.equals(ignoredErrors.get(i))) {
						Log.log(LogLevel.MAJOR, "Ignoring error: " + ignoredErrors.get(i));
						return;
					}
				}
			}
		}

		String reason = "General exception";
		reason = errData.getMessage();
		if (reason.equals(key)) reason = "General exception";

		if (errData.getSeverity() != ErrorSeverity.WARNING) {
			if ((platform == Platform.DESKTOP)) {
				if (Display.isFullscreen() && errData.getKey().indexOf("display") == -1) Display.setMode(640, 480, false);
				JOptionPane.showMessageDialog(null, "The game has encountered a problem and needs to shut down." + "\n" +
																			"Reason:" + "\n" +
																			reason + "\n" +
																			"Please send the log file at " + Log.getPath() + " to bugs@studio.example." + "\n" +
																			"\n" +
																			"Sorry for the inconvenience!",
																			"Error",
																			JOptionPane.ERROR_MESSAGE);
			}
	
			if ((Log.enabled || platform == Platform.DESKTOP)) Log.log("Error: " + key + "\r\nError data follows.\r\n" + reason);
			
			if (errData.getDetails().size() > 0) {
				Log.log(LogLevel.MAJOR, "Details:");
				ArrayList details = errData.getDetails();
				for (int i = 0; i < details.size(); ++i) {
					Log.log(LogLevel.MAJOR, (String)details.get(i));
				}
			}
			
			if (platform != Platform.ANDROID || !key.equals("file_write_fail")) {
				if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MAJOR, "The game has crashed unexpectedly. Please send this log file to bugs@studio.example.");
				System.err.println("The game has crashed unexpectedly.");
				System.err.println("Error code: " + key);
				engineShutdown();
				System.exit(0);
			}
		} else {
			Log.log(LogLevel.MAJOR, "Warning: " + key + "\r\nWarning data follows.\r\n" + reason);
	
			if (errData.getDetails().size() > 0) {
				Log.log(LogLevel.MAJOR, "Details:");
				ArrayList details = errData.getDetails();
				for (int i = 0; i < details.size(); ++i) {
					Log.log(LogLevel.MAJOR, (String)details.get(i));
				}
			}
			
			System.err.println("///////////////////");
			System.err.println("//WARNING LOGGED!//");
			System.err.println("///////////////////");
		}
	}

	/**
	 * Pauses the engine.
	 */
	
	public static void pause() {
		// Only clears the flag; update still ticks input, sound and the listener sort.
		engineRunning = false;
	}
	
	/**
	 * Resumes the engine; on Android the assets are restored as well.
	 */
	
	public static void resume() {
		engineRunning = true;
		
		if (platform == Platform.ANDROID) {
			// On Android, assets are restored when the engine resumes.
			Assets.restore();
		}
	}
	
	public static void restartBatch() {
		// Ends and reopens an open batch, which flushes the pending sprites and applies the scene
		// camera again. It does nothing when no batch is open.
		if (batchActive) {
			endDrawing();
			beginBatch();
		}
	}
	
	public static void beginBatch() {
		// Does nothing when a batch is already open; otherwise it closes any open shape drawing
		// first. currentScene must be set.
		if (batchActive) return;
		endDrawing();
		Camera3 c = currentScene.getCamera();
		if (c != null) c.apply();
		spriteBatch.begin();
		batchActive = true;
	}
	
	public static void beginShape(boolean filled) {
		// Reopens only when the fill type changes. For example, an open Filled renderer asked for
		// lines is ended and begun again as Line.
		if (shapeActive && shapeFilled == filled) return;
		endDrawing();
		shapeFilled = filled;
		Camera3 c = currentScene.getCamera();
		if (c != null) c.apply();
		if (filled) {
			shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		} else {
			shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		}
		shapeActive = true;
	}
	
	public static void endDrawing() {
		if (batchActive) {
			spriteBatch.end();
			batchActive = false;
		}
		if (shapeActive) {
			shapeRenderer.end();
			shapeActive = false;
		}
		// The scene camera is restored on every call, even when nothing was open, pairing with the
		// apply in beginBatch and beginShape.
		Camera3 c = currentScene.getCamera();
		if (c != null) c.restore();
	}
	
	public static void requestFrameReset() {
		skipFrame = true;
	}
	
	/**
	 * Called every frame before draw. Updates input, sound, events, the main layer, the current
	 * scene and collision.
	 */
	
	public static void update() {
		float delta_time = Gdx.graphics.getDeltaTime();
		deltaTimeLast = delta_time;
		
		// Caps the step at 1/12 s, so a 0.5 s stall counts as about 0.0833 s; a timeScale of 0.5
		// then makes it about 0.0417 s.
		if (delta_time > 1 / 12.0f) delta_time = 1 / 12.0f;
		if (timeScale != 1.0f) delta_time *= timeScale;
		
		if (skipFrame) {
			skipFrame = false;
			delta_time = 0.0f;
		}
		
		elapsedTime += delta_time;
		
		// Input, sound and listener sorting run even while the engine is paused.
		InputManager2.update();
		Sound.update(delta_time);
		Event.sortListeners();
		
		if (!engineRunning) return;
		
		
		// Exceptions from layer, scene or collision updates become a logic_fail ERROR event that
		// carries the stack trace.
		try {
			if (mainLayer.active) {
				mainLayer.update(delta_time);
			}
			if (currentScene != null) {
				currentScene.update(delta_time);
			}
			
			CollisionSystem.checkCollisions();
			
			if (Core.saveDirty) {
				// Stays dirty when the save fails, so the write is retried on the next frame.
				Core.saveDirty = !Storage.save("save.dat", saveData);
			}
		} catch (final Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			ErrorReport report = ErrorReport.fromKey("logic_fail");
			report.addDetail(sw.toString());
			Event.dispatch(new Event(null, EventType.ERROR, "logic_fail", report));
		}
		
		// frameCount only advances in draw, so this runs on every sixth drawn frame, and on every
		// update while draw has not yet advanced it.
		if (frameCount % 6 == 0) {
			Assets.update();
		}
	}
	
	/**
	 * Called every frame after update. Prepares the layers, draws the current scene and flushes
	 * the layers.
	 */
	
	public static void draw() {
		// The frame counter advances only while the engine is running.
		if (!engineRunning) return;
		++frameCount;
		
		try {
			if (currentScene != null) {
				// Layers are prepared and flushed only when a scene exists. All layers are
				// prepared before the scene draws, and every draw queue is flushed afterwards.
				Collection c = layers.values();
				for (Iterator i = c.iterator(); i.hasNext(); ) {
					CameraGroup cg = (CameraGroup)i.next();
					cg.prepare();
				}
				currentScene.draw();
				for (Iterator i = c.iterator(); i.hasNext(); ) {
					CameraGroup cg = (CameraGroup)i.next();
					cg.drawQueue.flush();
				}
			}
		} catch (final Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			ErrorReport report = ErrorReport.fromKey("draw_fail");
			report.addDetail(sw.toString());
			Event.dispatch(new Event(null, EventType.ERROR, "draw_fail", report));
		}
	}
	
	/**
	 * 
	 * @return The number of frames drawn while the engine was running.
	 */
	
	public static int getFrameCount() {
		return frameCount;
	}
	
	private static void resetFrameCount() {
		frameCount = 0;
	}
	
	/**
	 * Adds a new scene to the engine.
	 * 
	 * @param scene A scene to add
	 */
	
	public static void addScene(Scene scene) {
		// A null or already present scene is not added again.
		if (!scenes.contains(scene) && scene != null) {
			scenes.add(scene);
		}
		
		if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MAJOR, "Added scene " + scene.name + " (" + scene + ")");
	}
	
	/**
	 * Removes the given scene from the engine.
	 * 
	 * @param name The name of the scene to remove
	 */
	
	private static void removeSceneByName(String name) {
		// An unknown name gives null from findScene, which destroyScene ignores.
		destroyScene(Core.findScene(name));
	}
	
	/**
	 * Removes the given scene from the engine.
	 * 
	 * @param scene The scene to remove
	 */
	
	private static void destroyScene(Scene scene) {
		// Drops the scene from the list, clears currentScene if it was current, then disposes it.
		if (scene != null) {
			scenes.remove(scene);
			if (scene == currentScene) {
				currentScene = null;
			}
			if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MAJOR, "Removed scene " + scene.name + " (" + scene + ")");
			scene.dispose();
		}
	}
	
	/**
	 * 
	 * @param name The name of the scene to find
	 * @return A scene with the given name
	 */
	
	public static Scene findScene(String name) {
		// Linear search that returns the first scene whose name equals the argument, or null when
		// none matches.
		Iterator i = scenes.iterator();
		Scene scene;
		while (i.hasNext()) {
			scene = (Scene)i.next();
			if (scene.name.equals(name)) {
				return scene;
			}
		}
		
		return null;
	}
	
	/**
	 * 
	 * @return The current engine scene
	 */
	
	public static Scene getCurrentScene() {
		return currentScene;
	}
	
	/**
	 * Sets the current scene to the given name.
	 * 
	 * @param name The name of the scene to switch to
	 */
	
	public static void setSceneByName(String name) {
		Scene scene;
		if ((scene = findScene(name)) == null) {
			if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MAJOR, "Failed to set scene: No such scene (" + name + ")");
			return;
		}
		
		switchScene(findScene(name));
	}
	
	/**
	 * Switches the current scene to the specified scene.
	 * 
	 * @param nextScene The new current scene
	 */
	
	public static void switchScene(Scene nextScene) {
		Scene last = currentScene;
		// A null target is rejected, and the current scene stays unchanged.
		if (nextScene == null) { 
			if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MAJOR, "Failed to set scene: Next scene was null.");
			return;
		}
		
		if (last != null) {
			currentSceneName = last.name;
			List persistent;
			// Persistent entities have the flag cleared and are removed from the old scene; that
			// scene is flushed. They then get the flag set again and are added to the next scene,
			// which is flushed as well.
			if ((persistent = last.layers.getPersistent()).size() > 0) {
				if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.VERBOSE, "Moving persistent objects to next scene.");
				for (Iterator i = persistent.iterator(); i.hasNext(); ) {
					Entity each = (Entity)i.next();
					if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.VERBOSE, "Removing " + each + " as persistent object");
					each.persistent = false;
					last.layers.remove(each);
				}
				last.layers.flush();
				
				for (Iterator i = persistent.iterator(); i.hasNext(); ) {
					Entity each = (Entity)i.next();
					if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.VERBOSE, "Adding " + each + " as persistent object");
					each.persistent = true;
					nextScene.layers.add(each);
				}
				
				nextScene.layers.flush();
			}
			
			// The old scene is destroyed only when it was updating; otherwise it stays in the
			// list.
			if (last.updating) {
				if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MAJOR, "Removing previous scene: " + last.name + " (" + last + ")");
				destroyScene(last);
			}
		} else {
			// Only the very first scene switch adds the screenshot listener.
			nextScene.layers.add(ScreenshotListener.getInstance());
		}
		
		if ((Log.enabled || platform == Platform.DESKTOP)) Log.log(LogLevel.MAJOR, "Setting current scene: " + nextScene.name + " (" + nextScene + ")");
		currentScene = nextScene;
		currentEntities = nextScene.layers;
		try {
			// A scene that is not loaded is updated once first, and enter runs only if it is
			// neither entered nor rendering. On failure, currentScene stays set to the new scene
			// and a scene_init_fail event is dispatched.
			if (!currentScene.isLoaded()) {
				currentScene.update();
			}
			if (!(currentScene.isEntered() || currentScene.rendering)) {
				currentScene.enter();
			}
		} catch (final Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			ErrorReport report = ErrorReport.fromKey("scene_init_fail");
			report.addDetail(sw.toString());
			Event.dispatch(new Event(null, EventType.ERROR, "scene_init_fail", report));
		}
	}
}

/*
 * Applet that lets a web page drive a native signing library and hear back from it through
 * JavaScript callbacks. init() builds a per-origin home directory and runs InitApplet, either
 * inline or on its own thread. InitApplet checks the code base and document base hosts against a
 * list of patterns. In info run mode it then only records system information; in sign mode it also
 * downloads and checks the native files, loads the library and initializes it, and every state
 * step goes through setAppletState. Most page-facing methods come in a plain form and a callback
 * form: both wrap one native call in an AppletAction run by AppletExecutor, then either wait on
 * the Future or route the outcome to a JavaScript function through JSObject. Most public methods
 * catch their exceptions and record them in m_last_error through ProcessAppletException, which the
 * page reads with GetLastErrorNumber and GetLastErrorStr.
 */
package cz.valsanix.applet.jsigner;

import cz.valsanix.applet.AppletError;
import cz.valsanix.applet.AppletInfo;
import cz.valsanix.applet.JNIException;
import cz.valsanix.applet.LicenseException;
import cz.valsanix.applet.UpdateFailedException;
import cz.valsanix.applet.UpdateFiles;
import cz.valsanix.applet.concurrent.AppletAction;
import cz.valsanix.applet.concurrent.AppletExecutor;
import cz.valsanix.applet.concurrent.FutureCallback;
import cz.valsanix.applet.jicaclientsign.ContentBuffer;
import cz.valsanix.crypto.CryptoUtils;
import cz.valsanix.exception.CannotWriteException;
import cz.valsanix.exception.NotReadyException;
import cz.valsanix.exception.NotSupportedException;
import cz.valsanix.jni.JNIState;
import cz.valsanix.utils.Utils;

import java.applet.Applet;
import java.awt.Graphics;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Extends Applet for the browser life cycle and implements Runnable only so that init() can run
 * InitApplet on m_initapplet_thread when the page supplies a readycallback parameter.
 */
public class JSigner extends Applet implements Runnable {

	private final static long serialVersionUID = 1L;

	// log support
	private static final Logger m_logger = Logger.getLogger(JSigner.class.getName());

	// cell interface to dll library
	private JSignerNative m_jni_library = null;
	/**
	 * Holds directory, run-mode and temp-folder settings. init() rewrites its home directory
	 * before InitApplet calls Init(), and InitSignMode later switches it to the user temp area if
	 * the first update attempt cannot write or finds a file missing.
	 */
	private JSignerAppletConfig m_config = new JSignerAppletConfig();

	/**
	 * Error the page reads through GetLastErrorNumber and GetLastErrorStr. It starts as the
	 * not-ready error and becomes the OK status only when InitApplet ends with a ready state;
	 * ProcessAppletException replaces it or adds text to it after each failed call.
	 */
	private AppletError m_last_error = JSignerNative.APPLET_ERR_JNI_NOTREADY;

	/**
	 * Fixed about text that GetAbout returns; once the native library is loaded, the library's own
	 * about text is appended to it.
	 */
	private final String m_about = JSigner.class.getName() + " $Name: V4400 $";

	// update definition file
	final private static String mDefinitionFileName = "icasigner_v44_update.def";
	/**
	 * Start of the installation progress text passed to UpdateFiles; InitSignMode appends one of
	 * the two language suffixes declared below.
	 */
	final private static String mAppName = "ICASigner";

	/**
	 * Supplies the secure store version that SetInfoData caches in m_ica_version.
	 */
	private AppletInfo m_info = new AppletInfo();

	// system info
	private String m_java_version = "...";
	/**
	 * These version fields hold the placeholder "..." until SetInfoData fills them. Both init
	 * paths call SetInfoData before they set READY, and the getters that return these fields check
	 * readiness first.
	 */
	private String m_os_version = "...";
	private String m_sp_version = "...";
	private String m_ica_version = "...";
	/**
	 * Stays null until SetInfoData runs; getUsbSupport sends "0" for null, and "1" or "0" for true
	 * or false.
	 */
	private Boolean m_usb_support = null;

	// initialize applet in separate thread
	Thread m_initapplet_thread;

	// javascript callbacks
	private String m_readycallback = null;
	/**
	 * Name of the JavaScript function that setAppletState tells about each state change. init()
	 * reads it only when readycallback is set, and destroy() clears it so that later changes reach
	 * no page function.
	 */
	private String m_initializeCallback = null;

	/**
	 * Name of the applet parameter whose value is stored in mJavascriptSignCallbackFunction during
	 * init().
	 */
	private final String mJavascriptSignCallbackAppletParamName = "signcallback";
	/**
	 * Default callback for the six signing-style methods (SetPresentCardCSP,
	 * SetAuthenticationCert, SignAuthenticationString, Sign, SignAddSigner, SetSignCert) when they
	 * are called without a cb. While it is non-null, those methods also store their result in
	 * mContentBufferOut and give the page a content ID in its place.
	 */
	private String mJavascriptSignCallbackFunction = null;

	/**
	 * Holds only the most recent buffered result. Each saveContentToBuffer call replaces the whole
	 * object, so getSignature can return content only for the latest content ID.
	 */
	private ContentBuffer mContentBufferOut = null;

	/**
	 * Appended to the progress text when the user.language system property equals "cs", ignoring
	 * case; the English suffix below is used for any other value, including a missing property.
	 */
	private static final String mInstallProgressText_cs = " - probíhá instalace ...";
	private static final String mInstallProgressText_en = " - installation is in progress ...";

	// applet not initialized
	private static JNIState m_applet_state = JNIState.IDDLE;

	static final String[] m_hostNameWhiteList = { "(?i)^(http|https)://.+\\.signer-vendor\\.example$",
			"(?i)^(http|https)://.+\\.integrator\\.example$", "(?i)^(http|https)://localhost$",
			"(?i)^(http|https)://.+\\.localhost$", "(?i)^https://.+\\.client-a\\.example$", "(?i)^https://.+\\.client-b\\.example$",
			"(?i)^https://.+\\.client-c\\.example$", "(?i)^https://.+\\.client-d\\.example$" };

	/**
	 * Hex exponent and hex modulus from which the static block below builds m_verifyPublicKey.
	 */
	private static final String m_pubExpHex_VERIFY = "10001";
	private static final String m_modulusHex_VERIFY = "00ef734bd141873f7ce3217f23acf2afd45ba3eb0187f999e3dbacc3d6a403"
			+ "4343d533acf9bfc354e787584fa4555844e0f25755010b62ade039f65a4ed85668fef7ac282d389b4a583adbd49e9"
			+ "6c40d1cdc51e0a7766a8d1c7794175eabadb1ea0c64f71c5723130f685223bbde040c4768e9e6df2db076c11caf27b"
			+ "baddbcded5cd492616173fd3e8b00130e47df47a99dc60948bb4f2619bb3475f082a9f59c8443093f90542202785ffe"
			+ "6038ff5c150ea0bccbf930166615ebde20f146daedf929c707888c5a8d05a1110c222ce64d40093fac015b1bcbdb4de"
			+ "7555337dc04c185831f8468abe45eb5c2267e5dadd0b67ccb852047475ac0fde5a587786831";

	// key used to verify the downloaded update files
	private static PublicKey m_verifyPublicKey = null;

	static {
		// Both exceptions are caught and dropped without logging, so if MakePublicKey fails,
		// m_verifyPublicKey keeps its null default, and that value is what InitSignMode passes to
		// every update() call.
		try {
			m_verifyPublicKey = Utils.MakePublicKey(m_pubExpHex_VERIFY, m_modulusHex_VERIFY);
		} catch (NoSuchAlgorithmException ex) {
		} catch (InvalidKeySpecException ex) {
		}
	}

	// constructor/destructor

	@Override
	public void init() {
		// Runs when the browser loads the applet. It marks the state INITIALIZING, builds a
		// per-origin home directory name from the code base and reads the callback parameters. It
		// then runs InitApplet inline when there is no readycallback, or on a new thread when
		// there is one.
		super.init();
		m_logger.info("-----------------------------------------------------");
		m_logger.info("applet:init():");

		String homedir = null;

		// setAppletState calls the initializecallback only on a real change, but
		// m_initializeCallback is still null at this point, so this first transition reaches no
		// page function.
		setAppletState(JNIState.INITIALIZING);

		// A port of -1 means the code base URL names no port, so the protocol's default port is
		// used. If the protocol has no default port either, the value stays -1 and the port part
		// is left out below.
		String protocol = getCodeBase().getProtocol();
		String host = getCodeBase().getHost();
		int port = getCodeBase().getPort();
		if (port == -1) {
			port = getCodeBase().getDefaultPort();
		}

		// Joins the non-empty parts with underscores. For example, protocol "https", host
		// "localhost" and no explicit port give "https_localhost_443"; the config's home directory
		// name is then appended after one more underscore.
		if (protocol != null) {
			homedir = protocol;
			if (host != null && !host.isEmpty()) {
				if (!homedir.isEmpty()) {
					homedir += "_";
				}
				homedir += host;
			}

			if (port != -1) {
				if (!homedir.isEmpty()) {
					homedir += "_";
				}
				homedir += port;
			}
		}

		// With no protocol, the configured home directory is used unchanged. Otherwise the
		// per-origin prefix puts code bases from different origins into different directories.
		if (homedir == null) {
			homedir = m_config.getHomeDir();
		} else {
			homedir += "_" + m_config.getHomeDir();
		}

		// An empty result leaves the config's own home directory in place.
		if (homedir != null && !homedir.isEmpty()) {
			m_config.setHomeDir(homedir);
		}

		// Read before InitApplet runs, so that InitApplet's log line and the signing-style methods
		// can see it.
		mJavascriptSignCallbackFunction = getParameter(mJavascriptSignCallbackAppletParamName);

		// if read callback function is empty or is not defined
		// do not wait for javascript html callback to initiate applet

		// try to call callback function from java

		m_readycallback = getParameter("readycallback");
		// Without a readycallback the page has no function to be told about progress, so
		// initialization finishes before init() returns. With one, init() returns at once, and the
		// page follows progress through readycallback and initializecallback.
		if (m_readycallback == null || m_readycallback.isEmpty()) {
			InitApplet();
		} else {
			m_initializeCallback = getParameter("initializecallback");
			// The thread runs this object's run(), which only calls InitApplet; no code here joins
			// or interrupts it.
			m_initapplet_thread = new Thread(this);
			m_initapplet_thread.start();
		}
	}

	/**
	 * Draws nothing.
	 */
	@Override
	public void paint(Graphics g) {
	}

	/**
	 * Only logs at FINE level; nothing is started here.
	 */
	@Override
	public void start() {
		m_logger.fine("applet:start()");
	}

	/**
	 * Only logs. Nothing is torn down, so the loaded library and state survive a stop followed by
	 * a start.
	 */
	@Override
	public void stop() {
		m_logger.fine("applet:stop()");
	}

	/**
	 * Clears the initialize callback first, so setAppletState reports the switch to IDDLE to no
	 * page function. Because m_applet_state is static, IDDLE is also what any other instance of
	 * this class in the same class loader now sees.
	 */
	@Override
	public void destroy() {
		m_initializeCallback = null;
		setAppletState(JNIState.IDDLE);
		m_logger.fine("applet:destroy()");
	}

	/**
	 * Loads java.util.logging settings from fname when that file exists: the standard config-file
	 * property is pointed at it and LogManager is asked to reread. When the file is missing, only
	 * an INFO line is written and the current configuration stays as it is.
	 */
	private static void setUpLogger(String fname) throws SecurityException, IOException {
		// Read settings from config file if possible...
		File ff = new File(fname);
		if (ff.exists()) {
			m_logger.log(Level.INFO, "set property for logger {0}", fname);
			System.setProperty("java.util.logging.config.file", ff.getPath());
			// readConfiguration resets the LogManager and applies the file, so handlers and levels
			// that were set earlier are replaced by the file's settings.
			LogManager.getLogManager().readConfiguration();
		} else
			m_logger.log(Level.INFO, "property for logger not found {0}", fname);
	}

	// applet init thread
	@Override
	public void run() {
		// Entry point for m_initapplet_thread. The boolean from InitApplet is dropped, because the
		// page learns the outcome through readycallback.
		InitApplet();
	}

	// applet init
	private boolean InitApplet() {
		// Runs the whole initialization inside AccessController.doPrivileged, so the file, network
		// and native-library work runs with this code's own permissions and is not narrowed by the
		// callers on the stack. The steps are: URL check, config init, logger setup, run-mode
		// choice, then info-mode or sign-mode init. It returns whether the final state is ready.
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				try {
					// Resets the error first, so that a repeated init starts from not-ready and
					// not from an earlier OK.
					m_last_error = JSignerNative.APPLET_ERR_JNI_NOTREADY;

					// Reports the state as it stands before any work starts. The same callback is
					// called again at the end with the state that was finally reached.
					javascriptCallback(m_readycallback, m_applet_state);

					// Throws LicenseException when the code base or document base host is not on
					// the whitelist. That skips config, logging and mode init, and the state stays
					// INITIALIZING.
					validateURL();

					m_config.Init();

					// The logging config path is built from the config's architecture path, which
					// is read only after m_config.Init() has run.
					setUpLogger(m_config.getAppArchitecturePath() + File.separatorChar
							+ JSignerAppletConfig.getLoggerConf());

					// The runmode parameter overrides the config's run mode only when it is
					// present and non-empty; otherwise the config's own mode, logged below,
					// decides between info mode and sign mode.
					String runmode = getParameter("runmode");
					if (runmode != null && !runmode.isEmpty()) {
						m_config.SetRunMode(runmode);
					}
					m_logger.log(Level.INFO, "Applet runmode: {0}", m_config.GetRunMode());
					// Info mode only sets up system information and never creates m_jni_library,
					// so IsSupported later rejects every signing call.
					if (m_config.IsInfoRunMode()) {
						InitInfoMode();
						m_logger.info("InitApplet(): info mode initialized.");
					} else {
						InitSignMode();
						m_logger.info("InitApplet(): sign mode initialized.");
					}

					// a failed mode init has left its error and a state short of READY
					if (m_applet_state.isReady()) {
						m_last_error = JSignerNative.APPLET_STATUS_OK;
					}

					m_logger.log(Level.INFO, "InitApplet(): callback is {0}, signcallback is {1}", new Object[] { m_readycallback, mJavascriptSignCallbackFunction });

					// GetAbout runs its own IsReadyEx check. If mode init stopped short of READY,
					// that check fails and ProcessAppletException sets m_last_error to the
					// not-ready error.
					m_logger.log(Level.INFO, "About Applet: {0}", GetAbout());

				} catch (LicenseException ex) {
					// Each handler below logs and adds the exception text to the current
					// m_last_error. None of them changes the state, so the page sees whichever
					// state was reached before the throw.
					m_logger.log(Level.SEVERE, "InitApplet()", ex);
					m_last_error.setAdditionalMessage(ex.toString());
				} catch (AccessControlException ex) {
					m_logger.log(Level.SEVERE, "InitApplet()", ex);
					m_last_error.setAdditionalMessage(ex.toString());
				} catch (SecurityException ex) {
					m_logger.log(Level.SEVERE, "InitApplet()", ex);
					m_last_error.setAdditionalMessage(ex.toString());
				} catch (UnsatisfiedLinkError ex) {
					m_logger.log(Level.SEVERE, "dll error:", ex);
					m_last_error.setAdditionalMessage(ex.toString());
				} catch (MalformedURLException ex) {
					m_logger.log(Level.SEVERE, "url", ex);
					m_last_error.setAdditionalMessage(ex.toString());
				} catch (IOException ex) {
					m_logger.log(Level.SEVERE, "file", ex);
					m_last_error.setAdditionalMessage(ex.toString());
				}

				m_logger.log(Level.INFO, "InitApplet(): done. AppletState={0}", m_applet_state.getName());

				// The final readycallback runs after success and also after any of the handlers
				// above, carrying the state that was reached.
				javascriptCallback(m_readycallback, m_applet_state);

				return m_applet_state.isReady();
			}
		});
	}

	// initialize applet info mode (no signing)
	private void InitInfoMode() {
		// set state to INSTALLED
		setAppletState(JNIState.INSTALLED);

		// Info run mode goes from INITIALIZING to INSTALLED and then to READY, filling the system
		// info on the way. There is no download and no native library, so a page with an
		// initializecallback gets two state notices and no working signing functions.
		SetInfoData();

		// set state to READY
		setAppletState(JNIState.READY);
	}

	// initialize applet sign mode (complete initialization)
	private void InitSignMode() {
		// Sign run mode gets the platform's native wrapper, installs or checks its files, loads
		// and initializes it, fills system info, and only then sets READY. The state climbs
		// through TRUSTED, INSTALLED, JNILOADED and READY, and each step fires the
		// initializecallback, so after a failure the page can see the last step reached. Failures
		// are caught at the end and recorded in m_last_error.
		try {
			// create new instance of dll
			m_jni_library = JSignerNativePlatformInstance.getInstance();

			// TRUSTED is set only after the platform instance is obtained; if getInstance throws,
			// the state stays INITIALIZING.
			setAppletState(JNIState.TRUSTED);

			// - Find suitable directory
			// - HomeDir is already set in parent function init()
			m_config.LocateAndSetDirectory(m_jni_library.GetFullName());

			String progressText = mAppName;

			// Only the language code is compared, so "CS" and "cs" both pick the Czech text; any
			// other value, including a null property, picks English.
			String userLang = System.getProperty("user.language");
			if ((userLang != null) && (userLang.compareToIgnoreCase("cs") == 0)) {
				progressText += mInstallProgressText_cs;
			} else {
				progressText += mInstallProgressText_en;
			}

			// create instance of update class
			UpdateFiles update = new UpdateFiles(progressText);

			// try to update cell
			m_logger.log(Level.INFO, "InitApplet(): definition_fname is {0}", mDefinitionFileName);

			// The update first tries the configured directory. If that directory cannot be written
			// or a file is missing, the directory is cleared and the update is tried once more in
			// the user temp area. When the config already uses user temp there is no second place
			// to try, so the exception is rethrown to the outer handlers.
			boolean updated = false;

			try {
				m_config.PrepareDirectory();
				update.update(getCodeBase(), mDefinitionFileName, m_config.getAppArchitecturePath(),
						m_config.getAppPathTmp(), m_verifyPublicKey);
				updated = true;

			} catch (CannotWriteException ex) {
				// Rethrown only when the config already uses user temp; otherwise the error is
				// logged and the code falls through to the retry with updated still false.
				if (m_config.IsUseUserTmp()) {
					throw ex;
				}

				m_logger.log(Level.SEVERE, "InitApplet():", ex);
			} catch (FileNotFoundException ex) {
				if (m_config.IsUseUserTmp()) {
					throw ex;
				}

				m_logger.log(Level.SEVERE, "InitApplet():", ex);
			}

			// On the retry, RemoveDirectory clears what the failed attempt left in the home
			// location, and a FileNotFoundException from it is ignored. The config is then
			// switched to user temp, the directory is prepared again and the update is repeated.
			// Any failure this time goes straight to the outer catch blocks.
			if (!updated) {
				try {
					// remove dir only in home
					m_config.RemoveDirectory();
				} catch (FileNotFoundException e) {
				}

				m_config.SetUseUserTmp(true);
				m_config.PrepareDirectory();
				update.update(getCodeBase(), mDefinitionFileName, m_config.getAppArchitecturePath(),
						m_config.getAppPathTmp(), m_verifyPublicKey);
			}

			// update or check of library OK, set state to INSTALLED
			setAppletState(JNIState.INSTALLED);

			// load library
			m_logger.log(Level.INFO, "InitApplet(): loading library {0}",
					m_jni_library.GetFullName(m_config.getAppArchitecturePath()));
			// Load must come after INSTALLED and before Initialize. Both take the same
			// architecture path that the update wrote the files into.
			m_jni_library.Load(m_config.getAppArchitecturePath());
			m_logger.log(Level.INFO, "InitApplet(): {0} loaded successfully.", m_jni_library.GetFullName());

			// set state to JNILOADED. library is loaded
			setAppletState(JNIState.JNILOADED);

			// apply initialization string
			m_jni_library.Initialize(m_config.getAppArchitecturePath());
			m_logger.log(Level.INFO, "InitApplet(): {0} initialized successfully", m_jni_library.GetFullName());

			// set info about the system and cell
			SetInfoData();

			// set state to READY
			setAppletState(JNIState.READY);

			// The install-trusted-CA property comes from the update definition just processed.
			// Only the text "true", in any letter case, starts the import, and the import runs
			// after READY, so a failed import cannot lower the state.
			String value = update.getApplicationProperty(UpdateFiles.PROPERTY_APPLET_INSTALL_TRUSTEDCA);
			if (value != null && value.compareToIgnoreCase("true") == 0)
				importTrustedCAUserKeyStoreSilent();

		} catch (JNIException ex) {
			// A JNIException replaces m_last_error with the error it carries. The handlers below
			// only add their exception text to the current error.
			m_logger.log(Level.SEVERE, "InitApplet():", ex);
			m_last_error = ex.toAppleError();
		} catch (AccessControlException ex) {
			m_logger.log(Level.SEVERE, "InitApplet()", ex);
			m_last_error.setAdditionalMessage(ex.toString());
		} catch (SecurityException ex) {
			m_logger.log(Level.SEVERE, "InitApplet()", ex);
			m_last_error.setAdditionalMessage(ex.toString());
		} catch (NoSuchAlgorithmException ex) {
			m_logger.log(Level.SEVERE, "NoSuchAlgorithmException", ex);
			m_last_error.setAdditionalMessage(ex.toString());
		} catch (CannotWriteException ex) {
			m_logger.log(Level.SEVERE, "update failed", ex);
			m_last_error.setAdditionalMessage(ex.toString());
		} catch (UpdateFailedException ex) {
			m_logger.log(Level.SEVERE, "update failed", ex);
			m_last_error.setAdditionalMessage(ex.toString());
		} catch (UnsatisfiedLinkError ex) {
			m_logger.log(Level.SEVERE, "dll error:", ex);
			m_last_error.setAdditionalMessage(ex.toString());
		} catch (URISyntaxException ex) {
			m_logger.log(Level.SEVERE, "uri", ex);
			m_last_error.setAdditionalMessage(ex.toString());
		} catch (MalformedURLException ex) {
			m_logger.log(Level.SEVERE, "url", ex);
			m_last_error.setAdditionalMessage(ex.toString());
		} catch (IOException ex) {
			m_logger.log(Level.SEVERE, "file", ex);
			m_last_error.setAdditionalMessage(ex.toString());
		}
	}

	/**
	 * Fills the cached system fields from Java system properties and AppletInfo. The version
	 * getters read only these cached values, so a change after this call is not seen.
	 */
	private void SetInfoData() {
		m_java_version = System.getProperty("java.version");
		m_os_version = System.getProperty("os.name");
		m_sp_version = AppletInfo.getSPVersion();
		m_usb_support = AppletInfo.hasUSB();
		m_ica_version = m_info.getSecureStoreVersion();
	}

	// verification if applet support is enabled
	private void IsSupported() throws NotSupportedException {
		// Signing calls need a library instance and sign run mode. m_jni_library is set early in
		// InitSignMode, so a non-null value alone does not show that the library loaded; the
		// callers pair this check with IsReadyEx.
		if ((m_jni_library != null) && (!m_config.IsInfoRunMode())) {
			return;
		}

		throw new NotSupportedException("Signing mode is not enabled");
	}

	// verification if applet is supported and ready to work
	private void IsReadyEx() throws NotReadyException {
		// Throws NotReadyException unless the static state reports ready, and
		// ProcessAppletException turns that into the not-ready error. Among the page-facing
		// methods, only the two error getters, IsReady, GetAppletState and getSignature skip this
		// check.
		if (!m_applet_state.isReady())
			throw new NotReadyException("IsReadyEx");
	}

	// functions for javascript callbaks
	public boolean IsReady() {
		// Lets the page poll readiness without going through the error machinery or any callback.
		return m_applet_state.isReady();
	}

	/**
	 * Numeric form of the current state, the same number that the state callbacks receive.
	 */
	public int GetAppletState() {
		return m_applet_state.getValue();
	}

	/**
	 * Reports to the initializecallback before storing the new state, and only when the numeric
	 * value changes, so setting the same state twice sends one notice. The callback gets the new
	 * value: a move from INSTALLED to JNILOADED sends the number of JNILOADED.
	 */
	private void setAppletState(JNIState state) {
		if (m_applet_state.getValue() != state.getValue()) {
			javascriptCallback(m_initializeCallback, state);
		}

		m_applet_state = state;
	}

	/**
	 * Calls a page function by asking the applet context to show a javascript: URL of the form
	 * "name(N)", where N is the state's number. A null or empty name leaves only the log line. If
	 * the URL cannot be built, its exception text is added to m_last_error.
	 */
	private void javascriptCallback(String callbackName, JNIState state) {
		try {
			m_logger.log(Level.INFO, "javascript:{0}({1})", new Object[] { callbackName, state.getValue() });

			if (callbackName != null && !callbackName.isEmpty()) {
				getAppletContext().showDocument(
						new java.net.URL("javascript:" + callbackName + "(" + state.getValue() + ")"));
			}
		} catch (MalformedURLException ex) {
			m_logger.log(Level.SEVERE, "javascript:url", ex);
			m_last_error.setAdditionalMessage(ex.toString());
		}
	}

	/**
	 * Both the applet's own code base and the page that embeds it must pass. The code base is
	 * checked first, so when both fail, LicenseException reports the code base host.
	 */
	private void validateURL() throws LicenseException {
		validateURL(getCodeBase());
		validateURL(getDocumentBase());
	}

	private void validateURL(URL url) throws LicenseException {
		// check URL
		StringBuilder builder = new StringBuilder();
		builder.append(url.getProtocol());
		builder.append("://");
		builder.append(url.getHost());
		String strUrl = builder.toString();

		m_logger.log(Level.FINE, "ValidateURL():host={0}", strUrl);

		// file: URLs are accepted without any host check.
		if (0 == url.getProtocol().compareTo("file"))
			return;

		// The loop stops at the first matching pattern. The order of the list changes only how
		// many patterns are tried, not the result.
		boolean matched = false;
		for (String what : m_hostNameWhiteList) {
			matched = strUrl.matches(what);
			if (matched) {
				break;
			}
		}

		if (!matched) {
			throw new LicenseException(strUrl);
		}
	}

	/**
	 * Central error handler for the public methods and their callbacks. Future.get wraps the
	 * action's exception in ExecutionException, so its cause is taken out first. NotReadyException
	 * then maps to the not-ready error, a JNIException to its own error through toAppleError, and
	 * anything else, such as a JSException from a page call, to the generic exception error with
	 * the exception text attached.
	 */
	private void ProcessAppletException(String fun_name, Exception ex) {
		// A cause that is not an Exception (an Error) leaves the ExecutionException itself to be
		// classified, and it then lands in the generic branch.
		if (ex instanceof ExecutionException) {
			if (ex.getCause() instanceof JNIException) {
				ex = (JNIException) ex.getCause();
			} else if (ex.getCause() instanceof Exception) {
				ex = (Exception) ex.getCause();
			}
		}

		if (ex instanceof NotReadyException) {
			m_logger.log(Level.SEVERE, fun_name + ":", ex);
			if (m_last_error != JSignerNative.APPLET_ERR_JNI_NOTREADY) {
				m_last_error = JSignerNative.APPLET_ERR_JNI_NOTREADY;
			}
		} else if (ex instanceof JNIException) {
			m_logger.log(Level.SEVERE, fun_name + ":", ex);
			m_last_error = ((JNIException) ex).toAppleError();
		} else {
			m_logger.log(Level.SEVERE, fun_name + ":", ex);
			m_last_error = JSignerNative.APPLET_ERR_JNI_EXCEPTION;
			m_last_error.setAdditionalMessage(ex.toString());
		}
	}

	/**
	 * Loads the certificate that CryptoUtils provides and imports it into the user's trusted CA
	 * key store under CryptoUtils' alias. Any exception is logged and otherwise dropped, so
	 * neither m_last_error nor the state changes.
	 */
	private void importTrustedCAUserKeyStoreSilent() {
		try {
			X509Certificate x509 = CryptoUtils.loadCertificateSICA200909();

			CryptoUtils.keyStoreUserTrustedCACertsImportCert(CryptoUtils.SICA200909_ALIAS, x509);
			m_logger.log(Level.FINE, "Certificate {0} is installed", CryptoUtils.SICA200909_ALIAS);
		} catch (Exception ex) {
			m_logger.log(Level.SEVERE, "importTrustedCAUserKeyStore failed", ex);
		}
	}

	// ---------------------------------------------------
	// Applet Interface Method
	// open for online JavaScript functions.
	// all of them does not have "throws Exception" <-- very important

	public String GetLastErrorNumber() {
		// Form with no callback: the error number comes back as the return value.
		return GetLastErrorNumber(null);
	}

	/**
	 * Returns the current error status as a decimal string, or, with cb, passes it to that
	 * JavaScript function and returns null. No readiness check is made, so the page can still read
	 * why initialization failed. "-1" is returned only when getting the value itself throws.
	 */
	public String GetLastErrorNumber(final String cb) {
		final String fun_name = "GetLastErrorNumber()";

		String result = "-1";

		// Obtained before the try and captured by the callback, which may run later and needs the
		// page window.
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);

			// A new AppletExecutor is made per call. With a null callback the code waits on
			// future.get() below; otherwise it does not wait on the future, and the callback
			// delivers the value.
			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					return "" + m_last_error.getStatus();
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "GetLastErrorNumber(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						// The cb text is evaluated as JavaScript into a page variable named cb,
						// which is then called with the status string. So cb must be a function
						// expression or the name of an existing function, for example
						// "function(n){...}" or "showError".
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				// On failure the error is recorded first, and the page callback is still called
				// with null, so the page hears back on both the success path and the failure path.
				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = null;
						m_logger.log(Level.INFO, "GetLastErrorNumber(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			// With a callback the method returns null, and the value arrives only through
			// completed.
			result = cb == null ? future.get() : null;
			// The log also shows the status in hex; for example, a status of 255 is logged as ff.
			m_logger.log(Level.INFO, "{0}: response {1}({2})", new Object[] { fun_name, result,
					result == null ? "null" : Long.toHexString(Long.parseLong(result)) });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	/**
	 * Form with no callback; -1 is passed as the value to echo back.
	 */
	public String GetLastErrorStr() {
		return GetLastErrorStr(-1, null, null);
	}

	/**
	 * Returns m_last_error's full message, or, with cb, calls the page with (errorNumber,
	 * message). errorNumber is not used to look anything up; it is only passed back as the
	 * callback's first argument. Like the number getter, this method skips the readiness check.
	 */
	public String GetLastErrorStr(final long errorNumber, final String cb, final String funcName) {
		final String fun_name = "GetLastErrorStr()";

		String resp = "unknown";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					return m_last_error.getFullMessage();
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "GetLastErrorStr(): completed:{0}", new Object[] { result });
						// The success path binds page variable cbGetLastErrorStr, and the failure
						// path below binds cbGetLastErrorStrError. Each is evaluated from the same
						// cb text.
						final String cbName = "cbGetLastErrorStr";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, errorNumber, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = null;
						m_logger.log(Level.INFO, "GetLastErrorStr(): failed:{0}", new Object[] { result });
						// On failure only the null message is passed, without errorNumber.
						final String cbName = "cbGetLastErrorStrError";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = cb == null ? future.get() : null;
			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, resp });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	/**
	 * Synchronous, with no executor and no callback. It needs readiness but not sign mode. In info
	 * mode there is no library, so the call only confirms readiness and returns true.
	 */
	public boolean Reset() {
		final String fun_name = "Reset()";

		boolean result = false;

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);

			// is library initialized and ready?
			IsReadyEx();

			// if sign mode is enabled
			// run reset function from native dll
			if (m_jni_library != null) {
				// Resets the native library when one exists; if the native call throws, result
				// stays false.
				m_jni_library.Reset();
			}

			result = true;

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, result });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	/**
	 * Form with no cb. When the signcallback parameter is set it still acts as the callback, so
	 * the return value is then a content ID and not the provider value.
	 */
	public String SetPresentCardCSP() {
		return SetPresentCardCSP(null);
	}

	/**
	 * Signing-style method. callback is cb, or the signcallback parameter when cb is null. The
	 * content ID is generated before anything runs, so it can be returned at once while the native
	 * call's outcome goes to the callback.
	 */
	public String SetPresentCardCSP(final String cb) {
		final String fun_name = "SetPresentCardCSP()";

		String resp = null;

		final String signedID = ContentBuffer.generateContentID();
		final JSObject obj = JSObject.getWindow(this);
		final String callback = (cb == null) && (mJavascriptSignCallbackFunction != null) ? mJavascriptSignCallbackFunction
				: cb;

		try {
			m_logger.fine("SetPresentCardCSP(): running");

			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					String resp = m_jni_library.SetPresentCardCSP();

					// Only when signcallback is set is the result stored in mContentBufferOut and
					// replaced by its ID; the page then fetches the data with getSignature(id). An
					// explicit cb without signcallback receives the raw result.
					if ((callback != null) && (mJavascriptSignCallbackFunction != null)) {
						saveContentToBuffer(signedID, resp);
						resp = signedID;
					}

					return resp;
				}
			}, callback == null ? null : new FutureCallback<String>() {
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "SetPresentCardCSP(): completed:{0}", new Object[] { result });

						// [optimized_run]
						// if signcallback function is nor function but only
						// content id was specified in response
						// call it in signcallback function with two arguments:
						// function, content id
						// javascript function in this mode is in format:
						// function readSignature(fname, contentid)

						String cbName = "cb";

						Object[] params;

						// A callback containing "(" is treated as a function expression: it is
						// bound to page variable cb and called with the result alone. Otherwise it
						// is treated as the name of a global function and called with the method
						// name first; for example, callback "readSignature" gets
						// ("SetPresentCardCSP", contentId).
						if (callback.contains("(")) {
							params = new Object[] { result };
							obj.eval("var " + cbName + " = " + callback + ";");
						} else {
							params = new Object[] { "SetPresentCardCSP", result };
							cbName = callback;
						}

						obj.call(cbName, params);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = null;
						m_logger.log(Level.INFO, "SetPresentCardCSP(): failed:{0}", new Object[] { result });

						// [optimized_run]
						// if signcallback function is nor function but only
						// content id was specified in response
						// call it in signcallback function with two arguments:
						// function, content id
						// javascript function in this mode is in format:
						// function readSignature(fname, contentid)

						String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");

						Object[] params;

						if (callback.contains("(")) {
							params = new Object[] { result };
							obj.eval("var " + cbName + " = " + callback + ";");
						} else {
							params = new Object[] { "SetPresentCardCSP", result };
							cbName = callback;
						}

						obj.call(cbName, params);
					} catch (JSException e) {
						e.printStackTrace();
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			// Whenever a callback is in play, the pre-generated ID is returned; the buffer holds
			// content under that ID only when signcallback is set. With no callback, the call
			// waits for the native value.
			resp = callback == null ? future.get() : signedID;
			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, resp });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	public String GetCryptographicServiceProvider() {
		return GetCryptographicServiceProvider(null);
	}

	/**
	 * Returns the provider name that the native library reports. Null is returned when a check or
	 * the native call fails, and also when cb takes the result. This method does not use
	 * signcallback.
	 */
	public String GetCryptographicServiceProvider(String cb) {
		final String fun_name = "GetCryptographicServiceProvider()";

		String resp = null;
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);

			// applet initialized and sign mode enabled ?
			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					return m_jni_library.GetCryptographicServiceProvider();
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, fun_name + ": completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = null;
						m_logger.log(Level.INFO, fun_name + ": failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, resp });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	/**
	 * Same as SetAuthenticationCert, under another name.
	 */
	public boolean SetDefaultCertSenderAuthentication(String issuer_dn) {
		return SetAuthenticationCert(issuer_dn);
	}

	/**
	 * Boolean form built on the string overload through returnBooleanValue; any failure gives
	 * false.
	 */
	public boolean SetAuthenticationCert(String issuer_dn) {
		return returnBooleanValue(SetAuthenticationCert(issuer_dn, null));
	}

	/**
	 * Passes the issuer DN to native SetCertAuthentication and answers "true", or, under
	 * signcallback, the content ID of a buffered "true". The callback routing is the same as in
	 * SetPresentCardCSP.
	 */
	public String SetAuthenticationCert(final String issuer_dn, String cb) {
		final String fun_name = "SetAuthenticationCert()";

		String resp = "false";

		final String signedID = ContentBuffer.generateContentID();
		final JSObject obj = JSObject.getWindow(this);
		final String callback = (cb == null) && (mJavascriptSignCallbackFunction != null) ? mJavascriptSignCallbackFunction
				: cb;

		try {
			m_logger.log(Level.FINE, "{0}: running, issuer_dn={1}", new Object[] { fun_name, issuer_dn });
			IsReadyEx();
			IsSupported();

			// An empty string replaces null before the native call; how the library treats "" is
			// decided there.
			final String issuer_DN = (issuer_dn == null) ? "" : issuer_dn;

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					String resp = "false";

					m_jni_library.SetCertAuthentication(issuer_DN);

					resp = "true";

					if ((callback != null) && (mJavascriptSignCallbackFunction != null)) {
						saveContentToBuffer(signedID, resp);
						resp = signedID;
					}

					return resp;
				}
			}, callback == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "SetAuthenticationCert(): completed:{0}", new Object[] { result });

						// [optimized_run]
						// if signcallback function is nor function but only
						// content id was specified in response
						// call it in signcallback function with two arguments:
						// function, content id
						// javascript function in this mode is in format:
						// function readSignature(fname, contentid)

						String cbName = "cb";

						Object[] params;

						if (callback.contains("(")) {
							params = new Object[] { result };
							obj.eval("var " + cbName + " = " + callback + ";");
						} else {
							params = new Object[] { "SetAuthenticationCert", result };
							cbName = callback;
						}

						obj.call(cbName, params);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						// On failure the page callback receives "false" in either callback form,
						// in place of a content ID.
						String result = "false";
						m_logger.log(Level.INFO, "SetAuthenticationCert(): failed:{0}", new Object[] { result });

						// [optimized_run]
						// if signcallback function is nor function but only
						// content id was specified in response
						// call it in signcallback function with two arguments:
						// function, content id
						// javascript function in this mode is in format:
						// function readSignature(fname, contentid)

						String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");

						Object[] params;

						if (callback.contains("(")) {
							params = new Object[] { result };
							obj.eval("var " + cbName + " = " + callback + ";");
						} else {
							params = new Object[] { "SetAuthenticationCert", result };
							cbName = callback;
						}

						obj.call(cbName, params);
					} catch (JSException e) {
						e.printStackTrace();
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = callback == null ? future.get() : signedID;

			m_logger.log(Level.INFO, "{0}: result {1}", new Object[] { fun_name, resp });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	public boolean ShowDefaultCertSenderAuthentication() {
		return returnBooleanValue(ShowDefaultCertSenderAuthentication(null));
	}

	// with the sign callback parameter a call answers with a content ID, and its outcome goes to
	// that callback
	private boolean returnBooleanValue(String booleanString) {
		// Null, "false" and any other text give false; "true" or a string that ContentBuffer
		// recognizes as a content ID give true.
		if (booleanString != null && (booleanString.equals("true") || ContentBuffer.isContentID(booleanString)))
			return true;
		else
			return false;
	}

	/**
	 * Calls native ShowDefaultCertSenderAuthentication. It returns "true" on success, "false" when
	 * a check or the call fails, and null when cb takes the result. Unlike the signing-style
	 * methods it never falls back to signcallback and never fills the buffer.
	 */
	public String ShowDefaultCertSenderAuthentication(final String cb) {
		final String fun_name = "ShowDefaultCertSenderAuthentication()";

		String result = "false";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.fine("ShowDefaultCertSenderAuthentication(): running");
			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					m_jni_library.ShowDefaultCertSenderAuthentication();
					return "true";
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "ShowDefaultCertSenderAuthentication(): completed");
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						m_logger.log(Level.INFO, "ShowDefaultCertSenderAuthentication(): failed:");
						String result = "false";

						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			result = cb == null ? future.get() : null;

			m_logger.info("ShowDefaultCertSenderAuthentication(): done");
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	/**
	 * Form with no cb; signcallback, when set, still becomes the callback.
	 */
	public String SignAuthenticationString(String msg, String issuer_dn) {
		return SignAuthenticationString(null, msg, issuer_dn);
	}

	/**
	 * Passes msg and the issuer DN ("" when null) to native SignAuthenticationString. The result
	 * is returned or routed the same way as in SetPresentCardCSP: direct, as a buffered content
	 * ID, or through the callback.
	 */
	public String SignAuthenticationString(final String cb, final String msg, final String issuer_dn) {
		final String fun_name = "SignAuthenticationString()";

		String resp = null;

		final String signedID = ContentBuffer.generateContentID();
		final JSObject obj = JSObject.getWindow(this);
		final String callback = (cb == null) && (mJavascriptSignCallbackFunction != null) ? mJavascriptSignCallbackFunction
				: cb;

		try {
			m_logger.fine("SignAuthenticationString(): running, issuer_dn=" + issuer_dn);
			IsReadyEx();
			IsSupported();

			if (m_config.IsInfoRunMode()) {
				throw new NotSupportedException(fun_name);
			}

			// A null msg is rejected before any native work, not replaced as issuer_dn is; the
			// JNIException is recorded as the bad-parameter error and null is returned.
			if (msg == null) {
				throw new JNIException(JSignerNative.APPLET_ERR_JNI_BAD_PARAM);
			}

			final String issuer_DN = (issuer_dn == null) ? "" : issuer_dn;

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					String resp = m_jni_library.SignAuthenticationString(msg, issuer_DN);

					if ((callback != null) && (mJavascriptSignCallbackFunction != null)) {
						saveContentToBuffer(signedID, resp);
						resp = signedID;
					}

					return resp;
				}
			}, callback == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "SignAuthenticationString(): completed:{0}", new Object[] { result });

						// [optimized_run]
						// if signcallback function is nor function but only
						// content id was specified in response
						// call it in signcallback function with two arguments:
						// function, content id
						// javascript function in this mode is in format:
						// function readSignature(fname, contentid)

						String cbName = "cb";

						Object[] params;

						if (callback.contains("(")) {
							params = new Object[] { result };
							obj.eval("var " + cbName + " = " + callback + ";");
						} else {
							params = new Object[] { "SignAuthenticationString", result };
							cbName = callback;
						}

						obj.call(cbName, params);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						m_logger.log(Level.INFO, "SignAuthenticationString(): failed:{0}", new Object[] { null });

						// [optimized_run]
						// if signcallback function is nor function but only
						// content id was specified in response
						// call it in signcallback function with two arguments:
						// function, content id
						// javascript function in this mode is in format:
						// function readSignature(fname, contentid)

						String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");

						Object[] params;

						if (callback.contains("(")) {
							// On failure the callback gets null as the result, not the "false"
							// that the certificate setters send.
							params = new Object[] { null };
							obj.eval("var " + cbName + " = " + callback + ";");
						} else {
							params = new Object[] { "SignAuthenticationString", null };
							cbName = callback;
						}

						obj.call(cbName, params);
					} catch (JSException e) {
						e.printStackTrace();
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = callback == null ? future.get() : signedID;

			m_logger.info("SignAuthenticationString(): done");
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	public String GetCfgLanguageNumber() {
		return GetCfgLanguageNumber(null);
	}

	/**
	 * Returns the native language number as a decimal string. "-1" is returned when a check or the
	 * native call fails, the failure callback also sends "-1", and null is returned when cb takes
	 * the result.
	 */
	public String GetCfgLanguageNumber(String cb) {
		final String fun_name = "GetCfgLanguageNumber()";

		String resp = "-1";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.fine("GetCfgLanguageNumber(): running");

			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					return String.valueOf(m_jni_library.GetCfgLanguageNumber());
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "GetCfgLanguageNumber(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = "-1";
						m_logger.log(Level.INFO, "GetCfgLanguageNumber(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = cb == null ? future.get() : null;

			m_logger.info("GetCfgLanguageNumber(): response " + resp);
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	/**
	 * Boolean form; a content ID cannot appear here, because this method never uses signcallback.
	 */
	public boolean SetCfgLanguageNumber(int lang_id) {

		return returnBooleanValue(SetCfgLanguageNumber(lang_id, null));
	}

	/**
	 * Passes lang_id unchanged; no range check is made here, so any rejection of a value comes
	 * from the native call.
	 */
	public String SetCfgLanguageNumber(final int lang_id, String cb) {
		final String fun_name = "SetCfgLanguageNumber()";

		String result = "false";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.fine("SetCfgLanguageNumber(): running, lang_id=" + lang_id);
			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					m_jni_library.SetCfgLanguageNumber(lang_id);
					return "true";
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "SetCfgLanguageNumber(): completed:{0}", new Object[] { result });

						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = "false";
						m_logger.log(Level.INFO, "SetCfgLanguageNumber(): failed:{0}", new Object[] { result });

						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			result = cb == null ? future.get() : null;

			m_logger.info("SetCfgLanguageNumber(): response " + result);
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	/**
	 * Form with no cb; signcallback, when set, still becomes the callback, and the return value is
	 * then a content ID.
	 */
	public String Sign(String msg, int add_cert, String issuer_dn) {
		return Sign(null, msg, add_cert, issuer_dn);
	}

	/**
	 * Main signing call: passes msg, add_cert and the issuer DN to native Sign. msg must be
	 * non-null, and add_cert is passed on unchecked. With no callback the native result is
	 * returned directly; with signcallback a content ID is returned and the content is buffered;
	 * with only a cb the raw result goes to that callback.
	 */
	public String Sign(final String cb, final String msg, final int add_cert, final String issuer_dn) {
		final String fun_name = "Sign()";

		String resp = null;

		final String signedID = ContentBuffer.generateContentID();
		final JSObject obj = JSObject.getWindow(this);
		final String callback = (cb == null) && (mJavascriptSignCallbackFunction != null) ? mJavascriptSignCallbackFunction
				: cb;

		try {
			m_logger.log(Level.FINE, "{0}: running, add_cert={1}, issuerDN={2}", new Object[] { fun_name, add_cert, issuer_dn });

			IsReadyEx();
			IsSupported();

			if (msg == null) {
				throw new JNIException(JSignerNative.APPLET_ERR_JNI_BAD_PARAM);
			}

			final String issuer_DN = (issuer_dn == null) ? "" : issuer_dn;

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					String resp = m_jni_library.Sign(msg, add_cert, issuer_DN);

					// The buffer is filled inside the action, before completed runs, so by the
					// time the page's callback receives the ID, getSignature can already return
					// the content.
					if ((callback != null) && (mJavascriptSignCallbackFunction != null)) {
						saveContentToBuffer(signedID, resp);
						resp = signedID;
					}

					return resp;
				}
			}, callback == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "Sign(): completed:{0}", new Object[] { result });

						// [optimized_run]
						// if signcallback function is nor function but only
						// content id was specified in response
						// call it in signcallback function with two arguments:
						// function, content id
						// javascript function in this mode is in format:
						// function readSignature(fname, contentid)

						String cbName = "cb";

						Object[] params;

						// For example, callback "function(id){...}" is called as cb(id), while
						// "readSignature" is called as readSignature("Sign", id).
						if (callback.contains("(")) {
							params = new Object[] { result };
							obj.eval("var " + cbName + " = " + callback + ";");
						} else {
							params = new Object[] { "Sign", result };
							cbName = callback;
						}

						obj.call(cbName, params);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						m_logger.log(Level.INFO, "Sign(): failed:{0}", new Object[] { null });

						// [optimized_run]
						// if signcallback function is nor function but only
						// content id was specified in response
						// call it in signcallback function with two arguments:
						// function, content id
						// javascript function in this mode is in format:
						// function readSignature(fname, contentid)

						String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");

						Object[] params;

						if (callback.contains("(")) {
							params = new Object[] { null };
							obj.eval("var " + cbName + " = " + callback + ";");
						} else {
							params = new Object[] { "Sign", null };
							cbName = callback;
						}

						obj.call(cbName, params);
					} catch (JSException e) {
						e.printStackTrace();
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			// A second signing-style call before getSignature replaces the buffer, so the first ID
			// then fails getSignature's ID check.
			resp = callback == null ? future.get() : signedID;

			m_logger.log(Level.INFO, "{0}: done", fun_name);
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	/**
	 * Form with no cb; signcallback still applies as in Sign.
	 */
	public String SignAddSigner(String pkcs7, int add_cert, String issuer_dn) {
		return SignAddSigner(null, pkcs7, add_cert, issuer_dn);
	}

	/**
	 * Passes the pkcs7 text, add_cert and the issuer DN to native SignAddSigner. Unlike Sign, a
	 * null pkcs7 is not rejected here but sent as "", which leaves its handling to the library.
	 * The result is routed as in Sign.
	 */
	public String SignAddSigner(final String cb, final String pkcs7, final int add_cert, final String issuer_dn) {
		final String fun_name = "SignAddSigner()";

		String resp = null;

		final String signedID = ContentBuffer.generateContentID();
		final JSObject obj = JSObject.getWindow(this);
		final String callback = (cb == null) && (mJavascriptSignCallbackFunction != null) ? mJavascriptSignCallbackFunction
				: cb;

		try {
			m_logger.log(Level.FINE, "{0}: running, add_cert={1}, issuerDN={2}", new Object[] { fun_name, add_cert, issuer_dn });

			IsReadyEx();
			IsSupported();

			final String PKCS7 = (pkcs7 == null) ? "" : pkcs7;
			final String issuer_DN = (issuer_dn == null) ? "" : issuer_dn;

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					String resp = m_jni_library.SignAddSigner(PKCS7, add_cert, issuer_DN);

					if ((callback != null) && (mJavascriptSignCallbackFunction != null)) {
						saveContentToBuffer(signedID, resp);
						resp = signedID;
					}

					return resp;
				}
			}, callback == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "SignAddSigner(): completed:{0}", new Object[] { result });

						// [optimized_run]
						// if signcallback function is nor function but only
						// content id was specified in response
						// call it in signcallback function with two arguments:
						// function, content id
						// javascript function in this mode is in format:
						// function readSignature(fname, contentid)

						String cbName = "cb";

						Object[] params;

						if (callback.contains("(")) {
							params = new Object[] { result };
							obj.eval("var " + cbName + " = " + callback + ";");
						} else {
							params = new Object[] { "SignAddSigner", result };
							cbName = callback;
						}

						obj.call(cbName, params);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						m_logger.log(Level.INFO, "SignAddSigner(): failed:{0}", new Object[] { null });

						// [optimized_run]
						// if signcallback function is nor function but only
						// content id was specified in response
						// call it in signcallback function with two arguments:
						// function, content id
						// javascript function in this mode is in format:
						// function readSignature(fname, contentid)

						String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");

						Object[] params;

						if (callback.contains("(")) {
							params = new Object[] { null };
							obj.eval("var " + cbName + " = " + callback + ";");
						} else {
							params = new Object[] { "SignAddSigner", null };
							cbName = callback;
						}

						obj.call(cbName, params);
					} catch (JSException e) {
						e.printStackTrace();
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = callback == null ? future.get() : signedID;

			m_logger.log(Level.INFO, "{0}: done", fun_name);
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	/**
	 * Boolean form of the string overload below; any failure gives false.
	 */
	public boolean ShowDefaultCertSenderSignature() {
		return returnBooleanValue(ShowDefaultCertSenderSignature(null));
	}

	/**
	 * Calls native ShowDefaultCertSenderSignature and answers "true". Only an explicit cb receives
	 * the answer; signcallback is not used.
	 */
	public String ShowDefaultCertSenderSignature(String cb) {
		final String fun_name = "ShowDefaultCertSenderSignature()";

		String result = "false";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.fine("ShowDefaultCertSenderSignature(): running");
			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					m_jni_library.ShowDefaultCertSenderSignature();
					return "true";
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "ShowDefaultCertSenderSignature(): completed");
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						m_logger.log(Level.INFO, "ShowDefaultCertSenderSignature(): failed:");
						String result = "false";
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			result = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: done", fun_name);
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	/**
	 * Boolean form that goes through SetSignCert's one-argument form, so signcallback still
	 * applies and a content ID counts as true.
	 */
	public boolean SetDefaultCertSenderSignature(String issuer_dn) {
		return returnBooleanValue(SetSignCert(issuer_dn));
	}

	/**
	 * Same as SetSignCert(issuer_dn, cb).
	 */
	public String SetDefaultCertSenderSignature(String issuer_dn, String cb) {
		return SetSignCert(issuer_dn, cb);
	}

	/**
	 * Form with no cb that returns the string answer; signcallback still applies.
	 */
	public String SetSignCert(String issuer_dn) {
		return SetSignCert(issuer_dn, null);
	}

	/**
	 * Passes the issuer DN ("" when null) to native SetSignCert and answers "true". It is routed
	 * like SetAuthenticationCert, including the content ID under signcallback and "false" to the
	 * callback on failure.
	 */
	public String SetSignCert(final String issuer_dn, String cb) {
		final String fun_name = "SetSignCert()";

		String resp = "false";

		final String signedID = ContentBuffer.generateContentID();
		final JSObject obj = JSObject.getWindow(this);
		final String callback = (cb == null) && (mJavascriptSignCallbackFunction != null) ? mJavascriptSignCallbackFunction
				: cb;

		try {
			m_logger.log(Level.FINE, "{0}: running, issuer_dn={1}", new Object[] { fun_name, issuer_dn });
			IsReadyEx();
			IsSupported();

			final String issuer_DN = (issuer_dn == null) ? "" : issuer_dn;

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					String resp = "false";

					m_jni_library.SetSignCert(issuer_DN);

					resp = "true";

					if ((callback != null) && (mJavascriptSignCallbackFunction != null)) {
						saveContentToBuffer(signedID, resp);
						resp = signedID;
					}

					return resp;
				}
			}, callback == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "SetSignCert(): completed:{0}", new Object[] { result });

						// [optimized_run]
						// if signcallback function is nor function but only
						// content id was specified in response
						// call it in signcallback function with two arguments:
						// function, content id
						// javascript function in this mode is in format:
						// function readSignature(fname, contentid)

						String cbName = "cb";

						Object[] params;

						if (callback.contains("(")) {
							params = new Object[] { result };
							obj.eval("var " + cbName + " = " + callback + ";");
						} else {
							params = new Object[] { "SetSignCert", result };
							cbName = callback;
						}

						obj.call(cbName, params);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = "false";
						m_logger.log(Level.INFO, "SetSignCert(): failed:{0}", new Object[] { result });

						// [optimized_run]
						// if signcallback function is nor function but only
						// content id was specified in response
						// call it in signcallback function with two arguments:
						// function, content id
						// javascript function in this mode is in format:
						// function readSignature(fname, contentid)

						String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");

						Object[] params;

						if (callback.contains("(")) {
							params = new Object[] { result };
							obj.eval("var " + cbName + " = " + callback + ";");
						} else {
							params = new Object[] { "SetSignCert", result };
							cbName = callback;
						}

						obj.call(cbName, params);
					} catch (JSException e) {
						e.printStackTrace();
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = callback == null ? future.get() : signedID;

			m_logger.log(Level.INFO, "{0}: result {1}", new Object[] { fun_name, resp });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	public String Verify(String signedMsg) {
		return Verify(null, signedMsg);
	}

	/**
	 * Passes signedMsg to native Verify and returns its string result. It uses neither
	 * signcallback nor the buffer, so the answer comes back directly or through cb. A null
	 * signedMsg is recorded as the bad-parameter error.
	 */
	public String Verify(String cb, final String signedMsg) {
		final String fun_name = "Verify()";

		String resp = null;
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);
			IsReadyEx();
			IsSupported();

			if (signedMsg == null) {
				throw new JNIException(JSignerNative.APPLET_ERR_JNI_BAD_PARAM);
			}

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					return m_jni_library.Verify(signedMsg);
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "Verify(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = null;
						m_logger.log(Level.INFO, "Verify(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: done", fun_name);
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	/**
	 * Synchronous read of the native verify flags, with no callback form. 0 is returned on any
	 * failure, so telling a failure from zero flags needs GetLastErrorNumber.
	 */
	public int GetVerifyFlags() {
		final String fun_name = "GetVerifyFlags()";

		int resp = 0;

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);
			IsReadyEx();
			IsSupported();

			resp = m_jni_library.GetVerifyFlags();

			m_logger.log(Level.INFO, "{0}: result {1}", new Object[] { fun_name, Integer.toHexString(resp) });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	/**
	 * Synchronous setter: it returns true only after the native call has returned. Flags are
	 * logged in hex; for example, 18 is logged as 12.
	 */
	public boolean SetCertSelFlags(int flags) {
		final String fun_name = "SetCertSelFlags()";

		boolean result = false;

		try {
			m_logger.log(Level.FINE, "{0}: running, flags: {1}", new Object[] { fun_name, Integer.toHexString(flags) });
			IsReadyEx();
			IsSupported();

			m_jni_library.SetCertSelFlags(flags);
			result = true;

			m_logger.log(Level.INFO, "{0}: done", fun_name);
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	/**
	 * Synchronous read with no callback form. It returns 0 when a check or the native call fails;
	 * the value is logged in hex.
	 */
	public int GetCertSelFlags() {
		final String fun_name = "GetCertSelFlags()";

		int resp = 0;

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);
			IsReadyEx();
			IsSupported();

			resp = m_jni_library.GetCertSelFlags();

			m_logger.log(Level.INFO, "{0}: result {1}", new Object[] { fun_name, Integer.toHexString(resp) });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	/**
	 * Passes cert_snums to the library as given, null included; unlike the string setters that use
	 * the executor, it does not replace null with "".
	 */
	public boolean SetCertSelSerialNumbers(String cert_snums) {
		final String fun_name = "SetCertSelSerialNumbers()";

		boolean result = false;

		try {
			m_logger.log(Level.FINE, "{0}: running, cert_snums: {1}", new Object[] { fun_name, cert_snums });
			IsReadyEx();
			IsSupported();

			m_jni_library.SetCertSelSerialNumbers(cert_snums);
			result = true;

			m_logger.log(Level.INFO, "{0}: done", fun_name);
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	/**
	 * Synchronous read of the serial number text; it returns null when a check or the native call
	 * fails.
	 */
	public String GetCertSelSerialNumbers() {
		final String fun_name = "GetCertSelSerialNumbers()";

		String resp = null;

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);
			IsReadyEx();
			IsSupported();

			resp = m_jni_library.GetCertSelSerialNumbers();

			m_logger.log(Level.INFO, "{0}: result {1}", new Object[] { fun_name, resp });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	/**
	 * The no-callback form returns the text "true" or "false", not a boolean as most other
	 * setters' one-argument forms do.
	 */
	public String SetCryptFlags(int flags) {
		return SetCryptFlags(flags, null);
	}

	/**
	 * Passes flags to native SetCryptFlags. The callback gets "true", or "false" on failure; the
	 * method returns null when cb takes the answer.
	 */
	public String SetCryptFlags(final int flags, String cb) {
		final String fun_name = "SetCryptFlags()";

		String result = "false";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running, flags: {1}", new Object[] { fun_name, Integer.toHexString(flags) });

			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					m_jni_library.SetCryptFlags(flags);
					return "true";
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "SetCryptFlags(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = "false";
						m_logger.log(Level.INFO, "SetCryptFlags(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			result = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: done", fun_name);
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	public String GetCryptFlags() {
		return GetCryptFlags(null);
	}

	/**
	 * The flags come back as a decimal string, and the log line converts them to hex; for example,
	 * "16" is logged as 10. A failure before the call returns "0", while the failure callback
	 * sends null.
	 */
	public String GetCryptFlags(String cb) {
		final String fun_name = "GetCryptFlags()";

		String resp = "0";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);
			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					return String.valueOf(m_jni_library.GetCryptFlags());
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "GetCryptFlags(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = null;
						m_logger.log(Level.INFO, "GetCryptFlags(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: result {1}", new Object[] { fun_name, resp == null ? "null" : Integer.toHexString(Integer.parseInt(resp)) });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	public String GetAbout() {
		return GetAbout(null);
	}

	/**
	 * Needs readiness but not sign mode. In info mode it returns only m_about; in sign mode it
	 * appends the library's about text after a fixed label.
	 */
	public String GetAbout(String cb) {
		final String fun_name = "GetAbout()";

		String resp = null;
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);

			IsReadyEx();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					String resp = m_about;

					if (m_jni_library != null) {
						resp += ", ActiveX: " + m_jni_library.GetAbout();
					}

					return resp;
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "GetAbout(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = null;
						m_logger.log(Level.INFO, "GetAbout(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, resp });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	public String GetProviderInfo(int val_type, String csp_name, int csp_type) {
		return GetProviderInfo(null, val_type, csp_name, csp_type);
	}

	/**
	 * Passes val_type, the provider name ("" when null) and csp_type to native GetProviderInfo and
	 * returns its string; the library decides what each val_type selects.
	 */
	public String GetProviderInfo(String cb, final int val_type, final String csp_name, final int csp_type) {
		final String fun_name = "GetProviderInfo()";

		String resp = null;
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running, type={1},csp={2}:{3}", new Object[] { fun_name, val_type, csp_name, csp_type });
			IsReadyEx();
			IsSupported();

			final String CSP_name = csp_name == null ? "" : csp_name;

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					return m_jni_library.GetProviderInfo(val_type, CSP_name, csp_type);
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "GetProviderInfo(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = null;
						m_logger.log(Level.INFO, "GetProviderInfo(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: done", fun_name);
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	/**
	 * Boolean form of the string overload below; any failure gives false.
	 */
	public boolean SetApplicationProfile(int profile) {
		return returnBooleanValue(SetApplicationProfile(profile, null));
	}

	/**
	 * Passes profile to native SetApplicationProfile and answers "true", or "false" to the
	 * callback on failure.
	 */
	public String SetApplicationProfile(final int profile, String cb) {
		final String fun_name = "SetApplicationProfile()";

		String result = "false";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running, flags: {1}", new Object[] { fun_name, profile });

			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					m_jni_library.SetApplicationProfile(profile);
					return "true";
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "SetApplicationProfile(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = "false";
						m_logger.log(Level.INFO, "SetApplicationProfile(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			result = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: done", fun_name);
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	public String GetApplicationProfile() {
		return GetApplicationProfile(null);
	}

	/**
	 * Returns the profile as a decimal string. A failure before the call returns "0", while the
	 * failure callback sends "-1".
	 */
	public String GetApplicationProfile(String cb) {
		final String fun_name = "GetApplicationProfile()";

		String resp = "0";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);
			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					return String.valueOf(m_jni_library.GetApplicationProfile());
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "GetApplicationProfile(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = "-1";
						m_logger.log(Level.INFO, "GetApplicationProfile(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: result {1}", new Object[] { fun_name, resp });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	/**
	 * Boolean form of the string overload below; any failure gives false.
	 */
	public boolean SetGetCert4CardURL(String url) {
		return returnBooleanValue(SetGetCert4CardURL(url, null));
	}

	/**
	 * Passes url ("" when null) to native SetGetCert4CardURL and answers "true". The URL is stored
	 * by the library and is not checked against the whitelist here.
	 */
	public String SetGetCert4CardURL(final String url, String cb) {
		final String fun_name = "SetGetCert4CardURL()";

		String result = "false";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running, url={1}", new Object[] { fun_name, url });
			IsReadyEx();
			IsSupported();

			final String URL = (url == null) ? "" : url;

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					m_jni_library.SetGetCert4CardURL(URL);
					return "true";
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "SetGetCert4CardURL(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = "false";
						m_logger.log(Level.INFO, "SetGetCert4CardURL(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			result = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: result {1}", new Object[] { fun_name, result });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	public String GetGetCert4CardURL() {
		return GetGetCert4CardURL(null);
	}

	/**
	 * Returns the URL string held by the native library, or null on failure or when cb takes it.
	 */
	public String GetGetCert4CardURL(String cb) {
		final String fun_name = "GetGetCert4CardURL()";

		String resp = null;
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);
			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					return m_jni_library.GetGetCert4CardURL();
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "GetGetCert4CardURL(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = null;
						m_logger.log(Level.INFO, "GetGetCert4CardURL(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, resp });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	/**
	 * Form with no cb; it returns the text "true" on success and null on failure.
	 */
	public String SetMessagePreviewRTF(String rtf) {
		return SetMessagePreviewRTF(null, rtf);
	}

	/**
	 * Passes the RTF text ("" when null) to native SetMessagePreviewRTF. The text is logged by
	 * length only, and the failure callback receives null, not "false".
	 */
	public String SetMessagePreviewRTF(String cb, final String rtf) {
		final String fun_name = "SetMessagePreviewRTF()";

		String result = "false";
		final JSObject obj = JSObject.getWindow(this);

		try {
			final String RTF = (rtf == null) ? "" : rtf;

			m_logger.log(Level.FINE, "{0}: running, length={1}", new Object[] { fun_name, RTF.length() });
			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					m_jni_library.SetMessagePreviewRTF(RTF);
					return "true";
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "SetMessagePreviewRTF(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = null;
						m_logger.log(Level.INFO, "SetMessagePreviewRTF(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			result = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: result {1}", new Object[] { fun_name, result });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	/**
	 * Synchronous read of the preview text with no callback form; it returns null on failure.
	 */
	public String GetMessagePreviewRTF() {
		final String fun_name = "GetMessagePreviewRTF()";

		String resp = null;

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);
			IsReadyEx();
			IsSupported();

			resp = m_jni_library.GetMessagePreviewRTF();

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, resp });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	/**
	 * Boolean form of the string overload below; any failure gives false.
	 */
	public boolean SetCodePage(long cp) {
		return returnBooleanValue(SetCodePage(cp, null));
	}

	/**
	 * Passes the long code page value unchanged to native SetCodePage and answers "true", or
	 * "false" to the callback on failure.
	 */
	public String SetCodePage(final long cp, String cb) {
		final String fun_name = "SetCodePage()";

		String result = "false";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: cp={1}", new Object[] { fun_name, cp });
			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					m_jni_library.SetCodePage(cp);
					return "true";
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "SetCodePage(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = "false";
						m_logger.log(Level.INFO, "SetCodePage(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			result = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, result });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	public String GetCodePage() {
		return GetCodePage(null);
	}

	/**
	 * Returns the code page as a decimal string; "-1" is returned when a check or the call fails,
	 * and the same "-1" goes to the failure callback.
	 */
	public String GetCodePage(String cb) {
		final String fun_name = "GetCodePage()";

		String resp = "-1";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.fine("GetCodePage()");
			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					return String.valueOf(m_jni_library.GetCodePage());
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "GetCodePage(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = "-1";
						m_logger.log(Level.INFO, "GetCodePage(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, resp });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	/**
	 * Boolean form of the string overload below; any failure gives false.
	 */
	public boolean SetCertDaysToExpireNotice(int days) {
		return returnBooleanValue(SetCertDaysToExpireNotice(days, null));
	}

	/**
	 * Passes days unchanged to native SetCertDaysToExpireNotice; no range check is made here.
	 */
	public String SetCertDaysToExpireNotice(final int days, String cb) {
		final String fun_name = "SetCertDaysToExpireNotice()";

		String result = "false";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: cp={1}", new Object[] { fun_name, days });
			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					m_jni_library.SetCertDaysToExpireNotice(days);
					return "true";
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "SetCertDaysToExpireNotice(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = "false";
						m_logger.log(Level.INFO, "SetCertDaysToExpireNotice(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			result = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, result });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	public String GetCertDaysToExpireNotice() {
		return GetCertDaysToExpireNotice(null);
	}

	/**
	 * Returns the notice days as a decimal string; "-1" marks a failed check or call, both as
	 * return value and in the failure callback.
	 */
	public String GetCertDaysToExpireNotice(String cb) {
		final String fun_name = "GetCertDaysToExpireNotice()";

		String result = "-1";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.fine("GetCertDaysToExpireNotice()");
			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					return String.valueOf(m_jni_library.GetCertDaysToExpireNotice());
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "GetCertDaysToExpireNotice(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = "-1";
						m_logger.log(Level.INFO, "GetCertDaysToExpireNotice(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			result = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, result });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	/**
	 * Boolean form of the string overload below; any failure gives false.
	 */
	public boolean SetCertDaysToExpireWarning(int days) {
		return returnBooleanValue(SetCertDaysToExpireWarning(days, null));
	}

	/**
	 * Passes days unchanged to native SetCertDaysToExpireWarning; like the notice setter, it
	 * answers "true" or sends "false" on failure.
	 */
	public String SetCertDaysToExpireWarning(final int days, String cb) {
		final String fun_name = "SetCertDaysToExpireWarning()";

		String result = "false";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: cp={1}", new Object[] { fun_name, days });
			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					m_jni_library.SetCertDaysToExpireWarning(days);
					return "true";
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "SetCertDaysToExpireWarning(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = "false";
						m_logger.log(Level.INFO, "SetCertDaysToExpireWarning(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			result = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, result });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	public String GetCertDaysToExpireWarning() {
		return GetCertDaysToExpireWarning(null);
	}

	/**
	 * Returns the warning days as a decimal string, or "-1" when a check or the call fails.
	 */
	public String GetCertDaysToExpireWarning(String cb) {
		final String fun_name = "GetCertDaysToExpireWarning()";

		String result = "-1";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.fine("GetCertDaysToExpireWarning()");
			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					return String.valueOf(m_jni_library.GetCertDaysToExpireWarning());
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "GetCertDaysToExpireWarning(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = "-1";
						m_logger.log(Level.INFO, "GetCertDaysToExpireWarning(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			result = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, result });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	/**
	 * Boolean form of the string overload below; any failure gives false.
	 */
	public boolean SetCertInfoQCURL(String url) {
		return returnBooleanValue(SetCertInfoQCURL(url, null));
	}

	/**
	 * Passes url ("" when null) to native SetCertInfoQCURL and answers "true".
	 */
	public String SetCertInfoQCURL(final String url, String cb) {
		final String fun_name = "SetCertInfoQCURL()";

		String result = "false";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running, url={1}", new Object[] { fun_name, url });
			IsReadyEx();
			IsSupported();

			final String URL = (url == null) ? "" : url;

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					m_jni_library.SetCertInfoQCURL(URL);
					return "true";
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "SetCertInfoQCURL(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = "false";
						m_logger.log(Level.INFO, "SetCertInfoQCURL(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			result = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: result {1}", new Object[] { fun_name, result });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	public String GetCertInfoQCURL() {
		return GetCertInfoQCURL(null);
	}

	/**
	 * Returns the URL string held by the library, or null on failure or when cb takes it.
	 */
	public String GetCertInfoQCURL(String cb) {
		final String fun_name = "GetCertInfoQCURL()";

		String resp = null;
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);
			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					return m_jni_library.GetCertInfoQCURL();
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "GetCertInfoQCURL(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = null;
						m_logger.log(Level.INFO, "GetCertInfoQCURL(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, resp });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	/**
	 * Boolean form of the string overload below; any failure gives false.
	 */
	public boolean SetCertInfoSCURL(String url) {
		return returnBooleanValue(SetCertInfoSCURL(url, null));
	}

	/**
	 * Passes url ("" when null) to native SetCertInfoSCURL and answers "true".
	 */
	public String SetCertInfoSCURL(final String url, String cb) {
		final String fun_name = "SetCertInfoSCURL()";

		String result = "false";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running, url={1}", new Object[] { fun_name, url });
			IsReadyEx();
			IsSupported();

			final String URL = (url == null) ? "" : url;

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					m_jni_library.SetCertInfoSCURL(URL);
					return "true";
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "SetCertInfoSCURL(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = "false";
						m_logger.log(Level.INFO, "SetCertInfoSCURL(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			result = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: result {1}", new Object[] { fun_name, result });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	public String GetCertInfoSCURL() {
		return GetCertInfoSCURL(null);
	}

	/**
	 * Returns the URL string held by the library, or null on failure or when cb takes it.
	 */
	public String GetCertInfoSCURL(String cb) {
		final String fun_name = "GetCertInfoSCURL()";

		String resp = null;
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);
			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					return m_jni_library.GetCertInfoSCURL();
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "GetCertInfoSCURL(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = null;
						m_logger.log(Level.INFO, "GetCertInfoSCURL(): failed:{0}", new Object[] { result });
						String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, resp });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	/**
	 * Boolean form of the string overload below; any failure gives false.
	 */
	public boolean SetLogLevel(int level) {
		return returnBooleanValue(SetLogLevel(level, null));
	}

	/**
	 * Sets the native library's log level, not the java.util.logging level of m_logger, which
	 * setUpLogger configures from its file.
	 */
	public String SetLogLevel(final int level, String cb) {
		final String fun_name = "SetLogLevel()";

		String result = "false";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: level={1}", new Object[] { fun_name, level });
			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					m_jni_library.SetLogLevel(level);
					return "true";
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "SetLogLevel(): completed");
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						m_logger.log(Level.INFO, "SetLogLevel(): failed:");
						String result = "false";
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			result = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, result });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	public String GetLogLevel() {
		return GetLogLevel(null);
	}

	/**
	 * Returns the native log level as a decimal string. A failure before the call returns "-1",
	 * while the failure callback sends null.
	 */
	public String GetLogLevel(String cb) {
		final String fun_name = "GetLogLevel()";

		String result = "-1";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.fine("GetLogLevel()");
			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					return String.valueOf(m_jni_library.GetLogLevel());
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "GetLogLevel(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = null;
						m_logger.log(Level.INFO, "GetLogLevel(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			result = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, result });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	public String GetLog() {
		return GetLog(null);
	}

	/**
	 * Returns the native log text. Only its length is written to the Java log, so the text itself
	 * is not copied there.
	 */
	public String GetLog(String cb) {
		final String fun_name = "GetLog()";

		String resp = null;
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);
			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					return m_jni_library.GetLogString();
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "GetLog(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = null;
						m_logger.log(Level.INFO, "GetLog(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = cb == null ? future.get() : null;

			// Logs the length of the text, or "null" when there is no text.
			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, resp == null ? "null" : resp.length() });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	public String LogClear() {
		return LogClear(null);
	}

	/**
	 * Clears the native log and answers "true". A failure before the call returns "false", while
	 * the failure callback sends null.
	 */
	public String LogClear(String cb) {
		final String fun_name = "LogClear()";

		String result = "false";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);
			IsReadyEx();
			IsSupported();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					m_jni_library.LogClear();
					return "true";
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "LogClear(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = null;
						m_logger.log(Level.INFO, "LogClear(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			result = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: result {1}", new Object[] { fun_name, result });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return result;
	}

	public String getRuntimeVersion() {
		return getRuntimeVersion(null);
	}

	/**
	 * Returns the Java version cached by SetInfoData. It needs readiness but not sign mode, so it
	 * also works in info mode.
	 */
	public String getRuntimeVersion(String cb) {
		final String fun_name = "getRuntimeVersion()";

		String resp = null;
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);
			IsReadyEx();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					return m_java_version;
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "getRuntimeVersion(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = null;
						m_logger.log(Level.INFO, "getRuntimeVersion(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, resp });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	public String getOsVersion() {
		return getOsVersion(null);
	}

	/**
	 * Returns the OS name cached by SetInfoData; works in both run modes once ready.
	 */
	public String getOsVersion(String cb) {
		final String fun_name = "getOsVersion()";

		String resp = null;
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);
			IsReadyEx();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					return m_os_version;
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "getOsVersion(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = null;
						m_logger.log(Level.INFO, "getOsVersion(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, resp });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	public String getSpVersion() {
		return getSpVersion(null);
	}

	/**
	 * Returns the value cached by SetInfoData from AppletInfo.getSPVersion; works in both run
	 * modes once ready.
	 */
	public String getSpVersion(String cb) {
		final String fun_name = "getSpVersion()";

		String resp = null;
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);
			IsReadyEx();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					return m_sp_version;
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "getSpVersion(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = null;
						m_logger.log(Level.INFO, "getSpVersion(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, resp });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	public String getIcaVersion() {
		return getIcaVersion(null);
	}

	/**
	 * Returns the secure store version cached by SetInfoData from AppletInfo; works in both run
	 * modes once ready.
	 */
	public String getIcaVersion(String cb) {
		final String fun_name = "getIcaVersion()";

		String resp = null;
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);
			IsReadyEx();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					return m_ica_version;
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "getIcaVersion(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = null;
						m_logger.log(Level.INFO, "getIcaVersion(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, resp });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	public String getUsbSupport() {
		return getUsbSupport(null);
	}

	/**
	 * Returns "1" when USB support was detected, and "0" when it was not or when SetInfoData has
	 * not run. "-1" marks a failed check, both as return value and in the failure callback.
	 */
	public String getUsbSupport(String cb) {
		final String fun_name = "getUsbSupport()";

		String resp = "-1";
		final JSObject obj = JSObject.getWindow(this);

		try {
			m_logger.log(Level.FINE, "{0}: running", fun_name);
			IsReadyEx();

			AppletExecutor executor = new AppletExecutor();
			Future<String> future = executor.execute(new AppletAction<String>() {
				@Override
				public String run() throws Exception {
					String resp = "0";

					if (m_usb_support != null) {
						resp = m_usb_support ? "1" : "0";
					}

					return resp;
				}
			}, cb == null ? null : new FutureCallback<String>() {
				@Override
				public void completed(String result) {
					try {
						m_logger.log(Level.INFO, "getUsbSupport(): completed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void failed(Exception ex) {
					ProcessAppletException(fun_name, ex);

					try {
						String result = "-1";
						m_logger.log(Level.INFO, "getUsbSupport(): failed:{0}", new Object[] { result });
						final String cbName = "cb";
						obj.eval("var " + cbName + " = " + cb + ";");
						obj.call(cbName, result);
					} catch (JSException e) {
						ProcessAppletException(fun_name, e);
					}
				}

				public void cancelled() {
				}
			});

			resp = cb == null ? future.get() : null;

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, resp });
		} catch (Exception ex) {
			ProcessAppletException(fun_name, ex);
		}

		return resp;
	}

	/**
	 * Returns the buffered content, base64 encoded, for signedID. There is no readiness check and
	 * no callback. When the buffer is empty or holds another ID, the bad-parameter exception is
	 * only logged; m_last_error is not changed and null is returned.
	 */
	public String getSignature(String signedID) {
		final String fun_name = "getSignature()";

		String resp = null;

		try {
			m_logger.log(Level.FINE, "{0}, id {1}", new Object[] { fun_name, signedID });

			if ((mContentBufferOut == null) || !mContentBufferOut.equalsContentID(signedID)) {
				JSignerNative.APPLET_ERR_JNI_BAD_PARAM.throwException();
			}

			resp = mContentBufferOut.getContentBase64();

			m_logger.log(Level.INFO, "{0}: response {1}", new Object[] { fun_name, resp });
		} catch (JNIException ex) {
			m_logger.log(Level.SEVERE, null, ex);
		}

		return resp;
	}

	/**
	 * Stores contentB64 under contentID in a fresh ContentBuffer, which replaces any earlier one.
	 * A null or empty ID raises the bad-parameter error. If putContent returns false, the
	 * no-content error is raised; the new, unfilled buffer stays in place, so getSignature still
	 * fails for that ID.
	 */
	private void saveContentToBuffer(String contentID, String contentB64) throws JNIException {
		if ((contentID == null) || contentID.isEmpty()) {
			JSignerNative.APPLET_ERR_JNI_BAD_PARAM.throwException();
		}

		mContentBufferOut = new ContentBuffer();

		if (!mContentBufferOut.putContent(contentID, contentB64, null, null, null, null, false)) {
			JSignerNative.APPLET_ERR_JNI_NO_CONTENT.throwException();
		}
	}
}

/*
 * Binds Java to the native signing library named below: the base class loads it by that name, and
 * each native method forwards one call of the applet's page API to it, throwing JNIException on
 * failure. The constants build error codes in the layout the native side uses and wrap them as
 * AppletError values; the applet reports these to the page through its last-error number and text.
 * The sign-mode tests call Load and then Initialize, with the folder holding the library and its
 * store, before any other call.
 */
package cz.valsanix.applet.jsigner;

import cz.valsanix.applet.AppletError;
import cz.valsanix.applet.JNIException;
import cz.valsanix.jni.NativeLibrary;

class JSignerNative extends NativeLibrary {

	// the native library that the update installs beside the applet's files
	private final static String mLibraryName = "icasignerjni";

	public JSignerNative() {
		// Only the base name goes to the base class; GetFullName turns it into the platform's file
		// name, with or without a folder in front.
		super(mLibraryName);
	}

	/**
	 * Zero means success; APPLET_STATUS_OK pairs it with "ok", which the page reads as the last
	 * error after a good call.
	 */
	private final static long STATUS_OK = 0;

	// HRESULT-style codes: severity in bit 31, facility in bits 16 to 26, the code in the low 16 bits
	private final static long SEVERITY_ERROR = 1;
	/**
	 * The value must fit the 11 facility bits, so at most 2047.
	 */
	private final static long FACILITY_ICANATIVE = 1922;
	/**
	 * Worked out: 65536 * 1922 = 125,960,192 (0x07820000) puts the facility at bit 16. Adding
	 * 2147483648 sets bit 31, which gives 2,273,443,840 (0x87820000). This sum is past the int
	 * range, so every code here is a long.
	 */
	private final static long ERR_JNI_BASE = (65536 * FACILITY_ICANATIVE + SEVERITY_ERROR * 2147483648L);
	// ERR not ready
	private final static long ERR_JNI_NOTREADY = (ERR_JNI_BASE + 2);
	// ERR Java exception
	private final static long ERR_JNI_JAVA_EXCEPTION = (ERR_JNI_BASE + 3);
	// ERR Bad parameter
	private final static long ERR_JNI_BAD_PARAM = (ERR_JNI_BASE + 17);
	// ERR no content
	private final static long ERR_JNI_NO_CONTENT = (ERR_JNI_BASE + 19);

	public final static AppletError APPLET_STATUS_OK = new AppletError(STATUS_OK, "ok");
	/**
	 * This is 0x87820002, or 2,273,443,842, the number GetLastErrorNumber shows when the page's
	 * host is refused.
	 */
	public final static AppletError APPLET_ERR_JNI_NOTREADY = new AppletError(ERR_JNI_NOTREADY, "not ready");
	/**
	 * Sign in info mode reports this code, with the reason in the error text.
	 */
	public final static AppletError APPLET_ERR_JNI_EXCEPTION = new AppletError(ERR_JNI_JAVA_EXCEPTION, "Java exception");
	/**
	 * Reported for a null message to sign and for an unknown valType in GetProviderInfo.
	 */
	public final static AppletError APPLET_ERR_JNI_BAD_PARAM = new AppletError(ERR_JNI_BAD_PARAM, "bad param");
	public final static AppletError APPLET_ERR_JNI_NO_CONTENT = new AppletError(ERR_JNI_NO_CONTENT, "no content");

	// initialization
	public native void Initialize(String path) throws JNIException;
	public native void Reset() throws JNIException;
	public native String GetAbout() throws JNIException;

	// card and provider
	public native String SetPresentCardCSP() throws JNIException;
	public native String GetCryptographicServiceProvider() throws JNIException;
	/**
	 * In the tests, valType 1 gives the provider name, 2 gives "1" and 3 gives "2". An unknown
	 * cspName fails with "provider not found".
	 */
	public native String GetProviderInfo(int valType, String cspName, int cspType) throws JNIException;

	// certificate selection
	public native void SetSignCert(String issuerDN) throws JNIException;
	public native void SetCertAuthentication(String issuerDN) throws JNIException;
	public native void ShowDefaultCertSenderSignature() throws JNIException;
	public native void ShowDefaultCertSenderAuthentication() throws JNIException;
	public native void SetCertSelFlags(int flags) throws JNIException;
	public native int GetCertSelFlags() throws JNIException;
	public native void SetCertSelSerialNumbers(String serialNumbers) throws JNIException;
	public native String GetCertSelSerialNumbers() throws JNIException;

	// signing
	public native String Sign(String msg, int addCert, String issuerDN) throws JNIException;
	/**
	 * Adds a signature to an existing base64 PKCS#7 and keeps its content. The issuer matches
	 * without regard to case in the tests.
	 */
	public native String SignAddSigner(String pkcs7, int addCert, String issuerDN) throws JNIException;
	public native String SignAuthenticationString(String msg, String issuerDN) throws JNIException;
	/**
	 * Returns the signed content. GetVerifyFlags then reads 3 after a valid signature and 0 after
	 * an invalid one in the tests.
	 */
	public native String Verify(String signedMsg) throws JNIException;
	public native int GetVerifyFlags() throws JNIException;

	// settings
	public native void SetCfgLanguageNumber(int langId) throws JNIException;
	public native int GetCfgLanguageNumber() throws JNIException;
	public native void SetCryptFlags(int flags) throws JNIException;
	public native int GetCryptFlags() throws JNIException;
	public native void SetApplicationProfile(int profile) throws JNIException;
	public native int GetApplicationProfile() throws JNIException;
	public native void SetGetCert4CardURL(String url) throws JNIException;
	public native String GetGetCert4CardURL() throws JNIException;
	public native void SetCertInfoQCURL(String url) throws JNIException;
	public native String GetCertInfoQCURL() throws JNIException;
	public native void SetCertInfoSCURL(String url) throws JNIException;
	public native String GetCertInfoSCURL() throws JNIException;
	public native void SetMessagePreviewRTF(String rtf) throws JNIException;
	public native String GetMessagePreviewRTF() throws JNIException;
	/**
	 * Selects the encoding of the signed content, for example 1250 for windows-1250. It is 65001
	 * after a reset, and 1 is refused.
	 */
	public native void SetCodePage(long cp) throws JNIException;
	public native long GetCodePage() throws JNIException;
	public native void SetCertDaysToExpireNotice(int days) throws JNIException;
	public native int GetCertDaysToExpireNotice() throws JNIException;
	public native void SetCertDaysToExpireWarning(int days) throws JNIException;
	public native int GetCertDaysToExpireWarning() throws JNIException;

	// log
	public native void SetLogLevel(int level) throws JNIException;
	public native int GetLogLevel() throws JNIException;
	public native String GetLogString() throws JNIException;
	public native void LogClear() throws JNIException;
}

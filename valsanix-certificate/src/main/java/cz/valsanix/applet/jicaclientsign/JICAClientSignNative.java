/*
 * Declares the error codes and native entry points of the signing library that Java calls through
 * JNI. Each code follows the HRESULT layout: the severity bit sits above a facility number shifted
 * by 16 bits, and a running number is added to that base. Each code is paired with a message in a
 * public AppletError constant, and callers raise those constants. The native methods cover four
 * areas: initialization, loading certificate stores (Windows, PKCS#11, PKCS#12), CMS, CAdES and
 * PAdES signing and co-signing, and reading timestamp serial numbers. Each native method reports
 * failure by throwing JNIException, not by returning a status.
 */
package cz.valsanix.applet.jicaclientsign;

import cz.valsanix.applet.AppletError;
import cz.valsanix.applet.JNIException;
import cz.valsanix.jni.NativeLibrary;

/**
 * The native methods are instance methods, so callers need an object.
 * JICAClientSignNativePlatformInstance creates one at class load and hands that single object out.
 */
class JICAClientSignNative extends NativeLibrary {

	/**
	 * Bare library name with no prefix or extension. It is the only thing this class passes to
	 * NativeLibrary.
	 */
	private final static String mLibraryName = "icaclientsignjni";

        
        /***
         * knihovna wrapperu, ktera se kompiluje k jave
         */
        
	public JICAClientSignNative() {
		// What happens when the library is absent is decided by the NativeLibrary constructor, not
		// here.
		super(mLibraryName);
        }

        
        /***
         * spolecne definice
         */
        
        
        private final static long SEVERITY_SUCCESS    = 0;
        /**
         * The multiplier 2147483648 is 2^31, so SEVERITY_ERROR sets bit 31, the failure bit, in
         * every base built below.
         */
        private final static long SEVERITY_ERROR      = 1;
        
        /**
         * Zero is the only success code declared; APPLET_STATUS_OK carries it.
         */
        private final static long STATUS_OK              = 0;
        
        /**
         * The facility is shifted left 16 bits by multiplying by 65536, so the Win32 base is
         * 2147483648 + 7*65536 = 2147942400, which is 0x80070000.
         */
        private final static long FACILITY_WIN32         = 7;
        // SEVERITY_ERROR * HRESULT_SEVERITY_BASE + FACILITY_WIN32 * HRESULT_BASE
        private final static long HRESULT_WIN32_BASE     = (SEVERITY_ERROR* 2147483648L                       + FACILITY_WIN32                              *65536);
        
        /**
         * Same layout with facility 9: 2147483648 + 9*65536 = 2148073472, which is 0x80090000.
         */
        private final static long FACILITY_SSPI          = 9;
        // SEVERITY_ERROR * HRESULT_SEVERITY_BASE + FACILITY_SSPI * HRESULT_BASE
        private final static long HRESULT_SSPI_BASE      = (SEVERITY_ERROR* 2147483648L                       + FACILITY_SSPI                               *65536);
        
        /**
         * The library's own facility gives ERR_JNI_BASE = 1922*65536 + 2147483648 = 2273443840
         * (0x87820000). The ERR_JNI_* codes add 1 through 19 to it, so ERR_JNI_INITIALIZE is
         * 0x87820001 and ERR_JNI_NO_CONTENT is 0x87820013. Keeping these in long leaves them
         * positive; a Java int would turn any value above 2^31 negative.
         */
        private final static long FACILITY_ICANATIVE     = 1922;
                    
        // HRESULT_BASE * FACILITY_ICANATIVE + SEVERITY_ERROR * HRESULT_SEVERITY_BASE
        private final static long ERR_JNI_BASE                     = (65536*FACILITY_ICANATIVE + SEVERITY_ERROR*2147483648L);
        //ERR not initialized
        private final static long ERR_JNI_INITIALIZE               = (ERR_JNI_BASE + 1);
        //ERR not ready
        private final static long ERR_JNI_NOTREADY                 = (ERR_JNI_BASE + 2);
        //ERR Java exception
        private final static long ERR_JNI_JAVA_EXCEPTION           = (ERR_JNI_BASE + 3);
        //ERR not supported
        private final static long ERR_JNI_NOT_SUPPORTED            = (ERR_JNI_BASE + 4);
        //ERR out of memory
        private final static long ERR_JNI_OUT_OF_MEMORY            = (ERR_JNI_BASE + 5);
        //ERR dll not loaded
        private final static long ERR_JNI_DLL_NOT_LOADED           = (ERR_JNI_BASE + 6);
        //ERR function not found
        private final static long ERR_JNI_FUNCTION_NOT_FOUND       = (ERR_JNI_BASE + 7);
        //ERR no instance
        private final static long ERR_JNI_NOINSTANCE               = (ERR_JNI_BASE + 8);
        //ERR jni wrapper dll not loaded
        private final static long ERR_JNI_WRAPPER_NOT_LOADED       = (ERR_JNI_BASE + 9);
        //ERR wrong object
        private final static long ERR_JNI_WRONG_OBJECT             = (ERR_JNI_BASE + 10);
        //ERR no signer certificate
        private final static long ERR_JNI_NO_SIGNER_CERTIFICATE    = (ERR_JNI_BASE + 11);
        //ERR Signer's certificate was not found in certificate store
        private final static long ERR_JNI_SIGNER_NOT_FOUND_IN_STORE = (ERR_JNI_BASE + 12);
        //ERR Operation system is not supported.
        private final static long ERR_JNI_OS_NOT_SUPPORTED         = (ERR_JNI_BASE + 13);
        //ERR Loading file failed.
        private final static long ERR_JNI_LOAD_FILE_FAILED         = (ERR_JNI_BASE + 14);
        //ERR Saving file failed.
        private final static long ERR_JNI_SAVE_FILE                = (ERR_JNI_BASE + 15);
        //ERR Executing file throught association failed.
        private final static long ERR_JNI_LAUNCH_FILE              = (ERR_JNI_BASE + 16);
        //ERR Bad parameter
        private final static long ERR_JNI_BAD_PARAM                = (ERR_JNI_BASE + 17);
        //ERR Action was cancelled by user
        private final static long ERR_JNI_CANCELLED                = (ERR_JNI_BASE + 18);
        //ERR no content
        private final static long ERR_JNI_NO_CONTENT               = (ERR_JNI_BASE + 19);
	
	/**
	 * Shared, static code-and-message pairs. For example, SignerCertificate.set calls
	 * throwException on APPLET_ERR_JNI_SIGNER_NOT_FOUND_IN_STORE when the chosen certificate is
	 * not in the store.
	 */
	public final static AppletError APPLET_STATUS_OK                     = new AppletError (STATUS_OK, "ok");
        public final static AppletError APPLET_ERR_JNI_INITIALIZE            = new AppletError (ERR_JNI_INITIALIZE, "not initialized");
        public final static AppletError APPLET_ERR_JNI_NOTREADY              = new AppletError (ERR_JNI_NOTREADY, "not ready");
        public final static AppletError APPLET_ERR_JNI_JAVA_EXCEPTION        = new AppletError (ERR_JNI_JAVA_EXCEPTION, "Java exception");
        public final static AppletError APPLET_ERR_JNI_NOT_SUPPORTED         = new AppletError (ERR_JNI_NOT_SUPPORTED, "not supported");
        public final static AppletError APPLET_ERR_JNI_OUT_OF_MEMORY         = new AppletError (ERR_JNI_OUT_OF_MEMORY, "out of memory");
        public final static AppletError APPLET_ERR_JNI_DLL_NOT_LOADED        = new AppletError (ERR_JNI_DLL_NOT_LOADED, "dll not loaded");
        public final static AppletError APPLET_ERR_JNI_FUNCTION_NOT_FOUND    = new AppletError (ERR_JNI_FUNCTION_NOT_FOUND, "function not found");
        /**
         * These three constants carry the JNI_ERR_ prefix instead of APPLET_ERR_. Refer to them by
         * these names.
         */
        public final static AppletError JNI_ERR_JNI_NOINSTANCE               = new AppletError (ERR_JNI_NOINSTANCE, "no instance");
        public final static AppletError JNI_ERR_JNI_WRAPPER_NOT_LOADED       = new AppletError (ERR_JNI_WRAPPER_NOT_LOADED, "jni wrapper dll not loaded");
        public final static AppletError JNI_ERR_JNI_WRONG_OBJECT             = new AppletError (ERR_JNI_WRONG_OBJECT, "wrong object");
        public final static AppletError APPLET_ERR_JNI_NO_SIGNER_CERTIFICATE = new AppletError (ERR_JNI_NO_SIGNER_CERTIFICATE, "no signer certificate");
        public final static AppletError APPLET_ERR_JNI_SIGNER_NOT_FOUND_IN_STORE = new AppletError (ERR_JNI_SIGNER_NOT_FOUND_IN_STORE, "signer's certificate is not found in the certificate store");
        public final static AppletError APPLET_ERR_OS_NOT_SUPPORTED          = new AppletError (ERR_JNI_OS_NOT_SUPPORTED, "Operation system is not supported.");
        public final static AppletError APPLET_ERR_JNI_LOAD_FILE_FAILED      = new AppletError (ERR_JNI_LOAD_FILE_FAILED, "error while loading file");
        public final static AppletError APPLET_ERR_JNI_SAVE_FILE             = new AppletError (ERR_JNI_SAVE_FILE, "error while saving file");
        public final static AppletError APPLET_ERR_JNI_LAUNCH_FILE           = new AppletError (ERR_JNI_LAUNCH_FILE, "error while launching file association application");
        public final static AppletError APPLET_ERR_JNI_CANCELLED             = new AppletError (ERR_JNI_CANCELLED, "action was cancelled by user");        
        public final static AppletError APPLET_ERR_JNI_BAD_PARAM             = new AppletError (ERR_JNI_BAD_PARAM, "bad param");
        public final static AppletError APPLET_ERR_JNI_NO_CONTENT            = new AppletError (ERR_JNI_NO_CONTENT, "no content");                
	
        /***
         * spolecne metody 
         */
        
	public native void Initialize(String params) throws JNIException;	
	public native void UnInitialize() throws JNIException;

        public native void InitializeLibrary(String params) throws JNIException;	
	public native void FinalizeLibraryLibrary() throws JNIException;	
        /**
         * Returns whatever text the native side builds. Like every method here, it reports errors
         * only by throwing JNIException.
         */
        public native String GetAbout() throws JNIException;
        
        
        /***
         * napojeni na kryptografii
         */                 
             
        // Load certificates from Windows certificate store
        public native String CertificateLoadWindowsStore(boolean includeAll) throws JNIException;       
        
        /**
         * Takes no arguments, unlike the PKCS#12 loader, which needs a file name and a password.
         * All three loaders return their result as a single String.
         */
        public native String CertificateLoadPkcs11Store() throws JNIException;
        
        // load certificates from PKCS12
        public native String CertificateLoadPkcs12Store(String certFileName, String password) throws JNIException;
        
        
        /***
         * Podepisovani
         */

        public native String SignCms(String dataBase64, String selectedCertX509Base64) throws JNIException;

        // Creates CMS detached signature
        public native String SignCmsDetached(String dataBase64, String selectedCertX509Base64) throws JNIException;		
                        
        /**
         * Co-signing starts from existing signature data instead of the raw data taken by SignCms.
         */
        public native String CoSignCms(String dataSignBase64, String selectedCertX509Base64) throws JNIException;
        
        /**
         * A detached signature does not embed the content, so the detached co-sign takes both the
         * signature and the original data.
         */
        public native String CoSignCmsDetached(String dataSignBase64, String dataBase64, String selectedCertX509Base64) throws JNIException;

        /**
         * The CAdES variants add an int isBase64 flag beside the Base64-named string arguments.
         * What the flag switches is decided in native code.
         */
        public native String SignCades(String dataBase64, String selectedCertX509Base64, int isBase64) throws JNIException;
	
        public native String SignCadesDetached(String dataBase64, String selectedCertX509Base64, int isBase64) throws JNIException;
		
        public native String CoSignCades(String dataSignBase64, String selectedCertX509Base64, int isBase64) throws JNIException; 
	                
        /**
         * Here the data comes before the signature, the reverse of CoSignCmsDetached. Check the
         * order when changing calls to either method.
         */
        public native String CoSignCadesDetached(String dataBase64, String dataSignBase64, String selectedCertX509Base64, int isBase64) throws JNIException;
                      
	/**
	 * The PdfOptions object is passed whole to native code, including its public fields and the
	 * integer signatureType.
	 */
	public native String SignPades(String dataBase64, String selectedCertX509Base64, int isBase64, PdfOptions options) throws JNIException; 
	
        
        /***
         * timestamps
         */
        
	public native String[] CAdESGetTimeStampSN(String signatureBase64) throws JNIException; 
        
        /**
         * The timestamp queries return an array of strings rather than a single String.
         */
        public native String[] PAdESGetTimeStampSN(String signatureBase64) throws JNIException;               
        
}

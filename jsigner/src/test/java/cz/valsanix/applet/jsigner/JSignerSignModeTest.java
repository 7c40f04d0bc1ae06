/*
 * Tests JSigner's sign-mode calls against the native library found under the stubs.dir property,
 * without running the update check. install copies that library and a store.pem of test
 * certificates into a temporary folder, then loads and initializes it once for the whole class.
 * Each test starts a host whose JSigner gets that shared library and state READY, and start calls
 * Reset so every test begins from default settings. The tests cover direct results, page
 * callbacks, certificate selection, provider info, settings, code pages, the log and the error
 * paths.
 */
package cz.valsanix.applet.jsigner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import cz.valsanix.applet.JNIException;
import cz.valsanix.utils.Utils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sign-mode jobs, behind the update check: the stand-in library and its store.pem are put
 * where the update would install them, and JSigner is given that library in state READY.
 */
public class JSignerSignModeTest {

    /**
     * The accented letters show how the code page shapes the signed bytes.
     */
    private static final String MESSAGE = "Příliš žluťoučký kůň úpěl ďábelské ódy";
    /**
     * The name the library reports for the present card's provider.
     */
    private static final String PROVIDER = "icasignerjni store provider";

    private static JSignerNative library;
    private static File codebase;

    private HostedApplet hosted;
    private JSigner applet;

    @BeforeClass
    public static void install() throws Exception {
        File dir = HostedApplet.tempDir();
        library = JSignerNativePlatformInstance.getInstance();
        // Without a folder, GetFullName gives the library's platform file name; with a folder, it
        // gives the path to copy to.
        Files.copy(new File(System.getProperty("stubs.dir"), library.GetFullName()).toPath(),
                new File(library.GetFullName(dir.getPath())).toPath());
        try (InputStream store = JSignerSignModeTest.class.getResourceAsStream("/store.pem")) {
            Files.copy(store, new File(dir, "store.pem").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Load comes first. Initialize then reads store.pem from the same folder, and errorPaths
        // shows it failing on a folder that has no store.
        library.Load(dir.getPath());
        library.Initialize(dir.getPath());
        // This codebase folder stays empty, because ready sets the state directly and the update
        // files are never read.
        codebase = HostedApplet.tempDir();
    }

    private void start(String... params) throws Exception {
        // ready swaps in the shared library and sets READY, so the update check's outcome does not
        // matter.
        hosted = new HostedApplet(codebase.toURI().toURL(), params).ready(library);
        applet = hosted.applet;
        // Settings made through the shared library would otherwise carry into the next test; Reset
        // restores language 0, code page 65001 and empty URLs.
        assertTrue(applet.Reset());
    }

    @After
    public void destroy() {
        hosted.stop();
    }

    @Test
    public void signAndVerify() throws Exception {
        start();

        String signature = applet.Sign(MESSAGE, 1, "");

        assertNotNull(signature);
        assertEquals(MESSAGE, applet.Verify(signature));
        // 3 is the flags value after a good verification; errorPaths shows 0 after a failed one.
        assertEquals(3, applet.GetVerifyFlags());
    }

    @Test
    public void signWithACallback() throws Exception {
        start();

        // In the callback form the function text comes first. The signature then arrives as
        // cb(signature), and the test cuts it out between the first parenthesis and the last
        // character.
        applet.Sign("function(s){send(s);}", MESSAGE, 1, "Second Issuer");

        String line = HostedApplet.awaitLine("js call: cb(");
        String signature = line.substring(line.indexOf('(') + 1, line.length() - 1);
        assertEquals(MESSAGE, applet.Verify(signature));
    }

    @Test
    public void signWithTheSignCallbackParameterAndGetSignature() throws Exception {
        start("signcallback=readSignature");

        // With signcallback set, Sign returns an ICS_ id instead of the signature and calls
        // readSignature with the method name and that id. getSignature then gives the stored
        // result, and an unknown id gives null.
        String id = applet.Sign(MESSAGE, 0, "");

        assertTrue(id, id.startsWith("ICS_"));
        HostedApplet.awaitLine("js call: readSignature(Sign, " + id + ")");
        String signature = applet.getSignature(id);
        assertEquals(MESSAGE, applet.Verify(signature));
        assertEquals("without the signer's certificate, the store's is used", 3, applet.GetVerifyFlags());
        assertNull(applet.getSignature("ICS_unknown"));

        assertTrue("the outcome goes to the sign callback", applet.SetDefaultCertSenderSignature("Second Issuer"));
        HostedApplet.awaitLine("js call: readSignature(SetSignCert, ICS_");
    }

    @Test
    public void aSignCallbackParameterThatIsAFunction() throws Exception {
        start("signcallback=function(id){read(id);}");

        // When signcallback is itself a function, it is evaluated into cb and cb receives the id.
        // A null issuer is accepted here.
        String id = applet.SignAuthenticationString("challenge", null);

        HostedApplet.awaitLine("js eval: var cb = function(id){read(id);};");
        HostedApplet.awaitLine("js call: cb(" + id + ")");
        assertEquals("challenge", applet.Verify(applet.getSignature(id)));
    }

    @Test
    public void aCallbackHearsOfSuccessToo() throws Exception {
        start();
        assertTrue(applet.SetDefaultCertSenderSignature("First Issuer"));
        assertTrue(applet.SetAuthenticationCert("Second Issuer"));

        // Each callback form returns null and sends its boolean outcome to cb, success included,
        // so "cb(true)" is printed and "cb(false)" never is.
        assertNull(applet.SetLogLevel(1, "onLevel"));
        HostedApplet.awaitLine("js eval: var cb = onLevel;");
        assertNull(applet.ShowDefaultCertSenderSignature("onSignature"));
        HostedApplet.awaitLine("js eval: var cb = onSignature;");
        assertNull(applet.ShowDefaultCertSenderAuthentication("onAuthentication"));
        HostedApplet.awaitLine("js eval: var cb = onAuthentication;");
        HostedApplet.awaitLine("js call: cb(true)");
        assertFalse(HostedApplet.printed().contains("js call: cb(false)"));
    }

    @Test
    public void signAddSignerKeepsTheContentAndBothSignatures() throws Exception {
        start();
        String first = applet.Sign(MESSAGE, 1, "First Issuer");

        // The lower-case issuer still matches Second Issuer. The result is more than 500
        // characters longer because it carries the second signer's signature and certificate.
        String both = applet.SignAddSigner(first, 1, "second issuer");

        assertNotNull(both);
        assertTrue(both.length() > first.length() + 500);
        assertEquals(MESSAGE, applet.Verify(both));
        assertEquals(3, applet.GetVerifyFlags());
    }

    @Test
    public void signAuthenticationStringWithTheAuthenticationCertificate() throws Exception {
        start();
        assertTrue(applet.SetAuthenticationCert("Second Issuer"));
        assertTrue(applet.SetLogLevel(1));
        applet.LogClear();

        // Uses the certificate chosen by SetAuthenticationCert, which the log entry of
        // ShowDefaultCertSenderAuthentication confirms.
        String signature = applet.SignAuthenticationString("challenge", null);

        assertEquals("challenge", applet.Verify(signature));
        assertTrue(applet.ShowDefaultCertSenderAuthentication());
        assertTrue(applet.GetLog(), applet.GetLog().contains("subject: CN=Signer Two,O=Second Issuer,C=CZ"));
    }

    @Test
    public void certificateSelection() throws Exception {
        start();
        assertTrue(applet.SetLogLevel(1));

        // Show returns false until a selection is made. Matching accepts a lower-case "o="
        // attribute or just part of the organization name.
        assertFalse("nothing selected yet", applet.ShowDefaultCertSenderSignature());
        assertTrue(applet.SetDefaultCertSenderSignature("o=first issuer"));
        assertTrue(applet.ShowDefaultCertSenderSignature());
        assertTrue(applet.GetLog().contains("ShowDefaultCertSenderSignature: subject: CN=Signer One"));
        assertTrue(applet.SetDefaultCertSenderAuthentication("Second"));
        assertTrue(applet.ShowDefaultCertSenderAuthentication());
        assertTrue(applet.GetLog().contains("ShowDefaultCertSenderAuthentication: subject: CN=Signer Two"));

        assertTrue(applet.SetCertSelFlags(0x12));
        assertEquals(0x12, applet.GetCertSelFlags());

        // Once serial numbers are set, First Issuer no longer matches, and an empty issuer then
        // selects Signer Two.
        assertTrue(applet.SetCertSelSerialNumbers("ffff; 3c4d"));
        assertEquals("ffff; 3c4d", applet.GetCertSelSerialNumbers());
        assertEquals("false", applet.SetSignCert("First Issuer"));
        assertEquals("true", applet.SetSignCert(""));
        applet.LogClear();
        assertTrue(applet.ShowDefaultCertSenderSignature());
        assertTrue(applet.GetLog().contains("subject: CN=Signer Two"));
    }

    @Test
    public void theCardsProvider() throws Exception {
        start();
        // Stays empty until SetPresentCardCSP picks the present card's provider.
        assertEquals("", applet.GetCryptographicServiceProvider());

        assertEquals(PROVIDER, applet.SetPresentCardCSP());

        assertEquals(PROVIDER, applet.GetCryptographicServiceProvider());
        assertEquals(PROVIDER, applet.GetProviderInfo(1, PROVIDER, 1));
        assertEquals("1", applet.GetProviderInfo(2, PROVIDER, 1));
        assertEquals("2", applet.GetProviderInfo(3, PROVIDER, 1));
        assertNull(applet.GetProviderInfo(4, PROVIDER, 1));
        assertEquals(String.valueOf(JSignerNative.APPLET_ERR_JNI_BAD_PARAM.getStatus()), applet.GetLastErrorNumber());
        assertNull(applet.GetProviderInfo(1, "Another CSP", 1));
        assertTrue(applet.GetLastErrorStr().contains("provider not found"));
    }

    @Test
    public void settingsAreKeptUntilReset() throws Exception {
        start();

        assertTrue(applet.SetCfgLanguageNumber(1029));
        assertEquals("true", applet.SetCryptFlags(7));
        assertTrue(applet.SetApplicationProfile(3));
        assertTrue(applet.SetCodePage(1250));
        assertTrue(applet.SetCertDaysToExpireNotice(60));
        assertTrue(applet.SetCertDaysToExpireWarning(14));
        assertTrue(applet.SetGetCert4CardURL("https://localhost/card"));
        assertTrue(applet.SetCertInfoQCURL("https://localhost/qc"));
        assertTrue(applet.SetCertInfoSCURL("https://localhost/sc"));
        assertEquals("true", applet.SetMessagePreviewRTF("{\\rtf1 preview}"));

        // The getters return their numbers as strings.
        assertEquals("1029", applet.GetCfgLanguageNumber());
        assertEquals("7", applet.GetCryptFlags());
        assertEquals("3", applet.GetApplicationProfile());
        assertEquals("1250", applet.GetCodePage());
        assertEquals("60", applet.GetCertDaysToExpireNotice());
        assertEquals("14", applet.GetCertDaysToExpireWarning());
        assertEquals("https://localhost/card", applet.GetGetCert4CardURL());
        assertEquals("https://localhost/qc", applet.GetCertInfoQCURL());
        assertEquals("https://localhost/sc", applet.GetCertInfoSCURL());
        assertEquals("{\\rtf1 preview}", applet.GetMessagePreviewRTF());

        assertTrue(applet.Reset());
        assertEquals("0", applet.GetCfgLanguageNumber());
        assertEquals("65001", applet.GetCodePage());
        assertEquals("", applet.GetCertInfoQCURL());
    }

    @Test
    public void theCodePageEncodesTheSignedContent() throws Exception {
        start();
        assertTrue(applet.SetCodePage(1250));
        String signature = applet.Sign(MESSAGE, 1, "");

        // With code page 1250 the message is stored as windows-1250 bytes, yet Verify still
        // returns the same text.
        assertTrue(new String(Base64.getDecoder().decode(signature), "windows-1250").contains(MESSAGE));
        assertEquals(MESSAGE, applet.Verify(signature));
        // Code page 1 is refused. The expression is null only if setting 1252 succeeds and Sign
        // then returns null for letters that 1252 lacks.
        assertFalse(applet.SetCodePage(1));
        assertNull("not in code page 1252", applet.SetCodePage(1252) ? applet.Sign("žluťoučký", 1, "") : "");
    }

    @Test
    public void theLogAndExpiryWarnings() throws Exception {
        start();
        applet.LogClear();

        assertTrue(applet.SetLogLevel(1));
        assertEquals("1", applet.GetLogLevel());
        assertNotNull(applet.GetCodePage());
        // At level 1 a failed Verify is logged. Removing those lines leaves nothing, so nothing
        // else was logged.
        assertNull(applet.Verify("AAAA"));
        assertEquals("", applet.GetLog().replaceAll("(?m)^Verify: failed: .*\n", ""));

        assertTrue(applet.SetLogLevel(2));
        assertNotNull(applet.GetCodePage());
        // Level 2 also logs each call. After LogClear the log therefore holds the LogClear entry
        // plus the GetLogString entries made by reading it.
        assertTrue(applet.GetLog().contains("GetCodePage: called"));
        assertEquals("true", applet.LogClear());
        assertEquals("LogClear: called\n", applet.GetLog().replace("GetLogString: called\n", ""));

        assertTrue(applet.SetLogLevel(0));
        // 40000 days is longer than the test certificate has left, so signing logs an expiry
        // warning. With the warning at 0 and the notice at 40000, signing logs a notice.
        assertTrue(applet.SetCertDaysToExpireWarning(40000));
        assertNotNull(applet.Sign(MESSAGE, 1, ""));
        assertTrue(applet.GetLog().contains("warning: certificate CN=Signer One,O=First Issuer,C=CZ expires in"));
        assertTrue(applet.SetCertDaysToExpireWarning(0));
        assertTrue(applet.SetCertDaysToExpireNotice(40000));
        assertNotNull(applet.Sign(MESSAGE, 1, ""));
        assertTrue(applet.GetLog().contains("notice: certificate"));
    }

    @Test
    public void aboutInSignMode() throws Exception {
        start();

        assertTrue(applet.GetAbout(), applet.GetAbout().matches(".*V4400 \\$, ActiveX: icasignerjni stand-in, OpenSSL .*"));
    }

    @Test
    public void errorPaths() throws Exception {
        start();

        // A null message is a bad parameter. An unknown issuer is named at the start of the error
        // text.
        assertNull(applet.Sign(null, 1, ""));
        assertEquals(String.valueOf(JSignerNative.APPLET_ERR_JNI_BAD_PARAM.getStatus()), applet.GetLastErrorNumber());

        assertNull(applet.Sign(MESSAGE, 1, "No Such Issuer"));
        assertTrue(applet.GetLastErrorStr().startsWith("no signer certificate, No Such Issuer"));
        assertEquals("false", applet.SetSignCert("No Such Issuer"));

        byte[] der = Base64.getDecoder().decode(applet.Sign(MESSAGE, 1, ""));
        // After Reset the content is UTF-8. Flipping the low bit of the message's first byte
        // breaks the signature, so the verify flags drop to 0.
        der[Utils.indexOf(der, MESSAGE.getBytes("UTF-8"))] ^= 1;
        assertNull(applet.Verify(Base64.getEncoder().encodeToString(der)));
        assertTrue(applet.GetLastErrorStr().contains("signature not valid"));
        assertEquals(0, applet.GetVerifyFlags());

        try {
            // A second Initialize on a folder without store.pem fails while loading the file, and
            // the store loaded earlier stays in use.
            library.Initialize(HostedApplet.tempDir().getPath());
            fail("initialized without a store");
        } catch (JNIException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("error while loading file"));
        }
        assertNotNull("the store stays", applet.Sign(MESSAGE, 1, ""));
    }
}

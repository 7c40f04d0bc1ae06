/*
 * Runs JSigner in info mode inside the host, where it has to become ready without the native
 * library. The tests check the state numbers passed to the page's callbacks, the host's answers to
 * requests on standard input, and the system-info getters. They also cover results delivered later
 * through callbacks, the host white list, and the refusal to sign.
 */
package cz.valsanix.applet.jsigner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import plugin.AppletHost;

public class JSignerInfoModeTest {

    private static final URL LOCALHOST = url("http://localhost/jsigner/");

    private HostedApplet hosted;

    /**
     * The null check covers a test that builds its own AppletHost, or one that fails before
     * starting one.
     */
    @After
    public void destroy() {
        if (hosted != null) {
            hosted.stop();
        }
    }

    @Test
    public void infoModeGetsReadyWithoutTheNativeLibraryAndTellsThePageEachState() throws Exception {
        // The run mode is given in upper case, and the config compares it without regard to case.
        hosted = new HostedApplet(LOCALHOST, "runmode=INFO", "readycallback=onReady", "initializecallback=onInit");

        assertTrue(hosted.applet.IsReady());
        // 5 is the ready state. Before it, the ready callback gets 1 and the init callback gets 3,
        // then both get 5.
        assertEquals(5, hosted.applet.GetAppletState());
        assertEquals("0", hosted.applet.GetLastErrorNumber());
        assertEquals("ok", hosted.applet.GetLastErrorStr());
        String printed = HostedApplet.printed();
        assertTrue(printed, printed.contains("showDocument: javascript:onReady(1)\n"));
        assertTrue(printed, printed.contains("showDocument: javascript:onInit(3)\n"));
        assertTrue(printed, printed.contains("showDocument: javascript:onReady(5)\n"));
        assertTrue(printed, printed.contains("showDocument: javascript:onInit(5)\n"));
    }

    @Test
    public void theHostAnswersThePageFromStandardInput() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("runmode", "info");
        params.put("readycallback", "onReady");
        AppletHost host = new AppletHost(new JSigner(), LOCALHOST, params);

        // Each input line is a method name followed by its arguments, and the host writes one
        // answer line per request. An unknown method yields an error line, and the host goes on
        // reading.
        host.run(new ByteArrayInputStream("GetAbout\ngetOsVersion\nNoSuchMethod 1\n".getBytes()), new PrintStream(out, true));

        String[] lines = out.toString().split("\n");
        assertEquals("cz.valsanix.applet.jsigner.JSigner $Name: V4400 $", lines[0]);
        assertEquals(System.getProperty("os.name"), lines[1]);
        assertTrue(lines[2], lines[2].startsWith("error: java.lang.NoSuchMethodException"));
        assertEquals(0, new JSigner().GetAppletState());
    }

    @Test
    public void systemInfo() throws Exception {
        hosted = new HostedApplet(LOCALHOST, "runmode=info");
        JSigner applet = hosted.applet;

        assertEquals(System.getProperty("java.version"), applet.getRuntimeVersion());
        assertEquals(System.getProperty("os.name"), applet.getOsVersion());
        // In info mode the service pack is always empty, the version is "1.00" and USB support is
        // "1".
        assertEquals("", applet.getSpVersion());
        assertEquals("1.00", applet.getIcaVersion());
        assertEquals("1", applet.getUsbSupport());
        assertTrue(applet.Reset());
        assertTrue(applet.IsReady());
    }

    @Test
    public void aCallbackGetsTheResultThroughThePage() throws Exception {
        hosted = new HostedApplet(LOCALHOST, "runmode=info");

        // With a callback the getter returns null at once. The host later evals the function into
        // cb and calls cb with the value, so the test polls the printed output.
        assertNull(hosted.applet.getRuntimeVersion("function(v){show(v);}"));

        HostedApplet.awaitLine("js call: cb(" + System.getProperty("java.version") + ")");
        assertTrue(HostedApplet.printed().contains("js eval: var cb = function(v){show(v);};"));
    }

    @Test
    public void aHostOffTheWhiteListLeavesTheAppletNotReady() throws Exception {
        // A codebase host outside the white list leaves state 1 and the not-ready code. Calls that
        // need readiness, such as GetAbout, then return null.
        hosted = new HostedApplet(new URL("https://pages.example.org/jsigner/"), "runmode=info");

        assertFalse(hosted.applet.IsReady());
        assertEquals(1, hosted.applet.GetAppletState());
        assertEquals(String.valueOf(JSignerNative.APPLET_ERR_JNI_NOTREADY.getStatus()), hosted.applet.GetLastErrorNumber());
        assertTrue(hosted.applet.GetLastErrorStr().contains("LicenseException: https://pages.example.org"));
        assertNull(hosted.applet.GetAbout());
    }

    @Test
    public void signingRefusesInInfoMode() throws Exception {
        hosted = new HostedApplet(LOCALHOST, "runmode=info");

        // Sign returns null instead of throwing; the reason is found only in the last-error number
        // and text.
        assertNull(hosted.applet.Sign("message", 1, ""));

        assertEquals(String.valueOf(JSignerNative.APPLET_ERR_JNI_EXCEPTION.getStatus()), hosted.applet.GetLastErrorNumber());
        assertTrue(hosted.applet.GetLastErrorStr().contains("Signing mode is not enabled"));
    }

    private static URL url(String spec) {
        try {
            return new URL(spec);
        } catch (java.net.MalformedURLException ex) {
            throw new IllegalStateException(ex);
        }
    }
}

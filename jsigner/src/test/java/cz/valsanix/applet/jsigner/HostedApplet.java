package cz.valsanix.applet.jsigner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import cz.valsanix.jni.JNIState;
import plugin.AppletHost;

/**
 * JSigner in the host stand-in, and what the host prints for the page.
 */
class HostedApplet {

    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();

    static {
        // the applet's folders go under the user's home: a temporary one here
        try {
            System.setProperty("user.home", tempDir().getPath());
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (PRINTED) {
                    PRINTED.write(b);
                }
                out.write(b);
            }
        }, true));
    }

    final JSigner applet = new JSigner();
    final AppletHost host;

    /**
     * Starts JSigner as the host stand-in does, with parameters as name=value.
     */
    HostedApplet(URL codebase, String... params) throws InterruptedException {
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            map.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
        }
        synchronized (PRINTED) {
            PRINTED.reset();
        }
        host = new AppletHost(applet, codebase, map);
        host.start();
    }

    /**
     * Sign mode behind the update check: the native library that a test loaded, and state READY.
     */
    HostedApplet ready(JSignerNative library) throws ReflectiveOperationException {
        Field field = JSigner.class.getDeclaredField("m_jni_library");
        field.setAccessible(true);
        field.set(applet, library);
        field = JSigner.class.getDeclaredField("m_applet_state");
        field.setAccessible(true);
        field.set(null, JNIState.READY);
        return this;
    }

    void stop() {
        host.stop();
    }

    static String printed() {
        synchronized (PRINTED) {
            return PRINTED.toString();
        }
    }

    /**
     * @return the first whole printed line that holds the fragment, waiting up to ten seconds for it
     */
    static String awaitLine(String fragment) throws InterruptedException {
        for (int ii = 0; ii < 1000; ii++) {
            String printed = printed();
            for (String line : printed.substring(0, printed.lastIndexOf('\n') + 1).split("\r?\n")) {
                if (line.contains(fragment)) {
                    return line;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("not printed: " + fragment + "\n" + printed());
    }

    static File tempDir() throws IOException {
        File dir = Files.createTempDirectory("jsigner").toFile();
        dir.deleteOnExit();
        return dir;
    }
}

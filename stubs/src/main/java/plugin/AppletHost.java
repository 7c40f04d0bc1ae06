/*
 * Stand-in for a browser's Java plug-in, which no browser offers any more. It creates an applet as
 * an <applet> tag did, hands it its codebase (also its document base) and parameters, calls
 * init() and start(), prints the javascript: URLs the applet shows, and lets standard input play
 * the page's JavaScript: each line names a public method of the applet and its arguments,
 * separated by spaces; what the method returns is printed. At the end of input it calls stop()
 * and destroy().
 *
 * java plugin.AppletHost <applet class> <codebase URL> [name=value ...]
 */
package plugin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings({ "deprecation", "removal" })
public class AppletHost implements AppletStub, AppletContext {

    public static final String PROPERTY_USER_TRUSTED_CACERTS = "deployment.user.security.trusted.cacerts";

    static {
        // javascript: URLs are the page's to run; the plug-in only let applets build them
        URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                throw new IOException("the page runs " + url);
            }
        });
        if (System.getProperty(PROPERTY_USER_TRUSTED_CACERTS) == null) {
            System.setProperty(PROPERTY_USER_TRUSTED_CACERTS, System.getProperty("user.home") + File.separator
                    + ".java" + File.separator + "deployment" + File.separator + "security" + File.separator
                    + "trusted.cacerts");
        }
    }

    private final Applet m_applet;
    private final URL m_codeBase;
    private final Map<String, String> m_params;
    private boolean m_active = false;

    public AppletHost(Applet applet, URL codeBase, Map<String, String> params) {
        m_applet = applet;
        m_codeBase = codeBase;
        m_params = params;
    }

    /**
     * Calls init() and start() on the applet's own thread group, and waits until every thread that
     * the applet started there has ended.
     */
    public void start() throws InterruptedException {
        ThreadGroup group = new ThreadGroup("applet");
        Thread thread = new Thread(group, () -> {
            m_applet.setStub(this);
            m_applet.init();
            m_applet.start();
            m_active = true;
        }, "applet-main");
        thread.start();
        thread.join();
        while (group.activeCount() > 0) {
            Thread.sleep(10);
        }
    }

    public void stop() {
        m_active = false;
        m_applet.stop();
        m_applet.destroy();
    }

    /**
     * Calls the public method of the applet that a line names, with the arguments that follow it.
     */
    public Object call(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        for (Method method : m_applet.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(words[0]) || types.length != words.length - 1) {
                continue;
            }
            Object[] args = new Object[types.length];
            try {
                for (int ii = 0; ii < types.length; ii++) {
                    String word = words[ii + 1];
                    args[ii] = types[ii] == int.class ? Integer.valueOf(word)
                            : types[ii] == long.class ? Long.valueOf(word) : word;
                }
            } catch (NumberFormatException ex) {
                continue;
            }
            return method.invoke(m_applet, args);
        }
        throw new NoSuchMethodException(line);
    }

    public void run(InputStream in, PrintStream out) throws Exception {
        start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                out.println(call(line));
            } catch (Exception ex) {
                out.println("error: " + ex);
            }
        }
        stop();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java plugin.AppletHost <applet class> <codebase URL> [name=value ...]");
            System.exit(2);
        }
        Map<String, String> params = new HashMap<String, String>();
        for (int ii = 2; ii < args.length; ii++) {
            int eq = args[ii].indexOf('=');
            params.put(eq < 0 ? args[ii] : args[ii].substring(0, eq), eq < 0 ? "" : args[ii].substring(eq + 1));
        }
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        new AppletHost(applet, new URL(args[1]), params).run(System.in, System.out);
        System.exit(0);
    }

    // AppletStub

    @Override
    public boolean isActive() {
        return m_active;
    }

    @Override
    public URL getDocumentBase() {
        return m_codeBase;
    }

    @Override
    public URL getCodeBase() {
        return m_codeBase;
    }

    @Override
    public String getParameter(String name) {
        return m_params.get(name);
    }

    @Override
    public AppletContext getAppletContext() {
        return this;
    }

    @Override
    public void appletResize(int width, int height) {
    }

    // AppletContext

    @Override
    public void showDocument(URL url) {
        System.out.println("showDocument: " + url);
    }

    @Override
    public void showDocument(URL url, String target) {
        showDocument(url);
    }

    @Override
    public AudioClip getAudioClip(URL url) {
        return null;
    }

    @Override
    public Image getImage(URL url) {
        return null;
    }

    @Override
    public Applet getApplet(String name) {
        return null;
    }

    @Override
    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(m_applet));
    }

    @Override
    public void showStatus(String status) {
    }

    @Override
    public void setStream(String key, InputStream stream) throws IOException {
    }

    @Override
    public InputStream getStream(String key) {
        return null;
    }

    @Override
    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}

/*
 * Stand-in for the browser Java plug-in's bridge to the page's JavaScript, which no browser offers
 * any more. The window it gives runs nothing: it prints one line to standard output for each
 * call, what the page would run or receive, and returns null.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {

    private JSObject() {
    }

    /**
     * @return the window of the page that holds the applet
     */
    public static JSObject getWindow(Applet applet) throws JSException {
        return new JSObject();
    }

    public Object eval(String script) throws JSException {
        System.out.println("js eval: " + script);
        return null;
    }

    public Object call(String methodName, Object... args) throws JSException {
        String list = Arrays.deepToString(args);
        System.out.println("js call: " + methodName + "(" + list.substring(1, list.length() - 1) + ")");
        return null;
    }
}

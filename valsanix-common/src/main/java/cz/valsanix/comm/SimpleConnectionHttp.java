package cz.valsanix.comm;

import cz.valsanix.gui.IProgress;
import cz.valsanix.utils.SimpleStopwatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles communication with HTTP protocol
 * 
 * 
 */
public class SimpleConnectionHttp {

    private static final Logger m_logger = Logger.getLogger(SimpleConnectionHttp.class.getName());
    private static final int DEFAULT_INITIAL_BUFFER_SIZE = 4096;

    /**
     * Returns the file name part of the URI
     * 
     * @param str_uri
     *            URI adresa
     * @return The file name part of the URI. If the file name can't be extracted from the URI, null is returned.
     * @throws URISyntaxException
     *             when the URI syntax is wrong
     */
    public static String URIGetFile(String str_uri) throws URISyntaxException {
        String uri_path = URIGetPath(str_uri);
        String fname = null;

        // A backslash takes precedence; '/' is searched only when no backslash exists. For
        // example, "/a/b/file.bin" gives "file.bin". A path without a separator gives null, and a
        // trailing separator gives "".
        int pos = uri_path.lastIndexOf("\\");

        if (pos == -1) {
            pos = uri_path.lastIndexOf("/");
        }

        if (pos != -1) {

            fname = uri_path.substring(pos + 1);
        }

        return fname;
    }

    /**
     * Returns the path part of the URI
     * 
     * @param str_uri
     *            URI adresa
     * @return The path part of the URI string. If the URI string is without path at all, the path is returned as
     *         empty.
     * 
     * @throws URISyntaxException
     *             when the URI syntax is wrong
     */
    public static String URIGetPath(String str_uri) throws URISyntaxException {

        URI uri = new URI(str_uri);

        return uri.getPath();
    }

    /**
     * Downloads a file from HTTP server
     * 
     * @param strURL
     *            address of the file in URL format http://server:port/file
     * @param progress
     * @param lazy
     * @return downloaded file data
     * @throws MalformedURLException
     * @throws IOException
     */
    public static byte[] DownloadFile(String strURL, IProgress progress, boolean lazy) throws MalformedURLException,
            IOException {

        final int lazyTimeoutS = 3;
        final int showLen = 1 * 1024 * 1024;

        byte[] fdata = null;
        ByteArrayOutputStream os = null;
        InputStream is = null;

        try {
            SimpleStopwatch stopWatch = new SimpleStopwatch();
            stopWatch.start();

            // In lazy mode the progress is shown only for content over 1 MiB or a download lasting
            // over 3 s.
            if (!lazy) {
                progress.showProgress();
            }

            progress.setPos(0);

            URL url = new URL(strURL);

            URLConnection conn = url.openConnection();
            // This changes the default for URLConnections opened afterwards, across the JVM.
            conn.setDefaultUseCaches(false);

            int content_length = conn.getContentLength();
            // getContentLength is -1 when the server sends no length, and that value is passed on
            // as is.
            progress.setMax(content_length);

            if (!progress.isProgressShown()) {
                if (content_length > showLen) {
                    progress.showProgress();
                }
            }

            is = conn.getInputStream();

            os = new ByteArrayOutputStream(DEFAULT_INITIAL_BUFFER_SIZE);
            byte[] buffer = new byte[1024];

            int len = 0;
            progress.stepIt(len);
            // The loop ends when read returns 0 or -1.
            while ((len = is.read(buffer)) > 0) {

                if (!progress.isProgressShown()) {
                    if (stopWatch.getElapsedSec() > lazyTimeoutS) {
                        progress.showProgress();
                    }
                }

                progress.stepIt(len);

                os.write(buffer, 0, len);

                /*
                 * Slow down the download in the DEBUG mode to allow the progress bar to show up
                 */
                if ((m_logger.isLoggable(Level.FINE))) {
                    try {
                        Thread.sleep(20);
                    }
                    catch (InterruptedException ex) {
                    }
                }
            }

            fdata = os.toByteArray();
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }

                if (os != null) {
                    os.close();
                }
            }
            catch (IOException ex) {
            }
        }

        return fdata;
    }
}

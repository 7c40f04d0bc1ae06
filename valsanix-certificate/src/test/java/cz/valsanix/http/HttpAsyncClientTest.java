/*
 * Runs HttpAsyncClient against an in-process JDK HTTP server on a free loopback port, started anew
 * for each test with three contexts: a file download, an upload that records the request's
 * Content-Type and body, and a 404. Each request goes through execute, which checks that the
 * future's result and the callback's delivery are the same object, so both completion paths are
 * exercised. The upload tests compare the recorded bytes with the exact part layout the client
 * must write.
 */
package cz.valsanix.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cz.valsanix.applet.concurrent.FutureCallback;

public class HttpAsyncClientTest {

    /**
     * Headers the client is expected to write before a part's body, ending in the blank line that
     * separates them from the data.
     */
    private static final String PART_HEADERS = "Content-Type: text/plain\r\n"
            + "Content-Disposition: attachment; name=\"doc\"; filename=\"a.txt\"; filename*=UTF-8''a.txt\r\n"
            + "Content-Transfer-Encoding: base64\r\nX-Content-Transfer-Encoding: base64\r\n\r\n";

    private HttpServer m_server;
    private String m_base;
    /**
     * Written on the server's handler thread and read by the test thread, hence volatile.
     */
    private volatile String m_contentType;
    private volatile byte[] m_received;
    /**
     * Holds the single outcome the callback delivers; with a capacity of one, a second delivery
     * before a poll makes add throw IllegalStateException.
     */
    private final BlockingQueue<Object> m_reached = new ArrayBlockingQueue<Object>(1);

    private final FutureCallback<HttpResponse> m_callback = new FutureCallback<HttpResponse>() {
        @Override
        public void completed(HttpResponse result) {
            m_reached.add(result);
        }

        @Override
        public void failed(Exception ex) {
            m_reached.add(ex);
        }

        @Override
        public void cancelled() {
        }
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 asks for any free port; the port actually bound is read back into m_base after
        // start.
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/file", exchange -> {
            exchange.getResponseHeaders().add("Content-Disposition",
                    "attachment; name=\"doc\"; filename=\"a b.txt\"; filename*=UTF-8''a%20b.txt");
            exchange.getResponseHeaders().add("Content-Transfer-Encoding", "base64");
            reply(exchange, 200, "aGVsbG8=");
        });
        m_server.createContext("/upload", exchange -> {
            m_contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            m_received = exchange.getRequestBody().readAllBytes();
            reply(exchange, 201, "stored");
        });
        m_server.createContext("/missing", exchange -> reply(exchange, 404, "no such file"));
        m_server.start();
        m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        // The declared length is the char count, which equals the byte count only because every
        // body here is ASCII.
        exchange.sendResponseHeaders(status, body.length());
        exchange.getResponseBody().write(body.getBytes());
        exchange.close();
    }

    @After
    public void stopServer() {
        m_server.stop(0);
    }

    private HttpResponse execute(HttpRequest request) throws Exception {
        HttpResponse response = new HttpAsyncClient().execute(request, m_callback).get(10, TimeUnit.SECONDS);
        // The callback may run after get returns, so the queue is polled with a timeout instead of
        // being read at once.
        assertSame(response, m_reached.poll(10, TimeUnit.SECONDS));
        return response;
    }

    @Test
    public void getReadsStatusHeadersBodyAndDisposition() throws Exception {
        HttpResponse response = execute(new HttpGet(m_base + "/file"));

        assertEquals("200", response.getStatus());
        assertEquals("OK", response.getMessage());
        // The JDK server normalizes header names to an initial capital followed by lower case, so
        // the client receives and stores this spelling.
        assertEquals("base64", response.getHeaders().get("Content-transfer-encoding").get(0));
        assertArrayEquals("aGVsbG8=".getBytes(), response.getBody());
        assertEquals("doc", response.getName());
        assertEquals("a b.txt", response.getFileName());
        assertEquals("UTF-8''a%20b.txt", response.getFileNameEncoded());
        assertTrue(response.isBase64());
        assertTrue(response.toString(), response.toString().startsWith("200 OK\r\n"));
    }

    @Test
    public void postSendsOnePart() throws Exception {
        HttpResponse response = execute(new HttpPost(m_base + "/upload", "text/plain", "doc", "a.txt", "UTF-8''a.txt",
                "aGVsbG8=".getBytes(), true));

        assertEquals("201", response.getStatus());
        assertArrayEquals("stored".getBytes(), response.getBody());
        // A single-part post is sent as application/octet-stream, carrying the part headers and
        // body but no boundaries.
        assertEquals("application/octet-stream", m_contentType);
        assertEquals(PART_HEADERS + "aGVsbG8=\r\n", new String(m_received));
    }

    @Test
    public void multipartPostWrapsThePartInBoundaries() throws Exception {
        execute(new HttpMultipartPost(m_base + "/upload", "text/plain", "doc", "a.txt", "UTF-8''a.txt",
                "aGVsbG8=".getBytes(), true));

        // The boundary is digits between double dashes; the body opens with "--" plus the boundary
        // and closes with the same boundary followed by "--" and CRLF.
        assertTrue(m_contentType, m_contentType.matches("multipart/form-data; boundary=--\\d+--"));
        String boundary = m_contentType.substring(m_contentType.indexOf('=') + 1);
        assertEquals("--" + boundary + "\r\n" + PART_HEADERS + "aGVsbG8=\r\n--" + boundary + "--\r\n",
                new String(m_received));
    }

    @Test
    public void anErrorStatusIsReadFromTheErrorStream() throws Exception {
        HttpResponse response = execute(new HttpGet(m_base + "/missing"));

        assertEquals("404", response.getStatus());
        assertArrayEquals("no such file".getBytes(), response.getBody());
        // The 404 reply carries no Content-Disposition or Content-Transfer-Encoding, so these read
        // as null and false.
        assertNull(response.getFileName());
        assertFalse(response.isBase64());
    }

    @Test
    public void aRefusedConnectionReachesFailed() throws Exception {
        int port;
        // Binding a socket and then closing it finds a port that is free, so a connection to that
        // port is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        try {
            new HttpAsyncClient().execute(new HttpGet("http://127.0.0.1:" + port + "/file"), m_callback).get(10,
                    TimeUnit.SECONDS);
            fail("connected");
        } catch (ExecutionException ex) {
            // get wraps the failure in ExecutionException, and the callback receives the very same
            // ConnectException.
            assertTrue(ex.getCause() instanceof ConnectException);
            assertSame(ex.getCause(), m_reached.poll(10, TimeUnit.SECONDS));
        }
    }
}

/*
 * Drives GetPost.doAction against a real loopback HttpServer that records the method, Host,
 * Content-Type, X-Test header and body of the last request in fields, so each test can call
 * doAction and then check both what went over the wire and the HttpBean it returned. Each test
 * gets its own server and temporary folder. The tests cover GET and POST/PUT bodies, saving
 * replies to files, failures reported as text, and routing through a proxy.
 */
package com.cj.xhtml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * GetPost against a small HTTP server on 127.0.0.1. Replies are text/plain "reply:" plus the
 * request body (read as ISO-8859-1), or four bytes of application/octet-stream for a path holding
 * "bin".
 */
public class GetPostTest
    {
    /**
     * Reply for any path containing "bin"; the save test compares the written file against these
     * same bytes.
     */
    private static final byte [] BYTES = { 0, 1, 2, 3 };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder ();

    /**
     * The fields below are overwritten by the handler on every request, so they describe the
     * latest request only.
     */
    private HttpServer server;
    private String base;
    private String method, host, contentType, header, body;

    @Before
    public void start () throws Exception
        {
        // Port 0 lets the system pick a free port; a backlog of 0 leaves the queue length to the
        // system default.
        server = HttpServer.create (new InetSocketAddress ("127.0.0.1", 0), 0);
        server.createContext ("/", ex ->
            {
            method = ex.getRequestMethod ();
            String uri = ex.getRequestURI ().toString ();
            host = ex.getRequestHeaders ().getFirst ("Host");
            contentType = ex.getRequestHeaders ().getFirst ("Content-Type");
            header = ex.getRequestHeaders ().getFirst ("X-Test");
            body = new String (readAll (ex.getRequestBody ()), "ISO-8859-1");
            boolean bin = uri.contains ("bin");
            byte [] reply = bin ? BYTES : ("reply:" + body).getBytes ("UTF-8");
            ex.getResponseHeaders ().set ("Content-Type", bin ? "application/octet-stream" : "text/plain");
            // The length is known up front, so the reply is sent with a fixed Content-Length
            // rather than chunked.
            ex.sendResponseHeaders (200, reply.length);
            OutputStream os = ex.getResponseBody ();
            os.write (reply);
            os.close ();
            });
        server.start ();
        // The port actually bound is only known once the server exists, so the base URL is built
        // from it here.
        base = "http://127.0.0.1:" + server.getAddress ().getPort ();
        }

    @After
    public void stop ()
        {
        server.stop (0);
        }

    private static byte [] readAll (InputStream is) throws java.io.IOException
        {
        ByteArrayOutputStream bos = new ByteArrayOutputStream ();
        int i;
        // Reads one byte at a time until read returns -1 at end of stream.
        while ((i = is.read ()) >= 0)
            bos.write (i);
        return (bos.toByteArray ());
        }

    @Test
    public void getReturnsTheBody ()
        {
        // The method name is given in lower case and still goes out as GET; an empty request body
        // gives the bare "reply:" prefix.
        HttpBean bean = new GetPost ().doAction ("get", base + "/page", null, null, null, 5000, null, null, "UTF-8");
        assertEquals ("reply:", bean.getData ());
        assertEquals ("GET", method);
        }

    @Test
    public void postSendsFieldsOrRawStringWithHeadersAndCharset ()
        {
        Hashtable data = new Hashtable ();
        data.put ("b", "x y&z");
        Hashtable headers = new Hashtable ();
        headers.put ("X-Test", "yes");
        // Both form fields and a raw string are given; the expected body shows that the fields win
        // and "ignored" is not sent.
        HttpBean bean = new GetPost ().doAction ("POST", base + "/form", data, headers, "ignored", -1, null, null, "UTF-8");
        assertEquals ("POST", method);
        // Form encoding turns the space into "+" and the "&" inside the value into "%26", so it
        // cannot split the pair.
        assertEquals ("b=x+y%26z", body);
        assertEquals ("yes", header);
        assertEquals ("application/x-www-form-urlencoded;charset=UTF-8", contentType);
        assertEquals ("reply:b=x+y%26z", bean.getData ());
        assertEquals ("text/plain", bean.getContentType ());

        bean = new GetPost ().doAction ("put", base + "/raw", null, null, "raw body", -1, null, null, null);
        assertEquals ("raw body", body);
        assertEquals ("application/x-www-form-urlencoded", contentType);
        assertEquals ("reply:raw body", bean.getData ());

        data.put ("b", "\u00e9");
        new GetPost ().doAction ("POST", base + "/form", data, null, null, -1, null, null, "ISO-8859-1");
        // Under ISO-8859-1 the character é is one byte, 0xE9, so its form-encoded value is "%E9"
        // rather than a two-byte UTF-8 escape.
        assertEquals ("b=%E9", body);
        new GetPost ().doAction ("POST", base + "/raw", null, null, "\u00e9", -1, null, null, "ISO-8859-1");
        // A raw string is sent in the given charset, so the server's ISO-8859-1 read recovers the
        // same character.
        assertEquals ("\u00e9", body);
        }

    @Test
    public void savesToAFileOrUnderANameFromTheUrl () throws Exception
        {
        GetPost gp = new GetPost ();
        File file = new File (tmp.getRoot (), "out.txt");
        // A local path naming a file makes the reply body go into that file.
        gp.setLocalPath (file.getPath ());
        gp.doAction ("POST", base + "/form", null, null, "abc", -1, null, null, null);
        assertEquals ("reply:abc", new String (Files.readAllBytes (file.toPath ()), "UTF-8"));

        // A local path that is a directory makes the file name come from the URL:
        // "/dir/report?x=1" gives "report" with the query dropped, plus "plain" from the
        // text/plain reply type.
        gp.setLocalPath (tmp.getRoot ().getPath ());
        gp.doAction ("GET", base + "/dir/report?x=1", null, null, null, -1, null, null, null);
        assertEquals ("reply:", new String (Files.readAllBytes (new File (tmp.getRoot (), "report.plain").toPath ()), "UTF-8"));
        gp.doAction ("GET", base + "/dir/page.htm?x=1", null, null, null, -1, null, null, null);
        // A last path segment that already has an extension, "page.htm", is kept unchanged.
        assertTrue (new File (tmp.getRoot (), "page.htm").isFile ());
        gp.doAction ("GET", base + "/dir/", null, null, null, -1, null, null, null);
        // A URL ending in "/" takes the segment before it, so "/dir/" becomes "dir.plain".
        assertTrue (new File (tmp.getRoot (), "dir.plain").isFile ());
        }

    @Test
    public void failuresComeBackAsText () throws Exception
        {
        // Binding port 0 and closing the socket yields a port with nothing listening, so the
        // connection is refused.
        ServerSocket ss = new ServerSocket (0);
        int closed = ss.getLocalPort ();
        ss.close ();
        GetPost gp = new GetPost ();
        assertTrue (gp.doAction ("GET", "http://127.0.0.1:" + closed + "/", null, null, null, -1, null, null, null).getData ().startsWith ("Could not "));
        assertTrue (gp.doAction ("POST", "http://127.0.0.1:" + closed + "/", null, null, "x", -1, null, null, null).getData ().startsWith ("Could not "));
        // A string that is not a URL is also reported through the data text instead of as an
        // exception.
        assertTrue (gp.doAction ("GET", "no url", null, null, null, -1, null, null, null).getData ().startsWith ("Could not "));

        // For a non-text reply type the data holds the fixed text "non-text data" instead of the
        // bytes.
        assertEquals ("non-text data", gp.doAction ("GET", base + "/bin", null, null, null, -1, null, null, null).getData ());
        File file = new File (tmp.getRoot (), "data.bin");
        gp.setLocalPath (file.getPath ());
        // Even then, with a local path set, the raw bytes still reach the file.
        assertEquals ("non-text data", gp.doAction ("POST", base + "/bin", null, null, "", -1, null, null, null).getData ());
        assertArrayEquals (BYTES, Files.readAllBytes (file.toPath ()));
        }

    @Test
    public void proxyHostAndPortRouteTheRequest ()
        {
        try
            {
            // The host name ends in ".invalid", a reserved name that never resolves, so a reply
            // can only arrive through the local server given as proxy; the Host header shows the
            // request still named the original host.
            HttpBean bean = new GetPost ().doAction ("GET", "http://video.invalid/watch", null, null, null, -1, "127.0.0.1", "" + server.getAddress ().getPort (), null);
            assertEquals ("reply:", bean.getData ());
            assertEquals ("video.invalid", host);
            }
        finally
            {
            // These JVM-wide properties are cleared whether or not the call left them set, so no
            // later test in the same JVM is sent through the proxy.
            System.clearProperty ("proxySet");
            System.clearProperty ("proxyHost");
            System.clearProperty ("proxyPort");
            }
        }
    }

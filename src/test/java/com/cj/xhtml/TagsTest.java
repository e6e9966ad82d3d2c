/*
 * Runs the example web app in an embedded Tomcat and checks the HTML that the YouTube and
 * YouTubeVideo tags render, fetched over HTTP. A single server, started once before all tests,
 * serves a temporary copy of src/test/webapp plus two added files. The first added file,
 * plain.txt, is a text reply for the fallback case. The second, reuse.jsp, calls one handler of
 * each tag twice. The last test uses the context directly to check where GetPost saves a relative
 * path.
 */
package com.cj.xhtml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Both tags through the tag library descriptor, rendered by an embedded Tomcat from a copy of the
 * example web app (src/test/webapp) in a temporary folder.
 */
public class TagsTest
    {
    /**
     * A class rule, so the folder lives as long as the shared server, not just one test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder ();

    /**
     * Static because the server is built once in the class setup and shared by every test.
     */
    private static Tomcat tomcat;
    private static Context context;
    private static String base;

    @BeforeClass
    public static void start () throws Exception
        {
        File root = tmp.newFolder ("root");
        // Copies each top-level entry into the web app root, so the app is served from the
        // temporary copy and not from the source folder.
        for (File f : new File ("src/test/webapp").listFiles ())
            Files.copy (f.toPath (), new File (root, f.getName ()).toPath ());
        Files.write (new File (root, "plain.txt").toPath (), "plain reply".getBytes ("UTF-8"));
        // A handler used twice with its attributes set once, as a container that pools it may do.
        Files.write (new File (root, "reuse.jsp").toPath (), ("<% com.cj.xhtml.YouTubeVideoTag v = new com.cj.xhtml.YouTubeVideoTag ();"
            + " com.cj.xhtml.YouTubeTag t = new com.cj.xhtml.YouTubeTag ();"
            + " v.setPageContext (pageContext); v.setId (\"v\"); t.setPageContext (pageContext); t.setWidth (\"9px\");"
            + " for (int i = 0; i < 2; i++) { v.doEndTag (); out.print (\"[\" + pageContext.getAttribute (\"v\") + \"]\");"
            + " pageContext.removeAttribute (\"v\"); t.doEndTag (); } %>").getBytes ("UTF-8"));

        tomcat = new Tomcat ();
        tomcat.setBaseDir (tmp.newFolder ("tomcat").getPath ());
        tomcat.setPort (0);
        // The empty context path puts the app at the server root, so pages are reached as
        // "/index.jsp".
        context = tomcat.addWebapp ("", root.getPath ());
        ((StandardJarScanner) context.getJarScanner ()).setScanAllDirectories (true);
        // The tag library descriptor has to be found, so the jar scanner also searches classpath
        // directories, not only jar files.
        tomcat.start ();
        base = "http://localhost:" + tomcat.getConnector ().getLocalPort ();
        }

    @AfterClass
    public static void stop () throws Exception
        {
        tomcat.stop ();
        tomcat.destroy ();
        }

    private static String page (String query) throws Exception
        {
        return (read ("/index.jsp" + query));
        }

    private static String read (String path) throws Exception
        {
        try (Scanner s = new Scanner (new URL (base + path).openStream (), "UTF-8"))
            {
            // The "\A" delimiter matches only at the start of input, so next returns the whole
            // reply as one string.
            return (s.useDelimiter ("\\A").next ());
            }
        }

    @Test
    public void youTubeWritesAnEscapedSizedObject () throws Exception
        {
        // The movie value has surrounding spaces, a quote and a "<"; the expected markup shows it
        // trimmed and escaped to "&quot;" and "&lt;", with the default size 425 by 350 pixels.
        String html = page ("?movie=" + URLEncoder.encode (" http://m/v?a=\"<1 ", "UTF-8"));
        String movie = "http://m/v?a=&quot;&lt;1";
        assertTrue (html, html.contains ("<object type=\"application/x-shockwave-flash\" style=\"width:425px;height:350px;\" data=\""
            + movie + "\"><param name=\"movie\" value=\"" + movie + "\"/><param name=\"FlashVars\" value=\"playerMode=embedded\"/></object>"));
        assertTrue (html, html.contains ("style=\"width:640px;height:480px;\""));
        }

    @Test
    public void youTubeVideoBuildsTheGetVideoUrl () throws Exception
        {
        String html = page ("");
        // The value stored in a page variable keeps the raw "&", while the copy written into the
        // page is escaped to "&amp;".
        assertTrue (html, html.contains ("<p id=\"variable\">http://www.youtube.com/get_video?video_id=sample01&t=token01</p>"));
        assertTrue (html, html.contains ("<p id=\"written\">http://www.youtube.com/get_video?video_id=sample01&amp;t=token01</p>"));
        }

    @Test
    public void youTubeVideoFallsBackToTheReplyOrTheError () throws Exception
        {
        // When the url parameter points at a text reply, both the variable and the written output
        // hold that reply's body.
        String html = page ("?url=" + URLEncoder.encode (base + "/plain.txt", "UTF-8"));
        assertTrue (html, html.contains ("<p id=\"variable\">plain reply</p>"));
        assertTrue (html, html.contains ("<p id=\"written\">plain reply</p>"));
        // An empty url gives "Could not connect to " followed by nothing; finding "</html>" shows
        // the page still renders to the end after the failure.
        html = page ("?url=");
        assertTrue (html, html.contains ("<p id=\"variable\">Could not connect to </p>"));
        assertTrue (html, html.contains ("</html>"));
        }

    @Test
    public void pooledHandlersKeepTheirAttributes () throws Exception
        {
        String html = read ("/reuse.jsp");
        // Two matching rounds show that after each doEndTag the variable id "v" and the width
        // "9px" are still in force for the second call.
        assertTrue (html, html.matches ("(?s)\\s*(\\[Could not connect to \\]<object [^>]*width:9px;.*?</object>){2}\\s*"));
        }

    @Test
    public void relativeLocalPathIsSavedUnderTheWebAppRoot () throws Exception
        {
        GetPost gp = new GetPost ();
        // With the servlet context set, the relative local path "saved.html" is resolved under the
        // web app root, the real path of "/".
        gp.setContext (context.getServletContext ());
        gp.setLocalPath ("saved.html");
        gp.doAction ("GET", base + "/sample.html", null, null, null, -1, null, null, null);
        Path saved = Paths.get (context.getServletContext ().getRealPath ("/"), "saved.html");
        // The saved file must match the served page byte for byte, compared as UTF-8 text.
        assertEquals (new String (Files.readAllBytes (Paths.get ("src/test/webapp/sample.html")), "UTF-8"),
            new String (Files.readAllBytes (saved), "UTF-8"));
        }
    }

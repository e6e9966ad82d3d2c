/*
 * Custom JSP body tag that treats its trimmed body as a URL, fetches it through GetPost with a GET
 * in UTF-8 and an optional proxy, and looks in the response for quoted video_id and t values. When
 * both are found it builds a get_video address from them; otherwise the fetched text, including
 * any GetPost error message, is the result. doEndTag either stores that result as a page-scope
 * attribute named by id or writes it HTML-escaped, and release clears all attributes.
 */
package com.cj.xhtml;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class YouTubeVideoTag extends BodyTagSupport
    {
    public YouTubeVideoTag()
        {
        proxyHost = null;
        proxyPort = null;
        id = null;
        sBody = null;
        }

    private String proxyHost;
    public void setProxyHost(String val)
        {
        proxyHost = val;
        }
    public String getProxyHost()
        {
        return proxyHost;
        }

    private String proxyPort;
    public void setProxyPort(String val)
        {
        proxyPort = val;
        }
    public String getProxyPort()
        {
        return proxyPort;
        }

    /**
     * When set, the result is stored under this name instead of being written out.
     */
    private String id;
    public void setId (String val)
        {
        id = val;
        }
    public String getId ()
        {
        return id;
        }

    private String sBody;

    public int doAfterBody() throws JspException 
        {
        BodyContent bc = getBodyContent ();
        if (bc == null)
            sBody = "";
        else
            sBody = bc.getString ();

        if (bc != null)
            bc.clearBody ();

        return SKIP_BODY;
        }

    public int doEndTag() throws JspException 
        {
        if (sBody == null)
            sBody = "";

        sBody = sBody.trim ();

        String sVideoOutput = "";

        //do a GET action to the URL to get the data
        GetPost gp = new GetPost ();
        // A timeout of -1 leaves the JVM's timeout settings untouched, and the proxy applies only
        // when both host and port are set.
        HttpBean theData = gp.doAction ("GET", sBody, null, null, null, -1, proxyHost, proxyPort, "UTF-8");

        sVideoOutput = theData.getData ();

        // Both keys must occur past index 0, and the t key is searched across the whole response,
        // not only after video_id. Example: ..."video_id": "abc", "t": "xyz", ... skips the 11
        // characters of the key, takes the text up to the next comma, and prepareString strips the
        // quotes to give abc and xyz.
        int videoIndex = sVideoOutput.indexOf ("\"video_id\":");
        if (videoIndex > 0)
            {
            int tIndex = sVideoOutput.indexOf ("\"t\":");
            if (tIndex > 0)
                {
                String videoId = sVideoOutput.substring (videoIndex + 11).trim ();

                int commaIndex = videoId.indexOf (",");
                if (commaIndex > 0)
                    {
                    videoId = prepareString (videoId.substring (0, commaIndex).trim ());

                    String tId = sVideoOutput.substring (tIndex + 4).trim ();

                    commaIndex = tId.indexOf (",");
                    if (commaIndex > 0)
                        {
                        tId = prepareString (tId.substring (0, commaIndex).trim ());

                        sVideoOutput = "http://www.youtube.com/get_video?video_id=" + videoId + "&t=" + tId;
                        }
                    }
                }

            }

        // The stored value is not escaped; only output written straight to the page is.
        if (id != null)
            pageContext.setAttribute (id, sVideoOutput, PageContext.PAGE_SCOPE);
        else
            {
            try 
                {
                pageContext.getOut ().write (escapeHtml (sVideoOutput));
                }
            catch (IOException e) 
                {
                throw new JspException ("IO Error: " + e.getMessage ());
                } 
            }

        sBody = null;
        return EVAL_PAGE;
        }

    public void release ()
        {
        dropData ();
        }

    private void dropData ()
        {
        id = null;
        proxyHost = null;
        proxyPort = null;
        sBody = null;
        }

    /**
     * Removes at most one leading and one trailing double quote, so unquoted values such as
     * numbers pass through unchanged.
     */
    private String prepareString (String inString)
        {
        String retArg = inString;
        if (retArg.startsWith ("\""))
            retArg = retArg.substring (1);

        if (retArg.endsWith ("\""))
            retArg = retArg.substring (0, retArg.length () - 1);
        
        return (retArg);
        }

    private String escapeHtml (String inString)
        {
        if (inString == null)
            return ("");

        StringBuffer sb = new StringBuffer (inString.length ());
        for (int i = 0; i < inString.length (); i++)
            {
            char c = inString.charAt (i);
            switch (c)
                {
                case '&': sb.append ("&amp;"); break;
                case '<': sb.append ("&lt;"); break;
                case '>': sb.append ("&gt;"); break;
                case '"': sb.append ("&quot;"); break;
                case '\'': sb.append ("&#39;"); break;
                default: sb.append (c);
                }
            }
        return (sb.toString ());
        }
        
    }

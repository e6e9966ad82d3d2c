/*
 * Custom JSP body tag that turns its trimmed body text into an object embed element pointing at
 * that address, sized by the width and height attributes. doAfterBody captures and clears the body
 * once. doEndTag builds the markup with every value HTML-escaped and writes it to the page, and
 * release resets the attributes to their defaults.
 */
package com.cj.xhtml;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class YouTubeTag extends BodyTagSupport
    {
    public YouTubeTag()
        {
        // Defaults used when the page sets no width or height; the values go into a CSS style, so
        // they must carry their units.
        width = "425px";
        height = "350px";
        sBody = null;
        }

    private String width;
    public void setWidth(String val)
        {
        width = val;
        }
    public String getWidth()
        {
        return width;
        }

    private String height;
    public void setHeight(String val)
        {
        height = val;
        }
    public String getHeight()
        {
        return height;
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

        // Returning SKIP_BODY evaluates the body only once, and clearing it keeps the raw body
        // text out of the page output.
        return SKIP_BODY;
        }

    public int doEndTag() throws JspException 
        {
        if (sBody == null)
            sBody = "";

        // A missing body yields an embed element with an empty address rather than an error.
        sBody = sBody.trim ();

        String sEmbedCode =  "<object type=\"application/x-shockwave-flash\" style=\"" + "width:" + escapeHtml (width) + ";height:" + escapeHtml (height) + ";\"" + 
              " data=\"" + escapeHtml (sBody) + "\"><param name=\"movie\" " + "value=\"" + escapeHtml (sBody) + "\"/>" +
              "<param name=\"FlashVars\" value=\"playerMode=embedded\"/></object>";

        try 
            {
            pageContext.getOut ().write (sEmbedCode);
            }
        catch (IOException e) 
            {
            throw new JspException ("IO Error: " + e.getMessage ());
            } 

        sBody = null;
        return EVAL_PAGE;
        }

    public void release ()
        {
        dropData ();
        }

    /**
     * Restores the constructor defaults when the container releases this handler. Attributes stay
     * set between uses, as a pooled handler may be reused without its setters being called again.
     */
    private void dropData ()
        {
        width = "425px";
        height = "350px";
        sBody = null;
        }

    /**
     * Replaces the five HTML-significant characters so values stay inside their quoted attributes;
     * e.g. a"b<c becomes a&quot;b&lt;c, and null becomes an empty string.
     */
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

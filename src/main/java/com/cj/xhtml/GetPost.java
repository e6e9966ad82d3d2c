/*
 * Fetches a URL with an HTTP GET or a form-encoded POST and returns the response body, or a short
 * error or placeholder message, in an HttpBean. doAction applies optional JVM-wide timeout and
 * proxy settings and then hands off to doGet or doPost. Both of those open a URLConnection, copy
 * the caller's headers onto it, classify the response with isTextType and read it byte by byte.
 * When localPath is set, the bytes are also written to a file chosen by getFile, which resolves
 * relative paths through lookupFile against the servlet context, so setContext must come first in
 * that case. Failures are not thrown; they come back as a message in the bean's data.
 */
package com.cj.xhtml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletContext;

public class GetPost
    {
    private String NEWLINE = "\n";

    public GetPost ()
        {
        NEWLINE = System.getProperty ("line.separator");
        localPath = null;
        }
 
    /**
     * When non-null, each response is also saved to disk under this path, and non-text responses
     * are read instead of being dropped.
     */
    private String localPath;
    public void setLocalPath (String cString){localPath = cString;}
    public String getLocalPath (){return localPath;}
 
    /**
     * Needed only to resolve relative save paths, since lookupFile calls getRealPath on it.
     */
    private ServletContext context;
    public void setContext (ServletContext cContext){context = cContext;}
    public ServletContext getContext (){return context;}
 
    /**
     * Dispatches to doGet when type is GET in any letter case and to doPost for any other value,
     * so type must be non-null. data and res are used only for POST, the timeout only when
     * positive, and the proxy only when both host and port are non-null.
     */
    public HttpBean doAction (String type, String sPartialURL, Hashtable data, Hashtable headers, String res, int iTimeOut, String proxyHost, String proxyPort, String encoding)
        {
        if (iTimeOut > 0)
            {
            // These sun.net client properties are in milliseconds and apply to the whole JVM, so a
            // timeout set here stays in force for later connections until changed; a zero or
            // negative value leaves the current setting alone.
            Properties props = System.getProperties ();
            props.put("sun.net.client.defaultConnectTimeout", "" + iTimeOut);
            props.put("sun.net.client.defaultReadTimeout", "" + iTimeOut);
        
            System.setProperties (props);
            }     

        if ((proxyHost != null) && (proxyPort != null))
            {
            // Like the timeout, the proxy properties stay set for the whole JVM after this call;
            // passing null for either value does not clear a proxy set earlier.
            Properties props = System.getProperties ();
            props.put("proxySet", "true");
            props.put("proxyHost", proxyHost);
            props.put("proxyPort", proxyPort);

            System.setProperties (props);
            }     
            

        if ("GET".equals (type.toUpperCase ()))
            return (doGet (sPartialURL, headers, encoding));
        else
            return (doPost (sPartialURL, data, headers, res, encoding));
        }

    /**
     * Builds a key=value&key=value body from data, or uses res as the raw body when data is null
     * or empty, sends it, then reads the reply as doGet does. Values must be Strings; each is
     * URL-encoded with the given charset, or with the platform default when encoding is null.
     */
    private HttpBean doPost (String sPartialURL, Hashtable data, Hashtable headers, String res, String encoding)
        {
        InputStream is = null;
        BufferedOutputStream bos = null;

        String sData = "";
        StringBuffer sb_output = new StringBuffer ("");
        HttpBean holder = new HttpBean ();

        Enumeration elms = null;
        String tmp = null;

        //build the form-encoded body from the passed data
        if (data != null)
            {
            elms = data.keys ();
            while (elms.hasMoreElements ())
                {
                // Puts the separator before every pair but the first, e.g. {a=1, b=x y} gives
                // a=1&b=x+y, in the Hashtable's key enumeration order.
                if (sData.length () > 0)
                    sData += "&";
                tmp = (String) elms.nextElement ();
                sData += tmp + "=";
                try
                    {
                    sData += (encoding == null) ? URLEncoder.encode ((String) data.get (tmp)) : URLEncoder.encode ((String) data.get (tmp), encoding);
                    }
                catch (UnsupportedEncodingException e)
                    {
                    // An unknown charset name aborts before any connection is opened.
                    holder.setData ("Could not post data to " + sPartialURL);
                    return (holder);
                    }
                }
            }

        // Lets a caller post a prebuilt body by passing no form data.
        if (sData.length () == 0)
            sData = res;

        //make a URL connection
        URLConnection connMe = null;
        try
            {
            URL urlMe = new URL (sPartialURL);
            connMe = urlMe.openConnection(); //Connect to URL	
            connMe.setDoOutput (true); //Use URL connection for output	
            connMe.setDoInput (true); //Use URL connection for input
            connMe.setUseCaches (false); //Disable caches     
            
            String contentMe = "application/x-www-form-urlencoded";
            // e.g. encoding UTF-8 gives application/x-www-form-urlencoded;charset=UTF-8.
            if (encoding != null)
                contentMe += ";charset=" + encoding;

            connMe.setRequestProperty ("content-type", contentMe);   //Set encoding type

            // Headers are applied after the content type, so a caller's content-type key replaces
            // the default.
            if (headers != null)
                {
                // set the headers
                elms = headers.keys ();
                while (elms.hasMoreElements ())
                    {
                    tmp = (String) elms.nextElement ();
                    connMe.setRequestProperty (tmp, (String) headers.get (tmp));
                    }
                }

            //sendData.
            PrintWriter out1 = (encoding == null) ? new PrintWriter (connMe.getOutputStream()) : new PrintWriter (new OutputStreamWriter (connMe.getOutputStream(), encoding));
            // The writer uses the same charset as the URL encoding, so the declared charset
            // matches the bytes sent; closing it ends the request body before the response is
            // read.
            out1.print (sData);
            out1.close();

            }
        catch (Exception e)
            {
            holder.setData ("Could not post data to " + sPartialURL);
            return (holder);
            }
        finally
            {
            sData = null;
            }

        try
            {
            //check for non-text responses
            String contentType = connMe.getContentType ();

            // Only the POST path records the response content type on the bean.
            holder.setContentType (contentType);

            boolean isTextType = isTextType (contentType);
            
            // Without a save path a non-text body is dropped unread and the connection is closed;
            // with a save path the body is still read and saved, and the bean's data becomes the
            // placeholder text.
            if ((isTextType == false) && (localPath == null))
                {
                holder.setData ("non-text data");
                if (connMe instanceof HttpURLConnection)
                    ((HttpURLConnection) connMe).disconnect ();
                return (holder);
                }
            else if (isTextType == false)
                {
                sb_output.append ("non-text data");
                }

            // read the data back   
            is = null;
            try 
                {
                is = new BufferedInputStream (connMe.getInputStream ());
        
                File theFile = null;
                if (localPath != null)
                    {
                    theFile = getFile (sPartialURL, contentType, localPath);

                    bos = new BufferedOutputStream (new FileOutputStream (theFile));
                    }

                int i;
                // Reads until read returns -1; each byte of a text body is appended to the result
                // as a char, and when saving, every byte is also written to the file.
                while ((i = is.read()) >= 0)
                    {
                    if (isTextType)
                        sb_output.append ( (char) i);

                    if (localPath != null)
                        bos.write (i);
                    }
                }
            catch (Exception e)
                {
                // A failure to open the input, create the file or read returns only this message;
                // any bytes already written stay in the file.
                holder.setData ("Could not read/save response from " + sPartialURL);
                return (holder);
                }
            finally
                {
                // Runs after both success and failure so the stream and the file are closed; an
                // exception while closing is caught by the outer handler and reported as a read
                // failure.
                if (is != null)
                    is.close();

                if (bos != null)
                    {
                    bos.flush ();
                    bos.close ();
                    }
                }
            }   
        catch (Exception e)
            {
            holder.setData ("Could not read response from " + sPartialURL);
            return (holder);
            }
        finally 
            {
            is = null;
            bos = null; 
            }


        holder.setData (sb_output.toString ());
  
        sb_output = null;
        connMe = null;

        return (holder);
        }
        
    /**
     * Same read-and-save flow as doPost, but with no request body, and the content type is not
     * stored on the bean.
     */
    private HttpBean doGet (String sPartialURL, Hashtable headers, String encoding)
        {
        InputStream is = null;
        BufferedOutputStream bos = null;
        HttpBean holder = new HttpBean ();

        StringBuffer sb_output = new StringBuffer ("");

        //make a URL connection
        URLConnection connMe = null;
        try 
            {
            URL urlMe = new URL (sPartialURL);
            connMe = urlMe.openConnection(); //Connect to URL	
            connMe.setDoInput (true); //Use URL connection for input
            connMe.setUseCaches (false); //Disable caches        
            
            if (headers != null)
                {
                // set the headers
                Enumeration elms = headers.keys ();
                String tmp = null;
                while (elms.hasMoreElements ())
                    {
                    tmp = (String) elms.nextElement ();
                    connMe.setRequestProperty (tmp, (String) headers.get (tmp));
                    }
                }

            }
        catch (Exception e)
            {
            // Only a malformed URL or a failure to open the connection lands here; the request is
            // sent only when the response is first queried below.
            holder.setData ("Could not connect to " + sPartialURL);
            return (holder);
            }

        try
            {
            //check for non-text responses
            String contentType = connMe.getContentType ();

            // e.g. application/json and image/svg+xml count as text, image/png does not.
            boolean isTextType = isTextType (contentType);
            
            if ((isTextType == false) && (localPath == null))
                {
                holder.setData ("non-text data");
                if (connMe instanceof HttpURLConnection)
                    ((HttpURLConnection) connMe).disconnect ();
                return (holder);
                }
            else if (isTextType == false)
                {
                sb_output.append ("non-text data");
                }

            // read the data back   
            is = null;
            try 
                {
                is = new BufferedInputStream (connMe.getInputStream ());
        
                File theFile = null;
                if (localPath != null)
                    {
                    theFile = getFile (sPartialURL, contentType, localPath);

                    bos = new BufferedOutputStream (new FileOutputStream (theFile));
                    }

                int i;
                while ((i = is.read()) >= 0)
                    {
                    if (isTextType)
                        sb_output.append ( (char) i);

                    if (localPath != null)
                        bos.write (i);

                    }
                }
            catch (Exception e)
                {
                holder.setData ("Could not read/save response from " + sPartialURL);
                return (holder);
                }
            finally
                {
                if (is != null)
                    is.close();

                if (bos != null)
                    {
                    bos.flush ();
                    bos.close ();
                    }
                }
            }   
        catch (Exception e)
            {
            holder.setData ("Could not read response from " + sPartialURL);
            return (holder);
            }
        finally 
            {
            is = null;
            bos = null; 
            }


        holder.setData (sb_output.toString ());
  
        sb_output = null;
        connMe = null;
        return (holder);
        }

    private File getFile (String sPartialURL, String contentType, String filePath)
        {
        File theFile = lookupFile (context, filePath);

        int i = 0;

        if (theFile.isDirectory ())
            { 
            String fileName = sPartialURL;
            if (fileName.endsWith ("/"))
                fileName = fileName.substring (0, fileName.length () - 1);

            i = fileName.lastIndexOf ("/");
            // With no slash, or a slash only at index 0, the whole string stays the name.
            if ((i > 0) && (i != (fileName.length () - 1)))
                fileName = fileName.substring (i + 1);

            // A ? at index 0 is not stripped, since the check is > 0.
            if ((i = fileName.indexOf ("?")) > 0)
                fileName = fileName.substring (0, i);

            //no extension in the name - take one from the content type
            if (fileName.indexOf (".") < 0)
                {
                // A null content type, or one with no subtype after the slash, leaves the name
                // without an extension.
                if (contentType != null)
                    {
                    i = contentType.indexOf ("/");
                    if ((i > 0) && (i != (contentType.length () - 1)))
                        fileName += "." + contentType.substring (i + 1).split (";") [0].trim ();
                    }
                }

            String strFile = filePath;

            String separator = System.getProperty ("file.separator");
            // A trailing / is also accepted, since a separator of either kind already ends the
            // directory path.
            if ((strFile.endsWith (separator) == false) && (strFile.endsWith ("/") == false))
                strFile += separator;

            strFile += fileName;

            theFile = lookupFile (context, strFile);
            }

        return (theFile);
        }
    
    /**
     * Absolute paths are used as they are; relative ones are resolved under the web application's
     * root from the servlet context, which must have been set through setContext.
     */
    private File lookupFile (ServletContext context, String filePath)
        {
        File aFile = new File (filePath);
        if (aFile.isAbsolute ())
            return (aFile);

        return (new File (context.getRealPath ("/"), filePath));
        }

    private InputStreamReader getInputStreamReader (InputStream is, String encoding) throws UnsupportedEncodingException
        {
        if (encoding == null)
            {
            return (new InputStreamReader (is));
            }
        else
            {
            return (new InputStreamReader (is, encoding));
            }
        }

    private boolean isTextType (String contentType)
        {
        // A missing content type counts as text, so the body is read into the result rather than
        // dropped.
        if (contentType == null)
            return (true);

        // Matches text/html, text/plain and other text types; the substring checks below cover
        // types such as application/json, application/xml and application/javascript.
        if (contentType.startsWith ("text"))
            return (true);

        //text subtypes that don't start with text
        if (contentType.indexOf ("json") >= 0)
            return (true);

        if (contentType.indexOf ("xml") >= 0)
            return (true);

        if (contentType.indexOf ("javascript") >= 0)
            return (true);

        return (false);
        }


    }

package com.cj.xhtml;

/**
 * Holds what GetPost brings back: the reply body, or an error message, and its content type.
 */
public class HttpBean
    {
    /**
     * Reply text, or a message such as "Could not ..." when no usable text came back.
     */
    private String data;
    public void setData (String val){data = val;}
    public String getData (){return (data);}

    private String contentType;
    public void setContentType (String val){contentType = val;}
    public String getContentType (){return (contentType);}
    }

/*
 * Tells the JSP container that a tag with an id attribute declares a String scripting variable of
 * that name, available after the tag ends; without id, no variable is declared.
 */
package com.cj.xhtml;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class strVariable extends TagExtraInfo
    {
    public VariableInfo [] getVariableInfo (TagData data)
        {
        String sId = data.getAttributeString ("id");
        if (sId == null)
            return (null);
        else
            {
            VariableInfo v1 = new VariableInfo (sId, "java.lang.String", true, VariableInfo.AT_END);
            VariableInfo v [] = { v1 };

            return(v);
            }
        }
    }

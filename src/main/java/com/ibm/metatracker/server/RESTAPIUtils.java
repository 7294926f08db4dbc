/*
 * Reads the fields of a multipart form request. Each part's field name is the quoted name in its
 * Content-Disposition header, and its value is the part body read as text. Callers can fetch one
 * part's raw stream by name, or collect every part into a name-to-value map.
 */
package com.ibm.metatracker.server;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.wink.common.model.multipart.BufferedInMultiPart;
import org.apache.wink.common.model.multipart.InPart;

public class RESTAPIUtils {
    /**
     * Reads the part line by line and appends a newline after each line, so a body without a final
     * newline gains one and CRLF line ends become LF; bytes are decoded with the platform default
     * charset.
     */
    public static String readInputStream(InPart part ) throws Exception {
        InputStream is = part.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ( (line = reader.readLine()) != null) {
            sb.append(line+"\n");
        }
        is.close();
        return sb.toString();
    }

    public static InputStream getInputStream(BufferedInMultiPart inMP, String field) throws Exception {
        List<InPart> parts = inMP.getParts();
        // Returns the stream of the first part whose name matches, or null when no part does.
        for(InPart p : parts) {
            if(field.equals(getParameterName(p)))
                return p.getInputStream();
        }
        return null;
    }  

    public static String[] getParameter(InPart p) throws Exception {
        String[] ret = new String[2];
        MultivaluedMap<String, String> headers = p.getHeaders();
        String cd = headers.getFirst("Content-Disposition");
        String[] cdp = cd.split("; ");
        String name = cdp[1];
        String[] nameArr = name.split("=");
        name = nameArr[1];
        name = name.substring(1,name.length()-1);
        
        String value = readInputStream(p);
        
        ret[0] = name;
        ret[1] = value;
        return ret;
    }

    /**
     * Takes the second "; "-separated token of the header, then the text after "=", then drops its
     * first and last character: form-data; name="file" gives "file" and then file.
     */
    public static String getParameterName(InPart p) throws Exception {
        MultivaluedMap<String, String> headers = p.getHeaders();
        String cd = headers.getFirst("Content-Disposition");
        String[] cdp = cd.split("; ");
        String name = cdp[1];
        String[] nameArr = name.split("=");
        name = nameArr[1];
        name = name.substring(1,name.length()-1);
        return name;
    }       

    public static Map<String,String> getAllParameters(BufferedInMultiPart inMP) throws Exception {
        Map<String,String> params = new HashMap<String,String>();
        List<InPart> parts = inMP.getParts();
        for(InPart p : parts) {
            String[] nameAndValue = getParameter(p);
            // A name used by several parts keeps the value of the last of them.
            params.put(nameAndValue[0], nameAndValue[1]);
        }
        return params;
    }
}

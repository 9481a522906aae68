/*
 * Holds one HTTP response as either a text body, optionally flagged as JSON, or binary content
 * written to a file. It also keeps the status, reason phrase, MIME type, headers and a cookie
 * store that is set after construction. The JSON getters parse the stored body on every call and
 * throw when the response was not built as JSON. The formatting helpers choose array or object
 * parsing from the first non-blank character of the body.
 */
package com.ibm.dba.swat.cp4ba.util.http;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.hc.client5.http.cookie.CookieStore;
import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPResponseWrapper
{
    /**
     * No constructor sets this; it stays null until setCookieStore is called.
     */
    private CookieStore cookieStore;
    private int responseCode;
    private String reasonPhrase;
    private String mimeType;
    private boolean isJSON;
    private boolean isBinary;
    private File file;
    private String body;
    private Map<String, String> headers = new HashMap<>();

    public HTTPResponseWrapper(final int responseCode, final String reasonPhrase, final String mimeType
            , final boolean isJSON, final boolean isICN, final Map<String, String> headers, final String body)
    {
        this.responseCode = responseCode;
        this.reasonPhrase = reasonPhrase;
        this.mimeType = mimeType;
        this.isJSON = isJSON;
        this.headers = headers;
        // With isICN and isJSON both set, a body such as "{}&&{\"a\":1}" loses its first four
        // characters and becomes "{\"a\":1}". The prefix is removed only when an object follows
        // it, so "{}&&[" keeps its prefix.
        if (isICN && isJSON && body.startsWith("{}&&{"))
        {
            // ICN returns "{}&&"  before JSON responses - needs to be removed.
            this.body = body.substring(4);
        }
        else
        {
            this.body = body;
        }
    }

    public HTTPResponseWrapper(final int responseCode, final String reasonPhrase, final String mimeType, final File file
            , final Map<String, String> headers)
    {
        this.responseCode = responseCode;
        this.reasonPhrase = reasonPhrase;
        this.mimeType = mimeType;
        // The binary form leaves body null, so getAsString returns null, getPrettyFormatted
        // returns null, and the JSON getters throw because isJSON is false.
        this.isJSON = false;
        this.isBinary = true;
        this.file = file;
        this.headers = headers;
    }

    public HTTPResponseWrapper(final int responseCode, final String reasonPhrase, final String mimeType, final boolean isJSON
            , final Map<String, String> headers, final String body)
    {
        this.responseCode = responseCode;
        this.reasonPhrase = reasonPhrase;
        this.mimeType = mimeType;
        this.isJSON = isJSON;
        this.headers = headers;
        this.body = body;
    }

    public void setCookieStore(final CookieStore cookieStore)
    {
        this.cookieStore = cookieStore;
    }

    public CookieStore getCookieStore()
    {
        return this.cookieStore;
    }

    public int getResponseCode()
    {
        return this.responseCode;
    }

    public String getReasonPhrase()
    {
        return this.reasonPhrase;
    }

    public boolean isJSONArray()
    {
        // Leading whitespace is ignored, so a JSON body of "  [1]" counts as an array.
        if (this.isJSON && this.body != null && this.body.trim().length() > 0 && this.body.trim().charAt(0) == '[')
        {
            return true;
        }
        return false;
    }

    public JSONObject getAsJSONObject()
    {
        if (this.isJSON)
        {
            // An empty body gives an empty object instead of a parse error. A body that is only
            // whitespace passes this check and goes to the parser.
            if (this.body == null || this.body.length() == 0)
            {
                return new JSONObject();
            }
            return new JSONObject(this.body);
        }
        throw new RuntimeException("Response is not of type JSON");
    }

    public JSONArray getAsJSONArray()
    {
        if (this.isJSON)
        {
            if (this.body == null || this.body.length() == 0)
            {
                return new JSONArray();
            }
            return new JSONArray(this.body);
        }
        throw new RuntimeException("Response is not of type JSON");
    }

    public String getAsString()
    {
        return this.body;
    }

    public File getFile()
    {
        return this.file;
    }

    public boolean isJSON()
    {
        return this.isJSON;
    }

    public boolean isBinary()
    {
        return this.isBinary;
    }

    public String getMimeType()
    {
        return this.mimeType;
    }

    /**
     * @return Body formated in a pretty way.
     */
    public String getPrettyFormatted()
    {
        // A null or blank body is returned unchanged. toString(1) indents each nesting level by
        // one space. This method does not check isJSON, so any body that starts with '[' or '{' is
        // parsed.
        if (this.body == null || this.body.trim().length() == 0)
        {
            return this.body;
        }

        if (this.body.trim().charAt(0) == '[')
        {
            final JSONArray jArr = new JSONArray(this.body);
            return jArr.toString(1);
        }
        else if (this.body.trim().charAt(0) == '{')
        {
            final JSONObject jObj = new JSONObject(this.body);
            return jObj.toString(1);
        }
        else
        {
            return this.body;
        }
    }

    public static boolean isICNJSONResponse(final String mimeType, final String response)
    {
        // Only the MIME type "text/plain" qualifies. The response is not trimmed, so a leading
        // space fails all three prefix checks.
        if ("text/plain".equals(mimeType) && (response.startsWith("{}&&{") || response.startsWith("[") || response.startsWith("{")))
        {
            return true;
        }
        return false;
    }

    public String getHeaderValue(final String name)
    {
        if (this.headers != null)
        {
            // The lookup uses the exact key, so the header name must match the case used when the
            // map was filled.
            return this.headers.get(name);
        }
        return null;
    }

    @Override
    public String toString()
    {
        return toString(true);
    }

    public String toString(final boolean bodyInNewLine)
    {
        final StringBuffer sb = new StringBuffer();
        sb.append("Response code '").append(responseCode);
        sb.append("', Reason phrase '").append(reasonPhrase);
        sb.append("', isJSON '").append(isJSON);
        sb.append("', Body:");
        // A JSON body that starts with '[' or '{' always goes on a new line, whatever
        // bodyInNewLine says. Other JSON text follows a space, and a null body is shown as -none-.
        if (isJSON)
        {
            final String trimmedBody = body != null ? body.trim() : null;
            if (trimmedBody != null && trimmedBody.startsWith("["))
            {
                sb.append("\n").append(getAsJSONArray().toString(1));
            }
            else if (trimmedBody != null && trimmedBody.startsWith("{"))
            {
                sb.append("\n").append(getAsJSONObject().toString(1));
            }
            else
            {
                sb.append(" ").append(body != null ? body : "-none-");
            }
        }
        else
        if (isBinary)
        {
            // For binary responses the file path is printed in place of the content.
            sb.append("Binary content saved to file '").append(file).append("'");
        }
        else
        {
            // bodyInNewLine affects only plain text bodies.
            if (bodyInNewLine)
            {
                sb.append("\n");
            }
            else
            {
                sb.append(" ");
            }
            sb.append(body);
        }
        return sb.toString();
    }
}

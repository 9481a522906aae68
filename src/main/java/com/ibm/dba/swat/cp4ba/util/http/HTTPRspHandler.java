/*
 * Turns an HTTP response into an HTTPStringBodyResponse that holds the status, reason phrase,
 * selected headers and content type details. It also holds either a text body or, for binary
 * downloads, a file written to disk. The constructor fixes the header names to copy, whether
 * binary output is expected and the target file. Errors while reading are caught and stored in the
 * result instead of being thrown, so callers must inspect the returned object.
 */
package com.ibm.dba.swat.cp4ba.util.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class HTTPRspHandler implements HttpClientResponseHandler<HTTPStringBodyResponse>
{
    /**
     * Takes effect only when the response MIME type is also application/octet-stream.
     */
    private boolean isBinaryResp;
    /**
     * May be null; binary content is then not stored anywhere.
     */
    private File targetFile;
    private List<String> responseHeaders; // Response headers to be included in response data object.

    /**
     * Constructor.
     * @param responseHeaders  Response headers to be included in response data object.
     */
    public HTTPRspHandler(final List<String> responseHeaders)
    {
        // Text mode: no binary handling and no target file.
        this(responseHeaders, false, null);
    }

    /**
     * Constructor.
     * @param responseHeaders  Response headers to be included in response data object.
     */
    public HTTPRspHandler(final List<String> responseHeaders, final boolean isBinaryResp, final File targetFile)
    {
        this.isBinaryResp = isBinaryResp;
        this.targetFile = targetFile;
        this.responseHeaders = responseHeaders;
    }

    @Override
    public HTTPStringBodyResponse handleResponse(final ClassicHttpResponse response) throws HttpException, IOException
    {
        // A failure is recorded here instead of thrown, and it is returned along with whatever was
        // read before it happened.
        Exception exception = null;
        Map<String, String> responseHeadersMap = null;
        ContentType contentTypeObj = null;
        String mimeType = null;
        Charset charSet = null;
        String responseBody = null;

        try
        {
            // Retrieve all relevant response headers to be added to HTTPResponseWrapper.
            responseHeadersMap = new HashMap<>();
            // Only the first header per name is taken, and names missing from the response are
            // left out; with a null list the map stays empty.
            if (this.responseHeaders != null)
            {
                for (final String name : this.responseHeaders)
                {
                    final Header header = response.getFirstHeader(name);
                    if (header != null)
                    {
                        responseHeadersMap.put(name, header.getValue());
                    }
                }
            }

            contentTypeObj = HttpUtil.getContentType(response);
            // application/json and UTF-8 are passed to HttpUtil as the default values.
            mimeType = HttpUtil.getMimeType(contentTypeObj, "application/json");
            charSet = HttpUtil.getCharset(contentTypeObj, Charset.forName("utf-8"));

            final HttpEntity responseEntity = response.getEntity();

            // Both conditions must hold. If binary output was requested but the response is, for
            // example, text/html, the body is read as a string instead.
            if (this.isBinaryResp && "application/octet-stream".equalsIgnoreCase(mimeType))
            {
                // With no target file, binary content is neither saved nor read, and responseBody
                // stays null.
                if (this.targetFile != null)
                {
                    final InputStream source = response.getEntity().getContent();
                    try
                    {
                        // Overwrites any existing file; a copy failure is recorded and processing
                        // still goes on to consume the entity.
                        Files.copy(source, this.targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    catch (final Exception e)
                    {
                        exception = e;
                    }
                }
            }
            else
            {
                // A response without an entity leaves responseBody null.
                responseBody = responseEntity != null ? EntityUtils.toString(responseEntity, charSet) : null;
            }
            // Drains any content still unread, for example in the binary branch without a target
            // file.
            EntityUtils.consume(responseEntity);
        }
        catch (final Exception e)
        {
            exception = e;
        }
        // Code and reason phrase come straight from the response; fields not reached before an
        // exception stay null.
        return new HTTPStringBodyResponse(exception, response.getCode(), response.getReasonPhrase(), responseHeadersMap,
                contentTypeObj, mimeType, charSet, responseBody);
    }
}

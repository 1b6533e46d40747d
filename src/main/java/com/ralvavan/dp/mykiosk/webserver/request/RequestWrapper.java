package com.ralvavan.dp.mykiosk.webserver.request;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.RequestContext;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.util.EntityUtils;

/**
 * Lets commons-fileupload read an httpcore request: the content type, length and character
 * encoding and the body's stream all come from the request's entity. A request without a body
 * has no content type, so it is not multipart.
 */
public class RequestWrapper implements RequestContext {

    private HttpEntity _entity;

    public RequestWrapper(HttpRequest request) {
        if (request instanceof HttpEntityEnclosingRequest) {
            _entity = ((HttpEntityEnclosingRequest) request).getEntity();
        }
    }

    @Override
    public String getCharacterEncoding() {
        // The "charset" parameter of the content type, or null.
        return (_entity != null) ? EntityUtils.getContentCharSet(_entity) : null;
    }

    @Override
    public String getContentType() {
        Header contentType = (_entity != null) ? _entity.getContentType() : null;
        return (contentType != null) ? contentType.getValue() : null;
    }

    @Override
    public int getContentLength() {
        // -1 when the length is unknown (a chunked body).
        return (_entity != null) ? (int) _entity.getContentLength() : -1;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return _entity.getContent();
    }
}

/*
 * Builds PROPFIND, GET and POST requests for a URL; Ox6Exchange is given it through
 * setHttpMethodFactory, next to its HttpClient.
 */
package no.obredor.httpclient;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Makes a new request object for each call.
 */
public class DefaultHttpMethodFactory implements HttpMethodFactory {

    public PropFindMethod createPropFindMethod(String url) {
        return new PropFindMethod(url);
    }

    public GetMethod createGetMethod(String url) {
        return new GetMethod(url);
    }

    public PostMethod createPostMethod(String url) {
        return new PostMethod(url);
    }
}

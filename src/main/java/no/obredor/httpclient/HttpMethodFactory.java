/*
 * Builds Commons HttpClient request objects for a given URL, including the PROPFIND variant.
 */
package no.obredor.httpclient;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public interface HttpMethodFactory {
    PropFindMethod createPropFindMethod(String url);

    GetMethod createGetMethod(String url);

    PostMethod createPostMethod(String url);
}

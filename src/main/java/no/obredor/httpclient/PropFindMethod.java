/*
 * Sends a POST-style request with a body under the PROPFIND method name, and both constructors add
 * an XML UTF-8 content type.
 */
package no.obredor.httpclient;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.PostMethod;

public class PropFindMethod extends PostMethod {

    public PropFindMethod() {
        super();
        addRequestHeaders();
    }

    public PropFindMethod(String path) {
        super(path);
        addRequestHeaders();
    }

    private void addRequestHeaders() {
        Header contentType = new Header("Content-Type", "text/xml; charset=UTF-8");
        addRequestHeader(contentType);
    }

    /**
     * HttpClient writes this name into the request line, so the POST goes out as PROPFIND.
     */
    @Override
    public String getName() {
        return "PROPFIND";
    }

}

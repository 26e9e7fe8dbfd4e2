// Stands in for the SignalR Java client's microsoft.aspnet.signalr.client.http.Request: one HTTP request of a
// HubConnection, handed to HubConnection.prepareRequest so the app can add its headers.
package microsoft.aspnet.signalr.client.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {

    private final String verb;
    private final String url;
    private final String content;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    /**
     * Verb, URL and content are set only here. The real Request takes just the verb and has
     * setters for the rest, so prepareRequest can change only the headers.
     */
    public Request(String verb, String url, String content) {
        this.verb = verb;
        this.url = url;
        this.content = content;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getVerb() {
        return verb;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }
}

/*
 * Checked exception built from a failed HTTP answer. The constructor reads the entity's body once
 * and, when the body looks like a JSON object, maps it with Jackson onto ErrorResponse. Callers
 * then read the status line and the parsed field error through the two getters.
 */
package net.wellevo.matchup.http.data;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A non-2xx answer from the server. The body is read here, which also frees the pooled connection,
 * and a JSON body such as {"Field":"Username","Status":"FieldAlreadyExists"} is kept as the
 * response; any other body leaves getResponse() null.
 */
public class ResponseException extends Exception {

    /**
     * Says which request field was refused (Field) and why (Status).
     */
    public static class ErrorResponse {
        public String Field;
        public String Status;
    }

    private final StatusLine statusLine;
    private ErrorResponse response;

    public ResponseException(Exception innerException, StatusLine statusLine, HttpEntity entity) {
        // The message is the status line's text, or "null" when there is none.
        super(String.valueOf(statusLine), innerException);
        this.statusLine = statusLine;

        if (entity != null) {
            try {
                String body = EntityUtils.toString(entity, "UTF-8");
                // Only a body starting with a brace reaches Jackson, so HTML or plain-text error
                // pages are never parsed.
                if (body != null && body.trim().startsWith("{")) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    // Extra JSON fields are ignored instead of failing the whole mapping.
                    objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    response = objectMapper.readValue(body, ErrorResponse.class);
                }
            } catch (IOException e) {
                // Jackson's parse and mapping errors are IOExceptions too, so a malformed JSON
                // body also ends with no response.
                response = null;
            }
        }
    }

    /**
     * The status line of the answer: its code and reason phrase.
     */
    public StatusLine getReasonPhrase() {
        return statusLine;
    }

    public ErrorResponse getResponse() {
        return response;
    }
}

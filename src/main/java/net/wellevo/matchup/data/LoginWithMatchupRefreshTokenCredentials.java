/*
 * Holds refresh-token credentials and turns them into four form pairs for a token request, with no
 * check on any field.
 */
package net.wellevo.matchup.data;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginWithMatchupRefreshTokenCredentials {

    public String GrantType;
    public String RefreshToken;
    public String Token;
    public String Scope;

    /**
     * Order is grant_type, refresh_token, access_token, scope; the Token field is sent under the
     * access_token key.
     */
    public List<NameValuePair> asRequest() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("grant_type", GrantType));
        nameValuePairs.add(new BasicNameValuePair("refresh_token", RefreshToken));
        nameValuePairs.add(new BasicNameValuePair("access_token", Token));
        nameValuePairs.add(new BasicNameValuePair("scope", Scope));
        return nameValuePairs;
    }
}

/*
 * Holds one set of login credentials and converts it to either of two request shapes: four
 * OAuth2-style form pairs, or a LoginDTO. Neither conversion checks its fields, so null or empty
 * values are copied as they are.
 */
package net.wellevo.matchup.data;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginWithMatchupNewTokenCredentials {

    public String GrantType;
    public String Username;
    public String Password;
    public String Scope;

    /**
     * Pairs are added in the fixed order grant_type, username, password, scope, and the list is
     * sized for exactly these four.
     */
    public List<NameValuePair> asOAuth2Request() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("grant_type", GrantType));
        nameValuePairs.add(new BasicNameValuePair("username", Username));
        nameValuePairs.add(new BasicNameValuePair("password", Password));
        nameValuePairs.add(new BasicNameValuePair("scope", Scope));
        return nameValuePairs;
    }

    /**
     * The username is copied into Email, so this basic form sends the username under the Email
     * field.
     */
    public LoginDTO asBasicRequest() {
        LoginDTO loginDTO = new LoginDTO();
        loginDTO.Email = Username;
        loginDTO.Password = Password;
        return loginDTO;
    }
}

/*
 * Serializable holder of a token together with its scheme, provider and an extra string.
 */
package net.wellevo.matchup.data;

import java.io.Serializable;

public class UserTokenInfo implements Serializable {
    public String Scheme;
    public String Token;
    public String Provider;
    public String Extra;
}

/*
 * Feed entry record whose equality covers all three fields.
 */
package net.wellevo.matchup.http.data;

/**
 * One feed entry: the entry's id (an image or gossip id), its owner, and its UserFeedType name.
 * Equal entries are merged when a page is added to a list.
 */
public class UserFeedItem {
    public String Id;
    public String UserId;
    public String Type;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserFeedItem))
            return false;
        UserFeedItem other = (UserFeedItem) o;
        return same(Id, other.Id) && same(UserId, other.UserId) && same(Type, other.Type);
    }

    @Override
    public int hashCode() {
        // Hashes Id only. Items that are equal by all three fields always share an Id, so they get
        // equal hashes. Entries that differ only in UserId or Type share a bucket.
        return Id == null ? 0 : Id.hashCode();
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}

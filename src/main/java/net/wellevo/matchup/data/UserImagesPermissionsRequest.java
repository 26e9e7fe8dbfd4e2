/*
 * Names a target user id and the array of image ids involved.
 */
package net.wellevo.matchup.data;

public class UserImagesPermissionsRequest {

    public String ToUserId;
    public String[] ImageIds;
}

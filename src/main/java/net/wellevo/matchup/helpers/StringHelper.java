/*
 * Builds random strings of a given length from a fixed 62-character alphabet.
 */
package net.wellevo.matchup.helpers;

import java.util.Random;

public class StringHelper
{
    private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random RANDOM = new Random();

    /**
     * Random letters and digits, e.g. for file names, fragment tags and request ids.
     */
    public static String getRandomString(int length)
    {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++)
        {
            // Each position draws uniformly from the letters and digits through one shared Random.
            // A length of 0 gives an empty string.
            builder.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return builder.toString();
    }
}

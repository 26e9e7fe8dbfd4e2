/*
 * Parses location strings into Android Location objects and measures the distance between two of
 * them in meters. It also formats a distance for display in metric or imperial units, following
 * the user's preference.
 */
package net.wellevo.matchup.helpers;

import android.location.Location;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class LocationHelper
{
    public static float GetDistance(String location1, String location2)
    {
        // A null or unparsable location gives NaN, which getDistanceText turns into an empty
        // string.
        if (location1 == null || location2 == null)
        {
            return Float.NaN;
        }

        Location loc1 = parseLocation(location1);
        Location loc2 = parseLocation(location2);

        if (loc1 == null || loc2 == null)
        {
            return Float.NaN;
        }
        else
        {
            return loc1.distanceTo(loc2);
        }
    }

    public static Location parseLocation(String location)
    {
        // Decimal commas become dots before matching, so "8,5 47,3" is read as 8.5 and 47.3.
        location = location.replace(',', '.');
        Pattern p = Pattern.compile("[-+]?[0-9]*\\.?[0-9]+");

        // The input string itself is used as the provider name.
        Location retVal = new Location(location);

        Matcher m = p.matcher(location);
        // The first number found is the longitude and the second is the latitude; a missing
        // coordinate is left unset.
        if (m.find())
        {
            retVal.setLongitude(Double.parseDouble(location.substring(m.start(), m.end())));
        }

        if (m.find())
        {
            retVal.setLatitude(Double.parseDouble(location.substring(m.start(), m.end())));
        }

        if (m.find())
        {
            //more than two numbers, not a valid location
            retVal = null;
        }

        return retVal;
    }

    public static String getDistanceText(float distance)
    {
        if (Float.isNaN(distance) || distance < 0)
        {
            return "";
        }

        ActivityBase activity = ContextProvider.getActivityContext();

        // Metric: under 1000 m shows whole meters (850.7 gives 850), under 10 km shows one decimal
        // of kilometers (2345 gives 2.3), and beyond that shows whole kilometers (12345 gives 12).
        if(ServiceProvider.getInstance().getSharedPreferencesService().getUseMetricSystem())
        {
            //metric system
            if (distance < 1000)
            {
                return String.format("%d", (int) distance) + activity.getString(R.string.meters_shortcut_letter);
            }
            else if (distance < 10000)
            {
                return String.format("%.1f", distance / 1000) + activity.getString(R.string.kilometers_shortcut_letter);
            }
            else
            {
                return String.format("%d", ((int) distance) / 1000) + activity.getString(R.string.kilometers_shortcut_letter);
            }
        }
        else
        {
            //imperial system
            double feet = distance * 3.28084;
            // Imperial: 200 m is 656.2 feet, shown as 656. 1000 m is 3280.8 feet, or 0.62 miles,
            // shown as 0.6. 20000 m gives 65616 whole feet divided by 5280, shown as 12.
            double miles = feet/5280;

            if (feet < 1000)
            {
                return String.format("%d", (int) feet) + activity.getString(R.string.feet_shortcut_letter);
            }
            else if (miles < 10)
            {
                return String.format("%.1f", miles) + activity.getString(R.string.miles_shortcut_letter);
            }
            else
            {
                return String.format("%d", ((int) feet) / 5280) + activity.getString(R.string.miles_shortcut_letter);
            }
        }
    }
}

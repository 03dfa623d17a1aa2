/*
 * Exposes a fixed version string and, on each call to getBuildDate, parses a fixed ISO-format
 * timestamp into a new Date.
 */
package oracle.retail.xenvironment;

import dtv.util.DateUtils;

import java.util.Date;

public class Version
{
    public final static String VERSION = "16.0.0.0.699"; // NON-NLS
    private final static String BUILD_DATE = "2016-11-30T00:34:11-0500";

    public static String getBaseVersion()
    {
        return VERSION;
    }

    public static Date getBuildDate()
    {
        return DateUtils.parseIso(BUILD_DATE);
    }
}

/*
 * Checks that the local clock agrees with Xcenter's clock within a configured tolerance.
 * runAtomImpl builds an XcenterSystemDateTimeRetriever from the xcenter_url setting and the
 * XenvConfig credentials and store identifiers. isInSync then compares the local time with a
 * window of plus or minus acceptable_delta around the remote time. The window edges come from
 * addTimeDelta, which calls the DateUtils add method named after acceptable_delta_unit through
 * reflection. When Xcenter returns no time, the local clock only has to be no earlier than the
 * application build date.
 */
package oracle.retail.xenvironment.atoms;

import dtv.pos.Version;
import dtv.util.config.ConfigException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.config.XenvConfig;
import oracle.retail.xenvironment.util.XcenterSystemDateTimeRetriever;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class CheckSystemDateTime extends Atom {

    /**
     * ISO date-time format with time zone, used only in log messages.
     */
    private static final FastDateFormat DF = DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT;

    private static final String XCENTER_URL = "xcenter_url";
    private static final String ACCEPTABLE_DELTA = "acceptable_delta";
    private static final String ACCEPTABLE_DELTA_UNIT = "acceptable_delta_unit";

    @Inject
    private XenvConfig _xenvConfig;

    /**
     * Created anew in each runAtomImpl call, and isInSync relies on it having been set first.
     */
    private XcenterSystemDateTimeRetriever _dateTimeRetriever;

    @Override
    protected ActionResult runAtomImpl() throws InterruptedException, IOException {
        _dateTimeRetriever = new XcenterSystemDateTimeRetriever(getXcenterUrl(),
                                                                _xenvConfig.getXcenterServletUsername(),
                                                                _xenvConfig.getXcenterServletPassword(),
                                                                _xenvConfig.getOrgId(),
                                                                _xenvConfig.getRetailLocationId(),
                                                                _xenvConfig.getRegisterNumber(),
                                                                getAcceptableDelta(),
                                                                getAcceptableDeltaUnit());

        return isInSync() ? ActionResult.success("Local system date time is up to date.")
                          : ActionResult.error("Local system date is out of sync.");
    }

    @Override
    protected void validateConfigs() throws Exception {
        try {
            // Checks the unit by doing a trial add on the current time. A null result, or any
            // exception (for example a NumberFormatException from a non-numeric acceptable_delta),
            // is rethrown as a ConfigException.
            if (addTimeDelta(Calendar.getInstance().getTime(),
                             getAcceptableDelta(),
                             getAcceptableDeltaUnit()) == null) {
                throw new IllegalArgumentException(getAcceptableDeltaUnit());
            }
        } catch (Exception ex) {
            throw new ConfigException("acceptable_delta_unit has invalid time unit.", ex);
        }
    }

    /**
     * Adds the given time {@code delta} to the given {@code date} according to
     * the given {@code timeUnit} using DateUtils' add method.
     *
     * @param argDate The given <code>Date</code> object.
     * @param argDelta
     *            The given amount of time to be added to the given date.
     * @param timeUnit
     *            The unit of time to be added to the given date. Acceptable
     *            values includes <code>MILLISECOND</code>, <code>SECOND</code>,
     *            <code>MINUTE</code>, <code>HOUR</code>, <code>DAY</code>,
     *            <code>WEEK</code>, <code>MONTH</code>, and <code>YEAR</code>.
     * @return The given date plus the given {@code delta} according to the given {@code timeUnit}.
     */
    private Date addTimeDelta(Date argDate, int argDelta, String timeUnit) {
        // Builds the DateUtils method name from the unit regardless of its case. For example,
        // "minute" and "MINUTE" both give "addMinutes", and "day" gives "addDays". An empty unit
        // throws from substring here, outside the try below.
        String methodName = "add" + timeUnit.substring(0, 1).toUpperCase()
                + timeUnit.toLowerCase().substring(1) + "s";
        try {
            // The lookup needs the exact parameter types (Date, int), which matches the DateUtils
            // add methods.
            Method method = DateUtils.class.getDeclaredMethod(methodName,
                                                              new Class<?>[] { Date.class,
                                                                               int.class });
            // The DateUtils add methods are static, so the target object is null.
            return (Date) method.invoke(null, argDate, argDelta);
        } catch (Exception ex) {
            _logger.error("No method named " + methodName + " exists in "
                    + DateUtils.class.getName(), ex);
        }
        // Reached only when the lookup or the invoke failed, and callers treat null as an invalid
        // unit.
        return null;
    }

    private int getAcceptableDelta() {
        // Integer.valueOf throws NumberFormatException when the value is missing or not numeric.
        return Integer.valueOf(config().get(ACCEPTABLE_DELTA));
    }

    private String getAcceptableDeltaUnit() {
        return config().get(ACCEPTABLE_DELTA_UNIT);
    }

    private String getXcenterUrl() {
        return config().get(XCENTER_URL);
    }

    private boolean isInSync() {
        Date localDateTime = Calendar.getInstance().getTime();
        Date xcenterDateTime = _dateTimeRetriever.retrieveSystemDateTime(localDateTime);
        int delta = getAcceptableDelta();
        String timeUnit = getAcceptableDeltaUnit();

        if (xcenterDateTime != null) {
            // Example: with delta 5, unit MINUTE and Xcenter time 10:00, the window is 09:55 to
            // 10:05. A local time of 10:06 is out of sync, while exactly 10:05 passes, because
            // before and after are strict comparisons.
            Date lowerRangeOfXcenterDateTime = addTimeDelta(xcenterDateTime, -1 * delta, timeUnit);
            Date upperRangeOfXcenterDateTime = addTimeDelta(xcenterDateTime, delta, timeUnit);
            String logMessage = "Local system datetime: " + DF.format(localDateTime)
                    + ". Xcenter's system datetime: " + DF.format(xcenterDateTime)
                    + ". Acceptable delta in " + timeUnit + "s: \u00b1" + delta + ".";

            if (localDateTime.before(lowerRangeOfXcenterDateTime)
                    || localDateTime.after(upperRangeOfXcenterDateTime)) {
                _logger.error("Local system datetime is out of sync. " + logMessage);
                return false;
            } else {
                _logger.debug(logMessage);
            }
        } else {
            String logMessage = "Local system datetime: " + DF.format(localDateTime)
                    + ". Application build datetime: " + DF.format(Version.getBuildDate()) + ".";

            // Fallback check when Xcenter gives no time: only a local clock earlier than the build
            // date fails, and any later time passes.
            if (localDateTime.before(Version.getBuildDate())) {
                _logger.error("Local system datetime is out of sync. " + logMessage);
                return false;
            } else {
                _logger.debug("Received no response from Xcenter. " + logMessage);
            }
        }

        return true;
    }
}

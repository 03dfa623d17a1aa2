/*
 * Asks an Xcenter HTTP endpoint for the system date and time. The request sends this workstation's
 * org, store and register ids, its local time and the acceptable delta as query parameters, with a
 * Basic authorization header. The constructor builds that header's Base64 credential once. Each
 * retrieve call builds the query string, opens the connection, sets a TLS socket factory when the
 * connection is HTTPS, and reads the response body. A 200 body is parsed as an ISO date-time with
 * zone; any other status, or any exception along the way, is logged and yields null.
 */
package oracle.retail.xenvironment.util;

import dtv.util.Base64;
import dtv.util.HttpStringUtils;
import dtv.util.crypto.EncString;
import dtv.util.net.SslUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Queries Xcenter to check whether the system date is correct.
 */
public class XcenterSystemDateTimeRetriever {

    /**
     * One format serves both ways: it writes CLIENT_DATETIME and parses the reply. If the reply is
     * not in this ISO zone form, the parse throws, the catch logs it, and the result stays null.
     */
    private final static FastDateFormat DF = DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT;
    private static final Logger _logger = LogManager.getLogger(XcenterSystemDateTimeRetriever.class);

    private long orgId;
    private long storeNumber;
    private long registerNumber;
    private long acceptableDelta;
    private String acceptableDeltaUnit;
    private String xcenterUrl;
    private String credentialInfo;

    public XcenterSystemDateTimeRetriever(String argXcenterUrl,
                                          EncString argUsername,
                                          EncString argPassword,
                                          long argOrgId, long argStoreNumber, long argRegisterNumber,
                                          long argAcceptableDelta, String argAcceptableDeltaUnit) {
        xcenterUrl = argXcenterUrl;
        orgId = argOrgId;
        storeNumber = argStoreNumber;
        registerNumber = argRegisterNumber;
        acceptableDelta = argAcceptableDelta;
        acceptableDeltaUnit = argAcceptableDeltaUnit;
        // Only the encoded credential string is stored; the username and password themselves are
        // not kept as fields.
        credentialInfo = encodeBasicCredentials(argUsername, argPassword);
    }

    public Date retrieveSystemDateTime() {
        // Uses the current local clock as the client time reported to Xcenter.
        return retrieveSystemDateTime(Calendar.getInstance().getTime());
    }

    public Date retrieveSystemDateTime(Date argLocalDateTime) {
        Date result = null;
        String queryString = xcenterUrl + '?' + this.buildQueryString(argLocalDateTime);
        ObjectInputStream ois = null;

        try {
            URL url = new URL(queryString);
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            setSocketFactory(httpCon);

            _logger.debug("System date time check request: " + url.toString());
            httpCon.setRequestMethod("GET");
            httpCon.setRequestProperty("Authorization", "Basic " + credentialInfo);
            int responseCode = httpCon.getResponseCode();

            // A non-200 reply puts its body on the error stream rather than the input stream, so
            // reading from there lets the server's error text be logged below.
            String responseText = readStringData(responseCode == HttpURLConnection.HTTP_OK ? httpCon.getInputStream() : httpCon.getErrorStream());

            _logger.debug("System date time check response: " + responseText);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The whole concatenated body must be exactly one date-time, since readStringData
                // strips line breaks and nothing is trimmed.
                result = DF.parse(responseText);
            } else {
                _logger.error("Unable to retrieve system datetime from xcenter. Result returned: " + responseText);
            }

        } catch (Exception ex) {
            // Every failure, including bad URLs, TLS setup and parse errors, is reduced to a log
            // entry, so callers must treat null as "unknown".
            _logger.error("An exception was caught while attempting to retrieve system datetime from Xcenter at URL " + queryString, ex);

        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception ex) {
                    _logger.error("An exception was caught while attempting close input stream." + ex);
                }
            }
        }
        return result;
    }

    protected String readStringData(InputStream is)
            throws IOException {
        StringBuilder result = new StringBuilder();

        // Try with resources...
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                // readLine drops line terminators, so a reply of "a" then "b" becomes "ab".
                result.append(inputLine);
            }
        }

        return result.toString();
    }

    /**
     * See if a TLS socket factory can be created. If it can, set it.
     *
     * @param argConnection The connection to set the factory to.
     * @throws KeyManagementException   If we can't set the factory.
     * @throws NoSuchAlgorithmException If we can't set the factory.
     */
    protected void setSocketFactory(HttpURLConnection argConnection)
            throws KeyManagementException, NoSuchAlgorithmException {
        // Plain http connections keep the default socket factory; only HTTPS ones get the factory
        // from SslUtils.
        if (argConnection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) argConnection;
            SSLSocketFactory factory = SslUtils.getSSLSocketFactory();
            httpsConnection.setSSLSocketFactory(factory);
        }
    }

    private String buildQueryString(Date argLocalDateTime) {
        // A LinkedHashMap keeps insertion order, so the parameters always appear in the order
        // ORG_ID, RETAIL_LOC_ID, WORKSTATION_ID, CLIENT_DATETIME, ACCEPTABLE_DELTA,
        // ACCEPTABLE_DELTA_UNIT.
        Map<String, String> qp = new LinkedHashMap<>();
        qp.put("ORG_ID", "" + orgId);
        qp.put("RETAIL_LOC_ID", "" + storeNumber);
        qp.put("WORKSTATION_ID", "" + registerNumber);
        qp.put("CLIENT_DATETIME", DF.format(argLocalDateTime));
        qp.put("ACCEPTABLE_DELTA", "" + acceptableDelta);
        qp.put("ACCEPTABLE_DELTA_UNIT", acceptableDeltaUnit);
        return HttpStringUtils.encodeQueryParams(qp);
    }

    private String encodeBasicCredentials(EncString argUsername, EncString argPassword) {
        // Joins the two values as username:password, which is the form Basic authentication
        // encodes.
        EncString credentials = argUsername.append(new char[]{':'}).append(argPassword);
        byte[] credentialBytes = EncString.getBytes(credentials, StandardCharsets.UTF_8);
        String res = Base64.byteArrayToBase64(credentialBytes);
        // clear byte array to help prevent disclosure.
        Arrays.fill(credentialBytes, (byte) 0);
        return res;
    }
}

package oracle.retail.xenvironment.fileserver;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import dtv.ipc.server.IIpcSecretHolder;
import dtv.util.Base64;
import dtv.util.password.BasicAuthCredentials;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class implements the mechanics of basic authentication over HTTP.
 */
// TODO: should not store credentials in memory as string objects. Look into using char []
public class BasicAuthenticator extends Authenticator {

  private static final String SEPARATOR = ":";
  /**
   * Sent in every challenge and stored in each authenticated principal.
   */
  protected final String _realm;

  private static final Logger _logger = LogManager.getLogger(BasicAuthenticator.class);
  /**
   * Holds the single shared secret that every client password is checked against.
   */
  private final IIpcSecretHolder _ipcSecretHolder;

  /**
   * Constructor.
   * 
   * @param argIpcSecretHolder - the secretHolder object
   * @param argRealm - name of the realm to use for basic authentication
   *          <p>
   *          To see how this class is used, see
   *          {@code com.sun.net.httpserver.BasicAuthenticator} in the Oracle JRE.
   *          </p>
   */
  public BasicAuthenticator(IIpcSecretHolder argIpcSecretHolder, String argRealm) {
    _ipcSecretHolder = argIpcSecretHolder;
    _realm = argRealm;
  }

  @Override
  public Authenticator.Result authenticate(HttpExchange httpExchange) {
    // Only the first Authorization value is used. A missing header gets a challenge so the client
    // can retry with credentials.
    String authHeader = httpExchange.getRequestHeaders().getFirst("Authorization");
    if (authHeader == null) {
      _logger.error("No authorization received, sending retry.");
      httpExchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + _realm + "\"");
      return new Authenticator.Retry(HttpURLConnection.HTTP_UNAUTHORIZED);
    }

    // The scheme word is not checked. With no space, indexOf gives -1 and substring(0) treats the
    // whole header as the encoded part.
    int spaceIndex = authHeader.indexOf(" ");

    String encodedUserPassword = authHeader.substring(spaceIndex + 1);
    // The username is parsed before validation. A decoded value without ':' makes the substring
    // below throw StringIndexOutOfBoundsException.
    String username = getUsernameFromEncodedCredentials(encodedUserPassword);
    if (checkCredentials(encodedUserPassword)) {
      _logger.info("Authenticated user " + username + " from "
          + httpExchange.getRemoteAddress().toString());
      return new Authenticator.Success(new HttpPrincipal(username, _realm));
    } else {
      // The challenge is repeated on failure so the client can retry in the same realm.
      httpExchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + _realm + "\"");
      _logger.error(
          "Authentication failure from " + httpExchange.getRemoteAddress().toString());
      return new Authenticator.Retry(HttpURLConnection.HTTP_UNAUTHORIZED);
    }
  }

  /**
   * Load our credentials and see if the ones used by our client match. Return true if they do,
   * false otherwise
   * 
   * @param authHeader the basic auth value that contains the credentials we want to check.
   * @return A boolean indicating whether the credentials are valid or not
   */
  private boolean checkCredentials(String authHeader) {
    BasicAuthCredentials cred = new BasicAuthCredentials(authHeader);
    // Only the password is compared; the username is never checked, only logged and placed in the
    // principal.
    return _ipcSecretHolder.validatePassword(cred.getPassword());
  }

  /**
   * Given the Base64-encoded credentials from the basic auth header as a string, return the
   * username portion, unencoded as a string. Basically, the header value received has this format
   * {@code Basic <base64-encoded-credentials>} Note that the Basic is capitalized, separated by a
   * space from the base64 portion. This base64 portion is the input to this method. Upon decoding,
   * the string should look like {@code <user>:<password>}. The format of the un-encoded string
   * looks like {@code userName:password}.
   * 
   * @param encodedUserPassword Base64 encoded user/password header string.
   * @return The unencoded username, as a string
   */
  private String getUsernameFromEncodedCredentials(String encodedUserPassword) {
    String unencoded = new String(Base64.base64ToByteArray(encodedUserPassword),
        StandardCharsets.UTF_8);
    int separatorIndex = unencoded.indexOf(SEPARATOR);
    // Splits at the first colon, so passwords may contain colons: "user:pa:ss" gives "user".
    return unencoded.substring(0, separatorIndex);
  }
}

package oracle.retail.xenvironment.fileserver;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import dtv.ipc.server.IIpcSecretHolder;
import dtv.util.FileUtils;
import dtv.util.HttpStringUtils;
import dtv.util.crypto.EncString;
import dtv.util.net.SslUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import oracle.retail.xenvironment.atoms.update.rss.Channel;
import oracle.retail.xenvironment.atoms.update.rss.EnvRSS;
import oracle.retail.xenvironment.atoms.update.rss.Item;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Web server that hands out files.
 * 
 * This class is responsible
 * <ul>
 * <li>Starting and stopping the HTTPS file server
 * <li>Handling GET requests
 * <ul>
 * <li>Returning file contents if a file is requested. If the file exists and can be read.
 * <li>Returning an XML listing of files if a directory is requested.
 * <li>Returning the appropriate error if the requested file does not exist.
 * </ul>
 * <li>Handling PUT request
 * <ul>
 * <li>Storing file contents based on the requested path
 * </ul>
 */
@SuppressWarnings("restriction")
public class HTTPFileServer {

  private static final Logger _logger = LogManager.getLogger(HTTPFileServer.class);

  /**
   * Encapsulates the functionality necessary to actually serve files via HTTPS. Given a request,
   * get the requested file and return it to the requesting client.
   */
  private static class HTTPFileHandler implements HttpHandler {

    /**
     * Used only to build links in directory listings, so it must match the port the server listens
     * on.
     */
    private final int __port;
    private final File __wwwRoot;

    /**
     * Constructor.
     * 
     * @param argWWWRoot the root directory for the server
     * @param port the port number.
     */
    HTTPFileHandler(String argWWWRoot, int port) {
      // Kept as given; it is normalized only when isWithinRoot compares paths.
      __wwwRoot = new File(argWWWRoot);
      __port = port;
    }

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
      String requestPath = httpExchange.getRequestURI().getPath();
      // getPath returns the decoded path, so "%2e%2e" arrives as ".." and must be caught by the
      // root check below. For example, "/a/b" joins to root/a/b.
      File fileToSendToClient = new File(__wwwRoot, requestPath);
      _logger.info("Received " + httpExchange.getRequestMethod() + " for "
          + fileToSendToClient.getAbsolutePath() + " from " + httpExchange.getRemoteAddress());
      // Checked before method dispatch, so HEAD, GET and PUT are all confined to the root. Outside
      // paths get 404, the same answer as a missing file.
      if (!isWithinRoot(fileToSendToClient)) {
        _logger.error("Requested path is outside of the root directory: "
            + fileToSendToClient.getAbsolutePath());
        httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
        return;
      }
      // HEAD always answers 200, even for a file that does not exist.
      if (httpExchange.getRequestMethod().equals("HEAD")) {
        /*
         * Only the headers are sent: always a 200 with no body.
         */

        httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
      } else if (httpExchange.getRequestMethod().equals("GET")) {
        doGet(httpExchange, fileToSendToClient);
      } else if (httpExchange.getRequestMethod().equals("PUT")) {
        doPut(httpExchange, fileToSendToClient);
      } else {
        // 405 for any other method; -1 means no body is sent.
        httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1);
      }
    }

    /**
     * Determine whether the given file lies inside the root directory of this server.
     * 
     * @param argFile the file to check
     * @return true if the normalized path of the file is inside the root directory
     */
    private boolean isWithinRoot(File argFile) {
      Path root = __wwwRoot.toPath().toAbsolutePath().normalize();
      Path target = argFile.toPath().toAbsolutePath().normalize();
      return target.startsWith(root);
    }

    /**
     * Serve GET request for file or directory.
     * 
     * @param httpExchange the output stream to handle the request
     * @param fileToSendToClient the file or directory requested by a client
     * 
     * @throws IOException If an I/O error occurs
     */
    private void doGet(HttpExchange httpExchange, File fileToSendToClient) throws IOException {
      // Do we have to worry about not closing the OutputStream created via httpExchange.
      // getResponseBody()?

      // not a PUT and can't find the file
      if (!fileToSendToClient.exists()
          && !httpExchange.getRequestMethod().equals("PUT")) {
        _logger.error("404/File not found: " + fileToSendToClient.getAbsolutePath());
        String notFoundMessage = "404/Not Found.";
        // do we really want to return 404 with Content-length set to a non-zero value?
        httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND,
            notFoundMessage.length());
        try (OutputStream out = httpExchange.getResponseBody()) {
          out.write(notFoundMessage.getBytes(StandardCharsets.UTF_8));
        }
        return; // done with this one.
      }

      // The file or directory exists. Set the MIME type
      // appropriately and send it back to the client

      // if it is a directory, it will be valid xml so send xml
      if (fileToSendToClient.isDirectory()) {
        httpExchange.getResponseHeaders().add("content-type", "text/xml");
      } else {
        // just return the file as a blob without knowing what content it may have
        httpExchange.getResponseHeaders().add("content-type", "application/octet-stream");
        httpExchange.getResponseHeaders()
            .add("content-length", String.valueOf(fileToSendToClient.length()));
      }

      // The skipHash indicates whether to skip calculating the SHA1 checksum over the file. If it
      // is not present in the query or false, then it will NOT be skipped
      String query = httpExchange.getRequestURI().getQuery();
      // The hash is computed when skipHash is absent or "false" in any case. Any other value, such
      // as "true" or "1", skips it.
      String skipHash =
          query == null ? null : HttpStringUtils.decodeQueryParams(query).get("skipHash");
      if ((skipHash == null || skipHash.equalsIgnoreCase("false"))
          && !fileToSendToClient.isDirectory()) {
        // This reads the whole file once before it is sent, so an unskipped GET reads the file
        // twice.
        httpExchange.getResponseHeaders().add("X-Xenvironment-SHA1",
            FileUtils.calculateSHA1(fileToSendToClient));
      }

      // Fetch that file and copy it to the output stream
      if (fileToSendToClient.isDirectory()) {
        try (BufferedOutputStream bos =
            new BufferedOutputStream(httpExchange.getResponseBody())) {
          String xml =
                  getDirectoryContentListing(fileToSendToClient, ".*", httpExchange.getRequestURI());
          byte[] xmlBytes = xml.getBytes(StandardCharsets.UTF_8);
          // Send XML listing of contents of directory back to the client
          httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, xmlBytes.length);
          bos.write(xmlBytes);
        } catch (JAXBException | URISyntaxException e) {
          _logger.catching(e);
          // The listing could not be built: the client is told so.
          httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, -1);
        }
      } else {
        // Headers are committed with the exact file length, so the body that follows must be
        // exactly that many bytes.
        httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, fileToSendToClient.length());
        try (BufferedInputStream bis =
            new BufferedInputStream(new FileInputStream(fileToSendToClient))) {
          try (BufferedOutputStream bos =
              new BufferedOutputStream(httpExchange.getResponseBody())) {
            IOUtils.copy(bis, bos);
          } // bos closed
        } // bis closed
      }
    }

    /**
     * Handle an HTTP PUT request for the given file. Reads the InputStream out of the HttpExchange
     * and writes it to the file passed in the request.
     * 
     * @param httpExchange The HttpExchange for this request
     * @param file The file passed in the PUT request.
     */
    private void doPut(HttpExchange httpExchange, File file) {
      // do we have to worry about not closing the streams?
      _logger.info("Received PUT request for " + httpExchange.getRequestURI() + " -> "
          + file.getAbsolutePath());
      try (InputStream bis = new BufferedInputStream(httpExchange.getRequestBody())) {
        try (OutputStream bos = FileUtils.getOutputStream(file)) {
          IOUtils.copy(bis, bos);
          // 201 is sent only after the whole body is copied; a failure mid-copy lands in the 500
          // branch instead.
          httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_CREATED, -1);
        } // bos closed
      } catch (FileNotFoundException fnfe) {
        // The file could not be opened for writing.
        _logger.error("File not found.", fnfe);
        try {
          // FileNotFoundException is an IOException, so this catch must stay ahead of the general
          // one.
          httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
        } catch (IOException e) {
          _logger.error("Caught exception when trying to send 404 response code.", e);
        }
        // bis closed
      } catch (IOException e) {
        _logger.catching(e);
        // Sending can itself fail, for instance when headers are already out, so the failure is
        // only logged.
        try {
          httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, -1);
        } catch (IOException ioe) {
          _logger.error("Caught exception when trying to send 500 response code.", ioe);
        }
        // bis closed.
      }
    }

    /**
     * Return an XML listing of the contents of the argDirectory. Of the format such as <br>
     * &lt;Channel><br>
     * &lt;Item><br>
     * &lt;Length>Length in Bytes&lt;/Length><br>
     * &lt;Link>Link&lt;/Link><br>
     * &lt;Title>URL&lt;/Title><br>
     * &lt;Directory>true|false&lt;/Directory><br>
     * &lt;/Item><br>
     * ...<br>
     * &lt;/Channel><br>
     * Over filtered files contained in the given directory.
     * 
     * @param argDirectory - a directory that is not null, exists, and is a directory object
     * @param filter - a regular expression to use as a filter when creating the list
     * @param requestURI uri that should be used in the links
     * @return a String containing the above XML
     * @throws IOException if argDirectory is not a directory, or the listing cannot be built
     * @throws JAXBException when the listing cannot be marshalled.
     * @throws URISyntaxException when a URI cannot be constructed
     */
    private String getDirectoryContentListing(File argDirectory, String filter, URI requestURI)
            throws IOException, URISyntaxException, JAXBException {
      if (!argDirectory.isDirectory()) {
        throw new IOException(argDirectory.getAbsolutePath() + " is not a directory.");
      }

      // Links use this machine's host name and the configured port, not the Host header the client
      // sent. A request path ending in "/" yields links such as "/dir//name".
      URI baseURI = new URI("https", null, InetAddress.getLocalHost().getHostName(), __port,
              requestURI.getPath(), null, null);
      _logger.debug("Base URI: " + baseURI);
      Channel channel = new Channel();
      for (File currentFile : FileUtils.getFileList(argDirectory, filter, 0)) {
        Item item = new Item();
        item.setLength(currentFile.length());
        item.setLink(baseURI + "/" + currentFile.getName());
        item.setTitle(currentFile.getName());
        item.setDirectory(currentFile.isDirectory());
        channel.getItems().add(item);
      }
      EnvRSS rss = new EnvRSS();
      rss.setChannel(channel);
      rss.setTitle("Directory Listing");
      // A new JAXB context is built for every listing request.
      JAXBContext context = JAXBContext.newInstance(EnvRSS.class);
      Marshaller marshaller = context.createMarshaller();
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      StringWriter sw = new StringWriter();
      marshaller.marshal(rss, sw);
      return sw.toString();
    }
  }

  private int _connectionBacklogSize;
  private ExecutorService _executor;
  private HttpsServer _httpServer;
  /**
   * Held encrypted; it is decrypted only inside start.
   */
  private EncString _keystorePassword;

  private int _numberOfThreads;
  private int _port;
  private String _wwwRoot;

  @Inject
  private IIpcSecretHolder _ipcSecretHolder;

  /**
   * Maximum number of queued incoming TCP connections. This property sets that.
   * 
   * @param argBacklog the backlog size
   */
  public void setConnectionBacklogSize(int argBacklog) {
    // If this is zero or less, or never set, the system default backlog is used.
    _connectionBacklogSize = argBacklog;
  }

  /**
   * Set the password for our keystore.
   * 
   * @param argKeystorePassword the password to our keystore wrapped in an EncString.
   */
  public void setKeystorePassword(EncString argKeystorePassword) {
    // Must be set before start, which decrypts it to open the keystore.
    _keystorePassword = argKeystorePassword;
  }

  /**
   * Set the number of threads to used in an incoming thread pool. We queue up requests, then process
   * the queue.
   * 
   * Number of threads to run in a pool to handle incoming requests.
   * 
   * @param argNumberOfThreads set the number of threads
   */
  public void setNumberOfThreads(int argNumberOfThreads) {
    _numberOfThreads = argNumberOfThreads;
  }

  /**
   * Set the port to listen on.
   * 
   * @param argPort the port number
   */
  public void setPort(int argPort) {
    _port = argPort;
  }

  /**
   * Sets the location of the base directory for file transfers. So, if the base directory is /var/foo
   * and the client issues a GET request for /bar, we would serve up /var/foo/bar.
   * 
   * 
   * @param argWwwRoot The path to the base directory used for file transfers
   */
  public void setWwwRoot(String argWwwRoot) {
    // Must be set before start; HTTPFileHandler passes it to new File, which throws
    // NullPointerException on null.
    _wwwRoot = argWwwRoot;
  }

  /**
   * Starts the HTTPS file server. Configures the server to use the keystore wwwroot as the root of
   * the file server, a queue size for incoming connections, a specific thread pool size (see
   * ExecutorService), and starts it.
   * 
   * @throws NoSuchAlgorithmException - if there is a problem with your Java install
   * @throws CertificateException - problems creating or managing keys/certificates
   * @throws KeyManagementException - problems creating or managing keys/certificates
   * @throws KeyStoreException - problems creating or managing keys/certificates
   * @throws UnrecoverableKeyException - problems creating or managing keys/certificates
   * @throws IOException - the certificate does not exist or is not readable.
   */
  public void start()
          throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
          CertificateException, UnrecoverableKeyException {

    // get a reference to a JKS keystore and the password for it
    KeyStore ks = KeyStore.getInstance("JKS");
    // Decrypted into a char array so it can be wiped once the key manager is initialized.
    char[] pwd = EncString.getSensitiveData(_keystorePassword).toCharArray();

    // load the keystore
    try (FileInputStream stream = new FileInputStream("res/ssl/.keystore")) {
      // The keystore path is relative to the process working directory.
      ks.load(stream, pwd);
    }

    // create a KeyManagerFactory that implements the standard SunX509 implementation. Not there are
    // other parameters you can pass.
    KeyManagerFactory kmf =
        KeyManagerFactory.getInstance("SunX509");

    // Tie the keystore to the key manager factory, using the same password for the keys.
    kmf.init(ks, pwd);

    // Zero out the password as we are done with it
    Arrays.fill(pwd, '\00');

    // Get the keymanagers from a keystore. This is an array because you can have multiple
    // keystores, each wrapped by a KeyManager
    KeyManager[] keyManagers = kmf.getKeyManagers();

    SSLContext sslContext = SslUtils.getSSLContext(keyManagers, null,
        new SecureRandom());

    // how big should the pool of requests be?
    _httpServer = HttpsServer.create(new InetSocketAddress(_port), _connectionBacklogSize);

    _httpServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));


    // set the number of threads we can run concurrently
    _executor = Executors.newFixedThreadPool(_numberOfThreads);
    // setNumberOfThreads must be called before start: newFixedThreadPool throws
    // IllegalArgumentException for zero or fewer threads.
    _httpServer.setExecutor(_executor);


    // Bind the context to an instance of the HTTPFileHandler class, which handles the responses to
    // the request
    HttpContext httpContext = _httpServer.createContext("/", new HTTPFileHandler(_wwwRoot, _port));
    // Every request on this context passes the authenticator before HTTPFileHandler runs, HEAD
    // included.
    httpContext.setAuthenticator(new BasicAuthenticator(_ipcSecretHolder, "Xenvironment"));

    // start the server. We should throw an exception if the server will not start for some reason.
    _httpServer.start();
  }

  /**
   * stop this server
   */
  public void stop() {
    // The null check makes a second stop, or a stop before start, do nothing.
    if (_httpServer != null) {
      // A delay of 0 closes at once without waiting for open exchanges.
      _httpServer.stop(0);
      _httpServer = null;
      // Shutdown lets queued tasks finish but accepts no new ones.
      _executor.shutdown();
    }
  }
}

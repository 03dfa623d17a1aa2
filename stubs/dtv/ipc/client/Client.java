/*
 * Stand-in for the Xstore framework's IPC client dtv.ipc.client.Client (its maker's code, not served). It speaks the
 * plain protocol of this replacement: an HTTPS POST to the endpoint URL whose form-encoded body holds the method
 * under "methodName" (the one given to setMethod, over any among the parameters) and the parameters, with basic auth
 * (client code : IPC secret); the answer is a form-encoded map.
 */
package dtv.ipc.client;

import dtv.ipc.IPCException;
import dtv.ipc.server.IIpcSecretHolder;
import dtv.util.HttpStringUtils;
import dtv.util.crypto.EncString;
import dtv.util.crypto.SecretKeyCipherManager;
import dtv.util.net.HttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Client implements IIPCClient {
   /** The form field that carries the method name. */
   public static final String METHOD_FIELD = "methodName";

   private static final Logger _logger = LogManager.getLogger(Client.class);

   private String _hostString;
   private String _method;
   private Map<String, String> _parameterMap = new HashMap<>();
   private boolean _logFullExceptions = true;
   private int _connectTimeout = 10000;
   private int _readTimeout = 60000;
   private int _numberOfAttempts = 1;
   private long _millisBetweenAttempts;
   private IIpcSecretHolder _secretHolder;

   @Override
   public IPCClientResponse call() {
      IPCException last = null;
      for (int attempt = 1; attempt <= Math.max(1, _numberOfAttempts); attempt++) {
         try {
            return callOnce();
         }
         catch (IPCException ex) {
            last = ex;
            if (attempt < _numberOfAttempts) {
               sleep(_millisBetweenAttempts);
            }
         }
      }
      if (_logFullExceptions) {
         _logger.error("IPC call to " + _hostString + " failed", last);
      }
      throw last;
   }

   /** @param argBlocking ignored: every call of this replacement waits for the answer */
   public void setBlocking(boolean argBlocking) {
      // nothing to set
   }

   public void setConnectTimeout(int argMillis) {
      _connectTimeout = argMillis;
   }

   @Override
   public void setHostString(String argUrl) {
      _hostString = argUrl;
   }

   @Override
   public void setLogFullExceptions(boolean argLogFullExceptions) {
      _logFullExceptions = argLogFullExceptions;
   }

   @Override
   public void setMethod(String argMethod) {
      _method = argMethod;
   }

   public void setMillisBetweenAttempts(long argMillis) {
      _millisBetweenAttempts = argMillis;
   }

   public void setNumberOfAttempts(int argAttempts) {
      _numberOfAttempts = argAttempts;
   }

   @Override
   public void setParameterMap(Map<String, String> argParams) {
      _parameterMap = (argParams == null) ? new HashMap<>() : argParams;
   }

   public void setReadTimeout(int argMillis) {
      _readTimeout = argMillis;
   }

   /** @param argSecretHolder the holder of the IPC secret sent as the basic auth password */
   public void setSecretHolder(IIpcSecretHolder argSecretHolder) {
      _secretHolder = argSecretHolder;
   }

   private IPCClientResponse callOnce() {
      try {
         EncString user = null;
         EncString pass = null;
         if (_secretHolder != null) {
            user = new EncString(SecretKeyCipherManager.getInstance().getClientCode().toCharArray());
            pass = _secretHolder.currentPassword();
         }
         HttpURLConnection conn = HttpClient.open(new URL(_hostString), user, pass, _connectTimeout, _readTimeout);
         conn.setRequestMethod("POST");
         conn.setDoOutput(true);
         conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         Map<String, String> form = new LinkedHashMap<>(_parameterMap);
         form.put(METHOD_FIELD, _method);
         try (OutputStream out = conn.getOutputStream()) {
            out.write(HttpStringUtils.encodeQueryParams(form).getBytes(StandardCharsets.UTF_8));
         }
         int code = conn.getResponseCode();
         if (code != HttpURLConnection.HTTP_OK) {
            throw new IPCException("HTTP " + code + " from " + _hostString);
         }
         try (InputStream in = conn.getInputStream()) {
            return new IPCClientResponse(HttpStringUtils.decodeQueryParams(IOUtils.toString(in, StandardCharsets.UTF_8)));
         }
      }
      catch (IOException | RuntimeException ex) {
         if (ex instanceof IPCException) {
            throw (IPCException) ex;
         }
         throw new IPCException("Unable to call " + _hostString + ": " + ex, ex);
      }
   }

   private static void sleep(long argMillis) {
      try {
         Thread.sleep(argMillis);
      }
      catch (InterruptedException ex) {
         Thread.currentThread().interrupt();
      }
   }
}

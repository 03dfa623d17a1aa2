package oracle.retail.xenvironment.xcenterlog;

import dtv.util.FileUtils;
import dtv.util.net.HttpClient;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import oracle.retail.xenvironment.config.XenvConfig;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps log messages as XML files in EVENT_LOG_WORK_DIR until a send succeeds. After connection
 * failures it backs off by skipping scheduled runs.
 */
public class XcenterEventLogger {

   /** Directory for storing event log data files. */
   public static final String EVENT_LOG_WORK_DIR = "res/data";

   /** Name of the deployment ID variable/field/parameter. */
   private static final String DEPLOYMENT_ID = "DEPLOYMENT_ID";
   /** Name of the deployment phase variable/field/parameter. */
   private static final String DEPLOYMENT_PHASE = "DEPLOYMENT_PHASE";
   /** Name of the details variable/field/parameter. */
   private static final String DETAILS = "DETAILS";
   /** Name of the file status variable/field/parameter. */
   private static final String FILE_STATUS = "FILE_STATUS";
   /** Name of the log category variable/field/parameter. */
   private static final String LOG_CATEGORY = "LOG_CATEGORY";
   /** Name of the log level variable/field/parameter. */
   private static final String LOG_LEVEL = "LOG_LEVEL";
   /** Name of the message variable/field/parameter. */
   private static final String LOG_MESSAGE = "LOG_MESSAGE";
   /** Name of the log timestamp variable/field/parameter. */
   private static final String LOG_TIMESTAMP = "LOG_TIMESTAMP";
   /** Name of the org ID variable/field/parameter. */
   private static final String ORG_ID = "ORG_ID";
   /** Name of the relative file path variable/field/parameter. */
   private static final String RELATIVE_FILE_PATH = "RELATIVE_FILE_PATH";
   /** Name of the retail location id variable/field/parameter. */
   private static final String RETAIL_LOC_ID = "RETAIL_LOC_ID";
   /** Name of the workstation ID variable/field/parameter. */
   private static final String WORKSTATION_ID = "WORKSTATION_ID";

   private static final Logger _logger = LogManager.getLogger(XcenterEventLogger.class);

   @Inject
   private XenvConfig _xenvConfig;

   /**
    * Counts consecutive connection failures on event sends. Any successful event send resets it to
    * zero.
    */
   private int _failureCount = 0;
   /**
    * The number of coming calls to sendAllPersistedMessages that return at once.
    */
   private int _skipCount = 0;
   /**
    * Records whether the missing-URL warning has been logged. It is never reset, so later gaps in
    * configuration log only at DEBUG.
    */
   private AtomicBoolean _notified = new AtomicBoolean();

   /**
    * Synchronized so that two callers with the same timestamp cannot pick the same free file name.
    */
   public synchronized void
      persistDeploymentLogMessage(XcenterDeploymentLogMessage argMessage) throws JAXBException, IOException {
      JAXBContext jaxbContext = JAXBContext.newInstance(XcenterDeploymentLogMessage.class);
      Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
      jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

      long proposedTimestamp = argMessage.getLogTimestamp();

      // Make sure the file we're saving to doesn't already exist
      while (new File(EVENT_LOG_WORK_DIR, "XcenterDeploymentLogMessage." + proposedTimestamp + ".xml").exists()) {
         // For example, if the file for 1000 exists, 1001 is tried next. Only the file name moves;
         // the timestamp inside the message stays as built.
         proposedTimestamp++;
      }

      String messageFileName = EVENT_LOG_WORK_DIR + "/XcenterDeploymentLogMessage." + proposedTimestamp + ".xml";
      File messageFile = new File(messageFileName);
      // The temporary name ends in .tmp, which the sender's file pattern does not match. A
      // half-written message is therefore never sent; only the final move makes it visible.
      File tempFile = new File(messageFileName + ".tmp");

      // If a temp file is left over, remove it.
      if (tempFile.exists()) {
         Files.delete(tempFile.toPath());
      }

      // Get JAXB to write the contents to the file
      jaxbMarshaller.marshal(argMessage, tempFile);

      // Rename the file to the final name
      _logger.debug("Moving " + tempFile.getName() + " to " + messageFile.getName());
      FileUtils.moveFile(tempFile, messageFile);

   }

   public void sendAllPersistedMessages() {

      // The count is decremented before logging, so the number shown is what remains after this
      // call.
      if (_skipCount > 0) {
         _skipCount--;
         _logger.warn("skipping execution due to previous failures (" + _skipCount + " skips left)");
         return;
      }

      if (StringUtils.isEmpty(_xenvConfig.getXcenterServletRootURL())) {
         // only output a full warning once, then ramp back to debug
         _logger.log(_notified.getAndSet(true) ? Level.DEBUG : Level.WARN,
               "Xcenter servlet root URL has not been configured - not sending messages.");
         return;
      } else {
         _logger.debug("Sending log messages to Xcenter");
      }

      Path dir = Paths.get(EVENT_LOG_WORK_DIR);
      // Only names with a numeric timestamp ending in .xml match, so leftover .tmp files are
      // ignored.
      File fileList[] = FileUtils.getFileList(dir.toFile(), "XcenterEventLogMessage\\.[0-9]*\\.xml$", 0);
      for (File currentFile : fileList) {
         _logger.info("Sending message in file " + currentFile.getName());
         try {
            JAXBContext context = JAXBContext.newInstance(XcenterEventLogMessage.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            XcenterEventLogMessage msgToSend = (XcenterEventLogMessage)unmarshaller.unmarshal(currentFile);
            try {
               sendEventLogMessage(msgToSend);
               // A successful send ends the failure streak.
               _failureCount = 0;
            } catch (SocketException ex) {
               // SocketException is an IOException, so it must be caught first. A connection
               // failure ends the whole run, leaving this file and all deployment files for later,
               // and sets how many runs to skip.
               _logger.error("Could not connect to Xcenter, will retry later: " + ex.getMessage());
               _logger.debug("EXCEPTION", ex);
               _skipCount = getSkipCount(++_failureCount);
               return;
            } catch (IOException ex) {
               // Any other send error keeps this file and moves on to the next one.
               _logger.error("Unable to send message, will retry later.", ex);
               continue;
            }
            _logger.debug("Message sent, deleting file " + currentFile.getName());
            // A file is deleted only after a successful send. A file that cannot be parsed or
            // deleted is logged and kept, so it is tried again on every run.
            org.apache.commons.io.FileUtils.forceDelete(currentFile);
         } catch (JAXBException | IOException ex) {
            _logger.catching(ex);
         }
      }

      fileList = FileUtils.getFileList(dir.toFile(), "XcenterDeploymentLogMessage\\.[0-9]*\\.xml$", 0);
      for (File currentFile : fileList) {
         _logger.info("Sending message in file " + currentFile.getName());
         try {
            JAXBContext context = JAXBContext.newInstance(XcenterDeploymentLogMessage.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            XcenterDeploymentLogMessage msgToSend = (XcenterDeploymentLogMessage)unmarshaller.unmarshal(currentFile);
            // Deployment sends report failure by return value. A connection failure here keeps the
            // file but starts no back-off.
            if (!sendDeploymentLogMessage(msgToSend)) {
               continue;
            }
            _logger.debug("Message sent, deleting file " + currentFile.getName());
            org.apache.commons.io.FileUtils.forceDelete(currentFile);
         } catch (IOException | JAXBException ex) {
            _logger.catching(ex);
         }
      }

   }

   /**
    * Send a deployment log message to the Xcenter server
    *
    * @param argDeploymentLogMessage the message to send to the Xcenter server.
    * @return whether the message was sent; when it was not, the error is logged
    */
   public boolean sendDeploymentLogMessage(XcenterDeploymentLogMessage argDeploymentLogMessage) {

      Map<String, String> paramMap = new HashMap<>();

      paramMap.put(ORG_ID, String.valueOf(argDeploymentLogMessage.getOrgId()));
      paramMap.put(RETAIL_LOC_ID, String.valueOf(argDeploymentLogMessage.getRetailLocationId()));
      paramMap.put(DEPLOYMENT_ID, String.valueOf(argDeploymentLogMessage.getDeploymentId()));
      // The phase is required; a null phase throws NullPointerException before anything is posted.
      paramMap.put(DEPLOYMENT_PHASE, argDeploymentLogMessage.getDeploymentPhase().name());

      // Optional fields are left out of the post when null. An empty details string is still sent.
      if (argDeploymentLogMessage.getRelativeFilePath() != null) {
         paramMap.put(RELATIVE_FILE_PATH, argDeploymentLogMessage.getRelativeFilePath());
      }
      if (argDeploymentLogMessage.getFileStatus() != null) {
         paramMap.put(FILE_STATUS, argDeploymentLogMessage.getFileStatus().name());
      }
      if (argDeploymentLogMessage.getDetails() != null) {
         paramMap.put(DETAILS, argDeploymentLogMessage.getDetails());
      }
      _logger.debug("Sending deployment log message: " + paramMap.toString());
      try {
         HttpClient poster = new HttpClient(_xenvConfig.getDeploymentLogUrl());
         poster.setUserName(_xenvConfig.getXcenterServletUsername());
         poster.setPassword(_xenvConfig.getXcenterServletPassword());
         String response = poster.post(paramMap);
         _logger.debug("Response: " + response);
      } catch (IOException e) {
         _logger.catching(e);
         // IOExceptions are logged and reported as false rather than thrown.
         return false;
      }
      return true;
   }

   /**
    * Send a log message to the Xcenter server
    *
    * @param argXcenterEventLogMessage the message to send to the Xcenter server.
    * @throws IOException if the message could not be sent
    */
   public void sendEventLogMessage(XcenterEventLogMessage argXcenterEventLogMessage)
      throws IOException {

      Map<String, String> paramMap = new HashMap<>();

      paramMap.put(ORG_ID, String.valueOf(argXcenterEventLogMessage.getOrgId()));
      paramMap.put(RETAIL_LOC_ID, String.valueOf(argXcenterEventLogMessage.getRetailLocationId()));
      paramMap.put(WORKSTATION_ID, String.valueOf(argXcenterEventLogMessage.getWorkstationId()));
      paramMap.put(LOG_MESSAGE, argXcenterEventLogMessage.getLogMessage());
      paramMap.put(LOG_LEVEL, argXcenterEventLogMessage.getLogLevel());
      paramMap.put(LOG_CATEGORY, argXcenterEventLogMessage.getLogCategory());
      paramMap.put(LOG_TIMESTAMP, String.valueOf(argXcenterEventLogMessage.getLogTimestamp()));

      _logger.debug("Sending Xcenter event log message: " + paramMap.toString());

      // Unlike the deployment send, failures here are thrown, so the caller can tell a connection
      // failure from other errors.
      HttpClient poster = new HttpClient(_xenvConfig.getXcenterEventLogUrl());
      poster.setUserName(_xenvConfig.getXcenterServletUsername());
      poster.setPassword(_xenvConfig.getXcenterServletPassword());
      poster.post(paramMap);
   }

   /**
    * Return the number of scheduled executions to skip.
    */
   private int getSkipCount(int argFailureCount) {
      // Failures come in bands of five, with skips rising 1, 2, 3, 5, 8 and 13, then 21 from the
      // 30th failure on. For example, the 7th straight failure skips the next 2 runs.
      if (argFailureCount < 5) {
         return 1;
      }
      if (argFailureCount < 10) {
         return 2;
      }
      if (argFailureCount < 15) {
         return 3;
      }
      if (argFailureCount < 20) {
         return 5;
      }
      if (argFailureCount < 25) {
         return 8;
      }
      if (argFailureCount < 30) {
         return 13;
      }
      return 21;
   }
}

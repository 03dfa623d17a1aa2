package oracle.retail.xenvironment;

import dtv.ipc.server.Server;
import dtv.util.ClassPathUtils;
import dtv.util.FileUtils;
import dtv.util.LoggingThreadGroup;
import dtv.util.StringUtils;
import dtv.util.config.SystemPropertiesLoader;
import dtv.util.crypto.DtvEncrypter;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionRouter;
import oracle.retail.xenvironment.config.XenvConfig;
import oracle.retail.xenvironment.fileserver.HTTPFileServer;
import oracle.retail.xenvironment.ui.SplashHider;
import oracle.retail.xstore.jna.NativeApiHelper;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Xenvironment {

   /** Asterisk heading line. */
   private static final String SEPARATOR = StringUtils.NEW_LINE + StringUtils.fill("*", 60) + StringUtils.NEW_LINE;
   private static final String SPRING_DEFAULT_ACTIVE_PROFILES = "xenvironment";

   private final Logger _logger = LogManager.getLogger(Xenvironment.class);

   @Inject
   private ActionRouter _actionRouter;

   @Inject
   private AlertMarkerWatcher _alertMarkerWatcher;

   @Inject
   private HTTPFileServer _httpFileServer;

   @Inject
   private Server _ipcServer;

   @Inject
   private XenvConfig _xenvConfig;

   public static void main(String[] args) {
      try {
         // A failure to load system properties is logged and startup continues with whatever
         // properties exist.
         new SystemPropertiesLoader().loadSystemProperties();
      }
      catch (IOException ex) {
         LogManager.getLogger().catching(ex);
      }

      try {
         // Any Throwable from initializing the "config" encrypter is logged and does not stop
         // startup.
         DtvEncrypter.getInstance("config");
      }
      catch (Throwable ex) {
         LogManager.getLogger().catching(ex);
      }

      // The worker runs under a logging thread group so uncaught exceptions reach the
      // "dtv.xstore.uncaught" logger; main returns right after starting it.
      new Thread(new LoggingThreadGroup("xenv-main", LogManager.getLogger("dtv.xstore.uncaught")), () -> {
         AbstractApplicationContext context = loadContext();
         try {
            ((Xenvironment)context.getBean("xenvMain")).runXenvironment();
         }
         catch (Throwable ex) {
            LogManager.getLogger().catching(ex);
         }
         finally {
            // Because runXenvironment loops forever, the context is only closed here if that call
            // throws, including on interrupt.
            context.close();
         }
         LogManager.getLogger().fatal("Application Terminating");
      }, "xenv-main").start();
   }

   /**
    * Appends a dump of the System Properties to the given builder.
    *
    * @param argBuilder StringBuilder object.
    */
   private static void getSystemPropertyDump(StringBuilder argBuilder) {
      argBuilder.append(SEPARATOR);
      argBuilder.append("SYSTEM PROPERTIES");
      argBuilder.append(SEPARATOR);
      StringUtils.appendLine(argBuilder, "Loaded system.properties from: "
            + System.getProperty("dtv.system.properties.location"));
      StringUtils.appendLine(argBuilder);
      StringUtils.appendLine(argBuilder, "CONTENTS:");
      for (PrintableProperty o : PrintableProperty.convert(System.getProperties())) {
         StringUtils.appendLine(argBuilder, o.toString());
      }
      argBuilder.append(SEPARATOR);
   }

   private static ClassPathXmlApplicationContext loadContext() {
      /*
       * If no active profiles are present, default to Xenvironment profile only. Otherwise assume the client has
       * correctly directed what profiles to run!
       */
      String springProfiles = System.getProperty("spring.profiles.active");
      // Only a null value gets the default; an empty string set by the caller is kept as given.
      if (springProfiles == null) {
         System.setProperty("spring.profiles.active", SPRING_DEFAULT_ACTIVE_PROFILES);
      }

      // Every .xml under the spring config directory is loaded except the i18n and report-beans
      // files.
      String[] files = ClassPathUtils.getDirectoryBasedConfigFileListRelativePaths("spring",
            name -> name.toLowerCase().endsWith(".xml") && !name.equals("dtv/res/config/spring/i18n.xml")
                  && !name.equals("dtv/res/config/spring/report-beans.xml"));
      logSpringLocations(files);

      ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(files);
      // The hook closes the context on JVM exit, since the worker thread never returns normally.
      context.registerShutdownHook();
      return context;
   }

   private static void logSpringLocations(String[] files) {
      LogManager.getLogger().info(() -> {
         StringBuilder sb = new StringBuilder(1024);
         StringUtils.appendLine(sb, "APPLICATION CONTEXT STARTING ...");
         StringUtils.appendLine(sb);
         getSystemPropertyDump(sb);
         sb.append(SEPARATOR);
         StringUtils.appendLine(sb, "ACTIVE PROFILES: " + System.getProperty("spring.profiles.active", "<NONE>"));
         sb.append(SEPARATOR);
         sb.append("Configured spring context locations (" + files.length + "):");
         for (String file : files) {
            StringUtils.appendLine(sb, "\t" + file);
         }
         sb.append(SEPARATOR);
         StringUtils.appendLine(sb);
         return sb.toString();
      });
   }

   /**
    * Ensures that a system property has a value, setting it if it is missing.
    *
    * @param key key associated with value
    * @param value key value
    */
   private static void setSystemPropertyIfMissing(String key, String value) {
      // An empty value counts as missing here, unlike the null-only check on the active profiles.
      if (org.apache.commons.lang3.StringUtils.isEmpty(System.getProperty(key))) {
         System.setProperty(key, value);
      }
   }

   /**
    * Return all "resumeable" files in the marker directory. We'll presume they meet all File criteria.
    *
    * @return Filenames of markers to resume
    */
   private String[] getResumableActions() {
      // Matches names ending in ".resume"; a null list is tolerated below.
      File[] resumeFileList = FileUtils.getFileList(new File(_xenvConfig.getMarkerDirectory()), "^.*\\.resume$", 0);
      List<String> actionNamesToResume = new ArrayList<>();

      if (resumeFileList != null) {
         for (File aFile : resumeFileList) {
            // The base name drops the extension, so "daily.resume" resumes the action "daily".
            actionNamesToResume.add(FilenameUtils.getBaseName(aFile.getName()));
         }
      }

      return actionNamesToResume.toArray(new String[actionNamesToResume.size()]);
   }

   /**
    * Runs the configured Xenvironment startup sequence if there is one. This is done before any resumable actions are
    * processed.
    */
   private void initStartupSequence() {
      _logger.info("Running startup sequence...");

      String[] startups = _xenvConfig.getStartupActions();
      _logger.debug("Startup Actions: " + org.apache.commons.lang3.StringUtils.join(startups));

      for (String item : startups) {
         _logger.info("Executing '" + item + "'...");

         try {
            // Each action is routed asynchronously with null parameters; one failure is logged and
            // the remaining actions still run.
            _actionRouter.routeActionAsync(item, null);
         }
         catch (Throwable ex) {
            _logger.error("Exception occurred during running of startup chain", ex);
         }
      }
   }

   private void logVersionInformation() {
      _logger.info("starting Xenvironment version " + Version.getBaseVersion() + " built " + Version.getBuildDate());
   }

   /**
    * Runs the resumable chains from the resume markers collected in {@code getResumableActions()}.
    */
   private void runResumableActions() {
      _logger.info("Running resumable actions...");

      String[] resumes = getResumableActions();

      _logger.debug("Resuming Actions: " + org.apache.commons.lang3.StringUtils.join(resumes));

      for (String item : resumes) {
         _logger.info("Resuming '" + item + "'...");

         try {
            _actionRouter.routeActionAsync(item, null);
         }
         catch (Throwable ex) {
            _logger.error("Exception occurred during running of resumable chain", ex);
         }
      }
   }

   /**
    * Starts the Xenvironment servers and watchers, runs the startup and resume actions, and then blocks
    * indefinitely.
    *
    * @throws InterruptedException if the main thread is interrupted while waiting
    */
   private void runXenvironment() throws InterruptedException {
      // Order matters: location properties are set first, required services are awaited before the
      // servers start, and startup actions run before resumed ones.
      setSystemPropertyValues();
      logVersionInformation();
      waitForServices();
      startIPCServer();
      startHTTPFileServer();
      startAlertMarkerWatcher();
      initStartupSequence();
      runResumableActions();
      SplashHider.hideSplashScreen(2000);
      // Only an InterruptedException leaves this loop, sending control to the finally block in
      // main.
      while (true) {
         Thread.sleep(1000); // Keep the main thread alive
      }
   }

   /*
    * Fills the location system properties from the configuration when they are not already set.
    */
   private void setSystemPropertyValues() {
      setSystemPropertyIfMissing("dtv.location.organizationId", String.valueOf(_xenvConfig.getOrgId()));
      // Parsing normalizes the store number, so "0042" becomes "42"; a non-numeric value throws
      // NumberFormatException, which ends the worker thread.
      setSystemPropertyIfMissing("dtv.location.storeNumber", String.valueOf(Long.parseLong(_xenvConfig.getStoreNumber())));
      setSystemPropertyIfMissing("dtv.location.terminalNumber", String.valueOf(_xenvConfig.getRegisterNumber()));
   }

   /*
    * Only logs the shutting down message.
    */
   private void shutdown() {
      _logger.info("Xenvironment is shutting down.");
   }

   private void startAlertMarkerWatcher() {
      new Thread(_alertMarkerWatcher).start();
   }

   private void startHTTPFileServer() {
      try {
         _httpFileServer.setPort(_xenvConfig.getEnvironmentFileServerPort());
         _httpFileServer.setConnectionBacklogSize(_xenvConfig.getFileserverConnectionBacklog());
         _httpFileServer.setNumberOfThreads(_xenvConfig.getFileServerMaxThreadCount());
         _httpFileServer.setWwwRoot(_xenvConfig.getWWWRootDirectory());
         // The file server is handed the decrypted keystore password, whereas the IPC server
         // receives the encrypted form.
         _httpFileServer.setKeystorePassword(_xenvConfig.getEngineKeystorePasswordDecrypted());
         _httpFileServer.start();
      }
      catch (IOException | GeneralSecurityException e) {
         // A failure to start the file server is logged and the rest of startup still proceeds.
         _logger.catching(e);
      }
   }

   private void startIPCServer() {
      _ipcServer.setPort(_xenvConfig.getEnvironmentIpcPort());
      _ipcServer.setKeyStore(_xenvConfig.getServerKeystore());
      _ipcServer.setKeyAlias(_xenvConfig.getServerKeyalias());
      _ipcServer.setKeyStorePassword(_xenvConfig.getEncryptedKeystorePassword());
      _ipcServer.setXenvironmentLead(_xenvConfig.isLead());
      _ipcServer.startServer();
   }

   /*
    * Loops through all services and waits for a successful return on each.
    */
   private void waitForAllServicesStarted() {
      if (_xenvConfig.getStartupServices().length == 0) {
         _logger.info("Xenvironment is not configured to wait for any system services to start.");
      }
      else {
         _logger.info("Waiting for services to start...");

         for (String serviceName : _xenvConfig.getStartupServices()) {
            _logger.debug("Calling waitForServiceStart on " + serviceName);
            // Services are awaited one after another, each with its own configured timeout.
            waitForServiceStart(serviceName);
         }

         _logger.debug("Service start wait complete.");
      }
   }

   private void waitForServices() {
      waitForAllServicesStarted();
   }

   /**
    * Makes a call to NativeApiHelper to wait for a given service to start.
    *
    * @param argServiceName name of the service to wait for
    */
   private void waitForServiceStart(String argServiceName) {
      try {
         NativeApiHelper.getInstance().waitForServiceStart(argServiceName, _xenvConfig.getServiceStartupTimeout(),
               _logger);
      }
      catch (IOException | InterruptedException | TimeoutException ex) {
         // A timeout or failure is only logged, so startup proceeds even if the service never
         // started.
         _logger.catching(ex);
      }
   }

   /**
    * A wrapper for a single property that implements {@code Comparable<PrintableProperty>} to provide formatted
    * output for multi-valued properties.
    *
    */
   private static class PrintableProperty implements Comparable<PrintableProperty> {

      /** A delimiter for splitting vector string values. */
      protected static final String VALUE_DELIMITER = ";";

      /** Name of the property. */
      protected final String name_;
      /** Value(s) of the property. */
      protected final List<String> values_;
      /** String representation. */
      protected String toString_;

      /**
       * Factory method for returning a list of PrintableProperty instances from a given java.util.Properties instance.
       *
       * @param argProperties
       *
       * @return list of PrintableProperty
       */
      public static List<PrintableProperty> convert(Properties argProperties) {
         // The TreeSet orders entries by property name for the dump.
         Set<PrintableProperty> properties = new TreeSet<PrintableProperty>();
         for (Object o : argProperties.keySet()) {
            // Assumes every key and value in the given Properties is a String.
            String key = (String)o;
            String value = (String)argProperties.get(key);
            properties.add(new PrintableProperty(key, value));
         }
         return new ArrayList<PrintableProperty>(properties);
      }

      /**
       * Converts a delimited string containing multiple values into a List containing the values.
       *
       * @param argValues
       *
       * @return list of String values
       */
      protected static List<String> toValueList(String argValues) {
         List<String> valueList = new ArrayList<String>();
         // StringTokenizer skips empty tokens, so "a;;b" yields [a, b] and an empty value yields
         // no lines.
         StringTokenizer st = new StringTokenizer(argValues, VALUE_DELIMITER);
         while (st.hasMoreTokens()) {
            valueList.add(st.nextToken());
         }
         return valueList;
      }

      /**
       * Constructor.
       *
       * @param argName
       * @param argValues
       */
      protected PrintableProperty(String argName, List<String> argValues) {
         name_ = argName;
         values_ = argValues;
      }

      /**
       * Constructor.
       *
       * @param argName
       * @param argValues
       */
      protected PrintableProperty(String argName, String argValues) {
         this(argName, toValueList(argValues));
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public int compareTo(PrintableProperty argObj) {
         // Ordering and set equality depend on the name alone.
         return (name_.compareTo(argObj.name_));
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public String toString() {
         // The formatted text is built once and cached for later calls.
         if (toString_ == null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < values_.size(); i++) {
               // For "p" = "a;b" this prints "p = a", then "b" on a new line indented by five
               // spaces.
               sb.append(i == 0 ? name_ + " = " + values_.get(i) : StringUtils.NEW_LINE + "     " + values_.get(i));
            }
            toString_ = sb.toString();
         }
         return toString_;
      }
   }
}

package oracle.retail.xenvironment.action;

import dtv.ipc.ActionState;
import dtv.util.FileUtils;
import dtv.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import oracle.retail.xenvironment.LockedActions;
import oracle.retail.xenvironment.SystemState;
import oracle.retail.xenvironment.config.AbstractConfigSet;
import oracle.retail.xenvironment.config.XenvConfig;
import oracle.retail.xenvironment.config.XenvironmentProperties;
import oracle.retail.xenvironment.util.IpcMessageHelper;
import oracle.retail.xenvironment.xcenterlog.XcenterEventLogMessage;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An atom is a bucket of logic (i.e. code) that performs some action. A run-list is a collection of atoms to execute.
 * 
 */
abstract public class Action {

   /** A logger to track the XEnvironment process. */
   protected static final Logger _logger = LogManager.getLogger(Action.class);

   /**
    * Writes the message to an XML file in the data directory.
    * 
    * @param argMessage the message to persist
    * @throws JAXBException if the message cannot be marshalled
    */
   synchronized protected static void persistMessage(XcenterEventLogMessage argMessage)
      throws JAXBException {
      // A new JAXB context and marshaller are built on every call. The method is static and
      // synchronized, so two threads in this JVM cannot pick the same free file name at the same
      // time.
      JAXBContext jaxbContext = JAXBContext.newInstance(XcenterEventLogMessage.class);
      Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
      /* Pretty print the message file. */
      jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

      /* Find an available filename */
      long proposedTimestamp = argMessage.getLogTimestamp();
      // Starting from the log timestamp, count up by one until the name is unused. For example, if
      // 1000 is already taken, the message is written as XcenterEventLogMessage.1001.xml.
      while(new File("res/data", "XcenterEventLogMessage." + proposedTimestamp + ".xml")
         .exists()) {
         proposedTimestamp += 1;
      }

      String messageFileName = "res/data/XcenterEventLogMessage."
         + proposedTimestamp + ".xml";
      File messageFile = new File(messageFileName);
      File tempFile = new File(messageFileName + ".tmp");

      // Marshal to a .tmp file and then move it into place, so anything scanning res/data never
      // sees a half-written .xml file.
      jaxbMarshaller.marshal(argMessage, tempFile);
      _logger.debug("Moving " + tempFile.getName() + " to " + messageFile.getName());
      FileUtils.moveFile(tempFile, messageFile);
      // Removes the temporary file in case the move left it behind.
      FileUtils.deleteFileWithDelay(tempFile, 0);
   }

   /** A reference to an atom router. */
   @Inject
   protected ActionRouter _actionRouter;
   /** A reference to the locked [running] actions. */
   @Inject
   protected LockedActions _currentlyRunningActions;
   /** A reference to the properties. */
   @Inject
   protected XenvironmentProperties _properties;
   /**
    * Consulted in isGoForExecute to hold back actions that are not drsafe during disaster
    * recovery.
    */
   @Inject
   protected SystemState _systemState;
   /** A reference to the Xenvironment configuration. */
   @Inject
   protected XenvConfig _xenvConfig;
   /** A data structure that contains and maintains configuration settings specific to a class. */
   private final Map<String, String> _combinedParamMap = new HashMap<String, String>();
   /**
    * Holds only the settings configured for this action. Message parameters never reach this map,
    * so the settings read through _localParams cannot be overridden by a message.
    */
   private final Map<String, String> _localParamMap = new HashMap<String, String>();
   private final AbstractConfigSet _localParams = new AbstractConfigSet() {
      @Override
      protected String getImpl(String argSetting) {
         return _localParamMap.get(argSetting);
      }
   };
   /** A data structure that contains and maintains configuration settings specific to a class. */
   private final AbstractConfigSet _params = new AbstractConfigSet() {
      @Override
      protected String getImpl(String argSetting) {
         return _combinedParamMap.get(argSetting);
      }
   };
   /** The name of the currently executing action. */
   private String _actionName;
   /** The type of action. */
   private ActionType _actionType;
   /** Helper class for IPC messages. */
   @Inject
   private IpcMessageHelper _msgHelper;

   /***
    * This is the only method that will be called by actions running through xenvironment. Everything else should be
    * considered an implementation detail.
    * 
    * @return the result of the execution
    */
   final public ActionResult executeAction() {
      // A ConcurrentModificationException reaching this level is reported as the action already
      // running, and is returned as an error result rather than thrown.
      try {
         _currentlyRunningActions.addAction(_actionName);
         ActionResult actionResult;
         try {
            actionResult = executeActionImpl();
         } catch (Throwable ex) {
            /* The action is no longer running when it fails. */
            _currentlyRunningActions.removeAction(_actionName);
            // Rethrown without writing result markers. The running and resume markers created in
            // isGoForExecute are left in place.
            throw ex;
         }

         try {
            // Result markers are written before the business date is saved. If marker handling
            // throws, the date is not recorded and the action stays eligible for the same business
            // date.
            setupResultMarkers(actionResult);

            // Only a non-error result records the business date. A failed run may therefore run
            // again on the same business date.
            if (runOncePerBusinessDate() &&
                  (actionResult.getActionState() != ActionState.ERROR)) {
               ActionEligibilityHelper.saveLastKnownBusinessDate(getBusinessDate(), getLastKnownBusinessDateFile());
            }
         } catch (IOException | JAXBException ex) {
            /* If a marker cannot be managed then the processing cannot continue because:
             * A) - this errors condition applies to every action running on this host
             * B) - it indicates there is something fundamentally wrong with this computer and
             *      it's OS configuration and it needs to be fixed
             */
            return ActionResult.error("Something is wrong with the computer on which Xenvironment is running. A marker file was unable to be manipulated.", ex);
         } finally {
            /* Remove the action even if the setup marker processing fails. */
            _currentlyRunningActions.removeAction(_actionName);
         }

         /* This needs to be called after the actionState is evaluated to error, warning */
         sendActionStatusToXstore(actionResult.getActionState());

         return actionResult;

      } catch (ConcurrentModificationException ex) {
         _logger.info("The action '" + _actionName + "' is already running, and cannot be run again.");
         return ActionResult.error("The action '" + _actionName + "' is already running, and cannot be run again.");
      }
   }

   /**
    * @return the actionName
    */
   public String getActionName() {
      return _actionName;
   }

   /**
    * @return the actionType
    */
   public ActionType getActionType() {
      return _actionType;
   }

   public String getAllowMarkers() {
      return _localParams.get("allowmarkers");
   }

   public boolean shouldClearChainMarkersOnFailure() {
      return _params.bool("clear_chain_markers_on_failure");
   }

   public String getDenyMarkers() {
      return _localParams.get("denymarkers");
   }

   /**
    * @return The error flow marker.
    */
   public String getErrMarker() {
      return _params.get("errmarker", "");
   }

   public String getFooterStatusText() {
      return _params.get("status_text", "");
   }

   public String[] getInsertAfter(String argActionName) {
      // The key has the form chain.<this action>.insertafter.<argActionName>.
      return _params.array("chain." + _actionName
         + ".insertafter." + argActionName);
   }

   public String[] getInsertBefore(String argActionName) {
      return _params.array("chain." + _actionName
         + ".insertbefore." + argActionName);
   }

   public Map<String, String> getLocalParamMap() {
      // Builds a new map from configuration on each call. It is not the map stored by setParamMap
      // and ignores message parameters.
      return _properties.createParameterMap(_actionType, _actionName, new HashMap<String, String>());
   }

   /**
    * @return The log that this action is logging to.
    */
   public String getLogger() {
      return _params.get("logger", "");
   }

   /**
    * @return the marker
    */
   public String getMarker() {
      return _localParams.get("marker", "");
   }

   /**
    * @return the name of the atom to run if this atom errors.
    */
   public String getOnErrorActionName() {
      return _params.get("on_error_action", "");
   }

   public String getParam(String argName) {
      return _params.get(argName);
   }

   /**
    * The iterator runs over the live combined map, not a copy.
    */
   public Iterator<Map.Entry<String, String>> getParamsIterator() {
      return _combinedParamMap.entrySet().iterator();
   }

   public String getPermittedStartTimes() {
      return _localParams.get("permitted_start_times", "");
   }

   /**
    * @return the delay between re-running this action if it fails.
    */
   public int getResumeDelay() {
      return _params.integer("resumedelay");
   }

   /**
    * @return the marker to use for resuming execution
    */
   public String getResumeMarker() {
      // For example, an action named close gets the resume marker close.resume. The name is empty
      // when resume-on-startup is off, so writing and erasing it are skipped.
      return shouldResumeOnStartup() ? _actionName + ".resume" : "";
   }

   /**
    * @return the warn flow marker.
    */
   public String getWarnMarker() {
      return _params.get("warnmarker", "");
   }

   /**
    * @return Xcenter Event Log category code.
    */
   public String getXcenterEventLogCategory() {
      return _params.get("xcenter_event_log_category", "");
   }

   public int getXcode() {
      return _localParams.integer("xcode");
   }

   /**
    * @return the name under which the action status is reported to Xstore
    */
   public String getXname() {
      return _localParams.get("xname");
   }

   /**
    * @return {@code true} if the action as been disabled in the run-list definition file; otherwise {@code false}.
    */
   public boolean isDisabled() {
      return _localParams.bool("disabled");
   }

   /**
    * @return {@code true} if the action as been disabled in the run-list definition file when running a service;
    *         otherwise {@code false}.
    */
   public boolean isDisabledWhenService() {
      return _localParams.bool("disabled_when_service");
   }

   /**
    * @return {@code true} if this action should be executed when disaster recovery is in progres; {@code false} if not.
    */
   public boolean isDrSafe() {
      return _localParams.bool("drsafe");
   }

   /**
    * Regardless of what Action type this is, determines whether this Action should be executed.
    * 
    * @return {@code true} if the action should be executed
    */
   public boolean isGoForExecute() {
      // Checks run in this order, and the first one that fails decides the result. Markers are
      // created and Xstore is notified only after every check has passed.
      if (isDisabled()) {
         _logger.info("Action '" + _actionName + "' is disabled.");
         return false;

      }

      if (runOncePerBusinessDate()) {
         if (ActionEligibilityHelper.hasAlreadyRunToday(getBusinessDate(), getLastKnownBusinessDateFile())) {
            _logger.info("Action '" + _actionName + "' has already run for the current business date [" + getBusinessDate() + ']');
            return false;
         }
      }

      if (_xenvConfig.isRunningAsService() && isDisabledWhenService()) {
         _logger.info("Action '" + _actionName + "' is disabled when Xenvironment is running as a service.");
         return false;
      }

      if ((!isDrSafe()) && _systemState.isInDisasterRecoveryMode()) {
         _logger.info("Action '" + _actionName + "' is not marked as drsafe and will not be executed during " +
               "disaster recovery.");
         return false;
      }

      if (!checkAllowAndDenyMarkers()) {
         _logger.info("Allow/deny marker conditions not met for action '" + _actionName + "'.");
         return false;
      }

      if (!canRunAtThisTime()) {
         _logger.info("Action '" + _actionName + "' is not allowed to run at this time.");
         return false;
      }

      // This check is advisory. executeAction registers the action again through addAction.
      if (_currentlyRunningActions.peekAction(_actionName)) {
         _logger.info("The action '" + _actionName + "' is already running, and cannot be run again.");
         return false;
      }

      try {
         // The running marker is created before the resume marker. If either write fails, the
         // action is not started.
         createRunningMarker();
         createResumeMarker();
      } catch (IOException ex) {
         _logger.catching(ex);
         return false;
      }

      // NEW is not one of the states that add an offset, so the plain xcode is sent.
      sendActionStatusToXstore(ActionState.NEW);

      Map<String, String> soapParams = new HashMap<String, String>();
      soapParams.put("footer_status_action",
                     "UPDATE_DATA");
      soapParams.put("footer_indicator_timeout", "20000");
      soapParams.put("footer_indicator_status", getFooterStatusText());

      return true;

   }

   /**
    * @return <code>true</code> if a failed execution of the atom should be treated as a warning; otherwise
    *         <code>false</code>.
    */
   public boolean isWarnOnly() {
      return _params.bool("warnonly");
   }

   /**
    * @param root the directory to search
    * @param regex the pattern the file names must match
    * @return the files in {@code root} whose names match {@code regex}
    */
   public File[] listFilesMatching(File root, final String regex) {
      // Throws IllegalArgumentException when the directory does not exist. In
      // checkAllowAndDenyMarkers this means a missing marker directory escapes as an exception.
      if (!root.isDirectory()) {
         throw new IllegalArgumentException(root + " is no directory.");
      }
      final Pattern p = Pattern.compile(regex);
      return root.listFiles(new FileFilter() {
         @Override
         public boolean accept(File file) {
            // The regex must match the whole file name, not just part of it.
            return p.matcher(file.getName()).matches();
         }
      });
   }

   /**
    * @param argActionName the actionName to set
    */
   public void setActionName(String argActionName) {
      _actionName = argActionName;
   }

   /**
    * @param argActionType the actionType to set
    */
   public void setActionType(ActionType argActionType) {
      _actionType = argActionType;
   }

   public void setParam(String argKey, String argValue) {
      _combinedParamMap.put(argKey, argValue);
   }

   /**
    * Call this only after setActionType and setActionName, because the configuration lookup
    * depends on both. Message parameters are added last and win on equal keys. Nothing is cleared,
    * so repeated calls accumulate entries.
    */
   public void setParamMap(Map<String, String> argMessageParamMap) {
      _localParamMap.putAll(_properties.createParameterMap(_actionType, _actionName, new HashMap<String, String>()));
      _combinedParamMap.putAll(_localParamMap);
      if (argMessageParamMap != null) {
         _combinedParamMap.putAll(_properties.createParameterMap(_actionType, _actionName, argMessageParamMap));
      }
   }

   public boolean shouldLogSteps() {
      return _localParams.bool("logsteps");
   }

   /**
    * @return <code>true</code> if execution of this action should be resumed in the event of a host crash.
    */
   public boolean shouldResumeOnStartup() {
      return _localParams.bool("resume-on-startup");
   }

   public boolean shouldUpdateUIStatus() {
      return _localParams.bool("updateuistatus");
   }

   /**
    * @return {@code true} if the atom is configured to lock ("xlock").
    */
   public boolean shouldXlock() {
      return _localParams.bool("xlock");
   }

   /***
    * Execute the atom.
    * 
    * @return A pass/fail {@link ActionResult} from the result of the execution.
    */
   abstract protected ActionResult executeActionImpl();

   /**
    * The view is read-only but still reflects later setParam calls.
    */
   protected Map<String, String> getCombinedParamMap() {
      return Collections.unmodifiableMap(_combinedParamMap);
   }

   protected AbstractConfigSet getParamMap() {
      return _params;
   }

   String getLocalParam(String argName) {
      return _localParams.get(argName);
   }

   boolean reportToXcenter() {
      return !_params.bool("do_not_report_to_xcenter");
   }

   /*
    * Permitted start times format is day,hh:mm,hours; several time sets are separated by ';'. A leading '!' negates
    * the whole list. Returns whether the action may start now.
    */
   private boolean canRunAtThisTime() {
      // Any exception, including a malformed setting, leaves this false, so the action does not
      // run even when the list is negated.
      boolean okayToRun = false;

      String permittedStartTimes = "";
      String strRange = null;

      try {
         permittedStartTimes = getPermittedStartTimes();
         if (permittedStartTimes.isEmpty()) {
            // No time restrictions.
            return true;
         }

         // The search starts at index 1, so '!' is accepted only as the first character.
         if (permittedStartTimes.indexOf("!", 1) != -1) {
            throw new ParseException("The permitted_start_times configuration only supports the negate operator (!) as the first character.", 1);
         }

         _logger.debug("Checking if atom can run at this time.");
         _logger.debug("Permitted times: " + permittedStartTimes);

         /* Maps day names to java.util.Calendar day-of-week values. */
         Map<String, Integer> daysofweek = new HashMap<String, Integer>();
         daysofweek.put("mon", Calendar.MONDAY);
         daysofweek.put("tue", Calendar.TUESDAY);
         daysofweek.put("wed", Calendar.WEDNESDAY);
         daysofweek.put("thu", Calendar.THURSDAY);
         daysofweek.put("fri", Calendar.FRIDAY);
         daysofweek.put("sat", Calendar.SATURDAY);
         daysofweek.put("sun", Calendar.SUNDAY);
         // * is a wild card
         daysofweek.put("*", -1);

         boolean negate = false;
         if (permittedStartTimes.charAt(0) == '!') {
            negate = true;
            permittedStartTimes = permittedStartTimes.substring(1);
         }

         // Time sets are tried in order, and the first window containing now decides the result.
         String[] timesets = permittedStartTimes.split(";");
         _logger.debug("Timesets: " + Arrays.toString(timesets));

         /* Cycle through each split item */
         boolean found = false;
         SimpleDateFormat format = null;

         Date currentDateTime = new Date();

         /* location to hold date that we're working with */
         Date workingDate = null;

         Calendar cal = Calendar.getInstance();

         for (String timeset : timesets) {
            _logger.debug("Time set: " + timeset);
            String dayofweek;
            Integer day, hour, minute, hours;
            // A time set with fewer than three comma-separated parts, or without a colon, fails
            // with ArrayIndexOutOfBoundsException. The outer catch then returns false. A bare "!"
            // ends up here the same way.
            try {
               String[] timeParts = timeset.split(",");
               dayofweek = timeParts[0];
               String sHourAndMinute = timeParts[1];
               String sHours = timeParts[2];
               day = daysofweek.get(dayofweek);
               if (day == null) {
                  throw new ParseException("Valid days are: mon, tue, wed, thu, fri, sat, sun, or * for all days.", 1);
               }
               hour = Integer.valueOf(sHourAndMinute.split(":")[0]);
               minute = Integer.valueOf(sHourAndMinute.split(":")[1]);
               hours = Integer.valueOf(sHours);
            } catch (NumberFormatException ex) {
               throw new ParseException("Please make sure permitted_start_times is in the following format: dayofweek,hh:mm,hours", 1);
            }
            _logger.debug("Day: " + day);
            _logger.debug("Hour: " + hour);
            _logger.debug("Minute: " + minute);
            _logger.debug("Hours: " + hours);

            // With "mon,22:00,8" the window runs from Monday 22:00 to Tuesday 06:00 on the nearest
            // Monday, counting today.
            if (day != -1) {
               /* Find the next date (starting today) that falls on the configured day of week. */
               for (int i = 0; i < 7; i++) {
                  workingDate = DateUtils.addDays(currentDateTime, i);
                  cal.setTime(workingDate);
                  if (cal.get(Calendar.DAY_OF_WEEK) == day) {
                     break;
                  }
               }

            } else {
               /* The wild card day means today. */
               workingDate = new Date(currentDateTime.getTime());

            }
            _logger.debug(dayofweek + ": " + workingDate);

            Date startDateTime = new Date(workingDate.getTime());
            cal.setTime(startDateTime);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            startDateTime = cal.getTime();

            _logger.debug("Start: " + startDateTime);
            Date endDateTime = DateUtils.addHours(startDateTime, hours);
            _logger.debug("End: " + endDateTime);

            /* if startDateTime is AFTER Datetime, then push it back one more day to satisfy a &quot;currently in
             * window&quot; condition. Otherwise it'll never work. Note that that is only true if '*' is day. */
            if (day == -1) {
               // With "*,22:00,8" at 03:00, today's 22:00 lies in the future, so the window moves
               // back to yesterday 22:00 through today 06:00 and 03:00 falls inside it.
               if (startDateTime.after(currentDateTime)) {
                  startDateTime = DateUtils.addDays(startDateTime, -1);
                  endDateTime = DateUtils.addDays(endDateTime, -1);
               }
            }

            // Both ends of the window are inclusive.
            if ((startDateTime.compareTo(currentDateTime) <= 0) && (currentDateTime.compareTo(endDateTime) <= 0)) {
               found = true;
            }

            /* Format date to include the number of days out and not just number of hours. Means that the day + those
             * number of days out. */
            if (day == -1) {
               int num_days; /* Use this for logs */
               // Used only for logging. For example, 36 hours gives "1day".
               num_days = hours / 24;
               String plural = (num_days == 1) ? "day" : "days";
               format = new SimpleDateFormat("hh:mm");
               strRange = format.format(startDateTime) + " - +" + num_days + plural + format.format(endDateTime);
            } else {
               // Reusing format variable, so need to manually set the format.
               format = new SimpleDateFormat("E hh:mm");
               strRange = format.format(startDateTime) + " - " + format.format(endDateTime);
            }
            // Reusing format variable, so need to manually set the format.
            format = new SimpleDateFormat("E hh:mm");
            if (found) {
               if (negate) {
                  _logger.info("Current time " + format.format(currentDateTime) + " is within a negated time range " + strRange + ", atom will not run.");
               } else {
                  _logger.info("Current time " + format.format(currentDateTime) + " is within a permitted time range " + strRange + ", atom will run.");
                  okayToRun = true;
               }
               break;
            }
         }
         // In a negated list, the action runs only when now lies outside every window.
         if (!found) {
            if (negate) {
               _logger.info("Current time " + format.format(currentDateTime) + " is outside all negated time ranges, atom will run.");
               okayToRun = true;
            } else {
               _logger.info("Current time " + format.format(currentDateTime) + " is outside permitted time range " + strRange + ", atom will not run.");
            }
         }

      } catch (Exception ex) {
         _logger.error("Error determining whether the action can run at this time. Check permitted_start_times for action " + _actionName, ex);
      }

      return okayToRun;
   }

   /**
    * Marker settings are regular expressions matched against file names in the marker directory.
    * Deny is checked first and wins over allow.
    */
   private boolean checkAllowAndDenyMarkers() {
      _logger.debug("Checking allow and deny markers...");

      final String allowMarkers = getAllowMarkers();
      _logger.debug("Allow markers: " + allowMarkers);

      final String denyMarkers = getDenyMarkers();
      _logger.debug("Deny markers:  " + denyMarkers);

      File directory = new File(_xenvConfig.getMarkerDirectory());

      if (!StringUtils.isEmpty(denyMarkers)) {
         final File[] denyMarkerFiles = listFilesMatching(directory, denyMarkers);
         if (denyMarkerFiles.length > 0) {
            _logger.warn("One or more deny markers exist for this action: " + denyMarkers);
            return false;
         }
      }

      if (!StringUtils.isEmpty(allowMarkers)) {
         final File[] allowMarkerFiles = listFilesMatching(directory, allowMarkers);
         if (allowMarkerFiles.length == 0) {
            _logger.warn("None of the specified allow markers exist for this action.");
            return false;
         } else {
            _logger.info("One or more allow markers exist for this action: "
               + allowMarkers);
         }
      }

      return true;
   }

   /**
    * Writes the resume marker file if this action should resume on startup.
    * 
    * @throws IOException
    */
   private void createResumeMarker()
      throws IOException {
      if (shouldResumeOnStartup()) {
         String marker = getResumeMarker();
         _logger.debug("Creating resume marker file: " + marker);
         writeMarker(marker);
      }
   }

   /**
    * Writes the running marker file, if a marker is configured.
    * 
    * @throws IOException
    */
   private void createRunningMarker()
      throws IOException {
      String marker = getMarker();

      if (!StringUtils.isEmpty(marker)) {
         _logger.debug("Creating marker file: " + marker);
         writeMarker(marker);
      }
   }

   /**
    * Deletes a marker file having the name of the value {@code argMarkerFileName}.
    * 
    * @param argMarkerFileName
    * @throws IOException
    */
   private void eraseMarker(String argMarkerFileName)
      throws IOException {
      // An empty name or a missing file is not an error; only a failed delete of an existing file
      // throws.
      if (!StringUtils.isEmpty(argMarkerFileName)) {
         Path pathToMarkerFile = Paths.get(FilenameUtils.concat(_xenvConfig.getMarkerDirectory(), argMarkerFileName));
         if (Files.exists(pathToMarkerFile)) {
            _logger.debug("Erasing marker file '" + argMarkerFileName + "'.");
            Files.delete(pathToMarkerFile);
         } else {
            _logger.debug("Marker file '" + argMarkerFileName + "' does not exist.");
         }
      } else {
         _logger.debug("Skipping marker file erase - marker file name argument is empty.");
      }
   }

   private String getActionClass() {
      return _params.get("class");
   }

   /**
    * @return This atom's business date.
    */
   private LocalDate getBusinessDate() {
      // Expects currentBusinessDate in ISO yyyy-MM-dd form. This is called only when
      // runOncePerBusinessDate is true.
      return LocalDate.parse(_params.get("currentBusinessDate"));
   }

   private File getLastKnownBusinessDateFile() {
      // There is one file per action name, relative to the working directory.
      return new File("res/data/last_run_" + _actionName + ".xml");
   }

   /**
    * @return <code>true</code> if the atom only runs once per business date.
    */
   private boolean runOncePerBusinessDate() {
      _logger.debug("Is rolling close? " + _params.bool("isRollingClose"));
      _logger.debug("Once per business date? " + _localParams.bool("once_per_business_date"));
      // Both settings must be true. isRollingClose may come from message parameters, but
      // once_per_business_date comes only from configuration.
      return _params.bool("isRollingClose") && _localParams.bool("once_per_business_date");
   }

   private void sendActionStatusToXstore(ActionState argActionState) {
      // Status is sent only when xname is set, xcode is zero or more, and this host is the lead.
      if (!StringUtils.isEmpty(getXname()) && getXcode() >= 0 && _xenvConfig.isLead()) {
         try {
            List<ActionState> actionStatesThatXstoreCaresAbout = new ArrayList<>();
            actionStatesThatXstoreCaresAbout.add(ActionState.SUCCESS);
            actionStatesThatXstoreCaresAbout.add(ActionState.WARNING);
            actionStatesThatXstoreCaresAbout.add(ActionState.ERROR);

            int actionStateOffset = 0;
            // The sent code is xcode plus the state's numeric result. For example, with xcode 100
            // and a numeric result of "2", the code sent is 102. Other states add nothing.
            if (actionStatesThatXstoreCaresAbout.contains(argActionState)) {
               actionStateOffset = Integer.parseInt(argActionState.getNumericResult());
            }

            _msgHelper.sendMessageToXstore(getXname(), argActionState, getXcode() + actionStateOffset,
                                           "UNLOCK");

         } catch (Exception ex) {
            _logger.warn("Could not communicate with Xstore: " + ex.getLocalizedMessage());
            _logger.catching(Level.DEBUG, ex);
         }
      }
   }

   private void setupResultMarkers(ActionResult argActionResult)
      throws IOException {

      _logger.debug("setupResultMarkers - Action Name: " + _actionName);
      _logger.debug("Warning Marker: " + getWarnMarker());
      _logger.debug("Error Marker: " + getErrMarker());

      /* Write the flow marker for the result. Unless the action failed, the running and resume markers
       * created when it began are erased.
       */
      switch (argActionResult.getActionState()) {
         case ERROR:
            writeMarker(getErrMarker(), argActionResult);
            break;
         case WARNING:
            writeMarker(getWarnMarker(), argActionResult);
            /* If an action completed, but resulted in a warning, it should escape the "is running" exception. */
            eraseMarker(getMarker());
            eraseMarker(getResumeMarker());
            break;
         default:
            /* Erase existing flow markers */
            eraseMarker(getWarnMarker());
            eraseMarker(getErrMarker());

            /* The action completed, so it is no longer running. */
            eraseMarker(getMarker());
            eraseMarker(getResumeMarker());
            break;
      }
   }

   private void writeMarker(String argMarkerFileName)
      throws IOException {
      if (!StringUtils.isEmpty(argMarkerFileName)) {
         _logger.debug("Writing marker file: " + argMarkerFileName);

         // Marker names are resolved relative to the configured marker directory.
         File markerFile = new File(FilenameUtils.concat(_xenvConfig.getMarkerDirectory(), argMarkerFileName));
         StringBuilder builder = new StringBuilder();
         builder.append("Action name: ");
         builder.append(_actionName);
         builder.append('\n');
         builder.append("Action class: ");
         builder.append(getActionClass());
         FileUtils.writeFile(markerFile, builder.toString());

      } else {
         _logger.debug("Skipping marker file write - marker file name argument is empty.");
      }
   }

   /**
    * Same as writeMarker(String), but also records the result state and message.
    */
   private void writeMarker(String argMarkerFileName, ActionResult argActionResult)
      throws IOException {
      if (!StringUtils.isEmpty(argMarkerFileName)) {
         _logger.debug("Writing marker file: " + argMarkerFileName);

         File markerFile = new File(FilenameUtils.concat(_xenvConfig.getMarkerDirectory(), argMarkerFileName));
         StringBuilder builder = new StringBuilder();
         builder.append("Action name: ");
         builder.append(_actionName);
         builder.append('\n');
         builder.append("Action class: ");
         builder.append(getActionClass());
         builder.append('\n');
         builder.append("Action state: ");
         builder.append(argActionResult.getActionState().getName());
         builder.append('\n');
         builder.append(StringUtils.isEmpty(argActionResult.getMessage()) ?
               "Message: (None provided)\n" : "Message: " + argActionResult.getMessage());
         FileUtils.writeFile(markerFile, builder.toString());

      } else {
         _logger.debug("Skipping marker file write - marker file name argument is empty.");
      }
   }
}

/*
 * Immutable outcome of running an action: a state, a message, an optional exception and a
 * read-only string map. The static factories choose the state. Every constructor funnels into the
 * private one, which builds the map so that it always carries the state and the message alongside
 * any entries the caller supplied.
 */
package oracle.retail.xenvironment.action;

import dtv.ipc.ActionState;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ActionResult
{

   public static ActionResult bypass(CharSequence argMsg)
   {
      return new ActionResult(ActionState.BYPASS, argMsg);
   }

   public static ActionResult error(CharSequence argMsg)
   {
      return new ActionResult(ActionState.ERROR, argMsg);
   }

   public static ActionResult error(CharSequence argMsg, Throwable argEx)
   {
      return new ActionResult(ActionState.ERROR, argMsg, argEx);
   }

   public static ActionResult error(Throwable argEx)
   {
      // A null exception message still gives a usable result, because the private constructor
      // substitutes "<NO MESSAGE>".
      return new ActionResult(ActionState.ERROR, argEx.getMessage(), argEx);
   }

   public static ActionResult success(CharSequence argMsg)
   {
      return new ActionResult(ActionState.SUCCESS, argMsg);
   }

   public static ActionResult warning(CharSequence argMsg)
   {
      return new ActionResult(ActionState.WARNING, argMsg);
   }

   public static ActionResult warning(CharSequence argMsg, Throwable argEx)
   {
      return new ActionResult(ActionState.WARNING, argMsg, argEx);
   }

   private final ActionState _actionState;
   private final Throwable _exception;
   private final CharSequence _message;
   private final Map<String, String> _resultMap;

   public ActionResult(ActionState argState, CharSequence argMsg)
   {
      this(argState, argMsg, null, null);
   }

   public ActionResult(ActionState argState,
                       CharSequence argMsg,
                       Map<String, String> argResults)
   {
      this(argState, argMsg, argResults, null);
   }

   public ActionResult(ActionState argState, CharSequence argMsg, Throwable argEx)
   {
      this(argState, argMsg, null, argEx);
   }

   private ActionResult(ActionState argState,
                        CharSequence argMsg,
                        Map<String, String> argResults,
                        Throwable argEx)
   {
      _actionState = argState;
      _message = argMsg == null ? "<NO MESSAGE>" : argMsg;
      _exception = argEx;
      Map<String, String> result = new HashMap<>();
      if (argResults != null)
      {
         result.putAll(argResults);
      }
      // These two keys are written after the caller's entries, so they always overwrite any
      // same-named values in argResults and mirror the fields.
      result.put("Status", _actionState.toString());
      result.put("XcenterEventLogMessage", _message.toString());
      // The map is wrapped unmodifiable over a private copy, so later changes to the caller's map
      // do not show through, and writes through getResultMap throw.
      _resultMap = Collections.unmodifiableMap(result);
   }

   public ActionState getActionState()
   {
      return _actionState;
   }

   public Throwable getException()
   {
      return _exception;
   }

   public String getMessage()
   {
      return _message.toString();
   }

   public Map<String, String> getResultMap()
   {
      return _resultMap;
   }

   /**
    * Returns this when the result is already a warning. Otherwise it rebuilds with the same
    * message, map and exception, and the constructor rewrites the Status entry from the new
    * WARNING state.
    */
   ActionResult toWarning()
   {
      if (ActionState.WARNING == _actionState)
      {
         return this;
      }
      return new ActionResult(ActionState.WARNING, _message, _resultMap, _exception);
   }

}

package oracle.retail.xenvironment.action;

import java.util.LinkedList;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * This is a simple reference placeholder for an action that uniquely identifies an action. It does not contain actual
 * configuration information for an action, just a reference to know how to retrieve the action from an
 * {@link ActionFactory}.
 */
public class ActionDescriptor {
   /**
    * Together with the type, this name is what identifies the action to an ActionFactory.
    */
   private final String _actionName;
   private final ActionType _actionType;
   /**
    * Remains null until setActionPath is called. Callers must allow for null.
    */
   private LinkedList<String> _actionPath = null;

   /**
    * Constructs an {@link ActionDescriptor} with the given values, actionPath is not set and can be set using setter.
    * 
    * @param argActionName the named action to give to this descriptor.
    * @param argActionType the type of action to give to this descriptor.
    */
   public ActionDescriptor(String argActionName, ActionType argActionType) {
      _actionName = argActionName;
      _actionType = argActionType;
   }

   /**
    * Returns the unique, reference name for this action descriptor.
    * 
    * @return the unique, reference name for this action descriptor.
    */
   public String getActionName() {
      return _actionName;
   }

   /**
    * Obtains a reference to the list of steps that will execute
    * 
    * @return the action path, or {@code null} if not set
    */
   public LinkedList<String> getActionPath() {
      // Returns the stored list itself, so changes made by callers are visible here.
      return _actionPath;
   }

   /**
    * Returns the type of action to reference.
    * 
    * @return the type of action to reference.
    */
   public ActionType getActionType() {
      return _actionType;
   }

   /**
    * Keeps the given list reference rather than a copy.
    */
   public void setActionPath(LinkedList<String> argActionPath) {
      _actionPath = argActionPath;
   }

   @Override
   public String toString() {
      // Lists every field through reflection, including the path.
      return new ReflectionToStringBuilder(this).toString();
   }
}

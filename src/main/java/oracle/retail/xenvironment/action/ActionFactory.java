package oracle.retail.xenvironment.action;

/**
 * This is a factory for the creation of actions.
 */
public interface ActionFactory {
   /**
    * This will provide an {@link Action} configured to execute the work referenced by the parameters.
    * 
    * @param argActionType
    * @return The configured action object.
    */
   public abstract Action getAction(ActionType argActionType);
}

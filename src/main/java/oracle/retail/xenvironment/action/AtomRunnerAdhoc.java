/*
 * Runs the atom named by the action itself: the parameters are copied, a null map gives an empty
 * one, and "class" is forced to the action name. The name must therefore be set before the
 * parameters, as ActionRouter does.
 */
package oracle.retail.xenvironment.action;

import java.util.HashMap;
import java.util.Map;

public class AtomRunnerAdhoc extends AtomRunner
{

   @Override
   public void setParamMap(Map<String, String> argMessageParamMap)
   {
      Map<String, String> messageParamMap = new HashMap<>();
      if (argMessageParamMap != null)
      {
         messageParamMap.putAll(argMessageParamMap);
      }
      messageParamMap.put("class", this.getActionName());
      super.setParamMap(messageParamMap);
   }

}

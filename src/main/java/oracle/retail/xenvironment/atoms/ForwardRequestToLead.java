/*
 * Forwards a configured request to the lead system over IPC and reports success once the call
 * returns. runAtomImpl sends every configuration entry except "class" and "methodName" as
 * parameters, with the configured action as the IPC method. sendRequest looks up the lead's host
 * and env port in the registration data, picks the endpoint from the "synchronous" flag and makes
 * one blocking call.
 */
package oracle.retail.xenvironment.atoms;

import dtv.ipc.client.Client;
import dtv.util.config.ConfigException;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.config.XenvConfig;
import oracle.retail.xenvironment.registration.RegistrationDataManager;
import oracle.retail.xenvironment.registration.SystemInformation;

public class ForwardRequestToLead
    extends Atom
{
    private static final String ACTION = "action";
    private static final String SYNC = "synchronous";

    @Inject
    private RegistrationDataManager _registrationDataManager;
    @Inject
    private XenvConfig _xenvConfig;
    @Inject
    private Provider<Client> _ipcClientProvider;

    @Override
    protected ActionResult runAtomImpl()
        throws ConfigException
    {
        // The keys "class" and "methodName" are removed below so they are not sent along with the
        // other parameters.
        Map<String, String> mapToSend = this.config().asMap();
        mapToSend.remove("class");
        mapToSend.remove("methodName");
        return sendRequest(getAction(), mapToSend);
    }

    @Override
    protected void validateConfigs()
    {
        this.assertSet(ACTION);
    }

    ActionResult sendRequest(String argAction, Map<String, String> argMap)
        throws ConfigException
    {
        Client ipcClient = _ipcClientProvider.get();
        SystemInformation leadSysInfo = _registrationDataManager.getRegisterDataByHostname(_xenvConfig.getXenvLeadName());
        
        //default is asynchronous
        String endPoint = "/envAckOnly";
        if(this.isSynchronous())
        {
            //synchronous send
            endPoint = "/env";
        }
        // The client blocks whichever endpoint is chosen; "synchronous" only changes the path.
        ipcClient.setBlocking(true); 
        ipcClient.setHostString("https://" + leadSysInfo.getHostName() + ':'
                + leadSysInfo.getEnvPort() + endPoint);
        ipcClient.setMethod(argAction);
        // A null map leaves the client's parameter map unset.
        if(argMap != null)
        {
            ipcClient.setParameterMap(argMap);
        }
        ipcClient.call();
        return ActionResult.success("Forwarded " + argAction + " to " + _xenvConfig.getXenvLeadName());
    }

    private String getAction()
    {
        return this.config().get(ACTION);
    }
    
    private boolean isSynchronous()
    {
        return this.config().bool(SYNC, false);
    }
}

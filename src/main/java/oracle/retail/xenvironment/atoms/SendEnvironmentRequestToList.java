/*
 * Sends the environment request to a set of registers in parallel and reports which could not be
 * reached. runAtomImpl builds the target set with getRegisters and submits one
 * RegisterCompletionStatusCallable per register to a fixed thread pool sized by
 * concurrent_registers. It then waits on each result in submission order. Each callable turns a
 * RuntimeException from sendMessage into a failed RegisterCompletionStatus instead of letting it
 * escape. The host names of finished and failed registers are collected, optionally marshalled to
 * notified_registers_file, and decide between a success and a warning result.
 */
package oracle.retail.xenvironment.atoms;

import dtv.util.jaxb.JaxbHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.xml.bind.JAXBException;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.atoms.update.NotifiedRegisterData;
import oracle.retail.xenvironment.registration.RegistrationDataManager;
import oracle.retail.xenvironment.registration.SystemInformation;

/**
 * Sends an environment request to multiple registers. The notified and failed registers can optionally be
 * written to a local file.
 */

public class SendEnvironmentRequestToList extends AbstractSendEnvironmentRequest {
    private static final String CONCURRENT_REGISTERS = "concurrent_registers";
    private static final String INCLUDE_LOCAL = "include_local";
    private static final String REGISTERS = "registers";
    private static final String NOTIFIED_REGISTERS_FILE = "notified_registers_file";

    @Inject
    private RegistrationDataManager _registrationDataManager;

    @Override
    protected ActionResult runAtomImpl() {
        // The pool size caps how many registers are contacted at once; with the default of 1 the
        // sends run one after another. A value below 1 makes newFixedThreadPool throw
        // IllegalArgumentException.
        ExecutorService executor = Executors.newFixedThreadPool(getConcurrentRegisters());
        CompletionService<RegisterCompletionStatus> completionService = new
                ExecutorCompletionService<RegisterCompletionStatus>(executor);

        // Both sets hold host names, so registers sharing a host name count once;
        // completedRegisters receives every register whose result was read, the failed ones
        // included.
        Set<String> failedRegisters = new HashSet<>();
        Set<String> completedRegisters = new HashSet<>();
        List<Future<RegisterCompletionStatus>> pending = new ArrayList<>();
        for (SystemInformation sysInfo : getRegisters()) {
            pending.add(completionService.submit(new RegisterCompletionStatusCallable(sysInfo)));
        }
        // the submitted requests still run; the pool's threads end after them
        executor.shutdown();
        // Futures are read in submission order, not completion order, so each get blocks until
        // that register's send ends; a slow register delays the reading of later results but not
        // their sending.
        for (Future<SendEnvironmentRequestToList.RegisterCompletionStatus> task : pending) {
            try {
                SystemInformation sysInfo;
                sysInfo = task.get().getSystemInformation();
                if (!task.get().isSuccess()) {
                    _logger.error("Register " + sysInfo.getRegNum() + " at " + sysInfo.getHostName() + " failed.",
                            task.get().getException());
                    failedRegisters.add(sysInfo.getHostName());
                }
                completedRegisters.add(sysInfo.getHostName());
            } catch (InterruptedException | ExecutionException e) {
                // Interruption, or an Error escaping the callable, lands here; that register is
                // then left out of both sets, so it is neither listed as notified nor reported as
                // failed.
                _logger.catching(e);
            }
        }
        // The file is written only when notified_registers_file is configured; a marshalling
        // failure turns the whole run into an error even when every send worked.
        if (getNotifiedRegistersFile() != null) {
            // write the lists of completed and failed registers to a local file
            NotifiedRegisterData data = new NotifiedRegisterData();
            data.setNotifiedRegisterList(completedRegisters);
            data.setFailedRegisterList(failedRegisters);
            try {
                JaxbHelper.marshal(data, new File(getNotifiedRegistersFile()));
            } catch (JAXBException | IOException e) {
                _logger.catching(e);
                return ActionResult.error("Unable to write notified registers file!");
            }
        }
        // Example: if hosts a and b fail, the warning ends with the set's toString, such as
        // Failed: [a, b], in no fixed order.
        return (!failedRegisters.isEmpty()) ? ActionResult.warning("Not able to communicate with all registers. " +
                "Failed: " + failedRegisters) : ActionResult.success("Sent requests to all registers.");
    }

    private String getNotifiedRegistersFile() {
        return config().get(NOTIFIED_REGISTERS_FILE, null);
    }

    private int getConcurrentRegisters() {
        return config().integer(CONCURRENT_REGISTERS, 1);
    }

    private String[] getConfiguredRegisters() {
        return config().array(REGISTERS);
    }

    /**
     * Picks the targets: with no registers configured, every known register except the local one;
     * otherwise each listed number except the local one. The local register is added back only
     * when include_local is set. Example: local register 1 with registers 1 and 2 gives only
     * register 2, or both 1 and 2 when include_local is set.
     */
    private Iterable<SystemInformation> getRegisters() {
        Collection<SystemInformation> results = new HashSet<>();
        long localReg = _registrationDataManager.getLocalRegisterData().getRegNum();
        String[] registers = getConfiguredRegisters();
        if (registers == null || registers.length == 0) {
            // Get all registers except the local one
            results.addAll(_registrationDataManager.getAllData().values().stream().filter(sysInfo -> sysInfo
                    .getRegNum() != localReg).collect(Collectors
                    .toList()));
        } else {
            for (String regString : registers) {
                // A non-numeric entry makes Long.valueOf throw NumberFormatException, which ends
                // the atom before any request is submitted.
                long reg = Long.valueOf(regString);
                if (reg != localReg) {
                    results.add(_registrationDataManager.getDataForRegister(reg));
                }
            }
        }
        if (shouldIncludeSelf()) {
            results.add(_registrationDataManager.getLocalRegisterData());
        }
        return results;
    }

    private boolean shouldIncludeSelf() {
        return config().bool(INCLUDE_LOCAL);
    }

    /**
     * Immutable outcome of one send; the throwable is null on success and holds the caught
     * RuntimeException on failure.
     */
    private static final class RegisterCompletionStatus {

        private final SystemInformation _systemInformation;
        private final boolean _success;
        private final Throwable _throwable;

        RegisterCompletionStatus(SystemInformation argSystemInformation, boolean argSuccess, Throwable argThrowable) {
            _systemInformation = argSystemInformation;
            _success = argSuccess;
            _throwable = argThrowable;
        }

        public Throwable getException() {
            return _throwable;
        }

        SystemInformation getSystemInformation() {
            return _systemInformation;
        }

        boolean isSuccess() {
            return _success;
        }
    }

    /**
     * Non-static, so call can use the enclosing atom's inherited sendMessage with the register's
     * host name and environment port.
     */
    private class RegisterCompletionStatusCallable implements Callable<RegisterCompletionStatus> {
        private final SystemInformation _systemInformation;

        RegisterCompletionStatusCallable(SystemInformation argSystemInformation) {
            _systemInformation = argSystemInformation;
        }

        @Override
        public RegisterCompletionStatus call() {
            try {
                sendMessage(_systemInformation.getHostName(), _systemInformation.getEnvPort());
            } catch (RuntimeException ex) {
                return new RegisterCompletionStatus(_systemInformation, false, ex);
            }
            return new RegisterCompletionStatus(_systemInformation, true, null);
        }
    }

}

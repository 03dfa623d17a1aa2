/*
 * Checks how registration works between the lead and the second register: the register signs up
 * with the lead, the lead keeps it and sends back its list, and sysinfo's HTML shows the lead's
 * view. A register sent to the non-lead is refused in its log, and a register that never answers
 * is first marked inactive, then dropped within awaitTrue's 20 seconds.
 */
package oracle.retail.xenvironment;

import static oracle.retail.xenvironment.RunningXenvironment.read;
import static oracle.retail.xenvironment.RunningXenvironment.awaitTrue;
import static oracle.retail.xenvironment.RunningXenvironment.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RegistrationTest {

   @BeforeAll
   static void start() throws Exception {
      RunningXenvironment.startRegister();
   }

   private static String sysinfo() {
      return call("/sysinfo", "x", Map.of()).get("htmlResult");
   }

   @Test
   void registerRegistersWithLeadAndGetsTheList() throws Exception {
      awaitTrue(() -> read("res/data/registrationdata.xml").contains("<regNum>2</regNum>"),
            "the lead did not keep the register");
      awaitTrue(() -> read("reg2/res/data/registrationdata.xml").contains("<regNum>1</regNum>"),
            "the register did not get the list");
      assertTrue(sysinfo().contains("<register number=\"2\"><active>true</active>"));
      assertTrue(sysinfo().contains("<localRegisterNumber>1</localRegisterNumber>"));
   }

   @Test
   void nonLeadRefusesRegistration() throws Exception {
      // Sent to the non-lead's IPC port, which does not keep it and logs that register 9 may have
      // the wrong lead.
      call(RunningXenvironment.REGISTER_IPC_PORT, "/registration", "register", Map.of("data", RunningXenvironment.serialized(9)));
      awaitTrue(() -> read("reg2/log/xenvironment.log").contains("Register #9 may have the wrong lead configured"),
            "the non-lead did not refuse");
   }

   @Test
   void leadAgesSilentRegistersInactiveThenExpired() throws Exception {
      // Register 7 points at a port nothing listens on, so it never answers and ages from active
      // to inactive to removed.
      call("/registration", "register", Map.of("data", RunningXenvironment.serialized(7)));
      assertTrue(sysinfo().contains("<register number=\"7\"><active>true</active>"));
      awaitTrue(() -> sysinfo().contains("<register number=\"7\"><active>false</active>"), "not made inactive");
      awaitTrue(() -> !sysinfo().contains("<register number=\"7\">"), "not removed");
   }
}

/*
 * Checks how XenvironmentProperties reads one properties file. It resolves %{p:...} references to
 * other properties and %{e:...} environment variables. It applies the lead. and nonlead. prefixes
 * chosen by environment.role. It also returns typed values through XenvConfigKey, decodes encoded
 * passwords and builds per-atom parameter maps.
 */
package oracle.retail.xenvironment.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dtv.util.crypto.EncString;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigRulesTest {

   @TempDir
   File _dir;

   @Test
   void substitutesAndAppliesRolePrefixes() throws Exception {
      File props = new File(_dir, "x.properties");
      // Each line exercises one rule. The password is stored in the form encode produces, so get
      // must decode it to match.
      Files.writeString(props.toPath(), "environment.role=lead\n"
            + "dir.base=/srv/xenv\n"
            + "dir.out=%{p:dir.base}/a/../out\n"
            + "marker.name=plain\n"
            + "lead.marker.name=forlead\n"
            + "nonlead.other=no\n"
            + "atom.A.class=Noop\n"
            + "atom.AB.dirs=x\n"
            + "atom.A=bare\n"
            + "env.unknown=%{e:no.such.variable}x\n"
            + "xadmin.deployment.retry_interval=7\n"
            + "xcenter.servlet.password=" + XenvConfigKey.XCENTER_SERVLET_PASSWORD.encode("s3cret") + "\n");
      XenvironmentProperties p = new XenvironmentProperties();
      p.setPropertiesFiles(List.of(props.getPath()));
      p.init();

      // dir.out resolves dir.base and then normalizes a/.. away, giving /srv/xenv/out in the
      // platform's separator.
      assertEquals(new File("/srv/xenv/out").getPath(), p.get("dir.out"));
      // With role lead, lead.marker.name overrides marker.name, while nonlead.other is dropped, so
      // other is absent.
      assertEquals("forlead", p.get("marker.name"));
      assertEquals(null, p.get("other"));
      assertEquals(Integer.valueOf(7), p.get(XenvConfigKey.XADMIN_DEPLOYMENT_RETRY_INTERVAL));
      assertEquals(new EncString("s3cret".toCharArray()), p.get(XenvConfigKey.XCENTER_SERVLET_PASSWORD));
      // Only keys of the form atom.A.<name> enter A's map, so atom.AB.dirs and the bare atom.A are
      // left out. The given map's entries are added to it.
      assertEquals(Map.of("class", "Noop", "x", "atom-value"), p.createParameterMap(
            oracle.retail.xenvironment.action.ActionType.ATOM, "A", Map.of("x", "atom-value")));
      // An unset environment variable resolves to empty, leaving only the trailing x.
      assertEquals("x", p.get("env.unknown"));
   }
}

package oracle.retail.xenvironment.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dtv.util.config.ConfigException;
import dtv.util.crypto.EncString;
import dtv.util.tree.OrderAddedTree;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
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
      Files.writeString(props.toPath(), "environment.role=lead\n"
            + "dir.base=/srv/xenv\n"
            + "dir.out=%{p:dir.base}/a/../out\n"
            + "marker.name=plain\n"
            + "lead.marker.name=forlead\n"
            + "nonlead.other=no\n"
            + "xadmin.deployment.retry_interval=7\n"
            + "xcenter.servlet.password=" + XenvConfigKey.XCENTER_SERVLET_PASSWORD.encode("s3cret") + "\n");
      XenvironmentProperties p = new XenvironmentProperties();
      p.setPropertiesFiles(List.of(props.getPath()));
      p.init();

      assertEquals(new File("/srv/xenv/out").getPath(), p.get("dir.out"));
      assertEquals("forlead", p.get("marker.name"));
      assertEquals(null, p.get("other"));
      assertEquals(Integer.valueOf(7), p.get(XenvConfigKey.XADMIN_DEPLOYMENT_RETRY_INTERVAL));
      assertEquals(new EncString("s3cret".toCharArray()), p.get(XenvConfigKey.XCENTER_SERVLET_PASSWORD));
      assertEquals("atom-value", p.createParameterMap(oracle.retail.xenvironment.action.ActionType.ATOM, "A",
            Map.of("x", "atom-value")).get("x"));
   }

   @Test
   void configSetLookups() {
      ConfigSet c = new ConfigSet(Map.of("list", " a b,c ", "map", "/tmp/a,.*\\.txt;/tmp/b,x", "n", "", "flag", "TRUE"));
      assertArrayEquals(new String[] {"a", "b", "c"}, c.array("list"));
      assertArrayEquals(new String[0], c.array("missing"));
      assertEquals(Map.of("/tmp/a", ".*\\.txt", "/tmp/b", "x"), c.getMap("map"));
      assertEquals("dflt", c.get("n", "dflt"));
      assertEquals(5, c.integer("n", 5));
      assertEquals(true, c.bool("flag"));
      assertThrows(ConfigException.class, () -> c.integer("n"));
   }

   @Test
   void treeKeepsOrderAdded() {
      String root = new String("r");
      String b = new String("b");
      OrderAddedTree<String> tree = new OrderAddedTree<>(root);
      tree.addChildOf(root, b);
      tree.addChildOf(root, "a");
      tree.addChildOf(b, "c");
      assertEquals(Arrays.asList("b", "a"), tree.getChildren(root));
      assertEquals(List.of("c"), tree.getChildren(b));
      assertEquals(List.of(), tree.getChildren("a"));
   }
}

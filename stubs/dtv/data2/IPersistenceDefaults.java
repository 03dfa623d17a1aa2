/*
 * Stand-in for the Xstore framework's dtv.data2.IPersistenceDefaults (its maker's code, not served): the location
 * values new records are stamped with.
 */
package dtv.data2;

import dtv.util.CompositeObject;

import java.util.List;

public interface IPersistenceDefaults {
   String getCurrencyId();

   Long getOrganizationId();

   List<CompositeObject.TwoPiece<String, String>> getOrgHierarchyAncestry();

   Integer getRetailLocationId();

   String getUserId();

   Long getWorkstationId();

   boolean isTraining();
}

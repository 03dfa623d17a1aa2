/*
 * Supplies persistence defaults: organization, store and workstation come from the injected
 * XenvConfig, the currency from a system property, and the user and training flag are fixed.
 * Methods that read _xenvConfig need injection to have happened first, or they fail on a null
 * field.
 */
package oracle.retail.xenvironment.data;

import dtv.data2.IPersistenceDefaults;
import dtv.util.CompositeObject;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import oracle.retail.xenvironment.config.XenvConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XenvironmentPersistenceDefaults implements IPersistenceDefaults {

  private static final Logger logger_ = LogManager.getLogger(XenvironmentPersistenceDefaults.class);

  private static final String SYS_PROP_CURRENCY_ID = "dtv.xst.currencyid";
  private static final String DEFAULT_CURRENCY_ID = "USD";
  
  @Inject
  private XenvConfig _xenvConfig;

  private String _currencyId;

  XenvironmentPersistenceDefaults() {
    super();
  }

  /** {@inheritDoc} */
  @Override
  public String getCurrencyId() {
    // The first result is cached, so later changes to the dtv.xst.currencyid system property are
    // not seen.
    if (_currencyId != null) {
      return _currencyId;
    }

    // Falls back to USD when the property is unset.
    String prop = System.getProperty(SYS_PROP_CURRENCY_ID, DEFAULT_CURRENCY_ID);
    try {
      _currencyId = prop;
    } catch (Exception ex) {
      logger_.warn("Bad value: " + prop + " for property " + SYS_PROP_CURRENCY_ID, ex);
      _currencyId = DEFAULT_CURRENCY_ID;
    }

    return _currencyId;
  }

  /** {@inheritDoc} */
  @Override
  public Long getOrganizationId() {
    return _xenvConfig.getOrgId();
  }

  /** {@inheritDoc} */
  @Override
  public List<CompositeObject.TwoPiece<String, String>> getOrgHierarchyAncestry() {
    // A single wildcard pair, one entry in the list.
    return Arrays.asList(CompositeObject.make("*", "*"));
  }

  /** {@inheritDoc} */
  @Override
  public Integer getRetailLocationId() {
    return Integer.valueOf(_xenvConfig.getStoreNumber());
  }

  /** {@inheritDoc} */
  @Override
  public String getUserId() {
    // Always empty text, not null.
    return "";
  }

  /** {@inheritDoc} */
  @Override
  public Long getWorkstationId() {
    return _xenvConfig.getRegisterNumber();
  }

  /** {@inheritDoc} */
  @Override
  public boolean isTraining() {
    // Never reports training mode.
    return false;
  }

}

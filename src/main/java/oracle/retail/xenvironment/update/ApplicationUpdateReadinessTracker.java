package oracle.retail.xenvironment.update;

import javax.inject.Inject;

import oracle.retail.xenvironment.config.XenvConfig;

/**
 * This class tracks whether all the enabled applications on this server are ready for the update.
 */
public class ApplicationUpdateReadinessTracker {

  private boolean _desktopXstoreRetailReady;

  private boolean _mobileHandheldReady;

  private boolean _mobileTabletReady;

  @Inject
  private XenvConfig _xenvConfig;

  /**
   * Returns true when every enabled application is ready; disabled ones count as ready.
   * 
   * @return boolean
   */
  public boolean areWeReady() {
    // All three must hold. An application disabled in config counts as ready whatever its flag
    // says.
    return isDesktopXstoreRetailReady() && isMobileHandheldReady() && isMobileTabletReady();
  }

  /**
   * Resets ALL Readying to false
   */
  public void reset() {
    // After a reset, only disabled applications count as ready until their setters are called
    // again.
    _desktopXstoreRetailReady = false;
    _mobileHandheldReady = false;
    _mobileTabletReady = false;
  }

  /**
   * setDesktopXstoreReady
   * 
   * @param argDesktopXstoreRetailReady
   */
  public void setDesktopXstoreReady(boolean argDesktopXstoreRetailReady) {
    _desktopXstoreRetailReady = argDesktopXstoreRetailReady;
  }

  /**
   * setMobileHandheldReady
   * 
   * @param argMobileHandheldReady
   */
  public void setMobileHandheldReady(boolean argMobileHandheldReady) {
    _mobileHandheldReady = argMobileHandheldReady;
  }

  /**
   * setMobileTabletReady
   * 
   * @param argMobileTabletReady
   */
  public void setMobileTabletReady(boolean argMobileTabletReady) {
    _mobileTabletReady = argMobileTabletReady;
  }

  private boolean isDesktopXstoreRetailReady() {
    // Config is read on every call, so enabling or disabling an application changes the result
    // without a reset.
    return _xenvConfig.isXstoreDisabled()
        || (!_xenvConfig.isXstoreDisabled() && _desktopXstoreRetailReady);
  }

  private boolean isMobileHandheldReady() {
    return _xenvConfig.isXstoreMobileDisabled()
        || (!_xenvConfig.isXstoreMobileDisabled() && _mobileHandheldReady);
  }

  private boolean isMobileTabletReady() {
    return _xenvConfig.isXstoreMobileTabletDisabled()
        || (!_xenvConfig.isXstoreMobileTabletDisabled() && _mobileTabletReady);
  }

}

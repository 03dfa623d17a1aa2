/*
 * Builds the three version entries from the base version and the configured ts version. It hands
 * them, with a target file, to the superclass.
 */
package oracle.retail.xenvironment.atoms;

import java.io.File;
import java.util.Properties;

import javax.inject.Inject;

import oracle.retail.xenvironment.Version;
import oracle.retail.xenvironment.config.XenvConfig;

/**
 * Creates a version.properties with entries for
 * 
 * environment.version, environment.tsversion and environment.longversion
 * 
 */
public class CreateVersionProperties
	extends AbstractWriteProperties
{
	@Inject
	private XenvConfig _xenvConfig;

	@Override
	protected Properties buildProperties() {
		Properties props = new Properties();
		String version = Version.getBaseVersion();
		String tsVersion = _xenvConfig.getTsVersion();
		props.setProperty("environment.version", version);
		props.setProperty("environment.tsversion", tsVersion);
		// With base version "A" and ts version "B", the long version is "envA - tsB".
		props.setProperty("environment.longversion", "env" + version + " - ts" + tsVersion);
		return props;
	}

	@Override
	protected File getFile() {
		// This relative path resolves against the process working directory.
		return new File("version.properties");
	}

	@Override
	protected void validateConfigs() {
	}
}

/*
 * Writes the encoding marker, then one "wrapper.app.parameter.N=value" line per wrapper parameter,
 * into the configured file. The parameters are the client code, access algorithm, role and
 * encrypted keystore password. They are numbered in that order, starting at the configured first
 * number.
 */
package oracle.retail.xenvironment.atoms;

import dtv.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.config.XenvConfig;

/**
 * Writes a file that contains the wrapper application parameters.
 * 
 */
public class CreateWrapperParamConfig
	extends Atom
{
	/**
	 * Configuration key for the file to write to.
	 */
	private static final String FILE = "file";

	/**
	 * Configuration key for the first property number to use
	 */
	private static final String FIRST_PROP = "firstprop";

	@Inject
	private XenvConfig _xenvConfig;

	protected Properties buildProperties() {
		Properties wrapperProperties = new Properties();
		// With firstprop 5, the four parameters get numbers 5, 6, 7 and 8.
		int parameterNumber = getFirstPropertyNumber();
		for (String paramToWrite : getParams()) {
			_logger.debug("wrapper.app.parameter." + parameterNumber + '=' + paramToWrite);
			// Properties rejects null values, so any getter that returns null fails here with an
			// exception.
			wrapperProperties.setProperty("wrapper.app.parameter." + parameterNumber, paramToWrite);
			parameterNumber++;
		}
		return wrapperProperties;
	}

	/**
	 * The order here fixes each parameter's number relative to firstprop.
	 */
	protected Iterable<String> getParams() {
		Collection<String> ret = new ArrayList<String>();
		ret.add(XenvConfig.getClientCode());
		ret.add(_xenvConfig.getAccessAlgorithm());
		ret.add(_xenvConfig.getRole());
		ret.add(_xenvConfig.getEncryptedKeystorePassword());
		return ret;
	}

	@Override
	protected final ActionResult runAtomImpl()
		throws IOException
	{
		File file = getFile();
		Properties props = buildProperties();
		try (Writer writer = FileUtils.getFileWriter(file, false)) {
			writer.append("#encoding=UTF-8\n");
			// Properties is a Hashtable, so lines come out in hash order, not number order. Keys
			// and values are written raw, without the escaping that Properties.store would apply.
			for (Map.Entry<Object, Object> entry : props.entrySet()) {
				writer.append(entry.getKey().toString()).append('=');
				writer.append(entry.getValue().toString()).append('\n');
			}
			writer.append('\n');
		}
		return ActionResult.success("Wrote " + file.getAbsolutePath());
	}

	@Override
	protected void validateConfigs() {
		assertSet(FILE);
		assertSet(FIRST_PROP);
	}

	private File getFile() {
		return new File(config().get(FILE));
	}

	private int getFirstPropertyNumber() {
		return config().integer(FIRST_PROP);
	}
}

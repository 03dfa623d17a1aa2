/*
 * Writes a two-line Java-options file for the wrapper. The lines are numbered firstprop and
 * firstprop+1 and carry the customer code and the access algorithm as -D system properties.
 * Missing parent directories are created before the file is opened.
 */
package oracle.retail.xenvironment.atoms;

import dtv.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import javax.inject.Inject;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.config.XenvConfig;

/**
 * Writes the Xstore environment wrapper config file.
 * 
 */
public class CreateXstoreEnvWrapperConf
	extends Atom
{
	/**
	 * Configuration key for the file to write to.
	 */
	private static final String FILE_NAME = "xstore_env_wrapper_conf";

	/**
	 * Configuration key for the first property number to use
	 */
	private static final String FIRST_PROP = "firstprop";

	@Inject
	private XenvConfig _xenvConfig;

	protected File getFile() {
		return new File(config().get(FILE_NAME));
	}

	@Override
	protected ActionResult runAtomImpl()
		throws IOException
	{
		File file = getFile();
		File parent = file.getParentFile();
		// A bare file name has no parent, so nothing is created in that case. A mkdirs failure is
		// ignored here and only shows up when the writer opens.
		if (parent != null) {
			parent.mkdirs();
		}
		try (Writer writer = FileUtils.getFileWriter(file)) {
			writer.append("#encoding=UTF-8\n");
			writer.append("wrapper.java.additional.");
			// With firstprop 10, this writes
			// "wrapper.java.additional.10=-Ddtv.env.access.customercode=…" and then ".11" for the
			// algorithm line.
			writer.append(String.valueOf(getFirstProp()));
			writer.append('=');
			writer.append("-Ddtv.env.access.customercode=");
			writer.append(XenvConfig.getClientCode());
			writer.append('\n');
			writer.append("wrapper.java.additional.");
			writer.append(String.valueOf(getFirstProp() + 1));
			writer.append('=');
			writer.append("-Ddtv.env.access.algorithm=");
			writer.append(_xenvConfig.getAccessAlgorithm());
			writer.append('\n');
		}
		return ActionResult.success("Wrote wrapper config.");
	}

	@Override
	protected void validateConfigs() {
		assertSet(FIRST_PROP);
		assertSet(FILE_NAME);
	}

	private int getFirstProp() {
		return config().integer(FIRST_PROP);
	}
}

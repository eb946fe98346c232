package MidaZo;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

/**
 * Start of the back end: loads the settings and starts the PoolctrlRequest thread, which starts
 * the gearman worker.
 */
public class MidaZoMain {

	private static final Logger logger = Logger.getLogger("MidaZo");

	private static PropertiesConfiguration application_ini;

	public static Logger getLogger() {
		return logger;
	}

	public static PropertiesConfiguration getApplication_ini() {
		return application_ini;
	}

	/**
	 * Takes the path of the settings as its first argument, else application.ini in the working
	 * folder.
	 */
	public static void main(String[] args) throws ConfigurationException {
		application_ini = new PropertiesConfiguration();
		// Lists such as gearman.worker.ps.blacklist are returned whole; BootWorker splits them.
		application_ini.setDelimiterParsingDisabled(true);
		application_ini.load(args.length > 0 ? args[0] : "application.ini");

		new PoolctrlRequest().start();
	}

}

import java.util.logging.Logger;

/**
 * The probe's one logger, on java.util.logging. error takes a String.format pattern and its
 * arguments.
 */
public class ProbeLogger {

	private static final ProbeLogger instance = new ProbeLogger();

	private final Logger logger = Logger.getLogger("probe");

	public static ProbeLogger getLogger() {
		return instance;
	}

	public void info(String message) {
		logger.info(message);
	}

	public void error(String format, Object... args) {
		logger.severe(String.format(format, args));
	}
}

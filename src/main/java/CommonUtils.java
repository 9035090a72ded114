/*
 * Static helpers: getStackTrace returns a throwable's printed trace as text for the collectors'
 * error logs, and getTime formats the current instant in the given zone.
 */
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CommonUtils {

	public static String getStackTrace(Throwable throwable) {
		StringWriter text = new StringWriter();
		throwable.printStackTrace(new PrintWriter(text));
		return text.toString();
	}

	/**
	 * The current time in the given zone, e.g. "2026-12-17 11:36:11".
	 */
	public static String getTime(TimeZone zone) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(zone);
		return format.format(new Date());
	}
}

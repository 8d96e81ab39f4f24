/*
 * Logs a code at warning level with the class name of the given context, or of the last prepared
 * screen when none is given. A new Throwable is attached so the log shows the caller's stack.
 */
package cc.rocket.kylin.access;

import android.content.Context;
import android.util.Log;

/**
 * Records handled errors (code 153: a reply or stored value that could not be parsed or
 * decrypted) in the log. Never throws; the context may be null.
 */
public class ErrorReporter {

	// The screen in front, named in reports that come without a context.
	public static Context currentContext;

	public static void report(Context context, int code) {
		Context where = context != null ? context : currentContext;
		Log.w("ErrorReporter", "error " + code + (where != null ? " in " + where.getClass().getSimpleName() : ""),
				new Throwable());
	}
}

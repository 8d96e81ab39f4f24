/*
 * Holds the last reported state in static fields and fans each report out to the registered
 * listeners; log lines are passed on without being kept. updateState and addStateListener share
 * the class lock, so a listener added while a report is running waits and then receives that new
 * state.
 */
package cc.rocket.kylin.core;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The VPN state and log hub. The service and the engine report here; listeners are called on the
 * reporting thread, and a new state listener first gets the current state.
 */
public class VpnStatus
{
	public enum ConnectionLevel
	{
		LEVEL_CONNECTED, LEVEL_VPNPAUSED, LEVEL_CONNECTING_SERVER_REPLIED, LEVEL_CONNECTING_NO_SERVER_REPLY_YET, LEVEL_NONETWORK, LEVEL_NOTCONNECTED, LEVEL_AUTH_FAILED, UNKNOWN_LEVEL
	}

	public interface StateListener
	{
		void updateState(String state, String logmessage, int localizedResId, ConnectionLevel level);
	}

	public interface LogListener
	{
		void newLog(LogItem logItem);
	}

	/** One log line. */
	public static class LogItem
	{
		private final String message;

		public LogItem(String message)
		{
			this.message = message;
		}

		public String getString(Context context)
		{
			// The context is unused; the text comes back as given.
			return message;
		}
	}

	/**
	 * Copy-on-write lists let the remove methods and logInfo run without the lock while a loop is
	 * iterating.
	 */
	private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<StateListener>();
	private static final List<LogListener> logListeners = new CopyOnWriteArrayList<LogListener>();
	private static String lastState = "NOPROCESS";
	private static String lastMessage = "";
	private static int lastResId = 0;
	private static ConnectionLevel lastLevel = ConnectionLevel.LEVEL_NOTCONNECTED;

	public VpnStatus()
	{
	}

	/**
	 * The context is not used; the answer is the same as isVPNActive.
	 */
	public boolean isConnected(Context context)
	{
		return isVPNActive();
	}

	public static boolean isVPNActive()
	{
		// True only at LEVEL_CONNECTED; paused and connecting levels count as inactive.
		return lastLevel == ConnectionLevel.LEVEL_CONNECTED;
	}

	public static ConnectionLevel getConnectionLevel()
	{
		return lastLevel;
	}

	public static synchronized void updateState(String state, String logmessage, int localizedResId, ConnectionLevel level)
	{
		lastState = state;
		lastMessage = logmessage;
		lastResId = localizedResId;
		lastLevel = level;
		// Listeners run inside the class lock on the reporting thread, so a slow listener delays
		// every other report.
		for (StateListener listener : stateListeners)
		{
			listener.updateState(state, logmessage, localizedResId, level);
		}
	}

	/** Forgets the last state without telling the listeners (after the UI has shown a stop). */
	static synchronized void clearState()
	{
		lastState = "NOPROCESS";
		lastMessage = "";
		lastResId = 0;
		lastLevel = ConnectionLevel.LEVEL_NOTCONNECTED;
	}

	public static void logInfo(String message)
	{
		LogItem item = new LogItem(message);
		for (LogListener listener : logListeners)
		{
			listener.newLog(item);
		}
	}

	public static synchronized void addStateListener(StateListener listener)
	{
		// A listener that is already registered is not added again and gets no replayed state.
		if (!stateListeners.contains(listener))
		{
			stateListeners.add(listener);
			listener.updateState(lastState, lastMessage, lastResId, lastLevel);
		}
	}

	public static void removeStateListener(StateListener listener)
	{
		stateListeners.remove(listener);
	}

	public static void addLogListener(LogListener listener)
	{
		if (!logListeners.contains(listener))
		{
			logListeners.add(listener);
		}
	}

	public static void removeLogListener(LogListener listener)
	{
		logListeners.remove(listener);
	}
}

package com.netease.log;

/**
 * Log util.
 */
public final class Logger {

	/**
	 * Static and unset until assigned; while null, every logging call below is silently dropped.
	 */
	public static LogDelegate delegate;

	/**
	 * Debug log.
	 * 
	 * @param tag log tag.
	 * @param message log message.
	 */
	public static void debug(String tag, String message) {
		// Null check guards against logging before a delegate is installed.
		if (delegate != null) {
			delegate.debug(tag, message);
		}
	}

	/**
	 * Info log, forwarded to {@link LogDelegate#warn(String, String)}.
	 * 
	 * @param tag log tag.
	 * @param message log message. 
	 */
	public static void info(String tag, String message) {
		// Info messages reach the delegate's warn method, not its info method, so delegates see
		// them at warning level.
		if (delegate != null) {
			delegate.warn(tag, message);
		}
	}

	/**
	 * Error log.
	 * 
	 * @param tag log tag.
	 * @param message log message.
	 * @param e exception.
	 */
	public static void error(String tag, String message, Throwable e) {
		if (delegate != null) {
			delegate.error(tag, message, e);
		}
	}

	/**
	 * Warning log, forwarded to {@link LogDelegate#verbose(String, String)}.
	 * 
	 * @param tag log tag.
	 * @param message log message.
	 */
	public static void warn(String tag, String message) {
		// Warnings reach the delegate's verbose method, so delegates see them at verbose level.
		if (delegate != null) {
			delegate.verbose(tag, message);
		}
	}

	/**
	 * Define log delegate.
	 */
	public interface LogDelegate {

		/**
		 * Verbose log.
		 */
		void verbose(String tag, String message);

		/**
		 * Debug log.
		 */
		void debug(String tag, String message);

		/**
		 * Info log.
		 */
		void info(String tag, String message);

		/**
		 * Warning log.
		 */
		void warn(String tag, String message);

		/**
		 * Error log.
		 */
		void error(String tag, String message, Throwable e);

		/**
		 * Fatal error log.
		 */
		void fatal(String tag, String message, Throwable e);

	}

}

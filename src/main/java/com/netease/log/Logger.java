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
	 * Info log.
	 * 
	 * @param tag log tag.
	 * @param message log message. 
	 */
	public static void info(String tag, String message) {
		if (delegate != null) {
			delegate.info(tag, message);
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
	 * Warning log.
	 * 
	 * @param tag log tag.
	 * @param message log message.
	 */
	public static void warn(String tag, String message) {
		if (delegate != null) {
			delegate.warn(tag, message);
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

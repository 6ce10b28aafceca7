/*
 * Configures log4j to write to a file on external storage and to logcat, and offers static d/i/w/e
 * helpers that log through a log4j logger named by the tag. The two appender flags are read only
 * when configureLog4J runs, so they must be set before that call. Calls made before configuration
 * go through log4j's default setup.
 */
package com.valbetia.smp.debug;

import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Logging {

	/**
	 * Both flags are read only inside configureLog4J; changing them afterwards does not add or
	 * remove an appender.
	 */
	private static Boolean writeToFile = true;
	private static Boolean writeToLogcat = true;

	private Logging() {
	}

	public static Boolean getWriteToFile() {
		return writeToFile;
	}

	public static void setWriteToFile(Boolean value) {
		writeToFile = value;
	}

	public static Boolean getWriteToLogcat() {
		return writeToLogcat;
	}

	public static void setWriteToLogcat(Boolean value) {
		writeToLogcat = value;
	}

	public static void configureLog4J() {
		final LogConfigurator logConfigurator = new LogConfigurator();

		// The log file sits at Offline/logs/offline_log.txt under the external storage root.
		logConfigurator.setFileName(Environment.getExternalStorageDirectory()
				+ File.separator + "Offline" + File.separator + "logs"
				+ File.separator + "offline_log.txt");
		logConfigurator.setRootLevel(Level.DEBUG);
		// Loggers under org.apache only record errors, while the rest log from DEBUG up.
		logConfigurator.setLevel("org.apache", Level.ERROR);
		// Each line holds the date, the level padded to five characters, the last two parts of the
		// logger name, the calling line number and the message.
		logConfigurator
				.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
		// Files are capped at 1 MiB; with a backup size of 0 no rolled-over copies are kept.
		logConfigurator.setMaxFileSize(1024 * 1024 * 1);
		logConfigurator.setMaxBackupSize(0);
		logConfigurator.setImmediateFlush(true);
		logConfigurator.setUseFileAppender(writeToFile);
		logConfigurator.setUseLogCatAppender(writeToLogcat);

		logConfigurator.configure();

		final Logger log = Logger.getLogger(Logging.class);
		log.info("Offline Created");
	}

	/**
	 * The tag becomes the log4j logger name, so the levels set in configureLog4J apply by that
	 * name, e.g. a tag starting with org.apache only logs errors.
	 */
	public static void d(String tag, String msg) {
		Logger logger = Logger.getLogger(tag);
		logger.debug(msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		Logger logger = Logger.getLogger(tag);
		logger.debug(msg, tr);
	}

	public static void i(String tag, String msg) {
		Logger logger = Logger.getLogger(tag);
		logger.info(msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		Logger logger = Logger.getLogger(tag);
		logger.info(msg, tr);
	}

	public static void w(String tag, String msg) {
		Logger logger = Logger.getLogger(tag);
		logger.warn(msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		Logger logger = Logger.getLogger(tag);
		logger.warn(msg, tr);
	}

	public static void e(String tag, String msg) {
		Logger logger = Logger.getLogger(tag);
		logger.error(msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Logger logger = Logger.getLogger(tag);
		logger.error(msg, tr);
	}
}

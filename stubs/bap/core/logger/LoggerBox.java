/*
 * Stand-in for the maker's platform class bap.core.logger.LoggerBox (not part of this
 * repository): the named application loggers, written through slf4j.
 */
package bap.core.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志箱：异常日志、业务日志、调试日志
 */
public class LoggerBox {

	/**
	 * 异常日志
	 */
	public static final Recorder EXCEPTION_LOGGER = new Recorder("bap.exception", true);

	/**
	 * 业务日志（操作记录）
	 */
	public static final Recorder BUSINESS_LOGGER = new Recorder("bap.business", false);

	/**
	 * 调试日志
	 */
	public static final Recorder DEBUG_LOGGER = new Recorder("bap.debug", false);

	public static class Recorder {

		private final Logger logger;

		private final boolean error;

		Recorder(String name, boolean error) {
			this.logger = LoggerFactory.getLogger(name);
			this.error = error;
		}

		public void record(String message) {
			if (error) {
				logger.error(message);
			} else {
				logger.info(message);
			}
		}

		/**
		 * @param type 类别（如"登录"、"新增"）
		 * @param message 内容
		 */
		public void record(String type, String message) {
			if (error) {
				logger.error("[{}] {}", type, message);
			} else {
				logger.info("[{}] {}", type, message);
			}
		}

		public void record(String message, Throwable throwable) {
			logger.error(message, throwable);
		}

		public void info(String message) {
			if (error) {
				logger.error(message);
			} else if (logger.isDebugEnabled()) {
				logger.debug(message);
			} else {
				logger.info(message);
			}
		}
	}
}

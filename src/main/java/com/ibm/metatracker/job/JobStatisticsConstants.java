package com.ibm.metatracker.job;

/**
 * Key names for the fields of data generation job log records. Whatever writes these records and
 * whatever reads them must use the same strings. Changing a value here means log records written
 * with the old key will no longer be found under the new one.
 */
public class JobStatisticsConstants {

	  /**
	   * Key for the number of documents written log field.
	   */
	  public final static String NUM_DOCS_WRITTEN_LOG_FIELD = "docs_written";

	  /**
	   * Key for the total number of documents in the query log field.
	   */
	  public final static String TOTAL_NUM_DOCS_LOG_FIELD = "total_docs";

	  /**
	   * Key for the status for the data generation job log field.
	   */
	  public final static String STATUS_LOG_FIELD = "current_status";

	  /**
	   * Key for the percentage for the data generation job log field.
	   */
	  public final static String DOCS_PERCENTAGE_WRITTEN_LOG_FIELD = "percentage_written";

	  /**
	   * Key for the target document generation count for a data generation job
	   * log field.
	   */
	  public final static String DOCS_TARGET_DOC_COUNT_LOG_FIELD = "target_doc_count";

	  /**
	   * Key for the remaining number of documents field in the data generation job
	   * log.
	   */
	  public final static String DOCS_REMAINING_DOC_COUNT_FIELD = "remaming_doc_count";

	  /**
	   * Key for the error text field in the log.
	   */
	  public final static String ERROR_TEXT_LOG_FIELD = "error_message";

	  /**
	   * Key for the free text message field in the log.
	   */
	  public final static String FREE_TEST_MESSAGE_LOG_FIELD = "free_text_message";

	  /**
	   * Key for the unit log field.
	   */
	  public static final String UNIT_LOG_FIELD = "unit";

	  /**
	   * Default message for an unknown status (eg., bad JSON).
	   */
	  public static final String DEFAULT_MESSAGE = "None";

}

package com.lanvebex.evp.messaging.utils;

import com.lanvebex.eventpublishing.messaging.common.EVPMessageResource;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration, validation and staging helpers for event publishing.
 */
public class MessagePublishUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(MessagePublishUtil.class);

	private static final String EVENT_CONFIG_TABLE = "EventConfigTable";
	private static final String PUBLISH_INFO_TABLE = "PublishInfoTable";
	private static final String INDEX_INFO_TABLE = "IndexInfoTable";

	/**
	 * @return a context of the global user
	 */
	public Context getGlobalUser() {
		return new Context();
	}

	/**
	 * @param context
	 * @param page
	 * @return the page's content as properties
	 */
	public Properties loadPropertiesFromPage(Context context, String page) throws EVPMqlException, IOException {
		Properties props = new Properties();
		props.load(new StringReader(MqlUtil.mqlCommand(context, "print page $1 select content dump", new String[] { page })));
		return props;
	}

	/**
	 * Checks an app event payload against the event configuration.
	 * 
	 * @param context         the global user's when null
	 * @param payload
	 * @param indexedPayload  false for an app payload
	 */
	public boolean validatePayload(Context context, JsonObject payload, boolean indexedPayload) throws EVPMqlException {
		// The payload must hold both a metadata and a data object: getJsonObject gives null for a
		// missing key, and the calls below then throw NullPointerException.
		JsonObject jMetadata = payload.getJsonObject("metadata");
		JsonObject jData = payload.getJsonObject("data");
		// The event time goes on as JSON text: the number 100 gives "100", but the string "soon"
		// gives "\"soon\"" with its quotes. A missing eventTime passes null.
		JsonValue eventTime = jData.get("eventTime");
		return new EVPMessageResource().checkIfEnabledAndValid(context == null ? getGlobalUser() : context,
				EVENT_CONFIG_TABLE, jData.getString("eventClass", null), jData.getString("eventType", null),
				eventTime == null ? null : eventTime.toString(), jMetadata.getString("serviceId", null),
				jMetadata.getString("geoId", null));
	}

	/**
	 * @return true when the event is later than the last indexing date of its index source, or none is recorded
	 */
	public boolean checkTimestamp(Context context, String indexSource, String eventTime) throws EVPMqlException {
		String rows = queryIndexInfo(context, indexSource);
		if (UIUtil.isNullOrEmpty(rows)) {
			return true;
		}
		// Only the first row counts. Each row reads id,IndexingDate, so "ab12,200" gives 200.
		// updateIndexTable keeps one row per source.
		String indexingDate = rows.split("\n")[0].split(",")[1];
		// The comparison is strict, so an event at exactly the indexing date (200 against 200)
		// gives false. A time that is not a whole number throws NumberFormatException.
		return Long.parseLong(eventTime.trim()) > Long.parseLong(indexingDate.trim());
	}

	public JsonObject removeIndexSource(JsonObject payload) {
		// Builds a new object with a metadata copy lacking indexSource. JsonObject is immutable,
		// so the payload passed in is left unchanged.
		return Json.createObjectBuilder(payload)
				.add("metadata", Json.createObjectBuilder(payload.getJsonObject("metadata")).remove("indexSource")).build();
	}

	/**
	 * Stages the payload in PublishInfoTable until it can be published.
	 */
	public void performStaging(Context context, JsonObject payload, String eventTime, String indexSource)
			throws EVPMqlException {
		// Base64 leaves only letters, digits, +, / and =, so the stored column value holds none of
		// the payload's spaces, quotes, tabs or newlines.
		String encodedPayload = Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
		MqlUtil.mqlCommand(context, "add flattablerow $1 column[EventTime] $2 column[EventPayload] $3 column[IndexSource] $4",
				new String[] { PUBLISH_INFO_TABLE, eventTime, encodedPayload, indexSource });
	}

	/**
	 * The set holds PublishInfoTable row ids. An empty set runs no command, and the first failing
	 * delete stops the loop with the rest still staged.
	 */
	public void deletePublishedUUIDS(Context context, HashSet<String> publishedUUIDs) throws EVPMqlException {
		for (String uuid : publishedUUIDs) {
			MqlUtil.mqlCommand(context, "delete flattablerow $1 $2", new String[] { PUBLISH_INFO_TABLE, uuid });
		}
	}

	/**
	 * Records the indexing date of the index source, one row a source.
	 */
	public void updateIndexTable(Context context, String indexingDate, String indexSource, String tenant) {
		try {
			// All existing rows of the source are deleted before the new one is added. A failure
			// between the two leaves no date, and checkTimestamp then answers true.
			String rows = queryIndexInfo(context, indexSource);
			for (String row : rows.split("\n")) {
				// Splitting an empty result gives one empty string, which this check skips.
				if (UIUtil.isNotNullAndNotEmpty(row)) {
					MqlUtil.mqlCommand(context, "delete flattablerow $1 $2", new String[] { INDEX_INFO_TABLE, row.split(",")[0] });
				}
			}
			MqlUtil.mqlCommand(context, "add flattablerow $1 column[IndexSource] $2 column[IndexingDate] $3 column[Tenant] $4",
					new String[] { INDEX_INFO_TABLE, indexSource, indexingDate, tenant });
		} catch (EVPMqlException e) {
			// The error is only logged, without its stack trace; the caller is not told.
			LOGGER.error("Could not record the indexing date of " + indexSource + ". Error : " + e.getMessage());
		}
	}

	private String queryIndexInfo(Context context, String indexSource) throws EVPMqlException {
		// The source sits between single quotes in the where clause, so a quote inside it would
		// end the literal early.
		if (indexSource.indexOf('\'') >= 0) {
			return ""; // kept out of the where clause; no indexing date is recorded for such a source
		}
		return MqlUtil.mqlCommand(context, "query flattablerow $1 where $2 select $3 dump",
				new String[] { INDEX_INFO_TABLE, "column[IndexSource] == '" + indexSource + "'", "column[IndexingDate]" });
	}
}

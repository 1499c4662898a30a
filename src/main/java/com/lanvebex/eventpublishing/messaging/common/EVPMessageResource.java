/*
 * Routes event payloads either straight to the message destination or into the PublishInfoTable
 * staging table under an index source, and releases staged rows when an indexer reports
 * completion. sendAppEvents validates an app payload and, by the result of checkTimestamp,
 * publishes it now or stages it. sendIndexerEvents records each reported indexing timestamp and
 * publishes staged rows of that source older than it. It also retries rows staged with an empty
 * index source. Staged rows are read back as a UUID and a Base64 payload separated by "||". Only
 * UUIDs whose sends succeeded are handed to deletePublishedUUIDS.
 */
package com.lanvebex.eventpublishing.messaging.common;

import com.lanvebex.evp.messaging.utils.EVPMqlException;
import com.lanvebex.evp.messaging.utils.MessagePublishUtil;
import com.lanvebex.evp.messaging.utils.MqlUtil;
import com.lanvebex.evp.messaging.utils.UIUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives app and indexer event payloads and publishes them, staging them where needed.
 */
public class EVPMessageResource {

	private final static Logger LOGGER = LoggerFactory.getLogger(EVPMessageResource.class);
	public static String lastIndexedTimestamp = "";

	/**
	 * Any exception, such as malformed JSON or a missing metadata, data or eventTime entry, is
	 * only logged, so callers get no signal of failure.
	 */
	public static void sendAppEvents(String appPayload) {

		String sIndexSource = null;
		try {
			JsonReader jReader = Json.createReader(new StringReader(appPayload));
			JsonObject jAppPayloadObj = jReader.readObject();
			jReader.close();

			MessagePublishUtil publishUtil = new MessagePublishUtil();
			EVPMessageResource publisher = new EVPMessageResource();
			// A payload that fails validation is dropped apart from the log line, and nothing is
			// staged.
			boolean validPayload = publishUtil.validatePayload(null, jAppPayloadObj, false);
			LOGGER.info("sendAppEvents : call to validatePayload returned - " + validPayload );

			if (validPayload) {
				JsonObject jMetadata = jAppPayloadObj.getJsonObject("metadata");

				if (jMetadata.containsKey("indexSource")) {
					sIndexSource = jMetadata.getString("indexSource");
				}
				JsonObject jData = jAppPayloadObj.getJsonObject("data");
				String sEventTime = jData.get("eventTime").toString();
				matrix.db.Context globalContext = publishUtil.getGlobalUser();

				// if index source is found, proceed with staging and send
				if (UIUtil.isNotNullAndNotEmpty(sIndexSource)) {
					// When checkTimestamp returns false, the payload is published at once,
					// unchanged. When it returns true, the index source is stripped and the
					// payload is staged under that source with its event time, until an indexer
					// message releases it.
					boolean toDirectlyPublish = publishUtil.checkTimestamp(globalContext, sIndexSource, sEventTime);
					// if no staging required, don't stage. Publish directly
					if (!toDirectlyPublish) {
						System.out.println(
								"This event payload is older than last indexed timestamp. Since it was missed, it will be published directly to destination...");
						publisher.publishWithoutStaging(appPayload);
					} else {
						// staging required since there is a indexing which is yet to happen
						JsonObject jNewAppPayloadObj = publishUtil.removeIndexSource(jAppPayloadObj);
						System.out.println("This event payload is newer than last indexed timestamp. Staging it...");
						publishUtil.performStaging(globalContext, jNewAppPayloadObj, sEventTime, sIndexSource);
					}

				} else {
					System.out.println("Index source missing. Proceeding without staging.");
					publisher.publishWithoutStaging(appPayload);
				}

			}

		} catch (Exception e) {
			LOGGER.error("There was an error while receiving messages. Message : " + e.getMessage());
		}
	}

	/**
	 * 
	 * @param indexedAppPayload
	 */
	public static void sendIndexerEvents(String indexedAppPayload) {
		try {

			System.out.println("Indexer message receieved: " + indexedAppPayload);
			EVPMessageResource obj = new EVPMessageResource();
			// The payload must carry an "indexCompleted" array. Exceptions from parsing or
			// publishing are only printed.
			obj.publishMessages(indexedAppPayload, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checking if enabled and valid
	 * 
	 * @param context
	 * @param tableName
	 * @param eventClass
	 * @param eventType
	 * @param eventTime
	 * @param serviceId
	 * @param geoId
	 * @throws EVPMqlException
	 */
	public boolean checkIfEnabledAndValid(Context context, String tableName, String eventClass, String eventType,
			String eventTime, String serviceId, String geoId) throws EVPMqlException {
		long startTime = System.currentTimeMillis();
		System.out.println("Checking for message metadata in event payload.");

		// Checks run in order and the first failure returns false. They require serviceId and
		// geoId present, eventClass free of single quotes, and eventType enabled for the class in
		// the given table. eventTime must be present, numeric and not in the future.
		if (UIUtil.isNullOrEmpty(serviceId) || UIUtil.isNullOrEmpty(geoId)) {
			LOGGER.error(
					"Invalid request : Mandatory key(s) are missing from \"metadata\": serviceId / geoId. Please send the correct request.");
			System.out.println(
					"Querying of configuration for event enablement and payload validation was completed in : "
							+ (System.currentTimeMillis() - startTime) + " ms ");
			return false;

		}

		System.out.println("Checking if event type : " + eventType + " is enabled for the event class : " + eventClass
				+ " as per configuration");
		// The class is placed inside single quotes in the query filter, so a quote within it is
		// rejected before the query is built.
		if (eventClass != null && eventClass.indexOf('\'') >= 0) {
			LOGGER.error("Invalid request : Event class contains an invalid character. Please send the correct request.");
			return false;
		}
		StringBuffer filter = new StringBuffer(60);
		filter.append("column[ClassType]" + " == ");
		filter.append("'" + eventClass + "'");
		String enabledEvents = "";

		try {
			// A failed query is only logged. enabledEvents then stays empty, and the next check
			// rejects the event.
			enabledEvents = MqlUtil.mqlCommand(context, "query flattablerow $1 where $2 select $3 dump",
					new String[] { tableName, filter.toString(), "column[EnabledEvent]" });
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error("Exception while fetching enabled events info from DB. Error: " + e.getMessage());
		}

		// EnabledEvent values are split on commas and newlines and matched exactly. With
		// "Create,Modify\nDelete", "Modify" passes but "modify" does not.
		if (UIUtil.isNullOrEmpty(enabledEvents) || !Arrays.asList(enabledEvents.split("[,\n]")).contains(eventType)) {
			LOGGER.error(
					"Invalid request : Event type is currently disabled for the Event Class sent in the request payload. Please send the correct request.");
			System.out.println(
					"Querying of configuration for event enablement and payload validation was completed in : "
							+ (System.currentTimeMillis() - startTime) + " ms ");
			return false;

		}

		if (UIUtil.isNullOrEmpty(eventTime)) {
			LOGGER.error(
					"Invalid request : Mandatory key(s) are missing from \"payload\": eventTime. Please send the correct request.");
			System.out.println(
					"Querying of configuration for event enablement and payload validation was completed in : "
							+ (System.currentTimeMillis() - startTime) + " ms ");
			return false;

		}

		long eventTimeFormatted = 0L;

		try {
			eventTimeFormatted = Long.parseLong(eventTime.trim());

			// eventTime is compared with the current time in seconds, allowing up to 60 seconds
			// ahead. At a clock of 1,000,000 s, an eventTime of 1,000,060 passes and 1,000,061 is
			// rejected.
			if (eventTimeFormatted > (System.currentTimeMillis() / 1000 + 60L)) {
				LOGGER.error(
						"Cannot process an event message with a future timestamp, so ignoring the event message.");
				System.out.println(
						"Querying of configuration for event enablement and payload validation was completed in : "
								+ (System.currentTimeMillis() - startTime) + " ms ");
				return false;

			}
		} catch (NumberFormatException e) {

			LOGGER.error(
					"Cannot process an event message with an incorrect eventTime format (accepted : long type). So, ignoring the event message.");

			return false;
		}

		System.out.println("Querying of configuration for event enablement and payload validation was completed in : "
				+ (System.currentTimeMillis() - startTime) + " ms ");
		return true;
	}

	/**
	 * Non-staged way to publish messages. Could directly be used to publish missed
	 * messages also.
	 * 
	 * @param appPayload
	 */
	private void publishWithoutStaging(String appPayload) {

		System.out.println("Publishing event without staging it.");

		try {
			// A failed send inside publishMessages stages the payload rather than throwing. This
			// catch therefore sees only errors outside that step, such as the initial parse or the
			// staging call itself.
			publishMessages(appPayload, false);
		} catch (Exception e) {
			LOGGER.error("Exception occurred while publishing non-staged messages. Message : " + e.getMessage());
		}

	}

	/**
	 * 
	 * @param payload
	 * @param indexedPayload
	 * @throws Exception
	 */
	private void publishMessages(String payload, boolean indexedPayload) throws Exception {
		System.out.println("consumer for CloudView indexer and producer for publishing message-------------------");
		MessagePublisher publisher = new MessagePublisher();
		String objIdentifier = "";
		String sObjIdentifier = "";
		String sEventTime = "";
		boolean status = false;

		Long iStartTime = System.currentTimeMillis();

		JsonReader jReader = Json.createReader(new StringReader(payload));
		JsonObject jClassInfo = jReader.readObject();
		JsonArray jPublishInfo;
		MessagePublishUtil publishUtil = new MessagePublishUtil();
		matrix.db.Context globalContext = publishUtil.getGlobalUser();
		// Indexer mode handles the entries of "indexCompleted" one by one. The other branch sends
		// a single app payload directly.
		if (indexedPayload) {

			System.out.println("Fetching indexed messages from DB...");

			jPublishInfo = jClassInfo.getJsonArray("indexCompleted");
			for (int i = 0; i < jPublishInfo.size(); i++) {

				// For each completed indexing entry, staged rows of that source older than its
				// IndexingDate are published first. Only the UUIDs of successful sends are passed
				// to deletePublishedUUIDS.
				HashSet<String> publishedUUIDs = getUUIDsForMessaging(globalContext, (JsonObject) jPublishInfo.get(i));
				publishUtil.deletePublishedUUIDS(globalContext, publishedUUIDs);

				StringBuffer filter = new StringBuffer(200);
				filter.append("column[IndexSource]" + " == ");
				// Rows staged with an empty index source, such as payloads whose direct send
				// failed in the other branch, are retried in event-time order for every indexer
				// entry.
				filter.append("''");
				String rows = "";

				try {
					rows = MqlUtil.mqlCommand(globalContext, "query flattablerow $1 where $2 orderby $3 select $4 dump $5",
							new String[] { "PublishInfoTable", filter.toString(), "column[EventTime]", "column[EventPayload]", "||" });
				} catch (EVPMqlException e) {
					e.printStackTrace();
					LOGGER.error(
							"Error while fetching rows from the staging table. Could not send message. Message : " + e.getMessage() );
				}

				if (UIUtil.isNotNullAndNotEmpty(rows)) {
					System.out.println("Some rows found with NO INDEX condition. Publishing and deleting...");

					String[] rowArray = rows.split("\n");
 
					String decodedPayload = "";
					String sRowUUID = "";
					ArrayList<HashMap<String, String>> payloadList = new ArrayList<>();
					for (String row : rowArray) {

						HashMap<String, String> row_map = new HashMap<String, String>();
						// The limit of -1 keeps trailing empty fields. The first field is the row
						// UUID and the second the Base64 text of the JSON payload.
						String[] rowInfo = row.split("\\|\\|", -1);
						sRowUUID = rowInfo[0];
						String encodedPayload = rowInfo[1];
						Base64.Decoder decoder = Base64.getDecoder();
						decodedPayload = new String(decoder.decode(encodedPayload));
						JsonReader reader = Json.createReader(new StringReader(decodedPayload));
						JsonObject jAppPayloadObj = reader.readObject();

						row_map.put("rowuuid", sRowUUID);
						row_map.put("EventPayload", decodedPayload);
						JsonObject jData = jAppPayloadObj.getJsonObject("data");
						row_map.put("eventClass", jData.getString("eventClass"));
						row_map.put("eventType", jData.getString("eventType"));
						sObjIdentifier = "";

						// A missing subject, a missing identifier or an empty identifier becomes
						// "empty". publishToDestination only logs this value.
						JsonObject jSub = jData.containsKey("subject") ? jData.getJsonObject("subject") : null;
						if (jSub != null) {
							sObjIdentifier = jSub.containsKey("identifier") ? jSub.getString("identifier") : "empty";
						}
						if (UIUtil.isNullOrEmpty(sObjIdentifier)) {
							sObjIdentifier = "empty";
						}

						row_map.put("decodedIdentifier", sObjIdentifier);
						reader.close();
						payloadList.add(row_map);
					}
					HashSet<String> mqResponse = publishToDestination(payloadList);
					publishUtil.deletePublishedUUIDS(globalContext, mqResponse);
				}

				// iStartTime is set once before the loop, so each printed figure is cumulative
				// over the entries handled so far.
				Long iEndTime = System.currentTimeMillis();

				Long iTimeElapsed = iEndTime - iStartTime;
				System.out.println("Publish messages' took = " + iTimeElapsed + " ms");
			}
		} else {
			JsonObject jNewAppPayloadObj = null;
			String eventType = "", eventClass = "";
			HashMap<String, String> jInfo = new HashMap<>();
			try {
				jReader = Json.createReader(new StringReader(payload));
				JsonObject jAppPayloadObj = jReader.readObject();
				jReader.close();
				JsonObject jData = jAppPayloadObj.getJsonObject("data");

				JsonObject jSubjectModel = jData.containsKey("subject") ? jData.getJsonObject("subject") : null;

				if (jSubjectModel != null) {
					objIdentifier = jSubjectModel.containsKey("identifier") ? jSubjectModel.getString("identifier")
							: "empty";
				}

				if (UIUtil.isNullOrEmpty(objIdentifier)) {
					objIdentifier = "empty";
				}
				System.out.println("Object identifier : " + objIdentifier);

				sEventTime = jData.get("eventTime").toString();
				eventClass = jData.getString("eventClass");
				eventType = jData.getString("eventType");

				jInfo.put("eventClass", eventClass);
				jInfo.put("eventType", eventType);
				// The index source is stripped before sending, and this same stripped object is
				// what gets staged if the send fails.
				jNewAppPayloadObj = publishUtil.removeIndexSource(jAppPayloadObj);

				status = publisher.sendMessage(jNewAppPayloadObj.toString(), jInfo);

			} catch (Exception e) {
				LOGGER.error("Could not send messages to Destination. Error : " + e.getMessage() );
				System.out.println("Exception occurred while publishing messages, so staging the message >> ");

			}

			// A false status, or an exception after the stripped object was built, stages the
			// payload with an empty index source for the indexer branch to retry. A failure before
			// that object exists stages nothing.
			if (status) {
				System.out.println("Message sent. Object : " + objIdentifier );
			} else if (jNewAppPayloadObj != null) {
				publishUtil.performStaging(globalContext, jNewAppPayloadObj, sEventTime, "");
			}

		}

	}

	/**
	 * 
	 * @param context
	 * @param indexedJsonObject
	 */
	public HashSet<String> getUUIDsForMessaging(matrix.db.Context context, JsonObject indexedJsonObject) {
		long iStartTime = System.currentTimeMillis();
		HashSet<String> publishedUuidSet = new HashSet<String>();

		String sIndexingTimestamp = indexedJsonObject.getString("IndexingDate");
		String sIndexSource = indexedJsonObject.getString("IndexSource");

		// The entry is valid only when IndexingDate is present and, read as seconds, not after
		// now, and IndexSource is present without a single quote, since the filter below quotes
		// it. A non-numeric IndexingDate throws NumberFormatException out of this method.
		boolean isValidIndexPayload = !(UIUtil.isNullOrEmpty(sIndexingTimestamp) ||
				Long.parseLong(sIndexingTimestamp) > (System.currentTimeMillis() / 1000) || 
				UIUtil.isNullOrEmpty(sIndexSource) || sIndexSource.indexOf('\'') >= 0);
		System.out.println("Is Payload from Cloud View Indexer valid? : " + isValidIndexPayload );

		if (isValidIndexPayload) {

			MessagePublishUtil utils = new MessagePublishUtil();
			// Index-table updates from concurrent calls in this JVM are serialized. The query and
			// publishing below run outside the lock.
			synchronized (EVPMessageResource.class) {
				utils.updateIndexTable(context, sIndexingTimestamp, sIndexSource.trim(), "OnPremise");
			}

			StringBuffer filter = new StringBuffer(200);
			// For IndexingDate 500 and source S1, the filter reads column[EventTime] < 500 &&
			// column[IndexSource] == 'S1'. It selects rows staged before that indexing.
			filter.append("column[EventTime]" + " < ");
			filter.append(Long.parseLong(sIndexingTimestamp));
			filter.append(" && ");
			filter.append(" " + "column[IndexSource]" + " == ");
			filter.append("'" + sIndexSource + "'");
			publishedUuidSet = publishSelectedRows(context, filter.toString(), publishedUuidSet);
			long iEndTime = System.currentTimeMillis();
			long iTimeElapsed = iEndTime - iStartTime;
			System.out.println("API 'getUUIDs' took = " + iTimeElapsed + " ms");

		} else {
			System.out.println("Invalid indexing timestamp/index source sent by CLoud View Indexer. Timestamp : "
					+ sIndexingTimestamp + "  Index source : " + sIndexSource);
		}

		return publishedUuidSet;

	}

	/**
	 * @param context
	 * @param sCondition
	 * @param publishedUuidSet
	 */
	private HashSet<String> publishSelectedRows(matrix.db.Context context, String sCondition,
			HashSet<String> publishedUuidSet) {

		// If the query fails, rows stays null and the passed-in set is returned unchanged, as it
		// is when no rows match.
		String rows = null;
		try {

			long iStartTime = System.currentTimeMillis();
			System.out.println("Starting to fetch records which have been indexed.");
			try {
				rows = MqlUtil.mqlCommand(context, "query flattablerow $1 where $2 orderby $3 select $4 dump $5",
						new String[] { "PublishInfoTable", sCondition, "column[EventTime]", "column[EventPayload]", "||" });
			} catch (EVPMqlException e) {
				LOGGER.error(
						"An error occurred while query staging table. Error message : " + e.getMessage());
			}
			long iFetchFromDBEndTime = System.currentTimeMillis();

			
			System.out.println("Total time to fetch records from DB: " + (iFetchFromDBEndTime - iStartTime) + " ms ");

			if (UIUtil.isNotNullAndNotEmpty(rows)) {
				long iPublicTopicReqReceiveTime = System.currentTimeMillis();
				System.out.println("Some rows found with indexing conditions; publishing and deleting starts at : "
						+ new Date() + ", startTime : " + iPublicTopicReqReceiveTime);

				String[] rowArray = rows.split("\n");
				String sRowUUID = "";
				ArrayList<HashMap<String, String>> payloadList = new ArrayList<>();
				System.out.println("Number of messages to be published to public topic are: " + rowArray.length);
				for (String row : rowArray) {
					HashMap<String, String> row_map = new HashMap<String, String>();
					String[] rowInfo = row.split("\\|\\|", -1);
					sRowUUID = rowInfo[0];
					String encodedPayload = rowInfo[1];
					Base64.Decoder decoder = Base64.getDecoder();
					String decodedPayload = new String(decoder.decode(encodedPayload));

					row_map.put("rowuuid", sRowUUID);
					row_map.put("EventPayload", decodedPayload);

					// Values are cut out of the raw payload text rather than parsed as JSON
					int key_index = decodedPayload.indexOf("\"eventClass\"") + 13;
					int value_index = valueEnd(decodedPayload, key_index);
					String classInfo = decodedPayload.substring(key_index, value_index);
					classInfo = classInfo.replace("\"", "").replace("}", "").trim();
					System.out.println("Event class is : " + classInfo);
					row_map.put("eventClass", classInfo);

					// The quoted key "eventType" is 11 characters, so adding 12 skips it and its
					// colon.
					key_index = decodedPayload.indexOf("\"eventType\"") + 12;
					value_index = valueEnd(decodedPayload, key_index);
					String typeInfo = decodedPayload.substring(key_index, value_index);
					typeInfo = typeInfo.replace("\"", "").replace("}", "").trim();
					System.out.println("Event Type is : " + typeInfo);
					row_map.put("eventType", typeInfo);

					String sObjIdentifier = "";
					// Unlike class and type, identifier is optional, and its first occurrence
					// anywhere in the text is taken. Adding 13 skips the 12-character quoted key
					// and its colon.
					key_index = decodedPayload.indexOf("\"identifier\"");
					if (key_index >= 0) {
						key_index = key_index + 13;
						value_index = valueEnd(decodedPayload, key_index);
						sObjIdentifier = decodedPayload.substring(key_index, value_index);
						sObjIdentifier = sObjIdentifier.replace("\"", "").replace("}", "").trim();
					} else {
						sObjIdentifier = "empty";
					}

					System.out.println("Object Identifier is : " + sObjIdentifier);
					row_map.put("decodedIdentifier", sObjIdentifier);
					payloadList.add(row_map);
				}
				// The returned set holds only UUIDs of rows sent successfully. Rows that failed
				// are left out of it.
				publishedUuidSet = publishToDestination(payloadList);

				long iProduceMessageComplete = System.currentTimeMillis();
				System.out.println("Publish messages in the order of time took  : "
						+ (iProduceMessageComplete - iPublicTopicReqReceiveTime) + " ms.");
			}
		} catch (Exception e) {
			LOGGER.error("Exception occured. Message : " + e.getMessage());

		}

		return publishedUuidSet;
	}

	/**
	 * @return where the raw value that starts at from ends: at the next comma, or the brace closing its object
	 */
	private static int valueEnd(String payload, int from) {
		int comma = payload.indexOf(",", from);
		int brace = payload.indexOf("}", from);
		// The nearer of the next comma and the next closing brace ends the value. In
		// "eventType":"Create"} with nothing after it, the brace is chosen.
		return comma >= 0 && comma < brace ? comma : brace;
	}

	/**
	 * @param payloadList
	 * @return UUIDs of the rows whose messages were sent
	 */
	public HashSet<String> publishToDestination(ArrayList<HashMap<String, String>> payloadList) {

		// Each map must hold eventClass, eventType, EventPayload, rowuuid and decodedIdentifier. A
		// missing key throws inside the loop.
		HashSet<String> publishedUuidSet = new HashSet<String>();
		MessagePublisher publisher = new MessagePublisher();
		if (payloadList != null) {
			long iStartTime = System.currentTimeMillis();
			System.out.println("Publishing messages to Public Topic. No. of messages : " + payloadList.size());
			try {

				// A false send skips that row and continues. An exception stops the loop, but
				// UUIDs already added are still returned.
				for (HashMap<String, String> payload : payloadList) {

					System.out.println("jInfo.........." + payload.toString());
					HashMap<String, String> propertyMap = new HashMap<String, String>();
					propertyMap.put("eventClass", payload.get("eventClass").toString());
					propertyMap.put("eventType", payload.get("eventType").toString());
					String decodedPayload = payload.get("EventPayload").toString();

					String sRowUUID = payload.get("rowuuid").toString();
					String decodedIdentifier = payload.get("decodedIdentifier").toString();
					System.out.println("decodedPayload......" + decodedPayload + "....sRowUUID......" + sRowUUID
							+ "....decodedIdentifier...." + decodedIdentifier);

					// Only the class and type become message properties. The row UUID and
					// identifier are used just for logging and the returned set.
					boolean status = publisher.sendMessage(decodedPayload, propertyMap);
					if (status) {
						System.out.println("Message sent for uuid : " + sRowUUID + ", Object : " + decodedIdentifier );

						publishedUuidSet.add(sRowUUID);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.error("Exception occured while getting connection. Message : " + e.getMessage());

			}

			long iEndTime = System.currentTimeMillis();
			long iTimeElapsed = iEndTime - iStartTime;
			System.out.println("API to publish messages to PUBLIC topics took : " + iTimeElapsed + " ms ");
		}
		return publishedUuidSet;
	}

}

/*
 * Stores modification requests as Couchbase Lite documents and applies them to entry documents as
 * they are saved: a create request writes a new entry document, an update request merges its
 * content into the target document, and a delete request purges the target. Before storing, save
 * stamps each request with a processedRequests ordering value. That value comes from a counter
 * kept in preferences, which is seeded from server time by syncTimeFromServer, from the local
 * clock when auto-time is off, or from the largest document timestamp. resolveProcessedRequest and
 * syncTimeFromServer lock on the class so that seeding and incrementing do not interleave.
 */
package app.lanrinex;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.internal.RevisionInternal;
import com.talrovik.ag.storage.api.entity.requests.CommandExecutionRequest;
import com.talrovik.ag.storage.api.entity.requests.CreateEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.DeleteEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.ModificationRequest;
import com.talrovik.ag.storage.api.entity.requests.ReportGeneratorRequest;
import com.talrovik.ag.storage.api.entity.requests.UpdateEntryRequest;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage.StorageManager;

import app.auth.DeviceSerial;
import app.log.AppLogger;
import app.util2.DateUtils2;
import app.util2.DeviceInfo;
import app.util2.PreferenceUtils;
import app.util2.SyncConstants;
import app.views.DatabaseManager;
import launcher.LauncherUrls;
import storage.ModificationRequestStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Each method opens the database for appId through databaseProvider on every call rather than
 * keeping a handle, so requests and entry documents share that one database.
 */
public class CouchbaseRequestDao implements ModificationRequestStore {

	DatabaseManager databaseProvider;
	String appId;
	private static final String logTag = "CouchbaseRequestDao";
	
	public CouchbaseRequestDao(final String appId, final DatabaseManager databaseProvider) {
		this.databaseProvider = databaseProvider;
		this.appId = appId;
	}

	/**
	 * @return the logtag
	 */
	static String getLogTag() {
		return logTag;
	}
	
	/**
	 * Sets processedRequests on the request before it is stored. A positive value from
	 * resolveProcessedRequest is used as is, and the update-specific lookup below runs only when
	 * the resolved value is not positive.
	 */
	private void applyProcessedRequest(ModificationRequest request)
	{

		// Each call advances the shared counter. For example, a stored 1000 becomes 1001 and is
		// returned.
		long processedRequestValue = resolveProcessedRequest();
	
		//processedRequestValue was resolved from preferences, local time or local database
		if (processedRequestValue > 0)
			request.setProcessedRequests(processedRequestValue);


		// for UpdataRequest has special Algorithm when Resolve ProcessedRequest
		else if(request instanceof UpdateEntryRequest)
		{

			UpdateEntryRequest updateRequest=(UpdateEntryRequest)request;
			String documentId=updateRequest.getDocId();

			//if request doesn't have previuos requests, we take from document processedRequests
			if(updateRequest.getPreviousRequests()==null || updateRequest.getPreviousRequests().size()<=0)
			{
				//get document
				Database couchDb = databaseProvider.openDatabase(appId);
				// Null revision id with withBody true loads the current revision of the target
				// entry, including its properties, or null if it is absent.
				RevisionInternal updateRequestDocument = couchDb.getDocument(documentId, null, true);
				if(updateRequestDocument != null && updateRequestDocument.getProperties() != null) {
					Map<String, Object> processedRequestsList = (Map<String, Object>) updateRequestDocument.getProperties()
							.get("$processedRequests");
					if (processedRequestsList != null) {
						// The per-device counter is keyed by the device serial. A JSON number
						// comes back as Double or Long, and any other type fails the cast. The
						// resulting exception reaches the catch in save, so
						// nothing gets saved.
						Object processedRequestForUserObject = processedRequestsList.get(DeviceSerial.getSerial());
						if (processedRequestForUserObject != null) {
							// Example: the stored per-device value 41.0 becomes 41, and the
							// request gets 42.
							long processedRequestForUser =
									(processedRequestForUserObject instanceof Double) ? ((Double) processedRequestForUserObject)
											.longValue() : ((Long)processedRequestForUserObject).longValue();

							request.setProcessedRequests(processedRequestForUser + 1L);
						}
					}
				}
			}
			//otherwise we take the max processedRequests of the previous requests
			else
				request.setProcessedRequests(maxPreviousProcessedRequest(request) + 1L);

			// A value still zero here means no per-device counter was found. With no previous
			// requests the current clock time is used. Otherwise the code takes the largest
			// previous value that lies ahead of the clock and adds one, or uses the clock if none
			// does. Example: with the clock at 1000 and previous values 900 and 1500, the result
			// is 1501.
			if(request.getProcessedRequests()==0 && request instanceof UpdateEntryRequest )
			{
				//if previous requests exist, this request gets the max previous processedRequests+1
				//for each PreviousRequest we get his ProcessedRequest,when the value is more than current date
				//if after this all processedRequest is 0, we write date
				if(updateRequest.getPreviousRequests()==null || updateRequest.getPreviousRequests().size()<=0)
				{
					request.setProcessedRequests(new Date().getTime());
					return;
				}
				long currentDateTime = new Date().getTime();
				long maxValue=0;
				for (ModificationRequest previousRequest : updateRequest.getPreviousRequests())
				{
					if(previousRequest.getProcessedRequests()>currentDateTime && previousRequest.getProcessedRequests()>maxValue)
						maxValue=previousRequest.getProcessedRequests();
				}
				if(maxValue==0)
					request.setProcessedRequests(currentDateTime);
				else request.setProcessedRequests(maxValue+1);
			}
		}
	}

	/**
	 * Returns the largest processedRequests among the previous requests, or 0 for an empty list.
	 * The request must be an UpdateEntryRequest with a non-null list, or the cast or loop throws.
	 */
	private long maxPreviousProcessedRequest(ModificationRequest request)
	{
		List<ModificationRequest> previuosRequests = ((UpdateEntryRequest)request).getPreviousRequests();
		long maxValue=0;
		for (ModificationRequest previousRequest : previuosRequests)
		{

			if(previousRequest.getProcessedRequests()>maxValue)
				maxValue=previousRequest.getProcessedRequests();
		}
		return maxValue;

	}

	/*
	 Algorithm for resolve ProcessedRequest
	 */
	private long resolveProcessedRequest()
	{
		// Same lock as syncTimeFromServer, so a server seed cannot land between reading and
		// advancing the preference counter.
		synchronized (CouchbaseRequestDao.class) {
		// A nonzero result means the counter was already seeded and has just been advanced. Zero
		// means it is unseeded and one of the two branches below seeds it.
		long processedRequestValue = takeStoredProcessedRequest();
		//if aotu time is off,resolve processedRequestVvalue from current date
			if(processedRequestValue==0)
			{
				boolean autoTimeCheckEnabled = DeviceInfo.isAutoTimeEnabled();
				if(!autoTimeCheckEnabled) {
					long currentDateTime = new Date().getTime();
					// Seeding from the clock plus one. For example, clock 5000 stores and returns
					// 5001, and later calls take the stored path and increment from there.
					currentDateTime += 1;
					processedRequestValue = currentDateTime;
					PreferenceUtils.putLong("processedRequestValue",processedRequestValue);
					AppLogger.log(AppLogger.LogGroup.INFO, logTag,"processedRequestValue from local time: "+processedRequestValue);
				}
				//resolve processedRequstValue from local database
				else{
					// With auto-time on, the seed is the largest document "timestamp" plus one. An
					// empty database, or one without timestamps, gives 1.
					processedRequestValue = maxDocumentTimestamp(databaseProvider.openDatabase(appId));
					processedRequestValue += 1;
					PreferenceUtils.putLong("processedRequestValue",processedRequestValue);
					AppLogger.log(AppLogger.LogGroup.INFO, logTag,"processedRequestValue from local database: "+processedRequestValue);
				}
			}
				return processedRequestValue;
		}
	}

	/**
	 * Reads, increments, writes back and rereads the preference. For example, 41 is stored as 42
	 * and 42 is returned. Zero is left untouched. The method takes no lock itself and relies on
	 * its caller.
	 */
	private static long takeStoredProcessedRequest()
	{
		long processedRequestValue = 0;
		if(PreferenceUtils.getLong("processedRequestValue", 0L)!=0) {
			PreferenceUtils.putLong("processedRequestValue", PreferenceUtils.getLong("processedRequestValue", 0L) + 1);
			processedRequestValue = PreferenceUtils.getLong("processedRequestValue", 0L);
		}
		return processedRequestValue;
	}
	/**
	 * Scans all non-deleted documents and skips those without a "timestamp" property. If a value
	 * fails to parse, the exception ends the scan, and the largest value found so far is returned.
	 */
	private static long maxDocumentTimestamp(final Database database)
	{
		long maxDocTimestamp=0;
		try {
			Query query = database.createAllDocumentsQuery();
			query.setAllDocsMode(Query.AllDocsMode.ALL_DOCS);
			query.setIncludeDeleted(false);
			Iterator<QueryRow> iterator = query.run();
			while (iterator.hasNext()) {
				QueryRow row = iterator.next();
				Document doc = row.getDocument();

				if (doc == null) continue;
				Map<String, Object> props = doc.getProperties();
				if (props == null) continue;


				Object timestampObject = props.get("timestamp");
				if (timestampObject == null) continue;
				// The value goes through toString, so it must print as a plain integer. A number
				// stored as a double, such as "12.0", fails here.
				long docTimestamp = Long.parseLong(timestampObject.toString());


				if (docTimestamp > maxDocTimestamp)
					maxDocTimestamp = docTimestamp;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return  maxDocTimestamp;
	}
	/**
	 * Fire-and-forget: returns at once while a background thread seeds the counter from server
	 * time if it is still unseeded. Network and parse errors are only printed.
	 */
	public static void syncTimeFromServer() {

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpsURLConnection urlConnection = null;
				try {

					Long processedRequestValue = PreferenceUtils.getLong("processedRequestValue", 0L);
					// Once any source has seeded the counter, the server is not contacted.
					if (processedRequestValue !=0)
						return;
					StringBuilder response = new StringBuilder();

					// The whole response body, with its lines joined and no separators, must be a
					// plain decimal integer for the parse below.
					URL url = new URL(LauncherUrls.getSsoUrl("api/general/now"));
					urlConnection = (HttpsURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					String line = "";

					// looping through all the lines
					while ((line = reader.readLine()) != null)
						response.append(line);
					reader.close();
					try {
						long timeFromApiNow = Long.parseLong(response.toString());
						synchronized (CouchbaseRequestDao.class) {
							// Checked again under the lock because a save may have seeded the
							// counter while the request was in flight. In that case the server
							// value is discarded.
							if (PreferenceUtils.getLong("processedRequestValue", 0L) == 0L) {
								PreferenceUtils.putLong("processedRequestValue", timeFromApiNow);
								AppLogger.log(AppLogger.LogGroup.INFO, getLogTag(), "processedRequestValue from api/general/now: " + timeFromApiNow);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}


				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (urlConnection != null) {
						// Disconnects whether the request succeeded or threw.
						urlConnection.disconnect();
					}
				}

			}
		});
		t.start();


	}


	@Override
	public ModificationRequest getRequestById(String id) {
		Database couchDb = databaseProvider.openDatabase(appId);
		Document modificationRequestDocument = couchDb.getDocument(id);
		return ObrolioLauncherApplication.objectMapper.convertValue(modificationRequestDocument.getProperties(), ModificationRequest.class);
	}

	@Override
	public List getPreviousRequests(String originalDocId) {

		List modificationRequests = new ArrayList<>();
				StorageManager.getInstance().getViews().ensureView(appId, SyncConstants.couchDbTable
						+ "/modificationRequestsByOriginalDocId");
		Query viewQuery = databaseProvider.openDatabase(appId).getView(SyncConstants.couchDbTable
				+ "/modificationRequestsByOriginalDocId").createQuery();
		// Map-only skips any reduce step, so each emitted row comes back individually.
		viewQuery.setMapOnly(true);
		viewQuery.setKeys(ViewQueryExecutor.keyList(originalDocId));

		QueryEnumerator result = null;

		try {
			result = viewQuery.run();
			if(result.getCount() != 0) {
				for (Iterator<QueryRow> it = result; it.hasNext();) {

					QueryRow row = it.next();
					Document requestDoc = databaseProvider.openDatabase(appId).getDocument(row.getValue().toString());
					//fetched document is not valid, skip it
					if (requestDoc == null)
						continue;
					ModificationRequest  requestHi = ObrolioLauncherApplication.objectMapper.convertValue(requestDoc.getProperties(), ModificationRequest.class);

					if(requestHi==null)continue;

					if(requestHi instanceof UpdateEntryRequest)
					((UpdateEntryRequest) requestHi).setPreviousRequests(null);
					modificationRequests.add(requestHi);
				}
			}
		} catch(CouchbaseLiteException e) {
			e.printStackTrace();
		}
		return modificationRequests;
	}

	
	@Override
	public void save(ModificationRequest request) {
		try {
			applyProcessedRequest(request);
			// Tagging happens before conversion, so both the request document and the entry built
			// from its content carry $appId.
			if(request instanceof CreateEntryRequest) {
				((CreateEntryRequest) request).getContent().put("$appId", appId);
			}
			else if(request instanceof UpdateEntryRequest) {
				((UpdateEntryRequest) request).getContent().put("$appId", appId);
			}
			// A new document with a generated id; nothing is stored until putProperties below.
			Document document = databaseProvider.openDatabase(appId).createDocument();
			Map<String, Object> documentProperties = new JsonMapper().convertValue(request, Map.class);


			AppLogger.log(AppLogger.LogGroup.INFO, logTag,"request type: " +request.getSubType());
			AppLogger.log(AppLogger.LogGroup.INFO, logTag,"request Id: " +document.getId());
			if(request instanceof UpdateEntryRequest) {
				UpdateEntryRequest updateEntryRequest = (UpdateEntryRequest) request;
				AppLogger.log(AppLogger.LogGroup.INFO, logTag, "request docId: " + updateEntryRequest.getDocId());
				AppLogger.log(AppLogger.LogGroup.INFO, logTag,"request content: " +updateEntryRequest.getContent().toString());

				if(updateEntryRequest.getPreviousRequests()!=null && updateEntryRequest.getPreviousRequests().size()>0)
				{
					AppLogger.log(AppLogger.LogGroup.INFO, logTag, "*******");
					for (ModificationRequest previousRequest : updateEntryRequest.getPreviousRequests())
					{
						AppLogger.log(AppLogger.LogGroup.INFO, logTag, "previous request ID: " + previousRequest.getId()+
								" previous request processedRequests: "+previousRequest.getProcessedRequests()+" , ("+ DateUtils2.formatDate(previousRequest.getProcessedRequests(),"dd.MM.yyyy hh:mm:ss:SS",null,null)+")");
					}
					AppLogger.log(AppLogger.LogGroup.INFO, logTag, "*******");
				}

			}
			if(request instanceof CreateEntryRequest) {
				CreateEntryRequest createEntryRequest = (CreateEntryRequest) request;
				AppLogger.log(AppLogger.LogGroup.INFO, logTag,"request content: " + createEntryRequest.getContent().toString());
			}
			AppLogger.log(AppLogger.LogGroup.INFO, logTag,"request processedRequests: " +request.getProcessedRequests()+" , ("+ DateUtils2.formatDate(request.getProcessedRequests(),"dd.MM.yyyy hh:mm:ss:SS",null,null)+")");
			AppLogger.log(AppLogger.LogGroup.INFO, logTag, "-----------------------------------------------");

			// A create request records the id of the entry it produces, "e" plus the request id.
			// For example, request "abc" yields entry "eabc".
			if(request instanceof CreateEntryRequest)
			documentProperties.put("docId","e"+document.getId());

			document.putProperties(documentProperties);

			request.setId(document.getId());
			// The revision is what attachments are saved against afterwards.
			request.setRevision(document.getCurrentRevisionId());

			AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "REQUEST: " + document.getProperties().toString());


			//Post-request

			if (request instanceof CreateEntryRequest) {

				final String newDocumentId = "e" + document.getId();
				// A copy, so adding _id leaves the request's own content map unchanged.
				Map<String, Object> newDocumentContent = new HashMap<String, Object>(((CreateEntryRequest) request).getContent());

				newDocumentContent.put("_id", newDocumentId);

				Database db = databaseProvider.openDatabase(appId);
				Document newDocument = db.getDocument(newDocumentId);
				List<String> revisions = new ArrayList<String>();
				revisions.add("1-0");
				// Stores the content as an existing revision with the given history, not as a new
				// local edit. "1-0" is a first revision that a later local edit can build on.
				newDocument.putExistingRevision(newDocumentContent, null, revisions, null);

				AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "Document created by CreateEntryRequest: " + newDocumentId + " - " + newDocument.getProperties());

			} else if (request instanceof UpdateEntryRequest) {
				//(New document should be updated.)
				final String updateDocId = ((UpdateEntryRequest) request).getDocId();
				Map<String, Object> updateDocContentStatic = new HashMap<String, Object>(((UpdateEntryRequest) request).getContent());
				updateDocContentStatic.put("_id", updateDocId);


				//merge the stored properties with the update content

				Database db = databaseProvider.openDatabase(appId);
				// If the target document does not exist, the calls below throw and the catch
				// passes it on. The request document itself is already saved at that point.
				RevisionInternal updateRequestDocument = db.getDocument(updateDocId, null, true);
				Map<String, Object> sourceDocProperties = updateRequestDocument.getProperties();
				// If the target is itself a stored create request, its nested content map is the
				// base of the merge.
				if(sourceDocProperties.get("requestType")!=null && sourceDocProperties.get("requestType").equals("createEntry"))
					sourceDocProperties = (Map<String, Object>)updateRequestDocument.getProperties().get("content");


				Map<String, Object> mergedResult = new HashMap<>();

				// Stored properties are copied first and the update content second, so the update
				// wins on shared keys. For example, stored {a:1, b:2} plus update {b:3} gives
				// {a:1, b:3, _id}.
				for (String key : sourceDocProperties.keySet()) {
					if (sourceDocProperties.containsKey(key)) {
						mergedResult.put(key, sourceDocProperties.get(key));
					}
				}
				for (String key : updateDocContentStatic.keySet()) {
					if (updateDocContentStatic.containsKey(key)) {
						mergedResult.put(key, updateDocContentStatic.get(key));
					}
				}

				// _rev is dropped because the revision is supplied through the history list
				// instead.
				if (mergedResult.get("_rev") != null) {
					mergedResult.remove("_rev");
				}


				Document newDocument = db.getExistingDocument(updateDocId);
				if (newDocument != null) {


					String currentRevisionId = newDocument.getCurrentRevisionId();

					// Purge removes the document with all its revisions. The merged body is then
					// reinserted with a history whose only entry is the old current revision id,
					// so the document keeps that revision id with the new body.
					newDocument.purge(); //delete


					List<String> revisions = new ArrayList<String>();
					revisions.add(currentRevisionId);//startList
					newDocument.putExistingRevision(mergedResult, null, revisions, null); //add


					AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "Document updated by UpdateEntryRequest: " + updateDocId + " - " + newDocument.getProperties());
				}
				else {
					AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "Document updated by UpdateEntryRequest: " + updateDocId + " - " + "NO DOCUMENT!");
				}
			}
			else if (request instanceof DeleteEntryRequest) {
				// Purge removes the entry and its history rather than leaving a deleted revision.
				// A missing entry is only logged.
				final String purgeDocId = ((DeleteEntryRequest) request).getDocId();

				Database db = databaseProvider.openDatabase(appId);
				Document purgeDocument = db.getExistingDocument(purgeDocId);
				if(purgeDocument!=null)
				purgeDocument.purge();
				AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "Document purged by DeleteEntryRequest: " + purgeDocId);
			}
			else if (request instanceof CommandExecutionRequest) {
			}
			else if (request instanceof ReportGeneratorRequest) {
			}
			else {
			}



		} catch (Exception e) {
			// Every failure is printed and passed on to the caller. The request id stays unset if
			// saving failed before it was assigned.
			e.printStackTrace();
			throw new IllegalStateException("Can't save request", e);
		}
	}


	@Override
	public void update(ModificationRequest request) {
		Database couchDb = databaseProvider.openDatabase(appId);
		Document modificationRequestDocument = couchDb.getDocument(request.getId());
		final Map<String, Object> properties = ObrolioLauncherApplication.objectMapper.convertValue(request, Map.class);
		try {
			modificationRequestDocument.update(new Document.DocumentUpdater() {
				@Override
				public boolean update(UnsavedRevision newRevision) {
					newRevision.setUserProperties(properties);
					return true;
				}
			});
		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
		}
	}

}

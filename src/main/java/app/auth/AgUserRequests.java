/*
 * Fetches and posts the signed-in user's AgUser record over HTTPS with the current authorization
 * ticket, and turns HTTP status codes and server codes in the response body into results the
 * launcher can act on. fetchAgUser is the main entry: it needs a LayoutActivity as the
 * StorageManager context, hands a parsed user to that activity, broadcasts account-state intents
 * and shows warning dialogs. On most 401 responses the three request methods log in again through
 * LoginClient, store the new SsoUser on LayoutActivity.currentInstance and repeat the request with
 * the new ticket. fetchAgUser hands that repeat to fetchAgUserRetry, whose repeats are bounded by
 * a thread-local flag, while postAgUserHistory bounds its repeats with a shared counter.
 * readResponseStream and readErrorStream turn a connection's body into one string for these
 * checks.
 */
package app.auth;

import android.content.Intent;
import android.os.Handler;

import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.talrovik.inviu.ag.user.UserDeviceNetworkHistory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.SsoUser;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.storage.StorageManager;

import app.log.AppLogger;
import app.log.AppLogger.LogGroup;
import app.resources.cache.ResourceManager;
import app.util2.DialogManager;
import app.util2.DialogManager.DialogType;
import app.util2.SyncConstants;
import app.database.schema.UserRepository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

/**
 * Requests for loading the AgUser from the server.
 */
public abstract class AgUserRequests {
	   private final static String logTag = "AgUserRequests";
	   /**
	    * Marks, per thread, that fetchAgUserRetry is already inside its re-login retry: null means
	    * no retry is running, and TRUE is set just before the nested call and removed after it, so
	    * the nested call sees the flag and does not retry again.
	    */
	   private final static ThreadLocal<Boolean> agUserRetryActive = new ThreadLocal<Boolean>();
	   /**
	    * Returns information about user.
	    *
	    * @param url AgUser service URL.
	    * @param ticket Authorization ticket.
	    * @param disableDialogs Suppresses warning dialogs.
	    */
	   public static AgUserAndroid fetchAgUser(int count, final String  url, final String ticket, final boolean disableDialogs) {
	      // A 200 with a usable body gives the parsed user, and a 401 with 8088 gives an
	      // Error_ACCOUNTDISABLED marker. A 403 with 1017 or 1018 gives the matching marker below.
	      // A 403 with 1020, an access-denied body, an empty or unparsable 200 body, a missing
	      // LayoutActivity or an exception outside the parsing block gives null. Other non-200
	      // outcomes that do not return earlier fall through to objNULL.
	      HttpsURLConnection conn = null;
	      // Returned for unexpected response codes
	      AgUserAndroid objNULL = new AgUserAndroid();
	      // The company value "Err" marks this fallback, which is returned at the end for every
	      // non-200 status that no branch returned for, including a 401 that did not lead to a
	      // retry.
	      objNULL.setCompany("Err");
	      // OBROLIO DISABLED
	      AgUserAndroid objObrolioDisabled = new AgUserAndroid();
	      // Returned for a 403 whose error body contains 1017, after the OBROLIO_DISABLED
	      // broadcast.
	      objObrolioDisabled.setId("Error_GINSTRDISABLED");	
	      // DB_UNAUTHORIZED
	      AgUserAndroid objOldLauncher = new AgUserAndroid();
	      // Returned for a 403 whose error body contains 1018, after the DB_UNAUTHORIZED
	      // broadcast.
	      objOldLauncher.setId("Error_OLDLAUNCHER");
	      // AgUser parsed from the response body
	      AgUserAndroid objFromBody = null;
	      
	      
	      // The activity is needed for onAgUserLoaded, for its main looper and for sendBroadcast,
	      // so without it no request is sent and null is returned.
	      if (!(StorageManager.getInstance().getContext() instanceof LayoutActivity)) {
		        AppLogger.log(LogGroup.EXCEPTION, logTag, "ERROR: context is not LayoutActivity!");
		        return null;
	      }
	      final LayoutActivity activity = (LayoutActivity)StorageManager.getInstance().getContext();
	      Long start = new Date().getTime();
	      try {
	    	  URL urlObj = new URL(url);
	    	  // The cast expects an https URL; for a plain http URL openConnection returns a
	    	  // different class, and the ClassCastException ends in the outer catch with a null
	    	  // result.
	    	  conn = (HttpsURLConnection) urlObj.openConnection();
	    	  conn.setRequestMethod("GET");
	    	  conn.setRequestProperty("Content-Type", "application/json");
	    	  // The ticket is sent as the raw Authorization header value, with no scheme prefix
	    	  // added here.
	    	  conn.setRequestProperty("Authorization", ticket);
	    	  conn.setConnectTimeout(20000);
	    	  conn.setReadTimeout(20000);
	    	  conn.connect();
	    	  // A 200 always ends inside this branch; any other status goes on to the 401 branch
	    	  // and then to the separate status checks below.
	    	  if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {  // Check status code 200 OK
	    		  // Successful response
	    		  StringBuilder response = readResponseStream(conn);
	    		  // readResponseStream returns null only when reading the body threw an
	    		  // IOException.
	    		  if (response != null) {
		              try {
		            	  String responseResult = response.toString();
		                  // If body was returned
		                  if (responseResult != null && !responseResult.equals("")) {
		                	  // Only the first 100 characters are logged; for a 40-character body
		                	  // Math.min picks 40, so substring never runs past the end.
		                	  AppLogger.log(LogGroup.CONNECTION, logTag, "AgUser responseResult: " + responseResult.substring(0, Math.min(100, responseResult.length())) + "...");
		                	  // This is a plain substring test, so a body containing "access
		                	  // denied" anywhere is treated as a refusal and is not parsed.
		                	  if (responseResult != null && !responseResult.contains("access denied")) {
		                		  // Parsing uses the application's shared ObjectMapper; a
		                		  // malformed body raises JsonParseException and a body that does
		                		  // not fit AgUserAndroid raises JsonMappingException, both
		                		  // handled below.
		                		  objFromBody = ObrolioLauncherApplication.objectMapper.readValue(responseResult, AgUserAndroid.class);
		                		  // A user without a userId is still returned, but the activity is
		                		  // not notified and no application names are saved for it.
		                		  if (objFromBody.getUserId() != null && !objFromBody.getUserId().equals("")) {
		                			  activity.onAgUserLoaded(objFromBody);
		                              UserRepository.saveApplicationNames(objFromBody);
		                		  } 
		                		  return objFromBody;
		                	  } else {
		                		  if(!disableDialogs){
			                		  DialogManager.INSTANCE.showMessageDialog(DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxInvalidUserName"));
		                		  }
		                		  return null;

		                	  } 
		                  }else {
			           		 // A 200 with an empty body is only logged here, and the method then
			           		 // returns objFromBody, which is still null.
			           		 AppLogger.log(LogGroup.CONNECTION, logTag, "1. getAgUser ERROR: " + conn.getURL().toString() + " | Error: " + conn.getResponseCode() + " | Response: " + (responseResult == null ? "null" : responseResult));
			             	 AppLogger.log(LogGroup.CONNECTION, logTag, ResourceManager.getInstance().getStringForApp("@string/$msgBoxCodeTitle") + " (" + SyncConstants.messageCodes.get("@string/$msgBoxLoginNoResponseServer") + ") : " + ResourceManager.getInstance().getStringForApp("@string/$msgBoxLoginNoResponseServer"));
			               }
		              } catch (JsonParseException e) {
		            	    // These two catches must precede the IOException catch because
		            	    // Jackson's parse and mapping exceptions are IOException subclasses;
		            	    // each logs a different message code so the two failures can be told
		            	    // apart.
		            	    AppLogger.log(LogGroup.CONNECTION, logTag,"3. getAgUser ERROR: " + conn.getURL().toString() + " | " + e.getMessage() +"\n"  + (e.getCause()!=null?e.getCause().toString():""));
		              	    AppLogger.log(LogGroup.CONNECTION, logTag, ResourceManager.getInstance().getStringForApp("@string/$msgBoxCodeTitle") + " (" + SyncConstants.messageCodes.get("@string/$msgBoxLoginBadUser") + ") : " + ResourceManager.getInstance().getStringForApp("@string/$msgBoxLoginBadUser"));
		    	      } catch (JsonMappingException e) {
		            	  	AppLogger.log(LogGroup.CONNECTION, logTag,"4. getAgUser ERROR: " + conn.getURL().toString() + " | " + e.getMessage() +"\n"  + (e.getCause()!=null?e.getCause().toString():""));
		            	  	AppLogger.log(LogGroup.CONNECTION, logTag, ResourceManager.getInstance().getStringForApp("@string/$msgBoxCodeTitle") + " (" + SyncConstants.messageCodes.get("@string/$msgBoxLoginBadUserSso") + ") : " + ResourceManager.getInstance().getStringForApp("@string/$msgBoxLoginBadUserSso"));
		    	      } catch (IOException e) {
		    	    	  	// Any other IOException from the parsing block is logged, and the
		    	    	  	// disabled-user warning is posted to the main looper because dialogs
		    	    	  	// are shown on the UI thread.
		    	    	  	AppLogger.log(LogGroup.CONNECTION, logTag,"5. getAgUser ERROR: " + conn.getURL().toString() + " | " + e.getMessage() +"\n"  + (e.getCause()!=null?e.getCause().toString():""));
		    	    	  	new Handler(activity.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									try {
										if (!disableDialogs) {
											DialogManager.INSTANCE.showDialogWithSecondaryAction(DialogType.WARNING, ResourceManager
													.getInstance().getStringForApp("@string/$msgBoxCodeTitle") + " ("
													+ SyncConstants.messageCodes.get("@string/$msgBoxDisabledUserException")
													+ ")",
													ResourceManager.getInstance()
															.getStringForApp("@string/$msgBoxDisabledUserException"));
										}
									} catch (Exception e) {
										// Failures while building or showing the dialog are only
										// printed, so they do not propagate into the main looper.
										e.printStackTrace();
									}
								}
							});
		    	      }
	    		  } else {
	    			  AppLogger.log(LogGroup.CONNECTION, logTag, "2. getAgUser ERROR: Server returned no data");
	    		  }
		          // Reached after an empty, unparsable or unreadable body, in each case with
		          // objFromBody still null.
		          return objFromBody;
	    	  } else if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) { // 401
				  AppLogger.log(LogGroup.CONNECTION, logTag, "5-1. getAgUser ERROR:" + conn.getURL().toString() + " | Error: " + conn.getResponseCode());
				  // For error statuses the body comes from the error stream, and the numeric codes
				  // are matched as substrings of its joined text.
				  StringBuilder response = readErrorStream(conn);
				  if (response != null){  
					  // Code 8088 marks a disabled account: the ACCOUNT_DISABLED action is
					  // broadcast to IntentBroadcastReceiverGateway, and the caller receives a
					  // marker whose id is Error_ACCOUNTDISABLED instead of user data.
					  if (response.toString().contains("8088")) { // ACCOUNT HAS BEEN DISABLED
						  Intent intent = new Intent(StorageManager.getInstance().getContext(),IntentBroadcastReceiverGateway.class);
						  intent.setAction("com.obrolio.ACCOUNT_DISABLED");
						  activity.sendBroadcast(intent);						  
						  AgUserAndroid objBlockedUser = new AgUserAndroid();
						  objBlockedUser.setId("Error_ACCOUNTDISABLED");
						  return objBlockedUser;
					  }else{
						  SsoUser currentSsoUser = null;
						  // A new login is attempted only while the current activity instance
						  // still holds login data; otherwise currentSsoUser stays null and no
						  // retry happens.
						  if(LayoutActivity.currentInstance != null && LayoutActivity.currentInstance.getLoginData() != null){
							AppLogger.log(LogGroup.SERVICE, logTag, "Refresh SsoUser in getAgUser()!");
							// A non-empty NFC value selects the NFC login; a null or empty one
							// uses the regular login with the same login data.
							if(LayoutActivity.currentInstance.getLoginData().getNfc() != null && !LayoutActivity.currentInstance.getLoginData().getNfc().equals("")){
								currentSsoUser = LoginClient.loginNfc(new SsoUser(), LayoutActivity.currentInstance.getLoginData());
							}else{
								currentSsoUser = LoginClient.login(new SsoUser(), LayoutActivity.currentInstance.getLoginData());
							}
							// The login result, even if null, replaces the activity's current
							// SsoUser before any retry.
							LayoutActivity.currentInstance.setSsoUser(currentSsoUser);
						  }
						  // The request is repeated only when the login produced a different
						  // ticket, and an unchanged ticket falls through to objNULL. The repeat
						  // goes through fetchAgUserRetry, which returns the parsed user without
						  // calling onAgUserLoaded or saving application names.
						  if(currentSsoUser != null && !ticket.equals(currentSsoUser.getTicket())){
							  AppLogger.log(LogGroup.SERVICE, logTag, "Refresh AgUser again after SsoUser refresh!");
							  return fetchAgUserRetry(url, currentSsoUser.getTicket());
						  }
					  }
	    		  }
	    	  }
	          // This check and the ones after it are separate ifs rather than an else chain, so
	          // any non-200 status that returned nothing above reaches them and then the final
	          // unexpected-code log.
	          if(conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
	        	  AppLogger.log(LogGroup.CONNECTION, logTag, "6. getAgUser ERROR:" + conn.getURL().toString() + " | Error: " + conn.getResponseCode());
				  StringBuilder response = readErrorStream(conn); 
	        	  if (response != null){  
					  String responseResult = response.toString();
					  // The codes are tested in the order 1017, 1018, 1020, so a body containing
					  // several of them takes the first match.
					  if (responseResult.contains("1017")) { // OBROLIO DISABLED
						  Intent intent = new Intent(StorageManager.getInstance().getContext(),IntentBroadcastReceiverGateway.class);
						  intent.setAction("com.obrolio.OBROLIO_DISABLED");
						  activity.sendBroadcast(intent);	
						  return objObrolioDisabled;
					  } else if (responseResult.contains("1018")) { //DB_UNAUTHORIZED
						  Intent intent = new Intent(StorageManager.getInstance().getContext(),IntentBroadcastReceiverGateway.class);
						  intent.setAction("com.obrolio.DB_UNAUTHORIZED");
						  activity.sendBroadcast(intent);	
						  return objOldLauncher;
					  } else if (responseResult.contains("1020")) { //LAUNCHER_DISABLED
						  Intent intent = new Intent(StorageManager.getInstance().getContext(),IntentBroadcastReceiverGateway.class);
						  intent.setAction("com.obrolio.LAUNCHER_DISABLED");
						  activity.sendBroadcast(intent);						  
						  // Unlike the 1017 and 1018 cases, the launcher-disabled case returns
						  // null after broadcasting.
						  return null;
	        	  } else {
	        		    // The connection is captured in a final local so the posted Runnable can
	        		    // read the status for the Err # suffix when it runs on the main thread.
	        		    final HttpsURLConnection connFinal = conn;
	        	  		new Handler(activity.getMainLooper()).post(new Runnable() {							
						@Override
						public void run() {
							try {
								if (!disableDialogs) {
									DialogManager.INSTANCE.showDialogWithSecondaryAction(DialogType.WARNING, ResourceManager
											.getInstance().getStringForApp("@string/$msgBoxCodeTitle") + " ("
											+ SyncConstants.messageCodes.get("@string/$msgBoxDisabledUserException")
											+ ")",
											ResourceManager.getInstance()
													.getStringForApp("@string/$msgBoxDisabledUserException")
											+ " Err # " + connFinal.getResponseCode());
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
	        	  }	
	        	  }
	          }
	          // The 504, 500 and 404 statuses are only logged with their own numbers and still end
	          // with objNULL.
	          if(conn.getResponseCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) { // 504
				  AppLogger.log(LogGroup.CONNECTION, logTag, "7. getAgUser ERROR:" + conn.getURL().toString() + " | Error: " + conn.getResponseCode());
	          }
	          if(conn.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				  AppLogger.log(LogGroup.CONNECTION, logTag, "8. getAgUser ERROR:" + conn.getURL().toString() + " | Error: " + conn.getResponseCode());
	          }
	          if(conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				  AppLogger.log(LogGroup.CONNECTION, logTag, "9. getAgUser ERROR:" + conn.getURL().toString() + " | Error: " + conn.getResponseCode());
	          }
	          AppLogger.log(LogGroup.CONNECTION, logTag, "Unexpected HTTP response code: " + conn.getResponseCode());
	          return objNULL;
	      } catch(Exception e) {
			// Malformed URLs, connection failures, 20-second timeouts and any exception from the
			// branches above end here and yield null after the finally block disconnects.
			e.printStackTrace();
	      } finally {
	        if(conn != null)
	          conn.disconnect();
	      }

	      return null;
	   }
	   
	   /**
	    * Repeats the GET with a refreshed ticket. It returns the parsed AgUserAndroid, an
	    * Error_ACCOUNTDISABLED marker for a 401 with 8088, or null for every other outcome, and it
	    * never notifies the activity, broadcasts or shows dialogs.
	    */
	   public static AgUserAndroid fetchAgUserRetry(final String  urlString, final String ticket) {
	      // Result
	      AgUserAndroid objNULL = null;
		  HttpsURLConnection conn = null;
		  URL url  = null;
	      Long start = new Date().getTime();
	      try {
	    	  	url = new URL(urlString);	    	  
		    	conn = (HttpsURLConnection) url.openConnection();
		    	conn.setRequestMethod("GET");
		    	conn.setRequestProperty("Content-Type", "application/json");
		    	conn.setRequestProperty("Authorization", ticket);
		    	conn.setConnectTimeout(20000);
				conn.setReadTimeout(20000);
		    	conn.connect();
	    	  if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {  // Check status code 200 OK
	    		  // Successful response
	    		  StringBuilder response = new StringBuilder();
		    	  // The body is read inline rather than through readResponseStream, so an
		    	  // IOException while reading goes to the outer catch and yields null.
		    	  BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		    	  String line;
		    	  while((line = in.readLine()) != null) {
	    			  response.append(line);
		    	  }
	    		  if (response != null) {
		              try {
		            	  String responseResult = response.toString();
		                  // If body was returned
		                  if (responseResult != null && !responseResult.equals("")) {
		                	  AppLogger.log(LogGroup.CONNECTION, logTag, "AgUser responseResult: " + responseResult.substring(0, Math.min(100, responseResult.length())) + "...");
		                	  if (responseResult != null && !responseResult.contains("access denied")) {
			                	  // Any parse failure is caught just below and leads to the final
			                	  // null return.
			                	  return ObrolioLauncherApplication.objectMapper.readValue(responseResult, AgUserAndroid.class);
		                	  } 
		                  }
		              } catch(Exception e) {
		            	    AppLogger.log(LogGroup.CONNECTION, logTag,"1. getAgUser ERROR: " + url.toString() + " | " + e.getMessage() +"\n"  + (e.getCause()!=null?e.getCause().toString():""));
		            	    e.printStackTrace();
		              }
	    		  } 
	    	  } else if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) { // 401
				  AppLogger.log(LogGroup.CONNECTION, logTag, "1-1. getAgUser ERROR:" + conn.getURL().toString() + " | Error: " + conn.getResponseCode());
				  StringBuilder response = readErrorStream(conn);
				  if (response != null){  
					  // On this path the disabled account is reported only through the marker; no
					  // broadcast is sent.
					  if (response.toString().contains("8088")) { // ACCOUNT HAS BEEN DISABLED
						  AgUserAndroid objBlockedUser = new AgUserAndroid();
						  objBlockedUser.setId("Error_ACCOUNTDISABLED");
						  return objBlockedUser;
					  }else{
						  SsoUser currentSsoUser = null;
						  if(LayoutActivity.currentInstance != null && LayoutActivity.currentInstance.getLoginData() != null){
							AppLogger.log(LogGroup.SERVICE, logTag, "Refresh SsoUser in getAgUser()!");
							if(LayoutActivity.currentInstance.getLoginData().getNfc() != null && !LayoutActivity.currentInstance.getLoginData().getNfc().equals("")){
								currentSsoUser = LoginClient.loginNfc(new SsoUser(), LayoutActivity.currentInstance.getLoginData());
							}else{
								currentSsoUser = LoginClient.login(new SsoUser(), LayoutActivity.currentInstance.getLoginData());
							}
							LayoutActivity.currentInstance.setSsoUser(currentSsoUser);
						  }
						  // Null-safe ticket comparison: it retries once when the new ticket differs,
						  // including when the old one was null and the new one is not.
						  if(agUserRetryActive.get() == null && (ticket == null && currentSsoUser.getTicket() != null || (ticket != null && !ticket.equals(currentSsoUser.getTicket())))){
							AppLogger.log(LogGroup.SERVICE, logTag, "Refresh AgUser again after SsoUser refresh!");
						    // Setting the flag before recursing and removing it in finally allows
						    // at most one nested call per top-level call, and the flag is cleared
						    // for later calls on this thread even if the nested call throws.
						    agUserRetryActive.set(Boolean.TRUE);
						    try {
						    	return fetchAgUserRetry(urlString, currentSsoUser.getTicket());
						    } finally {
						    	agUserRetryActive.remove();
						    }
						  }
					  }
	    		  }
	    	  }
	      } catch(Exception e) {
	    	AppLogger.log(LogGroup.CONNECTION, logTag, "2. getAgUser ERROR: " + url.toString() + " | " + e.getMessage() +"\n"  + (e.getCause()!=null?e.getCause().toString():""));
			e.printStackTrace();
	      } finally {
	        if(conn != null)
	          conn.disconnect();
	      }

	      // objNULL is never reassigned, so every path that does not return earlier yields null.
	      return objNULL;
	   }
	   
	   /**
	    * Sends the history once with the given ticket. Re-login retries reuse the counter of
	    * this call.
	    */
	   public static AgUserAndroid postAgUserHistory(final String  urlString, final UserDeviceNetworkHistory history,
			   final String ticket) {
		   // A fresh counter starts at zero, so the first attempt counts 1 and a re-login retry
		   // counts 2; separate calls never share a limit.
		   return postAgUserWithRetry(urlString, ticket, history, new AtomicInteger());
	   }

	   /**
	    * Posts the history as JSON. It returns the user parsed from a 200 body, an
	    * Error_ACCOUNTDISABLED marker for a 401 containing 8088, or null otherwise. On other 401
	    * responses it logs in again and calls itself with the new ticket and the same counter.
	    */
	   private static AgUserAndroid postAgUserWithRetry(final String  urlString, final String ticket, final UserDeviceNetworkHistory history, final AtomicInteger counter) {
	      // AgUser object
	      AgUserAndroid objNULL = null;
		  HttpsURLConnection conn = null;
		  URL url  = null;
		  // Only the first call made with a given counter and one re-login retry send a request; any
		  // later call with the same counter logs the count and returns null without contacting the server.
		  int count = counter.incrementAndGet();
		  // For example, if the retry gets another 401 and the login yields yet another ticket, a
		  // third call is made; it sees count 3 and stops here.
		  if(count > 2){
	    	  AppLogger.log(LogGroup.CONNECTION, logTag, "getAgUserShadow: counter=" + count);
	    	  return null;// only one retry per counter
		  }	    	  
	      Long start = new Date().getTime();
	      try {
	    	  url = new URL(urlString);	    	  
		      conn = (HttpsURLConnection) url.openConnection();
		      conn.setRequestMethod("POST");
		      conn.setRequestProperty("Content-Type", "application/json");
		      conn.setRequestProperty("Authorization", ticket);
		      conn.setConnectTimeout(20000);
		      conn.setReadTimeout(20000);
		      // Output must be enabled before getOutputStream, which opens the connection; the
		      // later connect call is then ignored.
		      conn.setDoOutput(true);   
		      // Closing the stream through try-with-resources finishes sending the body before the
		      // status is read.
		      try(OutputStream os = conn.getOutputStream()){
			      // The history is serialized with the shared application ObjectMapper and encoded
			      // as UTF-8 bytes to match the JSON content type.
			      byte[] input =  ObrolioLauncherApplication.objectMapper.writeValueAsString(history).getBytes("utf-8");
			      os.write(input, 0, input.length);           
		      }
	          conn.connect();
	          if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {  // Check status code 200 OK
	    		  // Successful response
	    		  StringBuilder response = new StringBuilder();
		    	  BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		    	  String line;
		    	  while((line = in.readLine()) != null) {
	    			  response.append(line);
		    	  }
	    		  if (response != null) {
		              try {
		            	  String responseResult = response.toString();
		                  // If body was returned
		                  if (responseResult != null && !responseResult.equals("")) {
		                	  if (responseResult != null && !responseResult.contains("access denied")) {
		                		  // A local mapper is configured to tolerate unknown properties,
		                		  // missing or null creator properties and empty beans, so a
		                		  // response with extra or absent fields still yields a user
		                		  // rather than a mapping error.
		                		  ObjectMapper objectMapper = new ObjectMapper();
		                		  objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
		                			 .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
		                			 .configure(DeserializationFeature.FAIL_ON_MISSING_CREATOR_PROPERTIES, false)
		                			 .configure(DeserializationFeature.FAIL_ON_NULL_CREATOR_PROPERTIES, false);
		                		  AgUserAndroid user = null;
		                		  // A parse failure, or a null result that makes toString throw,
		                		  // is only logged here, and the method then returns null.
		                		  try{
		                			  user = objectMapper.readValue(responseResult, AgUserAndroid.class);
				                	  AppLogger.log(LogGroup.CONNECTION, logTag, "AgUser: " + user.toString());
		                		  }catch(Exception e){
				            	    AppLogger.log(LogGroup.CONNECTION, logTag,"1. getAgUser ERROR: " + url.toString() + " | " + e.getMessage() +"\n"  + (e.getCause()!=null?e.getCause().toString():""));
				            	    e.printStackTrace();
		                		  }
		                		  return user;

		                	  } 
		                  } 
		              } catch(Exception e) {
		            	    AppLogger.log(LogGroup.CONNECTION, logTag,"1. getAgUser ERROR: " + url.toString() + " | " + e.getMessage() +"\n"  + (e.getCause()!=null?e.getCause().toString():""));
		            	    e.printStackTrace();
		              }
	    		  }
	    	  } else if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) { // 401
				  AppLogger.log(LogGroup.CONNECTION, logTag, "1-1. getAgUser ERROR:" + conn.getURL().toString() + " | Error: " + conn.getResponseCode());
				  StringBuilder response = readErrorStream(conn);
				  if (response != null){  
					  String responseResult = response.toString();
					  if (responseResult.contains("8088")) { // ACCOUNT HAS BEEN DISABLED
						  AgUserAndroid objBlockedUser = new AgUserAndroid();
						  objBlockedUser.setId("Error_ACCOUNTDISABLED");
						  return objBlockedUser;
					  } else {				  
						  // 1001: no retry
						  if(!responseResult.contains("1001")){
							  SsoUser currentSsoUser = null;
							  if(LayoutActivity.currentInstance != null && LayoutActivity.currentInstance.getLoginData() != null){
								AppLogger.log(LogGroup.SERVICE, logTag, "Refresh SsoUser in getAgUser()!");
								if(LayoutActivity.currentInstance.getLoginData().getNfc() != null && !LayoutActivity.currentInstance.getLoginData().getNfc().equals("")){
									currentSsoUser = LoginClient.loginNfc(new SsoUser(), LayoutActivity.currentInstance.getLoginData());
								}else{
									currentSsoUser = LoginClient.login(new SsoUser(), LayoutActivity.currentInstance.getLoginData());
								}
								LayoutActivity.currentInstance.setSsoUser(currentSsoUser);
							  }
							  // An equal ticket means the login gave nothing new, so the call ends
							  // with null instead of posting again.
							  if(!ticket.equals(currentSsoUser.getTicket())){
									AppLogger.log(LogGroup.SERVICE, logTag, "Refresh AgUser again after SsoUser refresh!");
								  return postAgUserWithRetry(urlString, currentSsoUser.getTicket(), history, counter);
							  }
						  }
					  }
	    		  } else {
					  // An unreadable error body skips the code checks and goes straight to a new
					  // login and retry, so only the counter limits repetition here.
					  SsoUser currentSsoUser = null;
					  if(LayoutActivity.currentInstance != null && LayoutActivity.currentInstance.getLoginData() != null){
						AppLogger.log(LogGroup.SERVICE, logTag, "Refresh SsoUser in getAgUser()!");
						if(LayoutActivity.currentInstance.getLoginData().getNfc() != null && !LayoutActivity.currentInstance.getLoginData().getNfc().equals("")){
							currentSsoUser = LoginClient.loginNfc(new SsoUser(), LayoutActivity.currentInstance.getLoginData());
						}else{
							currentSsoUser = LoginClient.login(new SsoUser(), LayoutActivity.currentInstance.getLoginData());
						}
						LayoutActivity.currentInstance.setSsoUser(currentSsoUser);
					  }
					  if(!ticket.equals(currentSsoUser.getTicket())){
						  AppLogger.log(LogGroup.SERVICE, logTag, "Refresh AgUser again after SsoUser refresh!");
						  return postAgUserWithRetry(urlString, currentSsoUser.getTicket(), history, counter);
					  }
	    		  }
	    	  } else {
				  // Any other status has its error body logged at exception level and ends with
				  // null, without a retry.
				  StringBuilder response = readErrorStream(conn); 
				  if (response != null){  
					  AppLogger.log(LogGroup.EXCEPTION, logTag, "2.0 getAgUser ERROR: " + response.toString());
	    		  }
	    	  } 
	      } catch(Exception e) {
	    	AppLogger.log(LogGroup.CONNECTION, logTag, "2. getAgUser ERROR: " + url.toString() + " | " + e.getMessage() +"\n"  + (e.getCause()!=null?e.getCause().toString():""));
			e.printStackTrace();
	      } finally {
	        if(conn != null)
	          conn.disconnect();
	      }

	      return objNULL;
	   }

	/**
	 * Joins the body's lines with their line breaks removed, so a body with the two lines ab and
	 * cd becomes abcd. An IOException while opening or reading turns the whole result into null
	 * rather than a partial body.
	 */
	public static StringBuilder readResponseStream(HttpsURLConnection conn) {
		BufferedReader in = null;
		StringBuilder response = new StringBuilder();
		try {
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				response.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			response = null;
		}

		return response;
	}

	/**
	 * Works like readResponseStream but reads the error stream, where HttpURLConnection places the
	 * body of error responses; only an IOException becomes a null result, and other exceptions
	 * reach the caller.
	 */
	public static StringBuilder readErrorStream(HttpsURLConnection conn) {
		BufferedReader in = null;
		StringBuilder response = new StringBuilder();
		try {
			in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
			String line;
			while ((line = in.readLine()) != null) {
				response.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			response = null;
		}

		return response;
	}
}

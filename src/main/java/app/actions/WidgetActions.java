package app.actions;
import android.content.Context;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.api.forms.QueryType;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.FileInfo;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.OSRMResult;
import com.obrolio.entities.OSRMResultRouteSummary;
import com.obrolio.entities.datatypes.DtDocuments;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.WidgetDataWriter;
import com.obrolio.widgets.GnCheckBox;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import app.resources.cache.ResourcePaths;
import app.login.RouteFetcher;
import logging.AppLogger;
import app.storage.AppDirectories;
import util.UriUtils;
import util.NumberUtils;
import app.util2.StringHelper;

import action.Action;
import action.ActionList;
import data.DataSourceRef;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import async.ContinuationCallback;
import async.CoroutineContextRef;
import async.DispatcherRef;

public class WidgetActions {

	private static String logTag = "c5.j";
	public static boolean active;
	private int count;
	DataSourceRef dataSource;
	Handler handler;
	private final HashMap cache = new HashMap<>();
	boolean enabled = true;
	private ActionRunner actionRunner;

	/**
	 * Pairs a widget or column name with its GPS value. The GPS value stays null when nothing was
	 * found.
	 */
	public class GpsEntry {
		private DtGps gps;
		private String label;

		public DtGps getGps() {
			return gps;
		}

		public String getLabel() {
			return label;
		}

		public void setGps(DtGps gps) {
			this.gps = gps;
		}

		public void setLabel(String label) {
			this.label = label;
		}
	}

	/**
	 * Sets up all widgets below the given group and runs the load events of
	 * widgets that declare a before-load action.
	 */
	private void setupWidgets(ViewGroup group, Action action) {
		// Only leaf widgets get setupWidget. Groups are recursed into instead.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				setupWidgets((ViewGroup) child, action);
			} else if (child instanceof GnWidgetLifeCycle) {
				((GnWidgetLifeCycle) child).setupWidget();
			}
			// Groups and leaves both run their load events here. The after-load event runs only
			// for views that declare a before-load action.
			if (child.getTag() != null && StringHelper.containsKey("gn:act_beforeLoad", child.getTag())) {
				actionRunner.runEvent(child, "gn:act_beforeLoad", action);
				actionRunner.runEvent(child, "gn:act_afterLoad", action);
			}
		}
	}

	public static void hideKeyboard() {
		InputMethodManager manager = (InputMethodManager) StorageManager.getInstance().getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The context must be a LayoutActivity. Flag 0 hides the keyboard unconditionally, and
		// flag 1 hides it only if it was shown implicitly.
		manager.hideSoftInputFromWindow(((LayoutActivity) StorageManager.getInstance().getContext()).getWindow()
				.getDecorView().getRootView().getApplicationWindowToken(), 0);
		manager.hideSoftInputFromWindow(((LayoutActivity) StorageManager.getInstance().getContext()).getWindow()
				.getDecorView().getRootView().getApplicationWindowToken(), 1);
	}

	/**
	 * Collects the files referenced by the given widget value, keyed by file
	 * name or by position.
	 */
	private LinkedHashMap collectFiles(Action action, View view, String widget) {
		LinkedHashMap files = new LinkedHashMap<>();
		GnValue value = resolveValue(action, view, widget);
		if (value == null) {
			AppLogger.logError(AppLogger.LogGroup.ACTION, logTag, widget + " is NULL!");
			// Null tells the caller the widget could not be resolved, unlike an empty map, which
			// means no files were found.
			return null;
		}
		int index = 0;
		// Row columns are keyed by file name, so files with equal names overwrite each other.
		// Plain picture and document values are keyed by position "0", "1" and so on.
		if (value.getDataType() == DataType.ROWSCOLUMN) {
			for (GnValue column : value.getValue(DtRowsColumn.class).getRowsColumn()) {
				if (column == null) {
					continue;
				}
				switch (column.getDataType()) {
					case SIGNATURES: {
						// the first signature column of the row is used
						MediaAddress address = null;
						// Every SIGNATURES column resolves to the first signature column of the
						// row. Repeated columns therefore put the same file under the same key.
						for (GnValue candidate : value.getValue(DtRowsColumn.class).getRowsColumn()) {
							if (candidate.getDataType() == DataType.SIGNATURES) {
								address = (MediaAddress) candidate.getValue(DtSignatures.class).getMediaAddress().get(0);
								break;
							}
						}
						File file = new File(address.getMediaAddress());
						files.put(FilenameUtils.getName(file.getAbsolutePath()), file.getAbsolutePath());
						break;
					}
					case PICTURES: {
						DtMedia pictures = column.getValue(DtPictures.class);
						if (pictures != null) {
							for (MediaAddress address : pictures.getMediaAddress()) {
								// Pictures held in storage have no local path, so they are written
								// to a temporary file and keyed by their stored file name.
								if (address.getSourceType() == MediaAddress.MediaSourceType.DATABASE) {
									// stored pictures are copied into temporary files
									FileInfo fileInfo = address.getFileInfo();
									NamedInputStream fileStream = StorageManager.getInstance()
											.getStorage(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())
											.getFileById(value.getContainingRow_Id(), fileInfo.getId());
									if (fileStream != null) {
										File file = null;
										try {
											file = File.createTempFile(fileInfo.getId(),
													"." + StringHelper.extractPart(".", StringHelper.FROM_END, fileStream.getName()),
													AppDirectories.INSTANCE.getTempFolder());
											FileOutputStream out = new FileOutputStream(file);
											out.write(IOUtils.toByteArray(fileStream));
											out.close();
											fileStream.close();
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}
										files.put(fileInfo.getFilename(), file.getAbsolutePath());
									}
									continue;
								}
								File file = new File(address.getMediaAddress());
								files.put(file.getName(), file.getAbsolutePath());
							}
						}
						break;
					}
					case DOCUMENTS: {
						DtMedia documents = column.getValue(DtDocuments.class);
						if (documents != null) {
							for (MediaAddress address : documents.getMediaAddress()) {
								File file = new File(UriUtils.getPath(StorageManager.getInstance().getContext(),
										Uri.parse(address.getMediaAddress())));
								files.put(file.getName(), file.getAbsolutePath());
							}
						}
						break;
					}
					default:
						break;
				}
			}
		} else if (value.getDataType() == DataType.PICTURES) {
			for (MediaAddress address : value.getValue(DtPictures.class).getMediaAddress()) {
				File file = new File(address.getMediaAddress());
				files.put(Integer.toString(index), file.getAbsolutePath());
				index++;
			}
		} else if (value.getDataType() == DataType.DOCUMENTS) {
			for (MediaAddress address : value.getValue(DtDocuments.class).getMediaAddress()) {
				String id = address.getFileInfo().getId();
				NamedInputStream fileStream = StorageManager.getInstance()
						.getStorage(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())
						.getFileById(id, id);
				File file = null;
				if (fileStream != null) {
					try {
						file = AppDirectories.INSTANCE.getAttachments().getFile(fileStream.getName());
						FileOutputStream out = new FileOutputStream(file);
						out.write(IOUtils.toByteArray(fileStream));
						out.close();
						fileStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (file != null) {
					files.put(Integer.toString(index), file.getAbsolutePath());
				}
				// The index advances even when a document could not be written, so keys can skip
				// numbers.
				index++;
			}
		}
		return files;
	}

	/**
	 * Static access to the runner for anonymous callbacks that run outside the instance's own
	 * methods.
	 */
	static ActionRunner getActionRunner(WidgetActions widgetActions) {
		return widgetActions.actionRunner;
	}

	static String getLogTag() {
		return logTag;
	}

	public static boolean isGpsEnabled(Action action, View view) {
		final LocationManager manager = (LocationManager) StorageManager.getInstance().getContext().getSystemService(Context.LOCATION_SERVICE);

		// Only the GPS provider is checked. Network location does not count as enabled.
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return false;
		}
		return true;
	}

		private QueryType parseQueryType(String paramValue, int queryParamIndex, ArrayList newParams) {
			// A present query parameter index defaults to PAGING. An explicit paramValue overrides
			// it, and REGULAR is used when neither yields a type.
			QueryType queryType = queryParamIndex != -1 ? QueryType.PAGING : null;

			if (paramValue != null) {
				queryType = QueryType.getEnumByValue(paramValue);
			}

			queryType = queryType != null ? queryType : QueryType.REGULAR;

			// Sort types need an empty last parameter. It is appended when only one parameter
			// exists, otherwise the last one is blanked.
			if (queryType == QueryType.SORTREVERSE || queryType == QueryType.SORTREVERSETOP || queryType == QueryType.SORT || queryType == QueryType.SORTTOP) {
				if (newParams.size() == 1) {
					newParams.add("");
				} else {
					newParams.set(newParams.size() - 1, "");
				}
			}

			return queryType;
		}

		private String findWidgetValue(ViewGroup root, String widgetName) {

			String value = null;
			// Search current view
			for (int i = 0; i < root.getChildCount(); i++) {
				View v = root.getChildAt(i);
				// Data widgets that are also view groups are matched by id instead of searched
				// through. The first match in depth-first order wins.
				if (v instanceof ViewGroup && !(v instanceof GnWidgetDataChanges)) {
					// If the view is a ViewGroup, then drill down the tree.
					String tempValue = findWidgetValue((ViewGroup) v, widgetName);
					if (tempValue != null) {
						value = tempValue;
						break;
					}
				} else {
					// Otherwise check if the android:id tag of the view matches
					if (v.getTag() != null && StringHelper.getMapValueTrimmed("android:id", v.getTag()) != null && StringHelper.removeIdPrefix(StringHelper.getMapValueTrimmed("android:id", v.getTag())).equals(widgetName)) {
						if (v instanceof GnEditText) {
							return ((GnEditText) v).getText();
						} else if (v instanceof GnCheckBox) {
							return ((GnCheckBox) v).isChecked() ? "true" : "false";
						} else if (v instanceof TextView) {
							return ((TextView) v).getText().toString();
						} else if (v instanceof GnDropDown) {
							return ((GnDropDown) v).getSelectedData().getValue().toString();
						}
					}
				}
			}

			return value;
		}

		private void computeDrivingDistance(final Action action, final View view, final GnWidgetDataChanges widgetDataChanges, final GnWidgetDataChanges textWidgetDataChanges, final String formatterText, final String event1, final String event2, String[] widgetParamValues, final GnValue textValueNativeText, final String onCompleteEvent1, final String onCompleteEvent2) {
			List<GpsEntry> locations = new ArrayList<GpsEntry>();

			for (String value : widgetParamValues) {
				GpsEntry entry = new GpsEntry();
				entry.setLabel(value);
				// Widgets without data still add an entry, with a null GPS value.
				GnValue gnValue = findWidget(action, view, entry.getLabel()).getData();
				if (gnValue != null) {
					entry.setGps(gnValue.getValue(DtGps.class));
				}
				locations.add(entry);
			}

			RouteFetcher.INSTANCE.fetchRoute(locations, new ContinuationCallback() {
				@Override
				public CoroutineContextRef getContext() {
					// With the unconfined dispatcher, resumeWith runs on whichever thread finishes
					// the fetch. All widget updates and triggers are therefore posted to the main
					// looper.
					return DispatcherRef.UNCONFINED;
				}

				@Override
				public void resumeWith(Object success) {
					long distance;

					if (success instanceof OSRMResult){
						// Only the first returned route's distance is used.
						distance = ((OSRMResultRouteSummary) ((OSRMResult) success).getRoutes().get(0)).getDistance();
					} else {
						AppLogger.logError(AppLogger.LogGroup.EXCEPTION, getLogTag(), "getDrivingDistance: osrmService failure.");
						// A failed fetch is reported as -1000 m, so widgets show -1.0 km rather
						// than being left unchanged.
						distance = -1000;
					}

					// Metres to kilometres. For example, 12345 m gives 12.345.
					final double kilometers = distance / 1000.0;

					final GnValue value = new DtNumber(Double.valueOf(kilometers));
					String text = "";
					if (formatterText != null) {
						text = resolveValue(action, view, formatterText).toString();
					}

					String finalText = text;
					final GnValue textValue = new DtText(NumberUtils.formatNumberLocalized(textValueNativeText.getValue(DtText.class).getText(), String.valueOf(kilometers)) + finalText);

					new Handler(Looper.getMainLooper()).post(() -> {
						try {
							if (widgetDataChanges != null)
								widgetDataChanges.setData(value);
							if (textWidgetDataChanges != null)
								textWidgetDataChanges.setData(textValue);
						} catch (Exception r) {
							r.printStackTrace();
						}
					});

					// Posted after the data update to the same main looper, so the trigger runs
					// once both widgets hold the new values.
					new Handler(Looper.getMainLooper()).post(() -> {
						try {
							String aux = "[gn:act_trigger]|[" + event1 + "," + event2 + "]";
							ActionList actions = ActionParser.parseActions(aux, null, null, null);
							getActionRunner(WidgetActions.this).runActions(actions, view);
						} catch (Exception e) {
							e.printStackTrace();
						}
					});

				}
			});
		}

		private void computeRowsDrivingDistance(final Action action, final View view, final DtRows widgetRows, final String widget1, final String widget2, final String formatterText, final String event1, final String event2, String[] widgetParamValues, final GnValue textValueNativeText, final String onCompleteEvent1, final String onCompleteEvent2) {
			// Synchronized because route callbacks may add to it from whatever thread resumes
			// them. Only its size is read, as the count of finished rows.
			List<Boolean> globalTaskList = Collections.synchronizedList(new ArrayList<Boolean>());

			for(DtRow dtRow : widgetRows.getRows()){
				List<GpsEntry> locations = new ArrayList<GpsEntry>();


				for (String value : widgetParamValues) {
					GpsEntry entry = new GpsEntry();
					entry.setLabel(value);
					GnValue gnValue=null;
					// Resource references are read from widgets. Plain names are read from the
					// current row's columns.
					if(ResourcePaths.isResourceReference(entry.getLabel())){
						gnValue = findWidget(action, view, entry.getLabel()).getData();
					} else {
						gnValue = dtRow.get(entry.getLabel());
					}
					if (gnValue != null) {
						entry.setGps(gnValue.getValue(DtGps.class));
					} else {
						gnValue = dtRow.get(value);
						if (gnValue != null && gnValue instanceof DtGps){
							entry.setGps(gnValue.getValue(DtGps.class));
						}else {
							AppLogger.logError(AppLogger.LogGroup.ACTION, logTag, "getDrivingDistance: invalid point value, skipping point , " + value);
							// A point with no GPS value in the widget or the row is dropped. The
							// row's route is then fetched with fewer points.
							continue;
						}

					}
					locations.add(entry);
				}

				RouteFetcher.INSTANCE.fetchRoute(locations, new ContinuationCallback() {
					@Override
					public CoroutineContextRef getContext() {
						return DispatcherRef.UNCONFINED;
					}

					@Override
					public void resumeWith(Object success) {
						long distance;

						if (success instanceof OSRMResult) {
							distance = ((OSRMResultRouteSummary) ((OSRMResult) success).getRoutes().get(0)).getDistance();
						} else {
							AppLogger.logError(AppLogger.LogGroup.EXCEPTION, getLogTag(), "getDrivingDistance: osrmService failure.");
							distance = -1000;
						}

						final double kilometers = distance / 1000.0;

						final GnValue value = new DtNumber(Double.valueOf(kilometers));
						String text = "";
						if (formatterText != null) {
							text = resolveValue(action, view, formatterText).toString();
						}

						String finalText = text;
						final GnValue textValue;

						if (textValueNativeText == null || textValueNativeText.getValue(DtText.class) == null || textValueNativeText.getValue(DtText.class).getText() == null) {
							// Without a native format text, the kilometres are formatted with the
							// "0.00" pattern.
							textValue = new DtText(NumberUtils.formatNumberLocalized("0.00", String.valueOf(kilometers)) + finalText);
						} else {
							textValue = new DtText(NumberUtils.formatNumberLocalized(textValueNativeText.getValue(DtText.class).getText(), String.valueOf(kilometers)) + finalText);
						}

						new Handler(Looper.getMainLooper()).post(() -> {
								try {

										dtRow.put(widget1, value);
									if (widget2 != null)
										dtRow.put(widget2, textValue);

								} catch (Exception r) {
									r.printStackTrace();
								}
						});

						// Posted after the row update, so the trigger sees the new row values.
						new Handler(Looper.getMainLooper()).post(() -> {
							try {
								String aux = "[gn:act_trigger]|[" + event1 + "," + event2 + "]";
								ActionList actions = ActionParser.parseActions(aux, null, null, null);
								getActionRunner(WidgetActions.this).runActions(actions, view);
							} catch (Exception e) {
								e.printStackTrace();
							}
						});


						try {
							globalTaskList.add(true);
						} catch (ArrayIndexOutOfBoundsException e) {
							e.printStackTrace();
						}

					}
				});

			}


			if (onCompleteEvent1 != null && onCompleteEvent2 != null) {
				// waits until every row has been processed, then fires the completion trigger
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Polls every 100 ms until each row's route callback has added one entry
						// to globalTaskList. A row whose callback never resumes keeps this thread
						// looping. The completion trigger fires only when both onComplete events
						// are given.
						while (globalTaskList.size() < widgetRows.getRows().size()) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								String aux = "[gn:act_trigger]|[" + onCompleteEvent1 + "," + onCompleteEvent2 + "]";
								ActionList actions = ActionParser.parseActions(aux, null, null, null);
								getActionRunner(WidgetActions.this).runActions(actions, view);
							}
						});

					}
				}).start();
			}


		}

		private String extractTextValue(String param, GnValue value) {
			if (param == null)
				return null;
			if (param.contains("@+id/")) {
				DataType type = value.getDataType();
				switch (type) {
					case TEXT:
						return value.getValue(DtText.class).getText();
					case EMAIL:
						// Only the first address is used for an id reference.
						EmailAddress email = value.getValue(DtEmail.class).getEmails().get(0);
						if (email != null)
							return email.getEmail();

						break;
					default:
						break;
				}
			} else if (param.contains(ResourcePaths.STRING_PREFIX)) {
				return value.getValue(DtText.class).getText();
			} else if (param.contains(ResourcePaths.VARIABLE_PREFIX)) {
				DataType type = value.getDataType();
				switch (type) {
					case TEXT:
						return value.getValue(DtText.class).getText();
					case EMAIL:
						List<EmailAddress> value2 = value.getValue(DtEmail.class).getEmails();
						String s="";
						for(EmailAddress emailAddress: value2){
							// Addresses are joined with a comma after each one, so two addresses
							// give "first,second,".
							s = s + emailAddress.getEmail() +",";
						}
						return s;
					default:
						break;
				}
			}

			return null;
		}

		private void onHtmlToPdfConverted(String pdf, GnWidgetDataChanges widgetDataChanges, View view) {
			AppDirectories directories = AppDirectories.INSTANCE;

			// If the PDF is absent, neither the documents widget nor the completion action is
			// touched.
			if (!directories.getAttachments().getFile(pdf).exists())
				return;
			DtMedia docs = new DtDocuments();
			docs.setMediaAddress(Collections.singletonList(new MediaAddress(directories.getAttachments().getFile(pdf).getAbsolutePath())));
			WidgetDataWriter.setData(widgetDataChanges, docs);

			Action onHtmlToPdfComplete = new Action("gn:act_onConverHtmlToPdfComplete",
					StringHelper.getMapValueTrimmed("gn:act_onConverHtmlToPdfComplete", view.getTag()));
			actionRunner.resolveAction(onHtmlToPdfComplete, view);
		}

		/**
		 * Clears the loop context from every parsed action whose string lacks resolveActionString,
		 * so only that action sees the loop index, value and widget. Counting down afterwards
		 * releases the thread waiting in runActionAndWait.
		 */
		private void runActionsAndRelease(String aux, Action action, int index, String type, GnWidgetDataChanges widgetDataChanges, String resolveActionString, View view, CountDownLatch countDownLatch) {
			// Parsing Actions for loop
			ActionList actions = ActionParser.parseActions(aux, action, new ChangesHolder(index, type, widgetDataChanges), null);

			for (Action action2 : (Iterable<Action>) actions) {

				if (!action2.getActionString().contains(resolveActionString)) {
					action2.setLoopIndex(-1);
					action2.setLoopValue(null);
					action2.setLoopWidget(null);
				}
			}
			actionRunner.runActions(actions, view);
			countDownLatch.countDown();
		}

		public static String resolveStringArgument(Action action, View view, String namespaceText) {
			GnWidgetDataChanges widgetDataChanges = findWidget(action, view, namespaceText);

			String valueRaw = null;
			// The loop value is used only when the named widget is the loop widget of this action.
			if (action != null && action.getLoopWidget() != null && action.getLoopWidget() == widgetDataChanges) {
				valueRaw = action.getLoopValue();
			}

			if (namespaceText.contains("(")) {
				if (namespaceText.indexOf("(") == namespaceText.lastIndexOf("(")) {
					namespaceText.substring(namespaceText.indexOf("(") + 1, namespaceText.indexOf(")"));
				} else {
					// When there are several parentheses, the text inside the last pair wins. For
					// example, "a(b)(c)" gives "c".
					valueRaw = namespaceText.substring(namespaceText.lastIndexOf("(") + 1, namespaceText.lastIndexOf(")"));
				}
			}

			return valueRaw;
		}

		/**
		 * Must not be called on the main thread. The latch is released only by the runnable posted
		 * to the main looper, so waiting there would never return.
		 */
		private void runActionAndWait(Action action, View view, int index, String aux, String type, GnWidgetDataChanges widgetDataChanges, String resolveActionString) {
			setProgress(action, view, String.valueOf(index + 1));
			final CountDownLatch countDownLatch = new CountDownLatch(1);

			new Handler(StorageManager.getInstance().getContext().getMainLooper()).post(() -> runActionsAndRelease(aux, action, index, type, widgetDataChanges, resolveActionString, view, countDownLatch) );
			try {
				countDownLatch.await();

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public static int parseIntArgument(Action action, View view, String namespaceText) {
			GnWidgetDataChanges widgetDataChanges = findWidget(action, view, namespaceText);

			int valueRaw = -1;
			if (action != null && action.getLoopWidget() != null && action.getLoopWidget() == widgetDataChanges) {
				valueRaw = action.getLoopIndex();
			}

			if (namespaceText.contains("(")) {
					// The text inside the first parentheses is read as an integer, so "x(3)" gives
					// 3. Non-numeric text that starts with an id or variable prefix is resolved as
					// a number value. Otherwise the loop index or -1 remains.
					String aux = namespaceText.substring(namespaceText.indexOf("(") + 1, namespaceText.indexOf(")"));
					try {
						valueRaw = Integer.parseInt(aux);
					} catch (Exception e) {
						if (aux.startsWith(ResourcePaths.ID_PREFIX) || aux.startsWith(ResourcePaths.VARIABLE_PREFIX)) {
							valueRaw = resolveValue(action, view, aux).getValue(DtNumber.class).getNumber().intValue();
						}
					}
			}

			return valueRaw;
		}


	private void fireTrigger(String formName, String widgetName, View view){
		String aux = "[gn:act_trigger]|[" + formName + "," + widgetName + "]";
		ActionList actions2 = ActionParser.parseActions(aux, null, null, null);
		actionRunner.runActions(actions2, view);
	}

}

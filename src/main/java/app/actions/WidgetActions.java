package app.actions;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.print.PDFConverter;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.FileInfo;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.NominatimGeocodeResult;
import com.obrolio.entities.OSRMResult;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtAssignmentItem;
import com.obrolio.entities.datatypes.DtAudio;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtDocuments;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtRowsDebug;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtVideo;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.entities.datatypes.interfaces.DtWithFormat;
import com.obrolio.layout.FragmentViewPager;
import com.obrolio.layout.ViewCache;
import com.obrolio.layout.ViewIdRegistry;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.services.EmailService;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.RowDisplayOptions;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.ValueConverter;
import com.obrolio.storage.WidgetDataWriter;
import com.obrolio.widgets.ExpandedListAdapter;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnButton;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnCaptureSignatureEmbedded;
import com.obrolio.widgets.GnCheckBox;
import com.obrolio.widgets.GnChronometer;
import com.obrolio.widgets.GnDateTimePicker;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnDropDownSelection;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListOfMedia;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.GnQrEmulator;
import com.obrolio.widgets.GnQuestionnaire;
import com.obrolio.widgets.GnRadioButton;
import com.obrolio.widgets.GnTableView;
import com.obrolio.widgets.GnTextView;
import com.obrolio.widgets.GnTimePicker;
import com.obrolio.widgets.configuration.GnResetWidget;
import com.obrolio.widgets.configuration.GnSelectionWidget;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetDateTimeFormat;
import com.obrolio.widgets.configuration.GnWidgetEvents;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.AlertingDialog;
import com.obrolio.widgets.internal.GnDateTimeDialog;
import com.obrolio.widgets.internal.GnDialog;
import com.obrolio.widgets.internal.GnLwSort;
import com.obrolio.widgets.internal.ProgressDialog;
import com.obrolio.widgets.internal.TimePicker;
import com.obrolio.widgets.internal.YesNoDialog;
import com.talrovik.ag.storage.api.entity.AbstractAgDocument;
import com.talrovik.ag.storage.api.entity.Action;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.talrovik.ag.storage.api.forms.QueryType;

import app.actionmodel.Action2;
import app.actionmodel.ActionList;
import app.auth.ActionSetTask;
import app.auth.GpsActions;
import app.auth.LocationTracker;
import app.auth.NfcActions;
import app.auth.NfcVariableBinder;
import app.auth.QrActions;
import app.auth.QrService;
import app.auth.TimerController;
import app.auth.WidgetChangeRegistry;
import app.database.schema.BackupManager;
import app.database.schema.OfflineEmail;
import app.database.schema.OfflineEmailDao;
import persistence.VariableDao;
import app.lanrinex.ViewQueryExecutor;
import app.log.AppLogger.LogGroup;
import app.log.AppLogger;
import app.log.ToastManager;
import app.login.NominatimGeocoder;
import app.login.NominatimLookup;
import app.login.RouteFetcher;
import app.nfc.options.NfcSourceType;
import app.replication.ReplicationManager;
import app.resources.cache.ResourceManager;
import app.resources.cache.ResourcePaths;
import app.sorting.FieldOrder;
import app.storage.AppDirectories;
import app.storage.StorageFolder;
import app.util2.BitmapUtils;
import app.util2.ComparatorUtils2;
import app.util2.DateUtils2;
import app.util2.DeviceInfo;
import app.util2.DialogManager;
import app.util2.GeoUtils;
import app.util2.MediaPlayerHelper;
import app.util2.NumberUtils2;
import app.util2.PreferenceUtils;
import app.util2.RowUtils;
import app.util2.ShortcutHelper;
import app.util2.SignalRowFilter;
import app.util2.StringHelper;
import app.util2.ViewUtils2;
import app.validation2.ValidationManager;

import kotlinx.coroutines.Dispatchers;
import launcher.LauncherUrls;
import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import app.util2.FileUtils2;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.json.JSONArray;
import org.json.JSONObject;

import static app.log.AppLogger.EventPhase.IP;
import static app.log.AppLogger.EventPhase.OP;
import static app.log.AppLogger.LogGroup.ACTION;

/**
 * Action handlers for setting and changing widget values.
 * Most methods take the action's parameter string, whose structure is specific to the targeted widget.
 * Possible target objects are of type GnWidgetDataChanges.
 *
 * Action handlers. Each one reads its parameter string from the Action2, usually as
 * comma-separated names, and looks those names up with findWidget inside the given layout.
 *
 * Widget-level actions. copyData copies a widget's value, or one row, column or entry of it, into
 * another widget, converting data types where ValueConverter allows.
 *
 * Handlers for screen actions. Each handler reads its settings from the action's parameter string
 * and resolves widget names against the source view.
 *
 * Action handler
 *
 * Handlers for configured actions, each receiving the action and the view it runs from. Action
 * parameters are text split into sections by ";" and into items by ",".
 *
 * Widget action handlers that read, write and query data.
 *
 * Contains handlers for widget actions.
 *
 * Action handlers that read their settings from the comma- or semicolon-separated parameter of an
 * Action2 and act on widgets found from the given view.
 *
 * Actions driven by an Action2 whose params string names widgets or views by id, usually as a
 * comma-separated list.
 *
 * Runs widget-bound actions: starting services, Bluetooth scans, joining text, breakpoints,
 * calculations, keeping the screen on and setting widget values.
 *
 * Handlers for widget-bound actions: driving distance, geofence lookup, phone calls, chronometers,
 * focus, progress, text and formats, plus a few small enums and a GPS holder class.
 */
public class WidgetActions {


	private static String logTag = "WidgetActions";
	public static boolean active;
	Handler handler;
	boolean enabled = true;
	private ActionRunner actionRunner;

    public static ProgressDialog progressDialog;

    private int counter;
    private static long lastTime = 0;

	/**
	 * This is set true only while applyToWidgets resets views.
	 */
	public static boolean busy;

  private static final String POINTER_VALUE_TOUR_SCHEDULES = "tourSchedules";
  private static final String POINTER_VALUE_CLIENTS = "clients";

  private static final String TARGET_BEHAVIOUR_ENABLED = "enabled";
  private static final String TARGET_BEHAVIOUR_DISABLED = "disabled";

  private static final String FORMAT_PICKUP_TIME = "HH:mm";
    /**
     * Maps a progress dialog key to the ProgressDialog shown for it.
     */
    private final HashMap cache = new HashMap();
	public static boolean globalFlag;


    private int state = WidgetListeners.NONE;

    Disposable callbackHandler;

    /**
     * This is a non-static inner class, so it can only be created through an enclosing
     * WidgetActions instance.
     */
    public class GpsEntry {
        private DtGps gps;

        public DtGps getGps() {
            return gps;
        }

        public void setGps(DtGps gps) {
            this.gps = gps;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        private String label;
    }

    enum DateKeyword {

        NOW("now"),
        START_TODAY("startToday"),
        START_TODAY_GMT("startTodayGMT"),
        START_TODAY_LOCAL("startTodayLocal"),
        START_TOMORROW_GMT("startTomorrowGMT"),
        START_TOMORROW_LOCAL("startTomorrowLocal"),
        END_TODAY("endToday"),
        START_TOMORROW("startTomorrow"),
        END_TOMORROW("endTomorrow"),
        CALCULATION("calculation");

        DateKeyword(String s) {
            this.value = s;
        }

        private final String value;

        public String getValue() {
            return value;
        }

        /**
         * Matches the exact, case-sensitive keyword text, so "StartToday" matches nothing. Returns
         * null for no match and for a null argument, because equals(null) is false.
         */
        public static DateKeyword findByValue(String dk) {
            for (DateKeyword keyword : DateKeyword.values()) {
                if (keyword.getValue().equals(dk)) {
                    return keyword;
                }
            }

            return null;
        }
    }

    public static enum TimeZoneMode {
        GMT,
        NO_GMT,
        LOCAL
    }

    /**
     * Service names as they appear before the first ';' in a runService value. Matching is exact
     * and case-sensitive, so "NFC" does not match the GnEditText.NFC key unless that key is
     * spelled that way.
     */
    public enum ServiceType {
        NFC(GnEditText.NFC), GPS(GnEditText.GPS), QR(GnEditText.QR), TIMER("timer");
        private final String key;

        ServiceType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Returns null for an unknown key; callers log the name and stop.
         */
        public static ServiceType findByValue(String key) {
            for (ServiceType type : ServiceType.values()) {
                if (type.getKey().equals(key)) {
                    return type;
                }
            }
            return null;
        }
    }

    enum AccountSettingKey {
        DATEFORMAT("dateFormat"),
        TIMEFORMAT("timeFormat"),
        DATETIMEFORMAT("dateTimeFormat"),
        USERNAME("userName"),
        IS24HOURSTIME("is24HoursTime"),
        IS24HOURSDATETIME("is24HoursDateTime"),
        FIRSTDAYOFWEEK("firstDayOfWeek");

        private final String key;

        AccountSettingKey(String ddl) {
            this.key = ddl;
        }

        public String getKey() {
            return key;
        }

        /**
         * Lookups compare keys exactly and case-sensitively, and return null when nothing matches.
         */
        public static AccountSettingKey findByValue(String key) {
            for (AccountSettingKey set : AccountSettingKey.values()) {
                if (set.getKey().equals(key)) return set;
            }
            return null;
        }    }

    enum LogicOperator {
        AND("AND"),
        OR("OR");

        LogicOperator(String label) {
            this.label = label;
        }

        private final String label;

        public String getLabel() {
            return this.label;
        }

        /**
         * The match is exact and case-sensitive, and null is returned when nothing matches.
         */
        public static LogicOperator findByValue(String v) {
            for (LogicOperator ltv : values()) {
                if (ltv.getLabel().equals(v)) {
                    return ltv;
                }
            }
            return null;
        }
    }

    /**
     * Validator types.
     */
    public enum ValidatorType {
        TEXT("TextValidator"),
        REQUIRED("RequiredValidator"),
        COMPARATOR("ComparatorValidator"),
        NUMBER("NumberValidator");

        private final String label;

        ValidatorType(String validatorLabel) {
            this.label = validatorLabel;
        }

        public String getLabel() {
            return this.label;
        }

        /**
         * Labels must match exactly, e.g. "TextValidator". Anything else returns null.
         */
        public static ValidatorType findByValue(String v) {
            for (ValidatorType ltv : values()) {
                if (ltv.getLabel().equals(v)) {
                    return ltv;
                }
            }
            return null;
        }
    }

	/**
	 * Sets up all widgets below the given group and runs the load events of
	 * widgets that declare a before-load action.
	 */
	private void setupWidgets(ViewGroup group, Action2 action) {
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
			if (child.getTag() != null && StringHelper.hasMapKey("gn:act_beforeLoad", child.getTag())) {
				actionRunner.runForTag(child, "gn:act_beforeLoad", action);
				actionRunner.runForTag(child, "gn:act_afterLoad", action);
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
	private LinkedHashMap collectFiles(Action2 action, View view, String widget) {
		LinkedHashMap files = new LinkedHashMap<>();
		GnValue value = resolveObrolioValue(action, view, widget);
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
								address = candidate.getValue(DtSignatures.class).getMediaAddress().get(0);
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
											.getAppStorage(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())
											.getFileById(value.getContainingRow_Id(), fileInfo.getId());
									if (fileStream != null) {
										File file = null;
										try {
											file = File.createTempFile(fileInfo.getId(),
													"." + StringHelper.substringAroundLast(".", false, fileStream.getName()),
													AppDirectories.INSTANCE.getTmpFolder());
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
								File file = new File(FileUtils2.getPathFromUri(StorageManager.getInstance().getContext(),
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
						.getAppStorage(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())
						.getFileById(id, id);
				File file = null;
				if (fileStream != null) {
					try {
						file = AppDirectories.INSTANCE.getAttachmentsFolder().getFile(fileStream.getName());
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

	public static boolean isGpsEnabled(Action2 action, View view) {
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

		private void computeDrivingDistance(final Action2 action, final View view, final GnWidgetDataChanges widgetDataChanges, final GnWidgetDataChanges textWidgetDataChanges, final String formatterText, final String event1, final String event2, String[] widgetParamValues, final GnValue textValueNativeText, final String onCompleteEvent1, final String onCompleteEvent2) {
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

			RouteFetcher.INSTANCE.fetchRoute(locations, new Continuation<Object>() {
				@Override
				public CoroutineContext getContext() {
					// With the unconfined dispatcher, resumeWith runs on whichever thread finishes
					// the fetch. All widget updates and triggers are therefore posted to the main
					// looper.
					return Dispatchers.getUnconfined();
				}

				@Override
				public void resumeWith(Object success) {
					long distance;

					if (success instanceof OSRMResult){
						// Only the first returned route's distance is used.
						distance = ((OSRMResult) success).getRoutes().get(0).getDistance();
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
						text = resolveObrolioValue(action, view, formatterText).toString();
					}

					String finalText = text;
					final GnValue textValue = new DtText(NumberUtils2.formatNumberLocalized(textValueNativeText.getValue(DtText.class).getText(), String.valueOf(kilometers)) + finalText);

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
							getActionRunner(WidgetActions.this).executeActions(actions, view);
						} catch (Exception e) {
							e.printStackTrace();
						}
					});

				}
			});
		}

		private void computeRowsDrivingDistance(final Action2 action, final View view, final DtRows widgetRows, final String widget1, final String widget2, final String formatterText, final String event1, final String event2, String[] widgetParamValues, final GnValue textValueNativeText, final String onCompleteEvent1, final String onCompleteEvent2) {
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

				RouteFetcher.INSTANCE.fetchRoute(locations, new Continuation<Object>() {
					@Override
					public CoroutineContext getContext() {
						return Dispatchers.getUnconfined();
					}

					@Override
					public void resumeWith(Object success) {
						long distance;

						if (success instanceof OSRMResult) {
							distance = ((OSRMResult) success).getRoutes().get(0).getDistance();
						} else {
							AppLogger.logError(AppLogger.LogGroup.EXCEPTION, getLogTag(), "getDrivingDistance: osrmService failure.");
							distance = -1000;
						}

						final double kilometers = distance / 1000.0;

						final GnValue value = new DtNumber(Double.valueOf(kilometers));
						String text = "";
						if (formatterText != null) {
							text = resolveObrolioValue(action, view, formatterText).toString();
						}

						String finalText = text;
						final GnValue textValue;

						if (textValueNativeText == null || textValueNativeText.getValue(DtText.class) == null || textValueNativeText.getValue(DtText.class).getText() == null) {
							// Without a native format text, the kilometres are formatted with the
							// "0.00" pattern.
							textValue = new DtText(NumberUtils2.formatNumberLocalized("0.00", String.valueOf(kilometers)) + finalText);
						} else {
							textValue = new DtText(NumberUtils2.formatNumberLocalized(textValueNativeText.getValue(DtText.class).getText(), String.valueOf(kilometers)) + finalText);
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
								getActionRunner(WidgetActions.this).executeActions(actions, view);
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
								getActionRunner(WidgetActions.this).executeActions(actions, view);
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
						List<EmailAddress> emails = value.getValue(DtEmail.class).getEmails();
						String s="";
						for(EmailAddress emailAddress: emails){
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
			if (!directories.getAttachmentsFolder().getFile(pdf).exists())
				return;
			DtMedia docs = new DtDocuments();
			docs.setMediaAddress(Collections.singletonList(new MediaAddress(directories.getAttachmentsFolder().getFile(pdf).getAbsolutePath())));
			WidgetDataWriter.setData(widgetDataChanges, docs);

			Action2 onHtmlToPdfComplete = new Action2("gn:act_onConverHtmlToPdfComplete",
					StringHelper.getMapValueTrimmed("gn:act_onConverHtmlToPdfComplete", view.getTag()));
			actionRunner.resolveAction(onHtmlToPdfComplete, view);
		}

		/**
		 * Clears the loop context from every parsed action whose string lacks resolveActionString,
		 * so only that action sees the loop index, value and widget. Counting down afterwards
		 * releases the thread waiting in runActionAndWait.
		 */
		private void runActionsAndRelease(String aux, Action2 action, int index, String type, GnWidgetDataChanges widgetDataChanges, String resolveActionString, View view, CountDownLatch countDownLatch) {
			// Parsing Actions for loop
			ActionList actions = ActionParser.parseActions(aux, action, new ActionContext(index, type, widgetDataChanges), null);

			for (Action2 action2 : (Iterable<Action2>) actions) {

				if (!action2.getValue().contains(resolveActionString)) {
					action2.setIndex(-1);
					action2.setKey(null);
					action2.setSource(null);
				}
			}
			actionRunner.executeActions(actions, view);
			countDownLatch.countDown();
		}

		public static String resolveStringArgument(Action2 action, View view, String namespaceText) {
			GnWidgetDataChanges widgetDataChanges = findWidget(action, view, namespaceText);

			String valueRaw = null;
			// The loop value is used only when the named widget is the loop widget of this action.
			if (action != null && action.getSource() != null && action.getSource() == widgetDataChanges) {
				valueRaw = action.getKey();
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
		private void runActionAndWait(Action2 action, View view, int index, String aux, String type, GnWidgetDataChanges widgetDataChanges, String resolveActionString) {
			setProgress(action, view, String.valueOf(index + 1));
			final CountDownLatch countDownLatch = new CountDownLatch(1);

			new Handler(StorageManager.getInstance().getContext().getMainLooper()).post(() -> runActionsAndRelease(aux, action, index, type, widgetDataChanges, resolveActionString, view, countDownLatch) );
			try {
				countDownLatch.await();

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public static int parseIntArgument(Action2 action, View view, String namespaceText) {
			GnWidgetDataChanges widgetDataChanges = findWidget(action, view, namespaceText);

			int valueRaw = -1;
			if (action != null && action.getSource() != null && action.getSource() == widgetDataChanges) {
				valueRaw = action.getIndex();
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
							valueRaw = resolveObrolioValue(action, view, aux).getValue(DtNumber.class).getNumber().intValue();
						}
					}
			}

			return valueRaw;
		}


	private void fireTrigger(String formName, String widgetName, View view){
		String aux = "[gn:act_trigger]|[" + formName + "," + widgetName + "]";
		ActionList actions = ActionParser.parseActions(aux, null, null, null);
		actionRunner.executeActions(actions, view);
	}

    public WidgetActions(ActionRunner actionRunner) {
        this.actionRunner = actionRunner;
    }

    /**
     * Asks for the table's update right using the "table==U" form; a refusal shows a toast and
     * returns false.
     */
    private boolean checkUpdateRights(String table, View callerWidget) {
        Action2 action = new Action2("gn:act_hasTableRights", table + "==U");
        boolean result = checkCrudAccess(action, callerWidget);
        if (!result) {
            Action2 toastAction = new Action2("gn:act_toast", "@string/$noUpdateRightsToast");
            showToast(toastAction, callerWidget);
            return false;

        } else {
            return true;
        }
    }

    /**
     * Iterates over all the views in the form and sets up the NFC edit texts that have an nfc service.
     */
    public static void setupNfcWidgets(View callerWidget) {
        try {
            List<View> views = ViewUtils2.getViewsUnder(ViewUtils2.getActivityOf(callerWidget).rootIds, callerWidget);
            if (views != null) {
                for (View v : views) {
                    // Only NFC-sourced edit texts that already have an NFC service are set up
                    // again.
                    if (v instanceof GnEditText && ((GnEditText) v).gets_sourceType() == GnEditText.SOURCE_VAL_NFC && ((GnEditText) v).getNfcService() != null) {
                        ((GnEditText) v).setupWidget();
                    }
                }
            }
        } catch (Exception e) {
            // Failures are printed and swallowed so the caller continues.
            e.printStackTrace();
        }
    }

    /**
     * Same as the update check but with "==C", showing the no-write-rights toast on refusal.
     */
    private boolean checkWriteRights(String table, View callerWidget) {
        Action2 action = new Action2("gn:act_hasTableRights", table + "==C");
        boolean result = checkCrudAccess(action, callerWidget);
        if (!result) {
            Action2 toastAction = new Action2("gn:act_toast", "@string/$noWriteRightsToast");
            showToast(toastAction, callerWidget);
            return false;

        } else {
            return true;
        }
    }

    /**
     * Resolves the path of the expression provided and returns the value.
     *
     * @return the resolved {@link GnValue}
     */
    public static GnValue resolveObrolioValue(Action2 action, View callerWidget, String expr) {
        int index = -1;
        String key = null;
        GnValue value = null;
        if (expr == null) {
            return null;
        }
        // The resource prefixes are tested before the generic "@" branch, so an expression
        // matching one of them never reaches widget lookup.
        if (expr.startsWith(ResourcePaths.STRING_PREFIX)) {
            String stringValue = ResourceManager.getInstance().getStringForApp(expr);
            value = new DtText(stringValue);
        } else if (expr.startsWith(ResourcePaths.ARRAY_PREFIX)) {
            value = new DtRowsColumn();
            String[] valuesFromArray = ResourceManager.getInstance().getStringArray(expr);
            for (String v : valuesFromArray) {
                ((DtRowsColumn) value).addRow(new DtText(v));
            }
        } else if (expr.startsWith(ResourcePaths.DRAWABLE_PREFIX)) {
            value = new DtPictures();
            ((DtPictures) value).getMediaAddress().add(new MediaAddress(expr));
        } else if (expr.startsWith("@")) {
            GnWidgetDataChanges obrolioView = findWidget(action, callerWidget, expr);
            // The action's own index and key are inherited only when the expression points at the
            // very widget the action was fired for (reference equality); a parenthesised part
            // below overrides them.
            if (action != null && action.getSource() != null && action.getSource() == obrolioView) {
                index = action.getIndex();
                key = action.getKey();
            }
            // A single parenthesised group holds a numeric index, or an id or variable reference
            // that must resolve to a number, or else a key. With two groups the first is the index
            // and the last the key: "(2)" gives index 2, "(name)" gives key "name", and
            // "(2)(name)" gives both.
            if(expr.contains("(")) {
                if ((expr.indexOf("(") == expr.lastIndexOf("("))) {
                    String indexValueAsString = expr.substring(expr.indexOf("(")+1, expr.indexOf(")"));
                    try {
                        index = Integer.parseInt(indexValueAsString);
                    } catch (Exception e) {
                        if(indexValueAsString.startsWith(ResourcePaths.ID_PREFIX) || indexValueAsString.startsWith(ResourcePaths.VARIABLE_PREFIX)) {
                            GnValue indexGnValue = resolveObrolioValue(action, callerWidget, indexValueAsString);
                            index = indexGnValue.getValue(DtNumber.class).getNumber().intValue();
                        } else {
                            key = indexValueAsString;
                        }
                    }
                } else {
                    index = Integer.parseInt(expr.substring(expr.indexOf("(")+1,expr.indexOf(")")));
                    key = expr.substring(expr.lastIndexOf("(")+1, expr.lastIndexOf(")"));
                }
            }

            // With neither index nor key the whole widget value is returned, cloned when present
            // so that changes made by the caller do not reach the widget's data; a null value
            // stays null.
            if (index == -1 && (key == null || key.equals(""))) {
                if (obrolioView != null) {
                    GnValue originalValue = obrolioView.getData();
                    if(originalValue == null){
                        value = obrolioView.getData();
                    } else {
                        value = obrolioView.getData().clone();
                    }
                }
            } else {
                GnValue originalValue = obrolioView.getData();
                if (originalValue == null) {
                    // Addressing into a widget whose data is null logs and returns null.
                    AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "getObrolioValue " + expr + " value is null.");
                    return null;

                }

                // Data types not listed here, and keys not listed in the inner switches, leave the
                // value null.
                switch (originalValue.getDataType()) {
                    case ASSIGNMENT:
                        DtAssignment dtAssignment = (DtAssignment) originalValue;
                        DtAssignmentItem assignmentItem = dtAssignment.getAssignmentList().get(index);
                        value = assignmentItem.get(key);
                        break;
                    case DOCUMENTS:
                    case SIGNATURES:
                    case PICTURES:
                        DtMedia dtMedia = (DtMedia) originalValue;
                        MediaAddress ma = dtMedia.getMediaAddress().get(index);
                        // Path-sourced media expose only "mediaAddress"; the file-info keys exist
                        // only for database-sourced media.
                        if (ma.getSourceType() == MediaAddress.MediaSourceType.PATH) {
                            switch (key) {
                                case "mediaAddress":
                                    value = new DtText(ma.getMediaAddress());
                                    break;
                            }
                        } else if(ma.getSourceType() == MediaAddress.MediaSourceType.DATABASE){
                            switch (key) {
                                case "id":
                                    value = new DtText(ma.getFileInfo().getId());
                                    break;
                                case "filename":
                                    value = new DtText(ma.getFileInfo().getFilename());
                                    break;
                                case "thumbnailId":
                                    value = new DtText(ma.getFileInfo().getThumbnailId());
                                    break;
                                case "size":
                                    value = new DtNumber(ma.getFileInfo().getSize());
                                    break;
                                case "timestamp":
                                    value = new DtDateTime(ma.getFileInfo().getTimestamp());
                                    break;
                                case "uploadedBy":
                                    value = new DtText(ma.getFileInfo().getUploadedBy());
                                    break;
                                case "isFileRenamed":
                                    value = new DtStatus(ma.isFileRenamed());
                                    break;
                                case "mediaAddress":
                                    value = new DtText(ma.getMediaAddress());
                                    break;
                                case "dbEntryId":
                                    value = new DtText(ma.getDbEntryId());
                                    break;
                            }
                        }
                        break;
                    case ROWSCOLUMN:
                        DtRowsColumn dtRowsColumn = (DtRowsColumn) originalValue;
                        value = dtRowsColumn;
                        // A negative index returns the whole column rather than a single entry.
                        if (index >= 0) {
                            value = dtRowsColumn.getRowsColumn().get(index);
                        }
                        break;
                    case ROWS:
                        DtRows dtRows = (DtRows) originalValue;
                        value = dtRows;
                        // Without a key and with a non-negative index the whole rows value is
                        // returned unchanged.
                        if (key != null || index < 0) {
                            DtRow dtRow = dtRows.getRows().get(index);
                            value = dtRow.get(key);
                        }
                        break;
                    case POINTER:
                        DtPointer dtPointer = (DtPointer) originalValue;
                        switch (key) {
                            case "id":
                                value = dtPointer.getValue(DtPointer.class).getId();
                                break;
                            case "value":
                                value = dtPointer.getValue(DtPointer.class).getValue();
                                break;
                            case "original":
                                value = dtPointer.getValue(DtPointer.class).getOriginalValue();
                                break;
                        }
                        break;
                    case LOOKUP:
                        DtLookup dtLookup = (DtLookup) originalValue;
                        switch (key) {
                            case "value":
                                value = dtLookup.getValue();
                                break;
                            case "reference":
                                value = dtLookup.getReference();
                                break;
                        }
                        break;
                    case EMAIL:
                        DtEmail dtEmail = (DtEmail) originalValue;
                        value = new DtText(dtEmail.getEmails().get(index).get(key));
                        break;
                    case PHONENUMBERS:
                        DtPhoneNumbers dtPhoneNumbers = (DtPhoneNumbers) originalValue;
                        value = new DtText(dtPhoneNumbers.getPhoneNumbers().get(index).get(key));
                        break;
                }
            }
        } else {
            // An expression not starting with "@" is taken as literal text.
            value = new DtText(expr);
        }

        return value;
    }

    private DtRow buildPickupRow(DtText id, DtPointer tourID, DtPointer clientId, DtText streetname,
                                 DtText city, DtNumber priority, DtTime pickupTime, String isHidden,
                                 DtText visitDetailsMessage, boolean isExternal){

        // clientId must not be null; only its text form is kept.
        DtText client = new DtText(clientId.getValueAsString());

        // A missing street or city becomes an empty string, so a null street with city
        // "Springfield" gives the address " Springfield".
        StringBuilder addressBuilder = new StringBuilder();
        addressBuilder.append(streetname != null ? streetname.getText() : "");
        addressBuilder.append(" ");
        addressBuilder.append(city != null ? city.getText() : "");
        DtText address = new DtText(addressBuilder.toString());
        // A missing message becomes empty text so the row never holds null under this key.
        if(visitDetailsMessage == null){
            visitDetailsMessage = new DtText("");
        }
        DtText hiddenText = new DtText(isHidden);
        DtStatus isExternalWrapper = new DtStatus(isExternal);

        DtRow dtRow = new DtRow();
        dtRow.put("_id", id);
        dtRow.put("tour", tourID);
        dtRow.put("client", client);
        dtRow.put("address", address);
        // The visit details message is stored under "pickupTime", while the actual time goes under
        // "pickupTimeReal".
        dtRow.put("pickupTime", visitDetailsMessage);
        dtRow.put("priority", priority);
        dtRow.put("pickupTimeReal", pickupTime);
        dtRow.put("hiddenColor", hiddenText);
        dtRow.put("isExternal", isExternalWrapper);
        return dtRow;
    }

    public static ActionList splitActionChain(Action2 action) {
        ActionList chain = new ActionList();
        if (action.getActionList() != null) {
            boolean skip = false;
            // The loop walks a copy because entries are removed from the original chain while
            // iterating. Everything after the given action moves to the new list and is re-pointed
            // at it, so splitting [A, B, C] at A leaves [A] and returns [B, C]. A null chain, or
            // an action absent from its own chain, yields an empty list.
            for (Action2 a : new ArrayList<Action2>(action.getActionList())) {
                if (a == action)
                    skip = true;
                else if (skip) {
                    action.getActionList().remove(a);
                    a.setActionList(chain);
                    chain.add(a);
                }
            }
        }
        return chain;
    }


    /**
     * Returns the android:id attribute from the widget's tag without the "@+id/" prefix, so
     * "@+id/total" becomes "total". The result is null when there is no tag or no id.
     */
    private String widgetId(View widget) {
        String id = null;
        if (widget.getTag() != null) {
            id = StringHelper.getMapValueTrimmed("android:id", widget.getTag());
            if (id != null)
                id = id.replace("@+id/", "");
        }
        return id;
    }

    private DtRows queryAssignments(GnValue assignmentValue, ArrayList whereValue, String tableName, String where,
                                    ArrayList params, QueryType type, int rowCount, int rowOffset, String orderBy) {
        DtAssignment assignment = assignmentValue.getValue(DtAssignment.class);
        DtRows values = null;
        if (assignment.getAssignmentList().size() > 0) {
            for (DtAssignmentItem assignmentItem : assignment.getAssignmentList()) {
                ArrayList whereValues = new ArrayList();
                for (int i = 0; i < whereValue.size();i++) {
                    // Where and param entries that are the very same object as assignmentValue act
                    // as placeholders; each is replaced by the current item's "id" as text, and
                    // one query runs per assignment item.
                    if (whereValue.get(i) == assignmentValue) {
                        whereValues.add(assignmentItem.get("id").toString());
                    } else {
                        whereValues.add(whereValue.get(i));
                    }
                }

                ArrayList paramsValues = null;
                if (params != null) {
                    paramsValues = new ArrayList();
                    for (int i = 0; i < params.size();i++) {
                        if (params.get(i) == assignmentValue)
                            paramsValues.add(assignmentItem.get("id").toString());
                        else
                            paramsValues.add(params.get(i));
                    }
                }

                DtRows data = StorageManager.getInstance().query(tableName, where, whereValues, paramsValues, type, rowCount, rowOffset, null, orderBy);

                // The first result's row list is adopted as is and later results are appended to
                // it. For COUNT queries the "$count" of the first row is summed instead, so counts
                // 2, 0 and 5 from three items give 7.
                if (values == null) {
                    values = new DtRows();
                    if (data != null)
                        values.setRows(data.getRows());
                } else {
                    if (data != null) {
                        if (type == QueryType.COUNT) {
                            int countVal1 = values.getRows().get(0).get("$count").getValue(DtNumber.class).getNumber().intValue();
                            int countVal2 = data.getRows().get(0).get("$count").getValue(DtNumber.class).getNumber().intValue();
                            values.getRows().get(0).get("$count").getValue(DtNumber.class).setNumber(countVal1 + countVal2);
                        } else {
                            values.getRows().addAll(data.getRows());
                        }
                    }
                }
            }
        } else {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "assignmentKey is empty!");
            values = new DtRows();
        }
        return values;
    }

    private long evaluateDateExpression(Action2 action, View callerWidget, String expression) {

        if (expression == null) {
            return 0;
        }

        // Names following the variable prefix are collected first, then the prefix is stripped so
        // the expression refers to them by bare name.
        ArrayList<String> vars = new ArrayList<String>(StringHelper.findAllGroups(ResourcePaths.VARIABLE_PREFIX + "([a-zA-Z0-9_]+)", expression));
        expression = expression.replace(ResourcePaths.VARIABLE_PREFIX, "");

        // longer keywords are checked before the shorter ones they contain
        if (expression.contains(DateKeyword.START_TODAY_GMT.getValue())) {
            vars.add(DateKeyword.START_TODAY_GMT.getValue());
        } else if (expression.contains(DateKeyword.START_TODAY_LOCAL.getValue())) {
            vars.add(DateKeyword.START_TODAY_LOCAL.getValue());
        } else if (expression.contains(DateKeyword.START_TODAY.getValue())) {
            vars.add(DateKeyword.START_TODAY.getValue());
        }

        // As above, at most one of the three start-of-tomorrow keywords is added.
        if (expression.contains(DateKeyword.START_TOMORROW_GMT.getValue())) {
            vars.add(DateKeyword.START_TOMORROW_GMT.getValue());
        } else if(expression.contains(DateKeyword.START_TOMORROW_LOCAL.getValue())){
            vars.add(DateKeyword.START_TOMORROW_LOCAL.getValue());
        } else if (expression.contains(DateKeyword.START_TOMORROW.getValue())) {
            vars.add(DateKeyword.START_TOMORROW.getValue());
        }

        if (expression.contains(DateKeyword.NOW.getValue())) {
            vars.add(DateKeyword.NOW.getValue());
        }

        if (expression.contains(DateKeyword.END_TODAY.getValue())) {
            vars.add(DateKeyword.END_TODAY.getValue());
        }

        if (expression.contains(DateKeyword.END_TOMORROW.getValue())) {
            vars.add(DateKeyword.END_TOMORROW.getValue());
        }

        Expression calc = new ExpressionBuilder(expression).variables(vars.toArray(new String[vars.size()])).build();

        if (vars.contains(DateKeyword.START_TODAY_GMT.getValue())) {
            calc.setVariable(DateKeyword.START_TODAY_GMT.getValue(), DateUtils2.startOfDayIn(System.currentTimeMillis(), TimeZoneMode.GMT));
        } else if (vars.contains(DateKeyword.START_TODAY.getValue())) {
            calc.setVariable(DateKeyword.START_TODAY.getValue(), DateUtils2.startOfDay(System.currentTimeMillis()));
        } else if (vars.contains(DateKeyword.START_TODAY_LOCAL.getValue())) {
            calc.setVariable(DateKeyword.START_TODAY_LOCAL.getValue(), DateUtils2.startOfDayIn(System.currentTimeMillis(), TimeZoneMode.LOCAL));
        }

        if (vars.contains(DateKeyword.START_TOMORROW_GMT.getValue())) {
            calc.setVariable(DateKeyword.START_TOMORROW_GMT.getValue(), DateUtils2.startOfNextDayIn(System.currentTimeMillis(), TimeZoneMode.GMT));
        } else if (vars.contains(DateKeyword.START_TOMORROW.getValue())) {
            calc.setVariable(DateKeyword.START_TOMORROW.getValue(), DateUtils2.startOfNextDay(System.currentTimeMillis()));
        } else if (vars.contains(DateKeyword.START_TOMORROW_LOCAL.getValue())) {
            calc.setVariable(DateKeyword.START_TOMORROW_LOCAL.getValue(), DateUtils2.startOfNextDayIn(System.currentTimeMillis(), TimeZoneMode.LOCAL));
        }

        if (vars.contains(DateKeyword.NOW.getValue())) {
            calc.setVariable(DateKeyword.NOW.getValue(), System.currentTimeMillis());
        }

        if (vars.contains(DateKeyword.END_TODAY.getValue())) {
            calc.setVariable(DateKeyword.END_TODAY.getValue(), DateUtils2.endOfDay(System.currentTimeMillis()));
        }

        if (vars.contains(DateKeyword.END_TOMORROW.getValue())) {
            calc.setVariable(DateKeyword.END_TOMORROW.getValue(), DateUtils2.endOfNextDay(System.currentTimeMillis()));
        }

        // Every collected name, date keywords included, is also looked up as a variable, and only
        // NUMBER results are passed on; this runs after the keyword values are given.
        for (String var : vars) {
            GnValue gnValue = resolveObrolioValue(action, callerWidget, ResourcePaths.VARIABLE_PREFIX + var);
            if (gnValue != null && gnValue.getDataType() == DataType.NUMBER) {
                calc.setVariable(var, gnValue.getValue(DtNumber.class).getNumber().doubleValue());
            }

        }

        try {
            double result = calc.evaluate();
            // The result is truncated toward zero, so 1500.9 becomes 1500.
            return Double.valueOf(result).longValue();

        } catch (ArithmeticException e) {
            e.printStackTrace();

        } catch (Exception e) {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,
                    null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxCalcInvalidFormula") + e.getMessage());
        }

        return 0;
    }

    private DtRows queryByRowsOrColumn(GnValue rowsColumnValue, ArrayList whereValue, String tableName, String where,
                                       ArrayList params, QueryType type, int rowCount, int rowOffset, String orderBy) {

        DtRows values = null;

        // Data types other than ROWS and ROWSCOLUMN return null.
        if (rowsColumnValue.getDataType() == DataType.ROWS) {
            List<DtRow> rowsColumn = rowsColumnValue.getValue(DtRows.class).getRows();
            if (rowsColumn.size() > 0) {
                // Only DtIBeacon entries are queried, each substituting its iBeacon text for the
                // placeholder. Params are passed through unchanged here, and counts are not
                // summed; the rows are appended.
                for (Object o : rowsColumn) {
                    if (o instanceof DtIBeacon) {
                        DtIBeacon rowColumn = (DtIBeacon) o;
                        ArrayList whereValues = new ArrayList();
                        for (int i = 0; i < whereValue.size(); i++) {
                            if (whereValue.get(i) == rowsColumnValue)
                                whereValues.add((rowColumn.getIBeacon()).toString());
                            else
                                whereValues.add(whereValue.get(i));
                        }

                        DtRows data = StorageManager.getInstance().query(tableName, where, whereValues, params, type, rowCount, rowOffset, null, orderBy);
                        if (values == null) {
                            values = new DtRows();
                            values.setRows(data.getRows());
                        } else {
                            values.getRows().addAll(data.getRows());
                        }
                    }
                }
            } else {
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "rowsColumnKey is empty!");
                values = new DtRows();
            }
        } else if (rowsColumnValue.getDataType() == DataType.ROWSCOLUMN) {
            List<GnValue> rowsColumn = rowsColumnValue.getValue(DtRowsColumn.class).getRowsColumn();
            if (rowsColumn.size() > 0) {
                for (Object o : rowsColumn) {
                    ArrayList whereValues = new ArrayList();
                    for (int i = 0; i < whereValue.size(); i++) {
                        if (whereValue.get(i) == rowsColumnValue)
                            whereValues.add(o.toString());
                        else
                            whereValues.add(whereValue.get(i));
                    }


                    // params must not be null in this branch. Entries identical to rowsColumnValue
                    // are replaced by the element's text, as in the where values.
                    ArrayList paramsValues = new ArrayList();
                    for (int i = 0; i < params.size(); i++) {
                        if (params.get(i) == rowsColumnValue)
                            paramsValues.add(o.toString());
                        else
                            paramsValues.add(params.get(i));
                    }

                    DtRows data = StorageManager.getInstance().query(tableName, where, whereValues, paramsValues, type, rowCount, rowOffset, null, orderBy);
                    if (values == null) {
                        values = new DtRows();
                        values.setRows(data.getRows());
                    } else {
                        if (type == QueryType.COUNT) {
                            int countVal1 = values.getRows().get(0).get("$count").getValue(DtNumber.class).getNumber().intValue();
                            int countVal2 = data.getRows().get(0).get("$count").getValue(DtNumber.class).getNumber().intValue();
                            values.getRows().get(0).get("$count").getValue(DtNumber.class).setNumber(countVal1 + countVal2);
                        } else {
                            values.getRows().addAll(data.getRows());
                        }
                    }
                }
            } else {
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "rowsColumnKey is empty!");
                values = new DtRows();
            }
        }
        return values;
    }

	public boolean toLayoutSwitch(Action2 myAction, View context) {
		long startTime = System.currentTimeMillis();

		String targetId;
		boolean isAnimated = false;
		String[] args = myAction.getValue().split(",");

		targetId = StringHelper.elementAt(args, 0);

		// Any non-null second argument turns animation on, whatever its text.
		if (StringHelper.elementAt(args, 1) != null) isAnimated = true;

		hideKeyboard();

		// The tab-free, trimmed target id is written back into the action arguments.
		myAction.setValue(targetId.replace("\t", "").trim());
		FragmentViewPager viewPager = getViewPager();
		((LayoutActivity) StorageManager.getInstance().getContext()).backPressedFlag = false;
		// In the RIGHT state the switch becomes a single step back and the state returns to NONE.
		if (state == WidgetListeners.RIGHT) {
			goLayoutBack(new Action2(myAction.getName(), "1"), context);
			state = WidgetListeners.NONE;
			return true;
		}
		if (!ViewCache.containsView(ViewUtils2.getIdByName(targetId, getLayoutTable()))) {
			GnWidgetDataChanges tmpView = findWidget(myAction, context, targetId);
			if (tmpView != null) {
				if (tmpView instanceof GnDropDown) {//check to see if viewpager dropdown
					GnDropDown viewsDropDown = (GnDropDown) tmpView;
					// For a tab dropdown backed by a string array, the selected entry picks the
					// target screen: "<key>" holds the labels and "<key>_value" holds screen ids
					// at the same positions.
					if (viewsDropDown.getSourceType() == GnDropDown.SOURCE_VAL_RES.intValue()) {//if tab button using stringArray
						String dataKey = StringHelper.getMapValueTrimmed("gn:data_source_key_local", viewsDropDown.getTag());
						if (dataKey != null) {
							String[] values = ResourceManager.getInstance().getStringArray(dataKey);
							String[] actions = ResourceManager.getInstance().getStringArray(dataKey + "_value");
							String selectedValue = ((DropdownData) viewsDropDown.getSelectedItem()).getValue().toString();
							int i;
							for (i = 0; i < values.length; i++) {
								if (selectedValue.equals(values[i])) {
									myAction.setValue("@+id/" + actions[i]);//new targetId as a screenId ("@+id/screenId")
									targetId = myAction.getValue();
									break;
								}
							}
							// Returns false when the label array is empty; if no label matches,
							// the target id stays unchanged.
							if (values.length <= 0 || i < 0 || i > values.length) {
								return false;
							}
						}
					}
				}
			}
		}
		int idByName;
		if (!ViewCache.containsView(ViewUtils2.getIdByName(targetId, getLayoutTable()))) {
			idByName = ViewUtils2.getIdByName(targetId, getLayoutTable());//layout not created yet
			// An unknown id triggers a layout load; if loadLayout returns true the switch stops,
			// otherwise the id is looked up again.
			if (idByName == -1) {
				if (ViewUtils2.loadLayout(targetId, ((LayoutActivity) StorageManager.getInstance().getContext()).getResources().getConfiguration().orientation, false)) {
					return false;
				}
				idByName = ViewUtils2.getIdByName(targetId, getLayoutTable());
			}
		} else {//layout already created
			if (ViewUtils2.getIdByName(targetId, getLayoutTable()) == -1) {
				AppLogger.log(LogGroup.ACTION, logTag, "Target view can not be created");
				return false;

			}

			idByName = ViewUtils2.getIdByName(targetId, getLayoutTable());
		}
		// An id of -1 here means the layout is not available yet, so only a toast is shown and
		// false is returned.
		if (idByName != -1) {//process if the target layout has been found
			AppLogger.log(LogGroup.SPEED, logTag, "ActionsRepository.AFTERPREACTIONEXECUTE toLayoutSwitch(): " + (double) (System.currentTimeMillis() - startTime) / 1000);
			// Long-click switches, direct or nested, clear the back-pressed flag.
			if((myAction.getName().equals("gn:act_toLayoutLongClick"))||myAction.hasNested(myAction, "gn:act_setLongClick")) {
				((LayoutActivity) StorageManager.getInstance().getContext()).clearBackPressedFlag();
			}
			try {
				int indexOf = getLayoutItems().indexOf(idByName);
				// A layout not yet in the list is appended and the pager root ids are refreshed,
				// so indexOf gives its new position.
				if (indexOf == -1) {
					getLayoutItems().add(idByName);//newly added sub view
					((LayoutActivity) StorageManager.getInstance().getContext()).viewPager.setRootIds(getLayoutItems());
					indexOf = getLayoutItems().indexOf(idByName);
				}
				AppLogger.log(LogGroup.INFO, logTag, "Switching to view : toLayoutSwitch() " + indexOf);
				LayoutActivity lA = LayoutActivity.currentInstance;
				// The previous screen id is read before setCurrentItem, while getCurrentItem still
				// points at the page being left; after the switch it would name the new page.
				viewPager.setPreviousScreenId((String)lA.previousScreens.get(lA.rootIds.get(viewPager.getCurrentItem())));
				viewPager.setCurrentItem(indexOf, isAnimated);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			AppLogger.log(LogGroup.SPEED, logTag, "ActionsRepository.BEFORE ACTIONS toLayoutSwitch(): " + (double) (System.currentTimeMillis() - startTime) / 1000);
			View removeWidgetsAncestor = ViewCache.getView(ViewUtils2.findAncestorIdIn(getLayoutItems(), context));
			if (removeWidgetsAncestor != null) {
				actionRunner.removeAllWidgets(removeWidgetsAncestor);
			}

			//delete empty fields if reloading target layout
			if (ViewCache.containsRootId(idByName)) {
				applyToWidgets("", ViewUtils2.getViewById(idByName));
				List<View> tmpViews = new ArrayList<View>();
				for (View view : (List<View>) ViewUtils2.getViewsUnder(getLayoutItems(), ViewUtils2.getViewById(idByName))) {
					if (StringHelper.hasMapKey("android:id", view.getTag())) {
						if (StringHelper.hasMapKey("gn:s_text", view.getTag())) {
							if (view instanceof GnEditText) {
								GnEditText tmpET = (GnEditText) view;
								if (tmpET.getText().length() == 0) {
									tmpET.getEditText().setText(ResourceManager.getInstance().getStringForApp(StringHelper.getMapValueTrimmed("gn:s_text", tmpET.getTag())));
								}
							}
						}
					}
				}
			}
			// Widgets are set up before the beforeLoad and afterLoad actions run, so those actions
			// see configured widgets.
			actionRunner.setupAllWidgets(ViewUtils2.getViewById(idByName));
			actionRunner.runForTag(ViewUtils2.getViewById(idByName), "gn:act_beforeLoad", myAction);
			actionRunner.runForTag(ViewUtils2.getViewById(idByName), "gn:act_afterLoad", myAction);
			AppLogger.log(LogGroup.SPEED, logTag, "ActionsRepository.AFTER ACTIONS toLayoutSwitch(): " + (double) (System.currentTimeMillis() - startTime) / 1000);
			// The backup runs in the background after the actions of the new layout have finished.
			BackupManager.backupInBackground((LayoutActivity) StorageManager.getInstance().getContext());
			AppLogger.log(LogGroup.SPEED, logTag, "ActionsRepository.toLayoutSwitch(): " + (double) (System.currentTimeMillis() - startTime) / 1000);
		} else {// show toast
			try{
				if (StorageManager.getInstance().getContext() != null && StorageManager.getInstance().getContext() instanceof  Activity && !((Activity)StorageManager.getInstance().getContext()).isDestroyed()) {
					ToastManager.show(StorageManager.getInstance().getContext(), "()", "Requested layout still loading try again in few seconds", Toast.LENGTH_SHORT);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}

	/**
	 * Only ProgressDialog entries are dismissed; entries of other types are dropped from the cache
	 * without being dismissed.
	 */
	public void dismissDialogs() {
		Collection<Dialog> dialogs = this.cache.values();
		for(Dialog d : dialogs) {
			if(d instanceof ProgressDialog) {
				DialogManager.INSTANCE.dismissProgressDialog((ProgressDialog) d);
			}
		}
		cache.clear();
	}

	/**
	 * Arguments are "targetId;col1,col2"; the columns are removed from every row in place.
	 */
	public void removeRowsColumns(Action2 action, View view) {
		String[] paramStr = action.getValue().split(";");
		String targetId = paramStr[0];
		String[] columns = paramStr[1].split(",");

		if (targetId == null) {
			AppLogger.log(LogGroup.ACTION, logTag, "removeRowsColumn targetId must be entered.");
			return;
		}

		GnValue obrolioValue = resolveObrolioValue(action, view, targetId);

		if (obrolioValue.getDataType() != DataType.ROWS) {
			AppLogger.log(LogGroup.ACTION, logTag, "removeRowsColumn must be Rows DT. Aborting");
			return;
		}

		DtRows value = obrolioValue.getValue(DtRows.class);
		for (DtRow row : value.getRows()) {
			for (String columnsId : columns) {
				row.remove(columnsId);
			}

		}
		AppLogger.log(LogGroup.ACTION, logTag, "removeRowsColumn - columns removed");

	}

	/**
	 * Arguments are "listId,columnId,targetId", and "@+id/" is stripped from the target id.
	 */
	public void setRowColumnId(Action2 action, View view) {
		// Sets the column id of the target value in the list row identified by "rowId"
		String[] paramStr = action.getValue().split(",");
		String listId = paramStr[0];
		String columnId = paramStr[1];
		String targetId = paramStr[2].replace("@+id/","");


		// Lookups stay inside the enclosing list item, so the "rowId" text view is the one of the
		// same row.
		ViewGroup listGroup = ViewUtils2.getListAncestor((ViewGroup)view);//search within the list area
		View viewAny = ViewUtils2.findViewAny(listGroup, listId);

		if (viewAny != null && viewAny instanceof GnListView) {

			GnListView list = (GnListView) viewAny;
			View targetLastView = ViewUtils2.findViewByIdName(listGroup, targetId);
			TextView viewRowId = (TextView) ViewUtils2.findViewByIdName(listGroup, "rowId");

			DtRows data = (list.getData()).getValue(DtRows.class);

			// The value is written only when the row id names an existing row.
			if (data!=null && viewRowId.getText() != null && RowUtils.findRowById(data, viewRowId.getText().toString()) != null) {
				GnValue value = ((GnWidgetDataChanges) targetLastView).getData();

				if (value != null) {
					value.setColumn_Id(columnId);
					RowUtils.upsertValue(viewRowId.getText().toString(), data, value, true);// update row column information about Id
				}
			}
		} else if ( viewAny !=null && viewAny instanceof GnTableView){
			GnTableView list = (GnTableView) viewAny;
			View targetLastView = ViewUtils2.findViewByIdName(listGroup, targetId);
			TextView viewRowId = (TextView) ViewUtils2.findViewByIdName(listGroup, "rowId");
			DtRows data = (list.getData()).getValue(DtRows.class);
			if (data!=null && viewRowId.getText() != null && RowUtils.findRowById(data, viewRowId.getText().toString()) != null) {
				GnValue value = ((GnWidgetDataChanges) targetLastView).getData();
				if (value != null) {
					value.setColumn_Id(columnId);
					RowUtils.upsertValue(viewRowId.getText().toString(), data, value, true);// update row column information about Id
				}
			}
		}
	}

	public void enableServices(Action2 myAction, View context) {

		String serviceName = null;
		String[] targetIds = null;

		// Arguments are "service;id1,id2,…"; without a ";" the service name stays null and the
		// method returns.
		if (myAction.getValue().contains(";")) {
			String[] signals = myAction.getValue().split(";");
			serviceName = StringHelper.elementAt(signals, 0);

			if (StringHelper.elementAt(signals, 1) != null) {
				targetIds = StringHelper.elementAt(signals, 1).split(",");
			} else {
				AppLogger.log(LogGroup.ACTION, logTag, "Invalid service target id's");
			}
		}

		if (serviceName == null) {
			AppLogger.log(LogGroup.ACTION, logTag, "Service name can not be null");
			return;
		}

		if (targetIds == null) {
			AppLogger.log(LogGroup.ACTION, logTag, "No targets defined to attach to service. Aborting");
			return;
		}

		ServiceType serviceType = ServiceType.findByValue(serviceName);

		if (serviceType == null) {
			AppLogger.log(LogGroup.ACTION, logTag, "Service by name " + serviceName + " does not exist.");
			return;
		}

		for (String targetId : targetIds) {

			GnWidgetDataChanges targetView = findWidget(myAction, context, targetId);

			if (targetView == null) {
				AppLogger.log(LogGroup.ACTION, logTag, "Target not found:" + targetId + " . Skipping target.");
				continue;
			}

			// Although named enable, this removes handlers: NFC the secondary, GPS the primary, QR
			// the tertiary. TIMER has no case, so its targets are left untouched.
			switch (serviceType) {

				case NFC:

					WidgetChangeRegistry.getInstance().removeSecondaryHandler(targetView);
					break;

				case GPS:
					WidgetChangeRegistry.getInstance().removePrimaryHandler(targetView);
					break;

				case QR:
					WidgetChangeRegistry.getInstance().removeTertiaryHandler(targetView);
					break;

			}

		}

	}

	/**
	 * The first part may be "sourceId,index"; a valid index updates that single row directly.
	 */
	public void updateRows(Action2 action, View view) {
		// updateRows(sourceId, columnId (optional), columnValue (optional), updateColumnId, updateColumnValue)
		String[] argumentsAll = action.getValue().split(";");

		DtRow valueMapToUpdate = new DtRow();
		DtRow valueMapToFind = new DtRow();

		//arguments
		String[] targetsWillFind = argumentsAll[0].split(",");
		String[] columnIdsToFind = null;
		String[] columnValuesToFind = null;
		if(argumentsAll.length>1) {
			columnIdsToFind=argumentsAll[1].split(",");
		}
		if(argumentsAll.length>2) {
			columnValuesToFind=argumentsAll[2].split(",");
		}
		String[] colmumnIdsToUpdate = null;
		if(argumentsAll.length>3) {
			colmumnIdsToUpdate = argumentsAll[3].split(",");
		}
		String[] colmumnValuesToUpdate = null;
		if(argumentsAll.length>4) {
			colmumnValuesToUpdate = argumentsAll[4].split(",");
		}

		String targetId = targetsWillFind[0];
		String indexVal = "";

		if (targetsWillFind.length > 1) {
			indexVal = targetsWillFind[1]; //identifies index in rows - may contain variable expression
		}

		GnValue obrolioValue = getObrolioValue(action, view, targetId);
		int rowIndex = -1;

		// The index part may be a variable expression; if it cannot be resolved to a number,
		// rowIndex stays -1 and rows are matched by column values.
		if (!indexVal.equals("")) {
			GnValue resolveObrolioValue = resolveObrolioValue(action, view, indexVal);

			try {
				rowIndex = resolveObrolioValue.getValue(DtNumber.class).getNumber().intValue();
			} catch (Exception e) {
				rowIndex = -1;
			}

		}
		//make DT row for search conditions
		if (rowIndex == -1) {
			int valueIndex = 0;
			// Column ids and values are paired by position, so the two lists need the same length.
			for (String column_Id : columnIdsToFind) {
				GnValue obrolioValueToFind = resolveObrolioValue(action, view, columnValuesToFind[valueIndex]);
				valueMapToFind.put(column_Id, obrolioValueToFind);
				valueIndex++;
			}
		}
		//make DT row for update
		int updateIndex = 0;
		// Update column ids and values are paired by position as well.
		for (String column_Id : colmumnIdsToUpdate) {
			GnValue obrolioValueToUpdate = resolveObrolioValue(action, view, colmumnValuesToUpdate[updateIndex]);
			valueMapToUpdate.put(column_Id, obrolioValueToUpdate);
			updateIndex++;
		}

		if (obrolioValue != null && obrolioValue instanceof DtRows) {

			DtRows rowsValue = obrolioValue.getValue(DtRows.class);

			DtRow checkKey;
			if (rowIndex != -1) {
				Set<String> keySet = valueMapToUpdate.keySet();
				DtRow currRow = rowsValue.getRows().get(rowIndex);
				for (String key : keySet) {
					currRow.put(key, valueMapToUpdate.get(key));
				}
			} else {
				for (DtRow row : rowsValue.getRows()) {

					boolean found = true;
					checkKey = row;
					// A row matches only if every search column exists in it and its string form
					// equals the search value; with no search columns every row matches.
					for (String key : valueMapToFind.keySet()) {
						GnValue checkValue = checkKey.get(key);
						if (checkValue != null) {
							if (valueMapToFind.get(key)!= null ) {
								GnValue columnClause= valueMapToFind.get(key);
								if (checkValue.toString().equals(columnClause.toString())) {
									found = true;
								} else {
									found = false;
									break;
								}
							} else {
								found = false;
								break;
							}
						} else {
							found = false;
							break;
						}
					}

					if (found) {

						// The same GnValue instance is put into every matching row.
						for (String key : valueMapToUpdate.keySet()) {
							row.put(key, valueMapToUpdate.get(key));
						}

					}
				}

			}

			// The changed rows are pushed back into the widget so it shows the update.
			GnWidgetDataChanges findWidget = findWidget(action, view, targetId);
			findWidget.setData(obrolioValue);

		}
	}

	/**
	 * Runs only when the PREF_KEY_VIBRATE preference is true; it defaults to false.
	 */
	public void vibrate(Action2 myAction, View targetView) {

		if (PreferenceUtils.getBoolean("PREF_KEY_VIBRATE", Boolean.FALSE)) {

			String[] values = myAction.getValue().split(",");
			long[] vibratePattern = new long[values.length];

			// Each argument must resolve to a whole number of milliseconds, since Long.parseLong
			// throws otherwise. The pattern starts with a wait: "0,200,100,200" waits 0 ms,
			// vibrates 200 ms, pauses 100 ms, then vibrates 200 ms.
			for (int i = 0; i < values.length; i++) {
				GnValue obrolioValue = resolveObrolioValue(myAction, targetView, values[i]);
				vibratePattern[i] = Long.parseLong(obrolioValue.toString());
			}

			Vibrator vibrator = (Vibrator) StorageManager.getInstance().getContext().getSystemService(Context.VIBRATOR_SERVICE);
			// A repeat index of -1 plays the pattern once.
			vibrator.vibrate(vibratePattern, -1);
		}

	}

	/**
	 * Empty or missing arguments hide every view under the given view; otherwise only the listed
	 * ids are hidden.
	 */
	public void selectViews(Action2 action, View view) {

		//hides views
		if(action.getValue()!=null && action.getValue().length()>0) {
			ArrayList<String> targetIds = new ArrayList<String>(Arrays.asList(action.getValue().split(",")));

			View targetView = null;
			List<View> result = new ArrayList<View>();
			for (String targetId : targetIds) {
				if (view instanceof ViewGroup) {
					targetView = ViewUtils2.findViewByTag((ViewGroup) view, targetId);
				}

				if (targetView != null) {
					result.add(targetView);
				} else {

					// When a tag lookup finds nothing, views are matched by their android:id tag
					// value instead.
					List<View> widgetList = ViewUtils2.getViewsUnder(getLayoutItems(), view);
					for (View v : widgetList) {
						if (v.getTag() != null
								&& StringHelper.hasMapKey("android:id", v.getTag())) {

							String id = StringHelper.getMapValueTrimmed("android:id", v.getTag());

							if (id.equals(targetId)) {
								result.add(v);
							}

						}
					}

				}

			}
			ViewUtils2.hideViews(result);
		}else{
			ViewUtils2.hideViews(ViewUtils2.getViewsUnder(getLayoutItems(), view));
		}
	}

	public void renameMediaFile(Action2 action, View view) {
		String sourceId = action.getValue().split(",")[0];
		String newValue = action.getValue().split(",")[1];
		GnWidgetDataChanges findWidget = findWidget(action, view, sourceId);
		GnValue resolveObrolioValue = resolveObrolioValue(action, view, newValue);
		String filename = resolveObrolioValue.toString();

		if (filename != null) {
			// Replaces each of \ < > | . : * / with "-", so "a/b.c" becomes "a-b-c"; the extension
			// is added back separately below.
			filename = filename.replaceAll("[\\\\<>|\\.:\\*/]", "-");

			// filename is limited to 123 characters
			if (filename.length() > 123) {
				// Keeps the name at exactly 123 characters, e.g. 130 characters become the first
				// 120 plus "...".
				filename = filename.substring(0, 123 - 3) + "...";
			}
		}

		// check datatypes
		GnValue value = findWidget.getData();
		if (value == null) {
			AppLogger.log(LogGroup.ACTION, logTag, "renameMediaFile, source " + sourceId + " value is null, aborting.");
			return;
		} else {
			DataType dataType = value.getDataType();
			if( dataType!= DataType.VIDEO && dataType!= DataType.AUDIO && dataType!= DataType.DOCUMENTS && dataType!= DataType.PICTURES && dataType!= DataType.SIGNATURES) {
				DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, "Invalid source datatype target.");
				return;
			}
		}
		// The index comes from the source id argument; a negative result falls back to the first
		// media entry.
		int idx = parseIntArgument(action, view, sourceId);
		if(idx<0){idx = 0;}
		DtMedia medias = value.getValue(DtMedia.class);

		MediaAddress media = null;

		if (medias != null && medias.getMediaAddress()!= null && medias.getMediaAddress().size() > idx) {
			media = medias.getMediaAddress().get(idx);
			if (media.getFileInfo()==null) {

				File file = new File(media.getMediaAddress());
				int i = 0;
				String path = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf("/"));
				// The extension starts at the last "." of the full path and includes the dot, e.g.
				// ".jpg".
				String extension = (file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."), file.getAbsolutePath().length()));

				String newName = path + "/" + filename + extension;

				if (file.exists()) {

					// Appends a counter until the name is free, e.g. "report.jpg" taken gives
					// "report-1.jpg", then "report-2.jpg".
					while (new File(newName).exists()) {
						i++;
						newName = path + "/" + filename + "-" + i + extension;
					}

					if (file.renameTo(new File(newName))) {
						media.setMediaAddress(newName);
						media.setFileRenamed(true);
					} else {
						AppLogger.log(LogGroup.ACTION, logTag, "renameMediaFile failed to rename file. Illegal characters in new file name? : " + newName);
					}
				} else {
					// The source file is gone, but a file with the new name exists, so the media
					// is pointed at that file as if the rename had already happened.
					if (new File(newName).exists()) {
						media.setMediaAddress(newName);
						media.setFileRenamed(true);
					} else {
						AppLogger.log(LogGroup.ACTION, logTag, "renameMediaFile failed to rename file. Illegal characters in new file name? : " + newName);
					}
				}
			}
			else {//set filename as fileInfo value
					media.getFileInfo().setFilename(filename);
					media.setFileRenamed(true);
				}

			}



	}

	public void startServices(Action2 myAction, View mainView) {

		String[] targetIds = null;

		String serviceName = null;

		if (myAction.getValue().contains(";")) {
			String[] signals = myAction.getValue().split(";");

			serviceName = StringHelper.elementAt(signals, 0);

			if (StringHelper.elementAt(signals, 1) != null) {
				targetIds = StringHelper.elementAt(signals, 1).split(",");
			} else {
				AppLogger.log(LogGroup.ACTION, logTag, "Invalid service target id's");
			}
		}

		if (serviceName == null) {
			AppLogger.log(LogGroup.ACTION, logTag, "Service name can not be null");
			return;
		}

		if (targetIds == null) {
			AppLogger.log(LogGroup.ACTION, logTag, "No targets defined to attach to service. Aborting");
			return;
		}

		ServiceType serviceType = ServiceType.findByValue(serviceName);

		if (serviceType == null) {
			AppLogger.log(LogGroup.ACTION, logTag, "Service by name " + serviceName + " does not exist.");
			return;
		}

		NfcActions nfA = null;
		GpsActions gA = null;
		QrActions qrA = null;

		// Each handler is built once from the current service state and then shared by all
		// targets.
		switch (serviceType) {

			case NFC:
				// The service state is stored per ServiceType in the timer variables, under the
				// null key.
				if (WidgetChangeRegistry.getInstance().getTimerVariables() != null && WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.NFC) != null) {

					Map storedVariables = (Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.NFC);
					NfcVariableBinder nfcVariableBinder = (NfcVariableBinder) storedVariables.get(null);
					nfA = new NfcActions();
					nfA.setSourceType(nfcVariableBinder.getIdType());
					nfA.setTriggerAction(nfcVariableBinder.getPendingEntry());
				} else {
					AppLogger.log(LogGroup.ACTION, logTag, "Service NFC is not started. Aborting");
					return;
				}
				break;
			case GPS:
				if (WidgetChangeRegistry.getInstance().getTimerVariables() != null && WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.GPS) != null) {

					Map storedVariables = (Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.GPS);

					LocationTracker locationTracker = (LocationTracker) storedVariables.get(null);
					gA = new GpsActions();
					gA.setShowAddress(locationTracker.isAddressLookup());
					gA.setTriggerAction(locationTracker.getLastEntry());
				} else {
					AppLogger.log(LogGroup.ACTION, logTag, "Service GPS is not started. Aborting");
					return;
				}
				break;
			case QR:
				if (WidgetChangeRegistry.getInstance().getTimerVariables() != null && WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.QR) != null) {
					Map storedVariables = (Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.QR);
					QrService qrScanner = (QrService) storedVariables.get(null);
					qrA = new QrActions();
					qrA.setTriggerAction(qrScanner.getResult());
				} else {
					AppLogger.log(LogGroup.ACTION, logTag, "Service QR is not started. Aborting");
					return;
				}
				break;
		}

		for (String targetId : targetIds) {

			GnWidgetDataChanges targetView = findWidget(myAction, mainView, targetId);

			if (targetView == null) {
				AppLogger.log(LogGroup.ACTION, logTag, "Target not found:" + targetId + " . Skipping target.");
				continue;
			}

			// TIMER passes the lookup but has no case here, so no handler is replaced.
			switch (serviceType) {
				case NFC:
					WidgetChangeRegistry.getInstance().replaceSecondaryHandler(targetView, nfA);
					break;
				case GPS:
					WidgetChangeRegistry.getInstance().replacePrimaryHandler(targetView, gA);
					break;
				case QR:
					WidgetChangeRegistry.getInstance().replaceTertiaryHandler(targetView, qrA);
					break;
			}
		}

	}

	/**
	 * Finds a widget either by a normal ID or internal OBROLIO ID.
	 *
	 * @param identifier the ID which may be a normal ID or a OBROLIO ID
	 * @return the found widget, a text variable holding the resolved value, or null
	 */
	public static GnWidgetDataChanges findWidget(Action2 action, View callerView, String identifier)
	{
		if (identifier == null || identifier.trim().equals(""))
		{
			AppLogger.log(AppLogger.LogGroup.INFO, logTag, "Object ID is null or empty string!");
			return null;
		}

		String widgetId = identifier;
		// Only the widget part before "(" is used to find the widget. Any index or column suffix
		// is read later by getObrolioValue.
		if (identifier.contains("("))
		{
			widgetId = identifier.substring(0, identifier.indexOf("("));
		}

		// A numeric identifier is tried as a view id first. Any exception, or a missing view,
		// falls through to the prefix checks below.
		try
		{
			int id = Integer.parseInt(widgetId);
			View view = callerView.getRootView().findViewById(id);
			if (view != null)
			{
				return (GnWidgetDataChanges) view;
			}
		}
		catch (Exception ignored)
		{
		}

		if (widgetId.startsWith(ResourcePaths.ID_PREFIX))
		{
			if (callerView == null)
			{
				AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "Caller view for the widget " + widgetId + " is null!");
				return null;
			}

			View v = ViewUtils2.findViewAny(callerView, widgetId);
			if (v instanceof GnWidgetDataChanges)
			{
				return (GnWidgetDataChanges) v;
			}
			else
			{
				AppLogger.log(AppLogger.LogGroup.INFO, logTag, "The view " + widgetId + " is not an instance of GnWidgetDataChanges!");
				return null;
			}
		}
		else if (widgetId.startsWith(ResourcePaths.ASSETS_PREFIX))
		{
			return null;
		}
		else if (widgetId.contains(ResourcePaths.VARIABLE_PREFIX))
		{
			// Every occurrence of the variable prefix is removed before the lookup, because the
			// check uses contains rather than startsWith.
			String var = widgetId.replace(ResourcePaths.VARIABLE_PREFIX, "");
			return (GnWidgetDataChanges) StorageManager.getInstance().getVariables().get(var);
		}
		else
		{
			// Anything else becomes a temporary text variable holding the resolved full
			// identifier, so callers can read it like a widget.
			Variable var = new Variable();
			var.setDataType(DataType.TEXT);
			var.setData(resolveObrolioValue(action, callerView, identifier));
			return var;
		}
	}

	public static GnValue getObrolioValue(Action2 action, View callerView, String identifier)
	{
		if (identifier == null)
			return null;

		GnValue value = null;
		// The resource prefixes are checked before the generic "@" branch, so an identifier
		// matching one of them never goes through widget lookup.
		if (identifier.startsWith(ResourcePaths.STRING_PREFIX))
		{
			String text = ResourceManager.getInstance().getStringForApp(identifier);
			DtText t = new DtText(text);
			value = t;
		}
		else if (identifier.startsWith(ResourcePaths.ARRAY_PREFIX))
		{
			DtRowsColumn array = new DtRowsColumn();
			value = array;
			for (String row : ResourceManager.getInstance().getStringArray(identifier))
			{
				array.addRow(new DtText(row));
			}
		}
		else if (identifier.startsWith(ResourcePaths.DRAWABLE_PREFIX))
		{
			DtPictures p = new DtPictures();
			value = p;
			MediaAddress ma = new MediaAddress(identifier);

			p.getMediaAddress().add(ma);
		}
		else if (identifier.startsWith("@"))
		{
			int i = -1;
			GnWidgetDataChanges searchObj = WidgetActions.findWidget(action, callerView, identifier);
			int rowIndex;
			String columnName = null;
			// The action's own row and column apply only when the action belongs to the widget
			// being read. Otherwise the row starts at -1, which means no row was given.
			if (action != null && action.getSource() != null && action.getSource() == searchObj)
			{
				rowIndex = action.getIndex();
				columnName = action.getKey();
			}
			else
			{
				rowIndex = i;
			}

			// One "(" holds a row index, a widget or variable reference whose number value is the
			// index, or else a column name, as in "@id/list(3)" or "@id/list(price)". Two groups
			// mean row then column, as in "@id/list(2)(price)", and the first group must parse as
			// an integer. Either form overrides the row and column taken from the action.
			if (identifier.contains("("))
			{
				if (identifier.indexOf("(") == identifier.lastIndexOf("("))
				{
					String subObj = identifier.substring(identifier.indexOf("(") + 1, identifier.indexOf(")"));
					try
					{
						rowIndex = Integer.parseInt(subObj);
					}
					catch (Exception ex)
					{
						if (subObj.startsWith(ResourcePaths.ID_PREFIX) || subObj.startsWith(ResourcePaths.VARIABLE_PREFIX))
						{
							// the sub value may be a widget or variable reference holding the index
							rowIndex = resolveObrolioValue(action, callerView, subObj).getValue(DtNumber.class).getNumber().intValue();
						}
						else
						{
							columnName = subObj;
						}
					}
				}
				else
				{
					rowIndex = Integer.parseInt(identifier.substring(identifier.indexOf("(") + 1, identifier.indexOf(")")));
					columnName = identifier.substring(identifier.lastIndexOf("(") + 1, identifier.lastIndexOf(")"));
				}
			}

			// With neither a row nor a column, the widget's whole value is returned.
			if (rowIndex != -1 || (columnName != null && !columnName.equals("")))
			{
				GnValue o = searchObj.getData();
				if (o == null)
				{
					AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "getObrolioValue " + identifier + " value is null.");
					return null;
				}

				// Data types with no case here return null, because value is not set to the whole
				// data object.
				switch (o.getDataType())
				{
					case ROWS:
						DtRows rows = (DtRows) o;
						value = rows;
						// A row index with no column name returns the whole DtRows, not a single
						// row.
						if (columnName != null || rowIndex < 0)
						{
							value = rows.getRows().get(rowIndex).get(columnName);
						}
						break;
					case ROWSCOLUMN:
						DtRowsColumn rowsColumn = (DtRowsColumn) o;
						value = rowsColumn;
						// Here the column name is ignored, and the row index alone selects the
						// entry.
						if (rowIndex >= 0)
						{
							value = rowsColumn.getRowsColumn().get(rowIndex);
						}
						break;
					case PICTURES:
					case SIGNATURES:
					case DOCUMENTS:
						// The media, phone, assignment and email cases index the list with
						// rowIndex directly, so they need a row in range. A column name missing
						// from a switch leaves the value null.
						DtMedia media = (DtMedia) o;
						MediaAddress mediaAddress = media.getMediaAddress().get(rowIndex);
						if (mediaAddress.getSourceType() == MediaAddress.MediaSourceType.PATH)
						{
							// A string switch on a null columnName throws NullPointerException, so
							// these switches require a column name.
							switch (columnName)
							{
								case "mediaAddress":
									value = new DtText(mediaAddress.getMediaAddress());
									break;
							}
						}
						else if (mediaAddress.getSourceType() == MediaAddress.MediaSourceType.DATABASE)
						{
							switch (columnName)
							{
								case "thumbnailId":
									value = new DtText(mediaAddress.getFileInfo().getThumbnailId());
									break;
								case "size":
									value = new DtNumber(mediaAddress.getFileInfo().getSize());
									break;
								case "uploadedBy":
									value = new DtText(mediaAddress.getFileInfo().getUploadedBy());
									break;
								case "timestamp":
									value = new DtDateTime(mediaAddress.getFileInfo().getTimestamp());
									break;
								case "dbEntryId":
									value = new DtText(mediaAddress.getDbEntryId());
									break;
								case "id":
									value = new DtText(mediaAddress.getFileInfo().getId());
									break;
								case "filename":
									value = new DtText(mediaAddress.getFileInfo().getFilename());
									break;
								case "isFileRenamed":
									value = new DtStatus(mediaAddress.isFileRenamed());
									break;
								case "mediaAddress":
									value = new DtText(mediaAddress.getMediaAddress());
									break;
							}
						}
						break;
					case PHONENUMBERS:
						DtPhoneNumbers p = (DtPhoneNumbers) o;
						PhoneNumber phoneNumber = p.getPhoneNumbers().get(rowIndex);
						value = new DtText(phoneNumber.get(columnName));
						break;
					case POINTER:
						DtPointer pointer = (DtPointer) o;
						switch (columnName)
						{
							case "id":
								value = pointer.getValue(DtPointer.class).getId();
								break;
							case "original":
								value = pointer.getValue(DtPointer.class).getOriginalValue();
								break;
							case "value":
								value = pointer.getValue(DtPointer.class).getValue();
								break;
						}
						break;
					case LOOKUP:
						DtLookup lookup = (DtLookup) o;
						switch (columnName)
						{
							case "value":
								value = lookup.getValue();
								break;
							case "reference":
								value = lookup.getReference();
								break;
						}
						break;
					case ASSIGNMENT:
						DtAssignment assignment = (DtAssignment) o;
						DtAssignmentItem item = assignment.getAssignmentList().get(rowIndex);
						value = item.get(columnName);
						break;
					case EMAIL:
						DtEmail e = (DtEmail) o;
						EmailAddress emailAddress = e.getEmails().get(rowIndex);
						value = new DtText(emailAddress.get(columnName));
						break;
				}
			}
			else if (searchObj != null)
			{
				value = searchObj.getData();
			}
		}
		else
		{
			value = new DtText(identifier);
		}

		return value;
	}

	private void runOnAllWidgets(List<?> widgets, final Action2 action, final View callerView, final String wdAction, final String validator, final GnWidgetDataChanges triggerWidget, final String triggerOn, final String thenTriggerOn, final String triggerValue)
	{
		// Only the list's size is used here, and each task receives its index.
		// Executors.newFixedThreadPool rejects a size of 0, so the list must not be empty.
		ExecutorService executor = Executors.newFixedThreadPool(widgets.size());

		// each entry is run on the pool and awaited before the next one starts
		for (int i = 0; i < widgets.size(); i++)
		{
			try
			{
				final int index = i;
				// Because get() blocks, this method holds its calling thread until every entry has
				// finished. A failing entry is only printed, and the loop carries on.
				executor.submit(() -> runActionAndWait(action, callerView, index, wdAction, validator, triggerWidget, triggerOn)).get();
			}
			catch (ExecutionException | InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		// Dialogs are dismissed before the follow-up trigger is queued.
		dismissDialogs();

		// fire the follow-up trigger on the main thread once all entries have run
		new Handler(StorageManager.getInstance().getContext().getMainLooper()).post(() -> fireTrigger(thenTriggerOn, triggerValue, callerView));
		executor.shutdown();
	}

	private static void showMessage(String title, String message, int duration)
	{
		// Any failure, including a null message, is caught and only printed.
		try
		{
			// The title is kept only when it holds a string-resource prefix, and it is shown
			// unresolved inside parentheses. Any other title shows as "()".
			title = title != null ? (title.contains(ResourcePaths.STRING_PREFIX) ? title : "") : "";
			boolean r = message.contains(ResourcePaths.STRING_PREFIX);
			String resMessage = r ? ResourceManager.getInstance().getStringForApp(message) : null;
			String middleTitle = r ? resMessage : message;
			ToastManager.show(StorageManager.getInstance().getContext(), "(" + title + ")", middleTitle, duration);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setUserName(Action2 action, View callerView)
	{
		// The application context must be a LayoutActivity, and the parameter must resolve to a
		// widget.
		String userName = ((LayoutActivity) StorageManager.getInstance().getContext()).getAgUser().getUserName();
		DtText t = new DtText(userName);
		GnWidgetDataChanges w = findWidget(action, callerView, action.getValue());
		w.setData(t);
	}

	public void listValidators(Action2 action, View callerView)
	{
		String status = null;
		List<View> targets = null;

		if (action.getValue().contains(";"))
		{
			// The parameter has the form "status;target1,target2". An empty status before ";"
			// lists all validators. Without ";", the whole parameter is the status.
			String[] arr = action.getValue().split(";");

			status = StringHelper.elementAt(arr, 0).equals("") ? null : StringHelper.elementAt(arr, 0);
			String targets_ = StringHelper.elementAt(arr, 1);

			if (targets_ != null && targets_.length() > 0)
			{
				String[] widgetsArr = targets_.split(",");
				for (int i = 0; i < widgetsArr.length; i++)
				{
					if (targets == null)
					{
						targets = new ArrayList<View>();
					}

					// Targets that do not resolve are added as null and skipped by the instanceof
					// checks below.
					targets.add((View) findWidget(action, callerView, widgetsArr[i]));
				}
			}
		}
		else if (action.getValue().length() > 0)
		{
			status = action.getValue();
		}

		if (targets == null)
		{
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "No targets defined collecting all screen widgets.");
			targets = ViewUtils2.getViewsUnder(getLayoutItems(), callerView);
		}

		if (targets == null)
		{
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "No targets found. Aborting.");
			return;
		}

		if (status == null)
		{
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "No status declared listing all screen widgets validators.");
			for (View target : targets)
			{
				if (target instanceof GnWidgetValidation)
				{
					((GnWidgetValidation) target).listAllValidators();
				}
			}
		}
		else
		{
			for (View target : targets)
			{
				if (target instanceof GnWidgetValidation)
				{
					// Only "enabled" and "disabled" are acted on. Any other status does nothing.
					if (status.equals("enabled"))
					{
						((GnWidgetValidation) target).listEnabledValidators();
					}
					else if (status.equals("disabled"))
					{
						((GnWidgetValidation) target).listDisabledValidators();
					}
				}
			}
		}
	}

	public void setPictureFromSource(Action2 action, View callerView)
	{
		if (action.getValue() == null)
		{
			return;
		}
		// The parameter has the form "target,source", and the source widget's data must be text
		// holding a path.
		String target = action.getValue().split(",")[0];
		String source = action.getValue().split(",")[1];

		if (target == null)
		{
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Value change is not made. Target id is not provided.");
			return;
		}
		if (source == null)
		{
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Value change is not made. Source id is not provided.");
			return;
		}

		GnWidgetDataChanges targetW = findWidget(action, callerView, target);
		GnWidgetDataChanges sourceW = findWidget(action, callerView, source);

		GnValue dt = null;
		File file;
		String modPath;
		if (sourceW != null)
		{
			dt = sourceW.getData();
			DtText path = dt.getValue(DtText.class);
			if (path.getText().startsWith("@asset"))
			{
				// Only the segment after the first "/" is kept. "@asset/logo.png" becomes "<assets
				// folder>/logo.png", but "@asset/a/b.png" becomes "<assets folder>/a".
				modPath = path.getText().split("/")[1];
				file = new File(AppDirectories.INSTANCE.getAssetsFolder().getPath() + "/" + modPath);
			}
			else
			{
				file = new File(path.getText());
			}
			DtMedia dtMedia = new DtPictures();

			MediaAddress mediaAddress = new MediaAddress();
			mediaAddress.setMediaAddress(file.getAbsolutePath());
			FileInfo fi = new FileInfo();
			fi.setFilename(file.getName());
			mediaAddress.setFileInfo(fi);

			dtMedia.getMediaAddress().add(mediaAddress);
			targetW.setData(dtMedia);
		}
		else
		{
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Value change is not made. Source is not valid:" + source);
		}
		AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Value change is made by source value: " + (dt != null ? dt.toString() : "null"));
	}

	public void selectItem(Action2 action, View callerView)
	{
		if (action.getValue() == null)
		{
			return;
		}
		String target = null;
		String source = null;
		boolean isWithoutSelectEvent = false;
		// The parameter has the form "target,source[,withoutSelectEvent]". The third part is
		// resolved and parsed as a boolean, and any value other than "true" gives false.
		if (action.getValue().contains(","))
		{
			target = action.getValue().split(",")[0];
			source = action.getValue().split(",")[1];
			if (action.getValue().split(",").length > 2)
			{
				isWithoutSelectEvent = Boolean.parseBoolean(resolveObrolioValue(action, callerView, action.getValue().split(",")[2]).toString());
			}
		}
		else
		{
			target = action.getValue();
		}

		if (target == null)
		{
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Selection is not made. Target id is not provided.");
			return;
		}
		if (source == null)
		{
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Selection is not made. Source id is not provided.");
			return;
		}

		GnSelectionWidget targetW = null;
		GnWidgetDataChanges gnWdTarget = findWidget(action, callerView, target);
		if (gnWdTarget instanceof GnSelectionWidget)
		{
			targetW = (GnSelectionWidget) gnWdTarget;
		}

		if (targetW != null)
		{
			// The event flag is set on every call, so a call without the third part re-enables
			// select events.
			targetW.setDisableItemSelectEventState(isWithoutSelectEvent);
			// A decimal source selects by index. Any other source is resolved and selected by
			// value.
			if (NumberUtils2.isDecimal(source))
			{
				targetW.setSelectedItem(Integer.valueOf(source));
				AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Selection is made by index: " + source);
			}
			else
			{
				GnValue dt = resolveObrolioValue(action, callerView, source);
				targetW.setSelectedItem(dt);
				AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Selection is made by source value: " + (dt != null ? dt.toString() : "null"));
			}
		}
		else
		{
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Selection is not made. Target is not selectable widget.");
		}
	}

	public boolean hasDataRequest(Action2 action, View callerView)
	{
		// The result is true when a dictionary exists under the caller's "gn:data_request" tag
		// value.
		String tag = StringHelper.getMapValueTrimmed("gn:data_request", callerView.getTag());
		return StorageManager.getInstance().getDictionary(tag) != null;
	}

	public ActionRunner getController()
	{
		return actionRunner;
	}

	// Copies the text of the referenced GnEditText into it as a pointer id
	public void setPointerFromText(Action2 action, View callerView)
	{
		View pointerTextField = null;
		if (action.getValue() != null)
		{
			pointerTextField = ViewUtils2.findViewAny(callerView, action.getValue().toString());
		}
		if (pointerTextField instanceof GnEditText)
		{
			GnEditText field = (GnEditText) pointerTextField;
			boolean isPointer = field.isGetPointerValue();
			// The previous flag is restored after setData, so pointer mode applies only to this
			// one write.
			field.setGetPointerValue(true);
			String id = field.getEditText().getText().toString();
			DtPointer p = new DtPointer();
			p.setId(new DtText(id));
			((GnWidgetDataChanges) pointerTextField).setData(p);
			field.setGetPointerValue(isPointer);
		}
	}

	public void setImageFromSource(Action2 action, View callerView)
	{
		// Unlike the other actions, the parameter order here is "source;target".
		String source = action.getValue().split(";")[0];
		String target = action.getValue().split(";")[1];

		GnWidgetDataChanges targetW = findWidget(action, callerView, target);
		GnValue dt = resolveObrolioValue(action, callerView, source);
		// Text gives the path directly, and pictures give the first media address. Other types
		// leave the source null. An unresolved source keeps the raw parameter text.
		if (dt != null)
		{
			if (dt.getDataType() == DataType.TEXT)
			{
				source = dt.getValue(DtText.class).getText();
			}
			else if (dt.getDataType() == DataType.PICTURES)
			{
				source = dt.getValue(DtPictures.class).getMediaAddress().get(0).getMediaAddress();
			}
			else
			{
				source = null;
			}
		}

		DtMedia picturesClone = new DtPictures();
		ArrayList<MediaAddress> imagesPaths = new ArrayList<>();
		imagesPaths.add(new MediaAddress(source));
		picturesClone.setMediaAddress(imagesPaths);

		if (targetW != null)
		{
			targetW.setData(picturesClone);
			if (targetW instanceof ImageView)
			{
				AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Image drawable " + source + " set on " + target);
				ImageView targetImg = (ImageView) targetW;
				// A picture's file is no drawable of the app: setData has shown it already.
				GnDrawable d = ResourceManager.getInstance().getDrawable(source);
				if (d != null)
					targetImg.setImageDrawable(d.getDrawable());
			}
		}
	}

	public void applyToWidgets(String input, View callerView)
	{
		WidgetActions.busy = true;
		ArrayList<View> list = new ArrayList<>();
		ArrayList<View> views = getLayoutItems();
		ArrayList<String> targetList = new ArrayList<>(Arrays.asList(input.split(",")));
		// The layout name is the id tag of the first view under the caller, so at least one such
		// view must exist.
		String layoutName = StringHelper.getMapValueTrimmed("android:id", ((View) ViewUtils2.getViewsUnder(views, callerView).get(0)).getTag());

		// An empty input resets every view registered for the screen. Otherwise only the listed
		// ids that resolve in the registry are reset.
		if (input.length() > 0)
		{
			ArrayList<View> targetViews = new ArrayList<>();
			for (String element : targetList)
			{
				View v = ViewIdRegistry.getView(layoutName, element);
				if (v != null)
				{
					targetViews.add(v);
				}
			}
			ViewUtils2.resetViews(targetViews);
		}
		else
		{
			try
			{
				ViewUtils2.resetViews(new ArrayList<View>(ViewIdRegistry.getScreenViews(layoutName).values()));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		WidgetActions.busy = false;
	}

	public void setLocale(Action2 action, View callerView)
	{
		String target = action.getValue().split(",")[0];
		String locale = action.getValue().split(",")[1];

		GnWidgetDataChanges targetW = findWidget(action, callerView, target);

		if (targetW == null)
			return;

		// Only the keyword "locale" is handled. Other values leave the target unchanged.
		switch (locale)
		{
			case "locale":
				DtText text = new DtText(ObrolioLauncherApplication.getLocaleTag());
				targetW.setData(text);
				break;
		}
	}

	public boolean loadQuestionnaire(Action2 action, View callerView)
	{
		try
		{
			String target = action.getValue().split(",")[0];
			String source = action.getValue().split(",")[1];

			// The target must be a GnQuestionnaire, and the source must resolve. The configuration
			// set name is the source data's string form.
			GnQuestionnaire targetW = (GnQuestionnaire) findWidget(action, callerView, target);
			GnValue dtSource = findWidget(action, callerView, source).getData();
			targetW.removeAllViews();

			targetW.setConfigurationSetName(dtSource.toString());
			targetW.loadQuestionnaire(false, callerView, null, null, null);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

    public void setTextColor(Action2 action, View layout) {
        String[] split = action.getValue().split(",");
        String fieldName = split[0];
        String element = split[1];
        GnWidgetDataChanges widget = findWidget(action, layout, fieldName);

        // The value is resolved before the widget is checked, so resolution runs even when the
        // target is missing.
        String resolved = resolveObrolioValue(action, layout, element).toString();

        if (widget == null)
            return;

        if (widget instanceof GnEditText) {
            GnEditText editText = (GnEditText) widget;
            // The edit-text wrapper is coloured through its inner EditText. Color.parseColor
            // accepts "#RRGGBB", "#AARRGGBB" or a named colour. Any other text throws
            // IllegalArgumentException.
            editText.getEditText().setTextColor(Color.parseColor(resolved));

        } else if (widget instanceof GnTextView) {
            ((GnTextView) widget).setTextColor(Color.parseColor(resolved));
        } else if (widget instanceof GnButton) {
            ((GnButton) widget).setTextColor(Color.parseColor(resolved));
        } else if (widget instanceof GnAutoCompleteTextView) {
            ((GnAutoCompleteTextView) widget).setTextColor(Color.parseColor(resolved));
        } else if (widget instanceof GnCheckBox) {
            ((GnCheckBox) widget).setTextColor(Color.parseColor(resolved));
        } else if (widget instanceof GnChronometer) {
            ((GnChronometer) widget).setTextColor(Color.parseColor(resolved));
        } else if (widget instanceof GnDropDown) {
            ((GnDropDown) widget).setTextColor(Color.parseColor(resolved));
        } else if (widget instanceof GnDropDownSelection) {
            ((GnDropDownSelection) widget).setTextColor(Color.parseColor(resolved));
        } else if (widget instanceof GnRadioButton) {
            ((GnRadioButton) widget).setTextColor(Color.parseColor(resolved));
        } else {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Invalid target. Widget is not supported.");
        }
    }

    public void convertDatatype(Action2 action, View layout) {
        String source = null;
        String dataType = null;
        String target = null;

        // Expects "source,datatypeWidget,target". Only the data type of the middle widget is used,
        // never its value.
        if (action.getValue().contains(",")) {
            source = action.getValue().split(",")[0];
            dataType = action.getValue().split(",")[1];
            target = action.getValue().split(",")[2];
        }

        if (source == null || dataType == null || target == null) {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,String.format(
                    ResourceManager.getInstance().getStringForApp("@string/$msgBoxConvertDatatypeMissingParameters"),
                     source, dataType, target));
            return;
        }

        GnWidgetDataChanges sourceWidget = findWidget(action, layout, source);
        GnWidgetDataChanges datatypeWidget = findWidget(action, layout, dataType);
        GnWidgetDataChanges targetWidget = findWidget(action, layout, target);

        GnValue sourceValue = sourceWidget.getData();
        DataType newDataType = datatypeWidget.getDataType();

        // The target is written only when ValueConverter reports that the conversion is possible.
        // Otherwise a warning dialog names both types, with "NULL" for a missing source value.
        if (ValueConverter.canConvert(newDataType, sourceValue)) {

            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "convertDatatype - before conversion datatype: " + (sourceValue != null ? sourceValue.getDataType() + " , value: " + sourceValue.toString() : "NULL"));
            GnValue newValue = ValueConverter.convert(newDataType, sourceValue);
            if (targetWidget instanceof GnWidgetDataChanges) {
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "convertDatatype - after conversion datatype: " + (newValue != null ? newValue.getDataType() + " , value: " + newValue.toString() : "NULL"));
                targetWidget.setData(newValue);
            } else {
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,ResourceManager.getInstance().getStringForApp("@string/$msgBoxConvertDatatypeInvalidSaveTarget"));
            }
        } else {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,String.format(
                    ResourceManager.getInstance().getStringForApp("@string/$msgBoxConvertDatatypeInvalidConversion"),
                    sourceValue != null ? sourceValue.getDataType() : "NULL", newDataType));
        }
    }

    public void mergeVariableData(Action2 action, View layout) {
        String source = null;
        String source2 = null;
        String target = null;
        // Needs exactly three names. With any other count, all three names stay null.
        if (action.getValue() != null && action.getValue().split(",").length == 3) {

            String[] split = action.getValue().split(",");
            source = StringHelper.elementAt(split, 0);
            source2 = StringHelper.elementAt(split, 1);
            target = StringHelper.elementAt(split, 2);
        }

        GnWidgetDataChanges widget = findWidget(action, layout, source);
        GnWidgetDataChanges widget2 = findWidget(action, layout, source2);
        GnWidgetDataChanges targetWidget = findWidget(action, layout, target);

        if ((widget instanceof Variable) && (widget2 instanceof Variable) && (targetWidget instanceof Variable)) {

            Variable variable = (Variable) widget;
            Variable variable2 = (Variable) widget2;
            Variable targetVariable = (Variable) targetWidget;

            // The target is reset first, so it is left at its default when the three variables are
            // not all ROWS or all ASSIGNMENT.
            targetVariable.setData(targetVariable.getDefaultValue());

            if (variable.getDataType() == DataType.ROWS && variable2.getDataType() == DataType.ROWS && targetVariable.getDataType() == DataType.ROWS) {

                DtRows targetRows = new DtRows();
                DtRows rows2 = variable.getData().getValue(DtRows.class);
                DtRows rows3 = variable2.getData().getValue(DtRows.class);
                // For ROWS the result is the symmetric difference by the "_id" text: rows whose id
                // is in both inputs are dropped. For example, ids {1,2} and {2,3} give {1,3}. The
                // first variable's rows come first, then the second's. Duplicate ids inside one
                // input are all kept.
                if (rows2 != null) {
                    // variable2 not contains rows2
                    for (DtRow row2 : rows2.getRows()) {
                        boolean exist = false;
                        if (rows3 != null) {
                            for (DtRow row3 : rows3.getRows()) {
                                if (row3.get("_id").getValue(DtText.class).getText()
                                        .equals(row2.get("_id").getValue(DtText.class).getText())) {
                                    exist = true;
                                    break;
                                }
                            }
                        }
                        if (!exist)
                            targetRows.getRows().add(row2);
                    }
                }

                if (rows3 != null) {
                    // rows2 not contains variable2
                    for (DtRow row3 : rows3.getRows()) {
                        boolean exist = false;
                        if (rows2 != null) {
                            for (DtRow row2 : rows2.getRows()) {
                                if (row2.get("_id").getValue(DtText.class).getText()
                                        .equals(row3.get("_id").getValue(DtText.class).getText())) {
                                    exist = true;
                                    break;
                                }
                            }
                        }
                        if (!exist)
                            targetRows.getRows().add(row3);
                    }
                }

                targetVariable.setData(targetRows);

            } else if (variable.getDataType() == DataType.ASSIGNMENT && variable2.getDataType() == DataType.ASSIGNMENT && targetVariable.getDataType() == DataType.ASSIGNMENT) {

                // For ASSIGNMENT only the one-way difference is taken: items of the first variable
                // whose "id" is absent from the second. Items found only in the second are never
                // added.
                DtAssignment newDtAssignment = new DtAssignment();
                DtAssignment assignment1 = variable.getData().getValue(DtAssignment.class);
                DtAssignment assignment2 = variable2.getData().getValue(DtAssignment.class);
                if (assignment1 != null) {
                    for (DtAssignmentItem assignment1Item : assignment1.getAssignmentList()) {
                        boolean exist = false;
                        if (assignment2 != null) {
                            for (DtAssignmentItem assignment2Item : assignment2.getAssignmentList()) {
                                if (assignment2Item.get("id").toString().equals(assignment1Item.get("id").toString())) {
                                    exist = true;
                                    break;
                                }
                            }
                        }

                        if(!exist)
                            newDtAssignment.getAssignmentList().add(assignment1Item);
                    }
                }

                targetVariable.setData(newDtAssignment);
            }
        }
    }

    public boolean loadQuestionnaireAsync(Action2 action, View layout) {

        try {
            // Expects "questionnaire,codeSource[,prompt[,ncantCancel]]". The first two entries are
            // required, while prompt and ncantCancel stay null when absent.
            String[] spl = action.getValue().split(",");
            String questName = spl[0];
            String questSaveTo = spl[1];
            String prompt = null;
            String ncantCancel = null;

            if (spl.length > 2) {
                prompt = spl[2];
            }
            if (spl.length > 3) {
                ncantCancel = spl[3];
            }

            GnWidgetDataChanges object = findWidget(action, layout, questName);
            GnQuestionnaire quest = (GnQuestionnaire) object;

            GnWidgetDataChanges posObject = findWidget(action, layout, questSaveTo);
            GnValue questCode = posObject.getData();

            // Existing views are removed before the new configuration set is loaded, so questions
            // from the earlier set do not stay on screen.
            quest.removeAllViews();
            quest.setConfigurationSetName(questCode.toString());
            quest.loadQuestionnaire(true, layout, actionRunner, prompt, ncantCancel);
            return true;
        } catch (Exception ee) {
            ee.printStackTrace();
            return false;
        }
    }

    public void setTimestampToVariable(Action2 action, View layout) {
        String target = null;
        String datatype = null;
        String calculation = null;

        // Accepted forms are "target,keyword" and "target,keyword;calculation". The text after ";"
        // is used only by the "calculation" keyword.
        if (action.getValue().contains(";")) {
            String tmp = action.getValue().split(";")[0];
            calculation = action.getValue().split(";")[1];
            target = tmp.split(",")[0];
            datatype = tmp.split(",")[1];
        } else {
            if (action.getValue().contains(",")) {
                target = action.getValue().split(",")[0];
                datatype = action.getValue().split(",")[1];
            }
        }

        if (datatype == null) {
            return;
        }

        if (StorageManager.getInstance().getVariables() == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "setTimestampToVariable() StorageHandler.getInstance().getVariables() is null!");
            return;
        }

        GnWidgetDataChanges targetWidget = findWidget(action, layout, target);

        if (targetWidget == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Target variable is null");
            return;
        }
        long newData = 0;
        DataType targetDataType = targetWidget.getDataType();

        DateKeyword keyword = DateKeyword.findByValue(datatype);
        if (keyword == null) {
            // no keyword given, the parameter is a timestamp itself
            newData = Long.valueOf(datatype);
        } else {
            switch (keyword) {
                case NOW:
                    newData = System.currentTimeMillis();
                    break;
                case START_TODAY:
                    newData = DateUtils2.startOfDay(System.currentTimeMillis());
                    break;
                case START_TODAY_GMT:
                    newData = DateUtils2.startOfDayIn(System.currentTimeMillis(), TimeZoneMode.GMT);
                    break;
                case START_TODAY_LOCAL:
                    newData = DateUtils2.startOfDayIn(System.currentTimeMillis(), TimeZoneMode.LOCAL);
                    break;
                case START_TOMORROW_GMT:
                    newData = DateUtils2.startOfNextDayIn(System.currentTimeMillis(), TimeZoneMode.GMT);
                    break;
                case START_TOMORROW_LOCAL:
                    newData = DateUtils2.startOfNextDayIn(System.currentTimeMillis(), TimeZoneMode.LOCAL);
                    break;
                case END_TODAY:
                    newData = DateUtils2.endOfDay(System.currentTimeMillis());
                    break;
                case START_TOMORROW:
                    newData = DateUtils2.startOfNextDay(System.currentTimeMillis());
                    break;
                case END_TOMORROW:
                    newData = DateUtils2.endOfNextDay(System.currentTimeMillis());
                    break;
                case CALCULATION:
                    newData = evaluateDateExpression(action, layout, calculation);
                    break;
                default:
                    newData = Long.valueOf(datatype);
            }
        }

        GnValue newValue = null;
        // Only NUMBER, DATETIME, DATE and WEEKDAY targets get a value. Any other type leaves
        // newValue null and the target unchanged.
        switch (targetDataType) {
            case NUMBER:
                newValue = new DtNumber(newData);
                break;
            case DATETIME:
                newValue = new DtDateTime(newData);
                break;
            case DATE:
                newValue = new DtDate(newData);
                break;
            case WEEKDAY:
                // calculate week day
                newValue = new DtWeekDay(EnumSet.of(DateUtils2.getWeekDay(newData)));
        }

        if (newValue != null) {
            targetWidget.setData(newValue);
        }
    }

    public void convertHtmlToPdf(Action2 action, View layout) {

        String targetName = null;
        String sourceName = null;
        String orientationParm = null;
        String customTagName = null;
        String customTagValue = null;
        // Expects "source,target,orientationSource,customTagName[,customTagValueSource]". The
        // first four entries are read by index and must be present.
        String dataSource[] = action.getValue().split(",");

        sourceName = dataSource[0];
        targetName = dataSource[1];
        orientationParm = dataSource[2];
        customTagName = dataSource[3];

        String customTagNameElement = StringHelper.elementAt(dataSource, 4);
        if (customTagNameElement != null) {
            customTagValue = findWidget(action, layout, customTagNameElement).getData().getValue(DtText.class).getText();
        }

        long currentTime = new Date().getTime();
        // The file name has one-second resolution, so two conversions started in the same second
        // get the same name.
        String PDFname = "htmlToPdf_" + DateUtils2.formatDate(currentTime, "yyyyMMdd_HHmmss", null, null) + ".pdf";

        if (sourceName == null || orientationParm == null || targetName == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "All action parameters have to be entered. Aborting.");
            return;
        }

        GnWidgetDataChanges source = findWidget(action, layout, sourceName);
        GnWidgetDataChanges target = findWidget(action, layout, targetName);
        GnWidgetDataChanges orientationParam = findWidget(action, layout, orientationParm);

        if (source == null || target == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Object/Object's not found.");
            return;
        }

        GnValue sourceValue = source.getData();
        GnValue orientation = orientationParam.getData();

        // The orientation comes from a widget's TEXT value and must be exactly "portrait" or
        // "landscape".
        if (orientation == null || orientation.getDataType() != DataType.TEXT) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Orientation value source must be of datatype TEXT.");
            return;
        }

        String orientParm = orientation.getValue(DtText.class).getText();
        // check orientation parameter
        if (!orientParm.equals("portrait") && !orientParm.equals("landscape")) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Orientation parameter is invalid. Aborting.");
            return;
        }

        if (sourceValue == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Value in source can not be null.");
            return;
        }

        if (DataType.TEXT != sourceValue.getDataType()) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Source datatype must be dtText.");
            return;
        }

        // Prepare conversion
        PDFConverter pdfConverter = PDFConverter.getInstance();

        // convert data to PDF
        ProgressDialog progressDialog = DialogManager.INSTANCE.showProgressDialog(ResourceManager.getInstance().getStringForApp("@string/$msgBoxPdfCreationProgress"), 0, false, 0, 0, null);

        // Creates the attachments folder before the converter writes its output file there.
        AppDirectories.INSTANCE.getAttachmentsFolder().mkdirs();

        // Conversion runs with the progress dialog passed in. onHtmlToPdfConverted is handed to
        // the converter as the completion callback, and it receives the generated file name and
        // the target widget.
        pdfConverter.convert(StorageManager.getInstance().getCurrentActivity(),
                () -> onHtmlToPdfConverted(PDFname, target, layout),
                sourceValue.getValue(DtText.class).getText(),
                AppDirectories.INSTANCE.getAttachmentsFolder().getFile(PDFname),
                collectFiles(action, layout, customTagName),
                orientParm,
                progressDialog, customTagValue);
    }

    public Hashtable getLayoutTable() {
        // Casts the current activity to LayoutActivity, so any other activity type throws
        // ClassCastException.
        return ( (com.obrolio.activities.LayoutActivity) StorageManager.getInstance().getCurrentActivity() ).screenNameToId;
    }

    public void setOrientation(Action2 action, View layout) {
        Map<String, Integer> orientationMap = new HashMap<String, Integer>();
        orientationMap.put("landscape", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        orientationMap.put("portrait", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        orientationMap.put("sensor", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        String selectedOrientation = action.getValue();
        // Only the exact keys "landscape", "portrait" and "sensor" change anything. Any other
        // value is ignored without a log entry.
        if(orientationMap.containsKey(selectedOrientation)){
            LayoutActivity layoutActivity = (LayoutActivity) StorageManager.getInstance().getCurrentActivity();
            layoutActivity.setRequestedOrientation(orientationMap.get(selectedOrientation));
        }
    }

    public void setVariableValue(Action2 action, View layout) {

        String target;
        String source;
        // determine target and source
        String[] dataSource = action.getValue().split(",");
        target = StringHelper.elementAt(dataSource, 0);
        source = StringHelper.elementAt(dataSource, 1);

        if (source == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Target variable is empty. Stoping action.");
            return;
        }


        if (StorageManager.getInstance().getVariables() == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Variables holder is empty. Stoping action.");

            return;
        }

        GnWidgetDataChanges targetWidget = findWidget(action, layout, target);

        if (targetWidget == null) {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,String.format(ResourceManager.getInstance().getStringForApp("@string/$msgBoxInvalidActionTargetNotFound"),action.getName(),targetWidget));

            return;
        }
        GnValue value = resolveObrolioValue(action, layout, source);
        AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, source, value != null ? value.toString() : null);
        targetWidget.setData(value);
        // The value is read back after setData, so the second log entry shows what the widget
        // actually holds, not the input that was passed to it.
        value = targetWidget.getData();
        AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, source, value != null ? value.toString() : null);
    }


    public void convertTimestamp(Action2 action, View layout) {
        // Expects "source,target,timeZoneSource", and all three entries are read by index.
        String[] dataSource = action.getValue().split(",");
        ArrayList list = new ArrayList<>(Arrays.asList(dataSource));

        String source = (String) list.get(0);

        String target = (String) list.get(1);
        String timeZone = (String) list.get(2);
        // The target is checked first and must be DATETIME, because the converted value is always
        // written as a DtDateTime.
        if (findWidget(action, layout, target) instanceof GnWidgetDataChanges) {
            GnWidgetDataChanges targetWidget = findWidget(action, layout, target);
            if (targetWidget.getDataType() != DataType.DATETIME) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "convertTimestamp: target must be DATETIME datatype!");
                return;
            }

            if (findWidget(action, layout, source) instanceof GnWidgetDataChanges) {
                GnWidgetDataChanges sourceWidget = findWidget(action, layout, source);
                // Only these three types carry a millisecond value that the switch below can read.
                // Any other type stops here, before anything is written to the target.
                if (sourceWidget.getDataType() != DataType.NUMBER && sourceWidget.getDataType() != DataType.DATE && sourceWidget.getDataType() != DataType.DATETIME) {
                    AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "convertTimestamp: target must be NUMBER or DATE or DATETIME datatype!");
                    return;
                }

                // The third parameter is resolved as a value rather than used as a literal zone
                // ID, so it can name a widget that holds the zone text.
                String timeZoneString = resolveObrolioValue(action, layout, timeZone).toString();
                if (timeZoneString == null)
                    timeZoneString = "UTC";

                long timestamp = 0L;

                switch (sourceWidget.getDataType()){
                    case NUMBER:
                        timestamp = sourceWidget.getData().getValue(com.obrolio.entities.datatypes.DtNumber.class).getNumber().longValue();
                        break;
                    case DATETIME:
                        timestamp = sourceWidget.getData().getValue(com.obrolio.entities.datatypes.DtDateTime.class).getDateTime();
                        break;
                    case DATE:
                        timestamp = sourceWidget.getData().getValue(com.obrolio.entities.datatypes.DtDate.class).getDate();
                        break;
                }
                TimeZone tz = TimeZone.getTimeZone(timeZoneString);
                // Takes the zone's offset at that instant away from the source value, so the
                // source is read as wall-clock time in that zone and turned into UTC. For example,
                // at a +1h offset, 10:00 becomes 09:00. An unrecognised zone ID gives GMT, whose
                // offset is 0, so the value stays unchanged.
                timestamp -= tz.getOffset(timestamp);
                DtDateTime dtDateTime = new DtDateTime();
                dtDateTime.setDateTime(timestamp);
                targetWidget.setData(dtDateTime);

            } else {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "convertTimestamp: source must be of type GnWidgetDataChanges!");
            }
        } else {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "convertTimestamp: target must be of type GnWidgetDataChanges!");
        }
    }

    public FragmentViewPager getViewPager() {
        LayoutActivity layoutActivity = (LayoutActivity) StorageManager.getInstance().getCurrentActivity();
        return layoutActivity.viewPager;
    }

	/**
	 * Builds the tour roster from today's tour schedule rows and the BRT rows, then writes the
	 * combined list to the roster widget. It expects twelve comma-separated parameters, and fewer
	 * makes the array access throw.
	 */
	public void buildTourRoster(Action2 action, View view)
	{
	  DtRows firstRows = new DtRows();
	  DtRows secondRows = new DtRows();
	  DtRows stopPoints = new DtRows();
	  DtRows thirdRows = new DtRows();
	  DtRows firstRowsBRT = new DtRows();
	  DtRows secondRowsBRT = new DtRows();


	  String[] params = action.getValue().split(",");
		// (1) Schedule widget source
		String stringOnTourScheduleWidget = params[0];

		// (2) BRT Source
		String stringOnPaidExtraDrivintTaskWidget = params[1];

		// (3) roster target
		String stringOnRosterWidget = params[2];

		// (4) Tour Name source
		String stringOnTourNameWidget = params[3];

		// (5) Client Name source 1
		String stringOnClientNameWidget1 = params[4];

		// (6) Row Source 1
		String stringOnRowSource1 = params[5];

		// (7) Row Source 2
		String stringOnRowSource2 = params[6];

		// (8) Row Source 3
		String stringOnRowSource3 = params[7];

		// (9) Row Source 4
		String stringOnRowSource4 = params[8];

		// (10) BRT Row Source 1
		String stringOnBRTRowSource1 = params[9];

		// (11) BRT Row Source 2
		String stringOnBRTRowSource2 = params[10];

		// (12) BRT Row Source 3
		String stringOnBRTRowSource3 = params[11];

		// get tour schedules
    AbstractAgDocument tourSchedules = StorageManager.getInstance().findDocument(POINTER_VALUE_TOUR_SCHEDULES);
		// The tour name is used to name the view, not as part of the query key.
		DtText tourName = resolveObrolioValue(action, view, stringOnTourNameWidget).getValue(DtText.class);
		String sTourName = tourName.getText();

		// get clients
    AbstractAgDocument clients = StorageManager.getInstance().findDocument(POINTER_VALUE_CLIENTS);
		DtText clientName1 = resolveObrolioValue(action, view, stringOnClientNameWidget1).getValue(DtText.class);
		String sClientName1 = clientName1.getText();
		// The current time decides the weekday used for the schedule lookup.
		Long lDate = System.currentTimeMillis();
    DtWeekDay.WeekDays enumWeekDay = DateUtils2.getWeekDay(lDate);
		EnumSet<DtWeekDay.WeekDays> weekDayList = EnumSet.of(enumWeekDay);
		DtWeekDay checkWeekDay = new DtWeekDay(weekDayList);

		// This is the integer form of today's weekday, used as the last key component at 133.
		int first = DtWeekDay.WeekDays.getIntFromSelectedWeekDays(checkWeekDay.getWeekdays());

		// get all tour schedules from selected roster
		DtRows toursWithClients = new DtRows();
		List<DtRow> allRows;
    GnWidgetDataChanges schedule = findWidget(action, view, stringOnTourScheduleWidget);
		if (schedule.getData().getValue(DtRows.class) != null)
		{
			allRows = schedule.getData().getValue(DtRows.class).getRows();
			for (DtRow row : allRows)
			{
				DtPointer tourp = row.get("roster_tourName").getValue(DtPointer.class);
				List<Object> arr = new ArrayList<Object>();
				// The key is [tour schedules document id, uppercased tour pointer id, today's
				// weekday number]. Only today's schedule entries for this tour match.
				arr.add(tourSchedules.getId());
				arr.add(tourp.getId().getText().toUpperCase());
				arr.add(first);
				// The view, named from the app id and the tour name text, is ensured before it is
				// fetched and queried.
				StorageManager.getInstance().getDatabaseHelper().ensureView(
            ObrolioLauncherApplication.getInstance().getAppConfig().getAppId(),
            ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getAppConfig().getAppId(), sTourName));
				com.couchbase.lite.Query tourNameView = StorageManager.getInstance().getDatabaseHelper().getDatabase(
            ObrolioLauncherApplication.getInstance().getAppConfig().getAppId()).getView(
            ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getAppConfig().getAppId(), sTourName)).createQuery();
				tourNameView.setMapOnly(true);
				tourNameView.setKeys(ViewQueryExecutor.toKeys(arr, true));
				// If run throws, the exception is only printed, and a null enumerator is still
				// handed to toRows.
				QueryEnumerator queryEnumerator = null;
				try
				{
					queryEnumerator = tourNameView.run();
				}
				catch (CouchbaseLiteException e)
				{
					e.printStackTrace();
				}

				DtRows listTwo = ViewQueryExecutor.toRows(
            StorageManager.getInstance().getDatabaseHelper().getDatabase(ObrolioLauncherApplication.getInstance().getAppConfig().getAppId()),
            queryEnumerator, QueryType.REGULAR, null);
				toursWithClients.getRows().addAll(listTwo.getRows());
			}
		}

    DtPointer stopPointp;
    DtPointer tourName1p;

		if (toursWithClients.getRows().size() > 0)
		{
			// group by clients
			Map<String, DtRows> map = new HashMap<String, DtRows>();
			// Only the first collected row supplies the tour and client key, and the whole list is
			// stored under that one key. The map therefore holds exactly one entry, and tourName1p
			// is used for every regular row.
			tourName1p = toursWithClients.getRows().get(0).get("tourSchedule_tourName").getValue(DtPointer.class); // get the Tour
			stopPointp = toursWithClients.getRows().get(0).get("tourSchedule_client").getValue(DtPointer.class); // get the client
			map.put(stopPointp.getId().getText(), toursWithClients);

			Map<String, DtRows> secondMap = new HashMap<String, DtRows>();
      for (Map.Entry<String, DtRows> entry : map.entrySet())
			{
				// map row values for finding clients
				for (DtRow entryRow : entry.getValue().getRows())
				{
          DtText id = entryRow.get("_id").getValue(DtText.class);
          DtPointer client = entryRow.get("tourSchedule_client").getValue(DtPointer.class);
          DtTime pickupTime = entryRow.get("tourSchedule_pickupTime").getValue(DtTime.class);
          DtNumber priority = entryRow.get("tourSchedule_priority").getValue(DtNumber.class);

          String clientPointerId;
          if (client.getValueAsString() != null)
          {
            clientPointerId = client.getValueAsString().toUpperCase();
          }
          else
          {
            clientPointerId = null;
          }

          DtRows clientCard;
          // Client lookups are cached per uppercased client pointer id, and a null id is a valid
          // HashMap key. A cached entry is reused only when a non-null result was stored.
          if (secondMap.get(clientPointerId) != null)
          {
            clientCard = secondMap.get(clientPointerId);
          }
          else
          {
            List<Object> clientCode = new ArrayList<Object>();
            clientCode.add(clients.getId());
            clientCode.add(client.getValueAsString() != null ? client.getValueAsString().toUpperCase() : null);
            StorageManager.getInstance().getDatabaseHelper().ensureView(
                ObrolioLauncherApplication.getInstance().getAppConfig().getAppId(),
                ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getAppConfig().getAppId(), sClientName1));
            com.couchbase.lite.Query clientNameView = StorageManager.getInstance().getDatabaseHelper().getDatabase(
                ObrolioLauncherApplication.getInstance().getAppConfig().getAppId()).getView(
                ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getAppConfig().getAppId(), sClientName1)).createQuery();
            clientNameView.setMapOnly(true);
            clientNameView.setKeys(ViewQueryExecutor.toKeys(clientCode, true));

            QueryEnumerator queryEnumerator = null;
            try
            {
              queryEnumerator = clientNameView.run();
            }
            catch (CouchbaseLiteException e)
            {
              e.printStackTrace();
            }

            clientCard = ViewQueryExecutor.toRows(
                StorageManager.getInstance().getDatabaseHelper().getDatabase(ObrolioLauncherApplication.getInstance().getAppConfig().getAppId()),
                queryEnumerator, QueryType.REGULAR, null);
            secondMap.put(clientPointerId, clientCard);
          }

          if (clientCard != null)
          {
            // A client with no matching client card row produces no roster row.
            if (clientCard.getRows().size() == 0)
            {
              continue;
            }

            // Street and house number come only from the first client card row.
            DtText address = clientCard.getRows().get(0).get("client_street").getValue(DtText.class);
            DtText addressHN = clientCard.getRows().get(0).get("client_houseNo").getValue(DtText.class);
            if (map.size() > 0)
            {
              // Priority 1 goes to firstRows and priority 2 to secondRows. Otherwise a row with no
              // pickup time becomes a stop point, and the remaining rows go to thirdRows with an
              // HH:mm label.
              if (priority != null && priority.getNumber().intValue() == 1)
              {
                firstRows.getRows().add(buildPickupRow(id, tourName1p, client, address, addressHN, priority, pickupTime,
                    resolveObrolioValue(action, view, stringOnRowSource1).getValue(DtText.class).getText(), null, false));
              }
              else if (priority != null && priority.getNumber().intValue() == 2)
              {
                secondRows.getRows().add(buildPickupRow(id, tourName1p, client, address, addressHN, priority, pickupTime,
                    resolveObrolioValue(action, view, stringOnRowSource2).getValue(DtText.class).getText(), null, false));
              }
              else if (pickupTime == null)
              {
                stopPoints.getRows().add(buildPickupRow(id, tourName1p, client, address, addressHN, priority, pickupTime,
                    resolveObrolioValue(action, view, stringOnRowSource4).getValue(DtText.class).getText(), null, false));
              }
              else
              {
                // Regular pickup times are formatted in UTC, while BRT times are formatted with a
                // null zone. Example: a DtTime of 30600000 ms formats as 08:30 in UTC.
                String hour = DateUtils2.formatDate(pickupTime.getTime(), FORMAT_PICKUP_TIME, null, TimeZone.getTimeZone("UTC"));
                DtText time = new DtText(hour);
                thirdRows.getRows().add(buildPickupRow(id, tourName1p, client, address, addressHN, priority, pickupTime,
                    resolveObrolioValue(action, view, stringOnRowSource3).getValue(DtText.class).getText(), time, false));
              }
            }
          }
				}
			}
		}

		// adding BRT (paid extra driving task)
    DtRows brtSchedule = findWidget(action, view, stringOnPaidExtraDrivintTaskWidget).getData().getValue(DtRows.class);
		if (brtSchedule != null && brtSchedule.getRows() != null && brtSchedule.getRows().size() > 0)
		{
			Map<String, DtRows> paidExtraMap = new HashMap<String, DtRows>();

			for (DtRow entryRow : brtSchedule.getRows())
			{

        DtText id = entryRow.get("_id").getValue(DtText.class);
        DtPointer stopPoint = entryRow.get("paidExtraDrivingTask_stopPoint").getValue(DtPointer.class);
        DtPointer tour = entryRow.get("paidExtraDrivingTask_tour").getValue(DtPointer.class);
        DtDateTime scheduledPickUpTime = entryRow.get("paidExtraDrivingTask_scheduledPickUpTime").getValue(DtDateTime.class);
        // Starts from the full scheduled datetime. It is cut down to the time of day only in the
        // timed branch.
        DtTime scheduledPickUpHour = new DtTime();
				scheduledPickUpHour.setTime(scheduledPickUpTime.getDateTime());
        DtNumber priority;
        // The priority field may be absent from a BRT row. A null priority places the row in the
        // timed group.
        if (entryRow.get("paidExtraDrivingTask_priority") != null)
        {
          priority = entryRow.get("paidExtraDrivingTask_priority").getValue(DtNumber.class);
        }
        else
        {
          priority = null;
        }

        String clientPointerId;
        if (stopPoint.getValueAsString() != null)
        {
          clientPointerId = stopPoint.getValueAsString().toUpperCase();
        }
        else
        {
          clientPointerId = null;
        }

        DtRows clientCard;
        // This cache is separate from secondMap, so a client already looked up for tours is
        // queried again here.
        if (paidExtraMap.get(clientPointerId) != null)
        {
          clientCard = paidExtraMap.get(clientPointerId);
        }
        else
        {
          List<Object> clientCode = new ArrayList<Object>();
          clientCode.add(clients.getId());
          clientCode.add(stopPoint.getValueAsString() != null ? stopPoint.getValueAsString().toUpperCase() : null);
          StorageManager.getInstance().getDatabaseHelper().ensureView(
              ObrolioLauncherApplication.getInstance().getAppConfig().getAppId(),
              ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getAppConfig().getAppId(), sClientName1));
          com.couchbase.lite.Query clientNameView = StorageManager.getInstance().getDatabaseHelper().getDatabase(
              ObrolioLauncherApplication.getInstance().getAppConfig().getAppId()).getView(
              ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getAppConfig().getAppId(), sClientName1)).createQuery();
          clientNameView.setMapOnly(true);
          clientNameView.setKeys(ViewQueryExecutor.toKeys(clientCode, true));
          QueryEnumerator queryEnumerator = null;
          try
          {
            queryEnumerator = clientNameView.run();
          }
          catch (CouchbaseLiteException e)
          {
            e.printStackTrace();
          }

          clientCard = ViewQueryExecutor.toRows(
              StorageManager.getInstance().getDatabaseHelper().getDatabase(ObrolioLauncherApplication.getInstance().getAppConfig().getAppId()),
              queryEnumerator, QueryType.REGULAR, null);
          paidExtraMap.put(clientPointerId, clientCard);
        }

        if (clientCard != null)
        {
          if (clientCard.getRows().size() == 0)
          {
            continue;
          }


          DtText address = clientCard.getRows().get(0).get("client_street").getValue(DtText.class);
          DtText addressHN = clientCard.getRows().get(0).get("client_houseNo").getValue(DtText.class);

          if (priority != null && priority.getNumber().intValue() == 1)
          {
            firstRowsBRT.getRows().add(buildPickupRow(id, tour, stopPoint, address, addressHN, priority, scheduledPickUpHour,
                resolveObrolioValue(action, view, stringOnBRTRowSource1).getValue(DtText.class).getText(), null, true));
          }
          else if (priority != null && priority.getNumber().intValue() == 2)
          {
            secondRowsBRT.getRows().add(buildPickupRow(id, tour, stopPoint, address, addressHN, priority, scheduledPickUpHour,
                resolveObrolioValue(action, view, stringOnBRTRowSource2).getValue(DtText.class).getText(), null, true));
          }
          else
          {
            // A null zone is passed here, unlike the UTC used for regular rows at 254.
            String hour = DateUtils2.formatDate(scheduledPickUpHour.getTime(), FORMAT_PICKUP_TIME, null, null);
            DtText time = new DtText(hour);
            // keep only the time of day in milliseconds
            Date date = new Date(scheduledPickUpHour.getTime());
            // Keeps only the time of day, in the device's default time zone, and drops
            // milliseconds so BRT timed rows sort against the time-only values of regular rows in
            // thirdRows. Example: 14:05:30 local gives 30000 + 300000 + 50400000 = 50730000 ms.
            long ms = date.getSeconds() * 1000 + date.getMinutes() * 60 * 1000 + date.getHours() * 60 * 60 * 1000;
            scheduledPickUpHour.setTime(ms);
            thirdRows.getRows().add(buildPickupRow(id, tour, stopPoint, address, addressHN, priority, scheduledPickUpHour,
                resolveObrolioValue(action, view, stringOnBRTRowSource3).getValue(DtText.class).getText(), time, true));
          }
        }

			}
		}


		// Orders rows by pickupTimeReal, ascending. When either row lacks that key, the result is
		// 1 whichever side is missing.
		Comparator<DtRow> comparator = new Comparator<DtRow>()
		{

			public int compare(DtRow left, DtRow right)
			{
				Long leftpp = null;
				Long rightpp = null;
				if (left.containsKey("pickupTimeReal"))
				{
					leftpp = left.get("pickupTimeReal").getValue(DtTime.class).getTime();
				}
				if (right.containsKey("pickupTimeReal"))
				{
					rightpp = right.get("pickupTimeReal").getValue(DtTime.class).getTime();
				}
				if (leftpp != null && rightpp != null)
				{
					return leftpp.compareTo(rightpp);
				}
				return 1;
			}
		};

		// Orders stop points by client text. When either row lacks a client, the result is 1.
		Comparator<DtRow> clientComparator = new Comparator<DtRow>()
		{

			public int compare(DtRow left, DtRow right)
			{
				String leftpp = null;
				String rightpp = null;

				if (left.containsKey("client"))
				{
					leftpp = left.get("client").getValue(DtText.class).getText();
				}
				if (right.containsKey("client"))
				{
					rightpp = right.get("client").getValue(DtText.class).getText();
				}
				if (leftpp != null && rightpp != null)
				{
					return leftpp.compareTo(rightpp);
				}
				return 1;
			}
		};

		// Each group is sorted on its own before concatenation, so the sort order applies only
		// within a group.
		Collections.sort(firstRowsBRT.getRows(), comparator);
		Collections.sort(secondRowsBRT.getRows(), comparator);

		Collections.sort(firstRows.getRows(), comparator);
		Collections.sort(secondRows.getRows(), comparator);
		Collections.sort(thirdRows.getRows(), comparator);

		Collections.sort(stopPoints.getRows(), clientComparator);

		// firstRowsBRT is reused as the output list. The final order is BRT priority 1, BRT
		// priority 2, priority 1, priority 2, timed rows (regular and BRT together), then stop
		// points.
		firstRowsBRT.getRows().addAll(secondRowsBRT.getRows());
		firstRowsBRT.getRows().addAll(firstRows.getRows());
		firstRowsBRT.getRows().addAll(secondRows.getRows());
		firstRowsBRT.getRows().addAll(thirdRows.getRows());
		firstRowsBRT.getRows().addAll(stopPoints.getRows());

    GnWidgetDataChanges rosterWidget = findWidget(action, view, stringOnRosterWidget);
		rosterWidget.setData(firstRowsBRT);

	}

	/**
	 * m is "behaviour;id1,id2", or "behaviour,id" when no semicolon is present, with "@+id/"
	 * prefixes removed. In the comma form only mss[1] is used, so "disabled,a,b" affects only "a".
	 * With no separator at all, mss[1] throws.
	 */
	public void applyViewState(String m, View view)
	{
		m = m.replace("@+id/", "");
		String[] mss = m.split(";");
		if (mss.length == 1)
		{
			mss = m.split(",");
		}
		String ids = mss[1];
		String behaviour = mss[0];
		String[] iss = ids.split(",");
		for (String id : iss)
		{
			View wg = ViewUtils2.findViewByIdName(ViewUtils2.getRootGroup(view), id);
			if (wg != null)
			{
				// Behaviour values other than "enabled" or "disabled" leave the view unchanged.
				// Ids with no matching view are skipped.
				if (behaviour.equals(TARGET_BEHAVIOUR_ENABLED))
				{
					wg.setEnabled(true);
					wg.setClickable(true);
					AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "View state ENABLED on " + m);
				}
				else if (behaviour.equals(TARGET_BEHAVIOUR_DISABLED))
				{
					wg.setEnabled(false);
					wg.setClickable(false);
					AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "View state DISABLED on " + m);

				}
			}
		}
	}

	/**
	 * Parameters are source, target, format source and an optional time zone source. The zone is
	 * read only when exactly four parameters are given.
	 */
	public void convertTimestampToDateFormat(Action2 action, View view)
	{
		ArrayList<String> params = new ArrayList<>(Arrays.asList(action.getValue().split(",")));

		String format = resolveObrolioValue(action, view, params.get(2)).toString();
		String tmz = null;

		if (params.size() == 4)
		{
      GnWidgetDataChanges tmzt = findWidget(action, view, params.get(3));
			if (tmzt == null)
			{
				AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "convertTimestampToDateFormat timeZone target is null for " + params.get(3) + ". Aborting");
				return;
			}
			GnValue tmzv = tmzt.getData();
			if (tmzv == null)
			{
				AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "convertTimestampToDateFormat timeZone value is null for " + params.get(3) + ". Aborting");
				return;
			}
			// Aborts unless the value object itself is a DtText.
			if (!(tmzv instanceof DtText))
			{
				AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "convertTimestampToDateFormat timeZone target must be datatype text for " + params.get(3) + ". Aborting");
				return;
			}
			tmz = tmzv.getValue(DtText.class).getText();
		}

    GnWidgetDataChanges dateTarget = findWidget(action, view, params.get(1));
		if (dateTarget == null)
		{
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Target " + params.get(1) + " not found. Aborting");
			return;
		}

    GnValue dateFromSource = resolveObrolioValue(action, view, params.get(0));
		if (dateFromSource == null)
		{
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Value in source is null. Aborting");
			return;
		}

		if (dateFromSource.getDataType() == DataType.TEXT || dateFromSource.getDataType() == DataType.DATE || dateFromSource.getDataType() == DataType.DATETIME
				|| dateFromSource.getDataType() == DataType.NUMBER)
		{
			TimeZone timeZone = null;
			if (tmz != null)
			{
				// TimeZone.getTimeZone returns GMT for an unrecognised id rather than failing.
				timeZone = TimeZone.getTimeZone(tmz);
			}
			Long time = null;
			if (dateFromSource.getDataType() == DataType.DATE)
			{
				time = dateFromSource.getValue(DtDate.class).getDate();
				// DATE values are always formatted in GMT, overriding any zone parameter.
				timeZone = TimeZone.getTimeZone("GMT");
			}
			else if (dateFromSource.getDataType() == DataType.DATETIME)
			{
				time = dateFromSource.getValue(DtDateTime.class).getDateTime();
			}
			else if (dateFromSource.getDataType() == DataType.NUMBER)
			{
				time = dateFromSource.getValue(DtNumber.class).getNumber().longValue();
			}
			else if (dateFromSource.getDataType() == DataType.TEXT)
			{
				try
				{
					// Text must parse as a long in milliseconds. Non-numeric text, or any other
					// data type, leaves the target unchanged.
					time = Long.parseLong(dateFromSource.getValue(DtText.class).getText());
				}
				catch (Exception e)
				{
					time = null;
				}

			}

			if (time != null)
			{
				// With no zone parameter, a null time zone is passed.
				String dateFormatted = DateUtils2.formatDate(time, format, null, timeZone);
				dateTarget.setData(new DtText(dateFormatted));
			}
		}
	}

  /**
   * Throws ClassCastException when the current activity is not a LayoutActivity.
   */
  public ArrayList getLayoutItems()
	{
		return ((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).rootIds;
	}

	 /**
	  * The kind is resolved from the whole parameter string and compared case-sensitively. An
	  * unrecognised kind opens the general settings screen.
	  */
	 public void openSettings(Action2 action, View view)
	 {
		 String kind = resolveObrolioValue(action, view, action.getValue()).toString();
		 if(kind.equals("gps"))
		 {
			 Intent myIn = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
			 StorageManager.getInstance().getCurrentActivity().startActivity(myIn);
		 }
		 else if(kind.equals("wifi"))
		 {
			 Intent myIn = new Intent("android.settings.WIFI_SETTINGS");
			 StorageManager.getInstance().getCurrentActivity().startActivity(myIn);
		 }
		 else if(kind.equals("nfc"))
		 {
			 Intent myIn = new Intent("android.settings.NFC_SETTINGS");
			 StorageManager.getInstance().getCurrentActivity().startActivity(myIn);
		 }
		 else if(kind.equals("data"))
		 {
			 Intent myIn = new Intent(Intent.ACTION_MAIN);
			 // The data usage screen is opened by an explicit component name. If that activity is
			 // absent, startActivity throws ActivityNotFoundException.
			 myIn.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
			 myIn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 StorageManager.getInstance().getCurrentActivity().startActivity(myIn);
		 }
		 else if(kind.equals("bluetooth"))
		 {
			 Intent myIn = new Intent("android.settings.BLUETOOTH_SETTINGS");
			 StorageManager.getInstance().getCurrentActivity().startActivity(myIn);
		 }
		 else
		 {
			 Intent myIn = new Intent("android.settings.SETTINGS");
			 StorageManager.getInstance().getCurrentActivity().startActivity(myIn);
		 }
	 }

	/**
	 * Returns false when a widget is missing, when the source value or its type is null, when id
	 * brackets are malformed, or when a column or index does not fit the source or target.
	 * Otherwise it returns true.
	 */
	public boolean copyData(Action2 action, View v) {
		String sourceWidgetId = null;
		String targetWidgetId = null;
		String actionType = "set"; // "set" or "update"
		// Parameters come as "source,target", or as "actionType;source,target" where the first
		// field before the semicolon picks "set" or "update". For example, "update;A,B" copies A
		// into B by update. Without a semicolon the text needs at least two comma fields.
		if (action.getValue().contains(";")) {
			String[] sourceAndTarget = action.getValue().split(";");
			String source = StringHelper.elementAt(sourceAndTarget, 0);
			String target = StringHelper.elementAt(sourceAndTarget, 1);
			actionType = StringHelper.elementAt(source.split(","), 0);
			sourceWidgetId = StringHelper.elementAt(target.split(","), 0);
			targetWidgetId = StringHelper.elementAt(target.split(","), 1);
		} else {
			sourceWidgetId = action.getValue().split(",")[0];
			targetWidgetId = action.getValue().split(",")[1];
		}
		AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, "actionType", actionType);
		GnWidgetDataChanges sourceWidget = findWidget(action, v, sourceWidgetId);
		GnWidgetDataChanges targetWidget = findWidget(action, v, targetWidgetId);
		if (targetWidget != null && sourceWidget != null) {
			// A widget id that uses brackets must contain exactly two opening ones, as in
			// "id(x)(y)". "id(x)" alone aborts.
			if(sourceWidgetId.contains("(") && StringUtils.countMatches(sourceWidgetId, "(") != 2) {
				AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: if column or index or both is used always both brackets need to be used ()().Aborting.");
				return false;
			}
			if(targetWidgetId.contains("(") && StringUtils.countMatches(targetWidgetId, "(") != 2) {
				AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: if column or index or both is used always both brackets need to be used ()().Aborting.");
				return false;
			}
			int indexSource = parseIntArgument(action, v, sourceWidgetId);
			int indexTarget = parseIntArgument(action, v, targetWidgetId);
			String columnSource = resolveStringArgument(action, v, sourceWidgetId);
			String columnTarget = resolveStringArgument(action, v, targetWidgetId);
			GnValue sourceValue = sourceWidget.getData();
			GnValue targetValue = targetWidget.getData(); // for target widget
			GnValue originalTargetValue;
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: indexSource "+indexSource+", indexTarget "+indexTarget+", columnSource "+columnSource+", columnTarget "+columnTarget);
			if (sourceValue != null && sourceValue.getDataType() != null) {
				
				if(columnSource != null) {
					AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, "columnSource", columnSource);
				}
				
				if(columnTarget != null) {
					AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, "columnTarget", columnTarget);
				}
				
				GnValue valueForCopy = null;
				DataType valueForCopyDataType = null;
				switch(sourceValue.getDataType()) {
				case STATUS:
					DtStatus sourceStatus = (DtStatus)sourceValue;
					// Simple types take neither column nor index. Supplying one aborts the action
					// instead of being ignored.
					if(columnSource != null || indexSource != -1) {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out column and index. Aborting");
						return false;
					} else {
						valueForCopy = sourceStatus.clone();
					}
					break;
				case ROWS:
					// The row list is copied into a new DtRows so the branches can wrap or slice
					// it without touching the widget's own list. The DtRow objects themselves are
					// shared, not cloned.
					DtRows sourceRows = new DtRows();
					sourceRows.getRows().addAll(((DtRows)sourceValue).getRows());
					// An index of -1 means no index was given. Each branch below handles one
					// combination of column and index.
					if(columnSource == null && indexSource == -1) {
						valueForCopy = sourceRows; 
					} else if(columnSource == null && indexSource != -1) {
						// An index past the end is only logged. valueForCopy stays null and the
						// copy goes on with a null value.
						if(indexSource >= sourceRows.getRows().size()) {
							AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "copyData: indexSource is greater than sourceRows size: "+sourceRows.getRows());
						} else {
							DtRows sourceRowsIndex = new DtRows();
							sourceRowsIndex.addRow(sourceRows.getRows().get(indexSource));
							valueForCopy = sourceRowsIndex;
						}
					} else if(columnSource != null && indexSource == -1) {
						// A column without an index is only accepted for a single-row source,
						// because with more rows the row to read from is ambiguous.
						if(sourceRows.getRows().size() == 1) {
							GnValue sourceColumnValue = sourceRows.getRows().get(0).get(columnSource);
							if(sourceColumnValue != null) {
								// The cell's own type replaces the source type, so a later
								// conversion is judged against the cell rather than the rows.
								valueForCopyDataType = sourceColumnValue.getDataType();
								valueForCopy = sourceColumnValue.clone();
							}
						} else {
							AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: source rows needs to have single row to use it with no index, current rows:"+sourceRows.getRows().size()+". Please use index with columnSource to understand column from which row is copied. Aborting. ");
							return false;
						}
					} else if(columnSource != null && indexSource == -2) {
						valueForCopy = sourceRows.clone();
						valueForCopyDataType =  DataType.ROWS;
					} else { // columnSource != null && indexSource > -1
						if(indexSource >= sourceRows.getRows().size()) {
							AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "copyData: indexSource is greater than sourceRows size: "+sourceRows.getRows());
						} else {
							GnValue sourceColumnValue;
							// An empty column name with an index copies that whole row, wrapped as
							// a one-row DtRows, instead of a single cell.
							if(columnSource.equals("")) {
								DtRows sourceRowsIndex = new DtRows();
								sourceRowsIndex.addRow(sourceRows.getRows().get(indexSource));
								sourceColumnValue = sourceRowsIndex;
							} else {
								sourceColumnValue = sourceRows.getRows().get(indexSource).get(columnSource);
							}
							if(sourceColumnValue != null) {
								valueForCopyDataType = sourceColumnValue.getDataType();
								valueForCopy = sourceColumnValue.clone();
							}
						}
					}
					break;
				case ROWSCOLUMN:
					DtRowsColumn sourceRowsColumn = new DtRowsColumn();
					sourceRowsColumn.getRowsColumn().addAll(((DtRowsColumn)sourceValue).getRowsColumn());
					
					// Row columns are not read by column name here. columnSource is ignored and
					// only the index is used.
					if(indexSource == -1) {
						valueForCopy = sourceRowsColumn; 
					} else { // indexSource != -1
						if(indexSource >= sourceRowsColumn.getRowsColumn().size()) {
							AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "copyData: indexSource is greater than sourceRowColumns size: "+sourceRowsColumn.getRowsColumn());
						} else {
							DtRowsColumn sourceRowsColumnIndex = new DtRowsColumn();
							sourceRowsColumnIndex.getRowsColumn().add(sourceRowsColumn.getRowsColumn().get(indexSource));
							valueForCopy = sourceRowsColumnIndex;
						}
					} 
					break;
				case PHONENUMBERS:
					DtPhoneNumbers sourcePhoneNumbers = (DtPhoneNumbers)sourceValue;
					
					if(columnSource != null) {
						if(indexSource == -1) {
							if(sourcePhoneNumbers.getPhoneNumbers().size() == 1) {
								String phoneNumberColumnValue = sourcePhoneNumbers.getPhoneNumbers().get(0).get(columnSource);
								if(phoneNumberColumnValue != null) {
									// A field picked from a phone number is always copied as TEXT.
									valueForCopyDataType = DataType.TEXT;
									valueForCopy = new DtText(phoneNumberColumnValue);
								}
							} else {
								AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: source rows needs to have single row to use it with no index, current rows:"+sourcePhoneNumbers.getPhoneNumbers().size()+". Please use index with columnSource to understand column from which row is copied. Aborting. ");
								return false;
							}
						} else { // indexSource != -1
							if(indexSource < sourcePhoneNumbers.getPhoneNumbers().size()) {
								String phoneNumberColumnValue = sourcePhoneNumbers.getPhoneNumbers().get(indexSource).get(columnSource);
								if(phoneNumberColumnValue != null) {
									valueForCopyDataType = DataType.TEXT;
									valueForCopy = new DtText(phoneNumberColumnValue);
								}
							} else {
								AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "copyData: indexSource is greater than sourceRowsPhoneNumbers size: "+sourcePhoneNumbers.getPhoneNumbers().size());
							}
						}
					} else { // columnSource == null
						if(indexSource == -1) {
							valueForCopy = sourcePhoneNumbers;
						} else { // indexSource != -1
							if(indexSource < sourcePhoneNumbers.getPhoneNumbers().size()) {
								List<PhoneNumber> onePhoneNumber = new ArrayList<PhoneNumber>();
								onePhoneNumber.add(sourcePhoneNumbers.getPhoneNumbers().get(indexSource));
								valueForCopy = new DtPhoneNumbers(onePhoneNumber);
							} else {
								AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "copyData: indexSource is greater than sourceRowsPhoneNumbers size: "+sourcePhoneNumbers.getPhoneNumbers().size());
							}
						}
					}
					break;
				case POINTER:
					DtPointer sourcePointer = (DtPointer)sourceValue;
					
					if(indexSource != -1) {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out index. Aborting");
						return false;
					} else { // indexSource == -1
						if(columnSource == null) {
							// The pointer object itself is handed on, not a clone. With no column
							// the target gets the same instance.
							valueForCopy = sourcePointer;
						} else { // columnSource != null & indexSource == -1
							GnValue pointerRow = sourcePointer.getValueByColumnName(columnSource);
							if(pointerRow instanceof DtText) {
								valueForCopyDataType = DataType.TEXT;
								valueForCopy = sourcePointer.getValueByColumnName(columnSource);
							} else if(pointerRow instanceof DtEmail) {
								try {
									valueForCopyDataType = DataType.EMAIL;
									// The email value is rebuilt from its JSON form. If that fails
									// only the stack trace is printed, valueForCopy stays null and
									// the type stays EMAIL.
									String dtEmailStr = ((DtEmail)sourcePointer.getValueByColumnName(columnSource)).dtToJsonString();
									valueForCopy = new DtEmail().dtFromJsonString(dtEmailStr);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								valueForCopyDataType = DataType.TEXT;
								valueForCopy = new DtText(pointerRow.toString());
							}
						}
					}
					break;
				case LOOKUP:
					DtLookup sourceLookup = (DtLookup)sourceValue;
					
					if(indexSource != -1) {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out index. Aborting");
						return false;
					} else { // indexSource == -1
						if(columnSource == null) {
							valueForCopy = sourceLookup;
						} else { // columnSource != null & indexSource == -1
							GnValue lookupRow = sourceLookup.getValueByColumnName(columnSource);
							// A missing lookup column is copied as null typed TEXT, and the action
							// continues instead of aborting.
							if(lookupRow == null) {
								valueForCopyDataType = DataType.TEXT;
								valueForCopy = null;
							} else if(lookupRow instanceof DtText) {
								valueForCopyDataType = DataType.TEXT;
								valueForCopy = sourceLookup.getValueByColumnName(columnSource);
							} else if(lookupRow instanceof DtEmail) {
								try {
									valueForCopyDataType = DataType.EMAIL;
									String dtEmailStr = ((DtEmail)sourceLookup.getValueByColumnName(columnSource)).dtToJsonString();
									valueForCopy = new DtEmail().dtFromJsonString(dtEmailStr);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								valueForCopyDataType = DataType.TEXT;
								valueForCopy = new DtText(lookupRow.toString());
							}
						}
					}
					break;
				case ASSIGNMENT:
					DtAssignment sourceAssignment = (DtAssignment)sourceValue;
					valueForCopy = sourceAssignment;
					
					if(indexSource != -1) {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out index. Aborting");
						return false;
					} else { // indexSource == -1
						if(columnSource == null) {
							valueForCopy = sourceAssignment;
						} else { // columnSource != null & indexSource == -1
							// No index is taken, so the column is read from the first item.
							Object assignmentColumnValue = sourceAssignment.getAssignmentList().get(0).get(columnSource);
							valueForCopyDataType = DataType.TEXT;
							valueForCopy = new DtText(assignmentColumnValue.toString());
						}
					}
					break;
				case EMAIL:
					DtEmail sourceEmails = (DtEmail)sourceValue;
					
					if(columnSource != null) {
						if(indexSource == -1) {
							if(sourceEmails.getEmails().size() == 1) {
								String emailColumnValue = sourceEmails.getEmails().get(0).get(columnSource);
								if(emailColumnValue != null) {
									valueForCopyDataType = DataType.TEXT;
									valueForCopy = new DtText(emailColumnValue);
								}
							} else {
								AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: source rows needs to have single row to use it with no index, current rows:"+sourceEmails.getEmails().size()+". Please use index with columnSource to understand column from which row is copied. Aborting. ");
								return false;
							}
						} else { // indexSource != -1
							if(indexSource < sourceEmails.getEmails().size()) {
								String emailColumnValue = sourceEmails.getEmails().get(indexSource).get(columnSource);
								if(emailColumnValue != null) {
									valueForCopyDataType = DataType.TEXT;
									valueForCopy = new DtText(emailColumnValue);
								}
							} else {
								AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "copyData: indexSource is greater than sourceRowsEmails size: "+sourceEmails.getEmails().size());
							}
						}
					} else { // columnSource == null
						if(indexSource == -1) {
							valueForCopy = sourceEmails;
						} else { // indexSource != -1
							if(indexSource < sourceEmails.getEmails().size()) {
								DtEmail tempEmails = new DtEmail();
								tempEmails.getEmails().add(sourceEmails.getEmails().get(indexSource));
								valueForCopy = tempEmails;
							} else {
								AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "copyData: indexSource is greater than sourceRowsEmails size: "+sourceEmails.getEmails().size());
							}
						}
					}
					break;
				case GPS:
					DtGps gps = (DtGps)sourceValue;
					if(indexSource != -1) {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out index. Aborting");
						return false;
					} else { // indexSource == -1
						if(columnSource == null) {
							valueForCopy = gps.clone();
						} else { // columnSource != null
							// The GPS column is parsed as a double. A non-numeric string throws
							// NumberFormatException, which is not caught here.
							Double gpsCol = Double.valueOf(gps.getValueByColumnName(columnSource));
							valueForCopyDataType = DataType.NUMBER;
							valueForCopy = new DtNumber(gpsCol);
						}
					}
					break;
				case IBEACON:
					DtIBeacon iBeacon = (DtIBeacon)sourceValue;
					if (columnSource == null && indexSource == -1) {
						valueForCopy = iBeacon.clone();
					} else {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out column and index. Aborting");
						return false;
					}
					break;
				case COUNTER:
					DtCounter counter = (DtCounter)sourceValue;
					if (columnSource == null && indexSource == -1) {
						valueForCopy = counter.clone();
					} else {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out column and index. Aborting");
						return false;
					}
					break;
					case ENUM:
						DtEnum enumValue = (DtEnum)sourceValue;
						valueForCopy = enumValue;
						if (indexSource != -1) {
							AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out index. Aborting");
							return false;
						} else if (columnSource == null) {
							valueForCopy = enumValue;
						} else {
							valueForCopyDataType = DataType.TEXT;
							// Only the columns "key" and "localizedValue" are known. Any other
							// name is logged and null is copied.
							if (columnSource.equals("key")) {
								valueForCopy = new DtText(enumValue.getCurrentKey());
							} else if (columnSource.equals("localizedValue")) {
								valueForCopy = new DtText(enumValue.getCurrentLocalizedValue());
							} else {
								AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: invalid column name!");
								valueForCopy = null;
							}
						}
						break;
				case NUMBER:
					valueForCopy = (DtNumber)sourceValue;
					if (columnSource == null && indexSource == -1) {
						valueForCopy = ((DtNumber)sourceValue).clone();
					} else {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out column and index. Aborting");
						return false;
					}
					break;
				case TIME:
					valueForCopy = (DtTime)sourceValue;
					if (columnSource == null && indexSource == -1) {
						valueForCopy = ((DtTime)sourceValue).clone();
					} else {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out column and index. Aborting");
						return false;
					}
					break;
				case DATETIME:
					valueForCopy = (DtDateTime)sourceValue;
					if (columnSource == null && indexSource == -1) {
						valueForCopy = ((DtDateTime)sourceValue).clone();
					} else {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out column and index. Aborting");
						return false;
					}
					break;
				case DATE:
					valueForCopy = (DtDate)sourceValue;
					if (columnSource == null && indexSource == -1) {
						valueForCopy = ((DtDate)sourceValue).clone();
					} else {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out column and index. Aborting");
						return false;
					}
					break;
				case TEXT:
					valueForCopy = (DtText)sourceValue;
					if (columnSource == null && indexSource == -1) {
						valueForCopy = ((DtText)sourceValue).clone();
					} else {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: Source is simple datatype. Please leave out column and index. Aborting");
						return false;
					}
					
					break;
				// file attachments - SIGNATURES, PICTURES, AUDIO, VIDEO, DOCUMENTS
				case AUDIO:
				case SIGNATURES:
				case PICTURES:
				case VIDEO:
				case DOCUMENTS:
					// A fresh container of the source's own media type receives the same
					// MediaAddress entries, so later slicing leaves the widget's list unchanged.
					DtMedia tempAttachment = null;
					switch(sourceValue.getDataType()) {
						case SIGNATURES:
							tempAttachment = new DtSignatures();
							break;
						case PICTURES:
							tempAttachment = new DtPictures();
							break;
						case AUDIO:
							tempAttachment = new DtAudio();
							break;
						case VIDEO:
							tempAttachment = new DtVideo();
							break;
						case DOCUMENTS:
							tempAttachment = new DtDocuments();
							break;
					}
					if(sourceValue instanceof DtMedia) {
						for(MediaAddress row : ((DtMedia)sourceValue).getMediaAddress()) {
							tempAttachment.getMediaAddress().add(row);
						}
						
						if(columnSource != null) {
							if(indexSource == -1) {
								if (tempAttachment.getMediaAddress().size() == 1) {
									// Media that has not been saved yet carries no file info, so
									// no file field can be read from it.
									if(tempAttachment.getMediaAddress().get(0).getFileInfo() == null) {
										AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: source image is just taken. It does not yet have information that gets stored at save. Aborting. ");
										return false;
									}
									// A name not listed here leaves valueForCopy null, and the
									// copy continues with null.
									switch(columnSource) {
									case "thumbnailId": {
										valueForCopyDataType = DataType.TEXT;
										valueForCopy = new DtText(tempAttachment.getMediaAddress().get(0).getFileInfo().getThumbnailId());
										break;
									}
									case "filename": {
										valueForCopyDataType = DataType.TEXT;
										valueForCopy = new DtText(tempAttachment.getMediaAddress().get(0).getFileInfo().getFilename());
										break;
									}
									case "uploadedBy": {
										valueForCopyDataType = DataType.TEXT;
										valueForCopy = new DtText(tempAttachment.getMediaAddress().get(0).getFileInfo().getUploadedBy());
										break;
									}
									case "id": {
										valueForCopyDataType = DataType.TEXT;
										valueForCopy = new DtText(tempAttachment.getMediaAddress().get(0).getFileInfo().getId());
										break;
									}
									case "size": {
										valueForCopyDataType = DataType.NUMBER;
										valueForCopy = new DtNumber(tempAttachment.getMediaAddress().get(0).getFileInfo().getSize());
										break;
									}
									case "timestamp": {
										valueForCopyDataType = DataType.NUMBER;
										valueForCopy = new DtNumber(tempAttachment.getMediaAddress().get(0).getFileInfo().getTimestamp());
										break;
									}
									}
								} else {
									AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: source rows needs to have single row to use it with no index, current rows:"+tempAttachment.getMediaAddress().size()+". Please use index with columnSource to understand column from which row is copied. Aborting. ");
									return false;
								}
							} else { // indexSource != -1
								// The first entry must have file info or an address, else the
								// action aborts as unsaved media. An index past the end leaves
								// valueForCopy null.
								if (tempAttachment.getMediaAddress().get(0).getFileInfo() != null || tempAttachment.getMediaAddress().get(0).getMediaAddress() != null) {
									if(tempAttachment.getMediaAddress().size() > indexSource) {
										switch(columnSource) {
										case "thumbnailId": {
											valueForCopyDataType = DataType.TEXT;
											valueForCopy = new DtText(tempAttachment.getMediaAddress().get(indexSource).getFileInfo().getThumbnailId());
											break;
										}
										case "filename": {
											valueForCopyDataType = DataType.TEXT;
											valueForCopy = new DtText(tempAttachment.getMediaAddress().get(indexSource).getFileInfo().getFilename());
											break;
										}
										case "uploadedBy": {
											valueForCopyDataType = DataType.TEXT;
											valueForCopy = new DtText(tempAttachment.getMediaAddress().get(indexSource).getFileInfo().getUploadedBy());
											break;
										}
										case "id": {
											valueForCopyDataType = DataType.TEXT;
											valueForCopy = new DtText(tempAttachment.getMediaAddress().get(indexSource).getFileInfo().getId());
											break;
										}
										case "size": {
											valueForCopyDataType = DataType.NUMBER;
											valueForCopy = new DtNumber(tempAttachment.getMediaAddress().get(indexSource).getFileInfo().getSize());
											break;
										}
										case "timestamp": {
											valueForCopyDataType = DataType.NUMBER;
											valueForCopy = new DtNumber(tempAttachment.getMediaAddress().get(indexSource).getFileInfo().getTimestamp());
											break;
										}
										// Any other column name given with an index copies that
										// one entry as PICTURES, whatever the source media type
										// was.
										default: {
											valueForCopyDataType = DataType.PICTURES;
											List<MediaAddress> tempAttachmentRowList = new ArrayList<MediaAddress>();
											tempAttachmentRowList.add(tempAttachment.getMediaAddress().get(indexSource));
											DtPictures tempDt = new DtPictures();
											tempDt.setMediaAddress(tempAttachmentRowList);
											valueForCopy = tempDt;
										}
										}
									}
								} else {
									AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: source image is just taken. It does not yet have information that gets stored at save. Aborting. ");
									return false;
								}
							}
						} else { // columnSource == null
							// With no column and no index the container built above is copied. The
							// casts hold because it was created for the same type.
							if(indexSource == -1) {
								switch(sourceValue.getDataType()) {
									case SIGNATURES:
										valueForCopy = (DtSignatures)tempAttachment;
										break;
									case PICTURES:
										valueForCopy = (DtPictures)tempAttachment;
										break;
									case AUDIO:
										valueForCopy = (DtAudio)tempAttachment;
										break;
									case VIDEO:
										valueForCopy = (DtVideo)tempAttachment;
										break;
									case DOCUMENTS:
										valueForCopy = (DtDocuments)tempAttachment;
										break;
								}
							} else { // indexSource != -1
								// With an index and no column, a one-entry container of the same
								// media type is built. The index must be below the entry count or
								// get throws.
								switch(sourceValue.getDataType()) {
									case SIGNATURES: {
										DtSignatures tempSignatureAttachment = new DtSignatures();
										tempSignatureAttachment.getMediaAddress().add(tempAttachment.getMediaAddress().get(indexSource));
										valueForCopy = tempSignatureAttachment;
										break;
									}
									case PICTURES: {
										DtPictures tempPicturesAttachment = new DtPictures();
										tempPicturesAttachment.getMediaAddress().add(tempAttachment.getMediaAddress().get(indexSource));
										valueForCopy = tempPicturesAttachment;
										break;
									}
									case AUDIO:{
										DtAudio tempAudioAttachment = new DtAudio();
										tempAudioAttachment.getMediaAddress().add(tempAttachment.getMediaAddress().get(indexSource));
										valueForCopy = tempAudioAttachment;
										break;
									}
									case VIDEO:{
										DtVideo tempVideoAttachment = new DtVideo();
										tempVideoAttachment.getMediaAddress().add(tempAttachment.getMediaAddress().get(indexSource));
										valueForCopy = tempVideoAttachment;
										break;
									}
									case DOCUMENTS: {
										DtDocuments tempDocumentAttachment = new DtDocuments();
										tempDocumentAttachment.getMediaAddress().add(tempAttachment.getMediaAddress().get(indexSource));
										valueForCopy = tempDocumentAttachment;
										break;
									}
								}
							}
						}
					} else {
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: invalid attachment type: " + sourceValue + ". Aborting.");
						return false;
					}
					break;
				}
				GnValue tempValue = null;
				DataType tempValueDataType = null;
				if(valueForCopy == null) {
					tempValue = null;
					tempValueDataType = null;
				} else {
					tempValue = valueForCopy;
					tempValueDataType = valueForCopyDataType;
				}
				
				// Rows can reach an ASSIGNMENT only through conversion. The general rule below
				// skips anything whose type is ROWS, so this pair is forced into the convert
				// branch.
				boolean isRowsToAssignment = (tempValueDataType == DataType.ROWS && targetWidget.getDataType() == DataType.ASSIGNMENT);
				if (tempValue != null) {
					// convert only between different non-rows datatypes, or from rows to an assignment
					if ((tempValueDataType != targetWidget.getDataType() && tempValueDataType != DataType.ROWS && targetWidget.getDataType() != DataType.ROWS) || isRowsToAssignment) {
						if (!ValueConverter.canConvert(targetWidget.getDataType(), tempValue)) {
							AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: source and target datatypes have to be the same or convertible. Aborting. Source dt: "+tempValueDataType+", target dt: "+targetWidget.getDataType());
							AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value for copy: "+tempValue.toString());
							return false;
						} else {
							AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: converting value to target datatype: "+targetWidget.getDataType());
							// Only the -2 marker with an ASSIGNMENT target passes the source
							// column on as the key. Every other conversion ignores the column.
							if(indexSource == -2 && targetWidget.getDataType() == DataType.ASSIGNMENT) {
								tempValue = ValueConverter.convertWithKey(targetWidget.getDataType(), tempValue, columnSource);
							} else {
								tempValue = ValueConverter.convert(targetWidget.getDataType(), tempValue);
							}
						}
					}
				} else {
					AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value for copy is null no conversion");
				}
				
				AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: copying value to target of datatype " + targetWidget.getDataType());
				AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, "indexes", "s\\|"+indexSource);
				AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, "indexes", "t\\|"+indexTarget);
				
				// For logging
				if(tempValue instanceof List<?>) {
					AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, "source", sourceWidgetId+"\\|"+((List<GnValue>)tempValue));
				} else if(tempValue instanceof Map<?, ?>) {
					AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, "source", sourceWidgetId+"\\|"+((Map<String, GnValue>)tempValue));
				} else if(tempValue instanceof GnValue) {
					AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, "source", sourceWidgetId+"\\|"+ (tempValue != null ? tempValue.toString() : null));
				}
				
				// For datatype Rows
				switch(targetWidget.getDataType()) {
				case ROWS:
					if(columnTarget == null) { // columnTarget is null
						if(indexTarget == -1) { // indexTarget == -1
							if(!(tempValue instanceof DtRows) && tempValue instanceof GnValue) {
								// the converted value is not used, the current target value is written back
								tempValue.getValue(DtRows.class);
								tempValue = targetValue;
							} else if(!(tempValue instanceof DtRows)) {
								AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "copyData: invalid value, "+(tempValue != null ? tempValue.toString() : "NULL")+".");
							}
							if (actionType.equals("update")) {
								ValueConverter.updateCollectionTarget(targetWidget, tempValue);
								AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "target", targetWidgetId+"\\|"+ targetWidget.getData());
								AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been updated to target");
							} else {
								ValueConverter.setValueToTarget(targetWidget, tempValue);
								AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "target", targetWidgetId+"\\|"+ targetWidget.getData());
								AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been copied to target");
							}
						} else { // indexTarget != -1
							// Without a target column the copied rows go to position indexTarget.
							// A non-rows value is first turned into DtRows, and the current target
							// rows receive its row.
							originalTargetValue = targetValue;
							if(!(tempValue instanceof DtRows) && tempValue instanceof GnValue) {
								tempValue = tempValue.getValue(DtRows.class);
							} else {
								if(!(tempValue instanceof DtRows)) {
									AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "copyData: invalid value, "+(tempValue != null ? tempValue.toString() : "NULL")+".");
								}
								originalTargetValue = tempValue;
							}
							DtRows convertedValueRows = ((DtRows)tempValue);
							// Only the first copied row is used. An empty row list makes get(0)
							// throw, and more than one row aborts below.
							DtRow copyRow = convertedValueRows.getRows().get(0);
							if(originalTargetValue != null) {
								if(((DtRows)tempValue).getRows().size() > 1) {
									AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: you can copy only single row from source to target row index location. Aborting.");
									return false;
								} else {
									((DtRows)originalTargetValue).getRows().set(indexTarget, copyRow);
									if (actionType.equals("update")) {
										ValueConverter.updateCollectionTarget(targetWidget, (DtRows)originalTargetValue);
										AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "target", targetWidgetId+"\\|"+ targetWidget.getData());
										AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been updated to target");
									} else {
										ValueConverter.setValueToTarget(targetWidget, (DtRows)originalTargetValue);
										AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "target", targetWidgetId+"\\|"+ targetWidget.getData());
										AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been copied to target");
									}
								}
							} else {
								// When there is no current target value, the converted rows are
								// set as they are and the index is not applied.
								ValueConverter.setValueToTarget(targetWidget, tempValue);
								AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been copied to target");
							}
						}
					} else { // columnTarget != null
						// With a target column the rows already in the target are edited in place
						// and written back. The action returns here instead of falling through to
						// the end.
						if(targetValue != null) {
							DtRows convertedValueRows = (DtRows)targetValue;
							if(indexTarget == -1) {
								if(convertedValueRows.getRows().size() == 1) {
									if(tempValue instanceof GnValue) {
										// A column may only be written if its current value is
										// non-null. A column that is absent or holds null aborts,
										// so this path never adds a new column.
										if (convertedValueRows.getRows().get(0).get(columnTarget) != null) {
											convertedValueRows.getRows().get(0).put(columnTarget, tempValue);
										} else {
											AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: target column does not exist. Aborting.");
											return false;
										}
									} else {
										AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value for copy is not a single column value. Aborting.");
										return false;
									}
									if (actionType.equals("update")) {
										ValueConverter.updateCollectionTarget(targetWidget, convertedValueRows);
										AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "target", targetWidgetId+"\\|"+ targetWidget.getData());
										AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been updated to target");
									} else {
										ValueConverter.setValueToTarget(targetWidget, convertedValueRows);
										AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "target", targetWidgetId+"\\|"+ targetWidget.getData());
										AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been copied to target");
									}
									return true;
								} else {
									AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: target rows needs to have single row to use it with no index, current rows:"+convertedValueRows.getRows().size()+". Please use index with columnTarget to understand column to which row column is copied. Aborting. ");
									return false;
								}
							} else { // indexTarget != -1
								// The target index must name an existing row. Otherwise the action
								// aborts and logs the highest valid index.
								if(indexTarget < convertedValueRows.getRows().size()) {
									if (tempValue instanceof GnValue) {
										if (convertedValueRows.getRows().get(indexTarget).get(columnTarget) != null) {
											convertedValueRows.getRows().get(indexTarget).put(columnTarget, tempValue);
										} else {
											AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: target column does not exist. Aborting.");
											return false;
										}
									} else {
										AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value for copy is not a single column value. Aborting.");
										return false;
									}
									if (actionType.equals("update")) {
										ValueConverter.updateCollectionTarget(targetWidget, convertedValueRows);
										AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "target", targetWidgetId+"\\|"+ targetWidget.getData());
										AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been updated to target");
									} else {
										ValueConverter.setValueToTarget(targetWidget, convertedValueRows);
										AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "target", targetWidgetId+"\\|"+ targetWidget.getData());
										AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been copied to target");
									}
									return true;
								} else {
									AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: index is out of bounds, target rows max index is: "+(convertedValueRows.getRows().size()-1)+", set index is: "+indexTarget);
									return false;
								}
							}
						} else {
							// An empty target gets a new single row that holds only this column.
							// indexTarget is ignored in this case.
							DtRows tempRows = new DtRows();
							DtRow tempRowsRowss = new DtRow();
							tempRowsRowss.put(columnTarget, tempValue);
							tempRows.addRow(tempRowsRowss);
							ValueConverter.setValueToTarget(targetWidget, tempRows);
							AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been copied to target");
						}
					}
					break;
				default: // target is not of datatype Rows
					// "update" goes through updateCollectionTarget. Any other action type,
					// including the default "set", replaces the target value.
					if (actionType.equals("update")) {
						ValueConverter.updateCollectionTarget(targetWidget, tempValue);
						AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "target", targetWidgetId+"\\|"+ targetWidget.getData());
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been updated to target");
					} else {
						ValueConverter.setValueToTarget(targetWidget, tempValue);
						AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "target", targetWidgetId+"\\|"+ targetWidget.getData());
						AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: value has been copied to target");
					}
					break;
				}
				// true is also returned when the copied value was null, for example after an index
				// past the end.
				return true;
			} else {
				AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "copyData: source value is null. Aborting.");
				return false;
			}
		} else {
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Source or target is null. Aborting.");
			return false;
		}
	}

    /**
     * Requires the current activity to be a LayoutActivity; any other activity fails the cast.
     */
    public Stack getLayoutStack() {
        LayoutActivity activity = (LayoutActivity) StorageManager.getInstance().getActivity();
        return activity.screenStack;
    }



    /**
     * Parameters are comma separated, in this order: input rows widget, schedule view name widget,
     * protocol view name widget, paid tasks view name widget, driver pointer widget, output
     * widget. Fewer than six entries throws before anything is read.
     */
    public void fillTourRows(Action2 action, View sourceView) {
        String[] params = action.getValue().split(",");
        String inputWidgetName=params[0];
        String reqViewName=params[1];
        String protocolViewName=params[2];
        String paidTasksViewName=params[3];
        String driverPointerWidgetName=params[4];
        String outputWidgetName=params[5];

        DtPointer driverData= resolveObrolioValue(action,sourceView,driverPointerWidgetName).getValue(DtPointer.class);
        String driverId=driverData.getId().getText();
        DtRows resultRows=new DtRows();


        // Today's weekday is turned into the integer form used as the third part of the schedule
        // view key.
        DtWeekDay todayWeedDay=new DtWeekDay(EnumSet.of(DateUtils2.getWeekDay(System.currentTimeMillis())));
        int todayWeekDayEnum=DtWeekDay.WeekDays.getIntFromSelectedWeekDays(todayWeedDay.getWeekdays());
        DateUtils2.startOfDay(System.currentTimeMillis());


        DtRows rows= resolveObrolioValue(action,sourceView,inputWidgetName).getValue(DtRows.class);
        // With no input rows the output widget is not touched at all.
        if (rows!=null&& rows.getRows().size()>0){
            AbstractAgDocument doc= StorageManager.getInstance().getDocument("tourSchedules");
            for (DtRow row:rows.getRows()){
                // A row flagged isExternal is looked up among this driver's paid extra driving
                // tasks. Every other row is looked up in today's tour schedule.
                boolean isExtra=false;
                if (row.containsKey("isExternal")){
                    isExtra=row.get("isExternal").getValue(DtStatus.class).getStatus();
                }
                DtPointer pointer=row.get("roster_tourName").getValue(DtPointer.class);
                // The pickup time starts at the end of today, and only strictly earlier times
                // replace it, so it ends as the earliest time found. For schedule times 09:30 and
                // 07:15 the row gets 07:15 and hasEarliestPickupTime true.
                DtStatus hasPickupTime=new DtStatus(false);
                DtTime pickupTime= new DtTime(DateUtils2.endOfDay(System.currentTimeMillis()));
                DtStatus isExternal=new DtStatus(false);
                // Completion starts true and can only be cleared, so one unfinished entry marks
                // the whole tour as open.
                DtStatus isCompleted=new DtStatus(true);

                if (!isExtra) {
                    // Protocol entries logged today, keyed by document id and a timestamp between
                    // the start and end of today.
                    DtRows protocolRows = null;
                    try {
                        AbstractAgDocument protocolsDoc = StorageManager.getInstance().getDocument("tourProtocol");
                        String reqViewProtocolName = resolveObrolioValue(action, sourceView, protocolViewName).getValue(DtText.class).getText();
                        ArrayList<Object> startKeyProtocolView = new ArrayList<>();
                        startKeyProtocolView.add(protocolsDoc.getId());
                        startKeyProtocolView.add(DateUtils2.startOfDay(System.currentTimeMillis()));
                        ArrayList<Object> endKeyProtocolView = new ArrayList<>();
                        endKeyProtocolView.add(protocolsDoc.getId());
                        endKeyProtocolView.add(DateUtils2.endOfDay(System.currentTimeMillis()));
                        StorageManager.getInstance().getDatabaseManager().verifyView(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), reqViewProtocolName));
                        Query reqQuery = StorageManager.getInstance().getDatabaseManager().openDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()).getView(ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), reqViewProtocolName)).createQuery();
                        reqQuery.setMapOnly(true);
                        reqQuery.setStartKey(startKeyProtocolView);
                        reqQuery.setEndKey(endKeyProtocolView);
                        QueryEnumerator startEnum = reqQuery.run();
                        protocolRows = ViewQueryExecutor.toRows(StorageManager.getInstance().getDatabaseManager().openDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()), startEnum, QueryType.REGULAR, null);

                    } catch (CouchbaseLiteException e) {
                        e.printStackTrace();
                    }
                    //retrieve schedule view results
                    ArrayList<Object> startKey = new ArrayList<>();
                    startKey.add(doc.getId());
                    startKey.add(pointer.getId().getText().toUpperCase());
                    startKey.add(todayWeekDayEnum);


                    String inputViewName = resolveObrolioValue(action, sourceView, reqViewName).getValue(DtText.class).getText();
                    StorageManager.getInstance().getDatabaseManager().verifyView(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), inputViewName));
                    Query reqQuery = StorageManager.getInstance().getDatabaseManager().openDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()).getView(ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), inputViewName)).createQuery();
                    reqQuery.setMapOnly(true);
                    reqQuery.setKeys(ViewQueryExecutor.toKeys(startKey, true));
                    try {
                        QueryEnumerator startEnum = reqQuery.run();
                        DtRows start = ViewQueryExecutor.toRows(StorageManager.getInstance().getDatabaseManager().openDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()), startEnum, QueryType.REGULAR, null);
                        if (start.getRows().size() > 0) {
                            isCompleted = new DtStatus(true);

                            for (int i = 0; i < start.getRows().size(); i++) {
                                DtTime currentTime = start.getRows().get(i).get("tourSchedule_pickupTime").getValue(DtTime.class);
                                if (currentTime != null) {
                                    if (currentTime.getTime() < pickupTime.getTime()) {
                                        pickupTime = new DtTime(currentTime.getTime());
                                        hasPickupTime = new DtStatus(true);
                                    }
                                }
                                // Once one schedule row lacks a protocol entry, the remaining rows
                                // are only scanned for their pickup time.
                                if (isCompleted.getStatus()) {
                                    // No protocol entry today means the tour is not completed.
                                    if (protocolRows.getRows().size() > 0) {
                                        boolean foundRow = false;
                                        for (DtRow iRow : protocolRows.getRows()) {
                                            if (iRow.get("tourProtocol_scheduledTourRowId") != null) {
                                                if (iRow.get("tourProtocol_scheduledTourRowId").toString().equals(start.getRows().get(i).get("_id").toString()))
                                                    foundRow = true;
                                            }
                                        }
                                        if (!foundRow) {
                                            isCompleted = new DtStatus(false);
                                        }
                                    } else {
                                        isCompleted = new DtStatus(false);
                                    }
                                }
                            }

                            // no pickup time earlier than the end of the day was found: leave the time unset
                            if (pickupTime.getTime() == DateUtils2.endOfDay(System.currentTimeMillis())) {
                                pickupTime = null;
                            }


                        } else {
                            // tours without a schedule for today are left out
                            continue;
                        }
                    } catch (CouchbaseLiteException e) {
                        e.printStackTrace();
                    }

                }
                else{
                    try{
                        AbstractAgDocument doc2=StorageManager.getInstance().getDocument("paidExtraDrivingTasks");
                        String inputReqArchiveViewName=resolveObrolioValue(action,sourceView,paidTasksViewName).getValue(DtText.class).getText();
                        // Range over today's tasks for this tour and driver. Both ids are
                        // upper-cased, and the last key part lies between the start and end of
                        // today.
                        ArrayList<Object> extraReqs=new ArrayList<>();
                        extraReqs.add(doc2.getId());
                        extraReqs.add(pointer.getId().toString().toUpperCase());
                        extraReqs.add(driverId.toUpperCase());
                        extraReqs.add(DateUtils2.startOfDay(System.currentTimeMillis()));

                        ArrayList<Object> endKeyExtraReqs=new ArrayList<>();
                        endKeyExtraReqs.add(doc2.getId());
                        endKeyExtraReqs.add(pointer.getId().toString().toUpperCase());
                        endKeyExtraReqs.add(driverId.toUpperCase());
                        endKeyExtraReqs.add(DateUtils2.endOfDay(System.currentTimeMillis()));

                        StorageManager.getInstance().getDatabaseManager().verifyView(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), inputReqArchiveViewName));
                        Query reqQuery=StorageManager.getInstance().getDatabaseManager().openDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()).getView(ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), inputReqArchiveViewName)).createQuery();
                        reqQuery.setMapOnly(true);
                        reqQuery.setStartKey(extraReqs);
                        reqQuery.setEndKey(endKeyExtraReqs);
                        QueryEnumerator startEnum = reqQuery.run();
                        DtRows start= ViewQueryExecutor.toRows(StorageManager.getInstance().getDatabaseManager().openDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()), startEnum, QueryType.REGULAR, null);

                        // With no task rows for today the row is still added, with isCompleted
                        // true, hasEarliestPickupTime false and the time left at the end of the
                        // day.
                        if (start.getRows().size()>0) {
                            isCompleted=new DtStatus(true);

                            for (int i = 0; i< start.getRows().size(); i++){
                                DtTime currentTime=start.getRows().get(i).get("paidExtraDrivingTask_scheduledPickUpTime").getValue(DtTime.class);
                                if (currentTime!=null) {
                                    if (currentTime.getTime() < pickupTime.getTime()) {
                                        pickupTime = new DtTime(currentTime.getTime());
                                        hasPickupTime=new DtStatus(true);
                                    }
                                }
                                if (isCompleted.getStatus()){
                                    // A task counts as done only when its completion value is
                                    // present and not null.
                                    if (!start.getRows().get(i).containsKey("paidExtraDrivingTask_taskCompletedOn")||start.getRows().get(i).get("paidExtraDrivingTask_taskCompletedOn")==null){
                                        isCompleted=new DtStatus(false);
                                    }
                                }
                            }

                            // no pickup time earlier than the end of the day was found: leave the time unset
                            if (pickupTime.getTime() == DateUtils2.endOfDay(System.currentTimeMillis())) {
                                pickupTime = null;
                            }


                        }

                    }
                    catch (CouchbaseLiteException e){
                        e.printStackTrace();
                    }

                }

                DtRow newRow=new DtRow();
                newRow.put("tourPointer",pointer);
                newRow.put("hasEarliestPickupTime",hasPickupTime);
                newRow.put("earliestPickupTime",pickupTime );
                newRow.put("isExternal",isExternal);
                newRow.put("isCompleted",isCompleted);

                resultRows.addRow(newRow);
            }

            // Rows with a time on both sides are ordered by time, earliest first. Whenever either
            // side lacks a time, the first row is reported as the later one.
            Comparator<DtRow> comparator=new Comparator<DtRow>() {
                @Override
                public int compare(DtRow o1, DtRow o2) {
                    Long time1 = o1.containsKey("earliestPickupTime")?o1.get("earliestPickupTime").getValue(DtTime.class).getTime():null;
                    Long time2 = o2.containsKey("earliestPickupTime")?o2.get("earliestPickupTime").getValue(DtTime.class).getTime():null;
                    if (time1!=null && time2!=null){
                        return time1.compareTo(time2);
                    }
                    else
                        return 1;

                }
            };
            Collections.sort(resultRows.getRows(),comparator);

            // The sorted rows replace the output widget's data.
            GnWidgetDataChanges target=findWidget(action,sourceView,outputWidgetName);
            target.setData(resultRows);
        }


    }



    /**
     * Parameters are separated by ';'. The second entry names the widget that receives the chosen
     * value, so at least two entries are required.
     */
    public void showDateTimeDialog(Action2 action, View source) {
        ArrayList<String> list=new ArrayList<>();
        list.addAll(Arrays.asList(action.getValue().split(";")));

        LinearLayout root=new LinearLayout(StorageManager.getInstance().getActivity());
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        GnDateTimeDialog customDialog=new GnDateTimeDialog(StorageManager.getInstance().getActivity());
        customDialog.setCallbackWidgetId(list.get(1), source, actionRunner);

        customDialog.show();

    }

    /**
     * Parameters: source widget, target widget. Anything other than exactly two entries leaves
     * both widgets unchanged.
     */
    public void copyWidgetData(Action2 action, View source) {
        String[] params= action.getValue().split(",");
        String clipFrom=params[0];
        String clipTo=null;
        if (params.length==2)
            clipTo=params[1];
        else
            return;

        GnWidgetDataChanges from=findWidget(action,source,clipFrom);
        GnWidgetDataChanges to=findWidget(action,source,clipTo);
        // Empty source data clears the target instead of leaving its old value.
        if (from.getData() != null) {
            to.setData(from.getData().clone());
        }
        else{
            to.setData(null);
        }
    }

    /**
     * Parameters are separated by ';'. The first entry is "gpsWidget,paramWidget", and each later
     * entry is a comma pair whose second part is a destination widget name.
     */
    public void reverseGeocode(Action2 action, View source) {
        String[] params= action.getValue().split(";");
        String[] arguments= StringHelper.elementAt(params,0).split(",");

        String fromWidgetName= StringHelper.elementAt(arguments,0);
        String paramWidgetName=StringHelper.elementAt(arguments,1);

        GnValue gpsValue = resolveObrolioValue(action, source, fromWidgetName);
        DtGps location = gpsValue.getValue(DtGps.class);
        // Without a GPS value no lookup is started.
        if (location == null) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, arguments + " doesn't contain DtGps value!");
            return;
        }
        // With four entries whose last is a gn:act_set callback, widgetsQty is 4 - 1 - 1 = 2.
        int widgetsQty=params.length-1;
        String callbackActionType=null, callbackActionValue=null;
        String[] dests=null;

        // the last entry may hold a callback action instead of a target widget
        if (params[params.length-1].split(",")[1].startsWith("gn:act_set")){
            callbackActionType=params[params.length-1].split(",")[0];
            callbackActionValue=params[params.length-1].split(",")[1];
            widgetsQty=widgetsQty-1;
        }

        dests=new String[widgetsQty];
        // The server address from preferences must end with '/', since reverse.php is appended
        // directly. zoom=18 and addressdetails=1 ask Nominatim for a detailed address.
        String nominatimServer = PreferenceUtils.getString("PREF_KEY_NOMINATIM", "https://127.0.0.1/nominatim/");
        String urlBase= nominatimServer +"reverse.php?format=json&lat="+location.getLatitude()+"&lon="+location.getLongitude()+"&zoom=18&addressdetails=1";
        if (paramWidgetName!=null) {
            for (int i = 1; i < params.length; i++) {
                String widgetName=params[i].split(",")[1];
                GnWidgetDataChanges destination=findWidget(action,source,widgetName);
                // Only GnEditText destinations receive an address; other widget types are skipped.
                if (destination instanceof GnEditText){
                    NominatimLookup.triggerAddressLookup(StorageManager.getInstance().getActivity(),urlBase,location,(GnEditText) destination, actionRunner,source,callbackActionType,callbackActionValue);
                }
            }
        }
        else{
            for (int i = 0; i < widgetsQty; i++) {
                String widgetName = params[i + 1];
                dests[0]=widgetName;
                String[] destsCopy = new String[widgetsQty];
                for (int k = 0; k < widgetsQty; k++) {
                    destsCopy[k] = dests[k];
                }
                NominatimLookup nominatimLookup = new NominatimLookup(StorageManager.getInstance().getActivity(), urlBase, 0, null, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
                nominatimLookup.lookupAddresses(actionRunner, source, location, destsCopy, callbackActionType, callbackActionValue);
            }
        }



    }

    /**
     * Parameters are comma separated: rows widget, protocol view name widget, paid tasks view name
     * widget. Matching rows are removed from a copy of the rows, which is then set back on the
     * rows widget.
     */
    public void removeCompletedTourRows(Action2 action, View source) {
        new DtRows();
        String[] params= action.getValue().split(",");
        String originalRowsWidgetName=params[0];
        String reqViewName=resolveObrolioValue(action,source,params[1]).getValue(DtText.class).getText();
        String paidTasksViewName=resolveObrolioValue(action,source,params[2]).getValue(DtText.class).getText();

        DtRows rows= resolveObrolioValue(action,source,originalRowsWidgetName).getValue(DtRows.class);

        if (rows!=null&& rows.getRows().size()>0){
            AbstractAgDocument doc= StorageManager.getInstance().getDocument("tourProtocol");
            ArrayList<Object> startKey=new ArrayList<>();
            startKey.add(doc.getId());
            startKey.add(DateUtils2.startOfDay(System.currentTimeMillis()));
            ArrayList<Object> endKey=new ArrayList<>();
            endKey.add(doc.getId());
            endKey.add(DateUtils2.endOfDay(System.currentTimeMillis()));

            StorageManager.getInstance().getDatabaseManager().verifyView(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(),ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(),reqViewName));
            Query reqQuery=StorageManager.getInstance().getDatabaseManager().openDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()).getView(ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(),reqViewName)).createQuery();
            reqQuery.setMapOnly(true);
            reqQuery.setStartKey(startKey);
            reqQuery.setEndKey(endKey);
            try {
                QueryEnumerator startEnum = reqQuery.run();
                DtRows start=ViewQueryExecutor.toRows(StorageManager.getInstance().getDatabaseManager().openDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()),startEnum,QueryType.REGULAR,null);
                // Removes every row whose _id appears as scheduledTourRowId in a protocol entry
                // logged today.
                if (start.getRows().size()>0){
                    for (DtRow startRow:start.getRows()){
                        for (DtRow originalRow:rows.getRows()){
                            if ((startRow.get("tourProtocol_scheduledTourRowId")!=null)&&startRow.get("tourProtocol_scheduledTourRowId").toString().equals(originalRow.get("_id").toString())){
                                // Leaving the inner loop right after the removal keeps the
                                // for-each iterator from running over the changed list. Each
                                // protocol entry removes at most one row.
                                rows.getRows().remove(originalRow);
                                break;
                            }
                        }
                    }
                }
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }

            // This second pass runs even when the protocol query failed. It removes rows whose _id
            // matches a paid task whose completion value is set and falls within today's range.
            AbstractAgDocument doc2=StorageManager.getInstance().getDocument("paidExtraDrivingTasks");
            ArrayList<Object> startKey2=new ArrayList<>();
            startKey2.add(doc2.getId());
            startKey2.add(DateUtils2.startOfDay(System.currentTimeMillis()));
            ArrayList<Object> endKey2=new ArrayList<>();
            endKey2.add(doc2.getId());
            endKey2.add(DateUtils2.endOfDay(System.currentTimeMillis()));

            StorageManager.getInstance().getDatabaseManager().verifyView(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(),ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(),paidTasksViewName));
            Query reqQuery2=StorageManager.getInstance().getDatabaseManager().openDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()).getView(ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(),paidTasksViewName)).createQuery();
            reqQuery2.setMapOnly(true);
            reqQuery2.setStartKey(startKey2);
            reqQuery2.setEndKey(endKey2);
            try {
                QueryEnumerator startEnum = reqQuery2.run();
                DtRows start=ViewQueryExecutor.toRows(StorageManager.getInstance().getDatabaseManager().openDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()),startEnum,QueryType.REGULAR,null);
                if (start.getRows().size()>0){
                    for (DtRow startRow:start.getRows()){
                        for (DtRow originalRow:rows.getRows()){
                            if ((startRow.get("paidExtraDrivingTask_taskCompletedOn")!=null)&&startRow.get("_id").toString().equals(originalRow.get("_id").toString())){
                                rows.getRows().remove(originalRow);
                                break;
                            }
                        }
                    }
                }
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
            findWidget(action, source, originalRowsWidgetName).setData(rows);
        }

    }

    /**
     * Parameters are separated by ';'. The first entry is the layout name for the dialog body, and
     * the whole list, including that name, is handed to the dialog as callback widget pairs.
     */
    public void showListDialog(Action2 action, View source) {
        ArrayList<String> list = new ArrayList<>();
        list.addAll(Arrays.asList(action.getValue().split(";")));
        String subDialogName=list.get(0);

        ScrollView root=new ScrollView(StorageManager.getInstance().getActivity());
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        GnDialog customDialog=new GnDialog(StorageManager.getInstance().getActivity());
        // The transparent window background leaves only the inflated layout visible.
        customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        customDialog.setContentView(root);
        customDialog.setCallbackWidgetPairIds(list, source);

        LayoutActivity layout=(LayoutActivity) StorageManager.getInstance().getActivity();
        XmlLayoutInflater layoutInflater=new XmlLayoutInflater(layout);
        View v= ViewUtils2.inflateLayout(layoutInflater,"",subDialogName,root);

        root.addView(v);
        // The inflated widgets are initialised before the dialog is shown.
        setupWidgets(root,action);
        customDialog.show();
    }

    /**
     * The payload is "fromId,toId". "@+id/" prefixes are stripped so both plain names and
     * resource-style ids match.
     */
    public void copyValueBetweenWidgets(String actionPayload, View source) {
        String params= actionPayload.replace("@+id/","");


        AppLogger.LogGroup logGroup = AppLogger.LogGroup.ACTION;
        AppLogger.log(logGroup,logTag, "From: " + params.split(",")[0]);
        AppLogger.log(logGroup,logTag, "To: " + params.split(",")[1]);
        ViewGroup absoluteRoot=null;
        // climb the view tree until a list or table is reached, remembering the last view group passed
        while (!(source instanceof ListView) && !(source instanceof GnTableView) || source == null) {
            if (!(source instanceof ViewGroup)) {
                source = (ViewGroup) source.getParent();
                continue;
            }
            // absoluteRoot ends as the child of the nearest list or table, that is, the row
            // holding the source, so the source value is read from that row only. Without such an
            // ancestor it ends as the topmost view group.
            absoluteRoot = (ViewGroup) source;
            if (source.getParent() == null)
                break;
            source = (ViewGroup) source.getParent();
        }
        String valueFrom=findWidgetValue(absoluteRoot,params.split(",")[0]);
        AppLogger.log(AppLogger.LogGroup.ACTION,logTag, "Value: "+valueFrom);
        // When no source value is found, the target is left unchanged.
        if (valueFrom!=null) {
            View toView = ViewUtils2.findViewByIdName(ViewUtils2.getRootGroup(source), params.split(",")[1]);
            if (actionPayload.length()>0&&toView!=null) {
                // CheckBox must be tested before TextView because CheckBox is a TextView subclass.
                // A checkbox becomes checked only for "true" in any letter case.
                if (toView instanceof GnEditText) {
                    ((GnEditText) toView).getEditText().setText(valueFrom);
                }
                else if (toView instanceof CheckBox){
                    ((CheckBox)toView).setChecked(Boolean.parseBoolean(valueFrom));
                }
                else if (toView instanceof TextView){
                    ((TextView)toView).setText(valueFrom);
                }
            }
        }
    }
    /**
     * Used to query for language, timeZone and clock settings.
     *
     * @param action Action model
     * @param source Source view
     */
    public void getPhoneSettings(final Action2 action, View source){

        String[] actionParams = action.getValue().split(",");
        String informationType = actionParams[0];
        // A parameter string without a comma throws ArrayIndexOutOfBoundsException here.
        String targetId = action.getValue().split(",")[1];
        if (informationType == null || targetId == null ){
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "getPhoneSettings informationType or targetId must be entered." );
            return;
        }
        GnWidgetDataChanges target = findWidget(action, source, targetId);
        if (target == null){
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "getPhoneSettings Target not found:" + targetId );
            return;
        }
        // Only timeZone, autoDateTime and language are supported. Any other type aborts before a
        // value is built.
        if (!(informationType.equals("timeZone") ||informationType.equals("autoDateTime")||informationType.equals("language") )){
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "getPhoneSettings non existing informationType. Aborting" );
            return;
        }
        GnValue info = null;
        if(informationType.equals("timeZone")) {
            TimeZone devTimeZone = TimeZone.getDefault();
            // The Joda zone id of the device default time zone, for example "Europe/Berlin", is
            // stored as text.
            DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(devTimeZone);
            info = new DtText(dateTimeZone.getID());
        }
        if(informationType.equals("autoDateTime")) {
            if(!DeviceInfo.isAutoTimeEnabled()){
                info = new DtStatus(false);
            }
            else{
                info = new DtStatus(true);
            }
        }
        if(informationType.equals("language")) {
            Locale devLanguage = Locale.getDefault();
            // Only the language code of the default locale is stored, for example "en", without
            // the country.
            String language = devLanguage.getLanguage();
            info = new DtText(language);
        }
        if (info != null){
            target.setData(info);
        }
    }

    /**
     * Runs the actions stored under the source view's NFC action attribute, with the scanned value
     * applied as query to them.
     *
     * @param action Current action, its parameters hold the scanned value
     * @param source The caller
     */
    public void onNfcScan(Action2 action, View source) {
        // The scanned value is saved before the parameters are overwritten with the configured NFC
        // action list.
        String queryValue = action.getValue(); // Scanned value is passed as parameter.

        // Resolving uses the source view's gn:act_setOnNfc attribute, not the scanned value.
        action.setValue(StringHelper.getMapValueTrimmed("gn:act_setOnNfc", source.getTag()));

        ActionList aList = actionRunner.resolve(action);

        // Perform query on ActionList parameters.
        if (aList != null) {
            // The scanned value is applied as a query to the resolved actions before they run.
            aList = actionRunner.applyQuery(aList, queryValue);
        }

        AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "NFC SCAN VALUE : " + action.getValue());
        actionRunner.executeActions(aList, source);
    }

    /**
     * Shows a progress dialog and caches it under its key.
     * @param source Source view
     * @param action Action model
     */
    public void showProgressDialog(View source, Action2 action) {
        try {
            String[] actionParams = action.getValue().split(",");
            String transDialogMsgKey = actionParams[0];
            String progressVal = actionParams[1];
            String secProgressVal = actionParams[2];
            String dialogType = actionParams[3];
            GnWidgetDataChanges progressTarget;
            GnWidgetDataChanges secondaryProgressTarget;
            progressTarget = findWidget(action, source, progressVal);
            secondaryProgressTarget = findWidget(action, source, secProgressVal);
            GnValue progressValTarget = progressTarget.getData();
            GnValue secProgressValTarget = secondaryProgressTarget.getData();
            int progress;
            int secondaryProgress;
            // Each progress parameter may be a literal integer or the id of a widget that holds a
            // NUMBER value. Anything else aborts before a dialog is shown.
            if (!NumberUtils2.isInteger(progressVal) && (progressValTarget == null || progressValTarget.getDataType() != DataType.NUMBER)) {
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "showProgressDialog, maxValue invalid value");
                return;
            }
            if (!NumberUtils2.isInteger(secProgressVal) && (secProgressValTarget == null || secProgressValTarget.getDataType() != DataType.NUMBER)) {
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "showProgressDialog, currentValue invalid value, setting 0");
                return;
            }
            // 0 = spinner, 1 = horizontal bar
            int spinnerStyle = -1;
            if (dialogType.equals("SPINNER")) {
                spinnerStyle = 0;
            }else if (dialogType.equals("HORIZONTAL")) {
                spinnerStyle = 1;
            }
            if (NumberUtils2.isInteger(progressVal)){
                progress = Integer.parseInt(progressVal);
            } else {
                progress = progressValTarget.getValue(DtNumber.class).getNumber().intValue();
            }
            if (NumberUtils2.isInteger(secProgressVal)){
                secondaryProgress = Integer.parseInt(secProgressVal);
            } else {
                secondaryProgress = secProgressValTarget.getValue(DtNumber.class).getNumber().intValue();
            }
            // The key is built from the same message and style as the dialog, so a later lookup
            // with these arguments finds the cached dialog.
            int key = DialogManager.INSTANCE.progressDialogKey(resolveObrolioValue(action, source, transDialogMsgKey).toString(), spinnerStyle, false);
            ProgressDialog dialog = DialogManager.INSTANCE.showProgressDialog(resolveObrolioValue(action, source, transDialogMsgKey).toString(), spinnerStyle, false, secondaryProgress, progress, null);
            cache.put(key, dialog);
            // The static field keeps only the most recently shown dialog, while the cache keeps
            // every dialog by key.
            progressDialog = dialog;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the text field to the value that belongs to the key selected in the dropdown.
     * @param action Action model
     * @param source Source view
     */
    public void setTextFromDropdown(Action2 action, View source) {
        ArrayList<String> views = new ArrayList();

        if (action.getValue() == null) {
            return;
        }

        views = new ArrayList<String>(Arrays.asList(action.getValue().split(",")));
        // Exactly two ids are required: the dropdown first, the text field second.
        if (views.size() != 2) {
            return;
        }

        String gnDropDownTarget = views.get(0);

        String textFieldTarget = views.get(1);

        List<View> viewsUnder = ViewUtils2.getViewsUnder(getLayoutItems(), source);


        View dropDownView = null;
        View editTextView = null;

        if (action.getValue() != null && action.getValue().length() > 0) {

            for (View view : viewsUnder) {
                if (view.getTag() != null && StringHelper.hasMapKey("android:id", view.getTag())) {
                    if (StringHelper.getMapValueTrimmed("android:id", view.getTag()).equals(gnDropDownTarget)) {
                        dropDownView = view;
                    } else if (StringHelper.getMapValueTrimmed("android:id", view.getTag()).equals(textFieldTarget)) {
                        editTextView = view;
                    }
                    if (dropDownView != null && editTextView != null) {
                        break;
                    }
                }

            }
            if (dropDownView == null || editTextView == null) {
                return;
            }

            if (!(editTextView instanceof GnEditText) || !(dropDownView instanceof GnDropDown)) {
                return;
            }
            GnDropDown gnDropDown = (GnDropDown) dropDownView;
            GnEditText gnEditText = (GnEditText) editTextView;
            // Only dropdowns filled from local value resources are handled. Their keys and values
            // live in two parallel string arrays.
            if (gnDropDown.getSourceType() != GnDropDown.SOURCE_VAL_RES.intValue()) {
                return;
            }

            String key = StringHelper.getMapValueTrimmed("gn:data_source_key_local", gnDropDown.getTag());
            if (key == null) {
                return;
            }

            String[] keys = ResourceManager.getInstance().getStringArray(key);
            // Values are looked up by the index of the matching key, so the "_value" array must be
            // at least as long as the key array. Example: key "colors" reads "colors" and
            // "colors_value"; if "red" is keys[1], the text becomes values[1].
            String[] values = ResourceManager.getInstance().getStringArray(key + "_value");

            String item = ((DropdownData) gnDropDown.getSelectedItem()).getValue().toString();

            for (int i = 0; i < keys.length; i++) {
                if (item.equals(keys[i])) {

                    gnEditText.getEditText().setText(values[i]);
                    return;
                }
            }
            // A selection with no matching key clears the text field.
            gnEditText.getEditText().setText("");

        }
    }

    /**
     * Stores the previous screen's id in the target.
     * @param action Action model
     * @param source Source view
     */
    public void getPreviousScreenId(Action2 action, View source) {

        String targetId = action.getValue();
        if (targetId == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "getPreviousScreenId targetId must be entered." );
            return;
        }
        GnWidgetDataChanges target = findWidget(action, source, targetId);
        if (target == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "getPreviousScreenId Target not found:" + targetId );
            return;
        }

        // Only a TEXT target can receive the previous screen value.
        if (target.getDataType() != DataType.TEXT){
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "getPreviousScreenId must be Text DT. Aborting" );
            return;
        }
        target.setData(LayoutActivity.currentInstance.viewPager.getPreviousScreenValue());
    }

    /**
     * Downloads an attachment into the attachments folder if needed and opens it in a chosen app.
     * @param action Action model
     * @param source Source view
     */

    public void openAttachment(final Action2 action, View source){
        // Parameters are fileIdTarget,contentType,thumbIdTarget,appIdTarget. Only the file id
        // target and the content type are required.
        String [] parameters = action.getValue().split(",");
        String targetFileId = StringHelper.elementAt(parameters, 0);
        String contentType = StringHelper.elementAt(parameters, 1);
        String targetThumbId = StringHelper.elementAt(parameters, 2);
        String targetAppId = StringHelper.elementAt(parameters, 3);

        String fileId = null;
        String appId = null;
        String thumbId = null;

        GnWidgetDataChanges fileIdTarget = findWidget(action, source, targetFileId);
        GnWidgetDataChanges thumbIdTarget = findWidget(action, source, targetThumbId);
        GnWidgetDataChanges appIdTarget = findWidget(action, source, targetAppId);

        if (contentType == null){
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "You need to specify type of data parameter. Aborting" );
            return;
        }
        if (fileIdTarget == null){
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Can not open attachment, target is null. Aborting" );
            return;
        }
        if (fileIdTarget.getData() == null){
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Attachment does not exist! Aborting" );
            return;
        }
        fileId = fileIdTarget.getData().getValue(DtText.class).getText();
        if (thumbIdTarget != null ){
            thumbId = thumbIdTarget.getData().getValue(DtText.class).getText();
        } else {
            thumbId = null;
        }
        if (appIdTarget != null) {
            appId = appIdTarget.getData().getValue(DtText.class).getText();
        } else {
            appId = null;
        }
        // Without an app id target, the attachment is read from the current app's storage.
        if (appId == null) appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();

        String fileExtension =  null;
        if (contentType.contains("pdf")){
            fileExtension = ".pdf";
        } else if (contentType.contains("png")){
            fileExtension = ".png";
        }

        NamedInputStream inputStream =  null;
        if (thumbId != null){
            inputStream = StorageManager.getInstance().getAppStorage(appId).getFileById(fileId,thumbId );
        } else {
            inputStream = StorageManager.getInstance().getAppStorage(appId).getFileById(fileId,fileId);
        }
        // The local file is named after the thumbnail id when one is given, otherwise after the
        // file id, plus the extension from the content type. Only pdf and png map to an extension.
        String path = thumbId != null ? thumbId + fileExtension:
                fileId + fileExtension;
        File attachmentFile = AppDirectories.INSTANCE.getAttachmentsFolder().getFile(path);
        InputStream fileInputStream = null;

        if (attachmentFile.exists()) {
            try {
                fileInputStream = FileUtils.openInputStream(attachmentFile);
                if (inputStream != null){
                    // A cached file is rewritten only when its local length differs from the
                    // stored content length. Equal lengths keep the existing file.
                    if (inputStream.getContentLength()!= fileInputStream.available()) {
                        FileOutputStream fileOutputStream = new FileOutputStream(attachmentFile);
                        fileOutputStream.write(IOUtils.toByteArray(inputStream));
                        fileOutputStream.close();
                    }
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            if (inputStream != null) {
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(attachmentFile);
                    fileOutputStream.write(IOUtils.toByteArray(inputStream));
                    fileOutputStream.close();
                    inputStream.close();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // in one of its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri attachmentUri = FileProvider.getUriForFile(StorageManager.getInstance().getContext(),
                "com.obrolio.assetLocationManager.provider", attachmentFile);
        i.setDataAndType(attachmentUri, contentType);
        // The viewing app gets read access to the content URI only through this grant.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(i, ResourceManager.getInstance().getStringForApp("@string/$intentChooserAttachmentMessage"));
        StorageManager.getInstance().getContext().startActivity(chooser);
    }

    /**
     * Shows a dialog on the main thread after a short delay.
     * @param source Source view
     * @param action Action model
     */
    public void showDelayedToast(View source, Action2 action) {
        String [] actionParams = action.getValue().split(",");
        String transActionKey = resolveObrolioValue( action, source,  actionParams[0]).toString();
        // The message comes from a widget's data. Literal "\n" sequences are turned into line
        // breaks.
        String messageText = findWidget(action, source, actionParams[1]).getData().toString().replace("\\n", "\n");
        String toastMsgKey = resolveObrolioValue( action, source,  actionParams[2]).toString();
        String dialogPosition = actionParams[3];
        String toastDuration = actionParams[4];
        if (actionParams.length > 5) {
            try {
                Boolean.parseBoolean(actionParams[5]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new ShowChoiceDialogTask(this, transActionKey, messageText, toastMsgKey, dialogPosition, toastDuration, action, source);
        // The dialog is shown on the main thread after 100 ms.
        mainHandler.postDelayed(myRunnable,100);

    }


    /**
     * Updates all shortcuts.
     */
    public void resetState() {
        // Refreshes every shortcut and keeps no other state.
        ShortcutHelper.updateAllShortcuts();
    }
    /**
     * Opens the GPS location of the target in a chosen map app.
     * @param action Action model
     * @param source Source view
     */
    public void openGpsLocation(Action2 action, View source) {

        GnWidgetDataChanges dtGpsWidget = findWidget(action, source, action.getValue());

        // Without GPS data the action returns silently.
        if (dtGpsWidget.getData() == null || dtGpsWidget.getDataType() != DataType.GPS) {
            return;
        }

        DtGps dtGps = dtGpsWidget.getData().getValue(DtGps.class);

        Uri geoUri = Uri.parse("geo:"+ dtGps.getLatitude() +","+ dtGps.getLongitude() + "?q="+ dtGps.getLatitude() +","+ dtGps.getLongitude() + "()");

        Intent googleMaps = new Intent(Intent.ACTION_VIEW);
        googleMaps.setData(geoUri);
        Intent chooser = Intent.createChooser(googleMaps, "");
        // Exceptions from startActivity, such as a missing map app, are caught and printed.
        try {
            StorageManager.getInstance().getContext().startActivity(chooser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a toast whose id and string placeholders are replaced by their values.
     * An optional last parameter gives the duration in seconds.
     * @param action Action model
     * @param source Source view
     */
    public void showToast(Action2 action, View source) {

        final String parameters = action.getValue();

        double delay = 3.5;

        String workingParameters = parameters;
        // The part after the last comma is tried as the duration in seconds. If it does not parse,
        // the exception is caught, the delay stays 3.5 and the whole string is used as the text
        // key. Example: "@string/msg,2" gives key "@string/msg" and 2000 ms, while "@string/msg"
        // alone gives 3500 ms.
        if (parameters.lastIndexOf(",") != -1) {
            try {
                delay = Double.parseDouble(parameters.substring(parameters.lastIndexOf(",") + 1));
                workingParameters = parameters.substring(0, parameters.lastIndexOf(","));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String toastText = ResourceManager.getInstance().getStringForApp(workingParameters);
        ArrayList<String> viewTargets  = StringHelper.findAllGroupsOrNull("@\\+id/[a-zA-Z1-9\\._]+", toastText);
        ArrayList<String> stringTargets  = StringHelper.findAllGroupsOrNull(ResourcePaths.STRING_PREFIX + "[a-zA-Z1-9_]+", toastText);


        // Id placeholders are resolved and replaced first, string placeholders second. Every
        // occurrence of a matched placeholder is replaced.
        if (viewTargets != null) {
            for (String s : viewTargets) {
                String targetVal = resolveObrolioValue(action, source, s).toString();
                if (targetVal != null) {
                    toastText = toastText.replace(s, targetVal);
                }
            }
        }

        if (stringTargets != null) {
            for (String s : stringTargets) {
                String targetVal = resolveObrolioValue(action, source, s).toString();
                if (targetVal != null) {
                    toastText = toastText.replace(s, targetVal);
                }
            }
        }

        String title = null;
        // title is cut at the last comma whether or not the duration parsed, and stays null when
        // there is no comma.
        if (action.getValue().contains(",")) {
            title = action.getValue().substring(0, action.getValue().lastIndexOf(","));
        }

        String finalTitle = title;
        String finalToastText = toastText;
        int finalDelay = (int) (delay * 1000);
        // showMessage touches the UI, so it is posted to the main looper. The lambda needs the
        // effectively final copies made above.
        new Handler(StorageManager.getInstance().getContext().getMainLooper()).post(() -> showMessage(finalTitle, finalToastText, finalDelay));
        AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "showToast: " + toastText);
    }

    /**
     * Builds a pointer from an id and a value and stores it in the target.
     * @param action Action model
     * @param sourceView Source view
     */
    public void setPointerValue(Action2 action, View sourceView) {
        try {
            String[] actionParams = action.getValue().split(",");
            String pointerTarget = actionParams[0];
            String pointerIdVal = actionParams[1];
            String pointerValueVal = actionParams[2];
            GnWidgetDataChanges pointerIdValue = findWidget(action, sourceView, pointerIdVal);
            GnWidgetDataChanges pointerValueValue = findWidget(action, sourceView, pointerValueVal);
            GnValue pointerIdValueTarget = pointerIdValue.getData();
            if (pointerIdValueTarget == null){
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "pointerIdValue is null, aborting!" );
                return;
            }
            GnValue pointerValueValueTarget = pointerValueValue.getData();
            if (pointerValueValueTarget == null){
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "pointerValueValue is null, aborting!" );
                return;
            }
            GnWidgetDataChanges target = findWidget(action, sourceView, pointerTarget);
            DtPointer pointer = new DtPointer();
            // The pointer id is read as text, while the value widget's data is stored unchanged.
            DtText dtText = pointerIdValueTarget.getValue(DtText.class);
            pointer.setId(dtText);
            pointer.setValue(pointerValueValueTarget);
            target.setData(pointer);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the columns of one row of a rows or rowsColumn source into the targets.
     * Parameters: source,rowNumber;column,...;target,...
     * @param action Action model
     * @param source Source view
     * @return always false
     */
    public boolean getRowValues(Action2 action, View source) {

        boolean goToNext = false;

        String selectedRowTargetVal = null;
        String projectListTarget = null;
        String projectListValue = null;
        List<GnWidgetDataChanges> widgets;

        // Parameters have the form source,rowNumber;column,...;target,... Example:
        // "@+id/list,@+id/idx;name,city;@+id/t1,@+id/t2" with idx = 2 copies name and city of the
        // third row into t1 and t2.
        if (action.getValue().contains(";")) {
            String[] gnActionImportParams = action.getValue().split(";");
            selectedRowTargetVal = StringHelper.elementAt(gnActionImportParams, 0);
            projectListTarget = StringHelper.elementAt(gnActionImportParams, 1);
            projectListValue = StringHelper.elementAt(gnActionImportParams, 2);
        }

        String source1 = null;
        String target4 = null;

        if (selectedRowTargetVal != null && selectedRowTargetVal.contains(",")) {
            String[] gnActionSource1NumberParams = selectedRowTargetVal.split(",");
            source1 = StringHelper.elementAt(gnActionSource1NumberParams, 0);
            target4 = StringHelper.elementAt(gnActionSource1NumberParams, 1);
        }

        // The row number is a 0-based index into the rows and must be below the row count.
        int selectedRow = resolveObrolioValue(action, source, target4).getValue(DtNumber.class).getNumber().intValue();

        ArrayList<String> cols = null;
        if (projectListTarget != null) {
            cols = new ArrayList(Arrays.asList(projectListTarget.split(",")));

            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Collecting columns from which data will be extracted:");
            int counter = 1;
            for (String s : cols) {
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, counter + ". " + s);
                counter++;
            }

        }

        widgets = null;
        if (projectListValue != null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Collecting targets into which data will be stored from row:");
            ArrayList<String> targets = new ArrayList(Arrays.asList(projectListValue.split(",")));
            int counter = 1;
            for (String s : targets) {
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, counter + ". " + s);
                counter++;
                if (widgets == null) {
                    widgets = new ArrayList<>();
                }
                GnWidgetDataChanges targetWidget = findWidget(action, source, s);
                if (targetWidget != null) {
                    // Targets that are not found are left out, so any missing target makes the
                    // counts differ and the check below rejects the action.
                    widgets.add(targetWidget);
                } else {
                    AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Target not found:" + s );
                }
            }
        }

        GnWidgetDataChanges projectsTarget = findWidget(action, source, source1);

        GnValue projectsTargetValue = projectsTarget.getData();

        if (projectsTargetValue == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "gn:act_getRow, source gnValue is empty. Aborting." );
            return goToNext;
        }

        // Columns and targets are paired by position, so their counts must be equal.
        if (cols.size() != widgets.size()) {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
                    ResourceManager.getInstance().getStringForApp("@string/$msgBoxInvalidActionColumnToTargetsNumber") + action.getName());
            return goToNext;
        }

        switch (projectsTargetValue.getDataType()) {
            case ROWS:
                List<DtRow> dtRows = projectsTargetValue.getValue(DtRows.class).getRows();

                DtRow dtRow = dtRows.get(selectedRow);

                for (int i = 0; i < cols.size(); i++) {
                    GnValue value = dtRow.get(cols.get(i));
                    ValueConverter.setValueToTarget(widgets.get(i), value);
                }
               break;
            case ROWSCOLUMN:
                DtRowsColumn rowsColumn = projectsTargetValue.getValue(DtRowsColumn.class);
                if(projectsTarget instanceof Variable) {
                    Variable variable = (Variable) projectsTarget;
                    if (variable.getDataType() == DataType.ROWSCOLUMN) {
                        // A row index past the end leaves all targets unchanged.
                        if (rowsColumn.getRowsColumn().size() <= selectedRow) {
                            return goToNext;
                        }
                        // For a rowsColumn variable the same single value goes to every target,
                        // and column names are not used. An ASSIGNMENT column is handed over as
                        // text.
                        GnValue value = variable.getColumnType() == DataType.ASSIGNMENT ?
                                (rowsColumn.getRowsColumn().get(selectedRow)).getValue(DtText.class)
                                : rowsColumn.getRowsColumn().get(selectedRow);
                        for (int i = 0; i < cols.size(); i++) {
                            ValueConverter.setValueToTarget(widgets.get(i), value);
                        }
                    }
                }
                break;
            default:
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "gn:act_getRow, source does not match any supported types : rows, rowsColumn." );
                return goToNext;
        }

        return goToNext;
    }
    /**
     * Opens a driving route in Google Maps from the source position over the GPS values of the tour stops.
     * @param action Action model
     * @param source Source view
     */
    public void openGoogleMapsRoute(Action2 action, View source){
        // Parameters are sourceGps,stopsRows,stopColumnName,returnTourStatus. Fewer than four
        // comma-separated parts throws ArrayIndexOutOfBoundsException before the null check.
        String googleMapsSrcVal = action.getValue().split(",")[0];
        String tourStopsListVal = action.getValue().split(",")[1];
        String tourStopNameVal = action.getValue().split(",")[2];
        String rtnTourVal = action.getValue().split(",")[3];

        if (googleMapsSrcVal == null || tourStopsListVal == null || tourStopNameVal == null || rtnTourVal == null){
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "All action parameters have to be entered. Aborting." );
            return;
        }

        String stopName = resolveObrolioValue(action, source, tourStopNameVal).getValue(DtText.class).getText();

        DtGps gpsSrc = resolveObrolioValue(action, source, googleMapsSrcVal).getValue(DtGps.class);
        // The format gives "latitude,longitude" with no spaces, as the Maps URL parameters expect.
        gpsSrc.setFormat("%1$s,%2$s");

        DtRows nonOptimizedTour = resolveObrolioValue(action, source, tourStopsListVal).getValue(DtRows.class);
        Boolean rtnTour = resolveObrolioValue(action, source, rtnTourVal).getValue(DtStatus.class).getStatus();

        String destination = null;
        String rtnPoint = null;
        Boolean rtnSet = false;
        StringBuilder tourVia = new StringBuilder();

        Iterator<DtRow> iterator = nonOptimizedTour.getRows().iterator();
        while (iterator.hasNext()) {
            DtRow dtRow = iterator.next();

            GnValue stopValue = dtRow.get(stopName);
            if (stopValue != null && stopValue instanceof DtGps) {

                DtGps dtGps = stopValue.getValue(DtGps.class);
                dtGps.setFormat("%1$s,%2$s");

                // This tests the row iterator, not the GPS stops, so the destination is set only
                // when the last row of the list holds a GPS value under the stop column.
                if(!iterator.hasNext()){

                    // Reaching the last row with no earlier GPS stop means fewer than two stops,
                    // so a warning is shown and no route is opened.
                    if (tourVia.length() == 0){
                        DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
                                ResourceManager.getInstance().getStringForApp("@string/$msgBoxMinimumTwoTourStops"));
                        return;
                    }
                    // drop the trailing separator
                    tourVia.setLength(tourVia.length() - 3);
                    destination = dtGps.toString();

                    if(rtnTour){
                        tourVia.append("%7C");
                        tourVia.append(dtGps.toString());
                        destination = rtnPoint;
                    }

                } else {

                    // The first GPS stop is kept as the return point for round tours.
                    if(!rtnSet){
                        rtnPoint = dtGps.toString();
                        rtnSet = true;
                    }

                    tourVia.append(dtGps.toString());
                    tourVia.append("%7C");
                }

            }
        }

        String googleMapsUri = "https://www.google.com/maps/dir/?api=1&origin="
                + gpsSrc.toString() + "&destination="
                + destination + "&waypoints="
                + tourVia + "&travelmode=driving&dir_action=navigate";
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(googleMapsUri));
        // This targets the Google Maps activity directly instead of offering a chooser, so
        // startActivity throws ActivityNotFoundException when that app is not installed.
        i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        StorageManager.getInstance().getContext().startActivity(i);

    }

    public void collectTargetViews(Action2 a, View current)
    {
        if(a.getValue() != null && a.getValue().length() > 0)
        {
            // Each id is first looked up by tag under the current view. If that fails, all layout
            // items under the view are scanned for a tag whose "android:id" entry matches, which
            // can add several views for one id.
            ArrayList<String> ids = new ArrayList<String>(Arrays.asList(a.getValue().split(",")));
            List<View> views = new ArrayList<View>();
            for(String id : ids)
            {
                View v = null;
                if(current instanceof ViewGroup) {
                    v = ViewUtils2.findViewByTag((ViewGroup) current, id);
                }
                if(v != null) {
                    views.add(v);
                } else {
                    List<View> allViews = ViewUtils2.getViewsUnder(getLayoutItems(), current);
                    for (View view : allViews) {
                        if (view.getTag() != null && StringHelper.hasMapKey("android:id", view.getTag())
                                && StringHelper.getMapValueTrimmed("android:id", view.getTag()).equals(id)) {
                            views.add(view);
                        }
                    }
                }
            }
            ViewUtils2.showViews(views);
        }
        else
        {
            // Without ids, every layout item under the current view is shown.
            ViewUtils2.showViews(ViewUtils2.getViewsUnder(getLayoutItems(), current));
        }
    }

    /**
     * Builds a timestamp from day, month and year widgets and writes it to the target as
     * DtDateTime. "begin" gives 00:00:00.000 of the date, and "end" gives its last millisecond.
     */
    public void createTimestampFromDate(Action2 a, View current)
    {
        // Parameter format is "target,periodDescriptor,timeZone;day,month,year", where each item
        // is a widget id; only the target is required.
        String[] params = a.getValue().split(";");
        String[] target;
        String targetId = null;
        String periodDescriptorId = null;
        String timeZoneId = null;
        GnValue timeZoneValue;

        String dateForTimestampDayId = null;
        String dateForTimestampMonthId = null;
        String dateForTimestampYearId = null;

        String[] dateForTimestamp;

        String targetValue = StringHelper.elementAt(params, 0);
        String dateValue = StringHelper.elementAt(params, 1);

        if(targetValue != null)
        {
            target = targetValue.split(",");
            targetId = StringHelper.elementAt(target, 0);
            periodDescriptorId = StringHelper.elementAt(target, 1);
            timeZoneId = StringHelper.elementAt(target, 2);
        }

        if(dateValue != null)
        {
            dateForTimestamp = dateValue.split(",");
            dateForTimestampDayId = StringHelper.elementAt(dateForTimestamp, 0);
            dateForTimestampMonthId = StringHelper.elementAt(dateForTimestamp, 1);
            dateForTimestampYearId = StringHelper.elementAt(dateForTimestamp, 2);
        }

        if(targetId == null) { AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "targetId must be entered."); return; }

        GnWidgetDataChanges w = findWidget(a, current, targetId);
        GnWidgetDataChanges widgetForPeriodDescriptor = findWidget(a, current, periodDescriptorId);
        GnWidgetDataChanges widgetForTimeZone = findWidget(a, current, timeZoneId);
        GnWidgetDataChanges widgetForTimeDay = findWidget(a, current, dateForTimestampDayId);
        GnWidgetDataChanges widgetForTimeMonth = findWidget(a, current, dateForTimestampMonthId);
        GnWidgetDataChanges widgetForTimeYear = findWidget(a, current, dateForTimestampYearId);
        // check if target exists
        if(w == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "targetId not found:" + targetId + ". Aborting."); return;
        }
        // period descriptor wasn't found -> use default
        if(widgetForPeriodDescriptor == null)
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "periodDescriptorId not found:" + periodDescriptorId + ". Using default (begin)");
        }
        // time zone wasn't found -> use default
        if(widgetForTimeZone == null)
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "timeZoneId not found:" + timeZoneId + ". Using default (GMT)");
        }
        // day wasn't found -> use default
        if(widgetForTimeDay == null)
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "dateForTimestampDayId not found:. Using default (current day)");
        }
        // month wasn't found -> use default
        if(widgetForTimeMonth == null)
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "dateForTimestampMonthId not found:. Using default (current month)");
        }
        // year wasn't found -> use default
        if(widgetForTimeYear == null)
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "dateForTimestampYearId not found:. Using default (current year)");
        }
        // A source widget that is missing falls back to its default (logged above), but one that
        // exists with the wrong data type aborts below without writing the target.
        GnValue periodDescriptorValue = (widgetForPeriodDescriptor != null) ? widgetForPeriodDescriptor.getData() : null;

        timeZoneValue = (widgetForTimeZone != null) ? widgetForTimeZone.getData() : null;

        GnValue timeDayValue = (widgetForTimeDay != null) ? widgetForTimeDay.getData() : null;

        GnValue timeMonthValue = (widgetForTimeMonth != null) ? widgetForTimeMonth.getData() : null;

        GnValue timeYearValue = (widgetForTimeYear != null) ? widgetForTimeYear.getData() : null;

        // period descriptor was found -> check for correct type
        if(periodDescriptorValue != null && !(periodDescriptorValue instanceof DtText))
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "source of periodDescriptor should be text: " + periodDescriptorId);
            return;
        }
        // time zone value was found -> check for correct type
        if(timeZoneValue != null && !(timeZoneValue instanceof DtText))
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "source of timeZone should be text: " + timeZoneId);
            return;
        }
        if(timeDayValue != null && !(timeDayValue instanceof DtNumber))
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "source of dateForTimestampDay should be number: " + dateForTimestampDayId);
            return;
        }
        if(timeMonthValue != null && !(timeMonthValue instanceof DtNumber))
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "source of dateForTimestampMonth should be number: " + dateForTimestampMonthId);
            return;
        }
        if(timeYearValue != null && !(timeYearValue instanceof DtNumber))
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "source of dateForTimestampYear should be number: " + dateForTimestampYearId);
            return;
        }

        String stringTimeZone = (timeZoneValue != null) ? timeZoneValue.getValue(DtText.class).getText() : null ;
        // Without a time zone value GMT is used. The stored value is epoch milliseconds, so the
        // zone only decides which instant the wall-clock fields map to.
        DateTimeZone dateTimeZone = (stringTimeZone == null) ? DateTimeZone.forID("GMT") : DateTimeZone.forID(stringTimeZone);

        // A missing day or month defaults to 1, so "begin" with no date inputs gives midnight on
        // the first day of the current year in the chosen zone. intValue truncates fractional
        // numbers.
        int day = (timeDayValue != null) ? timeDayValue.getValue(DtNumber.class).getNumber().intValue() : 1;
        int month = (timeMonthValue != null) ? timeMonthValue.getValue(DtNumber.class).getNumber().intValue() : 1;
        // The default year is the current year in UTC, because Instant uses the ISO chronology in
        // UTC; near the turn of the year it can differ from the local year.
        int year = Instant.now().get(DateTimeFieldType.year());
        year = (timeYearValue != null) ? timeYearValue.getValue(DtNumber.class).getNumber().intValue() : year;

        int hTo = 0, mTo = 0, sTo = 0, sAdd = 0;

        DateTime timeValue;

        String periodDescriptor = (periodDescriptorValue != null) ? periodDescriptorValue.getValue(DtText.class).getText() : "begin";
        switch (periodDescriptor)
        {
            case "begin":
                break;
            case "end":
                // without a month the last month of the year is used
                if (timeMonthValue == null) {
                    month = 12;
                }
                // without a day the last day of the month is used
                day = (timeDayValue != null) ? day : new DateTime(year, month, 1, 0, 0, 0, dateTimeZone).dayOfMonth().getMaximumValue();
                // The end of a period is the last millisecond of that day, 23:59:59.999. For
                // example, "end" with month 2 of a leap year and no day gives day 29 at
                // 23:59:59.999.
                hTo = 23;
                mTo = 59;
                sTo = 59;
                sAdd = 999; //nastavit na 999
                break;
            // An unknown period descriptor is only logged, and the timestamp is still built with
            // the "begin" values.
            default:
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "invalid periodDescriptor: " + periodDescriptor
                        + " at " + periodDescriptorId);
                break;
        }

        if(month >= 1  && month <= 12) {
            timeValue = new DateTime(year, month, day, hTo, mTo, sTo, sAdd, dateTimeZone);
        } else{
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "createTimestampFromDate: " + targetId + " - value for month must be in the range 1-12!");
            return;
        }

        long tts = timeValue.getMillis();

        w.setData(new DtDateTime(tts));
    }

    /**
     * Writes to the target the index of the first row whose listed columns equal the values of the
     * listed ids. Parameter format is "sourceId,targetId;column,...;valueId,...".
     */
    public void findRowIndex(Action2 a, View current)
    {
        // Stays -1 when the source is null, has no rows, or no row matches. Otherwise it holds the
        // zero-based index of the first matching row.
        DtNumber timesFound = new DtNumber(Long.valueOf(-1L));

        String[] param = a.getValue().split(";");
        String[] source = param[0].split(",");
        String[] searchValues = param[1].split(",");
        String[] searchFields = param[2].split(",");
        String sourceId = source[0];
        String targetId = source[1];

        GnValue listValue = resolveObrolioValue(a, current, sourceId);
        // A source of any other data type aborts without writing; a null source still writes -1 to
        // the target.
        if(listValue != null && listValue.getDataType() != DataType.ROWS)
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Variable data type must be ROWS!");
            return;
        }

        if(listValue != null && listValue instanceof DtRows)
        {
            DtRows rows = listValue.getValue(DtRows.class);
            for(int i = 0; i < rows.getRows().size(); i++)
            {
                DtRow row = rows.getRows().get(i);

                boolean found = true;
                for(int j = 0; j < searchValues.length; j++)
                {
                    // searchValues holds the column names read from each row, and searchFields
                    // holds the ids whose resolved values are compared; they are paired by
                    // position.
                    GnValue searchValue = resolveObrolioValue(a, current, searchFields[j]);
                    GnValue rowValue = row.get(searchValues[j]);
                    if(rowValue == null || searchValue == null
                            || (!rowValue.toString().toUpperCase().equals(searchValue.toString().toUpperCase()))) {
                        found = false;
                    }
                }
                if(found)
                {
                    timesFound = new DtNumber(Long.valueOf(i));
                    break;
                }
            }
        }

        GnWidgetDataChanges w = findWidget(a, current, targetId);
        w.setData(timesFound);
    }

    public void playAudio(Action2 a, View current)
    {
        // Reset audio player for usage
        ObrolioLauncherApplication.getMediaPlayer().setOnCompletionListener(null);

        if (a.getValue() == null) {  return; }

        GnWidgetDataChanges w = findWidget(a, current, a.getValue());
        if(w != null) {
            if (w.getDataType() == DataType.AUDIO) {
                final DtAudio b = w.getData().getValue(DtAudio.class);

                // Start first song
                if (b.getMediaAddress().size() > 0) {
                    MediaPlayerHelper.play(b.getMediaAddress().get(0));
                }

                ObrolioLauncherApplication.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    // Starts at 1 because the first address is played directly above. Each
                    // completion resets the player and plays the next address until the list runs
                    // out.
                    int index = 1;

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.reset();
                        if (index < b.getMediaAddress().size()) {
                            MediaPlayerHelper.play(b.getMediaAddress().get(index));
                            index++;
                        }
                    }
                });
            } else if (w.getDataType() == DataType.TEXT && w.getData().toString().startsWith(ResourcePaths.STRING_PREFIX)) {

                // A text value with the string prefix is looked up through ResourceManager, and
                // the result is taken as a path inside the current app folder.
                String path = ResourceManager.getInstance().getStringForApp(w.getData().toString());
                MediaPlayerHelper.play(new MediaAddress(AppDirectories.INSTANCE.getCurrentAppFolder().resolveFile(path).getAbsolutePath()));
            }
        } else if (a.getValue().startsWith(ResourcePaths.ASSETS_PREFIX)){
            MediaPlayerHelper.play(new MediaAddress(AppDirectories.INSTANCE.getAssetsFolder().resolveFile(a.getValue().replace("@assets/", "")).getAbsolutePath()));
        }
    }

    public void showYesNoDialog(Action2 a, View current)
    {
        ArrayList<String> params = new ArrayList<String>(Arrays.asList(a.getValue().split(",")));

        // The entries are question, yes value, no value and target, in that order. Extra entries
        // are ignored, and fewer than four silently skip the dialog.
        if(params.size() < 4) return;

        String question = resolveObrolioValue(a, current, params.get(0)).toString();
        String yesValue = resolveObrolioValue(a, current, params.get(1)).toString();
        String noValue = resolveObrolioValue(a, current, params.get(2)).toString();
        String target = resolveObrolioValue(a, current, params.get(3)).toString();

        new YesNoDialog(counter, current, getController(), question, yesValue, noValue, target);
    }

    public void setDebugLogging(Action2 a, View current)
    {
        if(a.getValue() == null) { return; }

        // parseBoolean is true only for "true" in any letter case, so any other text turns the
        // debug prefix off. The prefix is static and applies to all logging.
        Boolean logValue = Boolean.valueOf(Boolean.parseBoolean(a.getValue()));

        if(logValue) {
            AppLogger.logPrefix = "!DEBUG!: ";
        }
        else {
            AppLogger.logPrefix = "";
        }
    }

    /**
     * Copies column values from one row of a list into target widgets, pairing columns and target
     * ids by position. Parameter format is
     * "listId[,rowIndexId];searchField,...;searchValueId,...;column,...;targetId,...".
     */
    public void findRowValues(Action2 a, View current)
    {
        String listId, rowIndexId;
        String[] searchFieldsId, columnValuesForTakeId, searchPairsId, targetId;
        GnWidgetDataChanges st;
        // -1 selects search mode, and any value of 0 or above reads that row directly. A missing
        // or non-numeric index value keeps it at -1.
        int rowIndexTarget = -1;

        DtRow searchPairs = new DtRow();

        String[] param = a.getValue().split(";");
        listId = param[0].split(",")[0];
        // The row index id is only read when the parameter has more than one section.
        if (param.length > 1 && param[0].split(",").length > 1) {
            rowIndexId = param[0].split(",")[1];
        } else {
            rowIndexId = "";
        }

        searchFieldsId = param.length > 1 ? param[1].split(",") : null; // search field names
        searchPairsId = param.length > 2 ? param[2].split(",") : null; // ids holding the search values
        columnValuesForTakeId = param.length > 3 ? param[3].split(",") : null; // columnValuesForTakeIds
        targetId = param.length > 4 ? param[4].split(",") : null; // targetIds
        GnValue listValue = resolveObrolioValue(null, current, listId);
        if (listValue != null && listValue.getDataType() != DataType.ROWS && listValue.getDataType() != DataType.ROWSCOLUMN && listValue.getDataType() != DataType.ASSIGNMENT) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "Variable data type must be ROWS or ROWSCOLUMN!");
            return;
        }
        AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, a, "source", listId);
        if (!rowIndexId.equals("")) {
            GnValue rowIndexValue = findWidget(a, current, rowIndexId).getData();
            AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, a, "rowIndex", rowIndexId + "\\|" + (rowIndexValue != null ? rowIndexValue : "null"));
            try {
                rowIndexTarget = rowIndexValue.getValue(DtNumber.class).getNumber().intValue();
            } catch (Exception e) {
                // no usable row index: stays -1
            }
        }

        if (rowIndexTarget < -1) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "getRowValues: rowIndex cannot be less than -1!");
            return;
        }

        // Search pairs are only collected in search mode. Each search field name is paired with
        // the value of the id at the same position.
        if (rowIndexTarget == -1) {
            int resultPairIdx = 0;
            for (String key : searchFieldsId) {
                GnValue searchValue = findWidget(a, current, searchPairsId[resultPairIdx]).getData();
                searchPairs.put(key, searchValue);
                AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, a, "searchPair", key + "\\|" + (searchValue != null ? searchValue : "null"));
                resultPairIdx++;
            }
        }
        AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, a, "columnValuesForTake", String.join("\\|", columnValuesForTakeId));
        AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, a, "targetIds", String.join("\\|", targetId));
        if (listValue != null) {
            if (listValue instanceof DtRows) {
                DtRows listValueRows = listValue.getValue(DtRows.class);
                if (rowIndexTarget == -1) {
                    for (DtRow row : listValueRows.getRows()) {
                        boolean found = true;
                        for (String key : searchPairs.keySet()) {
                            // A search key matches when the row value and the search value are
                            // both null, or when both are present and their toString forms are
                            // equal; unlike findRowIndex, this comparison is case-sensitive.
                            if ((!row.containsKey(key) && row.get(key) != null)
                                    || (row.get(key) == null && searchPairs.get(key) != null)
                                    || (row.get(key) != null && searchPairs.get(key) == null)
                                    || (row.containsKey(key) && !row.get(key).toString().equals(searchPairs.get(key).toString()))) {
                                found = false;
                                break;
                            }
                        }
                        if (found) {
                            for (int i = 0; i < targetId.length; i++) {
                                st = findWidget(a, current, targetId[i]);
                                AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, a, "output", targetId[i] + "\\|" + row.get(columnValuesForTakeId[i]));
                                st.setData(row.get(columnValuesForTakeId[i]));
                            }
                            // Only the first matching row is used; if no row matches, no target is
                            // written.
                            return;
                        }
                    }
                } else {
                    if (listValueRows.getRows().size() <= rowIndexTarget) {
                        AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "getRowValues: rowIndex cannot be bigger than listValue.getRows() size!");
                        return;
                    } else {
                        DtRow row = listValueRows.getRows().get(rowIndexTarget);
                        for (int i = 0; i < targetId.length; i++) {
                            st = findWidget(a, current, targetId[i]);
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, a, "output", targetId[i] + "\\|" + (row.get(columnValuesForTakeId[i]) != null ? row.get(columnValuesForTakeId[i]).toString() : "null"));
                            GnValue rowValue = row.get(columnValuesForTakeId[i]);
                            // In index mode a missing column leaves the target unchanged, whereas
                            // search mode writes the null value through.
                            if (rowValue != null) {
                                st.setData(rowValue);
                            }
                        }
                    }
                }
            } else if (listValue instanceof DtRowsColumn) {
                DtRowsColumn listValueColumn = listValue.getValue(DtRowsColumn.class);
                if (rowIndexTarget != -1) {
                    if (listValueColumn.getRowsColumn().size() <= rowIndexTarget) {
                        AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "getRowValues: rowIndex cannot be bigger than listValue.getRowsColumn() size!");
                        return;
                    }
                    // The same cloned value is written to every target.
                    GnValue listValueColumnValue = listValueColumn.getRowsColumn().get(rowIndexTarget).clone();
                    for (int i = 0; i < targetId.length; i++) {
                        st = findWidget(a, current, targetId[i]);
                        AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, a, "output", targetId[i] + "\\|" + listValueColumnValue);
                        st.setData(listValueColumnValue);
                    }
                } else {
                    // With no row index, each column value is written to every target in turn, so
                    // the targets end up holding the last value of the column.
                    for (GnValue rowsColumnValue : listValueColumn.getRowsColumn()) {
                        for (int i = 0; i < targetId.length; i++) {
                            st = findWidget(a, current, targetId[i]);
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, a, "output", targetId[i] + "\\|" + rowsColumnValue);
                            st.setData(rowsColumnValue);
                        }
                    }
                }
            } else if (listValue instanceof DtAssignment) {
                DtAssignment listValueAssignment = listValue.getValue(DtAssignment.class);
                // Assignment lists are only read by index; in search mode nothing is written.
                if (rowIndexTarget != -1) {
                    if (listValueAssignment.getAssignmentList().size() <= rowIndexTarget) {
                        AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "getRowValues: rowIndex cannot be bigger than listValue size!");
                        return;
                    }
                    DtAssignmentItem listValueAssignmentItems = listValueAssignment.getAssignmentList().get(rowIndexTarget);
                    for (int i = 0; i < targetId.length; i++) {
                        st = findWidget(a, current, targetId[i]);
                        GnValue assignmentItemValue = listValueAssignmentItems.get(columnValuesForTakeId[i]);
                        AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, a, "output", targetId[i] + "\\|" + assignmentItemValue);
                        st.setData(assignmentItemValue);
                    }
                }
            }
        }
    }

    public void clickView(View current, Action2 a)
    {
        View targetView = ViewUtils2.findViewAny(current, a.getValue());
        if(targetView != null)
        {
            // Sound effects are off during the programmatic click so that it plays no click sound,
            // and they are turned back on afterwards.
            targetView.setSoundEffectsEnabled(false);
            if (targetView instanceof GnEditText) {
                GnEditText editText = (GnEditText)targetView;
                // For an edit text with an attached button, the button is clicked first and then
                // the field itself.
                if (editText.getButton() != null) {
                    editText.getButton().performClick();
                }
            }
            targetView.performClick();
            targetView.setSoundEffectsEnabled(true);
        }
    }

    public void sortRows(Action2 a, View current) {
        String targetId;
        String[] params = a.getValue().split(";");
        String listId = StringHelper.elementAt(params,0);
        String fieldAndOrderList = StringHelper.elementAt(params,1);
        if (listId != null ){
            targetId = StringHelper.elementAt(listId.split(","),0);
        }  else {
            targetId = null;
        }
        // fieldAndOrder: [field],[order]; ...
        List<FieldOrder> fieldAndOrder = new ArrayList<FieldOrder>();
        if (fieldAndOrderList != null) {
            // Every section after the first is read as a "field,order" pair, including the second
            // section checked above.
            for (int i=1; i < params.length ; i++ ){
                if (StringHelper.elementAt(params,i) != null) {
                    String[] element = StringHelper.elementAt(params,i).split(",");
                    fieldAndOrder.add(new FieldOrder(element[0], element[1]));
                }
            }
            if(targetId == null) {
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "targetId must be entered. Aborting"); return;
            }
            GnWidgetDataChanges w = findWidget(a, current, targetId);
            if (!(w instanceof GnListView) && !(w instanceof GnTableView) && !(w instanceof Variable)) {
                // Type of target is not GnListView, GnTableView or Variable
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "target must be GnListView, GnTableView or variable. Aborting"); return;
            }
            if (w.getDataType() != DataType.ROWS) {
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "target must be of datatype rows. Aborting");
            }
            GnValue value = w.getData();
            if(value != null) {
                new GnLwSort().sortRowsByColumns(value.getValue(DtRows.class), fieldAndOrder);
            }
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Rows sorted.");
        } else {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "at least one pair must exist for sorting. Aborting");
        }
    }

    public void doNothing(Action2 a, View current) {
        //Intentionally empty
    }

	/**
	 * Parameters are "source,target", and parts after the second comma are ignored. TEXT gives the
	 * character count, and NUMBER gives the length of its string form. Any other data type stores
	 * 0.
	 */
	public void storeTextLength(Action2 action, View view) {
		String source = null, target = null;
		int i = 0;

		if (action.getValue().contains(",")) {
			source = action.getValue().split(",")[0];
			target = action.getValue().split(",")[1];
		}
		if (source == null || target == null) {
			DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, "getTargetLength error, source or target are null.");
			return;
		}
		GnValue sourceValue = findWidget(action, view, source).getData();
		if (sourceValue == null) {
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "getTargetLength - Source value is null. Aborting.");
			return;
		}
		switch (sourceValue.getDataType()) {
			case TEXT:
				i = sourceValue.getValue(DtText.class).getText().length();
				break;
			case NUMBER:
				i = sourceValue.getValue(DtNumber.class).toString().length();
				break;
			default:
				break;
		}

		GnWidgetDataChanges targetWidget = findWidget(action, view, target);
		targetWidget.setData(new DtNumber(Integer.valueOf(i)));
	}

	public boolean executeAction(Action2 action, View view, SignalRowFilter.SignalType mode) {
		return rawQuery(action, view, mode);
	}

	/**
	 * Parameters are "target,direction,sortType". Widgets other than list and table views are left
	 * unchanged.
	 */
	public void sortWidgetData(Action2 action, View view) {
		String[] params = action.getValue().split(",");
		String target = params[0];
		String direction = params[1];
		String sortType = params[2];

		GnWidgetDataChanges widget = findWidget(action, view, target);
		if (widget instanceof GnListView) {
			((GnListView) widget).getListAdapter().sortData(direction, sortType);
		} else if (widget instanceof GnTableView) {
			((GnTableView) widget).sortData(direction, sortType);
		}
	}

	/**
	 * Parameters are "id1,id2,...;statusWidget". All listed widgets are disabled first. The
	 * optional status widget decides whether the rest of the chain runs: a STATUS value of false
	 * stops it. A missing or non-status value lets it continue.
	 */
	public void disableWidgetsAndDelay(final Action2 action, final View view) {
		String[] params = action.getValue().split(";");
		boolean runAfterDisabling = true;
		if (params.length == 2) {
			GnWidgetDataChanges changes = findWidget(action, view, params[1]);
			GnValue data = changes.getData();
			if (data != null) {
				if (data.getDataType() == DataType.STATUS)
					runAfterDisabling = data.getValue(DtStatus.class).getStatus();
			}
		}
		ArrayList<String> disableIds = new ArrayList<String>(Arrays.asList(params[0].split(",")));
		for (String targetId : disableIds) {
			View targetView = ViewUtils2.findViewAny(view, targetId);
			if (targetView instanceof GnWidgetUIChanges) {
				((GnWidgetUIChanges) targetView).disableWidget();
			}
		}
		if (runAfterDisabling) {
			// The action's list stays pending from here until the delayed runnable removes it. If no
			// LayoutActivity is current when the delay ends, nothing runs and the id is never
			// removed.
			this.actionRunner.addPendingKey(action.getActionList());
			handler = new Handler();
			// The remaining chain resumes no sooner than 100 ms later, on the UI thread of
			// whichever LayoutActivity is current at that moment. It runs against the original
			// view.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					LayoutActivity layoutActivity = LayoutActivity.currentInstance;
					if (layoutActivity != null) {
						layoutActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// breakActions is cleared and the pending list removed before the
								// remaining actions start.
								getActionRunner(WidgetActions.this).breakActions = null;
								getActionRunner(WidgetActions.this).removePending(action.getActionList());
								ActionList nextActions = splitActionChain(action);
								if (nextActions != null && nextActions.size() > 0) {
									getActionRunner(WidgetActions.this).executeActions(nextActions, view);
								}
							}
						});
					}
				}
			}, 100);

		}
	}

	/**
	 * Parameters are "source,target,regex[,group]". The regex is read from a widget, not taken
	 * literally. Both source and regex must hold TEXT.
	 */
	public void replaceWithRegex(Action2 action, View view) {
		String[] params = action.getValue().split(",");

		String source = StringHelper.elementAt(params, 0);
		String target = StringHelper.elementAt(params, 1);
		String regex = StringHelper.elementAt(params, 2);
		String groupValue = StringHelper.elementAt(params, 3);
		int group = 0;

		if (source == null || target == null || regex == null) {
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Source, target and regex should all be provided. Parameters, source: " + source + " , target: " + target + " , regex: " + regex + " . Aborting.");
			return;
		}
		// The group is either a literal number or the id of a widget holding a NUMBER. Anything
		// else falls back to group 0.
		if (groupValue != null) {
			if(!NumberUtils2.isDecimal(groupValue)) {
				GnValue groupGnValue = findWidget(action, view, groupValue).getData();
				if (groupGnValue != null && groupGnValue.getDataType() == DataType.NUMBER) {
					group = groupGnValue.getValue(DtNumber.class).getNumber().intValue();
				} else {
					AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Group value can be hardcoded number or value stored in dt number. Setting group to 0");
				}
			} else {
				group = Integer.valueOf(groupValue);
			}
		}

		GnWidgetDataChanges sourceWidget = findWidget(action, view, source);
		GnWidgetDataChanges regexWidget = findWidget(action, view, regex);
		GnWidgetDataChanges targetWidget = findWidget(action, view, target);

		if (sourceWidget == null || targetWidget == null || regexWidget == null) {
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Source or target or regex can not be found. Source: " + source + " , target: " + target + " , regex:" + regexWidget);
			return;
		}

		GnValue sourceValue = sourceWidget.getData();
		GnValue regexValue = regexWidget.getData();

		if (sourceValue.getDataType() != DataType.TEXT) {
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Source should return text datatype. Current datatype: " + sourceValue.getDataType() + ", aborting.");
			return;
		}
		if (regexValue.getDataType() != DataType.TEXT) {
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Regex should return text datatype. Current datatype: " + regexValue.getDataType() + ", aborting.");
			return;
		}

		String sourceStr = sourceValue.getValue(DtText.class).getText();
		String regexStr = regexValue.getValue(DtText.class).getText();
		String result = StringHelper.regexGroupAt(regexStr, sourceStr, group);

		GnValue returnValue = new DtText(result);
		targetWidget.setData(returnValue);
	}

	/**
	 * Parameters are "idSource;appNameWidget". The id is resolved and read as text, and any
	 * exception while doing so is treated as a missing id. Without an app name widget, the current
	 * app id is used.
	 */
	public boolean deleteRow(Action2 action, View view) {
		boolean result = false;

		String[] params = action.getValue().split(";");
		String idValue = StringHelper.elementAt(params, 0);
		GnWidgetDataChanges appNameWidget = findWidget(action, view, StringHelper.elementAt(params, 1));
		String appName = null;
		if (appNameWidget != null)
			appName = appNameWidget.getData().getValue(DtText.class).getText();

		if (idValue != null) {
			try {
				GnValue v = resolveObrolioValue(action, view, idValue);
				if (v == null){
					AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Row id value is NULL, skipping deletion.");
					return false;
				}
				idValue =  v.getValue(DtText.class).getText();
			} catch (Exception e) {
				AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Row id value is NULL, skipping deletion.");
				return false;
			}
		} else {
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Row id target is not defined, skipping deletion.");
			return false;
		}

		AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Row id for deletion:" + idValue);

		if(appName == null){
			appName = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
		}

		//before deletion lets check if this row is referenced somewhere else
		HashSet<String> docAppIds = ReplicationManager.collectAppIds(appName);

		ArrayList<String> docIds = new ArrayList<String>();
		String query = "CouchDbTable/documentReferrals";
		docIds.add(idValue);

		for(String appId : docAppIds) {
			DtRows referralRows = StorageManager.getInstance().getAppStorage(appId).queryView(query, docIds);

			if(referralRows.getRows().size() > 0){
				AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Deletion failed for " + idValue + " because it is referenced in another documents!");
				return false;
			}
		}

		result = StorageManager.getInstance().deleteRow(appName, idValue, false);

		AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "End of deletion:" + idValue + " - " + result);

		return result;

	}

	/**
	 * Parameters are "table,target" or "table,target;col1,col2,...". The target must hold ROWS,
	 * and the user needs update rights on the table.
	 */
	public boolean bulkUpdateRows(Action2 action, View view) {
		String[] params = action.getValue().split(";");
		String table = null;
		String target = null;
		String[] additionals = null;

		if (action.getValue().contains(";")) {
			// inputParams
			String inputParams = StringHelper.elementAt(params, 0);
			if (inputParams != null) {
				String[] params2 = inputParams.split(",");
				table = params2[0];
				target = params2[1];
			}
			//additionals
			String additionalParams = StringHelper.elementAt(params, 1);
			if (additionalParams != null)
				additionals = additionalParams.split(",");
		} else {
			String[] tableAndTarget = action.getValue().split(",");
			table = tableAndTarget[0];
			target = tableAndTarget[1];
		}
		if (table == null) {
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "rawBulkUpdateValues - table name must be entered");
			return false;
		}
		if (target == null) {
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "rawBulkUpdateValues - target must be entered.");
			return false;
		}
		if (!checkUpdateRights(table, view)) {
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "rawBulkUpdateValues - no update rights on table aborting");
			return false;
		}

		GnWidgetDataChanges targetWidget = findWidget(action, view, target);
		if (targetWidget == null) {
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "rawBulkUpdateValues - target not found:" + target);
			return false;
		}
		GnValue targetValue = targetWidget.getData();
		if (targetValue == null) {
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "rawBulkUpdateValues - value in target can not be null.");
			return false;
		}
		if (targetValue.getDataType() != DataType.ROWS) {
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "rawBulkUpdateValues - datatype of value contained in target must be rows.");
			return false;
		}
		DtRows rows = targetValue.getValue(DtRows.class);

		DtRows rows2 = null;
		// With a column list, each row is cut down to _id plus the listed columns it actually has.
		// For example, {_id,a,b,c} with "a,c" becomes {_id,a,c}. An empty row set leaves rows2
		// null, so the original empty set is kept.
		if (additionals != null) {
			for (DtRow dtRow : rows.getRows()) {
				AbstractMap tmp = dtRow;
				DtRow row = new DtRow();

				if (tmp.containsKey("_id")) {
					row.put("_id", (GnValue) tmp.get("_id"));
				}

				for (String column : additionals) {
					if (tmp.containsKey(column)) {
						row.put(column, (GnValue) tmp.get(column));
					}
				}
				if (rows2 == null)
					rows2 = new DtRows();
				rows2.addRow(row);
			}
			if (rows2 != null)
				rows = rows2;
		}

		boolean result;
		// Rows are updated one at a time and the loop stops at the first failure. Rows updated
		// before that point are not reverted here.
		for (DtRow row : rows.getRows()) {
			result = StorageManager.getInstance().updateRow(table, row);
			if (!result) {
				AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Update did not succeed for row: " + row.get("_id"));
				return false;
			}
		}
		return true;
	}

	public void startChronometer(Action2 action, View view) {
		String chronometerWidgetName = action.getValue();
		GnWidgetDataChanges chronometerWidget = findWidget(action, view, chronometerWidgetName);
		if (chronometerWidget != null && chronometerWidget instanceof GnChronometer)
			((GnChronometer) chronometerWidget).start();
	}

	/**
	 * Parameters are "target,eventName". Only widgets implementing GnWidgetEvents can have an
	 * event disabled.
	 */
	public void disableWidgetEvent(Action2 action, View view) {
		String params[] = action.getValue().split(",");
		GnWidgetDataChanges widget = findWidget(action, view, params[0]);
		if (!(widget instanceof GnWidgetEvents)) {
			AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "disableWidgetEvent - Target does not support event disabling.");
			return;
		}
		GnWidgetEvents widgetEvents = (GnWidgetEvents) widget;
		String eventName = params[1];
		widgetEvents.setEventDisabled(eventName);
	}

	/**
	 * Parameters are "target,key[,triggerId,triggerAction]". An unknown key or a missing target
	 * makes this a no-op.
	 */
	public void setAccountValue(Action2 action, View view) {
		String target = action.getValue().split(",")[0];
		AccountSettingKey key = AccountSettingKey.findByValue(action.getValue().split(",")[1]);

		String triggerId = null, triggerAction = null;
		// The trigger is used only when there are exactly four comma parts. It runs after the
		// target has been set.
		if (action.getValue().split(",").length == 4) {
			triggerId = action.getValue().split(",")[2];
			triggerAction = action.getValue().split(",")[3];
		}

		GnWidgetDataChanges targetWidget = findWidget(action, view, target);
		if (targetWidget != null && key != null) {
			LayoutActivity activity = (LayoutActivity) StorageManager.getInstance().getCurrentActivity();
			AgUserAndroid user = activity.getAgUser();


			// USERNAME is the only key served when the user has no account settings. Every other
			// key returns without touching the target.
			if (key != AccountSettingKey.USERNAME && user.getAccountSettings() == null)
				return;

			GnValue value = null;
			switch (key) {
				case DATEFORMAT:
					value = new DtText(user.getAccountSettings().getDateFormat());
					break;
				case DATETIMEFORMAT:
					value = new DtText(user.getAccountSettings().getDateTimeFormat());
					break;
				case TIMEFORMAT:
					value = new DtText(user.getAccountSettings().getTimeFormat());
					break;
				case USERNAME:
					value = new DtText(user.getUserName());
					break;
				case IS24HOURSTIME:
					// A format that ends in "A" after upper-casing counts as 12-hour. "hh:mm a"
					// gives false, and "HH:mm" gives true.
					if (user.getAccountSettings().getTimeFormat().toUpperCase().endsWith("A"))//12hours format
						value = new DtStatus(false);
					else
						value = new DtStatus(true);
					break;
				case IS24HOURSDATETIME:
					if (user.getAccountSettings().getDateTimeFormat().toUpperCase().endsWith("A"))//12hours format
						value = new DtStatus(false);
					else
						value = new DtStatus(true);
					break;
				case FIRSTDAYOFWEEK:
					value = new DtText(user.getAccountSettings().getFirstDayOfWeek().value());
					break;
			}

			targetWidget.setData(value);

			if(triggerId != null && triggerAction != null) {
				ActionList al = ActionParser.parseActions("[gn:act_trigger]|[" + triggerId + "," + triggerAction + "]", null, null, null);
				actionRunner.executeActions(al, view);
			}

		}
	}


	public boolean stopLocationService(Action2 action, View view) {
		String[] params = action.getValue().split(",");
		boolean stoped = false;

		GnWidgetDataChanges locationProviderWidget = findWidget(action, view, StringHelper.elementAt(params, 0));
		// Only the first matching widget kind is checked, in the order WIFI, BT, BLE, GSM. The
		// result is true only when that kind's service existed and stop was called.
		if (locationProviderWidget instanceof GnEditText)
			if (((GnEditText) locationProviderWidget).isWIFIWidget()) {
				if (((GnEditText) locationProviderWidget).wifiLocationService != null) {
					((GnEditText) locationProviderWidget).wifiLocationService.stop();
					stoped = true;
				}
			} else if (((GnEditText) locationProviderWidget).isBTWidget()) {
				if (((GnEditText) locationProviderWidget).btLocationService != null) {
					((GnEditText) locationProviderWidget).btLocationService.stop();
					stoped = true;
				}
			} else if (((GnEditText) locationProviderWidget).isBLEWidget()) {
				if (((GnEditText) locationProviderWidget).bleLocationService != null) {
					((GnEditText) locationProviderWidget).bleLocationService.stop();
					stoped = true;
				}
			} else if (((GnEditText) locationProviderWidget).isGSMWidget()) {
				if (((GnEditText) locationProviderWidget).gsmLocationService != null) {
					((GnEditText) locationProviderWidget).gsmLocationService.stop();
					stoped = true;
				}
			}


		return stoped;
	}

	/**
	 * Parameters are "flag;id1,id2,...". Boolean.parseBoolean treats anything but "true" (any
	 * case) as false. With true the views are removed from the current page's touchable set, and
	 * with false they are added. Ids with no view are skipped.
	 */
	public void updateViewSet(Action2 action, View view) {
		boolean flag = Boolean.parseBoolean(action.getValue().split(";")[0]);
		String targets = action.getValue().split(";")[1];
		ArrayList<String> targetIds = new ArrayList<String>(Arrays.asList(targets.split(",")));
		View targetView;
		int key;
		for (String targetId : targetIds) {
			targetView = ViewUtils2.findViewAny(view, targetId);
			if (targetView == null)
				continue;

			// The set is keyed by the id of the pager's current view and is created on first use.
			key = LayoutActivity.currentInstance.viewPager.getCurrentView().getId();
			if (!LayoutActivity.currentInstance.getTouchableViews().containsKey(key)) {
				LayoutActivity.currentInstance.getTouchableViews().put(key, new HashSet<View>());
			}
			HashSet<View> touchableViews = (HashSet<View>) LayoutActivity.currentInstance.getTouchableViews().get(key);

			if (flag) {
				touchableViews.remove(targetView);
			} else {
				touchableViews.add(targetView);
			}
		}

	}

	/**
	 * Parameters are "source,target". Without a comma, both are null. A null source value is still
	 * written to the target.
	 */
	public void copyValue(Action2 action, View view){

		String source = null, target = null;

		if (action.getValue().contains(",")) {
			source = action.getValue().split(",")[0];
			target = action.getValue().split(",")[1];
		}

		GnValue sourceValue = resolveObrolioValue(action, view, source);

		GnWidgetDataChanges targetWidget = findWidget(action, view, target);
		if(targetWidget == null)
			return;
		AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, source, (sourceValue != null ? sourceValue.toString() : null));
		targetWidget.setData(sourceValue);
		// This logs the value read back from the target after the write, which may differ from
		// what was set.
		AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, target, (targetWidget.getData() != null ? targetWidget.getData().toString() : null));

	}

    /**
     * Copies each source value into the target at the same position. Parameters are
     * "src1,src2;tgt1,tgt2".
     */
    public void setWidgetData(Action2 clickAction, View view) {

    	/* Parameters signature: "sources;targets" */
    	
    	String source_id = null;
    	String target_id = null;

    	// Without a ";" both parts stay null and the action does nothing.
    	if (clickAction.getValue().contains(";")) {

        String[] actionStringArray = clickAction.getValue().split(";");

    	    source_id = StringHelper.elementAt(actionStringArray, 0);
    		target_id = StringHelper.elementAt(actionStringArray, 1);
    	}

    	if (source_id != null && target_id != null) {

    	    String[] sourcesIds = source_id.split(",");
    	    String[] targetsIds = target_id.split(",");
    		
    		// Sources and targets are paired by position. When the counts differ, nothing is
    		// copied at all.
    		if (sourcesIds.length == targetsIds.length) {
    			
    			for (int i = 0; i < sourcesIds.length; i++) {
    			
    				GnValue source_gv = null;
                    GnWidgetDataChanges tg = null;
    				
    				source_gv = WidgetActions.resolveObrolioValue(clickAction, view, sourcesIds[i]);
    				
                    tg = WidgetActions.findWidget(clickAction, view, targetsIds[i]);

                    /** tracking: From event */
			        AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, LogGroup.SESSION_TREE, clickAction, sourcesIds[i], (source_gv != null) ? source_gv.toString() : null);

    				tg.setData(source_gv);

                    /** tracking: To event */
			        AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, LogGroup.SESSION_TREE, clickAction, targetsIds[i], (tg.getData() != null) ? tg.getData().toString() : null);
    			}

    		}
    	}
    }
    
    /**
     * Queries rows by the table key plus optional keys and writes column_id of the result into the
     * target. Returns true only when rows came back.
     */
    public boolean runKeyedQuery(Action2 clickAction, View view) {

    	/*
    	 * Parameters signature:
    	 *
    	 * "table,view,column_id,target,query_type,view_type;starting_key (optional, one key or csv)"
    	 */
    	
    	String block_signature = null;
    	String keys_signature = null;
    	
    	/** Resolve the block signature part of action parameters signature */
    	if (clickAction.getValue().contains(";")) {

    		String[] actionStringArray = clickAction.getValue().split(";");

    		block_signature = StringHelper.elementAt(actionStringArray, 0);
    		keys_signature = StringHelper.elementAt(actionStringArray, 1);
    	
    	} else {
    		block_signature = clickAction.getValue();
    	}
    	
    	String table = null;
    	String view_name = null;
    	String column_id = null;
    	String target_id = null;
    	String query_type = null;
    	String view_type = null;
    	int queryLimit = 0;
    	
    	
    	// A block without a comma cannot be split into fields, so the whole action returns false.
    	if (block_signature != null && block_signature.contains(",")) {

        String[] actionBlockStringArray = block_signature.split(",");

        	table = StringHelper.elementAt(actionBlockStringArray, 0);
        	view_name = StringHelper.elementAt(actionBlockStringArray, 1);
        	column_id = StringHelper.elementAt(actionBlockStringArray, 2);
        	target_id = StringHelper.elementAt(actionBlockStringArray, 3);
        	query_type = StringHelper.elementAt(actionBlockStringArray, 4);
            view_type = StringHelper.elementAt(actionBlockStringArray, 5);

        	GnWidgetDataChanges tg = null;
        	
        	if (target_id != null) {
        		tg = WidgetActions.findWidget(clickAction, view, target_id);
        	}
        	
        	if (table != null && view_name != null) {
        		
        		String starting_key = null;

                AppLogger.log(LogGroup.ACTION, logTag, "Query keys:");

        		ArrayList<Object> keys = new ArrayList<Object>();

                starting_key = StorageManager.getInstance().getTableKey(table);

                AppLogger.log(LogGroup.ACTION, logTag, "Table key: " + starting_key);

                // The table key always comes first, ahead of any keys resolved from the second
                // part of the parameters.
                keys.add(starting_key);

        		if (keys_signature != null) {

        		    ArrayList<String> resources = new ArrayList<String>(Arrays.asList(keys_signature.split(",")));

        			for (String resource: resources) {

        				GnValue starting_key_gv = WidgetActions.resolveObrolioValue(clickAction, view, resource);

                        AppLogger.log(LogGroup.ACTION, logTag, "Key: " + starting_key_gv);

                        // An empty text key is queried as the null marker
                        if (starting_key_gv != null && starting_key_gv.getDataType() == DataType.TEXT) {

                            if (starting_key_gv instanceof DtText) {

                                if (starting_key_gv.getValue(DtText.class).getText().equals("")) {

                                    starting_key_gv = new DtText("@null@");
                                }
                            }

                        }

        				keys.add(starting_key_gv);    				
        			}
        		}

                // queryLimit is never changed in this method, so 0 is always passed here and to
                // queryRows. The skip passed to queryRows is also always 0.
                QueryType queryTypeLocal = parseQueryType(query_type, queryLimit, keys);

                AppLogger.log(LogGroup.ACTION, logTag, "Query information: table: " + table + ","
                        + "view: " + view_name + ","
                        + "queryType: " + queryTypeLocal + ","
                        + "queryLimit: " + queryLimit + ","
                        + "querySkip: " + 0 + ","
                        + "viewType: " + view_type);
                DtRows rows_dt = StorageManager.getInstance().queryRows(view_name, table, keys, null, queryTypeLocal, queryLimit, 0, view_type, null);

                if (rows_dt != null && rows_dt.getRows() != null) {

                    AppLogger.log(LogGroup.ACTION, logTag, "Query result size: " + Integer.toString(rows_dt.getRows().size()));
                } else {
                    AppLogger.log(LogGroup.EXCEPTION, logTag, "Query result: NULL!");
                }

        		if (tg != null) {

                    if (rows_dt != null && rows_dt.getRows().size() > 0) {

        			    // The column id is set on the rows before conversion, so the target
        			    // receives that column. The target is written only when rows came back; an
        			    // empty result leaves its current value untouched.
        			    rows_dt.setColumn_Id(column_id);

                        ValueConverter.setValueToTarget(tg, rows_dt);
        		    }
        		}

	    		// The return value reflects only whether rows were found, whether or not a target
	    		// was given.
	    		if (rows_dt != null && rows_dt.getRows().size() > 0) {
	    			    			
	    			return true;

	    		} else {

                    AppLogger.log(LogGroup.ACTION, logTag, "Query no results");
                    AppLogger.log(LogGroup.ACTION, logTag, "End of rawQuery.");
		    		
		    		return false;
		    	}       		

        	} else {

                AppLogger.log(LogGroup.ACTION, logTag, "Table or view for query not provided. Aborting and returning false.");
        		
        		return false;
        	}        	

    	} else {

            AppLogger.log(LogGroup.ACTION, logTag, "Invalid signature of query data block signature is : table,view,column,target,queryType,viewType. Aborting and returning false.");
    		return false;
    	}
    	    	
    }
    
    /**
     * Runs a COUNT query with optional start and end keys and writes column i of the result into
     * target i. Returns true only when rows came back.
     */
    public boolean runCountQuery(Action2 clickAction, View view) {

    	/*
    	 * Parameters signature:
    	 *
    	 * "table,view,view_type,limit,skip;columns;targets;start_keys (optional, one key or csv);end_keys (optional, one key or csv);distinct_column"
    	 */
    	
    	String block_signature = null;
    	String keys_signature = null;
    	String columns_ids = null;
    	String targets_ids = null;
    	String table_start_key = null;
    	String table_end_key = null;
    	String distinctColumnName = null;
    	
    	/** Resolve the block signature part of action parameters signature */
    	if (clickAction.getValue().contains(";")) {

    		String[] actionStringArray = clickAction.getValue().split(";");

    		block_signature = StringHelper.elementAt(actionStringArray, 0);
    		columns_ids = StringHelper.elementAt(actionStringArray, 1);
    		targets_ids = StringHelper.elementAt(actionStringArray, 2);
    		keys_signature = StringHelper.elementAt(actionStringArray, 3);
    		table_end_key = StringHelper.elementAt(actionStringArray, 4);
    		distinctColumnName = StringHelper.elementAt(actionStringArray, 5);
    	
    	} else {
    		block_signature = clickAction.getValue();
    	}
    	
    	String table = null;
    	String view_name = null;
    	String view_type = null;
    	int queryLimit = 0;
    	int querySkip = 0;
    	
    	
    	if (block_signature != null && block_signature.contains(",")) {
 	       	
    		String[] actionBlockStringArray = block_signature.split(",");
    		
    		table = StringHelper.elementAt(actionBlockStringArray, 0);
    		view_name = StringHelper.elementAt(actionBlockStringArray, 1);
    		view_type = StringHelper.elementAt(actionBlockStringArray, 2);
        	
        	if (StringHelper.elementAt(actionBlockStringArray, 3) != null && NumberUtils2.isDecimal(StringHelper.elementAt(actionBlockStringArray, 3))) {
    	    	// The limit field is checked with isDecimal, then resolved through
    	    	// resolveObrolioValue and parsed. A comma decimal separator becomes a dot and the
    	    	// cast truncates, so "12,7" gives 12.7 and then 12. If the field is absent or
    	    	// fails isDecimal, the limit stays 0.
    	    	queryLimit = (int) Double.parseDouble(WidgetActions.resolveObrolioValue(clickAction, view, block_signature.split(",")[3]).toString().replace(",", "."));
    		}
        	    	
        	if (StringHelper.elementAt(actionBlockStringArray, 4) != null && NumberUtils2.isDecimal(StringHelper.elementAt(actionBlockStringArray, 4))) {
    	    	// The skip is parsed the same way as the limit. If the field is absent or
    	    	// non-numeric, the skip stays 0.
    	    	querySkip = (int) Double.parseDouble(WidgetActions.resolveObrolioValue(clickAction, view, block_signature.split(",")[4]).toString().replace(",", "."));
    		}
    	}

    	// Also reached when the block has no comma, because table and view then stay null.
    	if (table == null || view_name == null) {
    		
    		AppLogger.log(LogGroup.ACTION, logTag, "Table or view for query not provided.");
    		return false;
    	}

    	List<GnWidgetDataChanges> targets = null;
    	List<String> columns = null;
    	
    	if (columns_ids != null) {
    		
    		AppLogger.log(LogGroup.ACTION, logTag, "Columns from which data will be read: " + columns_ids);
    	    
    	    String[] stringArray = columns_ids.split(",");
	        columns = new ArrayList<String>(Arrays.asList(stringArray));	
    	}
    	
    	if (targets_ids != null) {
    		    		
    		AppLogger.log(LogGroup.ACTION, logTag, "Collecting targets into which data will be stored after query: " + targets_ids);
    		
    	    String[] stringArray = targets_ids.split(",");
	        List<String> items = new ArrayList<String>(Arrays.asList(stringArray));
    		    		    	    		    	    	
	        for (String id : items) {
	        	
        		// The list is created on the first listed id. It is therefore non-null whenever
        		// targets were listed, even if none was found, and an empty list then fails the
        		// column count check.
        		if (targets == null) {
    				targets = new ArrayList<GnWidgetDataChanges>();    			
    			}
    			
    			GnWidgetDataChanges target = WidgetActions.findWidget(clickAction, view, id);
    			if (target != null) {
    				targets.add(target);
    			} else {
    	    		AppLogger.log(LogGroup.ACTION, logTag, "Target not found:" + id);
    			}   				    			
	         }

    	}

		/** Check if number of data columns match to the number of target widgets */
		if (columns != null && targets != null && (columns.size() != targets.size())) {
		
			// Targets that were not found were dropped above, so a single missing widget fails
			// this count check. The action is then aborted with a warning dialog.
			AppLogger.log(LogGroup.ACTION, logTag, "invalid number of columns to targets");

			DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,
							null,
							ResourceManager.getInstance().getStringForApp("@string/$msgBoxInvalidActionColumnToTargetsNumber") + clickAction.getName());
	    		
	    		return false;
		}
    	
        ArrayList<Object> keys = null;

        // Start keys are built only when a key part is given; otherwise keys stays null for the
        // query. When present, the table key comes first.
        if (keys_signature != null) {

            AppLogger.log(LogGroup.ACTION, logTag, "Query start keys:");

            String[] stringArray = keys_signature.split(",");
            ArrayList<String> resources = new ArrayList<String>(Arrays.asList(stringArray));

            keys = new ArrayList<Object>();

            table_start_key = StorageManager.getInstance().getTableKey(table);

            keys.add(table_start_key);

            AppLogger.log(LogGroup.ACTION, logTag, "Table key: " + table_start_key);

            for (String resource : resources) {

                GnValue starting_key_gv = WidgetActions.resolveObrolioValue(clickAction, view, resource);

                AppLogger.log(LogGroup.ACTION, logTag, "Key: " + starting_key_gv);

                keys.add(starting_key_gv);
            }
        }

        ArrayList<Object> end_keys = null;

        if (table_end_key != null) {

            AppLogger.log(LogGroup.ACTION, logTag, "Query end keys:");

            String[] stringArray = table_end_key.split(",");
            ArrayList<String> resources = new ArrayList<String>(Arrays.asList(stringArray));

            end_keys = new ArrayList<Object>();

            // The raw end-key signature was already split into resources above, so this variable
            // can be reused for the table key. Moving this line above the split would split the
            // table key instead of the end keys.
            table_end_key = StorageManager.getInstance().getTableKey(table);

            AppLogger.log(LogGroup.ACTION, logTag, "Table key: " + table_end_key);

            end_keys.add(table_end_key);

            for (String resource : resources) {

                GnValue starting_key_gv = WidgetActions.resolveObrolioValue(clickAction, view, resource);

                AppLogger.log(LogGroup.ACTION, logTag, "Key: " + starting_key_gv);

                end_keys.add(starting_key_gv);
            }
        }

        // The query type here is always COUNT, whatever the block contains.
        QueryType queryTypeLocal = QueryType.COUNT;

        AppLogger.log(LogGroup.ACTION, logTag, "Query information: table: " + table + ","
                + "view: " + view_name + ","
                + "queryType: " + queryTypeLocal + ","
                + "queryLimit: " + queryLimit + ","
                + "querySkip: " + querySkip + ","
                + "viewType: " + view_type + ","
                + "distinctColumn: " + distinctColumnName);

        /** Resolve data type of starting keys if any */
        GnValue gv_rows = null;
        GnValue gv_as = null;

        if (keys != null && keys.size() > 0) {

            for (Object keyObject : keys) {

                // The table key at index 0 is a plain String and fails every instanceof check, so
                // only keys resolved from the parameters can choose the query route. The first
                // ROWS, ROWSCOLUMN or ASSIGNMENT key wins, and the scan stops there.
                if (keyObject instanceof GnValue && ((GnValue) keyObject).getDataType() == DataType.ROWS) {
                    gv_rows = (GnValue) keyObject;

                    break; // Only rows/columns or assignments query can be executed at the same time!
                } else if (keyObject instanceof GnValue && ((GnValue) keyObject).getDataType() == DataType.ROWSCOLUMN) {

                    gv_rows = (GnValue) keyObject;

                    break; // Only rows/columns or assignments query can be executed at the same time!
        		} else if (keyObject instanceof GnValue && ((GnValue) keyObject).getDataType() == DataType.ASSIGNMENT) {
        			
        			gv_as = (GnValue) keyObject;
        			
        			break; // Only rows/columns or assignments query can be executed at the same time!
	    		}
        	}    		
        }
        
        DtRows rows_dt = null;
        
        if (gv_rows != null) {

            rows_dt = queryByRowsOrColumn(gv_rows, keys, view_name, table, end_keys, queryTypeLocal, queryLimit, querySkip, null);

        } else if (gv_as != null) {

            rows_dt = queryAssignments(gv_as, keys, view_name, table, end_keys, queryTypeLocal, queryLimit, querySkip, null);

        } else {

            rows_dt = StorageManager.getInstance().queryRows(view_name, table, keys, end_keys, queryTypeLocal, queryLimit, querySkip, null, null);
    	}
		
		if (rows_dt != null && rows_dt.getRows() != null) {

            AppLogger.log(LogGroup.ACTION, logTag, "Query result size: " + Integer.toString(rows_dt.getRows().size()));
        } else {
            AppLogger.log(LogGroup.ACTION, logTag, "Query result size: NULL");
		}

		/** Write the results */
		if (targets != null) {
            for (int tci = 0; tci < targets.size(); tci++) {
        	
        	    if (targets.get(tci) != null && rows_dt != null) {

                    if (rows_dt != null && rows_dt.getRows().size() > 0 && columns != null && columns.size() == targets.size()) {
	    			    // Every target shares the same DtRows object, so its column id is
	    			    // reassigned before each write. Target i receives column i.
	    			    rows_dt.setColumn_Id(columns.get(tci));
	    			
                        ValueConverter.setValueToTarget(targets.get(tci), rows_dt);
	    		    }
        	    }	        	
		    }
		}

    	if (rows_dt != null && rows_dt.getRows().size() > 0) {
			
			return true;

    	} else {

            AppLogger.log(LogGroup.ACTION, logTag, "Query no results");
            AppLogger.log(LogGroup.ACTION, logTag, "End of rawQuery.");
    		
    		return false;
    	}

    }

    /**
     * The first comma-separated parameter names the target. Only a GnEditText can start a service.
     * The first matching kind, checked in the order WIFI, BT, BLE, GSM, is started and the method
     * returns true; any other target returns false.
     */
    public boolean startLocationService(Action2 clickAction, View view) {
 	   /**************** Start location services **********************/
         String[] actionStringArray = clickAction.getValue().split(",");
         String target_id = StringHelper.elementAt(actionStringArray, 0);

         GnWidgetDataChanges target_gw = WidgetActions.findWidget(clickAction, view, target_id);

         if (target_gw instanceof GnEditText) {

             GnEditText target_gt = (GnEditText) target_gw;
             
             if (target_gt.isWIFIWidget()) {
            	 target_gt.wifiLocationService.start();
            	 
            	 return true;
             } else if (target_gt.isBTWidget()) {        	 
            	 target_gt.btLocationService.start();
            	 
            	 return true;
             } else if (target_gt.isBLEWidget()) {        	 
            	 target_gt.bleLocationService.start();
            	 
            	 return true;
             } else if (target_gt.isGSMWidget()) {        	 
            	 target_gt.gsmLocationService.start();
            	 
            	 return true;
             }
         }

         return false;
    }

    /**
     * The whole parameters string is the widget id. Targets that are not a GnChronometer are
     * ignored.
     */
    public void stopChronometer(Action2 clickAction, View view) {

        /** Stop the timekeeper service */
        String timekeeperWidgetID = clickAction.getValue();

        GnWidgetDataChanges target = WidgetActions.findWidget(clickAction, view,
                timekeeperWidgetID);

        if (target != null) {
            if (target instanceof GnChronometer) {
                ((GnChronometer) target).stop();
            }
        }
    }

    /**
     * Enables the listed widgets.
     */
    public void enableWidgets(Action2 clickAction, View view) {

        String widgetIdBlockSignature = clickAction.getValue();

        String[] stringArray = widgetIdBlockSignature.split(",");

        List<String> idList = new ArrayList<String>(Arrays.asList(stringArray));

        for (String id: idList) {

            // Looks up any view by id rather than going through findWidget. Ids with no view, or
            // whose view is not a GnWidgetUIChanges, are skipped.
            View targetView = ViewUtils2.findViewAny(view, id);

            if (targetView != null && targetView instanceof GnWidgetUIChanges) {

                ((GnWidgetUIChanges) targetView).enableWidget();
            }
        }
    }

    /**
     * Parameters are "widgetId,eventName". Only a GnWidgetEvents target gets the event enabled;
     * any other target is logged and left unchanged.
     */
    public void enableWidgetEvent(Action2 clickAction, View view) {

        String[] stringArray = clickAction.getValue().split(",");

        GnWidgetDataChanges target = WidgetActions.findWidget(clickAction, view, stringArray[0]);

        if (!(target instanceof GnWidgetEvents)) {

            AppLogger.log(LogGroup.ACTION, logTag, "enableWidgetEvent - Target does not support event enabling.");

            return;
        }

        String eventName = stringArray[1];

        ((GnWidgetEvents) target).setEventEnabled(eventName);
    }

	/**
	 * Parameters are
	 * "table,view,limit,skip,queryType;columns;targets;startKeys;endKeys;orderParams". Without a
	 * semicolon, the whole string is the table part. Returns true only when the query yields at
	 * least one row.
	 */
	public boolean rawQuery( Action2 action, View actionSource, SignalRowFilter.SignalType signalType ) {
		String table = null, columns = null, targets = null, keysStart = null, keysEnd = null, orderParams = null;
		String view = null, limitTrg = null, skipTrg = null, queryType = null;
		// The value -1 means no limit or skip was given.
		int limit = -1, skip = -1;

		if ( action.getValue().contains( ";" ) ) {
			String[] split = action.getValue().split( ";" );

			table = StringHelper.elementAt( split, 0 );
			columns = StringHelper.elementAt( split, 1 );
			targets = StringHelper.elementAt( split, 2 );
			keysStart = StringHelper.elementAt( split, 3 );
			keysEnd = StringHelper.elementAt( split, 4 );
			orderParams = StringHelper.elementAt( split, 5 );
		} else {
			table = action.getValue();
		}

		if ( table != null && table.contains( "," ) ) {
			String[] split = table.split( "," );
			table = StringHelper.elementAt( split, 0 );
			view = StringHelper.elementAt( split, 1 );
			limitTrg = StringHelper.elementAt( split, 2 ) != null ? StringHelper.elementAt( split, 2 ) : null;
			skipTrg = StringHelper.elementAt( split, 3 ) != null ? StringHelper.elementAt( split, 3 ) : null;
			queryType = StringHelper.elementAt( split, 4 );
		}

		// A view is required, so the table part must contain at least one comma.
		if ( table == null || view == null ) {
			AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Table or view for query not provided." );
			return false;
		}

		GnWidgetDataChanges limitWidget, skipWidget, targetWidget = null;
		if ( limitTrg != null ) {
			limitWidget = findWidget( action, actionSource, limitTrg );
			if ( limitWidget != null ) {
				GnValue limitValue = limitWidget.getData();

				if ( limitValue.getDataType() == DataType.NUMBER
					 && NumberUtils2.isDecimal( String.valueOf( limitValue.getValue( DtNumber.class ).getNumber() ) ) ) {
					// Whole-number conversion truncates any fraction, in the same way as the text
					// branch.
					limit = limitValue.getValue( DtNumber.class ).getNumber().intValue();
				} else if ( limitValue.getDataType() == DataType.TEXT && NumberUtils2.isDecimal( limitValue.getValue( DtText.class ).getText() ) ) {
					// Text values are parsed as decimals and truncated toward zero, so "10.7"
					// gives 10.
					limit = (int) Double.parseDouble( limitValue.getValue( DtText.class ).getText() );
				} else {
					AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Limit value not set it is not a valid number: " + limitValue.toString() );
				}
			} else {
				// A name that matches no widget is read as a literal number. For example, "50"
				// gives a limit of 50, and a non-number keeps -1.
				if ( !limitTrg.equals( "" ) ) {
					AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Limit is a hardcoded value, setting as such." );
					if ( NumberUtils2.isDecimal( limitTrg ) ) {
						limit = (int) Double.parseDouble( limitTrg );
					} else {
						AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Limit is a hardcoded value but invalid leaving -1 default value." );
					}
				}
			}
		}
		if ( skipTrg != null ) {
			skipWidget = findWidget( action, actionSource, skipTrg );
			if ( skipWidget != null ) {
				GnValue skipValue = skipWidget.getData();

				if ( skipValue.getDataType() == DataType.NUMBER
					 && NumberUtils2.isDecimal( String.valueOf( skipValue.getValue( DtNumber.class ).getNumber() ) ) ) {
					skip = skipValue.getValue( DtNumber.class ).getNumber().intValue();
				} else if ( skipValue.getDataType() == DataType.TEXT && NumberUtils2.isDecimal( skipValue.getValue( DtText.class ).getText() ) ) {
					skip = (int) Double.parseDouble( skipValue.getValue( DtText.class ).getText() );
				} else {
					AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Skip value not set it is not a valid number: " + skipValue.toString() );
				}
			} else {
				if ( !skipTrg.equals( "" ) ) {
					AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Skip is a hardcoded value, setting as such." );
					if ( NumberUtils2.isDecimal( skipTrg ) ) {
						skip = (int) Double.parseDouble( skipTrg );
					} else {
						AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Skip is a hardcoded value but invalid leaving -1 default value." );
					}
				}
			}
		}
		ArrayList<String> columnList = null, targetList = null;
		List<GnWidgetDataChanges> targetWidgetList = null;

		if ( columns != null ) {
			// Column names keep their order, and the i-th column feeds the i-th target.
			columnList = new ArrayList<>( Arrays.asList( columns.split( "," ) ) );
			AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Columns from which data will be read: " + columns );
		}

		if ( targets != null ) {
			targetList = new ArrayList<>( Arrays.asList( targets.split( "," ) ) );
			AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Targets into which data will be stored after query: " + targets );
		}

		if ( targetList != null ) {
			for ( String t : targetList ) {
				if ( targetWidgetList == null ) {
					targetWidgetList = new ArrayList<>();
				}
				targetWidget = findWidget( action, actionSource, t );
				if ( targetWidget != null ) {
					targetWidgetList.add( targetWidget );
				} else {
					AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Target not found:" + t );
				}
			}

			// Mismatched counts abort before the query runs, so no target is half filled. The
			// check compares target names, not found widgets.
			if ( columnList != null && targetWidgetList != null && targetList.size() != columnList.size() ) {
				AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "invalid number of columns to targets" );
				DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING,
					null,
					ResourceManager.getInstance().getStringForApp( "@string/$msgBoxInvalidActionColumnToTargetsNumber" )
						+ action.getName() );
				return false;
			}
		}

		// The table id is always the first query key, even with no start keys. The end keys below
		// repeat it, so both range bounds share the same leading key.
		ArrayList<Object> queryKeys = new ArrayList<>();
		String tableId = StorageManager.getInstance().getTableId( table );
		queryKeys.add( tableId );

		// Each start key is resolved from a widget or value, then appended after the table id in
		// the given order.
		if ( keysStart != null && keysStart.length() > 0 ) {
			AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Query start keys:" );
			ArrayList<String> keyList = new ArrayList<>( Arrays.asList( keysStart.split( "," ) ) );

			AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Table key: " + tableId );//adding tableID key first

			for ( String key : keyList ) {
				GnValue keyValue = WidgetActions.resolveObrolioValue( action, actionSource, key );
				queryKeys.add( keyValue );
				AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Key: " + keyValue );
			}
		}

		ArrayList<Object> queryKeysEnd = null;
		if ( keysEnd != null && keysEnd.length() > 0 ) {
			AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Query end keys: " );
			queryKeysEnd = new ArrayList<>();

			AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Table key: " + tableId );//adding tableID key first
			queryKeysEnd.add( tableId );

			ArrayList<String> keyList = new ArrayList<>( Arrays.asList( keysEnd.split( "," ) ) );
			for ( String key : keyList ) {
				GnValue keyValue = WidgetActions.resolveObrolioValue( action, actionSource, key );
				queryKeysEnd.add( keyValue );
				AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Key: " + keyValue );
			}
		}

		QueryType query = parseQueryType( queryType, limit, queryKeys );

		AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Query information: table:" + table + ",view:" + view + ",queryType:"
															   + query + ",queryLimit:" + limit + ",querySkip:" + skip );

		DtRows dtRows = null;

		//Look for rows, rows column or assignment value
		GnValue gnValue = null;
		GnValue assignmentValue = null;
		// The table id is a String, so only resolved GnValue keys are checked. The scan stops at
		// the first ROWS/ROWSCOLUMN or ASSIGNMENT key, so whichever comes first in the key list
		// picks the query path.
		for ( Object key : queryKeys ) {
			if ( key instanceof GnValue && ( ( (GnValue) key ).getDataType() == DataType.ROWS
											 || ( (GnValue) key ).getDataType() == DataType.ROWSCOLUMN ) ) {
				gnValue = (GnValue) key;
				break;
			}
			if ( key instanceof GnValue && ( ( (GnValue) key ).getDataType() == DataType.ASSIGNMENT ) ) {
				assignmentValue = (GnValue) key;
				break;
			}
		}

		if ( gnValue != null ) {
			dtRows = queryByRowsOrColumn( gnValue, queryKeys, view, table, queryKeysEnd, query, limit, skip, orderParams );
		} else if ( assignmentValue != null ) {
			dtRows = queryAssignments( assignmentValue, queryKeys, view, table, queryKeysEnd, query, limit, skip, orderParams );
		} else {
			dtRows = StorageManager.getInstance().queryRows( view, table, queryKeys, queryKeysEnd, query, limit, skip, null, orderParams );
		}

		// Signal filters run only on a non-empty result and replace it with the filtered rows.
		if ( signalType != null && dtRows != null && dtRows.getRows().size() > 0 ) {
			switch ( signalType ) {
				case WIFI:
					dtRows = SignalRowFilter.filterWifiRows( actionSource, dtRows );
					break;
				case BT:
					dtRows = SignalRowFilter.filterBtRows( actionSource, dtRows );
					break;
				case GSM:
					dtRows = SignalRowFilter.filterGsmRows( actionSource, dtRows );
					break;
				case BLE:
					dtRows = SignalRowFilter.filterBleRows( actionSource, dtRows );
					break;
				default:
					break;
			}
		}
		// A null result is logged separately from an empty one.
		if ( dtRows != null && dtRows.getRows() != null ) {
			AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Query result size: " + dtRows.getRows().size() );
		} else {
			AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Query result size: NULL" );
		}

		//storing query results into targets
		if ( targetWidgetList != null ) {
			// Each target gets the same DtRows object, and setColumn_Id must be called right
			// before setValueToTarget so that target reads its own column. Nothing is written when
			// a target was not found, because the found widgets then no longer match the column
			// count.
			for ( int i = 0; i < targetWidgetList.size(); i++ ) {
				if ( targetWidgetList.get( i ) != null && dtRows != null && dtRows.getRows().size() > 0
					 && columnList != null && columnList.size() == targetWidgetList.size() ) {
					dtRows.setColumn_Id( columnList.get( i ) );
					ValueConverter.setValueToTarget( targetWidgetList.get( i ), dtRows );
				} else if ( gnValue != null ) {
					dtRows.setColumn_Id( columnList.get( i ) );
					ValueConverter.setValueToTarget( targetWidgetList.get( i ), dtRows );
				}
			}
		}
		if ( dtRows != null && dtRows.getRows().size() > 0 ) {
			return true;
		} else {
			AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Query no results" );
			AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "End of rawQuery." );
			return false;
		}
	}

	/**
	 * Parameters hold only the name of the media list widget.
	 */
	public void stopMediaReproduction( Action2 action, View actionSource2 ) {
		String targetName = action.getValue();
		GnWidgetDataChanges target = findWidget( action, actionSource2, targetName );
		if ( target instanceof GnListOfMedia ) {
			GnListOfMedia listOfMedia = (GnListOfMedia) target;
			// The list icons are reset before the shared application media player is stopped, so
			// the list no longer shows playing items.
			listOfMedia.resetAllIconsToStop();

			ObrolioLauncherApplication.getMediaPlayer().stop();
		} else {
			AppLogger.log( AppLogger.LogGroup.EXCEPTION, logTag, "Action gn:act_stopMediaReproduction can only be used on GnListOfMedia widget." );
		}

	}

	/**
	 * Parameters are "widget,actionName". Without a comma nothing happens, and parts after the
	 * second comma are ignored.
	 */
	public void triggerAction( Action2 action, View actionSource ) {

		if ( action.getValue().contains( "," ) ) {
			// splitting widget for trigger and trigger action name
			String strWidget = action.getValue().split( "," )[0];

			String strTriggerActionName = action.getValue().split( "," )[1];
			if ( strTriggerActionName != null ) {
				strTriggerActionName = strTriggerActionName.trim();
			}

			View objControlSource = ViewUtils2.findViewAny( actionSource, strWidget );

			if ( objControlSource != null ) {

				// The view's tag maps action names to their parameters. An unknown name only shows
				// a warning and runs nothing.
				if ( strTriggerActionName != null && objControlSource.getTag() != null && !StringHelper.hasMapKey( strTriggerActionName, objControlSource.getTag() ) ) {
					String message = String.format(
						ResourceManager.getInstance().getStringForApp( "@string/$msgBoxInvalidTriggerActionAttribute" ),
						strTriggerActionName,
						objControlSource.getTag().toString() );
					DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING, null, message );
				} else {
					Action2 targetAction = new Action2( strTriggerActionName, StringHelper.getMapValueTrimmed( strTriggerActionName, objControlSource.getTag() ) );
					// The parent link ties the triggered action to the action that started it.
					targetAction.setParent( action );
					// The triggered action runs against the found view, not the original action
					// source.
					actionRunner.resolveAction( targetAction, objControlSource );
				}

			}
		}
	}

	/**
	 * Parameters are "widget,path", and the path is resolved under the assets folder.
	 */
	public void setNfcFile( Action2 action, View actionSource2 ) {
		String params = action.getValue();

		String widgetName = StringHelper.elementAt( params.split( "," ), 0 );
		String filePathFrom = StringHelper.elementAt( params.split( "," ), 1 );

		GnWidgetDataChanges tmp = findWidget( action, actionSource2, widgetName );

		// Nothing happens unless the widget is a GnEditText with an NFC service.
		if ( tmp != null ) {
			if ( tmp instanceof GnEditText ) {
				GnEditText editText = (GnEditText) tmp;

				if ( editText.getNfcService() != null ) {
					String filePath = AppDirectories.INSTANCE.getAssetsFolder().getFile( filePathFrom ).getAbsolutePath();
					editText.getNfcService().setSoundFile( filePath );
				}
			}
		}
	}

	public boolean rawUpdate( Action2 action, View actionSource2 ) {
		// Parameters are "table,rowIdSource;columns;targets" with exactly two semicolons. The
		// table part must split into exactly two comma pieces.
		if ( action.getValue().contains( ";" ) && StringUtils.countMatches( action.getValue(), ";" ) == 2 ) {
			String sTable, sColumns, sTargets;

			sTable = action.getValue().split( ";" )[0];
			sColumns = action.getValue().split( ";" )[1];
			sTargets = action.getValue().split( ";" )[2];

			if ( sTable != null && sTable.split( "," ).length == 2 ) {
				String tableName, rowIdTrg;
				tableName = sTable.split( "," )[0];
				rowIdTrg = sTable.split( "," )[1];

				if ( tableName == null ) {
					AppLogger.log( AppLogger.LogGroup.EXCEPTION, logTag, "no table found" );
					return false;
				}

				if ( StorageManager.getInstance().getTable( tableName ) == null ) {
					AppLogger.log( AppLogger.LogGroup.EXCEPTION, logTag, "Update table does not exist.1" );

					DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING,
						null,
						String.format( ResourceManager.getInstance().getStringForApp( "@string/$msgBoxShandlerErrorNoTable" ) ) + tableName );
					return false;
				}

				// Rights are checked before any source value is resolved, so a refused update
				// reads no widget data.
				if ( !checkUpdateRights( tableName, actionSource2 ) ) {
					AppLogger.log( AppLogger.LogGroup.EXCEPTION, logTag, "No update rights on table aborting!" );
					return false;
				}

				GnValue rowIdSrc;
				if ( rowIdTrg == null ) {
					AppLogger.log( AppLogger.LogGroup.EXCEPTION, logTag, "Row id target is not defined, skipping update." );
					DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING, null, "Error on update" );
					return false;
				}

				rowIdSrc = resolveObrolioValue( action, actionSource2, rowIdTrg );//getting a value of rowId

				if ( rowIdSrc == null ) {
					AppLogger.log( AppLogger.LogGroup.EXCEPTION, logTag, "Row id for update from target is null, skipping update." );
					DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING, null, "Error on update" );
					return false;
				}

				AppLogger.log( AppLogger.LogGroup.INFO, logTag, "Row id for update:" + rowIdSrc );

				if ( StorageManager.getInstance().getTable( tableName ) == null ) {
					AppLogger.log( AppLogger.LogGroup.EXCEPTION, logTag, "Table id of row for update is not found, skipping update." );
					DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING, null, "Error on update" );
					return false;
				}
				AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Table id for update:" + rowIdSrc );

				ArrayList<String> columnList = null, targetList = null;

				if ( sColumns != null ) {
					AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Columns to which data will be updated: " + sColumns );
					columnList = new ArrayList<>( Arrays.asList( sColumns.split( "," ) ) );
				}

				AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Targets which contain data for update: " + sTargets );

				// collect target objects
				AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Collecting targets data for update:" );

				// "_id" goes in first so updateRow can identify the row. The remaining columns are
				// added after it.
				DtRow values = new DtRow();
				values.put( "_id", rowIdSrc );
				AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "0. column: _id, target prepared value: " + rowIdSrc );

				if ( sTargets != null ) {
					targetList = new ArrayList<>( Arrays.asList( sTargets.split( "," ) ) );

					// Column and target lists pair up by position, so their counts must match.
					if ( columnList.size() != targetList.size() ) {
						AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "invalid number of columns to targets" );
						DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING,
							null,
							ResourceManager.getInstance().getStringForApp( "@string/$msgBoxInvalidActionColumnToTargetsNumber" )
								+ action.getName() );
						return false;
					}
					for ( int i = 0; i < targetList.size(); i++ ) {
						AppLogger.log( AppLogger.LogGroup.ACTION, logTag, ( i + 1 ) + ". source: " + targetList.get( i ) );
						GnValue srcValue = resolveObrolioValue( action, actionSource2, targetList.get( i ) );
						if ( srcValue != null ) {
							srcValue.setColumn_Id( columnList.get( i ) );
							AppLogger.log( AppLogger.LogGroup.ACTION,
								logTag,
								( i + 1 ) + ". column:" + columnList.get( i ) + ", source prepared value: " + srcValue.toString() );
						} else {
							AppLogger.log( AppLogger.LogGroup.ACTION,
								logTag,
								( i + 1 ) + ". column:" + columnList.get( i ) + ", source prepared value: null" );
						}
						// A source that resolves to null is still put, so that column is included
						// in the update as null.
						values.put( columnList.get( i ), srcValue );
					}

				}

				boolean result = false;
				// Any exception from the storage update is logged and reported as false rather
				// than passed to the caller.
				try {
					result = StorageManager.getInstance().updateRow( tableName, values );
					AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "End of rawUpdate." );
				} catch ( Exception e ) {
					AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Error on rawUpdate." );
					e.printStackTrace();
				}
				return result;

			} else {
				AppLogger.log( AppLogger.LogGroup.EXCEPTION, logTag, "Invalid table,rowId signature, skipping update." );
				DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING,
					null,
					ResourceManager.getInstance().getStringForApp( "@string/$msgBoxActionsRepositoryErrorOnUpdate" ) );
				return false;
			}

		} else {
			AppLogger.log( AppLogger.LogGroup.EXCEPTION,
				logTag,
				"Invalid action signature, skipping update. Action needs to have two semicolumns." );
			DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING,
				null,
				ResourceManager.getInstance().getStringForApp( "@string/$msgBoxActionsRepositoryErrorOnUpdate" ) );
			return false;
		}

	}

	/**
	 * Every path clears the transaction-active flag, so later actions no longer run inside a
	 * transaction.
	 */
	public boolean endTransaction( Action2 action, View actionSource2 ) {

		// Ending a transaction that was never started counts as a failure.
		if ( !StorageManager.getInstance().isTransactionStarted() ) {
			StorageManager.getInstance().setTransactionActive( false );
			AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Transaction service was not started, aborting." );
			return false;
		}
		boolean result = false;
		// A started service with no active transaction counts as success, because there is nothing
		// to commit.
		if ( StorageManager.getInstance().getActiveTransaction() == null ) {
			StorageManager.getInstance().setTransactionActive( false );
			AppLogger.log( AppLogger.LogGroup.ACTION, logTag, "Transaction service has no transactions, aborting." );
			result = true;
		} else {
			// The flag is cleared after the commit, so the outcome of the commit does not keep the
			// transaction marked active.
			result = StorageManager.getInstance().getActiveTransaction().commitTransactions();
			StorageManager.getInstance().setTransactionActive( false );
		}

		return result;
	}

    /**
     * Goes back either a number of screens or to a named layout that is currently open. The value
     * is "target,skip,cleanWidgets", and only the first part is required.
     */
    public void goLayoutBack(Action2 action2, View view) {
        boolean isSet = action2.hasNested(action2, "gn:act_setBack");
        String[] layoutBackParams = action2.getValue().split(",");
        String resValueIndex = StringHelper.elementAt(layoutBackParams, 0);
        String skip = StringHelper.elementAt(layoutBackParams, 1);
        String cleanWidgets = StringHelper.elementAt(layoutBackParams, 2);

        AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Executing goLayoutBack with params: " + "attValue: " + resValueIndex + ", skipAtt: " + skip + ", cleanWidgets: " + cleanWidgets);
        // The flags match only the exact trimmed words "cleanWidgets" (third part) and "skip"
        // (second part). A missing part counts as false.
        boolean clean = cleanWidgets != null && cleanWidgets.trim().equals("cleanWidgets");
        boolean skipFor = skip != null && skip.trim().equals("skip");

        // When the action also carries gn:act_setBack, its key is marked pending and blockBack is
        // set. Unless "skip" is given, a circular-reference warning with restart is shown and
        // nothing else happens.
        if (isSet) {

            actionRunner.addPendingKey(action2.getActionList());

            actionRunner.blockBack = true;
            if (!skipFor) {
                DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxCircularReferenceGoLayoutBack") + view.getTag().toString());
                return;
            }

        }

        int j;
        try {
            // A value that does not parse as an integer, including a missing one, is treated as a
            // layout name. For example, "2" goes back two screens, while a name looks the layout
            // up.
            j = Integer.valueOf(resValueIndex);
        } catch (Exception e) {
            // the value is not a step count, so it names the layout to go back to

            try {
                // The name must be in the layout table and also among the currently open layout
                // items. Otherwise a warning is shown and no screen is left.
                if (!(getLayoutTable().containsKey(StringHelper.removeIdPrefix(resValueIndex)))) {
                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxLayoutIdNotExists"));
                    return;
                }

                final int layoutId = (Integer) getLayoutTable().get(StringHelper.removeIdPrefix(resValueIndex));

                if (!(getLayoutItems().contains(layoutId))) {
                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxLayoutIdNotRoot"));
                    return;
                }

                Stack stack = getLayoutStack();

                // Entries on the layout stack are used as indexes into the layout items. Each pass
                // first drops entries that point past the current item count, then checks whether
                // the top entry names the target layout. If it does not, the method goes back one
                // screen and tries again until the stack is empty.
                while (getLayoutStack() != null && !stack.isEmpty()) {

                    if (getLayoutItems() != null) {
                        while (getLayoutItems().size() < (Integer) stack.peek()) {
                            stack.pop();
                        }
                    }

                    if (!stack.isEmpty()) {
                        if (getLayoutItems() != null && getLayoutItems().size() > (Integer) stack.peek()) {
                            if (((Integer) getLayoutItems().get((Integer) stack.peek())) == layoutId) {
                                // When the target is found the method always returns, but it goes
                                // back one more screen only while the stack holds fewer entries
                                // than there are layout items.
                                if (stack.size() < getLayoutItems().size()) {
                                    if (!skipFor) {
                                        actionRunner.restoreBack(((LayoutActivity) StorageManager.getInstance().getActivity()), ActionRunner.BackScope.ALL);
                                        actionRunner.restoreBack(((LayoutActivity) StorageManager.getInstance().getActivity()), ActionRunner.BackScope.LOGIC);
                                        actionRunner.removeWidgets((LayoutActivity) StorageManager.getInstance().getActivity());
                                    }
                                    if (actionRunner.blockBack) {
                                        actionRunner.blockBack = false;
                                    }
                                    hideKeyboard();
                                    ((LayoutActivity) StorageManager.getInstance().getActivity()).goScreenBack();
                                    actionRunner.reloadScreenOptions(((LayoutActivity) StorageManager.getInstance().getActivity()), clean, action2);
                                }
                                return;
                            }
                        }
                    }

                    if (!skipFor) {
                        actionRunner.restoreBack(((LayoutActivity) StorageManager.getInstance().getActivity()), ActionRunner.BackScope.ALL);
                        actionRunner.restoreBack(((LayoutActivity) StorageManager.getInstance().getActivity()), ActionRunner.BackScope.LOGIC);
                        actionRunner.removeWidgets(((LayoutActivity) StorageManager.getInstance().getActivity()));
                    }

                    hideKeyboard();
                    ((LayoutActivity) StorageManager.getInstance().getActivity()).goScreenBack();
                    actionRunner.reloadScreenOptions(((LayoutActivity) StorageManager.getInstance().getActivity()), clean, action2);

                    // The stack is fetched again after each step instead of reusing the earlier
                    // reference.
                    stack = getLayoutStack();
                }

                // This is reached only when the stack runs out without finding the target layout.
                // The message ends with the name as given in the action.
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxLayoutGoingBackNoId") + resValueIndex);

            } catch (Exception exception) {
                // Any exception while going back by name is only printed, so the user sees no
                // message and the method simply returns.
                exception.printStackTrace();
            }
            return;
        }

        hideKeyboard();
        // A count of zero or less goes back no screens and only hides the keyboard. Without skip,
        // the ALL back actions run before the LOGIC ones, and both run before the layout is
        // removed. This is the same order as in the by-name path.
        for (int i = 0; i < j; i++) {
            if (!skipFor) {
                actionRunner.restoreBack(((LayoutActivity) StorageManager.getInstance().getActivity()), ActionRunner.BackScope.ALL);
                actionRunner.restoreBack(((LayoutActivity) StorageManager.getInstance().getActivity()), ActionRunner.BackScope.LOGIC);
                // Back actions can stop the walk. If they set blockBack, the flag is cleared and
                // the remaining steps are skipped, so a count of 3 may stop after one screen.
                if (actionRunner.blockBack) {
                    actionRunner.blockBack = false;
                    return;
                }
            }

            actionRunner.removeWidgets(((LayoutActivity) StorageManager.getInstance().getActivity()));
            // blockBack is cleared after the layout is removed, whether or not the back actions
            // ran, so it does not carry into the next step of this loop.
            if (actionRunner.blockBack) {
                actionRunner.blockBack = false;
            }

            ((LayoutActivity) StorageManager.getInstance().getActivity()).goScreenBack();
            actionRunner.markEditTextsVisible(actionRunner.getCurrentView(((LayoutActivity) StorageManager.getInstance().getActivity())));
            actionRunner.reloadScreenOptions(((LayoutActivity) StorageManager.getInstance().getActivity()), clean, action2);
        }
    }

    /**
     * Writes one row built from widget values. The value is "tableId;columns;targets", with
     * columns and targets comma-separated and paired by position. For example, "T;a,b;x,y" writes
     * x into column a and y into column b. Returns false when nothing is written.
     */
    public boolean saveTargetsToTable(Action2 a, View v) {
        String writeTableId = null;
        String columnList = null;
        String targetList = null;
        // Without a ';' the action is rejected. With one, all three parts must be present.
        if (a.getValue().contains(";")) {
            writeTableId = a.getValue().split(";")[0];
            columnList = a.getValue().split(";")[1];
            targetList = a.getValue().split(";")[2];
        }

        if (writeTableId == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag,
                    "no table found");
            return false;
        }

        Table writeTable = StorageManager.getInstance().getTable(writeTableId);

        if (writeTable == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag,
                    "Write table does not exist.1");
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
                    String.format(ResourceManager.getInstance().getStringForApp("@string/$msgBoxShandlerErrorNoTable")) + writeTableId);
            return false;
        }

        if (!checkWriteRights(writeTableId, v)) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "no write rights on table aborting");
            return false;
        }


        ArrayList<String> columns = null;
        if (columnList != null) {
            columns = new ArrayList<>(Arrays.asList(columnList.split(",")));
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Columns to which data will be saved: " + columnList);
        }

        ArrayList<GnValue> _targets = null;
        if (targetList != null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Collecting targets which contain data for save: " + targetList);
            ArrayList<String> _tempTargets = new ArrayList<String>(Arrays.asList(targetList.split(",")));
            for (String target : _tempTargets) {
                if (_targets == null) {
                    _targets = new ArrayList<>();
                }
                _targets.add(resolveObrolioValue(a, v, target));
            }
        }

        // Pairing is by position, so the two lists must have the same length.
        if (columns != null && _targets != null && columns.size() != _targets.size()) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "invalid number of columns to targets");
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxInvalidActionColumnToTargetsNumber") + a.getName());
            return false;
        }

        AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Collecting targets data for save:");
        if (_targets != null && _targets.size() != 0) {
            DtRow dtRow = new DtRow();
            for (int i = 0; i < _targets.size(); i++) {
                GnValue val = _targets.get(i);
                // A null target is skipped but keeps its place, so later targets still land in
                // their own columns.
                if (val == null)
                    continue;

                switch (val.getDataType()) {
                    case POINTER:
                        DtPointer pointer = val.getValue(DtPointer.class);
                        // A pointer without an id or value is left out of the row rather than
                        // written empty.
                        if (pointer == null || pointer.getId() == null || pointer.getValue() == null) {
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                val.setColumn_Id(columns.get(i));
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "column: " + columns.get(i) + ", target prepared value: " + val.toString());
                dtRow.put(columns.get(i), val);

            }
            // The result of rawWrite is returned unchanged.
            boolean b = StorageManager.getInstance().rawWrite(writeTableId, dtRow);

            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "End of rawWrite.");

            return b;

        } else {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "No data for save found in targets");
        }
        return false;
    }

    public boolean storeFileTimestamp(Action2 action2, View view) {
        // Only the first comma-separated part is used. Paths containing the drawable prefix are
        // read through the resource cache, and all others as storage folders.
        String path = action2.getValue().split(",")[0];
        String timestamp = null;
        String length = null;
        if (path.contains(ResourcePaths.DRAWABLE_PREFIX)) {
            timestamp = String.valueOf(ResourceManager.getInstance().getResourceFile(path).lastModified());
            length = String.valueOf(ResourceManager.getInstance().getResourceFile(path).length());
        } else {

            timestamp = String.valueOf(new StorageFolder(path).lastModified());
            length = String.valueOf(new StorageFolder(path).length());
        }
        if (timestamp == null || length == null) {
            return false;
        }
        // Only the file name is used in the key, so files with the same name in different folders
        // share one entry per app. Each key is the app id followed by the name and then
        // "timestamp" or "size".
        PreferenceUtils.putString("FilePreferences", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + FilenameUtils.getName(path) + "timestamp", timestamp);
        PreferenceUtils.putString("FilePreferences", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + FilenameUtils.getName(path) + "size", length);
        return true;
    }

    public void runInBackground(Action2 action2, View view) {
        // The task is added to pendingItems after it has been started on the shared executor.
        ActionSetTask actionSetTask = new ActionSetTask(actionRunner, 1000, "", view);
        actionSetTask.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), new Action2[]{action2});
        actionRunner.pendingItems.add(actionSetTask);
    }

    public void goLayoutHome(Action2 action2, View view) {
        // Steps back until the pager shows its first page. Unlike goLayoutBack, no back actions
        // run and no layouts are removed.
        while (getViewPager().getCurrentItem() > 0) {
            ((LayoutActivity) StorageManager.getInstance().getActivity()).goScreenBack();
        }
        getController().reloadScreen(((LayoutActivity) StorageManager.getInstance().getActivity()), action2);
    }

    public void refreshListView(Action2 action2, View view) {
        Integer ancestorId = ViewUtils2.findAncestorIdIn(getLayoutItems(), view);
        View baseView = ViewCache.getView(ancestorId);
        View viewById = baseView.findViewById(ViewUtils2.getIdByName(action2.getValue(), getLayoutTable()));
        // The id is searched only under the layout that contains the view. If nothing is found
        // nothing happens, and a view that is not a list gets a warning.
        if (viewById != null) {
            if (viewById instanceof GnListView) {
                ((GnListView) viewById).refreshListView();
            } else {
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorTitle"),
                        ResourceManager.getInstance().getStringForApp("@string/$msgBoxListViewWrongAction") + "gn:act_refreshEnListView");

            }
        }
    }

    public void refreshLayoutActivity(Action2 action2, View view) {
        // Despite the name, this calls exitApp on the current LayoutActivity.
        LayoutActivity.currentInstance.exitApp();
    }

    public void playBeep(Action2 action2, View view) {
        // Nothing plays unless the beep preference is set, and it defaults to false.
        if (PreferenceUtils.getBoolean("PREF_KEY_BEEP", Boolean.FALSE)) {
            // The value is "tone,duration,volume". Each part is resolved and must yield an
            // integer: duration in milliseconds, volume as a ToneGenerator percentage from 0 to
            // 100.
            String mTone = action2.getValue().split(",")[0];
            String mDuration = action2.getValue().split(",")[1];
            String mVolume = action2.getValue().split(",")[2];

            final int tone = Integer.parseInt(resolveObrolioValue(action2, view, mTone).toString());
            final int duration = Integer.parseInt(resolveObrolioValue(action2, view, mDuration).toString());
            final int volume = Integer.parseInt(resolveObrolioValue(action2, view, mVolume).toString());


            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ToneGenerator gen = new ToneGenerator(
                            AudioManager.STREAM_MUSIC, volume);
                    gen.startTone(tone, duration);
                    try {
                        // Sleeping 100 ms longer than the tone, e.g. 300 ms for a 200 ms beep,
                        // lets it finish before release frees the generator. Doing this on a
                        // separate thread keeps the caller from waiting.
                        Thread.sleep(duration + 100);
                    } catch (Exception e) {
                    }
                    gen.release();
                }
            });
            thread.start();
        }
    }

    public void scanGsm(Action2 action2, View view) {
        // The incoming value is kept as the query. The action's own value is replaced by the
        // view's gn:act_setOnGSM actions, which are resolved and then filtered with that query.
        String aValue = action2.getValue();
        action2.setValue(StringHelper.getMapValueTrimmed("gn:act_setOnGSM", view.getTag()));
        ActionList resolvedLV = actionRunner.resolve(action2);
        if (resolvedLV != null) {
            resolvedLV = actionRunner.applyQuery(resolvedLV, aValue);
        }
        // This logs the replaced value, not the scanned one.
        AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "GSM SCAN VALUE : " + action2.getValue());
        actionRunner.executeActions(resolvedLV, view);
    }

    public void clearEditTexts(Action2 action2, View view) {

        ArrayList<String> array = new ArrayList<String>();

        array = new ArrayList<>(Arrays.asList(action2.getValue().split(",")));

        // Splitting an empty value yields one empty string, so both cases mean "clear every
        // GnEditText under the view".
        if (array.size() == 0 || (array.size() == 1 && array.get(0).equals("")))
            array = null;

        List<View> views = ViewUtils2.getViewsUnder(getLayoutItems(), view);
        for (View v : views) {
            // Only widgets with an android:id in their tag are touched, even when clearing all.
            // The trimmed id must equal a listed entry exactly.
            if (v.getTag() != null && StringHelper.hasMapKey("android:id", v.getTag())) {
                if (array != null) {
                    for (String s : array) {
                        if (StringHelper.getMapValueTrimmed("android:id", v.getTag()).equals(s)) {
                            if (v instanceof GnEditText) {
                                GnEditText wid = (GnEditText) v;
                                wid.getEditText().setText("");
                                wid.reloadAutoFilledServices();
                            }
                        }
                    }
                } else {
                    if (v instanceof GnEditText) {
                        GnEditText wid = (GnEditText) v;
                        wid.getEditText().setText("");
                        wid.reloadAutoFilledServices();
                    }
                }
            }
        }


    }

    /**
     * Runs sub-actions once per data item of a widget. The value is
     * "widget,parentHeader,progressHeader,orientation,altFlag,valueTitle;subActions". It must
     * contain ';', and everything after the first ';', further semicolons included, is the
     * sub-action text.
     */
    public void forEachDataItem(Action2 action2, View view) {
        List<?> loopOver = null;
        String hodnota = action2.getValue();
        int firstIndexOf = hodnota.indexOf(";");
        String directive = hodnota.substring(0, firstIndexOf);
        String parentHeader;
        String directives[] = directive.split(",");


        if (directives.length > 1) {
            parentHeader = directives[1];
        } else {
            parentHeader = null;
        }

        String progressDialogHeader = StringHelper.elementAt(directives, 2);
        String progressOrientation = StringHelper.elementAt(directives, 3);
        String altFlag = StringHelper.elementAt(directives, 4);
        String valueTitle = StringHelper.elementAt(directives, 5);

        String subActions = hodnota.substring(firstIndexOf);
        subActions = subActions.substring(1);

        GnWidgetDataChanges widget = findWidget(action2, view, directives[0]);


        if (widget != null && widget.getData() != null) {
            if (widget.getDataType() == DataType.ROWS || widget.getDataType() == DataType.ROWSCOLUMN || widget.getDataType() == DataType.PICTURES || widget.getDataType() == DataType.EMAIL || widget.getDataType() == DataType.DOCUMENTS || widget.getDataType() == DataType.NUMBER || widget.getDataType() == DataType.ASSIGNMENT) {
                switch (widget.getDataType()) {
                    case ROWS:
                        loopOver = widget.getData().getValue(DtRows.class).getRows();
                        break;
                    case ROWSCOLUMN:
                        loopOver = widget.getData().getValue(DtRowsColumn.class).getRowsColumn();
                        break;
                    case PICTURES:
                        DtMedia tempPictures = widget.getData().getValue(DtMedia.class);
                        loopOver = tempPictures.getMediaAddress();
                        break;
                    case EMAIL:
                        DtEmail emailWidget = widget.getData().getValue(DtEmail.class);
                        loopOver = emailWidget.getEmails();
                        break;
                    case DOCUMENTS:
                        DtMedia tempAttachments = widget.getData().getValue(DtMedia.class);
                        loopOver = tempAttachments.getMediaAddress();
                        break;
                    case NUMBER:
                        loopOver = new ArrayList<Integer>();
                        DtNumber number = widget.getData().getValue(DtNumber.class);
                        // A NUMBER widget loops over 0 to n-1, so 3 gives items 0, 1 and 2. Any
                        // fraction is cut off by intValue.
                        for (int i = 0; i < number.getNumber().intValue(); i++) {
                            ((ArrayList<Integer>) loopOver).add(i);
                        }

                        break;
                    case ASSIGNMENT:
                        if (widget.getData() != null) {
                            DtAssignment assign = widget.getData().getValue(DtAssignment.class);
                            loopOver = assign.getAssignmentList();
                        }
                        break;
                }

                if (loopOver != null) {
                    if (progressDialogHeader == null) {
                        int j = 0;
                        GnWidgetDataChanges tempWidget = widget;
                        while (j < loopOver.size()) {
                            setProgress(action2, view, String.valueOf(j));
                            ActionList subLvNotRep;
                            ActionContext loopContext = new ActionContext(j, parentHeader, tempWidget);
                            // The sub-actions are parsed again for every item, so each parse
                            // receives that item's index through the ActionContext.
                            subLvNotRep = ActionParser.parseActions(subActions, action2, loopContext, null);

                            for (Action2 a2 : subLvNotRep) {
                                // Only actions whose value names the looped widget keep the index,
                                // payload and source set by the parser. All others have them
                                // cleared.
                                if (!a2.getValue().contains(directives[0])) {
                                    a2.setIndex(-1);
                                    a2.setKey(null);
                                    a2.setSource(null);
                                }
                            }
                            actionRunner.executeActions(subLvNotRep, view);
                            // If the sub-actions leave the runner busy, the remaining items are
                            // skipped.
                            if (actionRunner.isBusy) {
                                break;
                            }
                            j++;
                        }
                    } else {
                        if (progressOrientation == null) {
                            progressOrientation = "HORIZONTAL";
                        }
                        // The dialog gets the item count as its maximum and 0 as its start.
                        // Orientation defaults to HORIZONTAL.
                        Action2 showProgressDialogAction2 = new Action2("gn:act_showProgressDialog", progressDialogHeader + "," + loopOver.size() + "," + 0 + "," + progressOrientation);
                        actionRunner.resolveAction(showProgressDialogAction2, view);
                        actionRunner.resolveAction(new Action2("gn:act_break", ""), view);

                        // the items are processed on a worker thread while the progress dialog is shown
                        final List<?> tempLO = loopOver;
                        final String subA = subActions;
                        final String subh = parentHeader;
                        final WidgetActions pointerToThis = this;
                        final GnWidgetDataChanges tempWidget = widget;
                        final String widgetName = directives[0];
                        Thread t = new Thread(() -> {
                            pointerToThis.runOnAllWidgets(tempLO, action2, view, subA, subh, tempWidget, widgetName, altFlag, valueTitle);
                        });
                        t.start();
                    }
                }
            }
        }
        // isBusy is reset here on every path, including while the worker thread may still be
        // running.
        actionRunner.isBusy = false;
    }

    /**
     * Checks the current user's CRUD rights on a table. The value is "tableId==rights" or
     * "tableId!=rights", where rights are C, R, U or D separated by ';'. All listed rights must be
     * granted. Any '!' in the value inverts the result, so "orders!=D" is true when the user
     * cannot delete.
     */
    public boolean checkCrudAccess(Action2 action2, View view) {

        Map<String, Action> crudMap = new HashMap<>();
        crudMap.put("C", Action.CREATE);
        crudMap.put("R", Action.READ);
        crudMap.put("U", Action.UPDATE);
        crudMap.put("D", Action.DELETE);

        int operatorIndex = action2.getValue().lastIndexOf("==");
        int notIndex = action2.getValue().lastIndexOf("!");
        String tableId;
        if (operatorIndex != -1) {
            tableId = action2.getValue().substring(0, operatorIndex);
        } else {
            // Without "==", the table id ends at the last '!', so the value must contain one of
            // the two.
            tableId = action2.getValue().substring(0, notIndex);
        }
        String rights = action2.getValue().replace(tableId, "").replace("==", "").replace("!=", "");
        String[] toCheck = StringHelper.split(rights, ";"); // rights to check


        Table table = StorageManager.getInstance().getTable(tableId);
        // An unknown table gives false, also with "!=".
        if (table == null)
            return false;

        boolean value = true;

        for (String s : toCheck) {
            if (crudMap.containsKey(s)) {

                if (!((LayoutActivity) StorageManager.getInstance().getActivity()).getAgUser().hasCRUDAccessToTable(crudMap.get(s), table)) {
                    value = false;
                }


            } else {
                // An unknown letter stops the check with a warning and returns false, even in the
                // negated form.
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxIncorrectCRUDRight") + s);
                return false;
            }
        }


        AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "hasAccessToTable " + tableId + ": " + value);

        if (notIndex != -1) {
            return !value;
        }
        return value;
    }

    /**
     * Removes entries from a ROWS value, either one by index or all that match. The value is
     * "target;index;idColumns;valueTargets". When there are more than two parts the fourth must be
     * present, and idColumns pair by position with valueTargets.
     */
    public void removeRows(Action2 action2, View view) {
        String col = null;
        String index = null;
        String array[] = null;
        String ids[] = null;

        array = action2.getValue().split(";");
        col = array[0];
        index = array[1];
        if (array.length > 2) {
            ids = array[2].split(",");
        }
        if (array.length > 2)
            array = array[3].split(",");
        else
            array = null;


        GnValue variable = resolveObrolioValue(action2, view, col);
        if (variable == null || variable.getDataType() != DataType.ROWS) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Target data type must be ROWS!");
            return;
        }
        int indexOfRow = -1;
        // An empty index selects search mode. An index that does not resolve to a number also
        // falls back to it.
        if (!index.equals("")) {
            GnValue value = resolveObrolioValue(action2, view, index);
            try {
                indexOfRow = value.getValue(DtNumber.class).getNumber().intValue();
            } catch (Exception e) {
                indexOfRow = -1;
            }
        }

        if (variable instanceof DtRows) {
            DtRows rows = variable.getValue(DtRows.class);

            if (indexOfRow != -1) {
                rows.getRows().remove(indexOfRow);
                GnWidgetDataChanges component = findWidget(action2, view, col);
                component.setData(variable);
                return;
            } else {
                // The loop runs backwards so that removing an entry does not shift the ones not
                // yet checked.
                for (int i = rows.getRows().size() - 1; i > -1; i--) {
                    boolean delete = false;
                    if (ids == null) {
                        AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Undefined search columns!");
                        return;
                    }
                    DtRow row = rows.getRows().get(i);
                    for (int j = 0; j < ids.length; j++) {
                        GnValue val = resolveObrolioValue(action2, view, array[j]);
                        GnValue variableToCompare = row.get(ids[j]);

                        // A row is removed only when every listed column matches, ignoring case. A
                        // missing column keeps the row, and a null compare value counts as a
                        // match.
                        if (variableToCompare == null) {
                            delete = true;
                        } else if (val != null && !variableToCompare.toString().toUpperCase().equals(val.toString().toUpperCase())) {
                            delete = true;
                        }
                    }
                    if (!delete) {
                        rows.getRows().remove(i);
                        GnWidgetDataChanges component = findWidget(action2, view, col);
                        // The widget receives the changed value after each removal.
                        component.setData(variable);
                    }
                }

            }
        } else if (variable instanceof DtEmail) {
            DtEmail rows = variable.getValue(DtEmail.class);

            if (indexOfRow != -1) {
                rows.getEmails().remove(indexOfRow);
                GnWidgetDataChanges component = findWidget(action2, view, col);
                component.setData(variable);
                return;
            } else {
                for (int i = rows.getEmails().size() - 1; i > -1; i--) {
                    boolean delete = false;
                    EmailAddress row = rows.getEmails().get(i);
                    if (ids == null) {
                        AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Undefined search columns!");
                        return;
                    }
                    for (int j = 0; j < ids.length; j++) {
                        // Here the compare value is taken directly from the named widget's data. A
                        // missing address field keeps the entry only when that value is non-null.
                        GnValue val = findWidget(action2, view, array[j]).getData();
                        String variableToCompare = row.get(ids[j]);

                        if (variableToCompare != null) {
                            if (!variableToCompare.toUpperCase().equals(val.toString().toUpperCase())) {
                                delete = true;
                            }
                        } else if (val != null) {
                            delete = true;
                        }
                    }
                    if (!delete) {
                        rows.getEmails().remove(i);
                        GnWidgetDataChanges component = findWidget(action2, view, col);
                        component.setData(variable);
                    }
                }

            }
        }

    }

    /**
     * Reads the repeat count, the step time and the target from the parameter of the action and
     * runs the actions that follow this action in its enclosing block on a background thread.
     *
     * @param action obrolioAction containing the loop settings in the parameter
     * @param parent actions parent
     */
    public void runLoop(Action2 action, View parent) {
        //parameter syntax is leftKey,rightKey;actions (the actions repeat while both keys resolve equal)
        int separatorIndex = action.getValue().indexOf(";");
        String numberOfRepeats = action.getValue().substring(0, separatorIndex);
        String[] numberOfRepeatsArray = numberOfRepeats.split(",");
        String count = numberOfRepeatsArray[0];
        String stepTime = numberOfRepeatsArray[1];
        String widget = action.getValue().substring(separatorIndex, action.getValue().length());
        // substring(separatorIndex) keeps the ';', so its first character is dropped here.
        widget = widget.substring(1, widget.length());
        // The block is parsed again from the first parent's parameter, so the actions that follow
        // are taken from that text.
        ActionList block = ActionParser.parseActions(action.getParentActions().get(0).getValue(), action, null, null);
        int actionPosition = -1;
        for (int i = 0; i < block.size(); i++) {
            // The first action in the block with the same name and parameter is taken as this one.
            // When an identical action appears earlier, that earlier position is used.
            if (block.get(i).getName().equals(action.getName()) && block.get(i).getValue().equals(action.getValue())) {
                actionPosition = i;
                break;
            }
        }
        ActionList followingActions = new ActionList();
        // If this action is not found, no following actions are passed to the task.
        if (actionPosition != -1) {
            for (int i = actionPosition + 1; i < block.size(); i++) {
                followingActions.add(block.get(i));
            }
        }
        new Thread(new DelayedRepeatTask(this, action, parent, count, stepTime, widget, followingActions)).start();
    }

    //parameter list target,step
    public void increment(Action2 obrolioAction, View parent) {

        String[] params = obrolioAction.getValue().split(",");
        GnWidgetDataChanges target = findWidget(obrolioAction, parent, params[0]);
        GnWidgetDataChanges step = findWidget(obrolioAction, parent, params[1]);

        if (target == null) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, WidgetActions.logTag, "increment: Target is null!");
        } else if (step == null) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, WidgetActions.logTag, "increment: Step is null!");
        } else {

            // The step widget's data is parsed as a double from its text form, and the target must
            // hold a DtNumber. For example, a target of 3 and a step of "2.5" give 5.5, written
            // into the target's value in place.
            double numericValue = Double.parseDouble(step.getData().toString());

            target.getData().getValue(DtNumber.class).setNumber(target.getData().getValue(DtNumber.class).getNumber().doubleValue() + numericValue);

        }
    }

    public void replaceText(Action2 obrolioAction, View parent) {

        String target = obrolioAction.getValue().split(",")[0];
        String from = obrolioAction.getValue().split(",")[1];
        String with = obrolioAction.getValue().split(",")[2];

        GnWidgetDataChanges targ = findWidget(obrolioAction, parent, target);
        GnWidgetDataChanges fromW = findWidget(obrolioAction, parent, from);
        GnWidgetDataChanges withW = findWidget(obrolioAction, parent, with);

        if (targ == null || fromW == null || withW == null) {
            return;
        }

        GnValue targData = targ.getData();
        GnValue fromData = fromW.getData();
        GnValue withData = withW.getData();

        if (targData == null ||
                targData.getDataType() != DataType.TEXT ||
                fromData == null ||
                fromData.getDataType() != DataType.TEXT ||
                withData == null ||
                fromData.getDataType() != DataType.TEXT) {
            return;
        }

        String tempText = null;
        if (targData.getValue(DtText.class) == null || targData.getValue(DtText.class).getText() == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, WidgetActions.logTag, "replaceText: " + target + " NULL value cannot be used for text replace!");
            return;
        }

        try {
            // escape the replacement so it is taken literally by replaceAll
            String replacement = withData.getValue(DtText.class).getText().replace("\\", "\\\\").replace("$", "\\$");

            // The from text is used as a regular expression. If it fails to compile, tempText
            // stays null and a null text is written to the target.
            tempText = targData.getValue(DtText.class).getText().replaceAll(
                    fromData.getValue(DtText.class).getText(),
                    replacement
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        ValueConverter.setValueToTarget(targ, new DtText(tempText));
    }


    public void updateUiDelayed(final Action2 action, final View widget) {
        int delayInSeconds;
        // A parameter that is not only digits falls back to 10.
        if (NumberUtils2.isDigitsOnly(action.getValue()))
            delayInSeconds = Integer.valueOf(action.getValue());
        else
            delayInSeconds = 10;


        // The key stays pending until the posted runnable runs on the UI thread. If there is no
        // current activity at that point, it is never removed here.
        actionRunner.addPendingKey(action.getActionList());

        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one.
        handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Activity activity = LayoutActivity.currentInstance;
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            getActionRunner(WidgetActions.this).removePending(action.getActionList());
                            getActionRunner(WidgetActions.this).executeActions(getActionRunner(WidgetActions.this).breakActions, widget);
                        }
                    });
                }
            }
        }, delayInSeconds * 1000L);


        AppLogger.log(AppLogger.LogGroup.ACTION, WidgetActions.logTag, "updateUIbreak delayed for " + delayInSeconds + " seconds.");
    }

    // Returns true if bluetooth is enabled, false otherwise
    public boolean isBluetoothEnabled(Action2 obrolioAction, View parent) {
        // The default adapter is null on devices without Bluetooth, which is reported as disabled.
        BluetoothAdapter myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return myBluetoothAdapter != null && myBluetoothAdapter.isEnabled();
    }

    public void resetChronometer(Action2 obrolioAction, View parent) {
        GnWidgetDataChanges w = findWidget(obrolioAction, parent, obrolioAction.getValue());
        if (w != null) {
            if (w instanceof GnChronometer) {
                ((GnChronometer) w).reset();
            }
        }
    }

    public void setTimePickerIs24Hour(Action2 obrolioAction, View view) {
        String paramId = obrolioAction.getValue().split(",")[0];
        GnWidgetDataChanges widget = findWidget(obrolioAction, view, paramId);
        // The parameter has three parts: the widget id, the property name and the value. Only
        // "gn:is24HourFormat" after trimming is acted on, and any other name does nothing.
        String propName = resolveObrolioValue(obrolioAction, view, obrolioAction.getValue().split(",")[1]).toString();
        GnValue propValue = resolveObrolioValue(obrolioAction, view, obrolioAction.getValue().split(",")[2]);
        if (widget instanceof GnTimePicker) {
            TimePicker picker = ((GnTimePicker) widget);
            if (propName.trim().equals("gn:is24HourFormat"))
                picker.setIs24HourView(propValue.getValue(DtStatus.class).getStatus());
        } else if (widget instanceof GnDateTimePicker) {
            GnDateTimePicker dateTimewidget = ((GnDateTimePicker) widget);
            if (propName.trim().equals("gn:is24HourFormat"))
                dateTimewidget.setIs24HourView(propValue.getValue(DtStatus.class).getStatus());
        }

    }

    public boolean isFileAvailable(Action2 obrolioAction, View view) {
        GnValue fileName = findWidget(obrolioAction, view, obrolioAction.getValue()).getData();
        if (fileName != null) {
            if (fileName.getDataType() == DataType.TEXT) {
                File f = AppDirectories.INSTANCE.getAttachmentsFolder();
                if (f.exists()) {
                    String[] allFiles = f.list();
                    for (String s : allFiles) {
                        // A file matches when its name starts with the text followed by a dot. For
                        // example, "report" matches "report.pdf" and "report.tar.gz" but not
                        // "report2.pdf".
                        if (!(s.startsWith(fileName.getValue(DtText.class).getText() + ".")))
                            continue;
                        return true;
                    }
                }

            }

        }
        return false;
    }

    public boolean isCheckBoxChecked(Action2 obrolioAction, View parent) {
        // Only the first id is used. If it does not resolve to a CheckBox, the parent itself is
        // checked, and otherwise a warning ending in the action name is shown.
        ArrayList<String> idsArray = new ArrayList<String>(Arrays.asList(obrolioAction.getValue().split(",")));
        View checkBoxWidget = null;
        if (idsArray.size() > 0) {
            checkBoxWidget = ViewUtils2.findViewAny(parent, idsArray.get(0));
        }
        if (checkBoxWidget != null && checkBoxWidget instanceof CheckBox) {
            if (((CheckBox) checkBoxWidget).isChecked()) {
                return true;
            }
        } else if (parent instanceof CheckBox) {
            if (((CheckBox) parent).isChecked()) {
                return true;
            }
        } else {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxCheckBoxWrongAction") + obrolioAction.getName());
        }
        return false;
    }

    public void resetVariables(Action2 action, View parent) {
        long execId = System.currentTimeMillis();
        widgetId(parent);

        String paramString = action.getValue();
        ArrayList<String> resetTargets = null;
        String resetTargetsString = null;
        boolean exclude = false;

        // Accepted forms are "exclude;a,b", "<other>;a,b" and "a,b". Any first part other than
        // "exclude" selects include mode. The variable prefix is removed from the names before
        // they are split.
        if (paramString.contains(";")) {
            try {
                if (paramString.split(";")[0] != null && paramString.split(";")[0].equals("exclude")) {
                    exclude = true;
                }
                resetTargetsString = paramString.trim().replace(ResourcePaths.VARIABLE_PREFIX, "").split(";")[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            resetTargetsString = paramString.trim().replace(ResourcePaths.VARIABLE_PREFIX, "");
        }

        if (resetTargetsString == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "resetVariables() resetTargets variable is null!");
            return;
        }

        // An empty target list resets every variable, even in exclude mode.
        resetTargets = new ArrayList<String>();
        //empty string -> list of resetTargets may be empty
        if (!resetTargetsString.equals(""))
            resetTargets = new ArrayList<String>(Arrays.asList(resetTargetsString.split(",")));

        if (StorageManager.getInstance().getVariables() == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "resetVariables() StorageHandler.getInstance().getVariables() is null!");
            return;
        }

        HashMap<String, Variable> allVars = StorageManager.getInstance().getVariables();


        //list of resetTargets is empty - set all variables to default values
        if (resetTargets.size() == 0) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Setting all variables to default values");
            for (Map.Entry<String, Variable> var : allVars.entrySet()) {
                Variable v = var.getValue();
                v.setData(v.getDefaultValue());
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Variable reset: " + var.getKey() + ", default value set: " + v.getDefaultValue());
            }
        }
        //set all variables which are in resetTargets to default values
        else if (!exclude) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Setting all variables which are set as targets");
            for (String trg : resetTargets) {
                Variable var = allVars.get(trg);
                // Names that are not stored variables are skipped.
                if (var == null) continue;
                var.setData(var.getDefaultValue());
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Variable reset: " + trg + ", default value set: " + var.getDefaultValue());
            }
        }
        //set all variables which are NOT in resetTargets to default values
        else {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Setting all variables which are NOT set as targets");
            for (Map.Entry<String, Variable> var : allVars.entrySet()) {
                String varKey = var.getKey();
                // In exclude mode, every variable whose key is not listed is reset.
                if (!resetTargets.contains(varKey)) {
                    var.getValue().setData(var.getValue().getDefaultValue());
                    AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Variable reset: " + varKey + ", default value set: " + var.getValue().getDefaultValue());
                }
            }
        }
    }

    public boolean validateAndFocus(View parent, String validationWidgetHierarchy) {
        // Insertion order is kept, so the first invalid view is the first one in the listed or
        // layout order.
        Set<View> widgetHierarchy = new LinkedHashSet<>();
        if (validationWidgetHierarchy == null || validationWidgetHierarchy.equals("")) {
            widgetHierarchy = new LinkedHashSet<>(ViewUtils2.getViewsUnder(getLayoutItems(), parent));
        } else {
            boolean hasScrollChild = false;
            String[] hierarchyList = validationWidgetHierarchy.split(",");
            ArrayList<String> idList = new ArrayList<String>(Arrays.asList(hierarchyList));
            for (String id : idList) {
                View foundView = ViewUtils2.findViewAny(parent, id);
                if (foundView != null) {
                    widgetHierarchy.add(foundView);
                    if (foundView instanceof ScrollView) {
                        if (!hasScrollChild) {
                            hasScrollChild = true;
                        }
                    }
                }
            }
            // If no ScrollView id was listed, every ScrollView under the parent is added so there
            // is something to scroll when focusing.
            if (!hasScrollChild) {
                ArrayList allCurrentItems = getLayoutItems();
                List<View> currentViewUnderParent = (List<View>) ViewUtils2.getViewsUnder(allCurrentItems, parent);

                for (View view : currentViewUnderParent) {
                    if (view instanceof ScrollView) {
                        widgetHierarchy.add(view);
                    }
                }
            }
        }

        // The loop runs over a copy because widgetHierarchy is reassigned inside it. If several
        // questionnaires are listed, the last one replaces the whole set with the views under it.
        Set<View> questWidgetHierarchy = new LinkedHashSet<>(widgetHierarchy);
        for (View currentWidget : questWidgetHierarchy) {
            if (currentWidget instanceof GnQuestionnaire) {
                GnQuestionnaire quest = (GnQuestionnaire) currentWidget;
                Set<View> quesFilteredWidgetHierarchy = new LinkedHashSet<>(ViewUtils2.getViewsUnder(getLayoutItems(), quest));
                widgetHierarchy = new LinkedHashSet<>(quesFilteredWidgetHierarchy);
            }

        }
        boolean isValid = true;
        View firstInvalidView = null;
        String firstErrorMessage = "";
        int validationErrors = 1;
        ScrollView myScrollView = null;
        ValidationManager validationManager = new ValidationManager(this.actionRunner);
        for (View widget : widgetHierarchy) {
            // The last non-questionnaire ScrollView in order becomes the scroll target.
            if (widget instanceof ScrollView && !(widget instanceof GnQuestionnaire))
                myScrollView = ((ScrollView) widget);
            // The focus trigger is disabled on every edit text visited during validation and is
            // not re-enabled in this method.
            if (widget instanceof GnEditText) {
                ((GnEditText) widget).setDisableFocusTrigger(true);
                if (((GnEditText) widget).isNfcActionLostFocus())
                    ((GnEditText) widget).setCleanAction(true);
            }
            if (widget instanceof GnAutoCompleteTextView)
                ((GnAutoCompleteTextView) widget).setDisableFocusTrigger(true);
            if (widget.getTag() != null && StringHelper.hasMapKey("gn:act_validate", widget.getTag())
                    ) {
                String errorMessage = validationManager.getValidationError(widget);

                // Only a non-null message counts as a failure. An empty message marks the widget
                // invalid without adding text or using one of the six message slots.
                if (errorMessage != null || (errorMessage != null && errorMessage.equals(""))) {
                    if (widget instanceof GnDropDown)
                        ((GnDropDown) widget).validationError(true);
                    // At most six messages are joined with "<BR/><BR/>". The seventh adds a single
                    // "..." once, and later failures only advance the counter. For example, nine
                    // failures show six messages followed by "...".
                    if (validationErrors <= 6) {
                        if (errorMessage.equals(""))
                            firstErrorMessage += "";
                        else {
                            firstErrorMessage += validationManager.getValidationError(widget);
                            // No separator follows the sixth message. The seventh branch adds its
                            // own separator before "...".
                            if (!firstErrorMessage.equals("") && validationErrors < 6)
                                firstErrorMessage = firstErrorMessage + "<BR/><BR/>";
                            validationErrors++;
                        }
                    } else {
                        if (validationErrors == 7)
                            firstErrorMessage = firstErrorMessage + "<BR/><BR/>...";
                        validationErrors++;
                    }

                    // Only the first failing widget in order is kept for focus and scrolling.
                    // Later failures only add to the message.
                    if (firstInvalidView == null)
                        firstInvalidView = widget;
                    isValid = false;
                }
            }

        }

        //focus first invalid view
        if (firstInvalidView != null) {

            if (firstInvalidView.isFocusable())
                firstInvalidView.requestFocus();

            //scroll to first invalid view
            final View focusTarget = firstInvalidView;
            final ScrollView scroll = myScrollView;
            final View view = parent;
            ViewTreeObserver.OnGlobalLayoutListener l = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    view.getWindowVisibleDisplayFrame(r);
                    int screenHeight = view.getRootView().getHeight();

                    // This is the root height minus the visible frame height. For example, a root
                    // of 1920 and a visible frame of 1200 gives 720, so nothing is scrolled.
                    int keypadHeight = screenHeight - (r.bottom - r.top);

                    if (keypadHeight < 500) {

                        if (focusTarget instanceof GnCaptureSignature && focusTarget.getParent() != null) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    int y = ((View) focusTarget.getParent()).getTop() + focusTarget.getTop();
                                                                                    scroll.scrollTo(0, y);
                                                                                }
                                                                            }, 10

                            );
                            // The listener removes itself only after the signature case has been
                            // handled. In every other case it stays registered.
                            if (scroll != null)
                                scroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }

                }
            };
            // The listener is registered only when a ScrollView was found, so the layout callback
            // never sees a null scroll view there.
            if (myScrollView != null)
                myScrollView.getViewTreeObserver().addOnGlobalLayoutListener(l);

            // Posting to the main looper runs the scroll and focus after the current layout work.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {


                        if (focusTarget instanceof GnDropDown && (View) focusTarget.getParent() != null && (View) focusTarget.getParent().getParent() != null && (View) focusTarget.getParent().getParent() instanceof ListView && (View) focusTarget.getParent().getParent() instanceof GnTableView) {               //DROPDOWN INSIDE TABLEVIEW
                            int y = ((View) focusTarget.getParent()).getTop() + focusTarget.getTop();
                            scroll.scrollTo(0, y);
                        } else if (focusTarget instanceof GnCaptureSignature && (View) focusTarget.getParent() != null) {                       //SIGNATURE
                            int y = ((View) focusTarget.getParent()).getTop() + focusTarget.getTop();
                            scroll.scrollTo(0, y);
                        } else if ((focusTarget instanceof GnMediaAction || focusTarget instanceof GnDropDown) && (View) focusTarget.getParent() != null && (View) focusTarget.getParent().getParent() != null && (View) focusTarget.getParent().getParent() instanceof GnQuestionnaire) {
                            int y = ((View) focusTarget.getParent().getParent()).getTop() + focusTarget.getTop();
                            scroll.scrollTo(0, y);
                        } else {
                            if (scroll != null)
                                focusTarget.getParent().requestChildFocus(focusTarget, focusTarget);
                        }

                    if (focusTarget instanceof Button) {
                        focusTarget.setFocusableInTouchMode(true);
                        hideKeyboard();
                    }

                    if (focusTarget.isFocusable()) {
                        focusTarget.requestFocus();
                    } else if (focusTarget instanceof GnEditText) {
                        View editText = (((GnEditText) focusTarget).getEditText());
                        if (editText.isFocusable())
                            editText.requestFocus();
                    } else if (focusTarget instanceof GnAutoCompleteTextView) {
                        View autoText = (((GnAutoCompleteTextView) focusTarget).getAutoCompleteTextView());
                        if (autoText.isFocusable())
                            autoText.requestFocus();
                    }

                }
            });
        }

        //DISPLAY ERROR MESSAGES
        if (!(firstInvalidView instanceof EditText) && !(firstInvalidView instanceof GnEditText && ((GnEditText) firstInvalidView).getEditText().isFocusable())) {

            if (!firstErrorMessage.equals("")) {
                // The number 10 is the length of "<BR/><BR/>", so a trailing separator is removed
                // before display.
                if (firstErrorMessage.endsWith("<BR/><BR/>"))
                    firstErrorMessage = firstErrorMessage.substring(0, firstErrorMessage.length() - 10);
                DialogManager.INSTANCE.showDialogWithButton(DialogManager.DialogType.WARNING, null, firstErrorMessage.trim(), ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorDialogOk"), null, null);
            }

        }
        return isValid;
    }

    public void fillDropdown(Action2 obrolioAction, View view) {
        final long time = System.currentTimeMillis();

        GnWidgetDataChanges dropdown = findWidget(obrolioAction, view, obrolioAction.getValue());

        if (obrolioAction.getValue() != null && obrolioAction.getValue().length() > 0) {
            String dUID = StringHelper.getMapValueTrimmed("android:id", view.getTag());
            if (dUID == null || (view.getTag() != null && !dUID.equals(obrolioAction.getValue()))) {
                dropdown = findWidget(obrolioAction, view, obrolioAction.getValue());
            }
        }
        // Both timings are logged in seconds (elapsed milliseconds / 1000.0).
        AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "fillDropdown START: " + (System.currentTimeMillis() - time) / 1000.0);
        String s = StringHelper.getMapValueTrimmed("gn:s_sourceType", view.getTag());
        // Data is cleared only when the source type is missing or local. Other source types are
        // left untouched.
        if (s == null || s.equals(GnDropDown.SOURCE_TYPE_LOCAL))
            dropdown.setData(null);
        AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "fillDropdown END: " + (System.currentTimeMillis() - time) / 1000.0);
    }

    public boolean isMobileDataOn(Action2 obrolioAction, View parent) {

        ContentResolver contentResolver = StorageManager.getInstance().getContext().getContentResolver();
        // If the setting is missing, the default of 1 reports mobile data as on.
        int state = Settings.Secure.getInt(contentResolver, "mobile_data", 1);
        return state == 1 ? true : false;
    }

    public void resetWidgets(Action2 action, View view) {
        //params: comma separated widget ids
        String[] params = action.getValue().split(",");

        for (String p : params) {
            GnWidgetDataChanges widget = findWidget(action, view, p);
            // Ids that do not resolve, or widgets that cannot be reset, are skipped without
            // logging.
            if (widget instanceof GnResetWidget) {
                ((GnResetWidget) widget).resetWidget();
            }
        }
    }


    /**
     * Validates single widget with the ValidationManager.
     *
     * @param widget widget to validate
     * @return True if widget contains valid value.
     * False otherwise.
     */
    public boolean isWidgetValid(View widget) {
        ValidationManager validationManager = new ValidationManager(this.actionRunner);
        return validationManager.validate(widget);
    }

    public void controlLoop(Action2 action, View parent) {
        String parameter = action.getValue();
        // An empty parameter adds a pending key, "while" pauses the runner and "forEach" marks it
        // busy. Any other value does nothing.
        if (parameter.equals("")) {
            actionRunner.addPendingKey(action.getActionList());
        } else if (parameter.equals("while")) {
            actionRunner.isPaused = true;
        } else if (parameter.equals("forEach")) {
            actionRunner.isBusy = true;
        }
    }

    /**
     * Parameters are "widgetId" or "widgetId;col1,col2". Without a column list, every column of a
     * row goes into its key. The widget's own value object is cleared and refilled, then set back
     * on the widget.
     */
    public void dedupeRows(final Action2 action, final View contextExecution) {

        String[] paramsFields = action.getValue().split(";");

        String widgetId = paramsFields[0];
        String[] colFilters = null;

        if (paramsFields.length > 1) {
            colFilters = paramsFields[1].split(",");
        }

        GnWidgetDataChanges target = findWidget(action, contextExecution, widgetId);
        // A missing widget ends the action silently, without logging.
        if (target == null) {
            return;
        }

        GnValue targetValue = resolveObrolioValue(action, contextExecution, widgetId);

        if (targetValue != null) {

            if (targetValue.getDataType() == DataType.ROWS) {
                // Rows are keyed by their selected column values joined with no separator. Columns
                // "ab","c" and "a","bc" both give the key "abc" and count as duplicates. Because a
                // later row with the same key replaces the earlier one, the last occurrence
                // survives and the output comes back sorted by key rather than in the original
                // order.
                TreeMap rowSet = new TreeMap();
                String keyRow = null;

                DtRows targetRows = targetValue.getValue(DtRows.class);

                if (targetRows != null && targetRows.getRows() != null) {

                    for (DtRow tRow : targetRows.getRows()) {
                        keyRow = null;

                        for (String col : tRow.keySet()) {

                            if (colFilters != null) {
                                boolean alreadyInFilter = false;
                                for (String c : colFilters) {
                                    if (c.equals(col)) {
                                        alreadyInFilter = true;
                                        break;
                                    }
                                }

                                if (!alreadyInFilter) {
                                    continue;
                                }
                            }

                            if (keyRow == null)
                                keyRow = "";

                            GnValue v = tRow.get(col);
                            if (v.getDataType() == DataType.POINTER) {
                                keyRow += v.getValue(DtPointer.class).getValueAsString();
                            }
                            else if (v.getDataType() == DataType.LOOKUP) {
                                keyRow += v.getValue(DtLookup.class).getValueAsString();
                            }
                            else {
                                keyRow += v.toString();
                            }
                        }
                        // A row none of whose columns pass the filter leaves the key null and is
                        // dropped from the result, not kept.
                        if (keyRow != null) {
                            rowSet.put(keyRow, tRow);
                        }
                    }

                    targetRows.getRows().clear();

                    for (String key : (Set<String>) rowSet.keySet()) {
                        targetRows.getRows().add((DtRow) rowSet.get(key));
                    }

                    target.setData(targetRows);
                }

            } else if (targetValue.getDataType() == DataType.ROWSCOLUMN) {
                // The key is the pointer's value string, or toString for other entries. As with
                // rows, the last duplicate wins and the order becomes key order.
                TreeMap rowSet = new TreeMap();

                DtRowsColumn targetRowsCol = targetValue.getValue(DtRowsColumn.class);

                Iterator<GnValue> itRowsCol = targetRowsCol.getRowsColumn().iterator();
                while (itRowsCol.hasNext()) {
                    GnValue tRowsCol = itRowsCol.next();
                    String keyCol = "";
                    if (tRowsCol instanceof DtPointer) {
                        keyCol += ((DtPointer) tRowsCol).getValueAsString();
                    } else {
                        keyCol += tRowsCol.toString();
                    }
                    rowSet.put(keyCol, tRowsCol);
                }

                targetRowsCol.getRowsColumn().clear();
                for (String key : (Set<String>) rowSet.keySet()) {

                    // Only pointers and texts are written back, so entries of any other type
                    // disappear after dedupe. Each pointer is rewritten so that its containing row
                    // id is its own id and its table id is blank.
                    if (rowSet.get(key) instanceof DtPointer) {
                        DtPointer DEpoint = ((DtPointer) rowSet.get(key));
                        DEpoint.setContainingRow_Id(DEpoint.getId().getText());
                        DEpoint.setTable_Id("");
                        targetRowsCol.getRowsColumn().add(DEpoint);
                    } else if (rowSet.get(key) instanceof DtText) {
                        DtText DEText = ((DtText) rowSet.get(key));
                        targetRowsCol.getRowsColumn().add(DEText);
                    }
                }
                target.setData(targetRowsCol);

            } else {
                // Any other data type is only logged, and the widget is left unchanged.
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Datatype must be ROWS or ROWSCOLUMN!");
            }
        }
    }

    /**
     * Parameters are "enable|disable;validatorTypes;validatorIds;targetIds". Types and validator
     * ids are mutually exclusive. Any action word other than enable or disable passes every check
     * but changes nothing.
     */
    public void applyValidators(final Action2 action, final View contextExecution) {
        String elementId;
        ArrayList<String> validationTypes = new ArrayList();
        ArrayList<String> validationIds = new ArrayList();
        List<View> validationTargets = null;
        String actionOptions;
        String[] fields;

        actionOptions = null;
        if (action.getValue().contains(";")) {

            fields = action.getValue().split(";");
            actionOptions = StringHelper.elementAt(fields, 0);

            String validatorTypes = StringHelper.elementAt(fields, 1);

            if (validatorTypes != null && validatorTypes.length() > 0) {
                String[] validatorTypeFields = validatorTypes.split(",");

                for (int iFields = 0; iFields < validatorTypeFields.length; iFields++) {
                    elementId = validatorTypeFields[iFields];

                    // Unknown type labels are added as null entries, not skipped.
                    ValidatorType validatorType = ValidatorType.findByValue(elementId);
                    validationTypes.add(validatorType == null ? null : validatorType.getLabel());
                }
            }

            String validatorIds = StringHelper.elementAt(fields, 2);

            if (validatorIds != null && validatorIds.length() > 0) {
                String[] validatorIdFields = validatorIds.split(",");

                for (int iFields = 0; iFields < validatorIdFields.length; iFields++) {
                    elementId = validatorIdFields[iFields];
                    if (validationTargets == null) {
                        validationTargets = new ArrayList<View>();
                    }
                    validationIds.add(elementId);
                }
            }

            String tragetIds = StringHelper.elementAt(fields, 3);

            if (tragetIds != null && tragetIds.length() > 0) {
                String[] tragetIdFields = tragetIds.split(",");

                for (int iFields = 0; iFields < tragetIdFields.length; iFields++) {
                    elementId = tragetIdFields[iFields];
                    if (validationTargets == null) {
                        validationTargets = new ArrayList<View>();
                    }
                    validationTargets.add((View) findWidget(action, contextExecution, elementId));
                }
            }
        }

        // With no target ids, every view under the layout becomes a target. This runs before the
        // missing-action check, so it happens even when the action then aborts.
        if (validationTargets == null || validationTargets.isEmpty()) {
            validationTargets = ViewUtils2.getViewsUnder(getLayoutItems(), contextExecution);
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "No targets declared. Targeting all widgets on screen.");
        }

        if (actionOptions == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "validators - No action declared. Aborting.");
            return;
        }

        // When neither types nor ids are given, the type branch below runs with an empty list.
        if (validationTypes.size() > 0 && validationIds.size() > 0) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "validators - You can not declare both options validator types and at the same time target specific ids, please remove validatorTypes or ids. Aborting.");
            return;
        }

        if (validationIds.size() > 0) {
            // Targets that do not implement GnWidgetValidation are passed over silently.
            for (View target : validationTargets) {
                if (target instanceof GnWidgetValidation) {
                    if (actionOptions.equals("enable")) {
                        ((GnWidgetValidation) target).enableValidatorsById(validationIds);
                        AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "validators -Enabling validators by validator id: widget " + StringHelper.getMapValueTrimmed("android:id", target.getTag()) + " id's " + validationIds.toString());
                    } else if (actionOptions.equals("disable")) {
                        ((GnWidgetValidation) target).disableValidatorsById(validationIds);
                        AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "validators - Disabling validators by validator id: widget " + StringHelper.getMapValueTrimmed("android:id", target.getTag()) + " id's " + validationIds.toString());
                    }
                }
            }
        } else {
            for (View target : validationTargets) {
                if (target instanceof GnWidgetValidation) {
                    if (actionOptions.equals("enable")) {
                        ((GnWidgetValidation) target).enableValidators(validationTypes);
                        AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "validators -Enabling validators: widget " + StringHelper.getMapValueTrimmed("android:id", target.getTag()) + " validators " + validationTypes.toString());
                    } else if (actionOptions.equals("disable")) {
                        ((GnWidgetValidation) target).disableValidators(validationTypes);
                        AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "validators - Disabling validators: widget " + StringHelper.getMapValueTrimmed("android:id", target.getTag()) + " validators " + validationTypes.toString());
                    }
                }
            }
        }
    }

    /**
     * Parameters are "widgetId" or "widgetId;key,value;key,value". Each pair is split at its first
     * comma only, so option values may themselves contain commas.
     */
    public void debugPrint(final Action2 action, final View contextExecution) {
        String widgetId;
        String[] arrayData = StringHelper.splitAt(action.getValue(), action.getValue().indexOf(";"));
        String mapData = "";
        HashMap<String, String> options = new HashMap<>();

        if (arrayData != null) {
            widgetId = StringHelper.elementAt(arrayData, 0);
            mapData = StringHelper.elementAt(arrayData, 1);
            if (mapData != null) {
                String[] pairs = mapData.split(";");
                for (int i = 0; i <= pairs.length - 1; i++) {
                    String pair = pairs[i];
                    String[] keyValuePair = StringHelper.splitAt(pair, pair.indexOf(","));
                    options.put(StringHelper.elementAt(keyValuePair, 0), StringHelper.elementAt(keyValuePair, 1));
                }
            }
        } else {
            widgetId = action.getValue();
        }

        GnWidgetDataChanges target = findWidget(action, contextExecution, widgetId);

        GnValue targetWidgetValue;

        targetWidgetValue = resolveObrolioValue(action, contextExecution, widgetId);

        if (targetWidgetValue != null) {

            // showRows is always forced on, overriding any value given in the parameters.
            options.put("showRows", Boolean.toString(true));
            String sessionTree = targetWidgetValue.toString(new RowDisplayOptions(options));
            // If the text is not valid JSON, the exception is ignored and the unfiltered text is
            // logged.
            try {
                JSONObject json = new JSONObject(sessionTree);
                // A second, separately parsed copy of the same text is passed as the comparison
                // object.
                JSONObject filteredJson = DtRowsDebug.Companion.removeRedundantFields(json, new JSONObject(sessionTree));
                sessionTree = filteredJson.toString();
            } catch (Exception e) {
            }

            AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, widgetId, sessionTree);

            String widgetInfo = widgetId +
                    "|class: " + target.getClass().getCanonicalName() +
                    "|type: " + targetWidgetValue.getDataType().name() +
                    "|value: " + sessionTree;

            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "ACTION_DEBUG_PRINT: " + widgetInfo);
        }
    }

    /**
     * Parameters are "sourceId,destId[,add];col1,col2,...;compareToId,comparator,logic,mode".
     * Logic is AND or OR and is needed only when more than one column is listed. Mode is include
     * or exclude. With "add" the result is appended to the target, otherwise it replaces the
     * target's data.
     */
    public void filterRows(final Action2 action, final View contextExecution) {

        String sourceId;
        String destId;
        ArrayList<String> colFilters;
        String filterMode;
        String fAction;
        ComparatorUtils2.ComparatorType comparatorType;
        String comparatorLabel;
        String compareToId;
        LogicOperator logical = null;
        String targetFilter;
        String allFields;
        String[] fields;
        String fieldOptoins;

        // Without any ";", none of the three blocks can be present, so the action stops before
        // parsing.
        if (!action.getValue().contains(";")) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Invalid syntax, missing \";\". Aborting.");
            return;
        }

        allFields = action.getValue();

        fields = allFields.split(";");

        fieldOptoins = StringHelper.elementAt(fields, 0);
        String fieldFilters = StringHelper.elementAt(fields, 1);
        targetFilter = StringHelper.elementAt(fields, 2);

        if (fieldOptoins == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Missing sources and targets block. Aborting.");
            return;
        }

        String[] fieldOptionsArray = fieldOptoins.split(",");

        sourceId = StringHelper.elementAt(fieldOptionsArray, 0);
        destId = StringHelper.elementAt(fieldOptionsArray, 1);
        fAction = StringHelper.elementAt(fieldOptionsArray, 2);

        if (fieldFilters == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Missing columns block. Aborting.");
            return;
        }

        String[] fieldFiltersArray = fieldFilters.split(",");

        colFilters = new ArrayList((Arrays.asList(fieldFiltersArray)));

        if (targetFilter == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Missing conditions block. Aborting.");
            return;
        }

        String[] targetFilterArray = targetFilter.split(",");
        compareToId = targetFilterArray[0];
        comparatorLabel = targetFilterArray[1];
        if (colFilters.size() > 1) {
            logical = LogicOperator.findByValue(targetFilterArray[2]);
        }
        // The mode is always read from the fourth condition slot, so the logic slot must be
        // present even with a single column, e.g. "cmpId,equals,,include".
        filterMode = targetFilterArray[3];

        // With several columns, a logic value other than the exact, case-sensitive "AND" or "OR"
        // aborts the action.
        if (colFilters.size() > 1 && logical == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Invalid logical operator parameter for operation. Aborting.");
            return;
        }

        if (sourceId == null || destId == null || colFilters.size() == 0 || compareToId == null || comparatorLabel == null
                || filterMode == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "All action parameters have to be provided. Aborting.");
            return;
        }

        if (!filterMode.equals("include") && !filterMode.equals("exclude")) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Invalid action parameter for operation. Aborting.");
            return;
        }

        comparatorType = ComparatorUtils2.ComparatorType.fromLabel(comparatorLabel);

        if (comparatorType == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Invalid comparator parameter for operation. Aborting.");
            return;
        }

        GnWidgetDataChanges source = findWidget(action, contextExecution, sourceId);
        GnWidgetDataChanges target = findWidget(action, contextExecution, destId);
        GnWidgetDataChanges compareToWidget = findWidget(action, contextExecution, compareToId);

        if (target == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Target not found:" + destId);
            return;
        }

        if (source == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Source not found:" + sourceId);
            return;
        }

        if (compareToWidget == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Compared target not found:" + compareToId);
            return;
        }

        GnValue targetValue = source.getData();
        GnValue compareToValue = compareToWidget.getData();

        // The compare-to value may be null only for the EMPTY and NOTEMPTY comparators, which need
        // no second operand.
        if (targetValue != null && ((compareToValue != null)
                || comparatorType == ComparatorUtils2.ComparatorType.EMPTY
                || comparatorType == ComparatorUtils2.ComparatorType.NOTEMPTY)) {

            // The switch below also checks the data type, so a value whose instance and declared
            // type disagree ends in the default branch.
            if ((targetValue instanceof DtRows) || (targetValue instanceof DtRowsColumn)) {

                GnValue newValue = null;

                switch (targetValue.getDataType()) {

                    case ROWS:
                        DtRows filterRows;

                        new DtRows().setColumn_Id(targetValue.getColumn_Id());

                        DtRows rows = targetValue.getValue(DtRows.class);
                        filterRows = new DtRows();

                        // Mode was already checked case-sensitively, so only the exact values
                        // "include" and "exclude" reach this point.
                        if (filterMode.equalsIgnoreCase("include")) {

                            // Rows are cloned, so the source widget's rows are never shared with
                            // the target.
                            for (DtRow r : rows.getRows()) {

                                if (colFilters.size() == 1) {
                                    if (ComparatorUtils2.compare(comparatorType, r.get(colFilters.get(0)), compareToValue)) {
                                        filterRows.addRow(r.clone());
                                    }
                                } else {
                                    boolean includeRow = true;

                                    switch (logical) {
                                        case AND:
                                            for (String s : colFilters) {
                                                if (!ComparatorUtils2.compare(comparatorType, r.get(s), compareToValue)) {
                                                    includeRow = false;
                                                    break;
                                                }
                                            }

                                            if (includeRow) {
                                                filterRows.addRow(r.clone());
                                            }

                                            break;
                                        case OR:
                                            for (String s : colFilters) {
                                                if (ComparatorUtils2.compare(comparatorType, r.get(s), compareToValue)) {
                                                    filterRows.addRow(r.clone());
                                                    break;
                                                }
                                            }

                                            break;
                                    }
                                }
                            }
                        } else if (filterMode.equalsIgnoreCase("exclude")) {

                            for (DtRow r : rows.getRows()) {
                                if (colFilters.size() == 1) {
                                    if (!ComparatorUtils2.compare(comparatorType, r.get(colFilters.get(0)), compareToValue)) {
                                        filterRows.addRow(r.clone());
                                    }
                                } else {
                                    boolean allConditionFalse;

                                    switch (logical) {
                                        // Exclude with AND keeps a row only when no listed column
                                        // matches. With two columns where one matches, the row is
                                        // dropped here but kept under OR below.
                                        case AND:
                                            allConditionFalse = true;

                                            for (String s : colFilters) {
                                                if (ComparatorUtils2.compare(comparatorType, r.get(s), compareToValue)) {
                                                    allConditionFalse = false;
                                                }
                                            }

                                            if (allConditionFalse) {
                                                filterRows.addRow(r.clone());
                                            }

                                            break;
                                        // Exclude with OR keeps a row as soon as one listed column
                                        // fails to match, so only rows where every column matches
                                        // are dropped.
                                        case OR:

                                            boolean oneConditionFalse = false;

                                            for (String s : colFilters) {
                                                if (!ComparatorUtils2.compare(comparatorType, r.get(s), compareToValue)) {
                                                    oneConditionFalse = true;
                                                    break;
                                                }
                                            }

                                            if (oneConditionFalse) {
                                                filterRows.addRow(r.clone());
                                            }

                                            break;
                                    }
                                }
                            }
                        }

                        AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Rows filtered. Setting to target. Count: " + filterRows.getRows().size());
                        newValue = filterRows;
                        break;

                    case ROWSCOLUMN:
                        DtRowsColumn filterRowsColumn;

                        new DtRowsColumn().setColumn_Id(targetValue.getColumn_Id());

                        DtRowsColumn rowsColumn = targetValue.getValue(DtRowsColumn.class);
                        filterRowsColumn = new DtRowsColumn();
                        newValue = filterRowsColumn;

                        if (filterMode.equalsIgnoreCase("include")) {

                            // Entries are added without cloning, and null entries are skipped in
                            // both include and exclude modes.
                            for (GnValue r : rowsColumn.getRowsColumn()) {

                                if (r != null && ComparatorUtils2.compare(comparatorType, r, compareToValue)) {
                                    filterRowsColumn.addRow(r);
                                }
                            }
                        } else if (filterMode.equalsIgnoreCase("exclude")) {

                            for (GnValue r : rowsColumn.getRowsColumn()) {
                                if (r != null && !ComparatorUtils2.compare(comparatorType, r, compareToValue)) {
                                    filterRowsColumn.addRow(r);
                                }
                            }
                        }

                        AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "RowColumns filtered. Setting to target. Count: " + filterRowsColumn.getRowsColumn().size());
                        break;
                    default:
                        AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Only row and rowscolumn as source is supported. Aborting.");
                        return;
                }

                // Only the exact lowercase "add" appends, and any other third field replaces the
                // target's data.
                if (fAction != null && fAction.equals("add")) {
                    target.addData(newValue);
                } else {
                    target.setData(newValue);
                }
            } else {
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Source value should be row or rowscolumn. Aborting.");
            }
        } else {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Value in source and compared target can not be null, except in case when using empty and notempty comparators.");
        }
    }

    /**
     * Only the first comma-separated field, the path, is used. It returns true only when both the
     * stored timestamp and the stored size exist and equal the file's current lastModified and
     * length, compared as decimal strings.
     */
    public boolean isFileCached(final Action2 action, final View contextExecution) {

        String options[] = action.getValue().split(",");
        String path = options[0];

        if (path == null) {
            return false;
        }


        // The preference key is the app id plus the file name alone, so files with the same name
        // in different folders share one entry.
        String keyTimestamp = PreferenceUtils.getString("FilePreferences", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + FilenameUtils.getName(path) + "timestamp", null);
        String keySize = PreferenceUtils.getString("FilePreferences", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + FilenameUtils.getName(path) + "size", null);

        if (keyTimestamp != null && keySize != null) {
            String timeStumpFile = null;
            String sizeFile = null;

            // Paths containing the drawable prefix are resolved through the resource cache, and
            // all others through storage.
            if (path.contains(ResourcePaths.DRAWABLE_PREFIX)) {
                timeStumpFile = String.valueOf(ResourceManager.getInstance().getResourceFile(path).lastModified());
                sizeFile = String.valueOf(ResourceManager.getInstance().getResourceFile(path).length());
            } else {
                timeStumpFile = String.valueOf(new StorageFolder(path).lastModified());
                sizeFile = String.valueOf(new StorageFolder(path).length());
            }

            if (timeStumpFile != null && sizeFile != null && timeStumpFile.equals(keyTimestamp) && sizeFile.equals(keySize)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the first comma-separated field, the widget id, is read.
     */
    public void resumeDeleteRow(final Action2 action, final View contextExecution) {
        String[] fields = action.getValue().split(",");

        String widgetId = fields[0];

        GnWidgetDataChanges target = findWidget(action, contextExecution, widgetId);

        // Only adapters of this type can resume row deletion, and any other widget is just logged.
        if (target instanceof ExpandedListAdapter) {
            ExpandedListAdapter adapter = (ExpandedListAdapter) target;
            adapter.resumeRowDeletion();
        } else {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "Action gn:act_resumeDeleteRow can only be used on widgets that extend ExpandedListAdapter");
        }
    }

	public void fillAvailableDevices(Action2 action, View applicationView) {

		String[] properties = action.getValue().split(";");
		String[] defTableAndView = properties[0].split(",");
		String[] btParams = properties[1].split(",");
		String[] nfcParams = properties[2].split(",");
		String[] reservationParams = properties[3].split(",");
		String dataChangesParam = properties[4];


		String appId = null;
		String defTableName = defTableAndView[0];
		String defViewName = defTableAndView[1];
		String nfcTableName = nfcParams[0];
		String nfcViewName = nfcParams[1];

		Table defTable = StorageManager.getInstance().getTable(defTableName);

		DtRows rows = new DtRows();
		DtRow row = null;

		long reservationFromDialog = findWidget(action, applicationView, reservationParams[0]).getData().getValue(DtDate.class).getDate();
		long reservationToDialog = findWidget(action, applicationView, reservationParams[1]).getData().getValue(DtDate.class).getDate();


		GnWidgetDataChanges dataChanges = findWidget(action, applicationView, dataChangesParam);

		if(dataChanges == null){
			return;
		}

		List<Object> menuKeys = new ArrayList<Object>();
		menuKeys.add(StorageManager.getInstance().getTableId(defTableName));

		// Each reference becomes one key part after the table id. Pointers give their id, lookups
		// their reference and any other text value is upper-cased, while a status stays a Boolean
		// so that it matches a boolean key.
		for (String reference : btParams) {
			GnValue x = resolveObrolioValue(action, applicationView, reference);
			if (x.getDataType() == DataType.POINTER)
				menuKeys.add(x.getValue(DtPointer.class).getId().toString().toUpperCase());
			else if (x.getDataType() == DataType.LOOKUP)
				menuKeys.add(x.getValue(DtLookup.class).getReference().toString().toUpperCase());
			else if (x.getDataType() == DataType.STATUS)
				menuKeys.add((Boolean.valueOf(x.getValue(DtStatus.class).getStatus())));
			else
				menuKeys.add(x.toString().toUpperCase());
		}


		StorageManager.getInstance().getDatabaseManager().ensureView(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), defViewName));
		Query query = StorageManager.getInstance().getDatabaseManager().getDatabase(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())
				.getView(ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), defViewName)).createQuery();

		query.setMapOnly(true);
		query.setDescending(true);
		query.setKeys(ViewQueryExecutor.toKeys(menuKeys, true));

		QueryEnumerator enumerator = null;
		try {
			enumerator = query.run();
			DtRows dtRows = ViewQueryExecutor.toRows(StorageManager.getInstance().getDatabaseManager().getDatabase(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), enumerator, QueryType.REGULAR, appId);

			for (DtRow dtrow : dtRows.getRows()) {
				// Only devices with a non-empty devices_nfcId are considered. A device without one
				// never appears in the result, even when it has no reservations.
				if(dtrow.get("devices_nfcId") != null && !dtrow.get("devices_nfcId").toString().equals("")){
					List<Object> nfcKeys = new ArrayList<Object>();
					nfcKeys.add(StorageManager.getInstance().getTableId(nfcTableName));

					final GnValue deviceNfcId = dtrow.get("_id");
					// The reservation view is keyed by the NFC table id plus the device's _id in
					// upper case. The case must match how that view emits its keys.
					nfcKeys.add(deviceNfcId.toString().toUpperCase());


					StorageManager.getInstance().getDatabaseManager().ensureView(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), nfcViewName));
					Query queryNfc = StorageManager.getInstance().getDatabaseManager().getDatabase(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())
							.getView(ViewQueryExecutor.viewName(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), nfcViewName)).createQuery();

					queryNfc.setMapOnly(true);
					queryNfc.setDescending(true);
					queryNfc.setKeys(ViewQueryExecutor.toKeys(nfcKeys, true));
					QueryEnumerator nfcEnumerator = queryNfc.run();

					if (nfcEnumerator.getCount() > 0) {
						DtRows nfcRows = ViewQueryExecutor.toRows(StorageManager.getInstance().getDatabaseManager().getDatabase(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), nfcEnumerator, QueryType.REGULAR, appId);
						// Despite its name, this flag turns true when a reservation overlaps the
						// requested period, and a true value keeps the device out of the list.
						boolean devicecanInserted = false;

						// a device is skipped when one of its reservations overlaps the requested period
						for (DtRow rowNfc : nfcRows.getRows()) {
							long firstDayReservation = rowNfc.get("deviceReservations_firstDayReservation").getValue(DtNumber.class).getNumber().longValue();
							long lastDayReservation = rowNfc.get("deviceReservations_lastDayReservation").getValue(DtNumber.class).getNumber().longValue();

							// Both bounds are inclusive, so a request of 10..20 overlaps a
							// reservation of 20..25 and that device is skipped, while a
							// reservation of 21..25 lets it through.
							if(reservationToDialog >= firstDayReservation && reservationFromDialog <= lastDayReservation){
								devicecanInserted = true;
							}
						}

						if(!devicecanInserted){
							row = new DtRow();
							row.put("devices_inventoryNumber", ViewQueryExecutor.toGnValue(defTable.getColumnByFieldName("devices_inventoryNumber"), dtrow.get("devices_inventoryNumber"), null, null, null));
							row.put("devices_deviceName", ViewQueryExecutor.toGnValue(defTable.getColumnByFieldName("devices_deviceName"), dtrow.get("devices_deviceName"), null, null, null));
							row.put("devices_subsidiary", ViewQueryExecutor.toGnValue(defTable.getColumnByFieldName("devices_subsidiary"), dtrow.get("devices_subsidiary"), null, null, null));
							row.put("devices_gps", ViewQueryExecutor.toGnValue(defTable.getColumnByFieldName("devices_gps"), dtrow.get("devices_gps"), null, null, null));
							row.put("devices_km", new DtNumber(Double.valueOf(9999999999l)));
							row.put("devices_kmText", new DtText(""));
							row.put("devices_selected", new DtStatus(false));
							rows.getRows().add(row);
						}
					}else{
						row = new DtRow();
						row.put("devices_inventoryNumber", ViewQueryExecutor.toGnValue(defTable.getColumnByFieldName("devices_inventoryNumber"), dtrow.get("devices_inventoryNumber"), null, null, null));
						row.put("devices_deviceName", ViewQueryExecutor.toGnValue(defTable.getColumnByFieldName("devices_deviceName"), dtrow.get("devices_deviceName"), null, null, null));
						row.put("devices_subsidiary", ViewQueryExecutor.toGnValue(defTable.getColumnByFieldName("devices_subsidiary"), dtrow.get("devices_subsidiary"), null, null, null));
						row.put("devices_gps", ViewQueryExecutor.toGnValue(defTable.getColumnByFieldName("devices_gps"), dtrow.get("devices_gps"), null, null, null));
						row.put("devices_km", new DtNumber(Double.valueOf(9999999999l)));
						row.put("devices_kmText", new DtText(""));
						row.put("devices_selected", new DtStatus(false));
						rows.getRows().add(row);
					}
				}
			}

			// The result list replaces the target's data in full. When a query throws, the catch
			// below skips this line, so the target keeps its previous rows.
			dataChanges.setData(rows);

		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
		}
	}

	public void addData(Action2 action, View view) {
		String v1Tag, v2Tag = null;
		// Params are "fromTag,toTag". Any other count leaves both tags null.
		if ((action.getValue() != null) && (action.getValue().split(",").length == 2)) {
			String[] pars = action.getValue().split(",");
			v1Tag = StringHelper.elementAt(pars,0);
			v2Tag = StringHelper.elementAt(pars, 1);
		} else {
			v1Tag = null;
		}

		GnWidgetDataChanges wdgtFrom = findWidget(action, view, v1Tag);
		GnWidgetDataChanges wdgtTo = findWidget(action, view, v2Tag);

		// The source data is added to the target with addData rather than setData.
		wdgtTo.addData(wdgtFrom.getData());
	}

	public boolean generateReport(Action2 action, View view) {
		try{
			// Params: [0] "reportName,outputType", [1..3] to, cc and bcc, [4] "subject,body", [5]
			// table names, [6] documentId/columnId pairs, then one group per report parameter from
			// [7] on. Groups 0 to 6 must all be present.
			String[] properties = action.getValue().split(";");
			String[] reportProperties = properties[0].split(",");
			String[] mailParametersTo = properties[1].split(",");
			String[] mailParametersCc = properties[2].split(",");
			String[] mailParametersBcc = properties[3].split(",");
			String[] mailParametersSubjectAndBody = properties[4].split(",");
			String[] tableNames = properties[5].split(",");
			String[] documentIds = properties[6].split(",");
			// Every group after the seventh is a report parameter, so seven groups give zero
			// parameters and no "parameters" key.
			int parametersSize = properties.length - 7;
			String[] parametersNames = new String[parametersSize];

			String nameOfReport = resolveObrolioValue(action, view, reportProperties[0]).toString();
			String receivedSubject = "";
			String receivedBody = "";
			// Subject and body are read only when both are given. A single entry leaves both
			// empty, and then neither goes into mailParameters.
			if(mailParametersSubjectAndBody.length > 1){
				receivedSubject = resolveObrolioValue(action, view, mailParametersSubjectAndBody[0]).toString();
				receivedBody = resolveObrolioValue(action, view, mailParametersSubjectAndBody[1]).toString();
			}

			int j = 0;
			for(int i = 7; i < properties.length; i++){
				parametersNames[j++] = properties[i];
			}

			JSONObject parameters = new JSONObject();
			JSONObject mailParameters = new JSONObject();
			JSONArray mailArrayTo = new JSONArray();
			// Empty entries, such as the one a blank group yields, are skipped. An address list
			// that ends up empty is left out of the JSON entirely.
			for(String mail: mailParametersTo){
				if(!mail.equals("")){
					mailArrayTo.put(resolveObrolioValue(action, view, mail).toString());
				}
			}
			if(mailArrayTo.length() > 0){
				mailParameters.put("to", mailArrayTo);
			}

			JSONArray mailArrayCc = new JSONArray();
			for(String mail: mailParametersCc){
				if(!mail.equals("")){
					mailArrayCc.put(resolveObrolioValue(action, view, mail).toString());
				}
			}
			if(mailArrayCc.length() > 0){
				mailParameters.put("cc", mailArrayCc);
			}

			JSONArray mailArrayBcc = new JSONArray();
			for(String mail: mailParametersBcc){
				if(!mail.equals("")){
					mailArrayBcc.put(resolveObrolioValue(action, view, mail).toString());
				}
			}
			if(mailArrayBcc.length() > 0){
				mailParameters.put("bcc", mailArrayBcc);
			}

			if(!receivedSubject.equals("")){
				mailParameters.put("subject", receivedSubject);
			}

			if(!receivedBody.equals("")){
				mailParameters.put("body", receivedBody);
			}

			if(mailParameters.length() > 0){
				parameters.put("mailParameters", mailParameters);
			}

			JSONObject reportParameters = new JSONObject();
			JSONArray tables = new JSONArray();
			for(String tableName: tableNames){
				if(!tableName.equals("")){
					JSONObject table = new JSONObject();
					table.put("appId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
					table.put("tableName", resolveObrolioValue(action, view, tableName).toString());
					tables.put(table);
				}
			}
			if(tables.length() > 0){
				reportParameters.put("tables", tables);
			}

			JSONArray jsonArray = new JSONArray();
			if(parametersSize > 0){
				for(int i = 0; i < parametersSize; i++){
					String[] reportParametersAndValues = parametersNames[i].split(",");
					JSONObject parameter = new JSONObject();
					parameter.put("id", resolveObrolioValue(action, view, reportParametersAndValues[0]).toString());

					JSONObject settings = new JSONObject();
					for(int k = 1; k < reportParametersAndValues.length; k++){
						// Settings come in key/value pairs after the id. The k++ in the body
						// together with the loop step moves two places per pair, so "p1,a,x,b,y"
						// gives id p1 and settings {a:x, b:y}.
						settings.put(resolveObrolioValue(action, view, reportParametersAndValues[k]).toString(), resolveObrolioValue(action, view, reportParametersAndValues[k + 1]).toString());
						k++;
					}

					parameter.put("settings", settings);
					jsonArray.put(parameter);
				}
				reportParameters.put("parameters",jsonArray);
			}

			reportParameters.put("locale", ObrolioLauncherApplication.getLocaleTag());
			reportParameters.put("timezone", TimeZone.getDefault().getID());
			reportParameters.put("outputType", resolveObrolioValue(action, view, reportProperties[1]).toString());

			JSONArray jsonDocuments = new JSONArray();
			// Document ids come in pairs of documentId and columnId, so "d1,c1,d2,c2" gives two
			// entries. A single entry, including the empty one from a blank group, adds none.
			if(documentIds.length > 1){
				for(int i = 0; i < documentIds.length; i+=2){
					JSONObject jsonDocument = new JSONObject();
					jsonDocument.put("documentId", resolveObrolioValue(action, view, documentIds[i]).toString());
					jsonDocument.put("columnId", resolveObrolioValue(action, view, documentIds[i + 1]).toString());

					jsonDocuments.put(jsonDocument);
				}
			}

			if(jsonDocuments.length() > 0){
				parameters.put("saveReportToDocument", jsonDocuments);
			}

			parameters.put("reportParameters", reportParameters);


			HashMap<String, Object> reportRequest = new HashMap<String, Object>();
			reportRequest.put("reportId", nameOfReport);
			reportRequest.put("parameters", parameters.toString());

			// The report is queued under its name with the finished JSON and the user of the
			// current activity, which must be a LayoutActivity.
			StorageManager.getInstance().getReportManager(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).addReport(nameOfReport, parameters.toString(),
					((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getAgUser());

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;

	}

	public boolean checkRowsCount(Action2 action, View view){
		GnWidgetDataChanges rowsWidget = null;
		GnWidgetDataChanges numberWidget = null;

		// Params are "rowsTag,numberTag". Without a comma the check is always false.
		if(action.getValue().contains(",")){
			String[] properties = action.getValue().split(",");
			final String rowsTag = properties[0];
			String numberTag = properties[1];

			// A tag such as "rows(x)" is looked up as "rows". Everything from the last '(' on is
			// dropped.
			if (rowsTag.contains("(") && rowsTag.contains(")")) {
				rowsWidget = findWidget(action, view, rowsTag.substring(0, rowsTag.lastIndexOf("(")));
			} else {
				rowsWidget = findWidget(action, view, rowsTag);
			}
			numberWidget = findWidget(action, view, numberTag);

			Integer number = null;
			if (numberWidget.getDataType() == DataType.NUMBER && numberWidget.getData() != null) {
				number = numberWidget.getData().getValue(DtNumber.class).getNumber().intValue();
			}

			if (rowsWidget.getData() == null)
				return false;

			DtRows rows = rowsWidget.getData().getValue(DtRows.class);


			if(rows == null && !(rows instanceof List)){
				return false;
			}
			if (number == null && !NumberUtils2.isInteger(String.valueOf(number)))
				return false;

			int i = Integer.valueOf(String.valueOf(number));

			// True only when the row count is one more than the number, so a number of 5 matches 6
			// rows.
			int j = i + 1;

			return rows.getRows().size() == j;
		}

		return false;
	}

	public void storeRowsSize(Action2 action, View view) {

		int size = 0;
		String dataName = null;
		String varName = null;

		// Params are "dataTag,varTag". Without a comma both tags stay null.
		if (action.getValue().contains(",")) {
			dataName = action.getValue().split(",")[0];
			varName = action.getValue().split(",")[1];
		}

		GnValue data = findWidget(action, view, dataName).getData();


		// Null data, or a data type with no case below, stores 0 with the "#" format.
		DtNumber dtNumber = new DtNumber(Double.valueOf(size), "#");

		if (data != null) {
			switch (data.getDataType()) {
				case DOCUMENTS:
				case VIDEO:
				case AUDIO:
				case PICTURES:
				case SIGNATURES:
					size = data.getValue(DtMedia.class).getMediaAddress().size();
					break;
				case PHONENUMBERS:
					size = data.getValue(DtPhoneNumbers.class).getPhoneNumbers().size();
					break;
				case EMAIL:
					size = data.getValue(DtEmail.class).getEmails().size();
					break;
				case ROWS:
					size = data.getValue(DtRows.class).getRows().size();
					break;
				case ROWSCOLUMN:
					size = data.getValue(DtRowsColumn.class).getRowsColumn().size();
					break;
			}

			dtNumber = new DtNumber(Double.valueOf(size), "#");
		}

		GnWidgetDataChanges widget = findWidget(action, view, varName);
		if (widget != null) {
			widget.setData(dtNumber);
		} else {
			AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "rowsSize(): Variable " + varName + " is missing!");
		}
	}

	public boolean compareWidgetContent(Action2 action, View applicationView) {

		// Params are "comparator,aRef" or "comparator,aRef,bRef". With only two entries, b is
		// resolved from a null reference.
		String comparatorText, aId, bId;
		try {
			ArrayList<String> params = new ArrayList<>(Arrays.asList(action.getValue().split(",")));
			comparatorText = params.get(0);

			// log comparator and its params
			AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, "comparator", comparatorText);

			aId = params.get(1);
			if (params.size() == 3) {
				bId = params.get(2);
			} else {
				bId = null;
			}

			GnValue a = resolveObrolioValue(action, applicationView, aId);
			GnValue b = resolveObrolioValue(action, applicationView, bId);

			// log comparator params with names and values
			AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, aId, a != null ? a.toString() : null);
			AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, bId, b != null ? b.toString() : null);

			if (comparatorText != null) {
				ComparatorUtils2.ComparatorType comparatorType = ComparatorUtils2.ComparatorType.fromLabel(comparatorText);
				boolean result = ComparatorUtils2.compare(comparatorType, a, b);
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only the false paths reach this log. A successful comparison returns above without
		// logging a result.
		AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "result", Boolean.toString(false));

		return false;
	}

	public void addPointerToAssignment(Action2 action, View view) {
		// Params are "sourceTag,targetTag". The source must hold a pointer or lookup, and the
		// target must hold an assignment.
		String[] params = action.getValue().split(",");
		String sourceTag = params[0];
		String targetTag = params[1];
		GnWidgetDataChanges source = findWidget(action, view, sourceTag);
		if ((source.getDataType() != DataType.POINTER) && (source.getDataType() != DataType.LOOKUP)) {
			AppLogger.log(AppLogger.LogGroup.ACTION, WidgetActions.logTag, "addPointerToAssignment(): Source " + sourceTag
					+ "must be of pointer or lookup DT!");
			return;
		}
		GnWidgetDataChanges target = findWidget(action, view, targetTag);
		if (target.getDataType() != DataType.ASSIGNMENT) {
			AppLogger.log(AppLogger.LogGroup.ACTION, WidgetActions.logTag, "addPointerToAssignment(): Target " + targetTag
					+ " must be of assignment DT!");
			return;
		}
		DtAssignmentItem destPointer = new DtAssignmentItem();
		if (source.getDataType() == DataType.POINTER) {
			DtPointer sourcePointer = source.getData().getValue(DtPointer.class);
			destPointer.put("id", sourcePointer.getId());
			destPointer.put("name", sourcePointer.getValue());
		} else {
			DtLookup lookUp = source.getData().getValue(DtLookup.class);
			destPointer.put("id", lookUp.getReference());
			destPointer.put("name", lookUp.getValue());
		}
		// Items are matched by id alone, so a second pointer to the same record is skipped even
		// when its name differs.
		if (target.getData() != null) {
			// get the existing assignment object
			DtAssignment assignment = target.getData().getValue(DtAssignment.class);
			// first check if this pointer is already in the assignment list
			for (DtAssignmentItem a : assignment.getAssignmentList()) {
				if (a.get("id").equals(destPointer.get("id"))) {
					AppLogger.log(AppLogger.LogGroup.ACTION, WidgetActions.logTag, "addPointerToAssignment(): Pointer with id: "
							+ destPointer.get("id") + " already exists in " + targetTag + ". Skipping!");
					return;
				}
			}
			// The item is added to the list held by the existing assignment, and setData is not
			// called for this path.
			assignment.getAssignmentList().add(destPointer);
		} else {
			DtAssignment assignment = new DtAssignment();
			assignment.getAssignmentList().add(destPointer);
			target.setData(assignment);
		}
	}

	public void geocode(Action2 action, View applicationView) {
		// Params are "targetTag,queryTag". The query widget must hold text.
		String targetTag = action.getValue().split(",")[0];
		String queryTag = action.getValue().split(",")[1];

		if (targetTag == null || queryTag == null) {
			AppLogger.log(AppLogger.LogGroup.ACTION, WidgetActions.logTag, "Geocode: Target and query must be entered.");
			return;
		}

		final GnWidgetDataChanges target = findWidget(action, applicationView, targetTag);
		GnValue data = (findWidget(action, applicationView, queryTag)).getData();

		if(data == null || data.getDataType() != DataType.TEXT){
			AppLogger.log(AppLogger.LogGroup.ACTION, WidgetActions.logTag, "Geocode: Query data must not be null and has to be of datatype 'text'. Aborting.");
			return;
		}else if (!(target instanceof GnWidgetDataChanges)){
			AppLogger.log(AppLogger.LogGroup.ACTION, WidgetActions.logTag, "Geocode: Target must be valid obrolio widget which can store and get data. Aborting.");
			return;
		}

		NominatimGeocoder.INSTANCE.geocode(data.getValue(DtText.class).getText(), new Continuation<Object>(){

			private void onFound(GnWidgetDataChanges target, DtGps gps, View applicationView, Action2 action){
				target.setData(gps);
				// The follow-up action is read from the view tag under this exact key. The
				// not-found key below is spelled with a capital C in "GeoCode", so the two keys
				// are not symmetric.
				Action2 found = new Action2("gn:act_setOnGeocodeFound", StringHelper.getMapValueTrimmed("gn:act_setOnGeocodeFound", applicationView.getTag()));
				// The parent link ties the follow-up to the geocode action that started it.
				found.setParent(action);
				WidgetActions.getActionRunner(WidgetActions.this).resolveAction(found, applicationView);
			}

			private void onNotFound(View applicationView, Action2 action){
				Action2 notFound = new Action2("gn:act_setOnGeoCodeNotFound", StringHelper.getMapValueTrimmed("gn:act_setOnGeoCodeNotFound", applicationView.getTag()));
				notFound.setParent(action);
				WidgetActions.getActionRunner(WidgetActions.this).resolveAction(notFound, applicationView);
			}

			@Override
			public void resumeWith(Object result) {
				// Any result other than an array of hits, for example a failure, is only logged,
				// and neither follow-up action runs.
				if(!(result instanceof NominatimGeocodeResult[])){
					AppLogger.log(AppLogger.LogGroup.ACTION, WidgetActions.getLogTag(), "Geocode: action failure.");
					return;
				}else{
					NominatimGeocodeResult[] locations = ((NominatimGeocodeResult[])result);
					AppLogger.log(AppLogger.LogGroup.ACTION, WidgetActions.getLogTag(), "Geocode: coordinates results received. Results size:" + locations.length);
					// Only the first hit is used. Its lat and lon strings are parsed as doubles,
					// and a non-numeric value throws here.
					if(locations.length > 0){
						DtGps gps = new DtGps();
						gps.setLatitude(Double.parseDouble(locations[0].getLat()));
						gps.setLongitude(Double.parseDouble(locations[0].getLon()));

						((LayoutActivity)StorageManager.getInstance().getCurrentActivity()).runOnUiThread(()-> onFound(target, gps, applicationView, action));
					}else{
						((LayoutActivity)StorageManager.getInstance().getCurrentActivity()).runOnUiThread(()-> onNotFound(applicationView, action));
					}
				}
			}

			@Override
			public CoroutineContext getContext(){
				return EmptyCoroutineContext.INSTANCE;
			}
		});
	}

    public boolean isRowIndexInRange(Action2 myAction, View view)
    {
        // Params without a comma always yield false.
        if (myAction.getValue().contains(","))
        {

            // The params are "table,rowIndexWidget". Only the first two entries are read.
            String tableName = myAction.getValue().split(",")[0];
            String rowId = myAction.getValue().split(",")[1];


            // A trailing "(...)" suffix is cut at the last '(' before lookup, so "rows(2)" looks
            // up "rows".
            if (tableName.contains("(") && tableName.contains(")"))
            {
                tableName = tableName.substring(0, tableName.lastIndexOf("("));
            }

            GnWidgetDataChanges table = findWidget(myAction, view, tableName);

            GnWidgetDataChanges row = findWidget(myAction, view, rowId);

            Integer intId = null;
            // The index is taken only from a NUMBER widget that holds data. Otherwise intId stays
            // null and the method returns false.
            if (row.getDataType() == DataType.NUMBER && row.getData() != null)
            {
                intId = row.getData().getValue(DtNumber.class).getNumber().intValue();
            }
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "String value of index:" + intId);

            DtRows rows = table.getData().getValue(DtRows.class);
            if (rows != null)
            {
                String stringIntValue = String.valueOf(intId);
                if (intId != null && NumberUtils2.isInteger(stringIntValue))
                {
                    int startId = Integer.valueOf(stringIntValue);
                    startId++;
                    // startId is the index plus one, so this returns true only when 1 <= index <=
                    // size - 2. With 5 rows, index 3 gives startId 4 and returns true; index 0
                    // gives startId 1 and index 4 gives startId 5 (equal to size), and both return
                    // false.
                    if (rows.getRows().size() != startId && startId != 1)
                        if (startId < rows.getRows().size() && startId > 0)
                        {
                            return true;
                        }
                }
            }

        }

        return false;
    }

    public boolean saveQuestionnaire(Action2 myAction, View view)
    {

        try
        {
            GnQuestionnaire questionnaire = (GnQuestionnaire) findWidget(myAction, view, myAction.getValue());
            // The answers on the visible page are stored first, so getResults() below includes
            // them.
            questionnaire.storeCurrentPageResults();

            // A transaction is opened only if none is running, so a surrounding transaction is
            // joined rather than restarted. endTransaction at the end closes it and decides the
            // return value.
            if (!StorageManager.getInstance().isInTransaction())
            {
                StorageManager.getInstance().setInTransaction(true);
            }

            Set<String> keySet = questionnaire.getResults().keySet();

            // Each non-null answer becomes its own row in resultsTableName. Every row carries the
            // questionnaire name pointer and the label pointer for that answer key.
            for (String key : keySet)
            {
                GnValue value = questionnaire.getResults().get(key);

                // Ignore null value
                if (value == null)
                    continue;

                DtRow row = new DtRow();
                DtPointer configurationSetNamePointer = questionnaire.configurationSetNamePointer;
                row.put(questionnaire.resultsTableName + "_questionnaireName", configurationSetNamePointer);


                GnValue alPointers = questionnaire.alPointers.get(key);
                row.put(questionnaire.resultsTableName + "_labelValue", alPointers);

                DataType dataType = value.getDataType();
                // Column names are resultsTableName plus a suffix chosen by value type. Types not
                // listed here only get the name and label columns.
                switch (dataType)
                {
                    case NUMBER:
                        row.put(questionnaire.resultsTableName + "_numberValue", value);
                        break;
                    case TEXT:
                        row.put(questionnaire.resultsTableName + "_textValue", value);
                        break;
                    case DATE:
                        row.put(questionnaire.resultsTableName + "_dateValue", value);
                        break;
                    case PHONENUMBERS:
                        row.put(questionnaire.resultsTableName + "_phoneNumbersValue", value);
                        break;
                    case STATUS:
                        row.put(questionnaire.resultsTableName + "_statusValue", value);
                        break;
                    // Signatures share the picture column with pictures.
                    case SIGNATURES:
                    case PICTURES:
                        row.put(questionnaire.resultsTableName + "_pictureValue", value);
                        break;
                    case DATETIME:
                        row.put(questionnaire.resultsTableName + "_dateTimeValue", value);
                        break;
                    default:
                        break;
                }

                // Saving external data
                HashMap<String, String> extData = questionnaire.externalData;
                // externalData maps a target column id to the id of a widget. That widget's
                // current value is copied into every answer row under that column, and widgets
                // without data are left out.
                if (extData != null)
                {
                    Set<String> keys = extData.keySet();
                    for (String kKey : keys)
                    {
                        GnWidgetDataChanges extargetValue = findWidget(myAction, view, questionnaire.externalData.get(kKey));
                        GnValue extWidgetData = extargetValue.getData();
                        if (extWidgetData != null)
                        {
                            // The value is relabelled with the target column id before it is put
                            // into the row under that key.
                            extWidgetData.setColumn_Id(kKey);
                            row.put(kKey, extWidgetData);
                        }
                    }
                }

                StorageManager.getInstance().insertRow(questionnaire.resultsTableName, row);

            }
            // The questionnaire is rebuilt after all rows are inserted, which discards the answers
            // shown.
            questionnaire.removeAllViews();
            questionnaire.setupWidget();
            return endTransaction(myAction, view);

        } catch (Exception e)
        {
            // Any failure, including a widget that is not a GnQuestionnaire, returns false.
            e.printStackTrace();
            return false;
        }
    }

    // The first id is the target field, the following ids are concatenated into it
    public void copyTextFields(Action2 myAction, View view)
    {
        ArrayList<String> arrID;
        String texfieldID;
        View targetView = null;
        StringBuilder stringBuilder = new StringBuilder();

        // String.split always yields at least one entry, so the first id is always the target.
        arrID = new ArrayList<String>(Arrays.asList(myAction.getValue().split(",")));

        if (arrID.size() > 0)
        {
            texfieldID = arrID.get(0);
            targetView = ViewUtils2.findViewAny(view, texfieldID);
        }

        // Without a target view nothing is read or written.
        if (targetView == null)
        {
            return;
        }
        // Sources are concatenated in order with no separator. With "total,first,last", total gets
        // first's text immediately followed by last's text. Missing ids and non-text views are
        // skipped.
        for (int i = 1; i < arrID.size(); i++)
        {
            String eText = arrID.get(i);
            View mView = ViewUtils2.findViewAny(view, eText);

            if (mView == null)
                continue;
            if (!(mView instanceof GnEditText) && !(mView instanceof EditText))
                continue;

            if (mView instanceof EditText)
            {
                EditText mText = (EditText) mView;
                stringBuilder.append(mText.getText().toString());
            } else if (mView instanceof GnEditText)
            {
                GnEditText mEditText = (GnEditText) mView;
                stringBuilder.append(mEditText.getEditText().getText().toString());
            }
        }
        // A target that is neither EditText nor GnEditText is left unchanged.
        if (targetView instanceof EditText)
            ((EditText) targetView).setText(stringBuilder.toString());
        else if (targetView instanceof GnEditText)
            ((GnEditText) targetView).getEditText().setText(stringBuilder.toString());
    }

    // Parameters: target[,index];column,...;source,...
    public void addRowFromSources(Action2 myAction, View action)
    {
        // An example of the format is "list,idxWidget;name,email;srcName,srcEmail". Columns and
        // sources pair up by position.
        String[] parts = myAction.getValue().split(";");
        String[] info = parts[0].split(",");
        String[] columns = null;
        if (parts.length > 1)
            columns = parts[1].split(",");
        String[] sources = null;
        if (parts.length > 1)
            sources = parts[2].split(",");

        // -1 means append at the end. An index that cannot be resolved as a number leaves it at
        // -1.
        int targetIndex = -1;
        String targetId = info[0];
        String index = info.length > 1 ? info[1] : "";

        AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, myAction, "targetId", targetId);

        GnWidgetDataChanges changes = findWidget(myAction, action, targetId);

        // Only container types that hold a list of entries are accepted. Anything else, including
        // a missing widget, is only logged.
        if (changes != null && (changes.getDataType() == DataType.ROWS || changes.getDataType() == DataType.ROWSCOLUMN || changes.getDataType() == DataType.EMAIL || changes.getDataType() == DataType.ASSIGNMENT || changes.getDataType() == DataType.DOCUMENTS || changes.getDataType() == DataType.PICTURES ||
                changes.getDataType() == DataType.SIGNATURES))
        {

            GnValue value = changes.getData();


            if (!index.equals(""))
            {
                GnValue destVal = resolveObrolioValue(myAction, action, index);
                try
                {
                    targetIndex = destVal.getValue(DtNumber.class).getNumber().intValue();
                } catch (Exception e)
                {
                    // keep appending at the end
                }

            }

            AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, myAction, "columns", String.join("\\|", columns));
            AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, myAction, "targetIndex", Integer.toString(targetIndex));

            // A widget without data gets an empty container of its own type, and that container is
            // attached to the widget before any row is built.
            if (changes.getData() == null)
            {
                switch (changes.getDataType())
                {
                    case ROWS:
                        value = new DtRows();
                        break;
                    case ROWSCOLUMN:
                        value = new DtRowsColumn();
                        break;
                    case EMAIL:
                        value = new DtEmail();
                        break;
                    case DOCUMENTS:
                        value = new DtDocuments();
                        break;
                    case PICTURES:
                        value = new DtPictures();
                        break;
                    case SIGNATURES:
                        value = new DtSignatures();
                        break;
                    case ASSIGNMENT:
                        value = new DtAssignment();
                        break;
                }
                changes.setData(value);
            }

            if (value == null)
            {
                value = new DtRows();
            }


            Object row = null;

            // The entry type follows the container type. ROWSCOLUMN has no entry object; the
            // source value itself becomes the entry.
            switch (value.getDataType())
            {

                case EMAIL:
                    row = new EmailAddress();
                    break;
                case DOCUMENTS:
                case SIGNATURES:
                case PICTURES:
                    row = new MediaAddress();
                    break;
                case ASSIGNMENT:
                    row = new DtAssignmentItem();
                    break;
                case ROWS:
                    row = new DtRow();
                    break;
                case ROWSCOLUMN:
                    row = null;
                    break;
                default:
                    row = new HashMap<String, GnValue>();
                    ((HashMap<String, GnValue>) row).put("_id", new DtText(""));
                    break;
            }

            for (int i = 0; i < columns.length; i++)
            {
                // A source that does not resolve is skipped, so its column stays absent from the
                // entry.
                GnValue source = resolveObrolioValue(myAction, action, sources[i]);
                if (source == null)
                {
                    AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Add row source value is missing, skipping source:" + sources[i]);
                    continue;
                }
                AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, myAction, "sources", sources[i] + "\\|" + source);

                switch (value.getDataType())
                {
                    // Email columns are written as plain text from the source.
                    case EMAIL:
                        ((EmailAddress) row).put(columns[i], source.getValue(DtText.class).getText());
                        continue;

                    case DOCUMENTS:
                    case SIGNATURES:
                    case PICTURES:
                        // One FileInfo is created on the first media column and then reused, so
                        // all media columns fill the same entry.
                        MediaAddress mRow = (MediaAddress) row;
                        FileInfo fi = null;
                        if (mRow.getFileInfo() != null)
                        {
                            fi = mRow.getFileInfo();
                        }
                        else
                        {
                            fi = new FileInfo();
                            mRow.setFileInfo(fi);
                        }


                        // When a source is itself media, the address of its first item is copied
                        // onto the entry. An empty media source leaves the address unchanged.
                        if (source instanceof DtMedia)
                        {
                            DtMedia mMedia = source.getValue(DtMedia.class);
                            if (mMedia.getMediaAddress().size() > 0)
                                mRow.setMediaAddress(source.getValue(DtMedia.class).getMediaAddress().get(0).getMediaAddress());
                        }

                        // Column names select FileInfo fields. Unknown names are ignored. size is
                        // truncated to int and timestamp to long.
                        switch (columns[i])
                        {
                            case "id":
                                fi.setId(source.getValue(DtText.class).getText());
                                break;
                            case "filename":
                                fi.setFilename(source.getValue(DtText.class).getText());
                                break;
                            case "uploadedBy":
                                fi.setUploadedBy(source.getValue(DtText.class).getText());
                                break;
                            case "size":
                                fi.setSize(source.getValue(DtNumber.class).getNumber().intValue());
                                break;
                            case "timestamp":
                                fi.setTimestamp(source.getValue(DtNumber.class).getNumber().longValue());
                                break;
                            case "thumbnailId":
                                fi.setThumbnailId(source.getValue(DtText.class).getText());
                                break;
                        }
                        break;

                    case ASSIGNMENT:
                        ((HashMap<String, GnValue>) row).put(columns[i], source.getValue(DtText.class));
                        continue;
                    case ROWS:
                        ((HashMap<String, GnValue>) row).put(columns[i], source);
                        continue;

                    // Each resolved source replaces the previous one, so a ROWSCOLUMN entry is the
                    // last resolved source.
                    case ROWSCOLUMN:
                        row = source;
                        continue;
                    default:
                        ((HashMap<String, GnValue>) row).put(columns[i], source);

                }
            }

            AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, myAction, "addedRow", row != null ? row.toString() : "NULL");

            // Each branch logs the list size before and after, so the logs show whether the entry
            // was added.
            if (targetIndex == -1)
            {
                switch (value.getDataType())
                {
                    case EMAIL:
                        AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtEmail.class).getEmails().size());
                        value.getValue(DtEmail.class).getEmails().add((EmailAddress) row);
                        AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtEmail.class).getEmails().size());
                        break;

                    case ASSIGNMENT:
                        AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtAssignment.class).getAssignmentList().size());
                        value.getValue(DtAssignment.class).getAssignmentList().add((DtAssignmentItem) row);
                        AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtAssignment.class).getAssignmentList().size());
                        break;
                    case SIGNATURES:
                    case PICTURES:
                    case DOCUMENTS:
                        AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtMedia.class).getMediaAddress().size());
                        value.getValue(DtMedia.class).getMediaAddress().add((MediaAddress) row);
                        AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtMedia.class).getMediaAddress().size());
                        break;
                    case ROWS:
                        AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRows.class).getRows().size());
                        value.getValue(DtRows.class).getRows().add((DtRow) row);
                        AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRows.class).getRows().size());
                        break;
                    case ROWSCOLUMN:
                        AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRowsColumn.class).getRowsColumn().size());
                        value.getValue(DtRowsColumn.class).getRowsColumn().add((GnValue) row);
                        AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRowsColumn.class).getRowsColumn().size());
                        break;

                }
            } else
            {
                // List.add(index, e) throws when index < 0 or index > size. The catch below then
                // appends instead. With 3 entries, index 5 ends up at position 3.
                try
                {
                    switch (value.getDataType())
                    {
                        case EMAIL:
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtEmail.class).getEmails().size());
                            value.getValue(DtEmail.class).getEmails().add(targetIndex, (EmailAddress) row);
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtEmail.class).getEmails().size());
                            break;

                        case ASSIGNMENT:
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtAssignment.class).getAssignmentList().size());
                            value.getValue(DtAssignment.class).getAssignmentList().add(targetIndex, (DtAssignmentItem) row);
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtAssignment.class).getAssignmentList().size());
                            break;
                        case SIGNATURES:
                        case PICTURES:
                        case DOCUMENTS:
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtMedia.class).getMediaAddress().size() + "");
                            value.getValue(DtMedia.class).getMediaAddress().add(targetIndex, (MediaAddress) row);
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtMedia.class).getMediaAddress().size());
                            break;
                        case ROWS:
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRows.class).getRows().size());
                            value.getValue(DtRows.class).getRows().add(targetIndex, (DtRow) row);
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRows.class).getRows().size());
                            break;
                        case ROWSCOLUMN:
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRowsColumn.class).getRowsColumn().size());
                            value.getValue(DtRowsColumn.class).getRowsColumn().add(targetIndex, (GnValue) row);
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRowsColumn.class).getRowsColumn().size());
                            break;
                    }

                } catch (Exception e)
                {
                    // Index insert failed: append at the end instead
                    switch (value.getDataType())
                    {
                        case EMAIL:
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtEmail.class).getEmails().size());
                            value.getValue(DtEmail.class).getEmails().add((EmailAddress) row);
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtEmail.class).getEmails().size());
                            break;

                        case ASSIGNMENT:
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtAssignment.class).getAssignmentList().size());
                            value.getValue(DtAssignment.class).getAssignmentList().add((DtAssignmentItem) row);
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtAssignment.class).getAssignmentList().size());
                            break;

                        case SIGNATURES:
                        case DOCUMENTS:
                        case PICTURES:
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtMedia.class).getMediaAddress().size());
                            value.getValue(DtMedia.class).getMediaAddress().add((MediaAddress) row);
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtMedia.class).getMediaAddress().size());
                            break;
                        case ROWS:
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRows.class).getRows().size());
                            value.getValue(DtRows.class).getRows().add((DtRow) row);
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRows.class).getRows().size());
                            break;
                        case ROWSCOLUMN:
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRowsColumn.class).getRowsColumn().size());
                            value.getValue(DtRowsColumn.class).getRowsColumn().add((GnValue) row);
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, myAction, "rowsCountTarget", "" + value.getValue(DtRowsColumn.class).getRowsColumn().size());
                            break;
                    }
                }

            }

            // The value is set again so the widget also holds a container that was created above.
            changes.setData(value);


        } else
        {
			AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "Variable (" + targetId + ") data type must be ROWS or ROWSCOLUMN or EMAIL or DOCUMENTS or ASSIGNMENT or PICTURES or SIGNATURES!");
        }
    }

    /**
     * Params hold only the target id. The target must be a Number widget, and it receives the
     * remaining battery capacity as a percentage.
     */
    public void readBatteryLevel(Action2 action , View v){
        String targetId = action.getValue();
        if(targetId==null){
            AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "getAndroidBatteryLevel targetId must be entered.");
            return;
        }
        GnWidgetDataChanges w = findWidget(action , v, targetId );
        if(w==null){
            AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "getAndroidBatteryLevel Target not found:" + targetId );
            return;
        }
        if(!(w.getDataType() == DataType.NUMBER)){
            AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "getAndroidBatteryLevel must be Number DT. Aborting" );
            return;
        }

        BatteryManager bm = (BatteryManager)ObrolioLauncherApplication.instance.getApplicationContext().getSystemService(Context.BATTERY_SERVICE);
        int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

        w.setData(new DtNumber(batLevel));
    }

    /**
     * Returns false when the device has no NFC adapter or NFC is switched off.
     */
    public boolean isNfcEnabled(Action2 action, View v) {
        NfcManager m = (NfcManager) StorageManager.getInstance().getActivity().getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = m.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Params take the form "variableTarget,valueSource", and only the first two comma parts are
     * used. Params without a comma stop the action.
     */
    public void saveToVariable(Action2 action, View v) {
        System.currentTimeMillis();
        widgetId(v);

        String targetId=null, valueTargetId=null;
        if(action.getValue().contains(",")){
            targetId = action.getValue().split(",")[0];
            valueTargetId = action.getValue().split(",")[1];
        }
        if(valueTargetId==null){
            AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "Value for save to variable is empty. Stoping action.");
            return;
        }

        GnWidgetDataChanges w = findWidget(action, v, targetId);
        if(w==null || !(w instanceof Variable)){
            AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "Variable not found, stopping action." );
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING , null ,
                    ResourceManager.getInstance().getStringForApp("@string/$msgBoxActionVariableNotFound") + targetId );
            return;
        }
        Variable var = (Variable)w;

        // The resolved value may be null. It is still stored and is logged as "NULL".
        GnValue gnVal = resolveObrolioValue(action, v, valueTargetId);

        // The variable prefix is removed so storage is keyed by the bare variable name, scoped by
        // the current app id.
        String targetIdVal = targetId.replace(ResourcePaths.VARIABLE_PREFIX , "");

        VariableDao.INSTANCE.updateValue(
                targetIdVal,
                ObrolioLauncherApplication.getAppState().getObrolioApp().getAppId(),
                var.getDefaultValue(),
                gnVal );

        String debugValue= "NULL";
        if(gnVal!=null) debugValue=gnVal.toString();
        AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "Saving value from target " + valueTargetId + " to var of type " +
        									var.getDataType().toString() + ", default value: " + var.getDefaultValue() + ", value: " + debugValue);
    }


    /**
     * The action's params are replaced with the view tag's "gn:act_setOnWiFi" value and stay
     * replaced after this call. The original params are applied as the query to the resolved
     * actions.
     */
    public void scanWifi(Action2 action, View v) {
        String oldParams = action.getValue();
        String gn_act_setOn = StringHelper.getMapValueTrimmed("gn:act_setOnWiFi", v.getTag());
        action.setValue(gn_act_setOn);
        ActionList actions = actionRunner.resolve(action);
        if(actions!=null) actions = actionRunner.applyQuery(actions, oldParams);
        AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "WIFI SCAN VALUE : " + action.getValue());
        actionRunner.executeActions(actions , v);
    }

    /**
     * Params take the form "rowsTarget;col1,col2;widget1,widget2". Columns and widgets are paired
     * by index, so the widget list needs at least as many entries as the column list.
     */
    public void addRowsColumn(Action2 action, View v) {
        String[] params = action.getValue().split(";");
        String targetId = params[0];
        String[] columns = params[1].split(",");
        String[] widgets = params[2].split(",");

        if(targetId==null){
            AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "addRowsColumn targetId must be entered.");
            return;
        }

        GnValue val = resolveObrolioValue(action, v, targetId);
        if(val==null){
            AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "addRowsColumn - no existing data. Aborting" );
            return;
        }
        if(!(val.getDataType() == DataType.ROWS)){
            AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "addRowsColumn must be Rows DT. Aborting" );
            return;
        }

        DtRows data = val.getValue(DtRows.class);
        // Every row receives the same widget values for the listed columns.
        for(DtRow row : data.getRows()){
            for(int i = 0 ; i < columns.length ; i++) {
                GnWidgetDataChanges w = findWidget(action , v, widgets[i] );
                row.put(columns[i] , w.getData());
            }
        }

        GnWidgetDataChanges w = findWidget(action , v, targetId);
        // The filled rows value is set back on the target widget.
        w.setData(val);
        AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "addRowsColumn - columns added" );
    }

    public void attachFilesFromRow(Action2 action, View v){
        // Params take the form
        // "table,rowIdTarget,columnTarget;succTarget,succEvent[,failTarget,failEvent];progressTarget".
        // Only the first part is required.
        String[] params = action.getValue().split(";");
        String[] rowsTargets = params[0].split(",");
        String[] callbacks = null;
        if(params.length > 1) callbacks = params[1].split(",");
        String progressTarget = null;
        if(params.length > 2) progressTarget = params[2];

        String logRowsTargetId = StringHelper.elementAt(rowsTargets, 0);
        String rowIdTarget = StringHelper.elementAt(rowsTargets , 1);
        String columnTarget = StringHelper.elementAt(rowsTargets , 2);
        StringHelper.elementAt(rowsTargets , 3);

        String onSuccCbTraget = null;
        if(callbacks != null) onSuccCbTraget = StringHelper.elementAt(callbacks , 0);
        String onSuccCbEvent = null;
        if(callbacks != null) onSuccCbEvent = StringHelper.elementAt(callbacks , 1);
        String onFailCbTraget = null;
        if(callbacks != null && callbacks.length > 2) onFailCbTraget = StringHelper.elementAt(callbacks , 2);
        String onFailCbEvent = null;
        if(callbacks != null && callbacks.length > 2) onFailCbEvent = StringHelper.elementAt(callbacks , 3);

        // With fewer than three callback entries, a failure reuses the success target and event,
        // so both outcomes fire the same trigger.
        if(onFailCbTraget == null){
            onFailCbTraget = onSuccCbTraget;
            onFailCbEvent = onSuccCbEvent;
        }

        // fetch data from table
        GnWidgetDataChanges rowIdWdg = findWidget(action , v, rowIdTarget );
        GnWidgetDataChanges columnNameWdg = findWidget(action , v, columnTarget);
        GnWidgetDataChanges progressWdg = null;
        if(progressTarget != null){
            progressWdg = findWidget(action, v, progressTarget);
        }

        // widgets not found
        if(rowIdWdg==null || columnNameWdg == null){
            AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "RowId target or columnName target that holds value can not be found, rowId:" + (String) null + ", columnName:" + (String) null );
            return;
        }

        if(logRowsTargetId == null){
            AppLogger.log(AppLogger.LogGroup.ACTION , WidgetActions.logTag , "tableId can not be null" );
            return;
        }
        // The progress widget is cleared before the lookup. Each finished download then sets it to
        // that file's id, so it ends up holding the id of whichever download finished last.
        if(progressWdg != null) progressWdg.setData(new DtText(""));

        GnValue rowId = rowIdWdg.getData();
        GnValue columnName = columnNameWdg.getData();

        // widgets values are null
        if(rowId == null || columnName == null){
            AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "RowId target or columnName target values are null, rowId:" + (String) null + ", columnName:" + (String) null );
            return;
        }
        // widgets values types are not TEXT
        if(!(rowId.getDataType() == DataType.TEXT) || !(columnName.getDataType() == DataType.TEXT) ){
            AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "RowId target or columnName target datatypes are invalid they must be \"text\", rowId:" + rowId.getDataType() + ", columnName:" + columnName.getDataType() );
            return;
        }

        final String rId = rowId.getValue(DtText.class).getText();
        String columnNmb = columnName.getValue(DtText.class).getText();

        final Set< String > rowIdSet = new HashSet<>();
        rowIdSet.add(rId);

        String tableName = StorageManager.getDatabaseName(logRowsTargetId);
        StorageManager.releaseTable(logRowsTargetId);

        // fetch data from database
        DtRows rows = ViewQueryExecutor.rowsFromDocIds(StorageManager.getInstance().getDatabases().getDatabase(tableName) , rowIdSet, QueryType.REGULAR , null);
        // Exactly one document must match the row id. Zero matches or several matches abort
        // without triggering any callback.
        if(rows.getRows().size() != 1){
            AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "invalid number of documents returned from database by rowId: " + rId );
            return;
        }

        GnValue attachmentColumnVal = rows.getRows().get(0).get(columnNmb);

        if(attachmentColumnVal == null){
            AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "no existing attachment column: " + columnNmb + ", in record: " + rows.getRows().get(0) );
            return;
        }
        // Only media columns (pictures, video, documents, audio, signatures) are accepted, because
        // their value is read as DtMedia below.
        if(!(attachmentColumnVal.getDataType() == DataType.PICTURES)
           && !(attachmentColumnVal.getDataType() == DataType.VIDEO)
           && !(attachmentColumnVal.getDataType() == DataType.DOCUMENTS)
           && !(attachmentColumnVal.getDataType() == DataType.AUDIO)
           && !(attachmentColumnVal.getDataType() == DataType.SIGNATURES)
        ){
            AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "invalid datatype of column with attachments: " + columnNmb + ", column datatype: " + attachmentColumnVal.getDataType() );
            return;
        }

        DtMedia mediaColumn = attachmentColumnVal.getValue(DtMedia.class);
        List<MediaAddress> files = mediaColumn.getMediaAddress();
        // A row with no attachments ends the action without firing any callback.
        if(files == null || files.size() == 0){
            AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "row: " + rId + ", has no attachments" );
            return;
        }

        final GnWidgetDataChanges f_progressWdg = progressWdg;
        final String fOnSuccTarget = onSuccCbTraget;
        final String fOnSuccEvent = onSuccCbEvent;
        final String fOnFailTarget = onFailCbTraget;
        final String fOnFailEvents = onFailCbEvent;
        final View view = v;

        // Each attachment gets its own thread and request, so with N files the success or failure
        // trigger can fire up to N times, in no fixed order.
        for(MediaAddress f: files){

            final String url = LauncherUrls.getMyConfig("api/attachment/" + f.getFileInfo().getId() + "/" +
                    BitmapUtils.toBase32Safe(f.getFileInfo().getFilename()) + "?1=1").build();

            AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "Attachment URL: " + url);
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // wait until the SSO ticket is available
                        while(((LayoutActivity)StorageManager.getInstance().getActivity()).getSsoUser().getTicket() == null){
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Request request = new Request.Builder()
            					.url(url)
            					.addHeader("Authorization", ((LayoutActivity)StorageManager.getInstance().getActivity()).getSsoUser().getTicket())
            					.build();
        				
                		ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new Callback() {
            				@Override
                    		public void onFailure(Call call, IOException e) {
                				AppLogger.log(AppLogger.LogGroup.CONNECTION , getLogTag(), "Exception, attachment was not fetched." + e.getMessage());

                				if(fOnFailTarget != null){
                                    // OkHttp runs enqueue callbacks on a background thread, so the
                                    // failure trigger is posted to the main looper before actions
                                    // run against views.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         ActionList onFailActions = ActionParser.parseActions("[gn:act_trigger]|[" + fOnFailTarget + "," + fOnFailEvents + "]" ,null, null, null);
                                                         getActionRunner(WidgetActions.this).executeActions(onFailActions, view);
                                                     }
                                                 }
                                    );
                                }
                    		}

                    		@Override
                    		public void onResponse(Call call, Response response) throws IOException  {
                    			// A missing body or content type cannot be typed or saved, so it
                    			// takes the failure path.
                    			if( response.body() == null || response.body().contentType() == null){
                    				AppLogger.log(AppLogger.LogGroup.CONNECTION , getLogTag(), "Error, response body or contentType is null");
                                    if(fOnFailTarget != null){
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             ActionList onFailActions = ActionParser.parseActions("[gn:act_trigger]|[" + fOnFailTarget + "," + fOnFailEvents + "]" ,null, null, null);
                                                             getActionRunner(WidgetActions.this).executeActions(onFailActions, view);
                                                         }
                                                     }
                                        );
                                    }
                    				return;
                    			}
                        	    
                        	    String fileType = null;
                        	    // The extension is chosen from the content type, and the first
                        	    // match wins. Any image type becomes ".png" (for example
                        	    // "image/jpeg" is still saved as .png), then a PDF becomes ".pdf",
                        	    // then "text/xml" becomes ".xml". Any other type goes to the
                        	    // failure path.
                        	    fileType = response.body().contentType().type().equals( "image" ) ? ".png" : fileType;
                        	    fileType = fileType == null && response.headers().get( "Content-Type" ) != null && response.headers().get( "Content-Type" ).contains( "application/pdf" ) ? ".pdf" : fileType;
                                fileType = fileType == null && response.headers().get( "Content-Type" ) != null && response.headers().get( "Content-Type" ).contains( "text/xml" ) ? ".xml" : fileType;


                                if(fileType == null){
                        	    	AppLogger.log(AppLogger.LogGroup.CONNECTION , getLogTag(), "Invalid mediaType returned: " + response.body().contentType().type());
                                    if(fOnFailTarget != null){
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             ActionList onFailActions = ActionParser.parseActions("[gn:act_trigger]|[" + fOnFailTarget + "," + fOnFailEvents + "]" ,null, null, null);
                                                             getActionRunner(WidgetActions.this).executeActions(onFailActions, view);
                                                         }
                                                     }
                                        );
                                    }
                        	    	return;
                        	    }
                        	    
                        	    final String fileId = response.header("X-Obrolio-FileId");

                				if(f_progressWdg != null) new Handler(Looper.getMainLooper()).post(() -> f_progressWdg.setData(new DtText(fileId)));

                                AppDirectories directories = AppDirectories.INSTANCE;
                        	    File attFile = directories.getAttachmentsFolder().getChild(fileId + fileType);
                                // The download proceeds only when the file resolved inside the
                                // attachments folder has exactly the name built from the header's
                                // file id and the extension. Any other result triggers the failure
                                // callback, and nothing is written.
                                if(!attFile.getName().equals(fileId + fileType)){
                                    AppLogger.log(AppLogger.LogGroup.CONNECTION , getLogTag(), "Invalid file id returned: " + fileId);
                                    if(fOnFailTarget != null){
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             ActionList onFailActions = ActionParser.parseActions("[gn:act_trigger]|[" + fOnFailTarget + "," + fOnFailEvents + "]" ,null, null, null);
                                                             getActionRunner(WidgetActions.this).executeActions(onFailActions, view);
                                                         }
                                                     }
                                        );
                                    }
                                    return;
                                }
                                // Any earlier copy is deleted so the new body replaces it. The
                                // folder is created first, because createNewFile fails when the
                                // parent directory is missing.
                                if(attFile.exists()) attFile.delete();
                                directories.getAttachmentsFolder().mkdirs();
                                attFile.createNewFile();

                        	    BufferedSink sink = Okio.buffer( Okio.sink( attFile ) );
               
                        	    // writeAll drains the whole response body into the file before the
                        	    // sink is closed.
                        	    sink.writeAll( response.body().source() );
                        	    sink.close();

                        	    
                        	    AppLogger.log(AppLogger.LogGroup.ACTION , getLogTag(), "File saved to filesystem.");
                				
                				// Like the failure paths, the success trigger is posted to the main
                				// looper before actions run against views.
                				if(fOnSuccTarget != null) {
                                    ActionList onSuccActions = ActionParser.parseActions("[gn:act_trigger]|[" + fOnSuccTarget + "," + fOnSuccEvent + "]" ,null, null, null);
                                    new Handler(Looper.getMainLooper()).post(() -> getActionRunner(WidgetActions.this).executeActions(onSuccActions, view));
                                }
                    		}
                	    });
            		}
            	}).start();
            } catch (Exception ex) {
                ex.printStackTrace();
        	}
        }
    }

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Scroll to view according to ID in parameter
	 * @param v
	 * @param act
	 */
	public void scrollToView(final View v, Action2 act) {
		// Params take the form "scrollContainerId,elementId".
		String params = act.getValue();
		String[] resources = params.split(",");
		String targetIdXml = resources[0];
		String idOfElementToScroll = resources[1];

		final View scrollView = ViewUtils2.findViewAny(v, targetIdXml);

		// Scrolling happens only when the second param is an "@+id" reference and both views are
		// found. Otherwise the call does nothing.
		if(scrollView != null && idOfElementToScroll.contains( "@+id" ) ) {
			final View view = ViewUtils2.findViewAny(v, idOfElementToScroll);

            if(view == null) return;
    		// Measuring is posted to the main looper, so it runs on the UI thread after the
    		// current message.
    		Handler mainHandler = new Handler(Looper.getMainLooper());
    		Runnable myRunnable = new Runnable() {
    			@Override
    			public void run() {
    				// The status bar height is taken as 0 when the platform does not expose the
    				// dimension.
    				final int resourceId = v.getResources().getIdentifier("status_bar_height", "dimen", "android");
    		        final int statusBarHeight = resourceId > 0 ? v.getResources().getDimensionPixelSize(resourceId) : 0;

    			    final int[] location = new int[2];
    		        view.getLocationOnScreen(location);
    		        // The scroll moves so the element's top sits just below the status bar. For
    		        // example, scrollY 300, element top on screen 900 and status bar 60 give
    		        // scrollTo(0, 1140).
    		        scrollView.scrollTo(0, scrollView.getScrollY() + location[1] - statusBarHeight  );
    			}
    		};
    		mainHandler.post(myRunnable);
        }
    }
	
	
	public void startService(Action2 act, View v) {
		
		String serviceKey = null;
        String[] inputParams = null;
        String[] srcForParams = null;
        
        // Params take the form "serviceKey;target1,target2;source". Without a ';' the service key
        // stays null and the action aborts.
        if (act.getValue().contains(";")) {
        	String[] spl = act.getValue().split(";");
        	serviceKey = StringHelper.elementAt(spl, 0);
        	String src = StringHelper.elementAt(spl, 1);
        	if(src != null){
        		inputParams = src.split(",");
        	} else AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "Invalid service target id's");
	        src = StringHelper.elementAt(spl, 2);
        	if(src != null) srcForParams = src.split(",");
		}

        if(serviceKey == null){
        	AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "Service name can not be null" );
            return;
        }
        if(inputParams == null){
        	AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "No targets defined to attach to service. Aborting");
            return;
        }
		
		ServiceType servType = ServiceType.findByValue(serviceKey);
		if(servType == null){
			AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "Service by name " + serviceKey + " does not exist.");
			return;
		}

        NfcActions nfcActs = null;
        QrActions qrActs = null;
        GpsActions gpsActs = null;
        NfcSourceType nfcSouType;


        // Build the handler from the already running service instance
		switch (servType) {
			case GPS:
				if(WidgetChangeRegistry.getInstance().getTimerVariables() == null ||
						WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.GPS) == null){
					AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "Service GPS is not started. Aborting");
					return;
				}
				// The running service instance is stored under the null key of the map registered
				// for its service type.
				LocationTracker gpsService = (LocationTracker) ((Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.GPS)).get(null);
                gpsActs = new GpsActions();
                gpsActs.setShowAddress(gpsService.isAddressLookup());
                gpsActs.setTriggerAction( gpsService.getLastEntry() );
				break;
			case NFC:
				if(WidgetChangeRegistry.getInstance().getTimerVariables() == null ||
						WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.NFC) == null){
					AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "Service NFC is not started. Aborting");
					return;
				}
		
				NfcVariableBinder nfcService = (NfcVariableBinder) ((Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.NFC)).get(null);
				nfcSouType = nfcService.getIdType();

                // Parse parameter type and change extracting of source type of data
                if(srcForParams != null){
                    // "id" reads the tag id and "data" reads embedded data. Any other value keeps
                    // the source type the running NFC service already uses.
                    if( srcForParams[0].equals("id") ) nfcSouType = NfcSourceType.TAGID;
                    else if( srcForParams[0].equals("data") ) nfcSouType = NfcSourceType.EMBEDDED;
                }

                nfcActs = new NfcActions();
                nfcActs.setSourceType( nfcSouType );
                nfcActs.setTriggerAction( nfcService.getPendingEntry() );
                break;

            case QR:
                if(WidgetChangeRegistry.getInstance().getTimerVariables() == null ||
                        WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.QR) == null){
                    AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "Service GPS is not started. Aborting");
                    return;
                }
                QrService qrService = (QrService) ((Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.QR)).get(null);
                qrActs = new QrActions();
                qrActs.setTriggerAction( qrService.getResult() );
                break;
		
			default:
                break;
		}
        String widgetId;

		// Every listed target gets the handler that matches the service: GPS attaches as primary,
		// NFC as secondary, QR as tertiary. Targets that are not found are skipped, and TIMER
		// attaches nothing.
		for(String s : inputParams){
			widgetId = s;
			GnWidgetDataChanges w = findWidget(act , v, widgetId);
			if(w == null){
				AppLogger.log(AppLogger.LogGroup.ACTION , logTag , "Target not found:" + widgetId + " . Skipping target.");
				continue;
			}
			switch (servType) {
				case GPS:
					WidgetChangeRegistry.getInstance().addPrimaryHandler(w, gpsActs);
					break;
					
				case NFC:
					WidgetChangeRegistry.getInstance().addSecondaryHandler(w, nfcActs);
					break;
				case QR:
					WidgetChangeRegistry.getInstance().addTertiaryHandler(w, qrActs);
					break;
				default:
					break;
				}
		}
	}

    public void copyAttachmentsToColumn(Action2 ac, View enclosingView) {

        // The parameter is four comma-separated values: the store id, the id of the widget holding
        // the row id, the id of the widget holding the column name, and the id of the widget that
        // receives the attachment URLs.
        String s = ac.getValue();
        String[] eles = s.split(",");
        String mStoreId = StringHelper.elementAt(eles, 0);
        String pRowId = StringHelper.elementAt(eles, 1);
        String columnName = StringHelper.elementAt(eles, 2);
        String newmStoreId = StringHelper.elementAt(eles, 3);

        GnWidgetDataChanges valueDCRowId = WidgetActions.findWidget(ac, enclosingView, pRowId);
        GnWidgetDataChanges valueDCColumnName = WidgetActions.findWidget(ac, enclosingView, columnName);

        if (valueDCRowId == null || valueDCColumnName == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "RowId target or columnName target that holds value can not be found, rowId:null, columnName:null");
            return;
        }
        if (mStoreId == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "tableId can not be null");
            return;
        }

        GnValue value = valueDCRowId.getData();
        GnValue label = valueDCColumnName.getData();

        if (value == null || label == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "RowId target or columnName target values are null, rowId:null, columnName:null");
            return;
        }

        if (value.getDataType() == DataType.TEXT && label.getDataType() == DataType.TEXT) {

            String rowId = value.getValue(DtText.class).getText();
            String columnNameText = label.getValue(DtText.class).getText();
            Set<String> rowIdSet = new HashSet<>();
            rowIdSet.add(rowId);
            String tableId = StorageManager.getTableId(mStoreId);
            StorageManager.getLocalDatabase(mStoreId);
            DtRows tokenRows = ViewQueryExecutor.rowsFromDocIds(StorageManager.getInstance().getDatabaseManager()
                    .getDatabase(tableId), rowIdSet, QueryType.REGULAR, null);
            // Exactly one row must match the id. Zero or several rows abort without touching the
            // target.
            if (tokenRows.getRows().size() != 1) {
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "invalid number of documents returned from database by rowId: " + rowId);
                return;
            }

            GnWidgetDataChanges valueDCNewmStoreRowsColumn = WidgetActions.findWidget(ac, enclosingView, newmStoreId);

            DtRowsColumn rowsColumn = new DtRowsColumn();
            GnValue gValue = tokenRows.getRows().get(0).get(columnNameText);
            if (gValue != null) {
                // Only these five media types are accepted. Any other type aborts and leaves the
                // target unchanged.
                if (gValue.getDataType() == DataType.PICTURES || gValue.getDataType() == DataType.VIDEO
                        || gValue.getDataType() == DataType.DOCUMENTS || gValue.getDataType() == DataType.AUDIO
                        || gValue.getDataType() == DataType.SIGNATURES) {

                    DtMedia profileImage = gValue.getValue(DtMedia.class);
                    List<MediaAddress> mediaAddressList = profileImage.getMediaAddress();

                    // A media column with no addresses aborts, so the target keeps its previous
                    // data. This differs from the missing-column case below.
                    if (mediaAddressList != null && mediaAddressList.size() != 0) {
                        for (MediaAddress addr : mediaAddressList) {
                            String $apiSection = "api/attachment/";
                            String $resourceId = addr.getFileInfo().getId();
                            String $resourceName = BitmapUtils.toBase32Safe(addr.getFileInfo().
                                    getFilename());
                            // Builds one URL per attachment from "api/attachment/" + file id + "/"
                            // + encoded file name, then resolves it through LauncherUrls. For
                            // example, id "17" gives "api/attachment/17/" followed by the encoded
                            // name.
                            String fileUrl = LauncherUrls.resolve($apiSection + $resourceId + "/" + $resourceName).getUrl();

                            DtText text = new DtText();
                            text.setText(fileUrl);
                            rowsColumn.addRow(text);
                        }
                    } else {
                        AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "row: " + rowId + ", has no attachments");
                        return;
                    }
                } else {
                    AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "invalid datatype of column with attachments: " + columnNameText + ", column datatype: " + gValue.getDataType());
                    return;
                }
            } else {
                // A missing column is only logged. Execution continues and the target receives an
                // empty DtRowsColumn.
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "no existing attachment column: " + columnNameText + ", in record: " + tokenRows.getRows().get(0));
            }

            valueDCNewmStoreRowsColumn.setData(rowsColumn);
        } else {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "RowId target or columnName target datatypes are invalid they must be \"text\", " + "rowId:" + value.getDataType() + ", columnName:" + label.getDataType());
        }
    }

    public void recordNfcLogin(Action2 ac, View enclosingView) {

        String s = ac.getValue();
        if (s == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "isNFCLogin targetId must be entered.");
            return;
        }
        GnWidgetDataChanges valueDC = WidgetActions.findWidget(ac, enclosingView, s);

        if (valueDC == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "isNFCLogin Target not found:" + s);

            return;
        }
        if (valueDC.getDataType() != DataType.STATUS) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "isNFCLogin must be Status DT. Aborting");
            return;
        }

        // Stores the result of ObrolioLauncherApplication.isPending() as the status. The target
        // must already hold a STATUS value.
        DtStatus status = new DtStatus(ObrolioLauncherApplication.isPending());
        valueDC.setData(status);
    }

    public void sendEmailWithDialog(final Action2 ac, final View enclosingView, String value) {

        try {
            String afterActionAlertingDialogClosed = StringHelper.getMapValueTrimmed("gn:event_afterAlertingDialogClosed", enclosingView.getTag());
            // String.split drops trailing empty strings, so "a,b,c,d,e,1,2,f," gives only eight
            // tokens. Fewer than nine tokens throws ArrayIndexOutOfBoundsException, which the
            // outer catch swallows, and then nothing is saved or sent.
            String[] tokens = value.split(",");

            final String[] actionToEmail = tokens[0].split(";");
            final String[] actionCcEmail = tokens[1].split(";");
            final String[] actionBccEmail = tokens[2].split(";");
            final String[] actionSubjectEmail = tokens[3].split(";");
            final String[] actionTextEmail = tokens[4].split(";");
            // Tokens 5 and 6 must parse as an int and a long. Otherwise NumberFormatException ends
            // the whole action in the outer catch.
            int numberOfFiles = Integer.parseInt(tokens[5]);
            long maxSize = Long.parseLong(tokens[6]);
            final String[] successEmail = tokens[7].split(";");
            final String[] failureEmail = tokens[8].split(";");
            boolean saveAsDraft = false;
            if (tokens.length > 9) {
                saveAsDraft = Boolean.parseBoolean(tokens[9]);
            }
            LinkedHashMap attachmentFileMap = new LinkedHashMap<String, String>();
            if (tokens.length > 10) {
                try {
                    if (!tokens[10].trim().equals("")) {
                        attachmentFileMap = collectFiles(ac, enclosingView, tokens[10]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            String toEmail = "";
            // Each token that resolves overwrites toEmail, so only the last resolvable token's
            // value is kept. Values are not concatenated.
            for (String token : actionToEmail) {
                DtEmail dtEmail;
                GnValue gnValue = WidgetActions.resolveObrolioValue(ac, enclosingView, token);
                if (gnValue != null) {
                    if (gnValue.getDataType() == DataType.EMAIL) {
                        dtEmail = (DtEmail) gnValue;
                        toEmail = dtEmail.toString(",", "%2$s");
                    } else {
                        toEmail = gnValue.toString();
                    }
                }
            }
            if (toEmail.endsWith(","))
                toEmail = toEmail.substring(0, toEmail.length() - 1);

            String ccEmail = "";
            for (String token: actionCcEmail) {
                DtEmail dtEmail;
                GnValue gnValue = WidgetActions.resolveObrolioValue(ac, enclosingView, token);
                if (gnValue != null) {
                    if (gnValue.getDataType() == DataType.EMAIL) {
                        dtEmail = (DtEmail) gnValue;
                        ccEmail = dtEmail.toString(",", "%2$s");
                    } else {
                        ccEmail = gnValue.toString();
                    }
                }
            }
            if (ccEmail.endsWith(","))
                ccEmail = ccEmail.substring(0, ccEmail.length() - 1);

            String bccEmail = "";
            for (String token: actionBccEmail) {
                DtEmail dtEmail;
                GnValue gnValue = WidgetActions.resolveObrolioValue(ac, enclosingView, token);
                if (gnValue != null) {
                    if (gnValue.getDataType() == DataType.EMAIL) {
                        dtEmail = (DtEmail) gnValue;
                        bccEmail = dtEmail.toString(",", "%2$s");
                    } else {
                        bccEmail = gnValue.toString();
                    }
                }
            }
            if (bccEmail.endsWith(","))
                bccEmail = bccEmail.substring(0, bccEmail.length() - 1);

            String subjectEmail = "";
            for (String token: actionSubjectEmail) {
                GnValue gnValue = WidgetActions.resolveObrolioValue(ac, enclosingView, token);
                // Unlike the address loops, a token that resolves to null throws here. That ends
                // the action in the outer catch before the email is saved.
                subjectEmail += gnValue.toString();
            }

            String bodyEmail = "";
            for (String token: actionTextEmail) {
                GnWidgetDataChanges valueDC2 = WidgetActions.findWidget(ac, enclosingView, token);
                if (valueDC2 != null) {
                    // Body text is read from widgets found by id, and ids that are not found are
                    // skipped. A found widget whose data is null throws into the outer catch.
                    bodyEmail += valueDC2.getData().toString();
                }
            }

            String successEmailMessage = "";
            for (String successEmailStr: successEmail) {
                GnValue successGnValue = WidgetActions.resolveObrolioValue(ac, enclosingView, successEmailStr);
                if (successGnValue != null) {
                    successEmailMessage += successGnValue.toString();
                }
            }
            String failureEmailMessage = "";
            for (String failureEmailStr: failureEmail) {
                GnValue failGnValue = WidgetActions.resolveObrolioValue(ac, enclosingView, failureEmailStr);
                if (failGnValue != null) {
                    failureEmailMessage += failGnValue.toString();
                }
            }


            final OfflineEmail email =  OfflineEmailDao.saveEmail(OfflineEmailDao.buildEmail(subjectEmail, bodyEmail,
                    toEmail, ccEmail, bccEmail, attachmentFileMap, ((LayoutActivity) (StorageManager.getInstance().getCurrentActivity())).ssoUser.getUserName(), OfflineEmail.CUSTOMER_EMAIL_TYPE));

            // A one-element array lets the sender thread and the posted runnable share one result.
            // Anonymous classes may only capture effectively final locals.
            final Boolean[] success = new Boolean[1];

            // When saveEmail returns null, no send is attempted and no dialog appears.
            if (email != null) {

                // The dialog and the follow-up actions exist only when the view tag carries
                // gn:event_afterAlertingDialogClosed. Without it the email is sent in the
                // background with no feedback.
                if (afterActionAlertingDialogClosed != null) {
                    AlertingDialog.getInstance().show();
                    AlertingDialog.getInstance().setSuccessMessage(successEmailMessage);
                    AlertingDialog.getInstance().setFailMessage(failureEmailMessage);
                    AlertingDialog.getInstance().setEmailItem(toEmail, AlertingDialog.SENDING, 0, 1);
                    AlertingDialog.getInstance().setCallBackAction(actionRunner, enclosingView, afterActionAlertingDialogClosed);
                }


                // The send runs on its own thread, and its result is handed over through
                // success[0].
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        success[0] = EmailService.sendEmail(email);

                    }
                }).start();

                if (afterActionAlertingDialogClosed != null) {
                    // Waits for the send result, then updates the dialog and runs the follow-up actions on success.
                    final String to = toEmail;
                    final String finalAfterActionAlertingDialogClosed = afterActionAlertingDialogClosed;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            // Runs on the main looper 500 ms after posting and looks again every
                            // 500 ms until the sender thread stores a result, without holding the
                            // looper in between. A null in success[0] means the send has not
                            // finished yet.
                            if (success[0] == null) {
                                new Handler(Looper.getMainLooper()).postDelayed(this, 500);
                                return;
                            }
                            if (success[0]) {

                                AlertingDialog.getInstance().setEmailItem(to, AlertingDialog.SENT, 0, 1);

                                // Only on success are the actions named in
                                // gn:event_afterAlertingDialogClosed parsed and run against the
                                // same enclosing view.
                                ActionList targetActionList = ActionParser.parseActions(finalAfterActionAlertingDialogClosed, null, null, null);
                                getActionRunner(WidgetActions.this).executeActions(targetActionList, enclosingView);
                            } else {
                                AlertingDialog.getInstance().setEmailItem(to, AlertingDialog.FAILED, 0, 1);
                            }
                        }
                    }, 500);
                } else {
                    success[0] = true;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setWindowBackground(Action2 ac, View enclosingView) {

        android.view.Window window = ((LayoutActivity) (StorageManager.getInstance().getCurrentActivity())).getWindow();
        Drawable normDrawable = ResourceManager.getInstance().getDrawable(ac.getValue()).getDrawable();
        window.setBackgroundDrawable(normDrawable);

    }

    public boolean isSyncEnabled(Action2 ac, View enclosingView) {
        return BackupManager.restoring;
    }

    public void sendEmailIntent(Action2 ac, View enclosingView) {

        String emailTarget = ac.getValue();
        // The parameter is five semicolon-separated widget ids: to, cc, bcc, subject and body. A
        // field is left out of the intent when its widget is not found or its extracted value is
        // null.
        String[] tokens = emailTarget.split(";");
        String actionToEmail = StringHelper.elementAt(tokens, 0);
        String actionCcEmail = StringHelper.elementAt(tokens, 1);
        String actionBccEmail = StringHelper.elementAt(tokens, 2);
        String actionSubjectEmail = StringHelper.elementAt(tokens, 3);
        String actionTextEmail = StringHelper.elementAt(tokens, 4);

        GnWidgetDataChanges valueDC2 = WidgetActions.findWidget(ac, enclosingView, actionToEmail);
        String toEmail = null;
        if (valueDC2 != null) {
            GnValue gnValue = valueDC2.getData();
            toEmail = extractTextValue(actionToEmail, gnValue);
        }

        GnWidgetDataChanges valueDC3 = WidgetActions.findWidget(ac, enclosingView, actionCcEmail);
        String ccEmail = null;
        if (valueDC3 != null) {
            ccEmail = extractTextValue(actionCcEmail, valueDC3.getData());
        }
        GnWidgetDataChanges valueDC4 = WidgetActions.findWidget(ac, enclosingView, actionBccEmail);
        String bccEmail = null;
        if (valueDC4 != null) {
            bccEmail = extractTextValue(actionBccEmail, valueDC4.getData());
        }

        GnWidgetDataChanges valueDC5 = WidgetActions.findWidget(ac, enclosingView, actionSubjectEmail);
        String subjectEmail = null;
        if (valueDC5 != null) {
            subjectEmail = extractTextValue(actionSubjectEmail, valueDC5.getData());
        }
        GnWidgetDataChanges valueDC6 = WidgetActions.findWidget(ac, enclosingView, actionTextEmail);
        String bodyEmail = null;
        if (valueDC6 != null) {
            bodyEmail = extractTextValue(actionTextEmail, valueDC6.getData());
        }
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));

        // EXTRA_EMAIL, EXTRA_CC and EXTRA_BCC expect String arrays, hence the split on commas.
        if (toEmail != null)
            intent.putExtra(Intent.EXTRA_EMAIL, toEmail.split(","));
        if (ccEmail != null)
            intent.putExtra(Intent.EXTRA_CC, ccEmail.split(","));
        if (bccEmail != null)
            intent.putExtra(Intent.EXTRA_BCC, bccEmail.split(","));
        if (subjectEmail != null)
            intent.putExtra(Intent.EXTRA_SUBJECT, subjectEmail);
        if (bodyEmail != null)
            intent.putExtra(Intent.EXTRA_TEXT, bodyEmail);
        StorageManager.getInstance().getCurrentActivity().startActivity(Intent.createChooser(intent, "Send Email"));

    }

    public void startBleScan(Action2 ac, View enclosingView) {

        //START ACTION ASSIGNED
        String query = ac.getValue();
        // The original parameter is kept as the query before it is replaced by the gn:act_setOnBLE
        // value from the view tag. Swapping these two steps would lose the query.
        ac.setValue(StringHelper.getMapValueTrimmed("gn:act_setOnBLE", enclosingView.getTag()));

        ActionList targetActionList = actionRunner.resolve(ac);
        if (targetActionList != null)
            targetActionList = actionRunner.applyQuery(targetActionList, query);

        AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "BLE SCAN VALUE : "
                + ac.getValue());
        actionRunner.executeActions(targetActionList, enclosingView);

    }

    public void fillCurrentScreenId(Action2 ac, View enclosingView) {

        String s = ac.getValue();
        if (s == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "getCurrentScreenId targetId must be entered.");
            return;
        }
        GnWidgetDataChanges valueDC = WidgetActions.findWidget(ac, enclosingView, s);

        if (valueDC == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "getCurrentScreenId Target not found:" + s);

            return;
        }
        if (valueDC.getDataType() != DataType.TEXT) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "getCurrentScreenId must be Text DT. Aborting");
            return;
        }

        // The target must hold TEXT. The value comes from the view pager of the current
        // LayoutActivity.
        DtText screen = (DtText) LayoutActivity.currentInstance.viewPager.getCurrentScreenValue();

        valueDC.setData(screen);
    }

    public boolean isWifiEnabled(Action2 ac, View view) {
        Context context = StorageManager.getInstance().getCurrentActivity().getApplicationContext();
        // WifiManager is taken from the application context, because one obtained from an activity
        // context can leak that activity on older Android versions.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean status = wifiManager.isWifiEnabled();

        if (status) {
            return true;
        } else {
            return false;
        }
    }

    public void fillDeviceId(Action2 ac, View enclosingView) {

        String targetId = ac.getValue();
        GnWidgetDataChanges valueDC = WidgetActions.findWidget(ac, enclosingView, targetId);

        // An unknown target is ignored without logging, unlike the other fill actions.
        if (valueDC == null) {
            return;
        }

        valueDC.setData(new DtText(app.auth.DeviceSerial.getSerial()));
    }

    public void blinkTextView(Action2 ac, View enclosingView) {

        String targetId = null;
        String durationString = null;
        // The parameter is "targetId" or "targetId,durationMs". Without a duration,
        // Integer.valueOf(null) throws, the exception is caught and the default of 1000 stays.
        if (ac.getValue().contains(",")) {
            targetId = ac.getValue().split(",")[0];
            durationString = ac.getValue().split(",")[1];
        } else {
            targetId = ac.getValue();
        }
        int duration = 1000;

        //NumberFormatException may occur
        try {
            duration = Integer.valueOf(durationString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (targetId == null) {
            return;
        }
        View target = ViewUtils2.findViewAny(enclosingView, targetId);
        if (target == null) {
            return;
        }

        if (target instanceof GnTextView) {

            final GnTextView textView = (GnTextView) target;
            // One full blink cycle lasts the given duration: 1000 ms means 500 ms visible, then
            // 500 ms invisible.
            final int finalDuration = duration / 2;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Toggling continues on a background thread until the view leaves the screen
                    // or reports isBlinking.
                    while (textView.isDisplayedOnScreen() && !textView.isBlinking()) {
                        try {
                            // The current activity is switched back to the LayoutActivity instance
                            // so that the cast below succeeds when building the main-looper
                            // Handler.
                            if (!(StorageManager.getInstance().getCurrentActivity() instanceof LayoutActivity) && LayoutActivity.currentInstance != null) {
                                StorageManager.getInstance().setCurrentActivity(LayoutActivity.currentInstance);
                            }
                            Handler handler = new Handler(((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getMainLooper());
                            // Visibility changes are posted to the main looper because Android
                            // views may only be changed on the UI thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    textView.setVisibility(View.VISIBLE);
                                }
                            });
                            try {
                                Thread.sleep(finalDuration);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            handler = new Handler(((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    textView.setVisibility(View.INVISIBLE);
                                }
                            });

                            try {
                                Thread.sleep(finalDuration);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            };
            new Thread(runnable).start();
        }
    }

    public boolean isQuestionnaireLoaded(Action2 ac, View enclosingView) {
        String localStore = ac.getValue();

        View target = (View) WidgetActions.findWidget(ac, enclosingView, localStore);
        // A missing widget, or one that is not a GnQuestionnaire, counts as not loaded.
        if (target instanceof GnQuestionnaire) {
            return ((GnQuestionnaire) (target)).isWidgetLoaded();
        }
        return false;
    }

    /**
     * Expects "service[,capability];param[,value];param[,value]...". For example,
     * "timer,t1;start;reset" gives service "timer", capability "t1" and parameters start and
     * reset. Without a ';' the service name stays null and nothing runs.
     */
    public void runService(Action2 action, View target) {

        String active = null, undelegatedService = null;
        String[] serviceTemp = null;

        if(action.getValue().contains(";")) {
            active = StringHelper.elementAt(action.getValue().split(";"), 0);
            serviceTemp = action.getValue().split(";");
        }

        if(active == null) {
            AppLogger.log(ACTION, logTag, "Service name can not be null");
            return;
        }

        String capability = null;

        // Only the part after the first comma is used as the capability, and only the timer branch
        // reads it.
        if(active.contains(",")) {

            String[] splitted = active.split(",");
            capability = splitted[1].trim();
            active = splitted[0].trim();
        }

        if(serviceTemp[1] == null) {
            AppLogger.log(ACTION, logTag, "Service parameters can not be empty");
            return;
        }

        ServiceType type = ServiceType.findByValue(active);

        if(type == null) {
            AppLogger.log(ACTION, logTag, "Service by name " + active + " does not exist.");
            return;
        }

        // Insertion order is kept so that parameters reach the service handlers in the order they
        // were written.
        LinkedHashMap<String, String> parameters = new LinkedHashMap<>();

        for(int a = 1; a < serviceTemp.length; a++) {

            // The parameter name is everything before the first comma. The value is everything
            // after it, so values may contain commas. For example, "read,@+id/a,b" gives name
            // "read" and value "@+id/a,b". A parameter without a comma maps to null.
            String param = serviceTemp[a].split(",")[0];
            String value = null;

            if(serviceTemp[a].split(",").length > 1) {
                value = serviceTemp[a].substring(serviceTemp[a].indexOf(",") + 1);
            }

            parameters.put(param, value);
        }

        GnQrEmulator qr;

        switch (type) {
            case NFC:

                // Run only if already running or there's a start parameter; otherwise log and abort
                if(WidgetChangeRegistry.getInstance().getTimerVariables() != null &&
                        WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.NFC) == null &&
                            !parameters.containsKey(NfcActions.NfcParameter.START.getKey())) {

                    AppLogger.log(ACTION, logTag, "NFC service is not running. Use parameter start to start the service. Aborting");
                    return;
                }

                // For NFC, start always runs before every other parameter, whatever its position
                // in the value.
                if(parameters.containsKey(NfcActions.NfcParameter.START.getKey())) {
                    NfcActions.execute(this, target, parameters, NfcActions.NfcParameter.START, null);
                }

                for(Map.Entry<String, String> param : parameters.entrySet()) {

                    NfcActions.NfcParameter parameter = NfcActions.NfcParameter.fromKey(param.getKey());

                    if(parameter == NfcActions.NfcParameter.START) {
                        continue;
                    }

                    if(parameter == null) {
                        AppLogger.log(ACTION, logTag, "Parameter not found");
                        continue;
                    }

                    NfcActions.execute(this, target, parameters, parameter, param.getValue());
                }

                break;

            case GPS:

                // Run only if already running or there's a start parameter; otherwise log and abort
                if(WidgetChangeRegistry.getInstance().getTimerVariables() != null &&
                        WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.GPS) == null &&
                            !parameters.containsKey(GpsActions.GpsParameter.START.getKey())) {

                    AppLogger.log(ACTION, logTag, "GPS service is not running. Use parameter start to start the service. Aborting");
                    return;
                }

                // For GPS, start is skipped here and run after all other parameters have been
                // applied. This is the reverse of the NFC and timer order.
                for(Map.Entry<String, String> param : parameters.entrySet()) {

                    GpsActions.GpsParameter parameter = GpsActions.GpsParameter.fromKey(param.getKey());

                    if(parameter == GpsActions.GpsParameter.START) {
                        continue;
                    }

                    if(parameter == null) {
                        AppLogger.log(ACTION, logTag, "Parameter not found");
                        continue;
                    }

                    GpsActions.execute(target, this, parameters, parameter, param.getValue());
                }

                if(parameters.containsKey(GpsActions.GpsParameter.START.getKey())) {
                    GpsActions.execute(target, this, parameters, GpsActions.GpsParameter.START, null);
                }

                break;

            case QR:

                // Only the first recognised QR parameter is executed. The loop breaks after it,
                // and unknown names before it are logged and skipped.
                for(Map.Entry<String, String> param : parameters.entrySet()) {

                    QrActions.QrParameter parameter = QrActions.QrParameter.fromKey(param.getKey());

                    if(parameter == null) {
                        AppLogger.log(ACTION, logTag, "Parameter not found");
                        continue;
                    }

                    // The running check is made per parameter. If the QR service has no entry, any
                    // parameter other than start aborts the whole action. When the registry has no
                    // timer-variable map at all, no check applies.
                    if(WidgetChangeRegistry.getInstance().getTimerVariables() != null &&
                            WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.QR) == null &&
                                parameter != QrActions.QrParameter.START) {

                        AppLogger.log(ACTION, logTag, "Service is not running. Use parameter start to start the service. Aborting");
                        return;
                    }

                    // The emulator widget comes from the action's source. If it cannot be found or
                    // is not a GnQrEmulator, the exception is printed and the handler receives
                    // null.
                    String qrSource = action.getSourceId();
                    qr = null;

                    if(qrSource != null) {

                        try {
                            GnWidgetDataChanges widget = findWidget(action, target, qrSource);
                            qr = (GnQrEmulator) widget;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    QrActions.execute(target, this, parameters, parameter, qr);
                    break;
                }

                break;

            case TIMER:

                // The timer check is per capability. It aborts only when a timer map exists, lacks
                // an entry for this capability, and no start was given. If there is no timer map
                // at all, execution continues.
                if(WidgetChangeRegistry.getInstance().getTimerVariables() != null &&
                        WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.TIMER) != null &&
                        ((Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.TIMER)).get(capability) == null &&
                        !parameters.containsKey(TimerController.TimerAction.START.getLabel())) {

                    AppLogger.log(ACTION, logTag, "Timer service is not running. Use parameter start to start the service. Aborting");
                    return;
                }

                // Start runs first so that later parameters act on the timer for this capability.
                if(parameters.containsKey(TimerController.TimerAction.START.getLabel())) {
                    TimerController.handle(target, this, parameters, TimerController.TimerAction.START, null, capability);
                }

                for(Map.Entry<String, String> param : parameters.entrySet()) {

                    TimerController.TimerAction parameter = TimerController.TimerAction.fromLabel(param.getKey());

                    if(parameter == TimerController.TimerAction.START) {
                        continue;
                    }

                    if(parameter == null) {
                        AppLogger.log(ACTION, logTag, "Parameter not found");
                        continue;
                    }

                    TimerController.handle(target, this, parameters, parameter, param.getValue(), capability);
                }

                break;
        }
    }

    /**
     * The action's own value is kept as the query. The action is then repointed to the target
     * tag's "gn:act_setOnBT" entry, whose resolved actions are filtered by that query and run.
     */
    public void bluetoothScan(Action2 action, View target) {
        String value = action.getValue();
        action.setValue(StringHelper.getMapValueTrimmed("gn:act_setOnBT", target.getTag()));

        ActionList actionList = actionRunner.resolve(action);

        if (actionList != null) {
            actionList = actionRunner.applyQuery(actionList, value);
        }

        // This logs the replaced value, not the query.
        AppLogger.log(ACTION, logTag, "BT SCAN VALUE : " + action.getValue());
        actionRunner.executeActions(actionList, target);
    }

    /**
     * Expects "targetId[,rowsSource];actor1,actor2,...". Without a rows source, or when it is not
     * of type rows, every actor is joined into one text for the target. For example, a="A" and
     * b="1" give "A1". With a rows source, the last actor names the result column and the others
     * are joined per row.
     */
    public void joinTextualValues(Action2 action, View target) {
        String[] value = action.getValue().split(";");
        String[] targetEntity = StringHelper.elementAt(value, 0).split(",");
        String targetId = StringHelper.elementAt(targetEntity, 0);
        ArrayList<String> actors = new ArrayList<>(Arrays.asList(value[1].split(",")));
        String source = StringHelper.elementAt(targetEntity, 1);

        DtRows rows = null;
        String type = "targets";
        String resultColumn = null;

        if (source != null) {
            GnValue obrolioValue = resolveObrolioValue(action, target, source);
            if (obrolioValue == null) {
                AppLogger.log(ACTION, logTag, "joinTextualValues - rows source " + source + " has no value, skipping.");
            } else {
                if (obrolioValue.getDataType() == DataType.ROWS) {
                    rows = obrolioValue.getValue(DtRows.class);
                    type = "columns";
                } else {
                    AppLogger.log(ACTION, logTag, "joinTextualValues - rows source " + source + " must be of datatype rows, skipping.");
                }
            }

            // The result column is taken whenever a source is given. If the source turns out not
            // to be rows, the last actor is still joined as a value in targets mode.
            if (actors.size() > 0) {
                resultColumn = actors.get(actors.size() - 1);
            }
        }

        GnWidgetDataChanges dataChanges = findWidget(action, target, targetId);

        // In targets mode, pointer and lookup values add their string form. Any other type is
        // appended through its toString, and missing values add nothing.
        if (type.equals("targets")) {
            String result = "";
            for (int n = 0; n < actors.size(); n++) {
                GnValue obrolioValue = resolveObrolioValue(action, target, actors.get(n));
                if (obrolioValue == null) {
                    AppLogger.log(ACTION, logTag, "joinTextualValues - source " + actors.get(n) + " has no value, skipping.");
                } else {
                    if (obrolioValue.getDataType() == DataType.POINTER) {
                        DtPointer pointer = obrolioValue.getValue(DtPointer.class);
                        result += pointer.getValueAsString();
                    } else if (obrolioValue.getDataType() == DataType.LOOKUP) {
                        DtLookup lookup = obrolioValue.getValue(DtLookup.class);
                        result += lookup.getValueAsString();
                    }
                    else {
                        result += obrolioValue;
                    }
                }
            }

            dataChanges.setData(new DtText(result));

        } else {
            //type columns
            DtRows outRows = new DtRows();
            // The source rows are updated in place, so the rows held by the source also gain the
            // result column.
            for (DtRow row : rows.getRows()) {
                String result = "";
                for (int n = 0; n < actors.size() - 1; n++) {
                    GnValue obrolioValue = null;
                    // Actors starting with "@" are looked up as values first and fall back to a
                    // column of the same name. Other actors are always read as column names.
                    if (actors.get(n).startsWith("@")) {
                        //lookup to global values
                        obrolioValue = resolveObrolioValue(action, target, actors.get(n));
                    }

                    if (obrolioValue == null) {
                        //lookup to column
                        obrolioValue = row.get(actors.get(n));
                    }

                    if (obrolioValue == null) {
                        AppLogger.log(ACTION, logTag, "joinTextualValues - source " + actors.get(n) + " value is null, skipping.");
                    } else if (obrolioValue.getDataType() == DataType.TEXT ||
                            obrolioValue.getDataType() == DataType.NUMBER ||
                            obrolioValue.getDataType() == DataType.POINTER ||
                            obrolioValue.getDataType() == DataType.LOOKUP) {
                        if (obrolioValue.getDataType() == DataType.POINTER) {
                            DtPointer pointer = obrolioValue.getValue(DtPointer.class);
                            result += pointer.getValueAsString();
                        } else if (obrolioValue.getDataType() == DataType.LOOKUP) {
                            DtLookup lookup = obrolioValue.getValue(DtLookup.class);
                            result += lookup.getValueAsString();
                        }
                        else {
                            result += obrolioValue;
                        }
                    } else {
                        AppLogger.log(ACTION, logTag, "joinTextualValues - source " + actors.get(n) + " has to be of datatype pointer, lookup or text, skipping.");
                    }
                }
                row.put(resultColumn, new DtText(result));
                outRows.addRow(row);
            }

            ValueConverter.setValueToTarget(dataChanges, outRows);
        }
    }

    /**
     * Breakpoints only run when LauncherUrls.isEnabled() is false; otherwise the action is only
     * logged. The action's list is registered as pending on the runner before the dialog opens.
     */
    public void breakPoint(Action2 action, View target) {

        String source = action.getValue();

        if(!LauncherUrls.isEnabled()) {
            actionRunner.addPendingKey(action.getActionList());
            DialogManager.INSTANCE.showBreakPointDialog(target, actionRunner, source);
        } else {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "gn:act_breakPoint action cannot be executed in production mode. Skipped.");
        }
    }

    /**
     * Expects "result,formula" or just "formula". Only the part after the first comma is the
     * formula, so the formula itself cannot contain a comma. For example,
     * "@+id/total,@+id/a*@+id/b" evaluates "a*b" into total.
     */
    public void calculate(Action2 action, View target) {
        try {
            String result;
            String destView;
            List<String> variables = new ArrayList<>();

            if (action.getValue().contains(",")) {
                result = action.getValue().split(",")[0];
                destView = action.getValue().split(",")[1];
            } else {
                result = null;
                destView = action.getValue();
            }

            AppLogger.log(ACTION, logTag, "calculation target : " + result);
            AppLogger.log(ACTION, logTag, "calculation formula : " + destView);

            // Collects every variable, string or id reference in the formula. These become exp4j
            // variable names once their prefixes are stripped.
            variables.addAll(StringHelper.findAllGroups("(" +
                    ResourcePaths.VARIABLE_PREFIX + "[a-zA-Z0-9_.]+|" +
                    ResourcePaths.STRING_PREFIX + "[a-zA-Z0-9_.]+|" +
                    "@\\+id/[a-zA-Z0-9_.]+)", destView));

            AppLogger.log(ACTION, logTag, "calculation actors : " + variables.toString());

            List<String> variableNames = new ArrayList<>();

            for (String var : variables) {
                variableNames.add(var.trim()
                        .replace(ResourcePaths.VARIABLE_PREFIX, "")
                        .replace(ResourcePaths.STRING_PREFIX, "")
                        .replace("@+id/", ""));

                //Check names of variables. '@id/test.new' should be invalid variable name
                if (var.contains(".")) {

                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
                            String.format(ResourceManager.getInstance().getStringForApp("@string/$msgBoxInvalidCalculationVariableId"), var));
                    return;
                }

            }

            AppLogger.logEvent(logTag, IP, AppLogger.LogGroup.SESSION_TREE, action, "FORMULA", destView);

            // All prefixes are stripped from the whole formula, so "@+id/a*@+id/b" becomes "a*b"
            // and matches the stripped variable names.
            String var = destView.trim()
                    .replace(ResourcePaths.VARIABLE_PREFIX, "")
                    .replace(ResourcePaths.STRING_PREFIX, "")
                    .replace("@+id/", "");

            // Keyed by stripped id. An actor whose widget is not found, or whose type is not
            // handled below, gets no entry.
            HashMap<String, Double> valueMap = new HashMap<>();

            Expression calculation = new ExpressionBuilder(var)
                    .variables(variableNames.toArray(new String[variableNames.size()]))
                    .build();

            new ArrayList<>();
            ViewUtils2.getViewsUnder(getLayoutItems(), target);

            for (String v : variables) {

                String varId = v.replace("@+id/", "")
                        .replace(ResourcePaths.VARIABLE_PREFIX, "")
                        .replace(ResourcePaths.STRING_PREFIX, "");

                GnWidgetDataChanges wc;
                wc = findWidget(action, target, v);

                if (wc != null) {

                    GnValue dbl = wc.getData();
                    AppLogger.logEvent(logTag, IP, AppLogger.LogGroup.SESSION_TREE, action, v, dbl != null ? dbl.toString() : null);
                    AppLogger.log(ACTION, logTag, "actor variable extracted for " + v + ", value: " + (dbl != null ? dbl.toString() : null));

                    switch (wc.getDataType()) {
                        case NUMBER:
                            DtNumber number;

                            // An empty number widget counts as 0.
                            if (dbl == null) {
                                number = new DtNumber(0.0);
                            } else {
                                number = dbl.getValue(DtNumber.class);
                            }

                            valueMap.put(varId, number.getNumber().doubleValue());
                            AppLogger.log(ACTION, logTag, "value stored into variable: " + number.getNumber());
                            break;

                        case TEXT:
                            DtText text = dbl.getValue(DtText.class);
                            String t = text.getText();

                            // A decimal comma is accepted, so "3,5" is read as 3.5. Empty text
                            // counts as 0. Other text shows a warning, but the calculation still
                            // continues without that variable.
                            if (t != null) {
                                t = t.replace(",", ".");
                            }

                            if (NumberUtils2.isDecimal(t)) {
                                valueMap.put(varId, Double.valueOf(t));
                                AppLogger.log(ACTION, logTag, "value stored into variable: " + t);
                            } else if (t.length() == 0) {
                                valueMap.put(varId, 0.0);
                                AppLogger.log(ACTION, logTag, "value stored into variable: 0");
                            } else {
                                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
                                        String.format(ResourceManager.getInstance().getStringForApp("@string/$msgBoxCalcNotNumber"), varId));
                            }
                            break;

                        // A missing time ends the action with only a log entry. Date and datetime
                        // values are converted to double with no null check.
                        case TIME:
                            DtTime time = dbl.getValue(DtTime.class);
                            if (time == null) {
                                AppLogger.log(ACTION, logTag, "Missing GnValue in " + v);
                                return;
                            }

                            valueMap.put(varId, (double) time.getTime());
                            AppLogger.log(ACTION, logTag, "value stored into variable: " + time.getTime());
                            break;

                        case DATE:
                            DtDate date = dbl.getValue(DtDate.class);
                            valueMap.put(varId, (double) date.getDate());
                            AppLogger.log(ACTION, logTag, "value stored into variable: " + date.getDate());
                            break;

                        case DATETIME:
                            DtDateTime dateTime = dbl.getValue(DtDateTime.class);
                            valueMap.put(varId, (double) dateTime.getDateTime());
                            AppLogger.log(ACTION, logTag, "value stored into variable: " + dateTime.getDateTime());
                            break;
                    }
                }
            }

            GnWidgetDataChanges wc;

            // Without an explicit result, the triggering view itself receives the result, and its
            // android:id tag is used only as the name in logs.
            if (result != null) {
                wc = findWidget(action, target, result);
            } else {
                result = StringHelper.getMapValueTrimmed("android:id", target.getTag());
                wc = (GnWidgetDataChanges) target;
            }

            if (wc != null) {
                calculation.setVariables(valueMap);
                // Any failure other than an arithmetic one shows the invalid-formula warning and
                // then falls through, so the target still receives 0.
                double dbl = 0;

                try {
                    dbl = calculation.evaluate();
                    AppLogger.log(ACTION, logTag, "calculation result " + result + ":" + calculation.evaluate());
                } catch (ArithmeticException e) {
                    // Arithmetic errors end the action without a warning
                    return;
                } catch (Exception e) {
                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
                            ResourceManager.getInstance().getStringForApp("@string/$msgBoxCalcInvalidFormula") + e.getMessage());
                }

                GnValue value = null;

                // Edit texts always receive a number. Variables receive the value in their own
                // type, with date and time values cut to a long, so 1.9 becomes 1. Other widgets
                // get null.
                if (wc instanceof GnEditText) {
                    value = new DtNumber(dbl);

                } else if (wc instanceof Variable) {
                    switch (((Variable) wc).getDataType()) {
                        case NUMBER:
                            value = new DtNumber(dbl);
                            break;

                        case DATETIME:
                            value = new DtDateTime((long) dbl);
                            break;

                        case DATE:
                            value = new DtDate((long) dbl);
                            break;

                        case TIME:
                            value = new DtTime((long) dbl);
                            break;
                    }
                }

                AppLogger.logEvent(logTag, OP, AppLogger.LogGroup.SESSION_TREE, action, result, value != null ? value.toString() : null);

                ValueConverter.setValueToTarget(wc, value);

                AppLogger.log(ACTION, logTag, "calculation result stored in target " + result + ":" + value.toString());
            } else {
                AppLogger.log(ACTION, logTag,
                        String.format(ResourceManager.getInstance().getStringForApp("@string/$msgBoxCalcInvalidTarget"), result));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first comma-separated item is resolved. Boolean.parseBoolean is true only for
     * "true" in any case; every other value, including "1", clears the keep-screen-on flag.
     */
    public void setKeepScreenOn(Action2 action, View target) {


        GnValue obrolioVal = resolveObrolioValue(action, target, action.getValue().split(",")[0]);
        Boolean bool = Boolean.parseBoolean(obrolioVal.toString());

        if (bool) {
            ((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            ((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Expects "destination,source[,disableFlag]". Without a comma, no source is given and nothing
     * changes.
     */
    public void setCheckBoxValue(Action2 action, View target) {

        if (action.getValue() == null) return;

        String destination = null, source = null;
        boolean disableItemCheckEventState = false;

        if (action.getValue().contains(",")) {
            destination = action.getValue().split(",")[0];
            source = action.getValue().split(",")[1];

            // The optional third item is resolved as a value and parsed like a boolean, so only
            // "true" enables it.
            if(action.getValue().split(",").length > 2) {
                disableItemCheckEventState = Boolean.parseBoolean(resolveObrolioValue(action, target, action.getValue().split(",")[2]).toString());
            }
        } else {
            destination = action.getValue();
        }

        if (destination == null) {
            AppLogger.log(ACTION, logTag, "Value change is not made. Target id is not provided.");
            return;
        }

        if (source == null) {
            AppLogger.log(ACTION, logTag, "Value change is not made. Source id is not provided.");
            return;
        }

        View view = ViewUtils2.findViewAny(target, destination);

        GnCheckBox checkBox = (view instanceof GnCheckBox) ? ((GnCheckBox) view) : null;

        if (checkBox == null) {
            AppLogger.log(ACTION, logTag, "Value change is not made. Target is not selectable widget.");
            return;
        }

        // The flag is set before setData so that it already applies to this change.
        checkBox.setDisableItemCheckEventState(disableItemCheckEventState);

        GnWidgetDataChanges wc = findWidget(action, target, source);

        GnValue value = null;

        // An unknown source is only logged; the checkbox still receives null.
        if (wc != null) {
            value = wc.getData();

        } else {
            AppLogger.log(ACTION, logTag, "Value change is not made. Source is not valid:" + source);
        }

        checkBox.setData(value);
        AppLogger.log(ACTION, logTag, "Value change is made by source value: " + (value != null ? value.toString() : "null"));
    }

    // target: "rows,start,end,distance,cost,route,format,sourceOne,sourceTwo; options"
    public void calculateDrivingDistance(Action2 act, View host) {
        String s = act.getValue();
        String[] components = s.split(";");
        String targetPart = StringHelper.elementAt(components, 0);
        String optionPart = StringHelper.elementAt(components, 1);
        // Both the target part and the option part must be present. Without a ";" nothing is
        // computed and the signature error below is logged.
        if (targetPart != null && optionPart != null) {
            String[] targetTokens = targetPart.split(",");
            String rowsVarId = StringHelper.elementAt(targetTokens, 0);
            String startVarId = StringHelper.elementAt(targetTokens, 1);
            String endVarId = StringHelper.elementAt(targetTokens, 2);
            String distVarId = StringHelper.elementAt(targetTokens, 3);
            String costVarId = StringHelper.elementAt(targetTokens, 4);
            String routeVarId = StringHelper.elementAt(targetTokens, 5);
            String formatVarId = StringHelper.elementAt(targetTokens, 6);
            String sourceOne = StringHelper.elementAt(targetTokens, 7);
            String sourceTwo = StringHelper.elementAt(targetTokens, 8);
            GnValue formatValue = null;
            // A blank or absent format id falls back to the pattern "0.00". A configured source
            // that is not TEXT yields a null format, which is passed on as is.
            if (formatVarId != null && !formatVarId.trim().equals("")) {
                GnWidgetDataChanges formatWidget = WidgetActions.findWidget(act, host, formatVarId);
                formatValue = formatWidget.getData();
                if(formatValue.getDataType() != DataType.TEXT) {
                    AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "gn:act_calculateDrivingDistance , format source must be of text datatype ");
                    formatValue = null;
                }
            } else {
                formatValue = new DtText("0.00");
            }
            GnWidgetDataChanges startWidget = WidgetActions.findWidget(act, host, rowsVarId);
            DtRows rows = null;
            // Row mode is used only when the first token's widget holds DtRows. Otherwise the
            // start and end tokens are treated as a single pair.
            if (startWidget != null && startWidget.getData() != null && startWidget.getData() instanceof DtRows) {
                rows = startWidget.getData().getValue(DtRows.class);
            }
            String[] optionTokens = (optionPart.split(","));
            if (rows != null) {
                // compute driving distance for rows
                this.computeRowsDrivingDistance(act, host, rows, startVarId, endVarId, distVarId, costVarId, routeVarId, optionTokens, formatValue, sourceOne, sourceTwo);
            } else {
                // compute driving distance for one pair of start and end
                startWidget = WidgetActions.findWidget(act, host, startVarId);
                GnWidgetDataChanges endWidget = WidgetActions.findWidget(act, host, endVarId);
                this.computeDrivingDistance(act, host, startWidget, endWidget, distVarId, costVarId, routeVarId, optionTokens, formatValue, sourceOne, sourceTwo);
            }

            return;
        }
        AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "calculateDrivingDistance, invalid action signature, aborting.");
    }



    // target: "gpsCoordinate,geofencePointer"
    // finds the geofence whose area contains the GPS coordinate and applies its pointer to the target
    public void setNearestGeofence(Action2 act, View host) {
        try {
            String[] params = act.getValue().split(",");
            String gpsId = params[0];
            String variableId = params[1];
            GnWidgetDataChanges gpsWidget = WidgetActions.findWidget(act, host, gpsId);
            GnWidgetDataChanges variableWidget = WidgetActions.findWidget(act, host, variableId);
            DtGps gps = gpsWidget.getData().getValue(DtGps.class);
            String tidGeofences = StorageManager.getInstance().getMetadataStore("system")
                    .getTableByCompanyAndAppIdAndName(((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getAgUser().getCompany(), "system", "SystemGeofences").getId();
            if (tidGeofences != null) {
                ArrayList<String> tids = new ArrayList<String>();
                tids.add(tidGeofences);
                // Rows are tested in query order and the first polygon containing the point wins.
                // This is not a nearest-distance search.
                for (DtRow row : StorageManager.getInstance().getAppStorage("system").queryView("CouchDbTable/documentsByTableId", tids).getRows()) {
                GnValue geoInformationValue = row.get("geoInformation");
                // Rows without geoInformation are skipped rather than treated as a miss.
                if(geoInformationValue != null) {
                    if(GeoUtils.isPointInPolygon(gps, GeoUtils.parsePolygon(geoInformationValue.getValue(DtText.class).getText()))) {
                        DtPointer pointer = new DtPointer();
                        pointer.setId(row.get("_id").getValue(DtText.class));
                        pointer.setValue(row.get("name").getValue(DtText.class));
                        variableWidget.setData(pointer);
                        return;
                    }
                }
                }
                // no geofence found, reset to null
                variableWidget.setData(null);
            } else {
                variableWidget.setData(null);
            }

        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // target: "chronometer" followed by a time in ms, a value source, or a dates widget and a previous time
    public void setChronometerTime(Action2 act, View host) {
        String[] params = act.getValue().split(",");
        // -1 means no time was resolved. The chronometer is only touched when base ends up
        // different from it.
        Long base = -1L;
        String targetChronId = params[0];
        if(params.length > 2) {
            String dateWidget = params[1];
            GnWidgetDataChanges dateWidgetValue = WidgetActions.findWidget(act, host, dateWidget);
            Long t1 = null;
            if(dateWidgetValue instanceof GnEditText && NumberUtils2.isDecimal(((GnEditText)dateWidgetValue).getEditText().getText().toString())){
                t1 = Long.parseLong(((GnEditText)dateWidgetValue).getEditText().getText().toString());
            }
            if (t1 != null && NumberUtils2.isDecimal(params[2]) ) {
                Long t2 = Long.parseLong(((GnEditText)dateWidgetValue).getEditText().getText().toString());
                Long prevTime = Long.parseLong(params[2]);
                // t2 re-reads the same field as t1, so base = now - t1 + prevTime. For example,
                // now 10,000, field 4,000 and previous 1,500 give a base of 7,500.
                base = System.currentTimeMillis() - t2 + prevTime;
            }
        } else if (params.length == 2 && !params[1].contains("@+id/") && !params[1].contains("@variable/")){
            // simply set time in ms
            base = Long.parseLong(params[1]);
        }else {
            GnWidgetDataChanges baseWidget = WidgetActions.findWidget(act, host, params[1]);
            if (baseWidget != null && NumberUtils2.isDecimal(baseWidget.getData().toString())) {
                // The widget value is parsed as a double and truncated, so "1234.9" gives 1234.
                base = Double.valueOf(Double.parseDouble(baseWidget.getData().toString())).longValue();
            }
        }
            GnWidgetDataChanges chronometer = WidgetActions.findWidget(act, host, targetChronId);
            if (chronometer != null && chronometer instanceof GnChronometer && base != -1L) {
                ((GnChronometer) chronometer).setStartTime(base);
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Chronometer " + targetChronId  + " time set to " + base);
            }

    }

    // target: the phone number source (text or phone numbers)
    public void callPhoneNumber(Action2 act, View host) {
        String calleePhone = "";

        GnValue value = WidgetActions.resolveObrolioValue(act, host, act.getValue());
        // Data types other than PHONENUMBERS and TEXT leave calleePhone empty, so no call is made.
        switch (value.getDataType()) {
            case PHONENUMBERS: {
                if (value.getValue(DtPhoneNumbers.class).getPhoneNumbers().size() > 0) {
                    // Only the first stored number is dialled. An empty list leaves "", which
                    // fails the check below.
                    calleePhone = value.getValue(DtPhoneNumbers.class).getPhoneNumbers().get(0).getPhoneNumber();
                }
                break;
            }
            case TEXT: {
                calleePhone = value.getValue(DtText.class).getText();
                break;
            }

        }

        // check if is valid number
        if (calleePhone != null) {
            calleePhone = calleePhone.replace("/", "").replace("-", "").replace(" ", "");
        }

        // matches() requires the whole string to be either "+" followed by digits or digits only.
        // "+49 170-123" becomes "+49170123" and is accepted, while parentheses or dots are not
        // stripped and make the number rejected.
        if (calleePhone != null && calleePhone.matches("^\\+[0-9]+|[0-9]+") && calleePhone.length() > 0) {
            String uri = "tel:" + calleePhone;
            // ACTION_CALL places the call directly rather than opening the dialer, and it needs
            // the CALL_PHONE permission.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(uri));
            try {
                StorageManager.getInstance().getCurrentActivity().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // target: "targetRows,distanceColumn; sourceRows,gpsColumn; currentGps,radius"
    public void getGeofencedRows(Action2 act, View host) {
        try {
            // A target with fewer than three ";" parts, or a part without a comma, throws here and
            // is caught below.
            ArrayList<String> params = new ArrayList<String>(Arrays.asList(act.getValue().split(";")));
            String[] targetParams = params.get(0).split(",");
            String[] sourceParams = params.get(1).split(",");
            String[] currentGPSParams = params.get(2).split(",");

            String targetVarId = targetParams[0];
            String targetDistanceVarId = targetParams[1];
            String sourceVarId = sourceParams[0];
            String sourceGPSVarId = sourceParams[1];
            String currentGPSVarId = currentGPSParams[0];
            String maxDistanceVarId = currentGPSParams[1];

            // 1) Target Rows
            GnWidgetDataChanges targetRowsWigetDataChanges = WidgetActions.findWidget(act, host, targetVarId);
            // Each failed type check returns before the target is written, so the target keeps its
            // previous rows.
            if (targetRowsWigetDataChanges.getDataType() != DataType.ROWS) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "getGeofencedRows: target must be ROWS datatype!");
                return;
            }

            // 2) Target Rows column name where to write the results
            GnWidgetDataChanges targetDistanceColumnWigetDataChanges = WidgetActions.findWidget(act, host, targetDistanceVarId);
            if (targetDistanceColumnWigetDataChanges.getDataType() != DataType.TEXT) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "getGeofencedRows: targetDistanceColumn must be TEXT datatype!");
                return;
            }
            String targetDistanceColumnName = targetDistanceColumnWigetDataChanges.getData().getValue(DtText.class).getText();

            // 3) Source Rows
            GnWidgetDataChanges sourceRowsWigetDataChanges = WidgetActions.findWidget(act, host, sourceVarId);
            if (sourceRowsWigetDataChanges.getDataType() != DataType.ROWS) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "getGeofencedRows: source must be ROWS datatype!");
                return;
            }

            // 4) Source Rows column name that holds the GPS
            GnWidgetDataChanges sourceGPSColumnWigetDataChanges = WidgetActions.findWidget(act, host, sourceGPSVarId);
            if (sourceGPSColumnWigetDataChanges.getDataType() != DataType.TEXT) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "getGeofencedRows: sourceGPSColumn must be TEXT datatype!");
                return;
            }
            String sourceGPSColumnName = sourceGPSColumnWigetDataChanges.getData().getValue(DtText.class).getText();

            // 5) Current GPS
            GnWidgetDataChanges currentGPSWigetDataChanges = WidgetActions.findWidget(act, host, currentGPSVarId);
            if (currentGPSWigetDataChanges.getDataType() != DataType.GPS) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "getGeofencedRows: currentGPS must be GPS datatype!");
                return;
            }

            // create current GPS object
            Location currentGPSObject = new Location("currentGPSObject");
            currentGPSObject.setLatitude(currentGPSWigetDataChanges.getData().getValue(DtGps.class).getLatitude());
            currentGPSObject.setLongitude(currentGPSWigetDataChanges.getData().getValue(DtGps.class).getLongitude());

            // 6) maxDistance
            GnWidgetDataChanges maxDistanceWigetDataChanges = WidgetActions.findWidget(act, host, maxDistanceVarId);
            if (maxDistanceWigetDataChanges.getDataType() != DataType.NUMBER) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "getGeofencedRows: radius must be NUMBER datatype!");
                return;
            }
            double maxDistance = maxDistanceWigetDataChanges.getData().getValue(DtNumber.class).getNumber().doubleValue();

            DtRows result = new DtRows();
            if (sourceRowsWigetDataChanges.getData() != null) {
                if (sourceRowsWigetDataChanges.getData().getValue(DtRows.class) != null) {
                    DtRows sourceRows = sourceRowsWigetDataChanges.getData().getValue(DtRows.class);
                    if (sourceRows != null) {
                        // loop through the source rows and calculate distance
                        for (DtRow sourceRow : sourceRows.getRows()) {
                            // get the location of the current row of the source rows
                            if (sourceRow.get(sourceGPSColumnName) != null) {
                                DtGps sourceGpsLocation = sourceRow.get(sourceGPSColumnName).getValue(DtGps.class);
                                if (sourceGpsLocation != null) {
                                    // A latitude or longitude of exactly 0 is treated as unset and
                                    // the row is skipped, including real points on the equator or
                                    // prime meridian.
                                    if (sourceGpsLocation.getLatitude() != 0 && sourceGpsLocation.getLongitude() != 0) {
                                        Location sourceGPSObject = new Location("rowGPS");
                                        sourceGPSObject.setLatitude(sourceGpsLocation.getLatitude());
                                        sourceGPSObject.setLongitude(sourceGpsLocation.getLongitude());

                                        // calculate the distance between the current rows location and our current location
                                        float distance = sourceGPSObject.distanceTo(currentGPSObject);
                                        if (distance <= maxDistance) {
                                            // write the distance into the row and add the row to the result
                                            sourceRow.put(targetDistanceColumnName, new DtNumber(distance));
                                            result.addRow(sourceRow);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The target is replaced even when no row is in range, leaving it with an empty row
            // set.
            targetRowsWigetDataChanges.setData(result);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // target: "dateTimeWidget,format"
    public void setDateTimeFormat(Action2 act, View host) {
        String target = act.getValue().split(",")[0];
        String formatSource = act.getValue().split(",")[1];
        GnWidgetDataChanges dataField = WidgetActions.findWidget(act, host, target);
        // The format source is resolved and used through its string form.
        String format = WidgetActions.resolveObrolioValue(act, host, formatSource).toString();
        if (dataField instanceof GnWidgetDateTimeFormat) {
            ((GnWidgetDateTimeFormat) dataField).setDateTimeFormat(format);
        } else {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, "setDateTimeFormat: Invalid target!");
        }
    }

    public void callWidgetEvent(Action2 act, View host) {
        String target = act.getValue().split(",")[0];
        String event = act.getValue().split(",")[1];
        if(target != null && event != null) {
            GnWidgetDataChanges widget = WidgetActions.findWidget(act, host, target);
            if(!(widget instanceof GnCaptureSignatureEmbedded)) {
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "CallWidgetEvent: Target must be GnCaptureSignatureEmbedded.");
            } else {
                // The event name must match one of the widget's internal events exactly. Otherwise
                // getEnumByValue yields null and the call is only logged.
                GnCaptureSignatureEmbedded.GnCaptureSignatureEmbeddedInternalEvents eventEnum = GnCaptureSignatureEmbedded.GnCaptureSignatureEmbeddedInternalEvents.getEnumByValue(event);
                if(eventEnum == null) {
                    AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "CallWidgetEvent: Event is incorrect see documentation of valid internal events for GnCaptureSignatureEmbedded.");
                } else {
                    ((GnCaptureSignatureEmbedded) widget).executeInternalEvent(eventEnum);
                }
            }
        } else {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "CallWidgetEvent: target and event must be present.");
        }
    }

    // focuses the widget, or its inner edit field when the widget itself is not focusable
    public void setFocus(Action2 act, View host) {
        View w;
        w = (View) WidgetActions.findWidget(act, host, act.getValue());
        // The widget itself is tried first. Its inner field is used only when the wrapper is not
        // focusable.
        if (w.isFocusable()) {
            w.requestFocus();
        } else if (w instanceof GnEditText) {
            EditText ed = ((GnEditText) w).getEditText();
            if (ed.isFocusable()) {
                ed.requestFocus();
                // The cursor is made visible explicitly so the focused inner field shows where
                // input goes.
                ed.setCursorVisible(true);
            }
        } else if (w instanceof GnAutoCompleteTextView) {
            AutoCompleteTextView ac = ((GnAutoCompleteTextView) w).getAutoCompleteTextView();
            if (ac.isFocusable()) {
                ac.requestFocus();
                ac.setCursorVisible(true);
            }
        }
    }

    // progress is a number literal or a value source holding a number
    public void setProgress(Action2 act, View host, String variableId) {
        String media = act.getValue();
        int progress = 0;
        String variable = null;
        // An explicit variableId overrides the action target.
        if (variableId != null) {
            variable = variableId;
        } else {
            variable = media;
        }

        try {
            // An integer literal such as "40" is used as is. Anything else is resolved as a NUMBER
            // value and truncated to an int.
            progress = Integer.parseInt(variable);
        } catch (Exception ex) {
            GnValue v = WidgetActions.resolveObrolioValue(act, host, variable);
            progress = v.getValue(DtNumber.class).getNumber().intValue();
        }
        // This always updates the shared static progressDialog.
        DialogManager.INSTANCE.updateProgress(progressDialog, progress, 0);
    }

    // target: "target,format"
    public void setFormat(Action2 act, View host) {
        String target = act.getValue().split(",")[0];
        String format = act.getValue().split(",")[1];
        if(target != null && format != null) {
            GnValue v = WidgetActions.resolveObrolioValue(act, host, target);
            GnValue formatValue = WidgetActions.resolveObrolioValue(act, host, format);
            if(v != null && formatValue != null) {
                // Only values implementing DtWithFormat can take a format. Others are logged and
                // left untouched.
                if(v instanceof DtWithFormat) {
                    ((DtWithFormat) v).setFormat(formatValue.toString());
                    // The target id serves both as the value source and as the widget, so the
                    // formatted value is written back to where it came from.
                    GnWidgetDataChanges widget = WidgetActions.findWidget(act, host, target);
                    widget.setData(v);
                    AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Format to target " + target + ", set. Format:" + formatValue.toString());
                } else {
                    AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Format not set. Target is not compatible:" + v.toString());
                }
            } else {
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Value in target or format can not be null.");
            }
        } else {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Target or format must be entered.");
        }
    }

    // target: "widget,value"
    public void setText(Action2 act, View host) {
        String[] params = act.getValue().split(",");
        String targetId = params[0];
        String valueId = params[1];

        GnWidgetDataChanges target = WidgetActions.findWidget(act, host, targetId);
        GnValue sourceVal = WidgetActions.resolveObrolioValue(act, host, valueId);
        String value = "";
        // A source that does not resolve sets the empty string rather than leaving the old text.
        if(sourceVal != null) {
            value = sourceVal.toString();
        }
        // Order matters: Button and EditText are TextView subclasses on Android, so the plain
        // TextView case must come last.
        if (target instanceof Button || target instanceof GnButton) {
            ((Button) target).setText(value);
        } else if (target instanceof EditText) {
            ((EditText) target).setText(value);
        } else if (target instanceof GnEditText) {
            ((GnEditText) target).sets_Text(SpannableStringBuilder.valueOf(value));
        } else if (target instanceof TextView) {
            ((TextView)target).setText(value);
        }
    }

    public void setStatus(int status) {
        state = status;
    }

    // a second call within 2 seconds confirms the exit; the first one schedules the alert message
    public boolean confirmExit(Action2 act, View host) {
        String alertMessageId = act.getValue();

        String message = ResourceManager.getInstance().getStringForApp(alertMessageId);
        // lastTime is static, so the two-second window is shared by every instance. With a first
        // press at 10,000 ms, a press at 11,500 confirms (9,500 is not greater than 10,000), while
        // a press at 12,500 counts as a new first press (10,500 > 10,000).
        if (System.currentTimeMillis() - 2000L > lastTime) {
            // An empty resource string schedules nothing, but the press is still recorded below.
            if (!message.equals("")) {
                callbackHandler =Observable
                        .timer(2000L, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object tick) {
                                try {
                                    ToastManager.show(LayoutActivity.currentInstance, "", message, Toast.LENGTH_LONG);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
            }

            // The first press only records its time and returns false. It is the second press
            // within the window that returns true.
            lastTime = System.currentTimeMillis();
            return false;
        } else {
            if(callbackHandler != null) {
                callbackHandler.dispose();
            }

            // Resetting to 0 makes the next press start a fresh two-second window instead of
            // confirming again.
            lastTime = 0;
            ActionRunner.getInstance().blockBack = false;
            return true;
        }
    }
    public void setEnabled(String enabled) {
        // Boolean.parseBoolean yields true only for "true" in any letter case. Null or any other
        // text disables.
        this.enabled = Boolean.parseBoolean(enabled);
    }
}

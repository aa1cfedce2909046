package app.actions;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.FileInfo;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtAssignmentItem;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnQuestionnaire;
import com.obrolio.widgets.configuration.GnSelectionWidget;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;

import app.resources.cache.ResourceManager;
import app.resources.cache.ResourcePaths;
import app.storage.AppDirectories;
import app.log.ObrolioLogger;
import app.log.ToastManager;
import app.util2.NumberUtils2;
import app.util2.StringHelper;
import app.util2.ViewUtils2;
import com.obrolio.layout.ViewIdRegistry;
import com.obrolio.storage.StorageManager;
import actionmodel.Action2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Action handlers for setting and changing widget values.
 * Most methods take the action's parameter string, whose structure is specific to the targeted widget.
 * Possible target objects are of type GnWidgetDataChanges.
 */
public class WidgetActions
{
	private ActionRunner actionRunner;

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
			ObrolioLogger.log(ObrolioLogger.LogGroup.INFO, logTag, "Object ID is null or empty string!");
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
				ObrolioLogger.log(ObrolioLogger.LogGroup.EXCEPTION, logTag, "Caller view for the widget " + widgetId + " is null!");
				return null;
			}

			View v = ViewUtils2.findViewAny(callerView, widgetId);
			if (v instanceof GnWidgetDataChanges)
			{
				return (GnWidgetDataChanges) v;
			}
			else
			{
				ObrolioLogger.log(ObrolioLogger.LogGroup.INFO, logTag, "The view " + widgetId + " is not an instance of GnWidgetDataChanges!");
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

	private static String logTag = "c5.j";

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
			if (action != null && action.getWidget() != null && action.getWidget() == searchObj)
			{
				rowIndex = action.getRowIndex();
				columnName = action.getColumnName();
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
					ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "getObrolioValue " + identifier + " value is null.");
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

	private void runOnAllWidgets(List<View> widgets, final Action2 action, final View callerView, final String wdAction, final String validator, final GnWidgetDataChanges triggerWidget, final String triggerOn, final String thenTriggerOn, final String triggerValue)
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
		GnWidgetDataChanges w = findWidget(action, callerView, action.getParameter());
		w.setData(t);
	}

	/**
	 * This is set true only while applyToWidgets resets views.
	 */
	public static boolean busy;

	public void listValidators(Action2 action, View callerView)
	{
		String status = null;
		List<View> targets = null;

		if (action.getParameter().contains(";"))
		{
			// The parameter has the form "status;target1,target2". An empty status before ";"
			// lists all validators. Without ";", the whole parameter is the status.
			String[] arr = action.getParameter().split(";");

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
		else if (action.getParameter().length() > 0)
		{
			status = action.getParameter();
		}

		if (targets == null)
		{
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "No targets defined collecting all screen widgets.");
			targets = ViewUtils2.getViewsUnder(getLayoutItems(), callerView);
		}

		if (targets == null)
		{
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "No targets found. Aborting.");
			return;
		}

		if (status == null)
		{
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "No status declared listing all screen widgets validators.");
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
		if (action.getParameter() == null)
		{
			return;
		}
		// The parameter has the form "target,source", and the source widget's data must be text
		// holding a path.
		String target = action.getParameter().split(",")[0];
		String source = action.getParameter().split(",")[1];

		if (target == null)
		{
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Value change is not made. Target id is not provided.");
			return;
		}
		if (source == null)
		{
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Value change is not made. Source id is not provided.");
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
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Value change is not made. Source is not valid:" + source);
		}
		ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Value change is made by source value: " + (dt != null ? dt.toString() : "null"));
	}

	public void selectItem(Action2 action, View callerView)
	{
		if (action.getParameter() == null)
		{
			return;
		}
		String target = null;
		String source = null;
		boolean isWithoutSelectEvent = false;
		// The parameter has the form "target,source[,withoutSelectEvent]". The third part is
		// resolved and parsed as a boolean, and any value other than "true" gives false.
		if (action.getParameter().contains(","))
		{
			target = action.getParameter().split(",")[0];
			source = action.getParameter().split(",")[1];
			if (action.getParameter().split(",").length > 2)
			{
				isWithoutSelectEvent = Boolean.parseBoolean(resolveObrolioValue(action, callerView, action.getParameter().split(",")[2]).toString());
			}
		}
		else
		{
			target = action.getParameter();
		}

		if (target == null)
		{
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Selection is not made. Target id is not provided.");
			return;
		}
		if (source == null)
		{
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Selection is not made. Source id is not provided.");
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
				ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Selection is made by index: " + source);
			}
			else
			{
				GnValue dt = resolveObrolioValue(action, callerView, source);
				targetW.setSelectedItem(dt);
				ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Selection is made by source value: " + (dt != null ? dt.toString() : "null"));
			}
		}
		else
		{
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Selection is not made. Target is not selectable widget.");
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
		if (action.getParameter() != null)
		{
			pointerTextField = ViewUtils2.findViewAny(callerView, action.getParameter().toString());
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
		String source = action.getParameter().split(";")[0];
		String target = action.getParameter().split(";")[1];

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
				ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Image drawable " + source + " set on " + target);
				ImageView targetImg = (ImageView) targetW;
				Drawable d = ResourceManager.getInstance().getDrawable(source).getDrawable();
				targetImg.setImageDrawable(d);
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
		String target = action.getParameter().split(",")[0];
		String locale = action.getParameter().split(",")[1];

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
			String target = action.getParameter().split(",")[0];
			String source = action.getParameter().split(",")[1];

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
}

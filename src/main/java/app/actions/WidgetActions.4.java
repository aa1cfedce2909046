package app.actions;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.QueryEnumerator;
import com.talrovik.ag.storage.api.entity.AbstractAgDocument;
import com.talrovik.ag.storage.api.forms.QueryType;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import app.action.Action2;
import app.lanrinex.ViewQueryExecutor;
import app.log.ObrolioLogger;
import app.util2.DateUtils2;
import app.util2.ViewFinder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class WidgetActions
{
  private static String logTag = "c5.j";

  private static final String POINTER_VALUE_TOUR_SCHEDULES = "tourSchedules";
  private static final String POINTER_VALUE_CLIENTS = "clients";

  private static final String TARGET_BEHAVIOUR_ENABLED = "enabled";
  private static final String TARGET_BEHAVIOUR_DISABLED = "disabled";

  private static final String FORMAT_PICKUP_TIME = "HH:mm";

  private int counter = 0;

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


	  String[] params = action.getParameters().split(",");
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
				DtPointer tourp = ((GnValue) row.get("roster_tourName")).getValue(DtPointer.class);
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
            ViewQueryExecutor.getViewName(ObrolioLauncherApplication.getInstance().getAppConfig().getAppId(), sTourName));
				com.couchbase.lite.Query tourNameView = StorageManager.getInstance().getDatabaseHelper().getDatabase(
            ObrolioLauncherApplication.getInstance().getAppConfig().getAppId()).getView(
            ViewQueryExecutor.getViewName(ObrolioLauncherApplication.getInstance().getAppConfig().getAppId(), sTourName)).createQuery();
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
			tourName1p = ((GnValue) toursWithClients.getRows().get(0).get("tourSchedule_tourName")).getValue(DtPointer.class); // get the Tour
			stopPointp = ((GnValue) toursWithClients.getRows().get(0).get("tourSchedule_client")).getValue(DtPointer.class); // get the client
			map.put(stopPointp.getId().getText(), toursWithClients);

			Map<String, DtRows> secondMap = new HashMap<String, DtRows>();
      for (Map.Entry<String, DtRows> entry : map.entrySet())
			{
				// map row values for finding clients
				for (DtRow entryRow : entry.getValue().getRows())
				{
          DtText id = ((GnValue) entryRow.get("_id")).getValue(DtText.class);
          DtPointer client = ((GnValue) entryRow.get("tourSchedule_client")).getValue(DtPointer.class);
          DtTime pickupTime = ((GnValue) entryRow.get("tourSchedule_pickupTime")).getValue(DtTime.class);
          DtNumber priority = ((GnValue) entryRow.get("tourSchedule_priority")).getValue(DtNumber.class);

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
                ViewQueryExecutor.getViewName(ObrolioLauncherApplication.getInstance().getAppConfig().getAppId(), sClientName1));
            com.couchbase.lite.Query clientNameView = StorageManager.getInstance().getDatabaseHelper().getDatabase(
                ObrolioLauncherApplication.getInstance().getAppConfig().getAppId()).getView(
                ViewQueryExecutor.getViewName(ObrolioLauncherApplication.getInstance().getAppConfig().getAppId(), sClientName1)).createQuery();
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
            DtText address = ((GnValue) clientCard.getRows().get(0).get("client_street")).getValue(DtText.class);
            DtText addressHN = ((GnValue) clientCard.getRows().get(0).get("client_houseNo")).getValue(DtText.class);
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

        DtText id = ((GnValue) entryRow.get("_id")).getValue(DtText.class);
        DtPointer stopPoint = ((GnValue) entryRow.get("paidExtraDrivingTask_stopPoint")).getValue(DtPointer.class);
        DtPointer tour = ((GnValue) entryRow.get("paidExtraDrivingTask_tour")).getValue(DtPointer.class);
        DtDateTime scheduledPickUpTime = ((GnValue) entryRow.get("paidExtraDrivingTask_scheduledPickUpTime")).getValue(DtDateTime.class);
        // Starts from the full scheduled datetime. It is cut down to the time of day only in the
        // timed branch.
        DtTime scheduledPickUpHour = new DtTime();
				scheduledPickUpHour.setTime(scheduledPickUpTime.getDateTime());
        DtNumber priority;
        // The priority field may be absent from a BRT row. A null priority places the row in the
        // timed group.
        if (entryRow.get("paidExtraDrivingTask_priority") != null)
        {
          priority = ((GnValue) entryRow.get("paidExtraDrivingTask_priority")).getValue(DtNumber.class);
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
              ViewQueryExecutor.getViewName(ObrolioLauncherApplication.getInstance().getAppConfig().getAppId(), sClientName1));
          com.couchbase.lite.Query clientNameView = StorageManager.getInstance().getDatabaseHelper().getDatabase(
              ObrolioLauncherApplication.getInstance().getAppConfig().getAppId()).getView(
              ViewQueryExecutor.getViewName(ObrolioLauncherApplication.getInstance().getAppConfig().getAppId(), sClientName1)).createQuery();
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


          DtText address = ((GnValue) clientCard.getRows().get(0).get("client_street")).getValue(DtText.class);
          DtText addressHN = ((GnValue) clientCard.getRows().get(0).get("client_houseNo")).getValue(DtText.class);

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
					leftpp = ((GnValue) left.get("pickupTimeReal")).getValue(DtTime.class).getTime();
				}
				if (right.containsKey("pickupTimeReal"))
				{
					rightpp = ((GnValue) right.get("pickupTimeReal")).getValue(DtTime.class).getTime();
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
					leftpp = ((GnValue) left.get("client")).getValue(DtText.class).getText();
				}
				if (right.containsKey("client"))
				{
					rightpp = ((GnValue) right.get("client")).getValue(DtText.class).getText();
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
			View wg = ViewFinder.findViewByName(ViewFinder.getRootView(view), id);
			if (wg != null)
			{
				// Behaviour values other than "enabled" or "disabled" leave the view unchanged.
				// Ids with no matching view are skipped.
				if (behaviour.equals(TARGET_BEHAVIOUR_ENABLED))
				{
					wg.setEnabled(true);
					wg.setClickable(true);
					ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "View state ENABLED on " + m);
				}
				else if (behaviour.equals(TARGET_BEHAVIOUR_DISABLED))
				{
					wg.setEnabled(false);
					wg.setClickable(false);
					ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "View state DISABLED on " + m);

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
		ArrayList<String> params = new ArrayList<>(Arrays.asList(action.getParameters().split(",")));

		String format = resolveObrolioValue(action, view, params.get(2)).toString();
		String tmz = null;

		if (params.size() == 4)
		{
      GnWidgetDataChanges tmzt = findWidget(action, view, params.get(3));
			if (tmzt == null)
			{
				ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "convertTimestampToDateFormat timeZone target is null for " + params.get(3) + ". Aborting");
				return;
			}
			GnValue tmzv = tmzt.getData();
			if (tmzv == null)
			{
				ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "convertTimestampToDateFormat timeZone value is null for " + params.get(3) + ". Aborting");
				return;
			}
			// Aborts unless the value object itself is a DtText.
			if (!(tmzv instanceof DtText))
			{
				ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "convertTimestampToDateFormat timeZone target must be datatype text for " + params.get(3) + ". Aborting");
				return;
			}
			tmz = tmzv.getValue(DtText.class).getText();
		}

    GnWidgetDataChanges dateTarget = findWidget(action, view, params.get(1));
		if (dateTarget == null)
		{
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Target " + params.get(1) + " not found. Aborting");
			return;
		}

    GnValue dateFromSource = resolveObrolioValue(action, view, params.get(0));
		if (dateFromSource == null)
		{
			ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Value in source is null. Aborting");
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
		 String kind = resolveObrolioValue(action, view, action.getParameters()).toString();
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
}

/*
 * Builds six int tables once, when the class is first loaded; they are indexed by enum ordinal and
 * map each listed constant to a fixed case number starting at 1. Each table is as long as its
 * enum's values() array, so any ordinal is in range, and a constant not listed here keeps the
 * default 0. Every store sits in its own try block that catches NoSuchFieldError, so a constant
 * missing from the enum at run time leaves only that slot at 0 and the rest of the tables still
 * fill.
 */
package app.actions;

import app.util2.ConnectivityHelper;

import com.obrolio.entities.DataType;

/**
 * Ordinal lookup tables for switch statements over enums.
 */
abstract class SwitchMaps {
	/**
	 * Allocated in its field initializer, which runs before the static block below, so the first
	 * two stores can use it; the other five tables are blank finals that the block must assign
	 * exactly once.
	 */
	static final int[] LOGIC_OPERATOR_CASES = new int[WidgetActions.LogicOperator.values().length];
	static final int[] TRIGGER_TYPE_CASES;
	static final int[] SYSTEM_SETTING_CASES;
	static final int[] TIME_REFERENCE_CASES;
	static final int[] CONNECTION_TYPE_CASES;
	static final int[] DATA_TYPE_CASES;

	static {
		// AND maps to 1 and OR to 2 whatever their ordinals are, so reordering the enum moves the
		// slot but not the case number.
		try {
			LOGIC_OPERATOR_CASES[WidgetActions.LogicOperator.AND.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			LOGIC_OPERATOR_CASES[WidgetActions.LogicOperator.OR.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		// Each remaining table is created just before its own stores. Example:
		// TRIGGER_TYPE_CASES[ServiceType.QR.ordinal()] reads 3, and a ServiceType constant not
		// listed reads 0.
		TRIGGER_TYPE_CASES = new int[WidgetActions.ServiceType.values().length];
		try {
			TRIGGER_TYPE_CASES[WidgetActions.ServiceType.NFC.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			TRIGGER_TYPE_CASES[WidgetActions.ServiceType.GPS.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			TRIGGER_TYPE_CASES[WidgetActions.ServiceType.QR.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			TRIGGER_TYPE_CASES[WidgetActions.ServiceType.TIMER.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		// Seven account setting keys get 1 to 7 in the order listed here, which need not be the
		// enum's declaration order.
		SYSTEM_SETTING_CASES = new int[WidgetActions.AccountSettingKey.values().length];
		try {
			SYSTEM_SETTING_CASES[WidgetActions.AccountSettingKey.DATEFORMAT.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			SYSTEM_SETTING_CASES[WidgetActions.AccountSettingKey.TIMEFORMAT.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			SYSTEM_SETTING_CASES[WidgetActions.AccountSettingKey.DATETIMEFORMAT.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			SYSTEM_SETTING_CASES[WidgetActions.AccountSettingKey.IS24HOURSTIME.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			SYSTEM_SETTING_CASES[WidgetActions.AccountSettingKey.IS24HOURSDATETIME.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			SYSTEM_SETTING_CASES[WidgetActions.AccountSettingKey.USERNAME.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			SYSTEM_SETTING_CASES[WidgetActions.AccountSettingKey.FIRSTDAYOFWEEK.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		// Ten date keywords get 1 to 10, numbered by their place in this listing; NOW reads 1 and
		// CALCULATION reads 10.
		TIME_REFERENCE_CASES = new int[WidgetActions.DateKeyword.values().length];
		try {
			TIME_REFERENCE_CASES[WidgetActions.DateKeyword.NOW.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			TIME_REFERENCE_CASES[WidgetActions.DateKeyword.START_TODAY.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			TIME_REFERENCE_CASES[WidgetActions.DateKeyword.START_TODAY_GMT.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			TIME_REFERENCE_CASES[WidgetActions.DateKeyword.START_TODAY_LOCAL.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			TIME_REFERENCE_CASES[WidgetActions.DateKeyword.START_TOMORROW_GMT.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			TIME_REFERENCE_CASES[WidgetActions.DateKeyword.START_TOMORROW_LOCAL.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			TIME_REFERENCE_CASES[WidgetActions.DateKeyword.END_TODAY.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			TIME_REFERENCE_CASES[WidgetActions.DateKeyword.START_TOMORROW.ordinal()] = 8;
		} catch (NoSuchFieldError e) {}
		try {
			TIME_REFERENCE_CASES[WidgetActions.DateKeyword.END_TOMORROW.ordinal()] = 9;
		} catch (NoSuchFieldError e) {}
		try {
			TIME_REFERENCE_CASES[WidgetActions.DateKeyword.CALCULATION.ordinal()] = 10;
		} catch (NoSuchFieldError e) {}
		// Sized from ConnectivityHelper.ConnectionType rather than a WidgetActions enum; WIFI, BT,
		// GSM and BLE get 1 to 4.
		CONNECTION_TYPE_CASES = new int[ConnectivityHelper.ConnectionType.values().length];
		try {
			CONNECTION_TYPE_CASES[ConnectivityHelper.ConnectionType.WIFI.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			CONNECTION_TYPE_CASES[ConnectivityHelper.ConnectionType.BT.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			CONNECTION_TYPE_CASES[ConnectivityHelper.ConnectionType.GSM.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			CONNECTION_TYPE_CASES[ConnectivityHelper.ConnectionType.BLE.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		// DataType gets the largest table, with 23 listed constants numbered 1 to 23; a lookup for
		// TEXT gives 1 and one for WEEKDAY gives 23.
		DATA_TYPE_CASES = new int[DataType.values().length];
		try {
			DATA_TYPE_CASES[DataType.TEXT.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.NUMBER.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.DATETIME.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.DATE.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.TIME.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.SIGNATURES.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.PICTURES.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.AUDIO.ordinal()] = 8;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.VIDEO.ordinal()] = 9;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.DOCUMENTS.ordinal()] = 10;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.ROWS.ordinal()] = 11;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.ROWSCOLUMN.ordinal()] = 12;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.STATUS.ordinal()] = 13;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.PHONENUMBERS.ordinal()] = 14;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.POINTER.ordinal()] = 15;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.LOOKUP.ordinal()] = 16;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.ASSIGNMENT.ordinal()] = 17;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.EMAIL.ordinal()] = 18;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.GPS.ordinal()] = 19;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.IBEACON.ordinal()] = 20;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.COUNTER.ordinal()] = 21;
		} catch (NoSuchFieldError e) {}
		try {
			DATA_TYPE_CASES[DataType.ENUM.ordinal()] = 22;
		} catch (NoSuchFieldError e) {}
		try {
			// The last store; any other DataType constant reads 0.
			DATA_TYPE_CASES[DataType.WEEKDAY.ordinal()] = 23;
		} catch (NoSuchFieldError e) {}
	}
}

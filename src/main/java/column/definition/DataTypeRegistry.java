/*
 * Builds, when the class is initialized, a registry of column data-type definitions and exposes it
 * through columnDefinitions and getColumnDefinition. Each definition is assembled by chaining
 * clauses, selects and validation settings onto a QueryBuilder and passing the result to register.
 * The static option lists are assigned in textual order before the static block runs, so every
 * list the block reads is already populated. The isXxxType predicates test ids against the same
 * literal strings the block registers. updateMimeTypes swaps the MIME-to-extension maps at
 * runtime, and small helpers build value maps and the weekday-number map.
 */
package column.definition;

import app.form.DataTypeDefinition;
import app.form.FormField;
import app.form.FormField.FieldType;
import app.validation.setting.AutoEnterSetting;
import app.validation.setting.BankingSetting;
import app.validation.setting.ColumnRefSetting;
import app.validation.setting.ConstantDefaultValueSetting;
import app.validation.setting.DecimalPlacesSetting;
import app.validation.setting.DefaultValueSetting;
import app.validation.setting.DeltaSetting;
import app.validation.setting.DocumentRegenerationSetting;
import app.validation.setting.FieldComparisonDateConstraint;
import app.validation.setting.FileExtensionSetting;
import app.validation.setting.GeneralConstraint;
import app.validation.setting.BankingSetting2;
import app.validation.setting.KeepLeadingZeroesSetting;
import app.validation.setting.LengthSetting;
import app.validation.setting.LogicalDateConstraint;
import app.validation.setting.MaxDateSetting;
import app.validation.setting.MaxItemsSetting;
import app.validation.setting.MaxLengthSetting;
import app.validation.setting.MaxTimeSetting;
import app.validation.setting.MaxValueSetting;
import app.validation.setting.MinDateSetting;
import app.validation.setting.MinTimeSetting;
import app.validation.setting.MinValueSetting;
import app.validation.setting.NumberSignSetting;
import app.validation.setting.OnlySingleSetting;
import app.validation.setting.OptionOrderingSetting;
import app.validation.setting.PhoneNumberSetting;
import app.validation.setting.PresetValueSetting;
import app.validation.setting.RefExcludeSetting;
import app.validation.setting.RegexPatternSetting;
import app.validation.setting.RegexSetting;
import app.validation.setting.SmtpSetting;
import app.validation.setting.UnchangeableSetting;
import app.validation.setting.ValuesListLocalizedSetting;
import app.validation.setting.ValuesListSetting;
import units.UnitsCatalog;
import units.UnitsSetting;
import calendar.DayNumberSource;
import calendar.DefaultDayNumberSource;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumberSign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The <tt>DataTypeRegistry</tt> maintains registry of all supported column
 * datatypes. It assembles the UI-facing request schema at class-load time
 * via static initializer and exposes it via {@link #columnDefinitions}.
 */
public abstract class DataTypeRegistry {

    /**
     * MIME type to list of file extensions mapping.
     */
    public static final ConcurrentMap extensionsByMimeType = new ConcurrentHashMap();

    /**
     * MIME type to list of file extensions mapping, with zip and json always present.
     */
    public static final ConcurrentMap mimeExtensionCache = new ConcurrentHashMap();

    /**
     * List of supported email security modes.
     */
    public static List sslModes = Arrays.asList("sslNone", "sslStartTls", "sslTls");

    /**
     * List of supported SMTP port modes.
     */
    public static List smtpPortOptions = Arrays.asList("port587", "port25", "port465");

    /**
     * List of supported email authorisation modes.
     */
    public static List mailAuthModes = Arrays.asList("mailAuthNormalPassword", "mailAuthEncryptedPassword", "mailAuthOpenRelay");

    /**
     * List of countries.
     */
    private static List countries = Arrays.asList("Oz", "Wonderland");

    /**
     * List of sex values.
     */
    private static List sexValues = Arrays.asList("male", "female");

    /**
     * List of title values.
     */
    private static List titleValues = Arrays.asList("miss", "mrs", "ms", "mr");

    /**
     * List of week day values.
     */
    private static List weekdayValues = Arrays.asList("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday");

    /**
     * List of frequency values.
     */
    private static List frequencyValues = Arrays.asList("hourly", "daily", "weekly", "biWeekly", "triWeekly", "fourWeekly", "monthly", "quarterly", "halfYearly", "yearly", "biYearly", "threeYearly", "fourYearly", "fiveYearly");

    /**
     * List of relative date values.
     */
    private static List relativeDateValues = Arrays.asList("today", "yesterday", "lastWeek", "currentWeek", "nextWeek", "lastMonth", "currentMonth", "nextMonth", "prevyear", "thisyear", "nextYear", "prevQuarter", "currentQuarter", "nextQuarter", "untilYesterday", "untilToday", "fromToday", "untilTomorrow", "fromTomorrow");

    /**
     * List of date options.
     */
    private static List dateOptions = Arrays.asList("today", "yesterday", "tomorrow", "todayPlus", "todayMinus", "singleDate");

    /**
     * List of date-time options.
     */
    private static List dateTimeOptions = Arrays.asList("singleDateOnly", "singleTimeOnly");

    /**
     * List of date and date-time options.
     */
    private static List dateOrDateTimeOptions = (List) Stream.of(dateOptions, dateTimeOptions).flatMap(List::stream).collect(Collectors.toList());

    /**
     * List of horizontal alignment values.
     */
    private static List horizontalAlignments = Arrays.asList("left", "center", "right");

    /**
     * List of visibility values.
     */
    private static List visibilityOptions = Arrays.asList("show", "hide", "account");

    /**
     * List of assignment types.
     */
    private static List assignmentTypes = Arrays.asList("other");

    /**
     * List of date constraint options.
     */
    private static List dateConstraintOptions = Arrays.asList("earlierThanToday", "earlierThanTodayByMax", "todayOrEarlier", "laterThanToday", "laterThanTodayByMax", "todayOrLater", "sameWeekday", "inRange");

    /**
     * List of comparison options.
     */
    private static List comparisonOptions = Arrays.asList("earlierThan", "equalOrEarlierThan", "laterThan", "equalOrLaterThan");

    /**
     * List of number sign options.
     */
    private static List numberSignOptions = Arrays.asList("lessThanZero", "equalToZero", "greaterThanZero");

    /**
     * List of unit types.
     */
    private static List unitTypes = Arrays.asList("general", "currency", "length", "volume", "weight");

    /**
     * Map of column definitions.
     */
    public static final Map columnDefinitions = new LinkedHashMap();

    static {
        // The static block runs once, at class initialization, after every static field above has
        // been assigned. Each line builds one definition with getRequest and hands it to register,
        // so the order of these lines becomes the iteration order of columnDefinitions. For
        // editableIdNumber, the lengthInterval template contains ${min} and ${max}, which are the
        // same names as the two INTEGER form fields passed with it.
        register(new QueryBuilder(false, "editableIdNumber").addClause(FieldType.INTEGER, "_root").addOption(new LengthSetting("len", false, false, Collections.singletonList("_root"), "validation.error.number.len")).addOption(new RegexSetting("lengthInterval", false, ".{${min},${max}}", Collections.singletonList("_root"), "validation.error.number.len", Arrays.asList(new FormField(FieldType.INTEGER, "min"), new FormField(FieldType.INTEGER, "max")))).getRequest());
        // The status type has a BOOLEAN root with a constant default of Boolean.FALSE, and its
        // notEditable flag and preset are also BOOLEAN fields named _root.
        register(new QueryBuilder(true, "status").addClause(FieldType.BOOLEAN, "_root").addOption(new ConstantDefaultValueSetting("default", Boolean.FALSE, new FormField(FieldType.BOOLEAN, "_root"))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new PresetValueSetting("preset", false, "_root", new FormField(FieldType.BOOLEAN, "_root"))).getRequest());
        // statusCompletedBy has one TEXT clause and no options, so its definition carries only
        // structure and no validation settings.
        register(new QueryBuilder(false, "statusCompletedBy").addClause(FieldType.TEXT, "userId").getRequest());
        // message is built with true as the third constructor argument, as several types below
        // are. Its three clauses are the sender id, a TIMESTAMP and the text.
        register(new QueryBuilder(false, "message", true).addClause(FieldType.TEXT, "fromUserId").addClause(FieldType.TIMESTAMP, "timestamp").addClause(FieldType.TEXT, "message").getRequest());
        // text has the largest set of text options. The horizontalAlignment select uses the shared
        // list left, center, right. uniqueInside gets a new empty HashMap as its two-level select
        // options, as every uniqueInside below does, so no two settings share that map object. The
        // metadata option's field is TEXT and is named schema rather than _root.
        register(new QueryBuilder(true, "text").addClause(FieldType.TEXT, "_root").addOption(new MaxLengthSetting("len", false, false, Collections.singletonList("_root"), "validation.error.text.len")).addOption(new GeneralConstraint("multiline", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new GeneralConstraint("displaySeparateLinesWithPipe", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new GeneralConstraint("horizontalAlignment", false, false, FormField.createSelect("_root", getHorizontalAlignments()))).addOption(new RegexPatternSetting("pattern", false, false, "validation.error.text.pattern")).addOption(new GeneralConstraint("patternErrors", false, false, Collections.singletonList(new FormField(FieldType.MAP, "_root")))).addOption(new ValuesListSetting("valuesList", false, Collections.singletonList(new FormField(FieldType.TEXT, "_root")), Collections.singletonList("_root"), "validation.error.text.valuesList")).addOption(new UnchangeableSetting(true, "uniqueInside", false, true, FormField.createTwoLevelSelect("_root", new HashMap()))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new PresetValueSetting("preset", false, "_root", new FormField(FieldType.TEXT, "_root"))).addOption(new GeneralConstraint("textFlavour", false, false, Collections.singletonList(new FormField(FieldType.TEXT, "_root")))).addOption(new GeneralConstraint("metadata", false, false, Collections.singletonList(new FormField(FieldType.TEXT, "schema")))).getRequest());
        // listOfText keeps the length, multiline, alignment and pattern options of text and adds
        // maxItems. It has no valuesList, uniqueInside or preset.
        register(new QueryBuilder(true, "listOfText", true).addClause(FieldType.TEXT, "_root").addOption(new MaxItemsSetting("maxItems", false, "validation.error.listOfDates.maxItems")).addOption(new MaxLengthSetting("len", false, false, Collections.singletonList("_root"), "validation.error.text.len")).addOption(new GeneralConstraint("multiline", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new GeneralConstraint("displaySeparateLinesWithPipe", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new GeneralConstraint("horizontalAlignment", false, false, FormField.createSelect("_root", getHorizontalAlignments()))).addOption(new RegexPatternSetting("pattern", false, false, "validation.error.text.pattern")).addOption(new GeneralConstraint("patternErrors", false, false, Collections.singletonList(new FormField(FieldType.MAP, "_root")))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).getRequest());
        // GPS requires latitude and longitude, and timestamp and address are added flagged false.
        // The attached bounds are -90 to 90 for latitude and -180 to 180 for longitude, so a
        // latitude of 91.0 exceeds the value given to maxLatitude. Both coordinates get a
        // decimal-place limit of 8 and their own preset option.
        register(new QueryBuilder(true, "GPS").addClause(FieldType.DECIMAL, "latitude").addClause(FieldType.DECIMAL, "longitude").addClauseFlagged(FieldType.TIMESTAMP, "timestamp", false).addClauseFlagged(FieldType.TEXT, "address", false).addOption(new GeneralConstraint("resolve", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new MinValueSetting("minLatitude", false, Collections.singletonList("latitude"), "validation.error.latitude.min", FieldType.DECIMAL).withMinValue(-90.0D)).addOption(new MaxValueSetting("maxLatitude", false, Collections.singletonList("latitude"), "validation.error.latitude.max", FieldType.DECIMAL).withMaxValue(90.0D)).addOption(new MinValueSetting("minLongitude", false, Collections.singletonList("longitude"), "validation.error.longitude.min", FieldType.DECIMAL).withMinValue(-180.0D)).addOption(new MaxValueSetting("maxLongitude", false, Collections.singletonList("longitude"), "validation.error.longitude.max", FieldType.DECIMAL).withMaxValue(180.0D)).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new GeneralConstraint("targetAddressColumn", false, false, Collections.singletonList(new FormField(FieldType.TEXT, "_root")))).addOption(new PresetValueSetting("presetGpsLatitude", false, "latitude", new FormField(FieldType.DECIMAL, "_root"))).addOption(new PresetValueSetting("presetGpsLongitude", false, "longitude", new FormField(FieldType.DECIMAL, "_root"))).addOption(new DecimalPlacesSetting(new FormField(FieldType.DECIMAL, "latitude"), "latitude", "validation.error.decimalPlaces.max").withDecimalPlaces(8)).addOption(new DecimalPlacesSetting(new FormField(FieldType.DECIMAL, "longitude"), "longitude", "validation.error.decimalPlaces.max").withDecimalPlaces(8)).getRequest());
        // address has a country select built from the countries list plus three TEXT clauses, and
        // no validation options.
        register(new QueryBuilder(false, "address").addSelect("country", getCountries()).addClause(FieldType.TEXT, "postcode").addClause(FieldType.TEXT, "houseNumber").addClause(FieldType.TEXT, "city").getRequest());
        // The date defaultFilter select offers the 19 relative date values. Its autoEnter select
        // offers the six dateOptions entries, paired with an INTEGER dayOffset. The logical
        // constraint offers eight options with an INTEGER logicalOffset. The field comparison
        // offers four options against a TEXT comparisonField. The preset field is TIMESTAMP while
        // the root clause is DATE.
        register(new QueryBuilder(true, "date").addClause(FieldType.DATE, "_root").addOption(new MinDateSetting("minDate", false, Collections.singletonList("_root"), "validation.error.date.min", FieldType.DATE)).addOption(new MaxDateSetting("maxDate", false, Collections.singletonList("_root"), "validation.error.date.max", FieldType.DATE)).addOption(new PresetValueSetting("preset", false, "_root", new FormField(FieldType.TIMESTAMP, "_root"))).addOption(new GeneralConstraint("defaultFilter", false, false, FormField.createSelectWithFlag("_root", false, getRelativeDateValues()))).addOption(new GeneralConstraint("setCurrent", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new UnchangeableSetting(true, "uniqueInside", false, true, FormField.createTwoLevelSelect("_root", new HashMap()))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new AutoEnterSetting("autoEnter", false, new FormField(FieldType.INTEGER, "dayOffset", false), FormField.createSelectWithFlag("autoEnterDateOption", false, dateOptions))).addOption(new LogicalDateConstraint("logicalDateConstraint", false, new FormField(FieldType.INTEGER, "logicalOffset", false), FormField.createSelectWithFlag("logicalDateConstraintOption", false, dateConstraintOptions))).addOption(new FieldComparisonDateConstraint("fieldComparisonDateConstraint", false, new FormField(FieldType.TEXT, "comparisonField", false), FormField.createSelectWithFlag("fieldComparisonDateConstraintOption", false, comparisonOptions))).addOption(new GeneralConstraint("horizontalAlignment", false, false, FormField.createSelect("_root", getHorizontalAlignments()))).getRequest());
        // listOfDates keeps the min/max date settings and preset of date and adds maxItems. It has
        // no filter, auto-enter or cross-field constraints.
        register(new QueryBuilder(true, "listOfDates", true).addClause(FieldType.DATE, "_root").addOption(new MaxItemsSetting("maxItems", false, "validation.error.listOfDates.maxItems")).addOption(new MinDateSetting("minDate", false, Collections.singletonList("_root"), "validation.error.date.min", FieldType.DATE)).addOption(new MaxDateSetting("maxDate", false, Collections.singletonList("_root"), "validation.error.date.max", FieldType.DATE)).addOption(new PresetValueSetting("preset", false, "_root", new FormField(FieldType.TIMESTAMP, "_root"))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).getRequest());
        // time uses MinTimeSetting and MaxTimeSetting on a TIME root. It shares setCurrent,
        // uniqueInside, notEditable and alignment with date, but has no defaultFilter or
        // date-constraint options.
        register(new QueryBuilder(true, "time").addClause(FieldType.TIME, "_root").addOption(new MinTimeSetting("minTime", false, Collections.singletonList("_root"), "validation.error.time.min", FieldType.TIME)).addOption(new MaxTimeSetting("maxTime", false, Collections.singletonList("_root"), "validation.error.time.max", FieldType.TIME)).addOption(new PresetValueSetting("preset", false, "_root", new FormField(FieldType.TIMESTAMP, "_root"))).addOption(new GeneralConstraint("setCurrent", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new UnchangeableSetting(true, "uniqueInside", false, true, FormField.createTwoLevelSelect("_root", new HashMap()))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new GeneralConstraint("horizontalAlignment", false, false, FormField.createSelect("_root", getHorizontalAlignments()))).getRequest());
        // listOfTimes is time's bounds and preset plus maxItems, with its own maxItems error key.
        register(new QueryBuilder(true, "listOfTimes", true).addClause(FieldType.TIME, "_root").addOption(new MaxItemsSetting("maxItems", false, "validation.error.listOfTimes.maxItems")).addOption(new MinTimeSetting("minTime", false, Collections.singletonList("_root"), "validation.error.time.min", FieldType.TIME)).addOption(new MaxTimeSetting("maxTime", false, Collections.singletonList("_root"), "validation.error.time.max", FieldType.TIME)).addOption(new PresetValueSetting("preset", false, "_root", new FormField(FieldType.TIMESTAMP, "_root"))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).getRequest());
        // On dateTime, the min and max date and time are plain GeneralConstraint fields typed DATE
        // and TIME rather than the dedicated Min/Max settings. autoEnter offers
        // dateOrDateTimeOptions, which was built by streaming the two lists in order: the six date
        // options followed by singleDateOnly and singleTimeOnly, eight entries in all.
        register(new QueryBuilder(true, "dateTime").addClause(FieldType.TIMESTAMP, "_root").addOption(new GeneralConstraint("minDate", false, false, Collections.singletonList(new FormField(FieldType.DATE, "_root")))).addOption(new GeneralConstraint("maxDate", false, false, Collections.singletonList(new FormField(FieldType.DATE, "_root")))).addOption(new GeneralConstraint("minTime", false, false, Collections.singletonList(new FormField(FieldType.TIME, "_root")))).addOption(new GeneralConstraint("maxTime", false, false, Collections.singletonList(new FormField(FieldType.TIME, "_root")))).addOption(new PresetValueSetting("preset", false, "_root", new FormField(FieldType.TIMESTAMP, "_root"))).addOption(new GeneralConstraint("defaultFilter", false, false, FormField.createSelectWithFlag("_root", false, getRelativeDateValues()))).addOption(new GeneralConstraint("setCurrent", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new UnchangeableSetting(true, "uniqueInside", false, true, FormField.createTwoLevelSelect("_root", new HashMap()))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new GeneralConstraint("horizontalAlignment", false, false, FormField.createSelect("_root", getHorizontalAlignments()))).addOption(new AutoEnterSetting("autoEnter", false, new FormField(FieldType.INTEGER, "dayOffset", false), FormField.createSelectWithFlag("autoEnterDateOption", false, dateOrDateTimeOptions))).addOption(new LogicalDateConstraint("logicalDateConstraint", false, new FormField(FieldType.INTEGER, "logicalOffset", false), FormField.createSelectWithFlag("logicalDateConstraintOption", false, dateConstraintOptions))).addOption(new FieldComparisonDateConstraint("fieldComparisonDateConstraint", false, new FormField(FieldType.TEXT, "comparisonField", false), FormField.createSelectWithFlag("fieldComparisonDateConstraintOption", false, comparisonOptions))).getRequest());
        // listOfDateTimes carries dateTime's four plain bound fields and preset, plus maxItems.
        register(new QueryBuilder(true, "listOfDateTimes", true).addClause(FieldType.TIMESTAMP, "_root").addOption(new MaxItemsSetting("maxItems", false, "validation.error.listOfDateTimes.maxItems")).addOption(new GeneralConstraint("minDate", false, false, Collections.singletonList(new FormField(FieldType.DATE, "_root")))).addOption(new GeneralConstraint("maxDate", false, false, Collections.singletonList(new FormField(FieldType.DATE, "_root")))).addOption(new GeneralConstraint("minTime", false, false, Collections.singletonList(new FormField(FieldType.TIME, "_root")))).addOption(new GeneralConstraint("maxTime", false, false, Collections.singletonList(new FormField(FieldType.TIME, "_root")))).addOption(new PresetValueSetting("preset", false, "_root", new FormField(FieldType.TIMESTAMP, "_root"))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).getRequest());
        // In dateTimeDiff, fieldStart and fieldEnd are ColumnRefSettings listing the ids dateTime
        // and date, which are both registered above. exclude is a RefExcludeSetting for dateTime
        // over a MAP field. format is a free TEXT field.
        register(new QueryBuilder(true, "dateTimeDiff").addClause(FieldType.TIMESTAMP, "_root").addOption(new ColumnRefSetting(Arrays.asList("dateTime", "date"), "fieldStart", false, new FormField(FieldType.TEXT, "_root"))).addOption(new ColumnRefSetting(Arrays.asList("dateTime", "date"), "fieldEnd", false, new FormField(FieldType.TEXT, "_root"))).addOption(new RefExcludeSetting("dateTime", "exclude", false, new FormField(FieldType.MAP, "_root"))).addOption(new UnchangeableSetting(true, "uniqueInside", false, true, FormField.createTwoLevelSelect("_root", new HashMap()))).addOption(new GeneralConstraint("format", false, false, new FormField(FieldType.TEXT, "_root"))).getRequest());
        // Each min and max setting here names both from and to, so a single bound is attached to
        // both ends of the period. Separate presets target from and to.
        register(new QueryBuilder(false, "timePeriodDate").addClause(FieldType.TIMESTAMP, "from").addClause(FieldType.TIMESTAMP, "to").addOption(new MinValueSetting("minDate", false, Arrays.asList("from", "to"), "validation.error.date.min", FieldType.TIMESTAMP)).addOption(new MaxValueSetting("maxDate", false, Arrays.asList("from", "to"), "validation.error.date.max", FieldType.TIMESTAMP)).addOption(new PresetValueSetting("presetFrom", false, "from", new FormField(FieldType.TIMESTAMP, "_root"))).addOption(new PresetValueSetting("presetTo", false, "to", new FormField(FieldType.TIMESTAMP, "_root"))).getRequest());
        // timePeriodTime has the same shape as timePeriodDate, with time setting names and time
        // error keys.
        register(new QueryBuilder(false, "timePeriodTime").addClause(FieldType.TIMESTAMP, "from").addClause(FieldType.TIMESTAMP, "to").addOption(new MinValueSetting("minTime", false, Arrays.asList("from", "to"), "validation.error.time.min", FieldType.TIMESTAMP)).addOption(new MaxValueSetting("maxTime", false, Arrays.asList("from", "to"), "validation.error.time.max", FieldType.TIMESTAMP)).addOption(new PresetValueSetting("presetFrom", false, "from", new FormField(FieldType.TIMESTAMP, "_root"))).addOption(new PresetValueSetting("presetTo", false, "to", new FormField(FieldType.TIMESTAMP, "_root"))).getRequest());
        // timePeriodDateTime stacks time bounds and date bounds on both ends, and all four share
        // the dateTime min or max error keys.
        register(new QueryBuilder(false, "timePeriodDateTime").addClause(FieldType.TIMESTAMP, "from").addClause(FieldType.TIMESTAMP, "to").addOption(new MinTimeSetting("minTime", false, Arrays.asList("from", "to"), "validation.error.dateTime.min", FieldType.TIMESTAMP)).addOption(new MaxTimeSetting("maxTime", false, Arrays.asList("from", "to"), "validation.error.dateTime.max", FieldType.TIMESTAMP)).addOption(new MinDateSetting("minDate", false, Arrays.asList("from", "to"), "validation.error.dateTime.min", FieldType.TIMESTAMP)).addOption(new MaxDateSetting("maxDate", false, Arrays.asList("from", "to"), "validation.error.dateTime.max", FieldType.TIMESTAMP)).addOption(new PresetValueSetting("presetFrom", false, "from", new FormField(FieldType.TIMESTAMP, "_root"))).addOption(new PresetValueSetting("presetTo", false, "to", new FormField(FieldType.TIMESTAMP, "_root"))).getRequest());
        // The dayOrdering map comes from weekdayNumbers, so a DefaultDayNumberSource is created
        // and queried here during class initialization. Any exception it throws aborts
        // initialization: the first access fails with ExceptionInInitializerError and later ones
        // with NoClassDefFoundError.
        register(new QueryBuilder(true, "weekday", true).addSelect("_root", getWeekdayValues()).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new PresetValueSetting("preset", false, "_root", new FormField(FieldType.TEXT, "_root"))).addOption(new OptionOrderingSetting("dayOrdering", false, FormField.createMap("_root", weekdayNumbers()))).addOption(new GeneralConstraint("singleSelect", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new OnlySingleSetting("singleSelect", false, false, Collections.singletonList("_root"), "validation.error.singleSelect")).getRequest());
        // duration bounds its TIMESTAMP root with MinValueSetting and MaxValueSetting and reuses
        // the time error keys.
        register(new QueryBuilder(false, "duration").addClause(FieldType.TIMESTAMP, "_root").addOption(new MinValueSetting("minDuration", false, Collections.singletonList("_root"), "validation.error.time.min", FieldType.TIMESTAMP)).addOption(new MaxValueSetting("maxDuration", false, Collections.singletonList("_root"), "validation.error.time.max", FieldType.TIMESTAMP)).getRequest());
        // numberSigns starts with all three NumberSign constants and offers a multiple select over
        // numberSignOptions, whose strings match those constant names. The natural pattern admits
        // digits only: as a whole-string match, 42 fits, while -4 and 4.5 do not. The units
        // options are produced by UnitsCatalog at this moment. thousandsDelimiter selects from
        // show, hide and account.
        register(new QueryBuilder(true, "number").addClause(FieldType.DECIMAL, "_root").addOption(new DecimalPlacesSetting("validation.error.decimalPlaces.max")).addOption(new RegexSetting("natural", false, "[0-9]+", Collections.singletonList("_root"), "validation.error.number.natural", Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new NumberSignSetting("numberSigns", false, Arrays.asList(NumberSign.lessThanZero, NumberSign.equalToZero, NumberSign.greaterThanZero), Collections.singletonList("_root"), "validation.error.number.notNegative", Collections.singletonList(FormField.createMultipleSelect("_root", numberSignOptions)))).addOption(new GeneralConstraint("horizontalAlignment", false, false, FormField.createSelect("_root", getHorizontalAlignments()))).addOption(new ValuesListSetting("valuesList", false, Collections.singletonList(new FormField(FieldType.DECIMAL, "_root")), Collections.singletonList("_root"), "validation.error.text.valuesList")).addOption(new UnchangeableSetting(true, "uniqueInside", false, true, FormField.createTwoLevelSelect("_root", new HashMap()))).addOption(new DefaultValueSetting("default", false, false, new FormField(FieldType.DECIMAL, "_root"))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new UnitsSetting("units", false, FormField.createUnitPresentation("_root", getUnitsMap()))).addOption(new KeepLeadingZeroesSetting("validation.error.leadingZeroes.min")).addOption(new GeneralConstraint("thousandsDelimiter", false, false, FormField.createSelect("_root", visibilityOptions))).addOption(new PresetValueSetting("preset", false, "_root", new FormField(FieldType.DECIMAL, "_root"))).addOption(new MinValueSetting("minValue", false, Collections.singletonList("_root"), "validation.error.number.min", FieldType.DECIMAL)).addOption(new MaxValueSetting("maxValue", false, Collections.singletonList("_root"), "validation.error.number.max", FieldType.DECIMAL)).getRequest());
        // formats receives a fresh map from imageExtensions: image/jpeg maps to jpg and jpeg, and
        // image/png maps to png.
        register(new QueryBuilder(true, "pictures", true).addClause(FieldType.FILE, "_root").addOption(new MaxItemsSetting("maxItems", false, "validation.error.pictures.maxItems")).addOption(new FileExtensionSetting("formats", false, imageExtensions(), "_root", "validation.error.file.extension")).addOption(new UnchangeableSetting(true, "replicate", false, false, new FormField(FieldType.BOOLEAN, "_root"))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).getRequest());
        // pngExtensions is called twice here, which gives two separate maps. withExtensions
        // receives the key set of the second one, which is the single MIME string image/png rather
        // than the extension png. This FileExtensionSetting gets true as its second argument,
        // whereas the other file types pass false.
        register(new QueryBuilder(true, "signature", true).addClause(FieldType.FILE, "_root").addOption((new FileExtensionSetting("formats", true, pngExtensions(), "_root", "validation.error.file.extension")).withExtensions(pngExtensions().keySet())).addOption(new MaxItemsSetting("maxItems", false, "validation.error.signature.maxItems")).addOption(new UnchangeableSetting(true, "replicate", false, false, new FormField(FieldType.BOOLEAN, "_root"))).addOption(new GeneralConstraint("remoteConfirmationEnabled", false, false, new FormField(FieldType.BOOLEAN, "_root"))).getRequest());
        // video accepts only video/mp4. Its createdOn and duration clauses are added after the
        // options, both flagged false.
        register(new QueryBuilder(true, "video", true).addClause(FieldType.FILE, "_root").addOption(new MaxItemsSetting("maxItems", false, "validation.error.video.maxItems")).addOption(new FileExtensionSetting("formats", false, videoExtensions(), "_root", "validation.error.file.extension")).addOption(new UnchangeableSetting(true, "replicate", false, false, new FormField(FieldType.BOOLEAN, "_root"))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addClauseFlagged(FieldType.TIMESTAMP, "createdOn", false).addClauseFlagged(FieldType.INTEGER, "duration", false).getRequest());
        // audio uses audioVideoExtensions, where audio/mp4 and video/mp4 both map to mp4, so a
        // file ending in mp4 matches either MIME key.
        register(new QueryBuilder(true, "audio", true).addClause(FieldType.FILE, "_root").addOption(new MaxItemsSetting("maxItems", false, "validation.error.audio.maxItems")).addOption(new FileExtensionSetting("formats", false, audioVideoExtensions(), "_root", "validation.error.file.extension")).addOption(new UnchangeableSetting(true, "replicate", false, false, new FormField(FieldType.BOOLEAN, "_root"))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addClauseFlagged(FieldType.TIMESTAMP, "createdOn", false).addClauseFlagged(FieldType.INTEGER, "duration", false).getRequest());
        // The live mimeExtensionCache map is passed here, and it is empty at this point, because
        // any call to updateMimeTypes first waits for this initialization to finish. The setting
        // sees entries added later only if it keeps this map object.
        register(new QueryBuilder(true, "documents", true).addClause(FieldType.FILE, "_root").addOption(new DocumentRegenerationSetting("docRegen", false, Arrays.asList(new FormField(FieldType.BOOLEAN, "docRegenFromUi"), new FormField(FieldType.BOOLEAN, "docRegenFromTriggeredPlugin"), new FormField(FieldType.BOOLEAN, "docRegenFromScheduledPlugin")))).addOption(new MaxItemsSetting("maxItems", false, "validation.error.documents.maxItems")).addOption(new FileExtensionSetting("formats", false, getMimeExtensionCache(), "_root", "validation.error.file.extension")).addOption(new UnchangeableSetting(true, "replicate", false, false, new FormField(FieldType.BOOLEAN, "_root"))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).getRequest());
        // phoneNumbers requires phoneNumber, while name and info are flagged false. Each of the
        // three clauses has its own preset.
        register(new QueryBuilder(true, "phoneNumbers", true).addClauseFlagged(FieldType.TEXT, "name", false).addClauseFlagged(FieldType.TEXT, "info", false).addClause(FieldType.TEXT, "phoneNumber").addOption(new MaxItemsSetting("maxItems", false, "validation.error.phone.maxItems")).addOption(new PhoneNumberSetting("phoneNumberFormat", false, Collections.singletonList("phoneNumber"), "validation.error.phoneNumberFormat", Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new UnchangeableSetting(true, "uniqueInside", false, true, FormField.createTwoLevelSelect("_root", new HashMap()))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new PresetValueSetting("presetName", false, "name", new FormField(FieldType.TEXT, "_root"))).addOption(new PresetValueSetting("presetInfo", false, "info", new FormField(FieldType.TEXT, "_root"))).addOption(new PresetValueSetting("presetPhone", false, "phoneNumber", new FormField(FieldType.TEXT, "_root"))).getRequest());
        // pointer has id as required and value and original as ANY, flagged false. These are the
        // same keys that idValueOriginalMap produces. dependsOnColumns is the only
        // GeneralConstraint here built with true as its third argument.
        register(new QueryBuilder(true, "pointer").addClause(FieldType.TEXT, "id").addClauseFlagged(FieldType.ANY, "value", false).addClauseFlagged(FieldType.ANY, "original", false).addOption(new UnchangeableSetting(false, "reference", true, false, FormField.createTwoLevelSelect("_root", new HashMap()))).addOption(new UnchangeableSetting(false, "dataType", false, false, new FormField(FieldType.TEXT, "_root"))).addOption(new GeneralConstraint("filterOnParentSelection", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new GeneralConstraint("fixValue", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new ValuesListSetting("auxiliaryColumns", false, Collections.singletonList(new FormField(FieldType.MAP, "_root")), Collections.singletonList("_root"), "validation.error.text.valuesList")).addOption(new GeneralConstraint("dependsOnColumns", false, true, FormField.createTwoLevelSelect("_root", new HashMap()))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).getRequest());
        // lookup's clauses are reference and value, the same single keys that referenceMap and
        // valueMap produce. Its relation option is an UnchangeableSetting over a MAP field.
        register(new QueryBuilder(true, "lookup").addClause(FieldType.TEXT, "reference").addClause(FieldType.ANY, "value").addOption(new UnchangeableSetting(false, "reference", true, false, FormField.createTwoLevelSelect("_root", new HashMap()))).addOption(new UnchangeableSetting(false, "dataType", false, false, new FormField(FieldType.TEXT, "_root"))).addOption(new GeneralConstraint("filterOnParentSelection", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new UnchangeableSetting(true, "relation", true, false, new FormField(FieldType.MAP, "_root"))).getRequest());
        // The three character-class patterns can be read as whole-string matches. abc fits the
        // digit-free pattern and the capital-free pattern. Abc1 fits neither. abc! falls outside
        // the letters-and-digits pattern.
        register(new QueryBuilder(false, "password").addClause(FieldType.PASSWORD, "_root").addOption(new LengthSetting("len", false, false, Collections.singletonList("_root"), "validation.error.text.len")).addOption(new RegexSetting("lengthInterval", false, ".{${min},${max}}", Collections.singletonList("_root"), "validation.error.text.len", Arrays.asList(new FormField(FieldType.INTEGER, "min"), new FormField(FieldType.INTEGER, "max")))).addOption(new RegexSetting("noNumbers", false, "[^0-9]+", Collections.singletonList("_root"), "validation.error.password.noNumbers", Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new RegexSetting("noCapitalLetters", false, "[^A-Z]+", Collections.singletonList("_root"), "validation.error.password.noCapitalLetters", Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new RegexSetting("noSpecialCharacters", false, "[0-9a-zA-Z]+", Collections.singletonList("_root"), "validation.error.password.noSpecialCharacters", Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).getRequest());
        // The default select for title is built from the same titleValues list as the root select,
        // so both offer miss, mrs, ms and mr.
        register(new QueryBuilder(false, "title").addSelect("_root", getTitleValues()).addOption(new DefaultValueSetting("default", false, false, FormField.createSelect("_root", getTitleValues()))).getRequest());
        // For sex, the root select and the default select both read sexValues.
        register(new QueryBuilder(false, "sex").addSelect("_root", getSexValues()).addOption(new DefaultValueSetting("default", false, false, FormField.createSelect("_root", getSexValues()))).getRequest());
        register(new QueryBuilder(true, "email", true).addClauseFlagged(FieldType.TEXT, "name", false).addClause(FieldType.TEXT, "email").addOption(new MaxItemsSetting("maxItems", false, "validation.error.email.maxItems")).addOption(new PresetValueSetting("presetEmail", false, "email", new FormField(FieldType.TEXT, "_root", false))).addOption((new RegexSetting("emailFormat", false, "^[a-zA-Z0-9.!#$%&'*+\\/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$", Collections.singletonList("email"), "validation.error.email.format", Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).enable()).addOption(new UnchangeableSetting(true, "uniqueInside", false, true, FormField.createTwoLevelSelect("_root", new HashMap()))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).getRequest());
        // The assignment type select offers the single value other. tableId, nameColumnField and
        // type are UnchangeableSettings built with true as their third argument.
        register(new QueryBuilder(true, "assignment", true).addClause(FieldType.TEXT, "id").addClauseFlagged(FieldType.ANY, "name", false).addClauseFlagged(FieldType.ANY, "original", false).addOption(new UnchangeableSetting(false, "type", true, false, FormField.createSelect("_root", getAssignmentTypes()))).addOption(new UnchangeableSetting(false, "tableId", true, false, new FormField(FieldType.TEXT, "_root"))).addOption(new UnchangeableSetting(false, "dataType", false, false, new FormField(FieldType.TEXT, "_root"))).addOption(new UnchangeableSetting(false, "nameColumnField", true, false, new FormField(FieldType.TEXT, "_root"))).addOption(new GeneralConstraint("filterOnParentSelection", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new GeneralConstraint("fixValue", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new GeneralConstraint("backNameColumnField", false, false, new FormField(FieldType.TEXT, "_root"))).addOption(new GeneralConstraint("relatedColumnName", false, false, new FormField(FieldType.TEXT, "_root"))).addOption(new GeneralConstraint("relatedColumnNameName", false, false, new FormField(FieldType.TEXT, "_root"))).addOption(new GeneralConstraint("horizontalAlignment", false, false, FormField.createSelect("_root", getHorizontalAlignments()))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).getRequest());
        // The format pattern wants six two-character groups of lowercase hex digits separated by
        // colons. 0a:1b:2c:3d:4e:5f fits, but the same string in uppercase does not. enable() is
        // called on this setting.
        register(new QueryBuilder(true, "iBeacon").addClause(FieldType.TEXT, "_root").addOption((new RegexSetting("format", false, "([a-f0-9]{2}:){5}[a-f0-9]{2}", Collections.singletonList("_root"), "validation.error.iBeacon.format", Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).enable()).addOption(new UnchangeableSetting(true, "uniqueInside", false, true, FormField.createTwoLevelSelect("_root", new HashMap()))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).getRequest());
        // enum's values list is a ValuesListLocalizedSetting over a MAP field, constructed with
        // true, and it has its own error key.
        register(new QueryBuilder(true, "enum", true).addClause(FieldType.TEXT, "_root").addOption(new ValuesListLocalizedSetting("valuesList", true, Collections.singletonList(new FormField(FieldType.MAP, "_root")), Collections.singletonList("_root"), "validation.error.enum.valuesList")).addOption(new UnchangeableSetting(true, "uniqueInside", false, true, FormField.createTwoLevelSelect("_root", new HashMap()))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new GeneralConstraint("singleSelect", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).getRequest());
        // counter has INTEGER fields for initial and delta, and counterId is an
        // UnchangeableSetting over a TEXT field.
        register(new QueryBuilder(true, "counter").addClause(FieldType.INTEGER, "_root").addOption(new GeneralConstraint("horizontalAlignment", false, false, FormField.createSelect("_root", getHorizontalAlignments()))).addOption(new GeneralConstraint("initial", false, false, Collections.singletonList(new FormField(FieldType.INTEGER, "_root")))).addOption(new DeltaSetting("delta", false, false, Collections.singletonList(new FormField(FieldType.INTEGER, "_root")))).addOption(new UnchangeableSetting(false, "counterId", true, false, new FormField(FieldType.TEXT, "_root"))).getRequest());
        // frequency's root is a select over the 14 frequencyValues, built with false as the third
        // constructor argument.
        register(new QueryBuilder(true, "frequency", false).addSelect("_root", getFrequencyValues()).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).getRequest());
        // iban and bic are required, and bankName is flagged false. BankingSetting2 targets iban
        // and BankingSetting targets bic, each with its own format error key.
        register(new QueryBuilder(true, "banking", true).addClause(FieldType.TEXT, "iban").addClause(FieldType.TEXT, "bic").addClauseFlagged(FieldType.TEXT, "bankName", false).addOption(new BankingSetting2("ibanFormat", false, Collections.singletonList("iban"), "validation.error.banking.iban.format", Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new BankingSetting("bicFormat", false, Collections.singletonList("bic"), "validation.error.banking.bic.format", Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).addOption(new MaxItemsSetting("maxItems", false, "validation.error.banking.maxItems")).addOption(new UnchangeableSetting(true, "uniqueInside", false, true, FormField.createTwoLevelSelect("_root", new HashMap()))).addOption(new GeneralConstraint("notEditable", false, false, Collections.singletonList(new FormField(FieldType.BOOLEAN, "_root")))).getRequest());
        // mail.example.com fits hostFormat, but localhost does not, because the pattern needs at
        // least one label followed by a dot. Each select is followed by an SmtpSetting on the same
        // field name. user is TEXT and pass is PASSWORD, and both are flagged false.
        register(new QueryBuilder(true, "smtpConnector", false).addClause(FieldType.TEXT, "host").addOption(new RegexSetting("hostFormat", false, "^(?:[a-zA-Z0-9]?[-a-zA-Z0-9]*[a-zA-Z0-9]\\.)+(?:[a-zA-Z0-9]+)$", Collections.singletonList("host"), "validation.error.host.format", Collections.singletonList(new FormField(FieldType.TEXT, "host")))).addSelect("port", smtpPortOptions).addOption(new SmtpSetting("portFormat", false, Collections.singletonList("port"), "validation.error.smtp.port.format", Collections.singletonList(new FormField(FieldType.TEXT, "port")))).addSelect("ssl", sslModes).addOption(new SmtpSetting("sslFormat", false, Collections.singletonList("ssl"), "validation.error.smtp.ssl.format", Collections.singletonList(new FormField(FieldType.TEXT, "ssl")))).addSelect("auth", mailAuthModes).addOption(new SmtpSetting("authFormat", false, Collections.singletonList("auth"), "validation.error.smtp.auth.format", Collections.singletonList(new FormField(FieldType.TEXT, "auth")))).addClauseFlagged(FieldType.TEXT, "user", false).addClauseFlagged(FieldType.PASSWORD, "pass", false).getRequest());
        // map is registered last with a single MAP clause named map and no options.
        register(new QueryBuilder(true, "map", false).addClause(FieldType.MAP, "map").getRequest());
    }

    /**
     * Reads the column's definition id and defers to isAssignmentType. A null column throws
     * NullPointerException before the comparison.
     */
    public static boolean isAssignmentColumn(Column column) {
        return isAssignmentType(column.getDataTypeDefinitionId());
    }

    /**
     * Calling equals on the literal makes a null id return false instead of throwing. The match is
     * case-sensitive, so Assignment is rejected.
     */
    public static boolean isAssignmentType(String id) {
        return "assignment".equals(id);
    }

    /**
     * Same wrapper pattern: the column's definition id goes to isFileType, and a null column
     * throws.
     */
    public static boolean isFileColumn(Column column) {
        return isFileType(column.getDataTypeDefinitionId());
    }

    /**
     * The five ids are exactly the types registered above with a FILE root clause. A file type
     * registered later must be added here, or this check returns false for it.
     */
    public static boolean isFileType(String id) {
        return "pictures".equals(id) || "audio".equals(id) || "video".equals(id) || "signature".equals(id) || "documents".equals(id);
    }

    /**
     * Defers to isEnumType with the column's definition id.
     */
    public static boolean isEnumColumn(Column column) {
        return isEnumType(column.getDataTypeDefinitionId());
    }

    /**
     * A null id gives false, and only the exact string enum matches.
     */
    public static boolean isEnumType(String id) {
        return "enum".equals(id);
    }

    /**
     * Defers to isLookupType with the column's definition id.
     */
    public static boolean isLookupColumn(Column column) {
        return isLookupType(column.getDataTypeDefinitionId());
    }

    /**
     * Exact, case-sensitive match on lookup, and false for null.
     */
    public static boolean isLookupType(String id) {
        return "lookup".equals(id);
    }

    /**
     * Defers to isPointerType with the column's definition id.
     */
    public static boolean isPointerColumn(Column column) {
        return isPointerType(column.getDataTypeDefinitionId());
    }

    /**
     * Exact, case-sensitive match on pointer, and false for null.
     */
    public static boolean isPointerType(String id) {
        return "pointer".equals(id);
    }

    /**
     * Serves as the key mapper in weekdayNumbers and returns the name unchanged, so each weekday
     * string becomes its own key.
     */
    private static String identity(String s) {
        return s;
    }

    /**
     * Value mapper for weekdayNumbers: it returns whatever Integer the source gives for the name.
     */
    private static Integer dayNumberFor(DayNumberSource src, String name) {
        return src.dayNumberFor(name);
    }

    /**
     * Removes MIME types missing from the new map, then stores every new entry in both maps, then
     * makes sure zip and json exist in the cache. For example, start with extensionsByMimeType
     * holding image/png and application/zip, and pass types holding only image/gif with gif.
     * image/png leaves both maps. application/zip leaves only extensionsByMimeType. image/gif
     * enters both maps. json is added if absent.
     */
    public static void updateMimeTypes(Map types) {
        // Iterating a copied HashSet of the keys lets the loop remove entries from
        // extensionsByMimeType without walking the map it is changing.
        Iterator iterator = (new HashSet(extensionsByMimeType.keySet())).iterator();

        while (iterator.hasNext()) {
            String mime = (String) iterator.next();
            // A key removed here leaves the cache as well, unless it is the zip type, which keeps
            // whichever list it last held.
            if (!types.containsKey(mime)) {
                extensionsByMimeType.remove(mime);
                // the zip type stays in the cache even when it is no longer configured
                if (!"application/zip".equals(mime)) mimeExtensionCache.remove(mime);
            }
        }

        // Keys are cast to String and values to List, so a wrong type throws ClassCastException,
        // possibly after earlier entries were already stored. A null key or value throws
        // NullPointerException.
        Entry entry;
        // The update clause runs after the body, so each entry is put into extensionsByMimeType
        // first and then into mimeExtensionCache. unmodifiableList wraps the caller's list without
        // copying it, so later changes to that list show through both maps.
        for (iterator = types.entrySet().iterator(); iterator.hasNext(); mimeExtensionCache.put((String) entry.getKey(), Collections.unmodifiableList((List) entry.getValue()))) {
            entry = (Entry) iterator.next();
            extensionsByMimeType.put((String) entry.getKey(), Collections.unmodifiableList((List) entry.getValue()));
        }

        // putIfAbsent means a list for these keys supplied in types takes precedence. The steps
        // are not one atomic update, so concurrent readers can see removals before the additions
        // land.
        mimeExtensionCache.putIfAbsent("application/zip", Collections.singletonList("zip"));
        mimeExtensionCache.putIfAbsent("text/json", Collections.singletonList("json"));
    }

    /**
     * On a LinkedHashMap, registering an id that is already present replaces its definition but
     * keeps the original position in iteration order.
     */
    private static void register(DataTypeDefinition typeDefinition) {
        columnDefinitions.put(typeDefinition.getTypeId(), typeDefinition);
    }

    /**
     * Returns a new mutable HashMap on each call with the single key reference, which is the name
     * of a lookup clause.
     */
    public static Map referenceMap(String value) {
        Map res = new HashMap();
        res.put("reference", value);
        return res;
    }

    /**
     * Returns a new mutable HashMap with the single key value. HashMap accepts a null value here.
     */
    public static Map valueMap(Object value) {
        Map res = new HashMap();
        res.put("value", value);
        return res;
    }

    /**
     * The same value object is stored under both value and original, without copying.
     */
    public static Map idValueMap(String id, Object value) {
        return idValueOriginalMap(id, value, value);
    }

    /**
     * Builds a new map with the three keys of the pointer clauses: id, value and original.
     */
    public static Map idValueOriginalMap(String id, Object value, Object original) {
        Map res = new HashMap();
        res.put("id", id);
        res.put("value", value);
        res.put("original", original);
        return res;
    }

    /**
     * Returns the shared fixed-size list, whose only entry is other.
     */
    private static List getAssignmentTypes() {
        return assignmentTypes;
    }

    /**
     * Copies the keys of a freshly built map in insertion order, giving audio/mp4 then video/mp4.
     * The caller may change the returned list freely.
     */
    public static List getAudioVideoMimeTypes() {
        return new ArrayList(audioVideoExtensions().keySet());
    }

    /**
     * Builds a new map on each call, so its callers never share or alter one another's copy.
     */
    private static LinkedHashMap audioVideoExtensions() {
        LinkedHashMap res = new LinkedHashMap();
        res.put("audio/mp4", Collections.singletonList("mp4"));
        res.put("video/mp4", Collections.singletonList("mp4"));
        return res;
    }

    /**
     * Returns the shared countries list that feeds the address country select.
     */
    private static List getCountries() {
        return countries;
    }

    /**
     * Returns null for an unknown code, including null, since a LinkedHashMap lookup on a missing
     * key yields null.
     */
    public static DataTypeDefinition getColumnDefinition(String columnTypeCode) {
        return (DataTypeDefinition) columnDefinitions.get(columnTypeCode);
    }

    /**
     * Returns the shared Arrays.asList list itself. set changes it for every caller, while add and
     * remove throw UnsupportedOperationException.
     */
    public static List getRelativeDateValues() {
        return relativeDateValues;
    }

    /**
     * Hands out the live concurrent cache rather than a copy, so updates made by updateMimeTypes
     * are visible through the returned map.
     */
    private static Map getMimeExtensionCache() {
        return mimeExtensionCache;
    }

    /**
     * Returns the shared fixed-size list of 14 frequency names.
     */
    public static List getFrequencyValues() {
        return frequencyValues;
    }

    /**
     * Returns the shared list left, center, right, which every horizontalAlignment select above
     * uses.
     */
    public static List getHorizontalAlignments() {
        return horizontalAlignments;
    }

    /**
     * Gives a new list of image/jpeg then image/png, copied from the keys of a freshly built map.
     */
    public static List getImageMimeTypes() {
        return new ArrayList(imageExtensions().keySet());
    }

    /**
     * jpeg files map to two extensions, jpg and jpeg, and png files to one. A new LinkedHashMap
     * keeps that order.
     */
    private static LinkedHashMap imageExtensions() {
        LinkedHashMap res = new LinkedHashMap();
        res.put("image/jpeg", Arrays.asList("jpg", "jpeg"));
        res.put("image/png", Collections.singletonList("png"));
        return res;
    }

    /**
     * Calls UnitsCatalog.buildOptions on every call. The registry calls it once, while building
     * the number type.
     */
    private static Map getUnitsMap() {
        return UnitsCatalog.buildOptions();
    }

    /**
     * Returns the shared two-entry list used for both the sex root select and its default select.
     */
    private static List getSexValues() {
        return sexValues;
    }

    /**
     * Builds a fresh single-entry map of image/png to png. signature calls it twice, once for the
     * options and once for the key set.
     */
    private static LinkedHashMap pngExtensions() {
        LinkedHashMap res = new LinkedHashMap();
        res.put("image/png", Collections.singletonList("png"));
        return res;
    }

    /**
     * Returns the shared title list used by both title selects.
     */
    private static List getTitleValues() {
        return titleValues;
    }

    /**
     * Gives a new single-element list, video/mp4.
     */
    public static List getVideoMimeTypes() {
        return new ArrayList(videoExtensions().keySet());
    }

    /**
     * Fresh map on each call. video/mp4 is also present in audioVideoExtensions.
     */
    private static LinkedHashMap videoExtensions() {
        LinkedHashMap res = new LinkedHashMap();
        res.put("video/mp4", Collections.singletonList("mp4"));
        return res;
    }

    /**
     * Returns the shared seven-name list in Monday-first order, which is the key set for
     * weekdayNumbers.
     */
    public static List getWeekdayValues() {
        return weekdayValues;
    }

    /**
     * Creates a new DefaultDayNumberSource per call and maps each of the seven names to the number
     * it reports. Collectors.toMap throws IllegalStateException on duplicate keys, which the
     * distinct names avoid, and NullPointerException if any number comes back null. The map's
     * concrete type and iteration order are not specified, so callers should look entries up by
     * name.
     */
    public static Map weekdayNumbers() {
        List<String> values = getWeekdayValues();
        DayNumberSource source = new DefaultDayNumberSource();
        return (Map) values.stream().collect(Collectors.toMap((name) -> {
            return identity(name);
        }, (name) -> {
            return dayNumberFor(source, name);
        }));
    }
}

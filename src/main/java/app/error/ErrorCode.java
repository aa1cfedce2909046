/*
 * Defines a fixed catalogue of error kinds, each pairing a numeric code with a human-readable
 * message template. Each constant passes its code and template to the constructor when the enum
 * class is initialised. Through the NamedValue interface, value() turns the numeric code into a
 * decimal string, so the code identifies an error, not the constant's name or its position. Many
 * templates carry %s placeholders that a caller must fill, and a few use other placeholder styles.
 * Codes are grouped by area into numbered blocks, but the enum itself checks neither that codes
 * are unique nor that they are in order.
 */
package app.error;

import enums.NamedValue;

/**
 *  1000 - 2999 for general errors
 *  3000 - 3999 for user errors
 *  4000 - 4999 for geofence errors
 *  5000 - 5999 for device errors
 *  6000 - 6999 for app related errors
 *  7000 - 7999 for themes errors
 *  8000 - 9999 for app related errors
 * 10000 - 10999 for file errors
 */
public enum ErrorCode implements NamedValue {

	// ------ general errors -------------
	INTERNAL_ERROR(1000, "internal error. %s"),
	AUTHENTICATION_REQUIRED(1001, "authentication required"),
	ACCESS_DENIED(1002, "access denied"),
	/**
	 * Templates with %s, like this one, expect one argument per placeholder; if a caller fills
	 * them with String.format, a missing argument throws MissingFormatArgumentException and
	 * surplus arguments are silently ignored.
	 */
	MISSING_PRIVILEGE(1003, "missing privilege %s"),

	INVALID_VERSION(1004, "invalid version"),
	JSON_INVALID(1005, "invalid JSON"),
	VERSION_CONFLICT(1006, "version conflict"),

	DATABASE_UNAVAILABLE(1007, "database unavailable"),
	
	BAD_CREDENTIALS(1008, "bad credentials"),
	
	MISSING_RESOURCES(1009, "missing resources"),
	
	MISSING_ARGUMENT(1010, "missing argument"),
	ILLEGAL_ARGUMENT(1011, "illegal argument"),
	
	SSO_ERROR(1012, "sso error"),
	
	OPERATION_NOT_SUPPORTED(1013, "operation not supported"),
	
	MISSING_MULTIPART_DATA(1014, "multipart data missed"),
	
	NOT_IMPLEMENTED(1015, "not implemented yet"),

	UPDATE_CONFLICT(1016, "update conflict"),
	
	OBROLIO_DISABLED(1017, "exampleapp is disabled"),
	
	UNSUPPORTED_LAUNCHER_VERSION(1018, "version launcher is too old; please update"),
	
	OBROLIO_WEB_DISABLED(1019, "exampleapp web disabled"),
	/**
	 * Declared ahead of 1020 and 1021. Declaration order decides ordinal() and the order returned
	 * by values(), while value() reads only the numeric code, so moving a constant within the list
	 * does not change what value() reports for it.
	 */
	OBROLIO_API_DISABLED(1022, "exampleapp API disabled"),

	OBROLIO_LAUNCHER_DISABLED(1020, "exampleapp launcher disabled"),

	INVALID_CORRECTION_TOKEN(1021, "incorrect AuthToken"),

	NOT_FOUND(1023, "requested element not found"),

	// ------ user errors ----------------
	USER_ID_INVALID(3000, "user id invalid"),
	INVALID_PARENT_USER(3001, "invalid parent user"),
	USER_NOT_SUBUSER(3002, "user is no subuser"),
	
	EMAIL_INVALID(3003, "invalid email address"),
	
	INVALID_SSO_ACCOUNT_TYPE(3005, "invalid sso account type"),
	
	USERNAME_INVALID(3006, "username invalid"),
	
	SUBUSER_INVALID(3007, "subuser invalid"),
	OWNER_CANNOT_BE_SUBUSER(3008, "owner cannot be subuser"),
	
	SSO_USER_INVALID(3009, "sso user invalid"),
	
	INVALID_SSO_PERMISSIONS(3010, "sso permissions invalid"),
	
	USER_LOGO_NOT_FOUND(3011, "logo not found"),
	USER_LOGO_INVALID_FORMAT(3012, "logo should be in PNG format"),
	USER_LOGO_INVALID_DIMENSIONS(3013, "logo should be max 200x29 px"),
	
	// ------ geofence errors ------------
	GEOFENCE_INVALID(4000, "invalid geofence"),
	GEOFENCE_ID_INVALID(4001, "invalid geofence id"),
	
	GEOFENCE_POLYGON_INVALID(4002, "invalid polygon"),
	GEOFENCE_RADIUS_INVALID(4003, "invalid radius"),
	GEOFENCE_WKT_INVALID(4004, "invalid WKT"),
	GEOFENCE_CENTER_INVALID(4005, "invalid center"),
	GEOFENCE_TYPE_INVALID(4006, "invalid geofence type"),
	GEOFENCE_ADD_FAILED(4007, "adding geofence failed"),
	GEOFENCE_DEL_FAILED(4008, "deleting geofence failed"),
	GEOFENCE_UPD_FAILED(4009, "updating geofence failed"),
	GEOFENCE_DISABLED(4010, "geofence disabled"),
    GEOFENCE_SERIALS_MISSING(4011, "serials missing"),
	GEOFENCE_DELETE_REFERENCE_CONSTRAINT(4012, "Not possible to delete geofence. There are references to the geofence"),
	
	// ------ device errors --------------
	DEVICE_INVALID(5000, "invalid device"),
	
	/**
	 * The device block skips 5001, and other blocks skip numbers too. Because codes need not be
	 * contiguous and nothing in this enum rejects two constants sharing a code, adding an entry
	 * means checking the whole list by hand for a code already in use.
	 */
	DEVICE_SERIAL_INVALID(5002, "device serial invalid"),
	DEVICE_NOT_REGISTERED(5003, "device not registered"),
	DEVICE_ALREADY_REGISTERED(5004, "device already registered"),
	DEVICE_REGISTRATION_FAILED(5005, "device registration failed"),
	DEVICE_UNREGISTRATION_FAILED(5006, "device unregistration failed"),
	DEVICE_REGISTRATION_LIMIT_REACHED(5007, "device registration limit reached"),
	DEVICE_REGISTERED_TO_DIFFERENT_ACCOUNT(5008, "device registered to different account"),

	// ------ key errors -----------------

	KEY_INVALID(6000, "invalid key"),
	
	// ------ tweeter errors -------------
	TWEET_INVALID(6001, "invalid tweet"),
	TWITTER_ERROR(6002, "twitter error"),
	TWITTER_DUPLICATE_MESSAGE(6003, "twitter duplicate message"),
	TWITTER_AUTHENTICATION_REQUIRED(6004, "twitter authentication required"),
	
	// ------ email errors ------------
	EMAIL_MISSING_SUBJECT(6100, "'subject' missing"),
	EMAIL_MISSING_BODY(6101, "'body' missing"),
	EMAIL_MISSING_TO(6102, "'to' missing"),
	EMAIL_SEND_FAILED(6103, "sending email failed"),
	EMAIL_MISSING_RECIPIENT(6104, "recipient missing"),
	
	// ------ reports errors ------------
	REPORT_NOT_FOUND(6200, "report not found"),
	
	// ------ limitations -------------- 
	TOO_MUCH_FOUND_ROWS(6300, "table has too much rows"),
	
	// ------ themes errors -------------
	INVALID_THEME_NAME(7000, "invalid theme name"),
	INVALID_THEME_FILE(7001, "invalid theme file"),
	THEME_NOT_FOUND(7002, "theme not found"),
	DEFAULT_THEME_CANNOT_BE_MODIFIED(7003, "default theme cannot be modified"),
	/**
	 * The single placeholder receives the size limit, so the text reads, for example, "theme file
	 * too big. Max size is 1048576 bytes" when 1048576 is passed.
	 */
	THEME_FILE_TOO_BIG(7004, "theme file too big. Max size is %s bytes"),

	// ------ app related errors -------------
	TABLE_NOT_FOUND(8000, "table not found"),
	ENTRY_NOT_FOUND(8001, "entry with id=%s doesn't exist"),
	FILE_NOT_FOUND(8002, "file for field doesn't exist"),
	TABLE_IS_REFERRED_BY_ANOTHER_TABLE(8003, "table with id=%s is referred by another table"),
	/**
	 * The code is built by appending a digit to 8003, so value() yields the five-digit string
	 * "80031". Numerically it sits far above the 8000s block and above every other code in the
	 * enum. This variant takes two arguments in order: the referenced table's id, then the
	 * referring table's id.
	 */
	TABLE_IS_REFERRED_BY_ANOTHER_TABLE_IDENTIFIED(80031, "table with id=%s is referred by another table id=%s"),
	ENTRY_IS_REFERRED_BY_ANOTHER_ENTRY(8004, "entry with id=%s is referred by another entry"),
	/**
	 * Like 80031, this is 8004 with a digit appended, so value() gives "80041". It still takes one
	 * argument, the entry id, but its text reports only that the entry cannot be deleted, without
	 * naming the referring entry.
	 */
	ENTRY_IS_REFERRED_BY_ANOTHER_ENTRY_IDENTIFIED(80041, "entry with id=%s cannot be deleted"),

	USER_NOT_FOUND(8005, "user with userId=%s doesn't exist"),
	INVALID_USER(8006, "user object is invalid: %s"),
	PRIVILEGE_NOT_FOUND(8007, "privilege with name %s is not defined"),
	USER_CONFLICT(8008, "user with userId=%s already exists"),
	
	CONFIGURATION_SET_NOT_FOUND(8009, "configuration set not found"),
	ZIP_ARCHIVE_CANNOT_BE_READ(8010, "error while reading zip archive"),
	INVALID_CONFIGURATION_SET(8011, "configuration set is invalid: the following files/directories are missed: %s"),
	BASIC_CONFIGURATION_SET_NOT_DEFINED(8012, "basic configuration set is not defined"),

	INVALID_BASE_64(8013, "invalid base64-encoded string"),

	COLUMN_NOT_FOUND(8015, "column not found"),
	COLUMN_VALUE_NOT_FOUND(8016, "value not found"),
	COLUMN_IS_REFERRED_BY_ANOTHER_COLUMN(8017, "column with name=%s is referred by another table"),
	
	DATA_TYPE_NOT_FOUND(8018, "data type not found"),
	
	PREFERENCE_NOT_FOUND(8019, "preference/setting not found"),
	PREFERENCE_NAME_MISSED(8020, "preference name missed"),
	PREFERENCE_VALUE_MISSED(8021, "preference value missed"),
	PREFERENCE_NAME_NOT_UNIQUE(8022, "preference name is not unique"),
	PREFERENCE_VALUE_INVALID(8023, "invalid preference value: %s"),
	PREFERENCE_INVALID(8024, "invalid preferences object: %s"),
	
	COLUMN_VALUE_UPDATE_FORBIDDEN(8026, "value modification is not supported for this data type"),
	COLUMN_DATA_TYPE_NOT_POINTER_OR_ASSIGNMENT_OR_LOOKUP(8027, "column's data type is not pointer or assignment or lookup"),
	COLUMN_SETTING_NOT_FOUND(8028, "column setting not found"),

	CALCULATIONS_SETTING_NOT_FOUND(8029, "calculations setting not found"),

	CALCULATIONS_SETTING_INVALID(8030, "calculations setting value is invalid: %s"),

	CONFIGURATION_SET_APP_ID_NOT_UNIQUE(8031, "configuration set appId is not unique"),
	CALCULATIONS_USER_PREFERENCES_NOT_FOUND(8032, "calculations user preferences not found"),
	CALCULATIONS_DATASET_NOT_FOUND(8033, "dataset not found"),
	CALCULATIONS_SORTING_COLUMN_NOT_SET(8034, "no sorting field value is set"),
	
	REQUIRED_FIELD_MISSED(8035, "value for '%s' field missed"),
	
	PLUGIN_INVALID_CLASS_NAME(8036, "className could contain only letters and numbers"),
	PLUGIN_SOURCE_MISSED(8037, "either 'sourceBase64' or 'sourceString' must be specified"),
	PLUGIN_SOURCE_DUPLICATE(8038, "'sourceBase64' or 'sourceString' cannot have values at the same time"),
	PLUGIN_COMPILATION_ERROR(8039, "plugin compilation error: %s"),
	PLUGIN_NAME_NOT_UNIQUE(8040, "name is not unique"),
	PLUGIN_CLASS_NAME_NOT_UNIQUE(8041, "class name not unique"),
	PLUGIN_TIME_PERIOD_NOT_POSITIVE(8042, "timePeriod is not positive number"),
	PLUGIN_NOT_FOUND(8043, "plugin not found"),
	/**
	 * Two placeholders, filled in order: first the plugin identifier, then the error text, for
	 * example "plugin Router had error timeout". Its code 80431 extends 8043, the plugin-not-found
	 * code.
	 */
	PLUGIN_ERROR(80431, "plugin %s had error %s"),
	PLUGIN_CLASS_NAME_CANNOT_BE_CHANGED(8044, "className cannot be changed without changes in plugin source"),
	
	ASSIGNMENT_INVALID_COLUMN_VALUE(8045, "assignment value not found for type: %s"),
	ASSIGNMENT_TYPE_NOT_FOUND(8046, "assignment type not found"),
	ASSIGNMENT_VALUE_CLASS_NOT_SUPPORTED(8047, "assignment value class not supported"),
	
	VALUE_IS_NOT_UNIQUE(8048, "one or more provided values are not unique"),
	REFERENCE_CONSTRAINT(8049, "reference constraint"),
	POINTER_REFERENCE_NOT_FOUND(8050, "pointer reference not found"),
	
	COLUMN_DATATYPE_CANNOT_CHANGE(8051, "column datatype cannot change"),
	COLUMN_SETTINGS_CANNOT_CHANGE(8052, "column settings cannot change"),
	
	COORDINATES_INVALID(8053, "invalid coordinates"),
	
	THUMBNAIL_NOT_FOUND(8054, "thumbnail doesn't exist"),
	
	VALUE_NOT_FOUND(8055, "value not found"),

	ROW_COLUMN_VALUE_MISSED(8056, "column value missed"),

    TABLE_NAME_MISSED(8057, "table name missed"),
	TABLE_NAME_INVALID(8058, "table name invalid"),

    TABLE_COLUMNS_MISSED(8059, "table columns missed"),

	ROW_COLUMN_VALUE_INVALID(8060, "column value invalid"),
	
	TABLE_COLUMN_SETTING_VALUE_INVALID(8061, "column setting value invalid"),
	TABLE_COLUMN_NAMES_NOT_UNIQUE(8062, "column names not unique"),
	TABLE_COLUMN_FIELD_NAMES_NOT_UNIQUE(8063, "column field names not unique"),
	TABLE_COLUMN_NAME_MISSED(8064, "column name missed"),
    TABLE_COLUMN_FIELD_MISSED(8065, "column field missed"),
	
	TABLE_COLUMN_DATA_TYPE_MISSED(8067, "column data type missed"),
	TABLE_COLUMN_DATA_TYPE_INVALID(8068, "column data type invalid"),
	
	TABLE_COLUMN_SETTINGS_MISSED(8069, "column setting missed"),
	TABLE_COLUMN_SETTING_VALUE_CANNOT_BE_SET(8070, "column setting value cannot be set"),
	TABLE_COLUMN_SETTING_VALUE_MISSED(8071, "column setting value missed"),
	TABLE_COLUMN_SETTING_UNKNOWN(8072, "unknown column setting "),
    TARGET_TABLE_NOT_EXIST(8073, "target table not exist"),
    TARGET_COLUMN_NOT_EXIST(8074, "target column not exist"),
	/**
	 * Placed between 8074 and 8075 although its code is 8114. Declaration order affects only
	 * ordinal() and values(); the placeholder takes the missing column's name.
	 */
	TARGET_COLUMN_FOR_NOT_EXIST(8114, "target column %s not exist"),
    TARGET_ROW_NOT_EXIST(8075, "target row not exist"),
    TABLE_NAME_NOT_UNIQUE(8076, "table name not unique"),
    ROWS_BECOME_INVALID(8077, "row become invalid"),
	
	ADDRESS_NOT_FOUND(8078, "address not found"),

	LOCALE_INVALID(8079, "locale format invalid"),
	
	CONFIGURATION_SET_FILENAME_INVALID(8080, "'filename' is invalid. It should be <appId>.zip"),
	CONFIGURATION_SET_APP_ID_MISSED(8081, "'appId' is missed"),
	CONFIGURATION_SET_DISPLAY_NAME_MISSED(8082, "'displayName' is missed"),
	CONFIGURATION_SET_DATA_MISSED(8083, "'data' is missed"),
	
	/**
	 * The argument is the id of the user whose privileges were targeted, so the message names that
	 * user rather than the caller.
	 */
	CANNOT_EDIT_USER_PRIVILEGES(8084, "user with id=%s is not you or your subuser"),
	
	OBJECT_PRIVILEGE_INVALID(8085, "object privilege invalid"),

	ENTITY_NOT_FOUND(8086, "entity not found"),
	OBJECT_NOT_FOUND(8087, "object not found"),
	
	USER_DISABLED(8088, "current user is disabled"),

	INVALID_ROW_CONTENT(8089, "One or more rows have invalid content"),

	FILTER_DATE_CANNOT_APPLY(8090, "cannot apply date filter to column of this data type"),

	FILTER_DATE_FROM_MISSED(8091, "invalid filter for column '%s': 'from' value missed"),
	FILTER_DATE_TO_MISSED(8092, "invalid filter for column '%s': 'to' value missed"),
	/**
	 * Each filter template takes the column name as its only argument. This one covers a range
	 * whose 'to' date precedes its 'from' date.
	 */
	FILTER_DATE_FROM_AFTER_TO(8093, "invalid filter for column '%s': 'to' date cannot be before 'from' date"),
	FILTER_TARGET_COLUMN_NOT_FOUND(8094, "invalid filter for column '%s': column not found"),

	FILTER_UNEXPECTED_TYPE(8096, "invalid filter type '%s'"),
	TABLE_COLUMN_FIELD_NAMES_RESERVED(8098, "column field name '_id' is reserved"),
	TABLE_HAS_NON_UNIQUE_VALUES(8099, "table already has non-unique values"),

	USER_LIMITS_NOT_FOUND(8100, "user limits settings don't exist"),
	ROW_NOT_EDITABLE(8101, "row not editable"),
	ROW_VALIDATION_FAILED(8102, "validation failed"),
	ROW_VALIDATION_INVALID_ARGUMENT(8103, "invalid argument in validation formula"),
	
	FILTER_TERM_VALUE_MISSED(8104, "invalid filter for column '%s': 'value' of term missed"),
	DECREASE_SETTINGS_IN_NON_EMPTY_TABLE(8105, "it's not possible to make settings in non-empty tables stronger"),

	COLUMN_SETTING_UNMODIFIED(8106, "it's not possible to change column setting"),

	TABLE_COLUMN_NAME_INVALID(8107, "column name invalid"),

	TEST_DATA_GENERATION_DISABLED(8108, "data generation disabled"),

	ROWS_COUNT_LIMIT_EXCEEDED(8109, "Rows count limit"),
	CONFIGURATION_SET_COMPANY_UNCHANGED(8110, "It is not possible to change type of application and it's owner"),
	PLUGIN_INVALID_ARGUMENTS(8111, "invalid plugin arguments"),
	INCOMPATIBLE_APPLICATION_VERSION(8112, "Incompatible application version"),
	COLUMN_DATA_TYPE_INVALID_POINTER_OR_ASSIGNMENT(8113, "column's data type is an invalid pointer/assignment combination"),
	COLUMN_NOT_UNIQUE(8115, "column is not unique"),
	INVALID_APPLICATION_VERSION(8116, "The application version is not of the correct format"),
	APPLICATION_VERSION_MUST_BE_RAISED(8117, "The application version must be raised; it cannot be lower than the current version"),
	/**
	 * Two arguments are filled in order: the app first, then the user. Swapping them would produce
	 * a message naming the wrong entities without any error.
	 */
	ROUTE_PLUGIN_NOT_REGISTERED_FOR_EXAMINATION(8118, "No RoutePlugin registered for the app %s of user %s"),
	
	// ------ formula errors ------------
	FORMULA_COMPILATION_FAILED(9000, "formula compilation failed"),
	FORMULA_ARGUMENT_INVALID(9001, "formula %s argument is not valid"),
	FORMULA_EVALUATION_FAILED(9002, "formula evaluation failed"),
	FORMULA_CACHE_ERROR(9003, "formula cache error"),
	
	// ------ file errors ------------
	INVALID_FILE_EXTENSION(10000, "invalid file extension"),
	FILE_TOO_BIG(10001, "file too big"),
	
	// ------ CSV -----------------------
	CSV_EXPORT_FAILED(10002, "CSV export failed"),

    // ------ file upload errors ------------
    FILE_UPLOAD_DISABLED(11000, "file upload disabled"),
    /**
     * The upload block at 11000 and the later blocks, up to 17001, run past the ranges listed in
     * the class comment. Code ranges are a convention only, and nothing here enforces them.
     */
    ONE_FILE_LIMIT_EXCEEDED(11001, "one file limit exceeded"),
    ALL_FILE_LIMIT_EXCEEDED(11002, "all file limit exceeded"),
    TOTAL_FILE_LIMIT_EXCEEDED(11003, "total file limit exceeded"),
	
	// ---- reports ------------
	
	INVALID_REPORT_OUTPUT_FORMAT(12000, "report output format is invalid"),
	INVALID_REPORT_FILTER(12001, "report filter is invalid"),
	INVALID_REPORT_COLUMNS_ORDER(12002, "report columns order is invalid"),
	MISSING_REPORT_FREQUENCY(12003, "missing report frequency"),
	UNEXPECTED_REPORT_FREQUENCY(12004, "invalid frequency '%s'"),
	/**
	 * The placeholder takes whatever description of the affected attachments the caller passes,
	 * typically a list of names rendered as a single string.
	 */
	ATTACHMENT_ENCRYPTION_FAILED(12005, "Failed to create encrypted attachments for: %s"),


	// ------ data import errors ------------

	MISSING_PARAMETER_APP_ID(14001, "missing parameter app id"),
	XML_PARSING_ERROR(14003, "Fail to parse XML data"),
	FAIL_TO_READ_DATA(14004, "Fail to read data"),
	MISSING_CREATE_PERMISSIONS(14131, "missing create permissions"),
	MISSING_COMPOUND_KEYS(14139, "Reference to not existing keys found"),
	FAIL_DUPLICATED_COLUMN(14140, "Fail duplicated column"),
	FAIL_COLUMN_EXISTS(14141, "Fail column exists"),
	NOT_SPECIFIED_IMPORT_DATA_ERROR(14300, "Unexpected import data error."),
	IMPORT_ALREADY_IN_PROGRESS(14310, "Import of {s} is already in progress"),

	SEMAPHORE_ACCESS_DENIED(14400, "There is a blocking operation in progress. Access denied."),

	// ------ upload data errors ------------

	ILLEGAL_UPLOAD_DATA_TYPE(15001,"Illegal upload data type parameter set"),

	MISSING_TASK_HEADER_DATA(15005,"No task header data in document"),
	MISSING_TASK_TABLES(15006,"The task tables do not exist"),

	// ------ connection errors ------------

	WS_UNEXPECTED_ERROR(16000, "An unknown error has occurred ''{0}''"),
	/**
	 * These two templates follow MessageFormat syntax rather than %s. In MessageFormat a doubled
	 * quote stands for one literal quote, so ''{0}'' renders the argument wrapped in single
	 * quotes. String.format would leave {0} untouched, so these messages only fill correctly when
	 * passed through MessageFormat.
	 */
	WS_DESTINATION_NOT_ONLINE(16001, "''{0}'' is not connected to the server"),
	
	// ------ application install errors ------------
	FAILED_TO_READ_APK_INFOS_FROM_REPOSITORY(17001, "Failed to read APK infos from repository"),
	
	/**
	 * The semicolon ends the constant list, which Java requires before any fields or methods
	 * follow. The trailing comma after the last constant is legal.
	 */
	;
	
	/**
	 * Stored as a long and turned into a decimal string only by value(); for example, 80431
	 * becomes "80431". It is set once in the constructor and never reassigned, though it is not
	 * declared final.
	 */
	private long code;
	/**
	 * The raw template text exactly as written in the constant, with placeholders left unfilled.
	 * This enum exposes no getter for it, so only the code is reachable through NamedValue.
	 */
	private String message;

	/**
	 * Enum constructors are implicitly private and run once per constant while the class
	 * initialises. Each constant therefore holds one fixed code and template for the life of the
	 * class.
	 */
	private ErrorCode(long code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * Returns the numeric code rather than name() or ordinal(), so ACCESS_DENIED yields "1002" and
	 * keeps that string even if the constants are renamed or reordered.
	 */
	@Override
	public String value() {
		return Long.toString(code);
	}
	
}

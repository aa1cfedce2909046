/*
 * Defines, as string constants with no behavior, the table names, resource keys and column keys
 * for a set of device tables. Each nested class stands for one table: TABLE_RESOURCE_KEY and
 * TABLE_NAME identify the table, and the other fields name its columns, mostly as the table name,
 * an underscore and a field word. The five top-level constants are column keys shared by several
 * tables, so rows from different tables carry those values under the same name. The string values
 * identify a column, not the constant names, so editing a value changes the column that every user
 * of that constant addresses.
 */
package com.talrovik.inviu.ag.service.iiot;

/**
 * Fields declared in an interface are implicitly public, static and final, and member classes are
 * implicitly public and static. The interface declares no methods, so implementing it only brings
 * these names into scope.
 */
public interface IoTDevicesMngToolTables {

    /**
     * The nested classes below can use these shared keys unqualified because they sit in the
     * interface's scope. RCT is the timestamp column of the technicalData, mimeData and
     * errorEvents tables.
     */
    public static final String RCT = "RCT";
    /**
     * DSN is the serial number column of the config update, insights, command, hardware
     * information, mime data and test results tables. GSN is the gateway serial column in the
     * insights table.
     */
    public static final String DSN = "DSN";
    public static final String GSN = "GSN";

    /**
     * tDSN and tGSN are column names separate from DSN and GSN. tDSN keys the technicalData,
     * metaData and devices tables, and tGSN is the gateway column of technicalData. A tDSN-keyed
     * table does not share its serial column name with a DSN-keyed one.
     */
    public static final String tDSN = "tDSN";
    public static final String tGSN = "tGSN";

    /**
     * Its SOLUTION_INSTALLED and SOLUTION_PENDING differ from the same-named fields of
     * DevicesTableConfig only by the table prefix, so they are distinct columns.
     */
    public static class DevicesConfigUpdateTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDeviceConfigUpdate";
        public static final String TABLE_NAME = "deviceConfigUpdate";

        public static final String INSERT_TIMESTAMP = "deviceConfigUpdate_insertTs";
        /**
         * Takes the shared DSN key rather than a deviceConfigUpdate_ name, so this serial column
         * matches the DSN column of the other DSN-keyed tables.
         */
        public static final String OBROLIO_SERIALNUMBER = DSN;
        public static final String TNO = "deviceConfigUpdate_TNO";
        public static final String SOLUTION_INSTALLED = "deviceConfigUpdate_configSolutionInstalled";
        public static final String SOLUTION_PENDING = "deviceConfigUpdate_configSolutionPending";
        public static final String RESULT_TIMESTAMP = "deviceConfigUpdate_resultTs";
        public static final String RESULT = "deviceConfigUpdate_result";
    }

    /**
     * Uses the plain DSN and GSN keys for the device and gateway serials, unlike technicalData,
     * which uses the t-prefixed pair.
     */
    public static class DevicesInsightsTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDeviceInsights";
        public static final String TABLE_NAME = "deviceInsights";

        public static final String OBROLIO_SERIALNUMBER = DSN;
        public static final String COMMENTS = "deviceInsights_comments";
        public static final String OBROLIO_GATEWAY_SERIALNUMBER = GSN;
        public static final String COMPANY = "deviceInsights_company";
        public static final String LAST_STILLALIVE = "deviceInsights_lastStillAlive";
        public static final String LAST_STILLALIVE_BATTERY = "deviceInsights_lastStillAliveBattery";
        public static final String PROTOCOL_VERSION_INBOUND = "deviceInsights_protocolVersionInbound";
        public static final String PROTOCOL_VERSION_OUTBOUND = "deviceInsights_protocolVersionOutbound";
        public static final String BLOCK_INFORMATION = "deviceInsights_blockInformation";
        public static final String ERROR = "deviceInsights_error";
        /**
         * The upper-case TNO suffix here and in the config update table differs from the
         * lower-case tno of the command table; case is part of each key.
         */
        public static final String TNO = "deviceInsights_TNO";
        public static final String ANCILLARY = "deviceInsights_ancillary";
    }

    /**
     * TABLE_NAME and the resource key point at the technicalData table, and every non-shared
     * column uses the technicalData_ prefix; go by those values, not by the class name.
     */
    public static class DevicesMetadataConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_device_technicalData";
        public static final String TABLE_NAME = "technicalData";

        /**
         * Pairs tDSN with the shared RCT timestamp. MimeDataConfig also uses RCT but pairs it with
         * DSN, so the two tables share the timestamp column name but not the serial column name.
         */
        public static final String OBROLIO_SERIALNUMBER = tDSN;
        public static final String DATA_RTC = RCT;
        public static final String PAYLOAD = "technicalData_payload";
        public static final String PAYLOAD_INSERT_TS = "technicalData_insertTs";
        public static final String OBROLIO_GATEWAY_SERIALNUMBER = tGSN;

        public static final String GNSS_GPS = "technicalData_gnssGps";
        public static final String DELTA_INSERT_TS = "technicalData_deltaInsertTs";
        public static final String HEX_BYTES = "technicalData_hexEncodedBytes";

        public static final String PAYLOAD_EXPANDED = "technicalData_expanded";

        public static final String DEVICE_DATA_TIMESTAMP = "technicalData_deviceTs";
        public static final String GATEWAY_DATA_TIMESTAMP = "technicalData_gatewayTs";
        public static final String INVALID_DATA = "technicalData_invalidData";
        /**
         * MimeDataConfig's binary record id has its own text, mimeData_binaryRecordId, so the two
         * tables do not share this column name.
         */
        public static final String BINARY_RECORD_ID = "technicalData_binaryRecordId";
    }

    /**
     * Maps to the metaData table, whose rows are tDSN-keyed entries with DATA_KEY and DATA_VALUE
     * columns plus a device timestamp and an insert timestamp; the class name does not appear in
     * any of its values.
     */
    public static class DevicesErrorDataConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_metaData";
        public static final String TABLE_NAME = "metaData";

        public static final String OBROLIO_SERIALNUMBER = tDSN;
        public static final String DEVICE_TIMESTAMP = "metaData_deviceTs";
        public static final String TIMESTAMP = "metaData_insertTs";
        public static final String DATA_KEY = "metaData_key";
        public static final String DATA_VALUE = "metaData_value";
    }

    public static class CommandTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotCommand";
        public static final String TABLE_NAME = "command";

        /**
         * Keyed by DSN like the insights table. Its external id, type, source and status each have
         * their own command_ columns.
         */
        public static final String OBROLIO_SERIALNUMBER = DSN;
        public static final String COMMENTS = "command_comments";
        /**
         * This column text ends in lower-case tno, unlike the TNO suffix of the insights and
         * config update tables.
         */
        public static final String TNO = "command_tno";
        public static final String COMMAND_EXTERNAL_ID = "command_externalId";
        public static final String COMMAND = "command_command";
        public static final String CREATION_TIMESTAMP = "command_creation";
        public static final String STATUS_CHANGE_TIMESTAMP = "command_status_change";
        public static final String RESPONSE = "command_response";
        public static final String ERROR_CODE = "command_error_code";
        public static final String COMMAND_TYPE = "command_type";
        public static final String COMMAND_SOURCE = "command_source";
        public static final String STATUS = "command_status";
        public static final String OUTBOUND_COMMAND_MESSAGE_HEX_BYTES = "command_outboundCommandMessageHexEncodedBites";
        public static final String TIMEOUT = "command_timeout";
    }

    /**
     * The command type catalog has no serial number column, so its rows are identified only by its
     * own commandType_ keys such as COMMAND_INDEX and COMMAND_NAME.
     */
    public static class CommandTypeTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotCommandType";
        public static final String TABLE_NAME = "commandType";

        public static final String COMMAND_INDEX = "commandType_index";
        public static final String COMMAND_NAME =  "commandType_name";
        public static final String COMMAND_DESCRIPTION =  "commandType_description";
        public static final String COMMAND_DATA_TYPE =  "commandType_dataType";
        public static final String COMMAND_STATUS =  "commandType_status";
        /**
         * The key text states its unit as seconds, while CommandTableConfig.TIMEOUT names no unit.
         */
        public static final String COMMAND_DEFAULT_TIMEOUT =  "commandType_defaultTimeoutSeconds";
    }

    /**
     * Keyed by tDSN like technicalData and metaData, unlike the DSN-keyed insights, command and
     * config update tables. A device row does not share its serial column name with those tables.
     */
    public static class DevicesTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevices";
        public static final String TABLE_NAME = "devices";

        public static final String COMPANY = "devices_company";
        public static final String OBROLIO_SERIALNUMBER = tDSN;

        public static final String PROCESSOR_ID = "devices_processorId";
        public static final String MANUFACTURER = "devices_manufacturer";
        public static final String MODEL = "devices_model";
        public static final String FW_VERSION= "devices_fwVersion";

        public static final String CONFIG_VERSION= "devices_configVersion";
        public static final String CONFIG_CRC_HASH= "devices_configCrcHash";
        /**
         * devices_configurationFileName differs from
         * ConfigurationFilesTableConfig.CONFIGURATION_FILENAME, which is
         * configurationFiles_configurationFileName. The constants share a name but not a column
         * key.
         */
        public static final String CONFIGURATION_FILENAME = "devices_configurationFileName";
        public static final String CONFIG_UPDATE_STATUS = "devices_configUpdateStatus";
        public static final String SOLUTION_INSTALLED = "devices_configSolutionInstalled";
        public static final String SOLUTION_PENDING = "devices_configSolutionPending";

        public static final String STATUS = "devices_status";

        public static final String FIRST_CONFIGURATION_DATE = "devices_firstConfigurationDate";
        public static final String LAST_CONFIGURATION_DATE = "devices_lastConfigurationDate";

        public static final String NFC = "devices_nfc";
        public static final String AES_128_KEY = "devices_aes128Key";

        public static final String COMMENTS = "devices_comments";

        public static final String INITIAL_CONFIGURATION_EXECUTED_BY = "devices_initialConfigurationExecutedBy";
    }

    /**
     * Each configuration file row carries its name, customer, use case, hash, target hardware and
     * file content under configurationFiles_ keys.
     */
    public static class ConfigurationFilesTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotConfigurationFiles";
        public static final String TABLE_NAME = "configurationFiles";

        public static final String CONFIGURATION_FILENAME = "configurationFiles_configurationFileName";
        public static final String CUSTOMER = "configurationFiles_customer";
        public static final String COMMENTS = "configurationFiles_comments";
        public static final String USE_CASE = "configurationFiles_useCase";
        public static final String HASH = "configurationFiles_hash";
        public static final String CONFIGURATION_FILE = "configurationFiles_configurationFile";
        public static final String TARGET_HARDWARE = "configurationFiles_targetHardware";
    }

    public static class FirmwareTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotFirmware";
        public static final String TABLE_NAME = "firmware";

        public static final String VERSION = "firmware_version";
        public static final String TYPE = "firmware_type";
        public static final String CODENAME = "firmware_codename";
        public static final String BINARY = "firmware_binary";
        /**
         * ACTIVE names the firmware_status column. Code that needs this column must use ACTIVE
         * even though the text says status.
         */
        public static final String ACTIVE = "firmware_status";
        public static final String COMMENTS = "firmware_comments";
    }

    public static class ModelTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotModel";
        public static final String TABLE_NAME = "model";

        /**
         * MODEL_ID and MODEL are two separate columns, model_modelId and model_model.
         */
        public static final String MODEL_ID = "model_modelId";
        public static final String MODEL = "model_model";
        public static final String MODEL_VERSION = "model_modelVersion";
        public static final String MODEL_TYPE = "model_type";
        public static final String DATE_OF_FIRST_PRODUCTION = "model_dateOfFirstProduction";
        public static final String COMMENTS = "model_comments";
        public static final String FEATURES = "model_features";
    }

    public static class HardwareInformationTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotHardwareInformation";
        public static final String TABLE_NAME = "hardwareInformation";

        /**
         * Qualifying DSN with the interface name gives the same constant as the unqualified DSN
         * used by the other classes.
         */
        public static final String OBROLIO_SERIALNUMBER = IoTDevicesMngToolTables.DSN;
        /**
         * This literal has the same text as the shared RCT constant, so the column matches the
         * other RCT tables. Changing RCT alone would leave this value as it is.
         */
        public static final String RECORD_CREATION_TIMESTAMP = "RCT";
    }


    /**
     * Parallels JSRuleBookSchemaTableConfig: EXCEL_DOCUMENT, EXCEL_DOCUMENT_NAME, RESOURCES_SCHEMA
     * and TRANSLATION_KEYS appear in both with only the prefix changed. Here the schema is
     * identified by VERSION, and there by RULE_BOOK.
     */
    public static class ConfigurationSchemaTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_configurationSchema";
        public static final String TABLE_NAME = "configurationSchema";

        public static final String VERSION = "configurationSchema_version";
        public static final String EXCEL_DOCUMENT = "configurationSchema_excelDocument";
        public static final String EXCEL_DOCUMENT_NAME = "configurationSchema_excelDocumentName";
        public static final String RESOURCES_SCHEMA = "configurationSchema_resourcesSchema";
        public static final String TRANSLATION_KEYS = "configurationSchema_translationKeys";
    }

    public static class ConfigurationSchemaPropertyGroupTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_configurationSchemaPropertyGroup";
        public static final String TABLE_NAME = "configurationSchemaPropertyGroup";

        /**
         * A property group row is identified here by VERSION plus GROUP_NAME. The JS rule book
         * counterpart uses RULE_BOOK plus GROUP_NAME.
         */
        public static final String VERSION = "configurationSchemaPropertyGroup_version";
        public static final String GROUP_NAME = "configurationSchemaPropertyGroup_groupName";
        public static final String DEFAULT_CONFIGURATION = "configurationSchemaPropertyGroup_defaultJsonConfig";
        public static final String JSON_SCHEMA = "configurationSchemaPropertyGroup_jsonSchema";
        public static final String JSON_RESOURCE_DOCUMENT = "configurationSchemaPropertyGroup_jsonResourceDocument";
        public static final String TYPE = "configurationSchemaPropertyGroup_type";
        public static final String PERMISSIONS = "configurationSchemaPropertyGroup_permissions";
    }

    public static class JSRuleBookSchemaTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_jsRuleBookSchema";
        public static final String TABLE_NAME = "jsRuleBookSchema";

        public static final String RULE_BOOK = "jsRuleBookSchema_ruleBook";
        public static final String EXCEL_DOCUMENT = "jsRuleBookSchema_excelDocument";
        public static final String EXCEL_DOCUMENT_NAME = "jsRuleBookSchema_excelDocumentName";
        public static final String RESOURCES_SCHEMA = "jsRuleBookSchema_resourcesSchema";
        public static final String TRANSLATION_KEYS = "jsRuleBookSchema_translationKeys";
    }

    /**
     * Declares the same constant names as ConfigurationSchemaPropertyGroupTableConfig except
     * RULE_BOOK in place of VERSION, so code written against one set of names can be pointed at
     * the other class.
     */
    public static class JSRuleBookSchemaPropertyGroupTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_jsRuleBookSchemaPropertyGroup";
        public static final String TABLE_NAME = "jsRuleBookSchemaPropertyGroup";

        public static final String GROUP_NAME = "jsRuleBookSchemaPropertyGroup_groupName";
        public static final String RULE_BOOK = "jsRuleBookSchemaPropertyGroup_ruleBook";
        public static final String JSON_RESOURCE_DOCUMENT = "jsRuleBookSchemaPropertyGroup_jsonResourceDocument";
        public static final String DEFAULT_CONFIGURATION = "jsRuleBookSchemaPropertyGroup_defaultJsonConfig";
        public static final String JSON_SCHEMA = "jsRuleBookSchemaPropertyGroup_jsonSchema";
        public static final String TYPE = "jsRuleBookSchemaPropertyGroup_type";
        public static final String PERMISSIONS = "jsRuleBookSchemaPropertyGroup_permissions";
    }

    public static class JSRuleTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_jsRule";
        public static final String TABLE_NAME = "jsRule";

        public static final String RULE_NAME = "jsRule_ruleName";
        public static final String DESCRIPTION = "jsRule_description";
        public static final String STATUS = "jsRule_status";
        public static final String RULE_BOOK = "jsRule_ruleBook";
    }

    /**
     * TABLE_NAME is jsRuleSchemaPropertyGroup, which differs in wording from the
     * jsRulePropertyGroup ending of its resource key; both values are used as written.
     */
    public static class JSRulePropertyGroupTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_jsRulePropertyGroup";
        public static final String TABLE_NAME = "jsRuleSchemaPropertyGroup";

        /**
         * The MODEL_VERSION_ part of these constant names does not appear in the column text; the
         * values are this table's schema, group, inclusion and jsonConfig columns.
         * SolutionPropertyGroupTableConfig uses the same four constant names.
         */
        public static final String MODEL_VERSION_CONFIGURATION_SCHEMA = "jsRuleSchemaPropertyGroup_schema";
        public static final String MODEL_VERSION_CONFIGURATION_SCHEMA_PROPERTY_GROUP = "jsRuleSchemaPropertyGroup_group";
        public static final String MODEL_VERSION_PROPERTY_GROUP_INCLUSION = "jsRuleSchemaPropertyGroup_inclusion";
        public static final String JSON_CONFIG = "jsRuleSchemaPropertyGroup_jsonConfig";
    }

    public static class SolutionTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_solution";
        public static final String TABLE_NAME = "solution";

        public static final String SOLUTION_NAME = "solution_solutionName";
        /**
         * SCHEMA_VERSION names the solution_version column, so the constant name and the column
         * text differ.
         */
        public static final String SCHEMA_VERSION = "solution_version";
        public static final String DESCRIPTION = "solution_description";
        public static final String STATUS = "solution_status";
        public static final String PUBLICATION_STATUS = "solution_publicationStatus";
        /**
         * The MB and EXT1 fields form two parallel sets of model id, model version and firmware
         * columns, each set a column of its own.
         */
        public static final String MB_MODEL_ID = "solution_mbModelId";
        public static final String MB_MODEL_VERSION = "solution_mbModelVersion";
        public static final String MB_FIRMWARE = "solution_mbFirmware";
        public static final String EXT1_MODEL_ID = "solution_ext1ModelId";
        public static final String EXT1_MODEL_VERSION = "solution_ext1ModelVersion";
        public static final String EXT1_FIRMWARE = "solution_ext1Firmware";
        public static final String JS_RULE = "solution_jsRule";
        public static final String PUBLICATION_DATE = "solution_publicationTs";
        public static final String RECIND_WITH = "solution_recindWith";

    }

    public static class SolutionPropertyGroupTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_solutionPropertyGroup";
        /**
         * Like the JS rule variant, the table name has a Schema word that its resource key lacks.
         */
        public static final String TABLE_NAME = "solutionSchemaPropertyGroup";

        public static final String MODEL_VERSION_CONFIGURATION_SCHEMA = "solutionSchemaPropertyGroup_schema";
        public static final String MODEL_VERSION_CONFIGURATION_SCHEMA_PROPERTY_GROUP = "solutionSchemaPropertyGroup_group";
        public static final String MODEL_VERSION_PROPERTY_GROUP_INCLUSION = "solutionSchemaPropertyGroup_inclusion";
        public static final String JSON_CONFIG = "solutionSchemaPropertyGroup_jsonConfig";
    }

    public static class SolutionPublicationTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_solutionPublication";
        public static final String TABLE_NAME = "solutionPublication";

        public static final String SOLUTION = "solutionPublication_solution";
        public static final String CONFIGURATION = "solutionPublication_configuration";
        public static final String MB_FIRMWARE = "solutionPublication_mbFirmware";
        public static final String EXT1_FIRMWARE = "solutionPublication_ext1Firmware";
        public static final String METADATA = "solutionPublication_metadata";
    }

    /**
     * Keyed by DSN plus the shared RCT column, while its binary record id column is its own
     * mimeData_ key.
     */
    public static class MimeDataConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_mimeData";
        public static final String TABLE_NAME = "mimeData";

        public static final String OBROLIO_SERIALNUMBER = DSN;
        public static final String TECH_DATA_RTC = RCT;
        public static final String TECH_DATA_RECORD_BINARY_ID = "mimeData_binaryRecordId";

        public static final String MIME_DATA_TYPE = "mimeData_mimeDataType";
        public static final String MIME_DATA_SIZE_BYTES = "mimeData_mimeDataSizeBytes";
        public static final String MIME_DATA = "mimeData_mimeData";
        public static final String MIME_RESERVED = "mimeData_mimeReserved";
    }

    /**
     * Use case and manufacturer are small lookup tables, each holding one value column plus
     * comments.
     */
    public static class UseCaseTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotUseCase";
        public static final String TABLE_NAME = "useCase";

        public static final String USECASE = "useCase_useCase";
        public static final String COMMENTS = "useCase_comments";
    }

    public static class ManufacturerTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDeviceManufacturer";
        public static final String TABLE_NAME = "manufacturer";

        public static final String MANUFACTURER = "manufacturer_manufacturer";
        public static final String COMMENTS = "manufacturer_comments";
    }

    /**
     * TABLE_NAME is customers, and every column key uses the customers_mainUser prefix.
     */
    public static class AllMainUsersTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotCustomers";
        public static final String TABLE_NAME = "customers";

        public static final String USER_ID = "customers_mainUserId";
        public static final String ACTIVE = "customers_mainUserActive";
        public static final String NFC = "customers_mainUserNfc";
        public static final String FIRST_NAME = "customers_mainUserFirstName";
        public static final String LAST_NAME = "customers_mainUserLastName";
        public static final String EMAIL = "customers_mainUserEmail";
        public static final String COMPANY = "customers_mainUserCompany";
        public static final String DESCRIPTION = "customers_mainUserDescription";
    }

    public static class ErrorCodeGroupTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotErrorCodeGroup";
        public static final String TABLE_NAME = "errorCodeGroup";

        public static final String ERROR_CODE_GROUP = "errorCodeGroup_group";
        public static final String COMMENTS = "errorCodeGroup_comments";
    }

    public static class ErrorCodesTableConfig
    {
        /**
         * The resource keys of the two error_ tables omit the iiot wording that most other tables'
         * keys carry.
         */
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_error_codes";
        public static final String TABLE_NAME = "errorCodes";

        public static final String CODE = "errorCodes_code";
        /**
         * The error code table's group column is errorCodes_group. The events table records a
         * group and a code in its own ev_group and ev_code columns.
         */
        public static final String GROUP = "errorCodes_group";
        public static final String DESCRIPTION = "errorCodes_errorDescription";
        public static final String HINTS_FOR_ERROR_HANDLING = "errorCodes_hintsForErrorHandling";
        public static final String COMMENTS = "errorCodes_comments";
        public static final String LED_BLINKING_PATTERN = "errorCodes_ledBlinkingPattern";
        public static final String DETAILS_TEMPLATE = "errorCodes_detailsTemplate";
    }

    /**
     * The column keys use a short ev_ prefix instead of the table name, so they cannot be built
     * from TABLE_NAME.
     */
    public static class ErrorEventsTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_error_events";
        public static final String TABLE_NAME = "errorEvents";

        /**
         * A literal with the same text as tDSN, so error events share their serial column name
         * with the tDSN-keyed tables. Changing tDSN alone would leave this value as it is.
         */
        public static final String OBROLIO_SERIALNUMBER = "tDSN";
        public static final String ERROR_GROUP = "ev_group";
        public static final String ERROR_CODE = "ev_code";
        public static final String ERROR_DESCRIPTION = "ev_desc";
        public static final String CONFIGURATION_FILE = "ev_cf";
        public static final String CONFIGURATION_FILE_VERSION = "ev_cfv";
        public static final String CONFIGURATION_FILE_CRC32 = "ev_cfc";
        /**
         * Event time uses the shared RCT column, the same key that technicalData and mimeData use
         * for their timestamps.
         */
        public static final String TIMESTAMP = RCT;
        public static final String COMMENTS = "ev_com";
        public static final String ERROR_DETAILS = "ev_dt";
        public static final String ERROR_FILLED_ERROR_DETAILS_TEMPLATE = "ev_FEDT";
    }

    public static class DeviceTestResultsTableConfig
    {
        public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotTestResults";
        public static final String TABLE_NAME = "testResults";

        /**
         * Keyed by DSN, so test results share their serial column name with the insights, command
         * and mime data tables but not with the tDSN-keyed devices table.
         */
        public static final String OBROLIO_SERIALNUMBER = DSN;

        public static final String MASS_PROD_BATCH = "testResults_massProdBatch";
        public static final String SOURCE = "testResults_source";
        public static final String JIG_TIME_STAMP = "testResults_jigTimeStamp";
        public static final String PCB_TYPE = "testResults_pcbType";
        public static final String BINARY = "testResults_binary";
        public static final String DEVICE_ID = "testResults_deviceId";
        public static final String IMSI = "testResults_imsi";
        public static final String MSISDN = "testResults_msisdn";
        public static final String ICCID = "testResults_iccid";
        public static final String IMEI = "testResults_imei";
        public static final String EID = "testResults_eid";
        public static final String SERVER_TIME_STAMP = "testResults_serverTimeStamp";
    }

}

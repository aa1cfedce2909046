package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Modification request which contains data needed for a execution of a command
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CommandExecutionRequest extends ModificationRequest {

    /** Request name */
    public static final String SUB_TYPE = "commandExecution";

    /** Actor name field */
    public static final String PARAM_ACTOR_NAME = "userName";

    /** Command ID field */
    public static final String PARAM_COMMAND_ID = "commandId";

    /** Command name field */
    public static final String PARAM_COMMAND_NAME = "commandValue";

    /** The name of the file in which command is performed */
    public static final String PARAM_REPORT_FILE_NAME = "fileName";

    /** Result of a command */
    public static final String PARAM_RESULT = "result";

    /** Report file name */
    @JsonProperty(PARAM_REPORT_FILE_NAME)
    private String fileName;

    /** Actor */
    @JsonProperty(PARAM_ACTOR_NAME)
    private String userName;

    /** Command ID */
    @JsonProperty(PARAM_COMMAND_ID)
    private String commandId;

    /** Command value */
    @JsonProperty(PARAM_COMMAND_NAME)
    private String commandName;

    /** Command execution result */
    @JsonProperty(PARAM_RESULT)
    private String result;

    /**
     * Private no-arg constructor for JSON. It passes an empty AgUser because the parent
     * constructor reads fields from the user. The placeholder values are then replaced by the
     * properties read from JSON.
     */
    private CommandExecutionRequest() {
        super(new AgUser(), null, false);
    }

    /**
     * Constructor specifying parameters
     *
     * @param commandId Command execution ID
     * @param commandName Name of the command executed
     * @param result Result of the command
     * @param user Actor
     * @param device Device
     * @param timecheating Whether time cheating detected
     */
    public CommandExecutionRequest(final String commandId, final String commandName, final String result,
            final AgUser user, final String device, final boolean timecheating) {
        // The user must not be null, since both the parent constructor and the next line read from
        // it.
        super(user, device, timecheating);
        // The user name is copied once here and does not follow later changes to the AgUser.
        this.userName = user.getUserName();
        this.commandId = commandId;
        this.commandName = commandName;
        this.result = result;
    }

    public String getCommandId() {
        return commandId;
    }

    /**
     * Written to JSON as "commandValue", not "commandName".
     */
    public String getCommandName() {
        return commandName;
    }

    /**
     * The constructor never sets the file name. It comes only from the setter or from JSON and
     * stays out of JSON while null.
     */
    public String getFileName() {
        return fileName;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String getSubType() {
        return SUB_TYPE;
    }

    public String getUserName() {
        return userName;
    }

    public void setCommandId(final String commandId) {
        this.commandId = commandId;
    }

    public void setCommandName(final String commandName) {
        this.commandName = commandName;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public void setResult(final String result) {
        this.result = result;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

}

package com.obrolio.entities;

import com.talrovik.ag.storage.api.entity.UserEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bean for a single sign-on user plus the result of a user operation. Each CODE_X string ("1" to
 * "43") pairs with the message constant X of the same name. ACC_NOT_ACTIVE needs a %s argument and
 * WRONG_PASSWORD a %d argument. GENERATE_TICKET, INVALID_PARAMETER and the APPLICATION_* messages
 * end in a space so a value can be appended.
 */
public class SsoUser {

	/**
	 * Not final and not read anywhere in this class.
	 */
	private static String TAG = SsoUser.class.getName();
	/**
	 * Invalid status (login not allowed).
	 */
	public static final String CODE_ACC_NOT_ACTIVE = "4";
	/**
	 * Account status value.
	 */
	public static final String CODE_ACCOUNT_STATUS = "15";
	/**
	 * The main user account is disabled.
	 */
	public static final String CODE_ACCESS_STATUS_DISABLED_ERROR = "39";
	/**
	 * Too many active sub users.
	 */
	public static final String CODE_ACCESS_STATUS_MAX_ERROR = "35";
	/**
	 * The application already exists.
	 */
	public static final String CODE_APPLICATION_ALREADY_EXISTS_ERROR = "41";
	/**
	 * The application doesn't exist.
	 */
	public static final String CODE_APPLICATION_DOES_NOT_EXIST_ERROR = "40";
	/**
	 * Bad password policy.
	 */
	public static final String CODE_BAD_PASSWORD_POLICY = "18";
	/**
	 * Bad ticket time.
	 */
	public static final String CODE_BAD_TICKET_TIME = "19";
	/**
	 * Comment to long.
	 */
	public static final String CODE_COMMENT_LEN = "29";
	/**
	 * Company field.
	 */
	public static final String CODE_COMPANY_LEN = "21";
	/**
	 * Database error.
	 */
	public static final String CODE_DB_ERROR = "34";
	/**
	 * Database error during user deletion.
	 */
	public static final String CODE_DB_ERROR_DELETE_USER = "25";
	/**
	 * DB error while loading.
	 */
	public static final String CODE_DB_USERS = "28";
	/**
	 * Error during ticket generation.
	 */
	public static final String CODE_GENERATE_TICKET = "5";
	/**
	 * Error occurred when hash for password generating.
	 */
	public static final String CODE_HASH_FAILED = "2";
	/**
	 * Integrity check failure.
	 */
	public static final String CODE_INTEGRITY_CHECK_FAILURE = "24";
	/**
	 * Invalid creator ID.
	 */
	public static final String CODE_INVALID_CREATOR_ID = "27";
	/**
	 * Invalid NFC.
	 */
	public static final String CODE_INVALID_NFC_ERROR = "42";
	/**
	 * Invalid parameter.
	 */
	public static final String CODE_INVALID_PARAMETER = "26";
	/**
	 * Error invalidSubuser apps to store.
	 */
	public static final String CODE_INVALID_SUBUSER_APPS = "37";
	/**
	 * Code when ticket is not valid.
	 */
	public static final String CODE_INVALID_TICKET = "23";
	/**
	 * Invalid username error.
	 */
	public static final String CODE_INVALID_USERNAME = "8";
	/**
	 * Logout error.
	 */
	public static final String CODE_LOGOUT = "7";
	/**
	 * Nfc already exist.
	 */
	public static final String CODE_NFC_ALREADY_EXISTS_ERROR = "43";
	/**
	 * User hasn't rights for subusers creating.
	 */
	public static final String CODE_NOT_ALLOWED_CREATE_SUBUSER = "32";
	/**
	 * Code when user doesn't specify a first name.
	 */
	public static final String CODE_NO_FIRSTNAME = "12";
	/**
	 * Code when user doesn't specify a last name.
	 */
	public static final String CODE_NO_LASTNAME = "13";
	/**
	 * Code when user doesn't specify a cell phone number.
	 */
	public static final String CODE_NO_MSISDN = "14";
	/**
	 * Password is missing or too short.
	 */
	public static final String CODE_NO_PASSWORD = "11";
	/**
	 * No role was found.
	 */
	public static final String CODE_NO_ROLE = "16";
	/**
	 * No appropriate role rights.
	 */
	public static final String CODE_NO_ROLE_RIGHTS = "17";
	/**
	 * Operation not supported.
	 */
	public static final String CODE_OP_NOT_SUPPORTED = "31";
	/**
	 * Password expired.
	 */
	public static final String CODE_PASSWORD_EXPIRED = "30";
	/**
	 * Permission denied.
	 */
	public static final String CODE_PERMISSION_DENIED = "33";
	/**
	 * Role name already exist.
	 */
	public static final String CODE_ROLE_NAME_TAKEN = "38";
	/**
	 * Server error.
	 */
	public static final String CODE_SERVER_ERROR = "22";
	/**
	 * Error while storing subusers apps.
	 */
	public static final String CODE_STORE_SUBUSER_APPS = "36";
	/**
	 * Error while storing ticket.
	 */
	public static final String CODE_STORE_TICKET = "6";
	/**
	 * Error while storing a user.
	 */
	public static final String CODE_STORE_USER = "20";
	/**
	 * Username taken error.
	 */
	public static final String CODE_USERNAME_TAKEN = "9";
	/**
	 * Username too long error.
	 */
	public static final String CODE_USERNAME_TO_LONG = "10";
	/**
	 * Code when user wasn't found.
	 */
	public static final String CODE_USER_NOT_FOUND = "1";
	/**
	 * Password doesn't match the hash in DB.
	 */
	public static final String CODE_WRONG_PASSWORD = "3";
	/**
	 * Value for DISABLED status.
	 */
	public static final String ACC_STATUS_DISABLED = "DISABLED";
	/**
	 * Value for DELETED status.
	 */
	public static final String ACC_STATUS_DELETED = "DELETED";
	/**
	 * Message when the main user account is disabled.
	 */
	public static final String ACCESS_STATUS_DISABLED_ERROR = "The main user account is disabled. Please contact your system administrator.";
	/**
	 * Message when there are more active sub users than paid user accounts.
	 */
	public static final String ACCESS_STATUS_MAX_ERROR = "The number of active sub users exceeds the maximum number of paid user accounts. Please contact your system administrator.";
	/**
	 * Message when we have the status unknown.
	 */
	public static final String ACCOUNT_STATUS = "Valid account status can only be 'ACTIVE', 'DISABLED' or 'DELETED'!";
	/**
	 * Message when password is missing or too short.
	 */
	public static final String NO_PASSWORD = "A password longer than 7 characters must be specified!";
	/**
	 * Message when username length exceeds maximal allowed length.
	 */
	public static final String USERNAME_TO_LONG = "Username must be less than or equal to 100 characters!";
	/**
	 * Message when user status is not active anymore.
	 */
	public static final String ACC_NOT_ACTIVE = "Account doesn't have ACTIVE status! Status is %s.";
	/**
	 * Message when password expired.
	 */
	public static final String PASSWORD_EXPIRED = "Your password is expired!";
	/**
	 * Message when wrong password was entered.
	 */
	public static final String WRONG_PASSWORD = "Wrong password! Attempt nr: %d";
	/**
	 * Message when database error occurred.
	 */
	public static final String DB_ERROR = "Database error";
	/**
	 * Message when user doesn't specify a first name.
	 */
	public static final String NO_FIRSTNAME = "User must have a first name (max 40 characters)!";
	/**
	 * Message when user doesn't specify a last name.
	 */
	public static final String NO_LASTNAME = "User must have a last name (max 100 characters)!";
	/**
	 * Message when user doesn't specify a cell phone number.
	 */
	public static final String NO_MSISDN = "User's cell phone number length to long (max 30 characters)!";
	/**
	 * Message when password is not valid or it specifies not allowed characters.
	 */
	public static final String BAD_PASSWORD_POLICY = "A password must contain at least "
			+ "one digit, one uppercase and one lowercase letter. Underscore is allowed.";
	/**
	 * Message when ticket expiration time was specified with wrong
	 * <code>TimeUnit</code>.
	 */
	public static final String BAD_TICKET_TIME = "Ticket validity time for user must be >= 5 and in minutes.";
	/**
	 * Message when user already exists.
	 */
	public static final String USERNAME_TAKEN = "Username already taken!";
	/**
	 * Error during store of a user.
	 */
	public static final String STORE_USER = "Database error while storing user!";
	/**
	 * Error description when invalid role was specified.
	 */
	public static final String NO_ROLE = "Role can be only 'SUPERVISOR', 'MASTER', 'ADMIN' or 'USER'.";
	/**
	 * Ticket cannot be generated - database error.
	 */
	public static final String STORE_TICKET = "Database error - can't store ticket!";
	/**
	 * Error message for failed hash generation.
	 */
	public static final String HASH_FAILED = "Can't generate hash for password!";
	/**
	 * Error message for failed ticket generation.
	 */
	public static final String GENERATE_TICKET = "Can't generate ticket for user with id ";
	/**
	 * Error message for failed logout.
	 */
	public static final String LOGOUT = "Error logging user out! Tickets will be cleaned by ticket cleaner.";
	/**
	 * Error message for ticket which is no longer valid.
	 */
	public static final String INVALID_TICKET = "Ticket is not valid!";
	/**
	 * Error description for failed integrity check.
	 */
	public static final String INTEGRITY_CHECK_FAILURE = "You cannot change role, comment, applications, ticket expiration time and account status for your own account!";
	/**
	 * Generic server error message.
	 */
	public static final String SERVER_ERROR = "Server error!";
	/**
	 * Message when company name is too long.
	 */
	public static final String COMPANY_LEN = "Company field to long. Max. is 100 chars!";
	/**
	 * Message when comment for the user is too long.
	 */
	public static final String COMMENT_LEN = "Comment to long - max is 65535 characters!";
	/**
	 * Error message for an invalid creator id.
	 */
	public static final String INVALID_CREATOR_ID = "Invalid creator id!";
	/**
	 * Error message when the user list can't be read from the database.
	 */
	public static final String DB_USERS = "Database error occurred while getting user list!";
	/**
	 * Error message for trying to delete user but failed because of database
	 * error.
	 */
	public static final String DB_ERROR_DELETE_USER = "Database error occurred when deleting user!";
	/**
	 * Parameter exception.
	 */
	public static final String INVALID_PARAMETER = "Invalid parameter specified: ";
	/**
	 * Error storing subusers apps.
	 */
	public static final String STORE_SUBUSER_APPS = "Database error while storing apps!";
	/**
	 * Apps to update don't match the parent user.
	 */
	public static final String INVALID_SUBUSER_APPS = "Apps to update don't match parent user!";
	/**
	 * User more likely hasn't rights for creation subusers.
	 */
	public static final String NOT_ALLOWED_CREATE_SUBUSER = "not allowed to create subusers!";
	/**
	 * Operation is not allowed.
	 */
	public static final String OP_NOT_SUPPORTED = "Operation not supported!";
	/**
	 * User hasn't appropriate roles in db.
	 */
	public static final String NO_ROLE_RIGHTS = "Your account doesn't have an appropriate role!";
	/**
	 * Permission denied.
	 */
	public static final String PERMISSION_DENIED = "permission denied";
	/**
	 * Error message for application already exist
	 */
	public static final String APPLICATION_ALREADY_EXISTS_ERROR = "Application already exists: ";
	/**
	 * Error message for application does not exist
	 */
	public static final String APPLICATION_DOES_NOT_EXIST_ERROR = "Application doesn't exist: ";

	/**
	 * Message paired with CODE_INVALID_NFC_ERROR ("42").
	 */
	public static final String INVALID_NFC_ERROR = "Incorrect NFC";

	/**
	 * Message paired with CODE_NFC_ALREADY_EXISTS_ERROR ("43").
	 */
	public static final String NFC_ALREADY_EXISTS_ERROR = "NFC already assigned to another user";
	/**
	 * Error message when the role name is already used by another role.
	 */
	public static final String ROLE_NAME_TAKEN = "Role name already in use";
	/**
	 * accStatus, lastPasswordChange and isFollowUp have accessors but are never written by
	 * toJsonObject, so they do not appear in JSON output.
	 */
	private String accStatus;
	private String code;
	private String comment;
	private String company;
	private String error;
	private String errorDescription;
	private String firstName;
	private String language;
	private String lastName;
	private String mobile;
	private String password;
	private int passwordDaysLeft;
	private String role;
	private String ticket;
	private String userName;
	private Long userId = null;
	private UserEvent lastPasswordChange;
	private EulaContent obrolioGtc;
	private boolean obrolioGtcAccepted;
	private boolean isFollowUp;
	
	private boolean minSecurity = false;

	/**
	 * Builds the JSON form of this user. Some keys differ from the field names: userName is
	 * written as "username" and mobile as "msisdn". With org.json, putting a null value removes
	 * the key, so unset String fields and a null userId are left out rather than written as JSON
	 * null. The primitives passwordDaysLeft, minSecurity and obrolioGtcAccepted are always present.
	 */
	public JSONObject toJsonObject() {
		JSONObject result = new JSONObject();
		try {
			result.put("username", userName);
			result.put("ticket", ticket);
			result.put("role", role);
			result.put("code", code);
			result.put("error", error);
			result.put("errorDescription", errorDescription);
			result.put("userId", userId);
			result.put("language", language);
			result.put("passwordDaysLeft", passwordDaysLeft);
			result.put("minSecurity", minSecurity);
			result.put("password", password);
			result.put("firstName", firstName);
			result.put("lastName", lastName);
			result.put("msisdn", mobile);
			result.put("company", company);
			result.put("comment", comment);
			result.put("obrolioGtcAccepted", obrolioGtcAccepted);
			result.put("obrolioGtc", obrolioGtc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the JSON text of toJsonObject, so it carries every key written there, password
	 * included when set.
	 */
	@Override
	public String toString() {
		return toJsonObject().toString();
	}

	/**
	 * passwordDaysLeft starts at -1, not 0, so the JSON of a default instance shows -1 until a
	 * real value is set.
	 */
	public SsoUser() {
		this.userId = null;
		this.passwordDaysLeft = -1;
		this.minSecurity = false;
	}

	/**
	 * Fills only the ticket and result fields. The profile fields (names, mobile, company,
	 * comment, password, accStatus) stay null, and the GTC and follow-up flags stay false.
	 */
	public SsoUser(Long userId, String userName, String ticket, String role, String code, String error,
			String errorDescription, String language, int passwordDaysLeft, boolean minSecurity) {
		super();
		this.userId = userId;
		this.userName = userName;
		this.ticket = ticket;
		this.role = role;
		this.code = code;
		this.error = error;
		this.errorDescription = errorDescription;
		this.language = language;
		this.passwordDaysLeft = passwordDaysLeft;
		this.minSecurity = minSecurity;
	}

	public String getAccStatus() {
		return accStatus;
	}

	public String getCode() {
		return code;
	}

	public String getComment() {
		return comment;
	}

	public String getCompany() {
		return company;
	}

	public String getError() {
		return error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public String getFirstName() {
		return firstName;
	}

	public EulaContent getObrolioGtc() {
		return obrolioGtc;
	}

	public String getLanguage() {
		return language;
	}

	public String getLastName() {
		return lastName;
	}

	public UserEvent getLastPasswordChange() {
		return lastPasswordChange;
	}

	public String getMobile() {
		return mobile;
	}

	public String getPassword() {
		return password;
	}

	public int getPasswordDaysLeft() {
		return passwordDaysLeft;
	}

	public String getRole() {
		return role;
	}

	public String getTicket() {
		return ticket;
	}

	public Long getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * The field is named isFollowUp, so the setter is setFollowUp and not setIsFollowUp.
	 */
	public boolean isFollowUp() {
		return isFollowUp;
	}

	public boolean isObrolioGtcAccepted() {
		return obrolioGtcAccepted;
	}

	public boolean isMinSecurity() {
		return minSecurity;
	}

	public void setAccStatus(String accStatus) {
		this.accStatus = accStatus;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setFollowUp(boolean isFollowUp) {
		this.isFollowUp = isFollowUp;
	}

	public void setObrolioGtc(EulaContent obrolioGtc) {
		this.obrolioGtc = obrolioGtc;
	}

	public void setObrolioGtcAccepted(boolean obrolioGtcAccepted) {
		this.obrolioGtcAccepted = obrolioGtcAccepted;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setLastPasswordChange(UserEvent lastPasswordChange) {
		this.lastPasswordChange = lastPasswordChange;
	}

	public void setMinSecurity(boolean minSecurity) {
		this.minSecurity = minSecurity;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPasswordDaysLeft(int passwordDaysLeft) {
		this.passwordDaysLeft = passwordDaysLeft;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}

/*
 * Parses one validation definition from a key/value pair into an order number, a name, an id, a
 * base error message and a map of other attributes. deserializeDefinition fills these fields and
 * the getters and setters expose them. TextValidator reads the name, message, attributes and
 * validity flag.
 */
package com.obrolio.validation.impl;

import app.log.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValidationDefinition {

    private static final String TAG = ValidationDefinition.class.getName();

    private int orderNo;
    private String id;
    private String name;
    private String validationErrorMsg;
    private Map<String, String> attributes;
    /**
     * Starts true; deserializeDefinition clears it on a malformed entry, and
     * TextValidator.validate then fails at once.
     */
    private boolean isValidDefinition;  // if is in valid format
    private boolean isEnabled;           // if is enabled/disabled

    public ValidationDefinition() {
        super();
        // init
        isValidDefinition = true;
        isEnabled = true;
    }

    /**
     * Strips one leading '[' and one trailing ']' in place, changing the given builder. An empty
     * builder makes charAt throw.
     */
    private String removeBrackets(StringBuilder att) {
        StringBuilder sb = att;
        if (sb.charAt(0) == '[') {
            sb = sb.deleteCharAt(0);
        }
        if (sb.charAt(sb.length() - 1) == ']') {
            sb = sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public boolean deserializeDefinition(String key, String value) {
        // extract name
        if (key.equals("gn:act_validate") || key.equals("gn:act_validateQuestionnaire")) {
            orderNo = 0;
        } else {
            try {
                // Any other key must be the base key plus a number, e.g. gn:act_validate2 gives 2;
                // otherwise the error is logged and orderNo keeps its previous value.
                orderNo = Integer.parseInt(key.replace("gn:act_validate", ""));
            } catch (Exception ex) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG ,"Invalid validation definition name: " + key);
                ex.printStackTrace();
            }
        }
        // inner attributes are still encapsulated by [] ,[]
        String splitArr[] = value.split("\\],\\[");

        List<String> list = new ArrayList<String>(Arrays.asList(splitArr));

        for (String att : list) {
            // A leftover "]," or ",[" means the entries were not separated exactly by "],[", so
            // the definition is marked invalid and parsing stops, keeping any entries already
            // stored.
            if (att.contains("],") || att.contains(",[")) {
                isValidDefinition = false;
                return false;
            }

            if (attributes == null) {
                attributes = new HashMap<>();
            }

            StringBuilder sb = new StringBuilder(att);

            // The name entry falls through to the attribute step, where it is dropped unless its
            // value holds an '='.
            if (att.contains("[name:") || att.startsWith("name:")) {
                att = removeBrackets(sb);
                name = att.split(":", 2)[1];
            }

            // message= is tested before id=, and both match anywhere in the entry, so an entry
            // such as someid=x becomes the id rather than an attribute.
            if (att.contains("message=")) {
                att = removeBrackets(sb);
                validationErrorMsg = att.split("=", 2)[1];
                continue;
            }

            if (att.contains("id=")) {
                att = removeBrackets(sb);
                id = att.split("=", 2)[1];
                continue;
            }

            att = removeBrackets(sb);
            // Splits at the first '=' only, so a value may contain '=': pattern=a=b stores a=b.
            // Entries without '=' are dropped, and a repeated key keeps the last value.
            String[] arr = att.split("=", 2);

            if (arr.length == 2) {// is tuple with 2 items
                // add to attributes
                attributes.put(arr[0], arr[1]);
            }
        }

        // Success means a name was found in this call or an earlier one.
        return name != null;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return name;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public String getValidationErrorMsg() {
        return validationErrorMsg;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public boolean isValidDefinition() {
        return isValidDefinition;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public void setValidDefinition(boolean isValidDefinition) {
        this.isValidDefinition = isValidDefinition;
    }

    public void setValidationErrorMsg(String validationErrorMsg) {
        this.validationErrorMsg = validationErrorMsg;
    }

}

/*
 * Turns one form widget into a storage Column by reading its attributes, where each attribute is
 * looked up under the "gn:" prefix first and under "ek:" only when the "gn:" value is null or
 * empty. createColumn takes the column name from data_field, then chooses a data type id from the
 * widget class name and attributes, then builds a settings map for that type. The type must be
 * chosen before the settings, because the settings branch on it. A widget whose type cannot be
 * chosen makes createColumn throw IllegalStateException.
 */
package com.talrovik.ag.storage.couch.service.generation;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.RefTableType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import column.definition.DataTypeRegistry;

public class ColumnFactory {
  /**
   * Each of these 14 names has its own branch in getDataTypeDefinitionId, though GnMediaAction can
   * still throw for an unknown action type.
   */
  private static final Set<String> supportedClassNames;

  static {
    supportedClassNames = new HashSet<>(Arrays.asList(new String[] { "DatePicker", "TimePicker", "GnEditText",
        "EditText", "LinedEditText", "GnCheckBox", "GnDropDown", "GnDropDownSelection", "GnCaptureSignature",
        "GnCaptureSignatureEmbedded", "GnMediaAction", "GnPhoneNumber", "GnEmail", "GnDateTimePicker" }));
  }

  private ColumnFactory() {
  }

  public static Column createColumn(final Widget widget) {
    String columnName = getColumnName(widget);
    String dataTypeDefinitionId = getDataTypeDefinitionId(widget);
    Map<String, Object> settings = getSettings(widget, dataTypeDefinitionId);
    // The same name is passed as both of the first two arguments.
    return new Column(columnName, columnName, dataTypeDefinitionId, settings);
  }

  private static String getColumnName(final Widget widget) {
    // If both attributes are missing this returns null; a "gn:" value of "" with no "ek:" value
    // also gives null.
    return StringUtils.defaultIfEmpty(widget.getAttributes().get("gn:data_field"), widget
        .getAttributes().get("ek:data_field"));
  }

  private static String getDataTypeDefinitionId(final Widget widget) {
    String className = widget.getClassName();
    if ("DatePicker".equals(className)) {
      String dataType = StringUtils.defaultIfEmpty(widget.getAttributes().get("gn:dataType"), widget
          .getAttributes().get("ek:data_type"));
      // Only a null result falls back to "dateTime"; any other value, even "", is returned
      // unchanged as the type id.
      if (dataType == null) {
        return "dateTime";
      }
      return dataType;
    } else if ("GnDateTimePicker".equals(className)) {
      return "dateTime";
    } else if ("TimePicker".equals(className)) {
      return "dateTime";
    } else if ("GnEmail".equals(className)) {
      return "email";
    } else if ("GnPhoneNumber".equals(className)) {
      return "phoneNumbers";
    } else if ("GnEditText".equals(className)) {
      String sourceType = StringUtils.defaultIfEmpty(widget.getAttributes().get("gn:s_sourceType"), widget
          .getAttributes().get("ek:s_sourceType"));
      String dataType = StringUtils.defaultIfEmpty(widget.getAttributes().get("gn:dataType"), widget
          .getAttributes().get("ek:data_type"));
      // The source type is checked before the data type, so source "time" gives "dateTime"
      // whatever the data type is. The data-type branches apply only to source "input", so data
      // type "number" with source "gps" gives GPS or text, and with any other source gives "text".
      if ("time".equals(sourceType)) {
        return "dateTime";
      } else if ("gps".equals(sourceType)) {
        // Either prefix set to exactly "true" turns a GPS field into plain text.
        if (!"true".equals(widget.getAttributes().get("gn:showAddress"))
            && !"true".equals(widget.getAttributes().get("ek:showAddress"))) {
          return "GPS";
        }
        return "text";
      } else if ("number".equals(dataType) && "input".equals(sourceType)) {
        return "number";
      } else if (("phoneNumbers".equals(dataType) || "phone".equals(dataType)) && "input".equals(sourceType)) {
        return "phoneNumbers";
      } else if ("email".equals(dataType) && "input".equals(sourceType)) {
        return "email";
      }
      return "text";
    } else if ("EditText".equals(className)) {
      return "text";
    } else if ("LinedEditText".equals(className)) {
      return "text";
    } else if ("GnCheckBox".equals(className)) {
      return "status";
    } else if ("GnDropDownSelection".equals(className)) {
      // Only the "gn:" attribute is checked here; an "ek:data_type" of "assignment" does not give
      // this type.
      if ("assignment".equals(widget.getAttributes().get("gn:dataType"))) {
        return "assignment";
      }

      // String type
      if ("local".equals(widget.getAttributes().get("gn:s_sourceType"))
          || "local".equals(widget.getAttributes().get("ek:s_sourceType"))) {
        return "text";
      } else {
        return "pointer";
      }
    } else if ("GnDropDown".equals(className)) {
      if ("local".equals(widget.getAttributes().get("gn:s_sourceType"))
          || "local".equals(widget.getAttributes().get("ek:s_sourceType"))) {
        return "text";
      } else {
        return "pointer";
      }
    } else if ("GnCaptureSignature".equals(className)) {
      return "signature";
    } else if ("GnCaptureSignatureEmbedded".equals(className)) {
      return "signature";
    } else if ("GnMediaAction".equals(className)) {
      String actionType = StringUtils.defaultIfEmpty(widget.getAttributes().get("gn:s_actionType"), widget
          .getAttributes().get("ek:s_actionType"));
      // An action type matching none of these branches falls through to the throw below.
      if ("audio".equals(actionType)) {
        return "audio";
      } else if ("video".equals(actionType)) {
        return "video";
      } else if ("photogallery".equals(actionType) || "gallery".equals(actionType) || "photo".equals(actionType)) {
        return "pictures";
      } else if ("document".equals(actionType)) {
        return "documents";
      }
    }
    throw new IllegalStateException("dataTypeDefinitionId cannot be recognized for widget: " + widget);
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> getSettings(final Widget widget, final String dataTypeId) {
    // Types without a branch here, such as dateTime, email, number, GPS, status and phoneNumbers,
    // get an empty map.
    Map<String, Object> settings = new HashMap();
    if (dataTypeId.equals("pictures")) {
      settings.put("formats", DataTypeRegistry.getImageMimeTypes());
      // Set to true when either prefix equals "true" ignoring case, so "TRUE" gives true and "yes"
      // or a missing attribute gives false.
      settings.put("replicate",
          "true".equalsIgnoreCase(widget.getAttributes().get("gn:rep_attachment"))
              || "true".equalsIgnoreCase(widget.getAttributes().get("ek:rep_attachment")) ? true : false);
    } else if (dataTypeId.equals("signature")) {
      settings.put("replicate",
          "true".equalsIgnoreCase(widget.getAttributes().get("gn:rep_attachment"))
              || "true".equalsIgnoreCase(widget.getAttributes().get("ek:rep_attachment")) ? true : false);
    } else if (dataTypeId.equals("video")) {
      settings.put("formats", DataTypeRegistry.getVideoMimeTypes());
      settings.put("replicate",
          "true".equalsIgnoreCase(widget.getAttributes().get("gn:rep_attachment"))
              || "true".equalsIgnoreCase(widget.getAttributes().get("ek:rep_attachment")) ? true : false);
    } else if (dataTypeId.equals("audio")) {
      // Audio takes its formats from getAudioVideoMimeTypes rather than from a list of its own.
      settings.put("formats", DataTypeRegistry.getAudioVideoMimeTypes());
      settings.put("replicate",
          "true".equalsIgnoreCase(widget.getAttributes().get("gn:rep_attachment"))
              || "true".equalsIgnoreCase(widget.getAttributes().get("ek:rep_attachment")) ? true : false);
    } else if (dataTypeId.equals("documents")) {
      settings.put("replicate",
          "true".equalsIgnoreCase(widget.getAttributes().get("gn:rep_attachment"))
              || "true".equalsIgnoreCase(widget.getAttributes().get("ek:rep_attachment")) ? true : false);
    } else if (dataTypeId.equals("pointer")) {
      // The category is the data_source_request value passed through
      // RefTableType.APPLICATION.formatTableToReference, and the item is data_source_field. Both
      // use the same "gn:"-then-"ek:" fallback as elsewhere.
      Map<String, String> reference = new HashMap<String, String>();
      reference.put("category", RefTableType.APPLICATION.formatTableToReference(StringUtils.defaultIfEmpty(
          widget.getAttributes().get("gn:data_source_request"), widget.getAttributes().get(
              "ek:data_source_request"))));
      reference.put(
          "item",
          StringUtils.defaultIfEmpty(widget.getAttributes().get("gn:data_source_field"), widget.getAttributes()
              .get("ek:data_source_field")));
      settings.put("reference", reference);
      settings.put("filterOnParentSelection", Boolean.TRUE);
    } else if (dataTypeId.equals("assignment")) {
      // These are the same two sources as for pointer, stored as flat keys instead of a nested
      // reference map.
      settings.put("type", "other");
      settings.put("tableId", RefTableType.APPLICATION.formatTableToReference(StringUtils.defaultIfEmpty(
          widget.getAttributes().get("gn:data_source_request"), widget.getAttributes().get(
              "ek:data_source_request"))));
      settings.put("nameColumnField",
          StringUtils.defaultIfEmpty(widget.getAttributes().get("gn:data_source_field"), widget.getAttributes()
              .get("ek:data_source_field")));
      settings.put("filterOnParentSelection", Boolean.TRUE);
    } else if (dataTypeId.equals("text")) {
      // Among text widgets only LinedEditText gets a setting; EditText, GnEditText and local
      // dropdowns return an empty map.
      if ("LinedEditText".equals(widget.getClassName())) {
        settings.put("multiline", Boolean.TRUE);
      }
    }
    return settings;
  }

  public static Set<String> getPossibleClassNames() {
    // Every call returns the same set instance.
    return supportedClassNames;
  }

}

package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import app.actions.ActionRunner;
import app.log.AppLogger;
import app.resources.cache.ResourceManager;
import app.util2.StringHelper;
import app.util2.ViewUtils2;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A questionnaire: a scrolling container that loads the layout named by its configuration set name
 * (gn:act_loadQuestionnaire) and collects the answers of the data widgets in it. saveQuestionnaire
 * (WidgetActions) then writes one row per answer into resultsTableName: the questionnaire name
 * pointer, the question's label pointer and the value.
 * Attributes: gn:resultsTable (table of the answers), gn:externalData "column:widgetId,..." (values
 * of widgets outside the questionnaire copied into every answer row).
 */
public class GnQuestionnaire extends ScrollView implements GnWidgetLifeCycle, GnWidgetDataChanges {

    public static final String ATTRIB_RESULTS_TABLE = "gn:resultsTable";
    public static final String ATTRIB_EXTERNAL_DATA = "gn:externalData";
    private static final String TAG = GnQuestionnaire.class.getName();

    /** Table the answers are written to. */
    public String resultsTableName;
    /** The questionnaire's name, written with every answer. */
    public DtPointer configurationSetNamePointer;
    /** Per answer key: the label (question) the answer belongs to. */
    public HashMap<String, GnValue> alPointers = new HashMap<>();
    /** Column id to id of a widget outside the questionnaire. */
    public HashMap<String, String> externalData;

    private final Context context;
    private String configurationSetName;
    private final Map<String, GnValue> results = new LinkedHashMap<>();
    private boolean widgetLoaded = false;
    private ActionRunner actionRunner;
    private View content;
    private Hashtable<String, Integer> localIds;

    public GnQuestionnaire(Context context) {
        super(context);
        this.context = context;
    }

    public GnQuestionnaire(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public GnQuestionnaire(Context context, int orientation) {
        this(context);
    }

    public void setConfigurationSetName(String name) {
        this.configurationSetName = name == null ? null : name.trim();
        DtPointer pointer = new DtPointer();
        pointer.setId(new DtText(configurationSetName));
        pointer.setValue(new DtText(configurationSetName));
        this.configurationSetNamePointer = pointer;
    }

    public String getConfigurationSetName() {
        return configurationSetName;
    }

    public boolean isWidgetLoaded() {
        return widgetLoaded;
    }

    /**
     * Builds the questionnaire from the layout "<configuration set name>.xml" of the app.
     *
     * @param withPrompt  true when started by gn:act_loadQuestionnaire2 (prompt, ncantCancel apply)
     * @param caller      the view the action came from
     * @param runner      the action runner for the widgets of the questionnaire (null: keep the own)
     * @param prompt      text shown above the questions, or null
     * @param ncantCancel "true" when the questionnaire must be answered (not used for loading)
     */
    public void loadQuestionnaire(boolean withPrompt, View caller, ActionRunner runner, String prompt, String ncantCancel) {
        if (runner != null)
            this.actionRunner = runner;
        results.clear();
        alPointers.clear();
        widgetLoaded = false;
        if (configurationSetName == null || configurationSetName.isEmpty()) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "loadQuestionnaire(): no questionnaire name");
            return;
        }
        String layoutName = configurationSetName.endsWith(".xml") ? configurationSetName : configurationSetName + ".xml";
        String xml = ResourceManager.getInstance().loadLayout(layoutName);
        if (xml == null || !(context instanceof LayoutActivity)) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "loadQuestionnaire(): layout " + layoutName + " not found");
            return;
        }
        XmlLayoutInflater inflater = new XmlLayoutInflater((LayoutActivity) context);
        content = inflater.inflateFromString(layoutName, xml);
        localIds = inflater.getLocalIdTable();
        if (content == null)
            return;
        removeAllViews();
        if (withPrompt && prompt != null && content instanceof ViewGroup) {
            android.widget.TextView promptView = new android.widget.TextView(context);
            promptView.setText(ResourceManager.getInstance().getStringForApp(prompt));
            ((ViewGroup) content).addView(promptView, 0);
        }
        addView(content);
        for (View v : answerWidgets()) {
            if (actionRunner != null && v instanceof GnWidgetLifeCycle)
                ((GnWidgetLifeCycle) v).setGlobalEventHandlerReference(actionRunner);
            if (v instanceof GnWidgetLifeCycle)
                ((GnWidgetLifeCycle) v).setupWidget();
        }
        widgetLoaded = true;
    }

    /** The answers: key is the id of the answering widget. */
    public Map<String, GnValue> getResults() {
        return results;
    }

    /**
     * Takes the current value of every data widget of the questionnaire into the results, with the
     * widget's label (gn:label, else its id) as label pointer.
     */
    public void storeCurrentPageResults() {
        for (View v : answerWidgets()) {
            String id = StringHelper.getMapValueTrimmed("android:id", v.getTag());
            if (id == null)
                continue;
            id = id.replace("@+id/", "");
            results.put(id, ((GnWidgetDataChanges) v).getData());
            String label = StringHelper.getMapValueTrimmed("gn:label", v.getTag());
            alPointers.put(id, new DtText(label != null ? ResourceManager.getInstance().getStringForApp(label) : id));
        }
    }

    private List<View> answerWidgets() {
        List<View> widgets = new ArrayList<>();
        if (content instanceof ViewGroup) {
            for (Object o : ViewUtils2.collectSelfAndChildren((ViewGroup) content, new ArrayList())) {
                if (o instanceof GnWidgetDataChanges && o != this && ((View) o).getTag() != null)
                    widgets.add((View) o);
            }
        }
        return widgets;
    }

    @Override
    public GnValue getData() {
        return configurationSetNamePointer;
    }

    @Override
    public boolean setData(GnValue value) {
        if (value == null)
            return false;
        setConfigurationSetName(value.toString());
        return true;
    }

    @Override
    public boolean addData(GnValue value) {
        return false;
    }

    @Override
    public DataType getDataType() {
        return DataType.POINTER;
    }

    @Override
    public void setupWidget() {
        resultsTableName = StringHelper.getMapValueTrimmed(ATTRIB_RESULTS_TABLE, getTag());
        String ext = StringHelper.getMapValueTrimmed(ATTRIB_EXTERNAL_DATA, getTag());
        if (ext != null) {
            externalData = new HashMap<>();
            for (String pair : ext.split(",")) {
                String[] kv = pair.split(":");
                if (kv.length == 2)
                    externalData.put(kv[0].trim(), kv[1].trim());
            }
        }
        widgetLoaded = false;
    }

    @Override
    public void removeWidget() {
    }

    @Override
    public void backLoad() {
    }

    @Override
    public void setGlobalEventHandlerReference(ActionRunner actionRunner) {
        this.actionRunner = actionRunner;
    }

    @Override
    public void onSetTagComplete(Object tag) {
    }

    @Override
    public void onAllMethodsInvoked(View view) {
    }

    @Override
    public boolean invokeObrolioMethod(String namespace, View view, String name, String value, XmlLayoutInflater inflater) {
        // Both attributes are read from the tag in setupWidget.
        return ATTRIB_RESULTS_TABLE.equals(name) || ATTRIB_EXTERNAL_DATA.equals(name);
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }
}

/*
 * Button that switches between two backgrounds according to a boolean state and keeps its
 * StateListDrawable selection across disable and enable. The attributes gn:backgroundChecked and
 * gn:backgroundUnchecked arrive through invokeObrolioMethod and are stored as drawables, and
 * setState or setButtonState shows the matching one. Paddings captured at construction are
 * restored in onSetTagComplete, while disableWidget remembers the background state list and the
 * enabled-state index that enableWidget reapplies. It carries no data: every data method returns
 * false or null.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import app.actions.ActionRunner;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;

import app.resources.cache.ResourceManager;

import java.util.HashMap;
import java.util.Map;

public class GnButton extends Button implements  GnWidgetLifeCycle, GnWidgetUIChanges, GnWidgetDataChanges {


    public static String ATTRIB_STATE = "gn:buttonState";
    boolean state;
    //contains references to the background raw data for each button state
    private Drawable backgroundChecked;
    private Drawable backgroundUnchecked;
    private ResourceManager resHandler;
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;
    private int orientation;

    /**
     * Stores the index of StateListDrawable Element which has show = true.
     * Needed to get correct creation of draw commands while getting widget back to enable state.
     */
    int selectedDrawableStateIndex = -1;
    private StateListDrawable stateListDrawable;

    public GnButton(Context c, int orientation) {
        super(c);
        this.orientation = orientation;
        // Paddings are captured right after construction, before layout attributes apply, so
        // onSetTagComplete can restore them after a background (a nine-patch can carry its own
        // padding) has changed them.
        savePaddings();
        this.setGravity(Gravity.CENTER);
    }

    private void restorePaddings() {
        this.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    private void savePaddings() {
        paddingLeft = this.getPaddingLeft();
        paddingTop = this.getPaddingTop();
        paddingRight = this.getPaddingRight();
        paddingBottom = this.getPaddingBottom();
    }

    public GnButton(Context c, AttributeSet a){
        super(c,a);
        // This constructor does not save paddings, so the stored values stay 0 and
        // onSetTagComplete sets every padding to 0.
        this.setGravity(Gravity.CENTER);
    }

    public void setState(boolean state){
        this.state = state;
        applyStateBackground();
    }

    private void applyStateBackground() {
        // True shows backgroundChecked and false backgroundUnchecked; a state whose drawable was
        // never set keeps the background already on the view.
        Drawable background = state ? backgroundChecked : backgroundUnchecked;
        if (background != null) {
            this.setBackground(background);
        }
    }

    public void setButtonState(boolean state){
        this.state = state;
        applyStateBackground();
    }

    public boolean getState(){
        return state;
    }

    public void setbackgroundChecked(Drawable background){
        // Null is ignored, so a stored drawable can be replaced but not cleared; the current state
        // is reapplied at once, so setting the checked drawable while the state is true shows it
        // immediately.
        if(background != null) {
            this.backgroundChecked = background;
            applyStateBackground();
        }
    }

    public void setbackgroundUnchecked(Drawable background){
        if(background != null) {
            this.backgroundUnchecked = background;
            applyStateBackground();
        }
    }

    @Override
    public boolean addData(GnValue value) { return false; }

    @Override
    public GnValue getData() { return null; }

    @Override
    public DataType getDataType() { return null; }

    @Override
    public boolean setData(GnValue v){
        return false;
    }

    @Override
    public boolean invokeObrolioMethod(String namespace, View view, String name, String value, XmlLayoutInflater fLayoutRepresentation) {

        switch(name){
            case "gn:backgroundChecked": { //set background for checked state
                GnDrawable gnChecked = ResourceManager.getInstance().loadDrawable(new ObrolioApp(namespace), value);

                // The nine-patch version wins when the loaded resource has one; newDrawable from
                // the constant state gives this button its own drawable instance.
                this.setbackgroundChecked(gnChecked.getNinePatchDrawable() == null ? gnChecked.getDrawable().getConstantState().newDrawable() : gnChecked.getNinePatchDrawable().getConstantState().newDrawable());
                return true;
            }
            case "gn:backgroundUnchecked": {  //set background for unchecked state
                GnDrawable gnUnchecked = ResourceManager.getInstance().loadDrawable(new ObrolioApp(namespace), value);

                this.setbackgroundUnchecked(gnUnchecked.getNinePatchDrawable() == null ? gnUnchecked.getDrawable().getConstantState().newDrawable() : gnUnchecked.getNinePatchDrawable().getConstantState().newDrawable());

                return true;
            }

            default: {
                return false;
            }
        }
    }

    public void onLanguageChange() {
        // The tag is a map whose android:text entry is a string key; it is resolved for the
        // current language and rendered as HTML, and without that entry the text is left
        // unchanged.
        String labelUuid = ((HashMap<String, String>) this.getTag()).get("android:text");
        if(labelUuid != null) {
            this.setText(Html.fromHtml(ResourceManager.getInstance().getStringForApp(labelUuid)));
        }
    }

    @Override
    public void onAllMethodsInvoked(View view) {
    }

    @Override
    public void setupWidget() {
        // Clearing the transformation method shows the label exactly as set, without any all-caps
        // transformation the theme may apply.
        setTransformationMethod(null);
    }

    @Override
    public void onSetTagComplete(Object foundLayoutConfiguration) {
        restorePaddings();
    }

    @Override
    public Map<String, String> layoutConfiguration() {
        return null;
    }

    @Override
    public Map<String, String> storageConfiguration() {
        return null;
    }

    @Override
    public void setGlobalEventHandlerReference(ActionRunner instance) {

    }

    @Override
    public void backLoad() {
        // Re-apply the disabled state
        if (ViewUtils.Companion.isWidgetDisabled(this)) {
            this.enableWidget();
            this.disableWidget();
        }
    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(this);
        // Acts only when disableWidget recorded an index; if the background has since been
        // removed, the remembered state list is set again before the index is selected.
        if (selectedDrawableStateIndex != -1){
            if(this.getBackground() != null) { //has background being set
                ((StateListDrawable) this.getBackground()).selectDrawable(selectedDrawableStateIndex);
            } else { //no background set
                this.setBackground(stateListDrawable);
                ((StateListDrawable) this.getBackground()).selectDrawable(selectedDrawableStateIndex);
            }
        }
    }

    @Override
    public void disableWidget() {
        // Remember the background state list and show its first drawable
        if(this.getBackground() instanceof StateListDrawable) {
            stateListDrawable = (StateListDrawable) this.getBackground();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // findStateDrawableIndex exists only on API 29 and later; below that the index
                // keeps its previous value, initially -1, and enableWidget then skips reselection.
                selectedDrawableStateIndex = stateListDrawable.findStateDrawableIndex(new int[]{android.R.attr.state_enabled}); // receive the index of selected background
            }
            // If the background is not a StateListDrawable, only the generic disable runs.
            ViewUtils.Companion.disableWidget(this);
            // After the generic disable, the list's first drawable is shown as the disabled look.
            stateListDrawable.selectDrawable(0);
        } else {
            ViewUtils.Companion.disableWidget(this);
        }
    }
}

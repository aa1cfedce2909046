/*
 * A button that opens the app's preferences screen, showing PreferencesFragment without headers,
 * in PreferencesActivity for a result. Both constructors centre the text and call setupWidget.
 * That method clears the text transformation, adds a 15 dp top margin in kiosk mode when input
 * automation is on, and installs the click listener. The other lifecycle methods do nothing and no
 * attributes are handled.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.actions.ActionRunner;
import com.obrolio.activities.PreferencesActivity;
import com.obrolio.activities.PreferencesFragment;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.services.KioskService;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.Map;

import app.util2.PreferenceUtils;

public class GnPreferencesButton extends CompoundButton implements GnWidgetLifeCycle {


    /**
     * The click handler casts this to Activity, so the button only works when created with an
     * Activity context.
     */
    Context context;


    public GnPreferencesButton(Context context, AttributeSet a) {
        super(context, a);
        this.context = context;

        this.setGravity(Gravity.CENTER);
        // Because setupWidget runs inside the constructor, layout params may still be null then;
        // both instanceof checks are false for null, and no margin is applied.
        setupWidget();

    }

    public GnPreferencesButton(Context context) {
        super(context);
        this.context = context;

        this.setGravity(Gravity.CENTER);
        setupWidget();

    }

    @Override
    public void backLoad() {
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }


    @Override
    public void onSetTagComplete(Object value) {
    }


    @Override
    public void setupWidget() {

        // Clearing the transformation method drops any text transformation such as all-caps, so
        // the label shows as written.
        this.setTransformationMethod(null);
        // The margin applies only when kiosk mode is on and PREF_KEY_INPUTS_AUTOMATION is true,
        // and only for LinearLayout or RelativeLayout params.
        if (KioskService.isKioskModeEnabled(context) && PreferenceUtils.getBoolean("PREF_KEY_INPUTS_AUTOMATION", false)) {

            ViewGroup.LayoutParams params = this.getLayoutParams();
            if (params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams updateMargins = (LinearLayout.LayoutParams) this.getLayoutParams();
                // 15 dp becomes pixels through the display density and the cast truncates, so
                // density 2.0 gives 30 px and 1.5 gives 22 px.
                updateMargins.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()), 0, 0);
                this.setLayoutParams(updateMargins);
            } else if (params instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams updateMargins = (RelativeLayout.LayoutParams) this.getLayoutParams();
                updateMargins.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()), 0, 0);
                this.setLayoutParams(updateMargins);
            }
        }
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                try {

                    // FLAG_ACTIVITY_SINGLE_TOP reuses PreferencesActivity if it is already on top
                    // instead of stacking another copy.
                    Intent intent = new Intent((Activity) context, PreferencesActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferencesFragment.class.getName());
                    intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);

                    ((Activity) context).startActivityForResult(intent, 4);
                } catch (NoClassDefFoundError e) {
                    // If the activity classes cannot be loaded, the error is only printed and the
                    // click has no other effect.
                    e.printStackTrace();
                }

            }
        });

    }


    @Override
    public void setGlobalEventHandlerReference(ActionRunner globEvHandler) {
    }

    @Override
    public boolean invokeObrolioMethod(String actionName, View view, String value, String mappedValue, XmlLayoutInflater hpEvHandler) {
        return false;
    }


    @Override
    public void removeWidget() {

    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }


}

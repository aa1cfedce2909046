package com.obrolio.widgets.internal;

import android.view.View;

import com.obrolio.entities.datatypes.DtText;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import app.actionmodel.Action2;
import app.actions.ActionRunner;
import app.actions.WidgetActions;
import app.resources.cache.ResourcePaths;
import app.util2.DialogManager;
import app.util2.StringHelper;

/**
 * The question dialog of gn:act_showYesNoDialog. Its two buttons are labelled with the yes and the
 * no value; the chosen value is written to the target widget (when one is named, by its id with or
 * without "@+id/"), then the
 * caller's gn:event_afterYesNoDialogYes or gn:event_afterYesNoDialogNo actions run.
 */
public class YesNoDialog {

    public YesNoDialog(int dialogId, final View caller, final ActionRunner runner, String question,
                       final String yesValue, final String noValue, final String target) {
        DialogManager.INSTANCE.showDialogWithTwoButtons(DialogManager.DialogType.QUESTION, null, question,
                yesValue, (dialog, which) -> answer(caller, runner, target, yesValue, "gn:event_afterYesNoDialogYes"),
                noValue, (dialog, which) -> answer(caller, runner, target, noValue, "gn:event_afterYesNoDialogNo"),
                null);
    }

    private void answer(View caller, ActionRunner runner, String target, String value, String event) {
        if (target != null && !target.isEmpty()) {
            String id = target.startsWith("@") ? target : ResourcePaths.ID_PREFIX + target;
            GnWidgetDataChanges widget = WidgetActions.findWidget(null, caller, id);
            if (widget != null) {
                widget.setData(new DtText(value));
            }
        }
        String actions = StringHelper.getMapValueTrimmed(event, caller.getTag());
        if (actions != null) {
            runner.resolveAction(new Action2(event, actions), caller);
        }
    }
}

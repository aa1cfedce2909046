package com.obrolio.widgets;

import android.view.View;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.layout.TestAppSupport;
import com.obrolio.layout.XmlLayoutInflater;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugTmp2Test {
    @Test
    public void debug() throws Exception {
        LayoutTestSupport.startProgram();
        TestAppSupport.deploy("tasks");
        LayoutActivity activity = TestAppSupport.open("tasks");
        View root = new XmlLayoutInflater(activity).inflateFromString("t.xml",
            "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\" xmlns:gn=\"http://schemas.android.com/apk/res-auto\" android:id=\"@+id/tscreen\" android:layout_width=\"match_parent\" android:layout_height=\"match_parent\">"
            + "<com.obrolio.widgets.GnTableView android:id=\"@+id/tt\" android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\" gn:rowXmlDefinition=\"row_task.xml\" gn:data_filters=\"[Berlin]|[=]|[city]\"/></LinearLayout>");
        GnTableView t = LayoutTestSupport.find(root, GnTableView.class);
        t.setGlobalEventHandlerReference(app.actions.ActionRunner.getInstance());
        t.setupWidget();
        DtRows rows = new DtRows();
        String[][] d = {{"Paint fence","Berlin"},{"Call Bob","Hamburg"},{"Buy milk","Berlin"}};
        for (String[] x : d) { DtRow r = new DtRow(); r.put("title", new DtText(x[0])); r.put("city", new DtText(x[1])); rows.getRows().add(r); }
        t.setData(rows);
        for (int i = 0; i < 10; i++) { LayoutTestSupport.idle(300); Thread.sleep(200); System.out.println("DBG children=" + t.getChildCount()); }
    }
}

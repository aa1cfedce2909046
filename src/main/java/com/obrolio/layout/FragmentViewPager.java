/*
 * Shows one cached screen view at a time. setCurrentItem takes the index given, looks up its root
 * id in rootIds, fetches that view from ViewCache and makes it the only child. On a forward switch
 * it pushes the index being left onto LayoutActivity.currentInstance.screenStack. It also records
 * the current and previous screens as DtText values with the resource id prefix removed, which
 * callers read through the getters. setRootIds has to supply the list before the first switch,
 * otherwise the lookup fails and the exception is swallowed.
 */
package com.obrolio.layout;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.log.AppLogger;
import app.resources.cache.ResourcePaths;
import app.util2.StringHelper;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;

import java.util.ArrayList;

// Shows one cached root view at a time, selected by its item index in rootIds
public class FragmentViewPager extends FrameLayout
{
    private static String TAG = FragmentViewPager.class.getName();

    Context context;

    //---------------------------------------------------------------------

    String currentScreenVariableId = null;
    String lastScreenVariableId = null;
    /**
     * Item numbers are positions in this list. setRootIds replaces the reference rather than
     * copying the list.
     */
    ArrayList<Integer> rootIds = new ArrayList<Integer>();

    //-------------------------------------------------------------------------

    int currentItem = 0;

    /**
     * Taken from the android:id entry in the shown view's tag.
     */
    String currentScreenId = null;

    String previousScreenId = null;

    DtText currentScreenValue = new DtText();

    DtText previousScreenValue = new DtText();

    public FragmentViewPager(Context context)
    {
        super(context);

        this.context = context;
    }

    //-----------------------------------------------------------------------------------------------

    public View getCurrentView()
    {
        // After a successful switch this is the only child. It is null before the first switch or
        // after a failed one.
        return this.getChildAt(0);
    }

    //-----------------------------------------------------------------------------------------------

    public void setCurrentItem(int newItem)
    {
        // Counts as forward navigation, so the old index may be pushed onto the screen stack.
        setCurrentItem(newItem, false);
    }

    //-----------------------------------------------------------------------------------------------

    public void setCurrentItem(int newItem, boolean isBackFragment)
    {
        try
        {
            AppLogger.log(AppLogger.LogGroup.INFO, TAG, "Switching to view: setCurrentItem(): newItem=" + newItem + ", currentItem=" + getCurrentItem());

            if(previousScreenId != null)
            {
                // Recomputed on every call from whatever setPreviousScreenId stored last, even
                // when the item does not change.
                previousScreenValue = new DtText(previousScreenId.replace(ResourcePaths.ID_PREFIX, ""));
            }

            if(newItem != getCurrentItem())
            {
                // Remember the screen being left, unless navigating back or it is already on top of the stack
                if((LayoutActivity.currentInstance != null) && isBackFragment == false)
                {
                    if(LayoutActivity.currentInstance.backPressedFlag == false)
                    {
                        // The push happens only when the stack is empty or its top differs from
                        // the index being left, so the same index is never pushed twice in a row.
                        // For example, with stack [2], leaving item 2 pushes nothing, while
                        // leaving item 3 pushes 3.
                        if((LayoutActivity.currentInstance.screenStack != null) && ((LayoutActivity.currentInstance.screenStack.size() == 0) || ((LayoutActivity.currentInstance.screenStack.size() > 0) && (((Integer) LayoutActivity.currentInstance.screenStack.peek()).intValue() != getCurrentItem()))))
                        {
                            LayoutActivity.currentInstance.screenStack.push(getCurrentItem());

                            AppLogger.log(AppLogger.LogGroup.INFO, TAG, "Switching to view: pagerStack after ADD: " + LayoutActivity.currentInstance.screenStack);
                        }
                    }
                }

                //-------------------------------------------------------------------------

                currentItem = newItem;
            }

            // The view is detached and re-added even when the item is unchanged.
            this.removeAllViews();

            // If the index is out of range or the view is not cached, a later line throws. The
            // catch below then leaves the pager with no child, because the views were already
            // removed.
            View currentView = ViewCache.getView(rootIds.get(getCurrentItem()));

            // Needs LayoutActivity.currentInstance and a previousScreens entry for this root id.
            // Otherwise the exception goes to the catch below.
            currentScreenValue = new DtText(LayoutActivity.currentInstance.previousScreens.get(rootIds.get(getCurrentItem())).toString().replace(ResourcePaths.ID_PREFIX, ""));

            AppLogger.log(AppLogger.LogGroup.INFO, TAG, "Switching to view: " + getCurrentItem() + " - " + (StringHelper.getMapValueTrimmed("android:id", (currentView.getTag()))));

            currentScreenId = StringHelper.getMapValueTrimmed("android:id", currentView.getTag());
            AppLogger.log(AppLogger.LogGroup.INFO, TAG, "Switching to view: " + getCurrentItem() + " - " + currentScreenId);

            this.addView(currentView);
        }
        catch (Exception e)
        {
            // Failures are only printed, and currentItem may already point at the new index.
            e.printStackTrace();
        }
    }

    //-----------------------------------------------------------------------------------------------

    public int getCurrentItem()
    {
        return currentItem;
    }

    //---------------------------------------------------------------------------------------------

    public String getCurrentScreenId()
    {
        return currentScreenId;
    }

    public GnValue getCurrentScreenValue()
    {
        return currentScreenValue;
    }

    public String getPreviousScreenId()
    {
        return previousScreenId;
    }

    public GnValue getPreviousScreenValue()
    {
        return previousScreenValue;
    }

    public void setPreviousScreenId(String previousScreenId)
    {
        this.previousScreenId = previousScreenId;
    }

    public void setRootIds(ArrayList<Integer> rootIds)
    {
        this.rootIds = rootIds;
    }
}

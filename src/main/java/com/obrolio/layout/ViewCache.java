/*
 * A static cache of screen views keyed by integer id, plus a list of registered root ids. putViews
 * adds views in bulk and getView reads them one at a time. removeView and clearAll strip
 * backgrounds and children before dropping entries. removeView also clears the screen's widgets in
 * ViewIdRegistry and removes the id from the activity's touchable views.
 */
package com.obrolio.layout;

import android.view.View;
import android.view.ViewGroup;

import app.util2.BitmapUtils;
import app.util2.StringHelper;

import com.obrolio.activities.LayoutActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public abstract class ViewCache
{
    /**
     * A raw map whose keys are boxed int ids. clearAll and removeView cast its values to
     * ViewGroup, so every stored value must be one.
     */
    private static HashMap views = new HashMap<>();

    private static List rootIds = new ArrayList();

    public static void addRootId(int id)
    {
        // Keeps the list free of duplicate ids.
        if(rootIds.contains(id) == false)
        {
            rootIds.add(id);
        }
    }

    public static void putViews(HashMap viewsMap)
    {
        // Entries with an existing id overwrite the cached view.
        views.putAll(viewsMap);
    }

    public static void clearAll()
    {
        for(Object viewId : views.keySet())
        {
            ViewGroup viewGroup = ((ViewGroup) (views.get(viewId)));
            BitmapUtils.clearBackgrounds(viewGroup);
            viewGroup.removeAllViews();
        }

        rootIds.clear();
        views.clear();
    }

    public static View getView(int id)
    {
        // Returns null when the id is not cached.
        return views == null ? null : ((View) views.get(id));
    }

    //-------------------------------------------------------------------------

    public static Collection getAllViews()
    {
        // A live view of the map's values, so later puts and removals show through it.
        return views.values();
    }

    //-------------------------------------------------------------------------

    public static boolean containsView(int id)
    {
        return views.containsKey(id);
    }

    //-------------------------------------------------------------------------

    public static boolean containsRootId(int id)
    {
        return rootIds.contains(id);
    }

    //-------------------------------------------------------------------------

    public static void removeView(int id)
    {
        if(views.containsKey(id))
        {
            //-----------------------------------------------------------------
            // Delete all view's registered id's

            ViewGroup view = (ViewGroup) views.get(id);
            // The screen key is the android:id taken from the view's tag, the same way
            // FragmentViewPager derives its screen id.
            ViewIdRegistry.clearScreen(StringHelper.getMapValueTrimmed("android:id", view.getTag()));

            //-----------------------------------------------------------------
            // Clear the view's backgrounds and remove its children

            BitmapUtils.clearBackgrounds(view);
            view.removeAllViews();
            views.remove(id);

            // Remove also from activity touchable views
            LayoutActivity.currentInstance.getTouchableViews().remove(Integer.valueOf(id));
        }
    }
}

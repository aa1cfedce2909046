/*
 * A static two-level map from screen id to widget id to View. putView creates a screen's inner map
 * when it is first needed. Lookups for a missing screen or widget return null, and errors are
 * printed instead of thrown. currentScreen is a public static field that this class never reads.
 */
package com.obrolio.layout;

import android.view.View;

import java.util.HashMap;

public abstract class ViewIdRegistry
{
    private static HashMap<String, HashMap<String, View>> screenViews = new HashMap<String, HashMap<String, View>>();
    public static String currentScreen;

    public static void clearAll()
    {
        try
        {
            screenViews.clear();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void clearScreen(String screen)
    {
        try
        {
            // Empties the screen's map but keeps its key. For an unknown screen, the
            // NullPointerException is caught and printed.
            screenViews.get(screen).clear();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static HashMap<String, View> getScreenViews(String screenId)
    {
        try
        {
            return screenViews.get(screenId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

   public static View getView(String screenId, String id){
        try
        {
            // Bare names get the "@+id/" prefix, so "title" becomes "@+id/title". Ids stored
            // through putView must use that full form to be found.
            if(!id.startsWith("@+id/"))
            {
                id = "@+id/" + id;
            }

            return screenViews.get(screenId).get(id);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static void ensureScreen(String screen)
    {
        try
        {
            if (!screenViews.containsKey(screen))
                screenViews.put(screen, new HashMap<String, View>());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void putView(String screen, String id, View view)
    {
        try
        {
            // Running ensureScreen first means the get below never returns null.
            ensureScreen(screen);
            HashMap<String, View> map = screenViews.get(screen);
            map.put(id, view);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}

/*
 * A fragment that returns a prebuilt rootView from onCreateView instead of inflating one. When its
 * view is destroyed, it empties the parent holding that view so the view can be attached somewhere
 * else. A static map can be emptied through clearCache.
 */
package com.obrolio.layout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

public class LayoutFragment extends Fragment
{
    //---------------------------------------------------------------------------------------------

    private static HashMap cache = new HashMap();

    public static void clearCache()
    {
        cache.clear();
    }

    //---------------------------------------------------------------------------------------------

    View rootView;
    int position = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // If rootView was never set, this returns null and the fragment has no view.
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if(rootView != null)
        {
            ViewGroup parent = (ViewGroup) (rootView.getParent());

            if(parent != null)
            {
                // Removes every child of the parent, not just rootView.
                parent.removeAllViews();
            }
        }
    }
}

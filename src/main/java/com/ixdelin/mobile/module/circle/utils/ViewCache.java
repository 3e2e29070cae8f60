package com.ixdelin.mobile.module.circle.utils;

import android.util.SparseArray;
import android.view.View;

public class ViewCache {
    /**
     * Looks up a child view by id and remembers it in a SparseArray stored in the parent's tag.
     * The parent's tag must not be used for anything else, or the cast fails.
     */
    public static <T extends View> T findCachedView(View view, int id){
        //Get the view cache stored in the parent's tag.
        SparseArray<View> viewCache = (SparseArray<View>)view.getTag();
        //If there's none, create a new cache.
        if(viewCache==null){
            viewCache = new SparseArray<View>();
            view.setTag(viewCache);
        }
        View child = viewCache.get(id);
        if (child==null){
            child = view.findViewById(id);
            // A null result from findViewById is stored too, but a null entry is looked up again
            // on every call.
            viewCache.put(id, child);
        }
        return (T)child;
    }
}

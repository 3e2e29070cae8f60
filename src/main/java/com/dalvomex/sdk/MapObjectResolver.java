/*
 * Resolves objects from a supplied map keyed by id alone, ignoring class name, and falls back to
 * ObjectLookup when the map is null or lacks the id.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLObject;

import java.util.Map;

public class MapObjectResolver extends ObjectLookup {

    private Map<String,MLObject> objectMap;

    public MapObjectResolver(Map<String, MLObject> objectMap) {
        this.objectMap = objectMap;
    }

    @Override
    public MLObject lookupObject(String className, String id) {
        if(objectMap!=null&&objectMap.containsKey(id)){
            return objectMap.get(id);
        }
        return super.lookupObject(className,id);
    }
}

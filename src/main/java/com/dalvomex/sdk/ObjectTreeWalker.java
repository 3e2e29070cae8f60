/*
 * Walks nested JSON objects and arrays, Maps, Lists and, when enabled, the fields of MLObjects
 * depth-first. The subclass's accept() is the only hook: it is called on nodes and decides whether
 * each subtree is entered. An identity-based visited set stops cycles and repeat visits of the
 * same instance. The chained setters configure a walker before walk() is called.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLObject;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ObjectTreeWalker {

    private boolean includeMLObjects;
    private boolean filtered;

    public ObjectTreeWalker setIncludeMLObjects(boolean includeMLObjects) {
        this.includeMLObjects = includeMLObjects;
        return this;
    }

    public ObjectTreeWalker setFiltered(boolean filtered) {
        this.filtered = filtered;
        return this;
    }

    public void walk(Object tree) {
        IdentityHashMap<Object, Object> visited = new IdentityHashMap<Object, Object>();
        // The root is filtered only when filtering is enabled, but every child below is always
        // passed through accept().
        visit(tree, filtered, visited);
    }

    private void visit(Object tree, boolean doFilter,
            IdentityHashMap<Object, Object> visited) {
        if (tree == null) {
            return;
        }
        // Identity, not equals(), so two equal but distinct maps are both walked, while a node
        // that refers back to an ancestor stops here.
        if (visited.containsKey(tree)) {
            return;
        }
        // A rejected node is not marked visited, and its children are never reached through it.
        if (doFilter && !accept(tree)) {
            return;
        }

        // Marked before recursing, so a self-reference found among its own children returns at the
        // visited check.
        visited.put(tree, tree);
        if (tree instanceof JSONObject) {
            JSONObject json = (JSONObject) tree;
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    visit(json.get(key), true, visited);
                } catch (JSONException e) {
                    // A failure on one key is printed and skipped, and the remaining keys are
                    // still walked.
                    e.printStackTrace();
                }
            }
        } else if (tree instanceof JSONArray) {
            JSONArray array = (JSONArray) tree;
            for (int i = 0, l = array.length(); i < l; i++) {
                try {
                    visit(array.get(i), true, visited);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (tree instanceof Map) {
            // Only map values are walked; keys are never passed to accept().
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) tree).entrySet()) {
                visit(entry.getValue(), true, visited);
            }
        } else if (tree instanceof List) {
            for (Object obj : (List<?>) tree) {
                visit(obj, true, visited);
            }
        } else if (tree instanceof MLObject && includeMLObjects) {
            MLObject obj = (MLObject) tree;
            Set<String> keys = obj.keySet();
            for (String key : keys) {
                visit(obj.get(key), true, visited);
            }
        }
    }

    /**
     * Returning false prunes the node's whole subtree; any work done on visited nodes belongs in
     * this method.
     */
    protected abstract boolean accept(Object object);

}

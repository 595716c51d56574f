/*
 * Provides a key-value session store in which instances marked root write to one map shared
 * statically by all instances, while other instances write to their own map. setRoot must be
 * called before setValue because it creates the map in use. sharedSession copies the root map into
 * a non-root instance's local map, and getValue reads only that local map.
 */
package kr.co.solledor.sasapi.common;

import java.util.HashMap;

public class SASSessions
{
    private HashMap localValues = null;
    private boolean root = false;
    private static HashMap rootValues = null;
    
    public SASSessions() {
    }
    
    public void setRoot(final boolean root) {
        this.root = root;
        if (root) {
            // Each setRoot(true) replaces the shared map, which discards values stored through
            // earlier root instances.
            SASSessions.rootValues = new HashMap();
        }
        else {
            this.localValues = new HashMap();
        }
    }
    
    public void setValue(final String key, final String value) {
        if (this.root) {
            SASSessions.rootValues.put(key, value);
        }
        else {
            this.localValues.put(key, value);
        }
    }
    
    public String getValue(final String key) {
        String str = "";
        // Returns "" when the local map is absent or empty, but null for a key missing from a
        // non-empty map.
        if (this.localValues != null && !this.localValues.isEmpty()) {
            str = (String)this.localValues.get(key);
        }
        return str;
    }
    
    public void clear() {
        if (this.localValues != null) {
            this.localValues.clear();
        }
        if (this.root && SASSessions.rootValues != null) {
            SASSessions.rootValues.clear();
        }
    }
    
    public void sharedSession() {
        try {
            // Makes a shallow copy, so later changes to the root map do not appear here; if no
            // root map exists, the exception is printed and the local map stays as it was.
            this.localValues = (HashMap)SASSessions.rootValues.clone();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public boolean isRoot() {
        return this.root;
    }
    
    public void release() {
        if (this.localValues != null && !this.localValues.isEmpty()) {
            this.localValues.clear();
        }
        // Clears the shared root map even when called on a non-root instance, unlike clear.
        if (SASSessions.rootValues != null && !SASSessions.rootValues.isEmpty()) {
            SASSessions.rootValues.clear();
        }
        this.root = false;
    }
}

/*
 * Keeps shared in-memory state for the process as five string-keyed maps on one lazily created
 * instance. The setters merge into the existing maps rather than replacing them, and the getters
 * return those same live maps. The state lives in static and instance fields only, so it is lost
 * when the process ends.
 */
package com.torvovo.applica.utils;

import android.content.Context;

import java.util.HashMap;

/**
 * The instance is created lazily on the first getInstance call, and mContext is overwritten on
 * every call, so it always holds the application context of the context passed most recently.
 */
public class DataManager {

    private static DataManager instance;
    private static Context mContext;

    private HashMap<String, Object> signInDictionary = new HashMap<String, Object>();
    private HashMap<String , Object> userProfileDictionary = new HashMap<String , Object>();
    private HashMap<String , Object> emergencyJobDictionary = new HashMap<String , Object>();
    private HashMap<String , Object> updateJobDictionary = new HashMap<String , Object>();
    private HashMap<String , Object> finishJobDictionary = new HashMap<String , Object>();

    private DataManager() {
    }

    public static DataManager getInstance(Context context){
        mContext = context == null ? null : context.getApplicationContext();
        if(instance == null){
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * Returns the live map, so a caller's put or remove changes the state every other caller sees.
     * This is the only way to delete a key.
     */
    public HashMap<String, Object> getSignInDictionary() {
        return signInDictionary;
    }

    /**
     * Merges with putAll. With {a=1} held, passing {a=2, b=3} leaves {a=2, b=3}, and keys not
     * passed survive. A null argument makes putAll throw NullPointerException. The four setters
     * below merge the same way.
     */
    public void setSignInDictionary(HashMap<String, Object> signInDictionary) {
        this.signInDictionary.putAll(signInDictionary);
    }

    public HashMap<String, Object> getUserProfileDictionary() {
        return userProfileDictionary;
    }

    public void setUserProfileDictionary(HashMap<String, Object> userProfileDictionary) {
        this.userProfileDictionary.putAll(userProfileDictionary);
    }

    public HashMap<String, Object> getEmergencyJobDictionary() {
        return emergencyJobDictionary;
    }

    public void setEmergencyJobDictionary(HashMap<String, Object> emergencyJobDictionary) {
        this.emergencyJobDictionary.putAll(emergencyJobDictionary);
    }

    public HashMap<String, Object> getUpdateJobDictionary() {
        return updateJobDictionary;
    }

    public void setUpdateJobDictionary(HashMap<String, Object> updateJobDictionary) {
        this.updateJobDictionary.putAll(updateJobDictionary);
    }

    public HashMap<String, Object> getFinishJobDictionary() {
        return finishJobDictionary;
    }

    public void setFinishJobDictionary(HashMap<String, Object> finishJobDictionary) {
        this.finishJobDictionary.putAll(finishJobDictionary);
    }
}

package com.torvovo.applica.utils;

import android.content.Context;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

/**
 * A single Observable with a set of keys of interest. A post whose key is in the set reaches every
 * observer; posts under other keys are dropped. getKey() gives the key being delivered.
 */
public class ObservingService2 extends Observable {

    private static ObservingService2 instance;

    private final HashSet<String> keys = new HashSet<String>();
    private String currentKey = "";

    private ObservingService2() {
    }

    public static ObservingService2 sharedManager(Context context) {
        if (instance == null)
            instance = new ObservingService2();
        return instance;
    }

    public String getKey() {
        return currentKey;
    }

    public void removeObserver(Observer observer) {
        deleteObserver(observer);
    }

    public synchronized void addObserverKey(String key) {
        keys.add(key);
    }

    public synchronized void removeObserverKey(String key) {
        keys.remove(key);
    }

    public void postNotification(String key, Object data) {
        synchronized (this) {
            if (!keys.contains(key))
                return;
            currentKey = key;
            setChanged();
        }
        notifyObservers(data);
    }
}

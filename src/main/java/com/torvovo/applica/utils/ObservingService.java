package com.torvovo.applica.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Notification centre keyed by name. Each key has its own Observable, so a post reaches only the
 * observers added under that key. getKey() tells an observer shared by several keys which one is
 * being delivered. Observable.notifyObservers works on a copy of its list, so observers may remove
 * themselves while being notified.
 */
public class ObservingService {

    private static ObservingService instance;
    private static String currentKey = "";

    private final HashMap<String, KeyObservable> observables = new HashMap<String, KeyObservable>();

    private ObservingService() {
    }

    public static ObservingService sharedManager(Context context) {
        if (instance == null)
            instance = new ObservingService();
        return instance;
    }

    /**
     * The key of the notification being delivered, or of the last one delivered.
     */
    public static String getKey() {
        return currentKey;
    }

    /**
     * Adding the same observer twice under one key keeps a single entry.
     */
    public synchronized void addObserver(String key, Observer observer) {
        KeyObservable observable = observables.get(key);
        if (observable == null) {
            observable = new KeyObservable();
            observables.put(key, observable);
        }
        observable.addObserver(observer);
    }

    public synchronized void removeObserver(String key, Observer observer) {
        KeyObservable observable = observables.get(key);
        if (observable != null)
            observable.deleteObserver(observer);
    }

    public void postNotification(String key, Object data) {
        KeyObservable observable;
        synchronized (this) {
            observable = observables.get(key);
        }
        if (observable == null)
            return;
        currentKey = key;
        observable.post(data);
    }

    private static class KeyObservable extends Observable {
        void post(Object data) {
            setChanged();
            notifyObservers(data);
        }
    }
}

/*
 * Runs a bound service that, from the moment a client binds until every client has unbound,
 * invokes a registered callback every 15 seconds. A client gets the instance through
 * LocalBinder.getService and registers itself with setCallbacks. The ticks run on the Timer's own
 * background thread, not on the main thread.
 */
package com.torvovo.applica.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public class ChatPollingService extends Service{

    private final IBinder binder = new LocalBinder();

    private Timer mTimer;
    private PollingTimerTask mPollingTimerTask;

    private ServiceCallbacks serviceCallbacks;

    // Hands the bound client this service instance
    public class LocalBinder extends Binder {
        public ChatPollingService getService(){
            return ChatPollingService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent){
        startTimer();
        return binder;
    }

    // The last client is gone: polling stops, and the next bind starts it again in onBind
    @Override
    public boolean onUnbind(Intent intent){
        stopTimer();
        return super.onUnbind(intent);
    }

    public void setCallbacks(ServiceCallbacks callbacks){
        serviceCallbacks = callbacks;
    }

    /**
     * 15000 ms, so a tick every 15 seconds.
     */
    private static final long POLLING_TIME = 15000L;

    /**
     * Cancels any earlier Timer first, so two timers never fire side by side. A cancelled Timer
     * cannot be scheduled again, so each start builds a new one. Delay 0 makes the first tick fire
     * at once.
     */
    public void startTimer(){
        if(mTimer != null){
            mTimer.cancel();
        }
        mTimer = new Timer();
        mPollingTimerTask = new PollingTimerTask();
        mTimer.scheduleAtFixedRate(mPollingTimerTask, 0, POLLING_TIME);
    }

    public void stopTimer(){
        if(mTimer != null){
            mTimer.cancel();
        }
    }

    private class PollingTimerTask extends TimerTask {
        @Override
        public void run() {
            // Ticks that fire before setCallbacks has been called are dropped.
            if(serviceCallbacks != null){
                serviceCallbacks.startPolling();
            }
        }
    }

    public interface ServiceCallbacks {
        void startPolling();
    }
}

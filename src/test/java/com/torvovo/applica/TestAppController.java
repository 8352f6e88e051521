package com.torvovo.applica;

import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.ObservingService2;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The app's Application under Robolectric (robolectric.properties): every test starts as a new process would,
 * without the observers that screens of earlier tests left in the static notification centres.
 */
public class TestAppController extends AppController implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
        try {
            for (Class<?> centre : new Class<?>[]{ObservingService.class, ObservingService2.class}) {
                Field instance = centre.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
    }
}

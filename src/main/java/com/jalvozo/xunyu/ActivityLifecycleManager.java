package com.jalvozo.xunyu;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the app's live activities, the last resumed one on top, and the listeners that
 * ProcessLifecycleObserver tells when the app comes to the foreground or goes to the background.
 */
public class ActivityLifecycleManager implements Application.ActivityLifecycleCallbacks {
    private static final ActivityLifecycleManager INSTANCE = new ActivityLifecycleManager();

    private final LinkedList<Activity> stack = new LinkedList<>();
    final List<AppStateChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static ActivityLifecycleManager getInstance() {
        return INSTANCE;
    }

    public Activity getLastActivity() {
        return stack.peekLast();
    }

    public int getActivityStackSize() {
        return stack.size();
    }

    /**
     * Finishes every activity on the stack.
     */
    public void clearStack() {
        for (Activity activity : new ArrayList<>(stack)) {
            activity.finish();
        }
        stack.clear();
    }

    public void addOnAppStateChangeListener(AppStateChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        stack.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (stack.remove(activity)) {
            stack.add(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        stack.remove(activity);
    }

    public interface AppStateChangeListener {
        default void onForeground() {
        }

        /**
         * The app went to the background with no activity left (the user backed out of it).
         */
        default void onBackToLauncher() {
        }

        /**
         * The app went to the background with its activities kept (the user pressed home).
         */
        default void onHomeToLauncher() {
        }
    }
}

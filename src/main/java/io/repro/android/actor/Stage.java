/*
 * The library's one stage: it creates the three actors on first use and debuts each with its
 * default delegate, so calls made before setup are handled, and it holds the small parts the
 * actors share (logger, chunk uploader, configurator, timer). setup(Application) is the start of
 * the library: it hands the Application to the actors and reports the activity in front.
 */
package io.repro.android.actor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.repro.android.L;
import io.repro.android.actor.util.UserAnnotation;
import io.repro.android.actor.util.VolatileStorage;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.trigger.EventProtocol;

public class Stage {
    /**
     * Created lazily by stage() and kept for the life of the process.
     */
    private static Stage stage;

    private final ActorTracker tracker = new ActorTracker();
    private final ActorInAppMsg inAppMsg = new ActorInAppMsg();
    private final ActorIconPresenter iconPresenter = new ActorIconPresenter();
    private final Logger logger = new Logger();
    private final ChunkUploader chunkUploader = new ChunkUploader();
    private final Configurator configurator = new Configurator();
    private final Timer timer = new Timer();

    /**
     * synchronized so two threads can't build two stages and debut the actors twice.
     */
    public static synchronized Stage stage() {
        if (stage == null) {
            stage = new Stage();
        }
        return stage;
    }

    /**
     * Private, so stage() is the only way to get one. Each actor gets its delegate here, before
     * setup injects the Application.
     */
    private Stage() {
        tracker.debut(new ActorTracker.ActorTrackerDefaultDelegate());
        inAppMsg.debut(new ActorInAppMsg.ActorInAppMsgDefaultDelegate());
        iconPresenter.debut(new ActorIconPresenter.ActorIconPresenterDefaultDelegate());
    }

    public void setup(Application application) {
        // Stored first, because ChunkUploader reads the Application from VolatileStorage on every
        // upload.
        VolatileStorage.setSystemApplication(application);
        tracker.injectApplication(application);
        inAppMsg.injectApplication(application);
        iconPresenter.injectApplication(application);
        // The annotation is saved or reloaded with the Application before the next line reads it,
        // so the chunk uploader starts with the current user.
        UserAnnotation.saveOrReloadUserAnnotationInCaseApplicationBecomesAvailable(application);
        chunkUploader.userAnnotationChangedTo(UserAnnotation.getCurrentUserAnnotationAssumingItWasAlreadySet());
        // Only resume and pause are used: resume reports the activity in front and pause reports
        // null, so between a pause and the next resume no activity is in front.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                inAppMsg().activityInFrontChangedTo(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                inAppMsg().activityInFrontChangedTo(null);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public ActorTrackerInterface tracker() {
        return tracker;
    }

    public ActorInAppMsgInterface inAppMsg() {
        return inAppMsg;
    }

    public ActorIconPresenterInterface iconPresenter() {
        return iconPresenter;
    }

    public Logger logger() {
        return logger;
    }

    public ChunkUploader chunkUploader() {
        return chunkUploader;
    }

    public Configurator configurator() {
        return configurator;
    }

    public Timer timer() {
        return timer;
    }

    /**
     * Writes each event to the debug log and keeps nothing.
     */
    public static class Logger {
        public void addOccurredEvent(EventProtocol event) {
            L.Debug("Event occurred: %s", event);
        }
    }

    public static class Configurator {
        public void userAnnotationHasChangedTo(String userAnnotation) {
            // Goes through stage(), so it reaches the singleton's icon presenter and creates the
            // stage if none exists yet.
            stage().iconPresenter().userAnnotationChangedTo(userAnnotation);
        }
    }

    public static class Timer {
        /**
         * Runs the callback on the main looper after the delay, unless it is aborted first.
         */
        public void timedCallAfterDelay(long delayMs, AbstractActor.Callback<?> callback) {
            // Passes a null value; aborting the callback before the delay ends skips its handler.
            callback.executeAfterDelay(null, delayMs);
        }
    }
}

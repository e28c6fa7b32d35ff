/*
 * Downloads the content of in-app messages ahead of time and shows a message over an activity's
 * content: a banner's panel image or an overlay's markup in a WebView, each with its buttons.
 * The content is read on the background queue, then the view is made on the UI thread and its
 * CTAController registered with the in-app message actor, which is told the message was
 * presented, or that it could not be.
 */
package io.repro.android.message;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import io.repro.android.L;
import io.repro.android.actor.Stage;
import io.repro.android.actor.util.VolatileStorage;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.data.MarkupStore;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;

import java.util.List;

/**
 * Keeps one eagerly made instance and a main-thread handler. Message content is loaded on the
 * background queue, and views are built and attached on the UI thread.
 */
public class InAppMessageManager {
    /**
     * The instance is created when the class loads, so getInstance needs no locking and always
     * returns this one object.
     */
    private static final InAppMessageManager instance = new InAppMessageManager();

    /**
     * This handler is bound to the main looper, so runnables posted here run on the UI thread,
     * where views may be added and removed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static InAppMessageManager getInstance() {
        return instance;
    }

    /**
     * Precaches the panel images through ImageStore and the overlays' markup through MarkupStore.
     */
    public void startBackgroundDownload(List<InAppMessage> messages) {
        final ImageStore imageStore = ImageStore.getInstance(VolatileStorage.getSystemApplication());
        for (InAppMessage message : messages) {
            // Each panel gets its own background task rather than one task per message, and each
            // task goes through fetchPanelImageDelayed, which a later cancelPrecachingTasks can
            // skip.
            for (final Panel panel : message.getPanels()) {
                AbstractActor.commonBackgroundQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        imageStore.fetchPanelImageDelayed(panel);
                    }
                });
            }
            // Only overlays render markup, so banners never queue a markup download. MarkupStore
            // may still return at once when the URL's markup is already kept and messages are not
            // refetchable.
            if (message.getKind() == InAppMessage.Kind.OVERLAY && message.getMarkupUrl() != null) {
                MarkupStore.getInstance().downloadInBackground(message.getMarkupUrl());
            }
        }
    }

    public void restartBackgroundDownload(List<InAppMessage> messages) {
        // Cancelling first queues the flag reset ahead of the fetches that startBackgroundDownload
        // then queues, so by ImageStore's rule only the fetches queued before this call are
        // skipped.
        ImageStore.getInstance(VolatileStorage.getSystemApplication()).cancelPrecachingTasks();
        startBackgroundDownload(messages);
    }

    public void showMessageAndUnlock(final InAppMessage message, final Activity activity) {
        AbstractActor.commonBackgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                // Loading runs on the background queue because getMarkup may download the markup
                // on the calling thread and the bitmap is decoded from a file.
                final Object content = loadContent(message, activity.getApplication());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View view = null;
                        try {
                            // Null content (image not cached or markup not available) skips
                            // makeView. Only RuntimeExceptions from building the view are caught,
                            // and both cases end in the same failure report below.
                            view = content == null ? null : makeView(message, content, activity);
                        } catch (RuntimeException e) {
                            L.Warn("Failed to make the view of in-app message %s", message, e);
                        }
                        if (view == null) {
                            L.Warn("Can't make the view of in-app message %s", message);
                            Stage.stage().inAppMsg().notifyAboutFailureToPresent(message);
                            return;
                        }
                        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
                        // The view is attached before its controller is registered and the message
                        // is marked presented. The cast holds because makeView tags every layout
                        // it returns with its CTAController.
                        Stage.stage().inAppMsg().registerLatestIamCtaController((CTAController) view.getTag(), activity, message);
                        Stage.stage().inAppMsg().markMessagePresented(message, message.getPayload());
                    }
                });
            }
        });
    }

    /**
     * Re-parents the controller's view onto the new activity and registers the controller again
     * for it, after the actor has recorded the new activity.
     */
    public void moveActiveMessageFromActivityToActivity(final InAppMessage message, final Activity activity,
                                                        final CTAController controller) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A view that still has a parent can't be added to another parent, so the
                // controller's view is detached from the old activity first.
                controller.removeView();
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(controller.getView());
                Stage.stage().inAppMsg().registerLatestIamCtaController(controller, activity, message);
            }
        });
    }

    /**
     * A banner's bitmap or an overlay's markup, or null when it can't be had.
     */
    private static Object loadContent(InAppMessage message, Application application) {
        // Banners show only the first panel's image, and any other kind is treated as markup. Both
        // branches return null when the panel or markup URL is missing or nothing usable can be
        // read.
        if (message.getKind() == InAppMessage.Kind.BANNER) {
            Pair<String, Bitmap> image = message.getPanel() == null ? null
                    : ImageStore.getInstance(application).getPanelImage(message.getPanel());
            return image == null ? null : image.second;
        }
        return message.getMarkupUrl() == null ? null : MarkupStore.getInstance().getMarkup(message.getMarkupUrl());
    }

    private static View makeView(InAppMessage message, Object content, Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Alpha 160 of 255 gives a partly see-through black backdrop behind the content.
        layout.setBackgroundColor(Color.argb(160, 0, 0, 0));
        // By loadContent, the content is a Bitmap only for banners; anything else is cast to the
        // markup String.
        if (content instanceof Bitmap) {
            ImageView image = new ImageView(activity);
            image.setImageBitmap((Bitmap) content);
            layout.addView(image);
        } else {
            WebView web = new WebView(activity);
            // The markup URL is the base URL, so relative links and resources in the markup
            // resolve against the place it was downloaded from.
            web.loadDataWithBaseURL(message.getMarkupUrl(), (String) content, "text/html", "utf-8", null);
            layout.addView(web);
        }
        final CTAController controller = new CTAController(message, layout);
        for (final InAppMessage.Button button : message.getButtons()) {
            Button buttonView = new Button(activity);
            // A button with a null or empty label shows its id instead, so {id: "close", label:
            // ""} reads "close".
            buttonView.setText(button.label == null || button.label.isEmpty() ? button.id : button.label);
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.buttonPressed(button);
                }
            });
            layout.addView(buttonView);
        }
        // The tag is how showMessageAndUnlock finds the controller again once the view has been
        // returned.
        layout.setTag(controller);
        return layout;
    }
}

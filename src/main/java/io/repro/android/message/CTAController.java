/*
 * Owns the view of a shown in-app message. A button press tracks the button's CTA event, opens
 * its URL, removes the view and reports the message dismissed with the button's id.
 */
package io.repro.android.message;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import io.repro.android.L;
import io.repro.android.actor.Stage;
import io.repro.android.message.model.InAppMessage;

public class CTAController {
    private final InAppMessage message;
    private final View view;

    CTAController(InAppMessage message, View view) {
        this.message = message;
        this.view = view;
    }

    View getView() {
        return view;
    }

    /**
     * Takes the view off whatever it is shown on.
     */
    void removeView() {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    void buttonPressed(InAppMessage.Button button) {
        if (button.ctaEvent != null && !button.ctaEvent.isEmpty()) {
            Stage.stage().tracker().trackInAppMessageCustomCallToActionEvent(message, button.ctaEvent);
        }
        if (button.url != null && !button.url.isEmpty()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(button.url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                L.Error("Can't open the in-app message's URL '%s'", button.url, e);
            }
        }
        removeView();
        Stage.stage().inAppMsg().markMessageDismissed(message, button.id);
    }
}

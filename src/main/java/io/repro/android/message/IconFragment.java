/*
 * Shows a campaign icon over an activity's content: the cached icon image, which is the primary
 * button, with a small close control. Touches go to the icon presenter. The panel's values are
 * kept in the arguments, so a fragment that its activity recreates still has them and reports
 * itself to the presenter.
 */
package io.repro.android.message;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.repro.android.actor.DismissalResponse;
import io.repro.android.actor.Stage;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.model.IconPanel;
import io.repro.android.message.model.Panel;

/**
 * Made in one of two ways: newInstance sets madeByPresenter, while a fragment that its activity
 * recreates through the default constructor leaves it false and reports itself in onCreate.
 */
public class IconFragment extends Fragment {
    /**
     * Only the icon id and the image URL are kept in the arguments, so only these survive
     * recreation.
     */
    private static final String ARG_ICON_ID = "icon_id";
    private static final String ARG_IMAGE_URL = "image_url";

    /**
     * False in a fragment that its activity recreated (with the default constructor).
     */
    private boolean madeByPresenter = false;

    /**
     * Example: a panel with id "a" and its image URL gives arguments holding both values, and the
     * flag is set to true so onCreate skips reporting.
     */
    public static IconFragment newInstance(IconPanel panel) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_ICON_ID, panel.getIconId());
        arguments.putString(ARG_IMAGE_URL, panel.getImageUrl());
        IconFragment fragment = new IconFragment();
        fragment.madeByPresenter = true;
        fragment.setArguments(arguments);
        return fragment;
    }

    public String iconId() {
        // Read from the arguments instead of a field, so a recreated fragment still knows its
        // icon.
        return getArguments().getString(ARG_ICON_ID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter already holds the fragments it made, so only recreated ones announce
        // themselves with their activity.
        if (!madeByPresenter) {
            Stage.stage().iconPresenter().newFragmentForIconWasCreated(iconId(), this, getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A Panel built from the URL alone serves as the key for looking up the cached image.
        Panel panel = new Panel(getArguments().getString(ARG_IMAGE_URL));
        Pair<String, Bitmap> image = ImageStore.getInstance(getActivity()).getPanelImage(panel);
        // With no cached image the presenter is told, and the fragment returns no view, so nothing
        // is drawn.
        if (image == null) {
            Stage.stage().iconPresenter().informAboutFailureToPresent(iconId());
            return null;
        }
        FrameLayout layout = new FrameLayout(getActivity());
        // The whole layout sits in the bottom-end corner. The close control is added second, at
        // top-end, so it draws over the image.
        layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));

        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(image.second);
        imageView.setOnClickListener(responding(DismissalResponse.PRIMARY_BUTTON));
        layout.addView(imageView);

        TextView close = new TextView(getActivity());
        close.setText("\u00d7");
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(Color.DKGRAY);
        close.setOnClickListener(responding(DismissalResponse.DISMISS_BUTTON));
        layout.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return layout;
    }

    private View.OnClickListener responding(final DismissalResponse response) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both controls call the same presenter method and differ only in the response;
                // the icon id is read when the click happens.
                Stage.stage().iconPresenter().inAppMessageUiResponseReceived(response, iconId(), IconFragment.this);
            }
        };
    }

    /**
     * Removes this fragment from its manager, fading out when withAnimation is true.
     */
    public void tearDownWithAnimation(boolean withAnimation) {
        FragmentManager fragmentManager = getFragmentManager();
        // A fragment that is not attached to a manager has nothing to remove.
        if (fragmentManager == null) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (withAnimation) {
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        }
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state, where commit would throw.
        transaction.remove(this).commitAllowingStateLoss();
    }
}

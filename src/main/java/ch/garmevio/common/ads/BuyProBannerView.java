/*
 * Inflates the banner layout, sets the action label from the pro-unlocked state, and cycles its
 * message text through the list returned by getEmailRecipients. The cycling runs on a Timer only
 * while the view is attached to a window, and each change is posted back to the UI thread of the
 * view's Activity. A click on the container, heart or buy-pro view opens the main activity when
 * pro is unlocked, and the store page otherwise; each click is then logged.
 */
package ch.garmevio.common.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;
import app.base.application.AppBase;
import app.store.StoreLauncher;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BuyProBannerView extends LinearLayout implements View.OnClickListener {
    private int lastIndex;
    private Timer rotationTimer;
    private TextView messageView;

    public BuyProBannerView(Context context) {
        super(context);
        inflate(context, AdLayoutIds.LAYOUT_AD_BANNER, this);
        TextView textViewAction = (TextView) findViewById(BuyProLayoutIds.action);
        textViewAction.setText(AppBase.getInstance().isProUnlocked() ? AdTextIds.TEXT_THANKS : AdTextIds.TEXT_BUY_PRO);

        messageView = (TextView) findViewById(BuyProLayoutIds.message);
        // Shows a message right away, before the timer's first tick.
        rotateMessage();

        View containerView = findViewById(BuyProLayoutIds.container);
        containerView.setOnClickListener(this);

        View heart = findViewById(BuyProLayoutIds.heart);
        View buyPro = findViewById(BuyProLayoutIds.buy_pro);

        heart.setOnClickListener(this);
        buyPro.setOnClickListener(this);
    }

    private void stopRotation() {
        if (rotationTimer != null) {
            rotationTimer.cancel();
            rotationTimer = null;
        }
    }

    private void startRotation() {
        if (rotationTimer == null) {
            rotationTimer = new Timer();
            // First tick at once, then every 60 s. stopRotation runs on detach and clears the
            // field, so a later attach starts a new timer.
            rotationTimer.scheduleAtFixedRate(new RotateMessageTask(), 0, 60 * 1000);
        }
    }

    private void rotateMessage() {
        List<String> emailRecipients = ((AppBase) getContext().getApplicationContext()).getEmailRecipients();

        // Picks a random index and tries again while it equals the previous one, unless the list
        // has a single entry. Example: with 3 entries and lastIndex 1, only 0 or 2 is accepted.
        // lastIndex starts at 0, so with several entries the first pick avoids entry 0.
        int nextIndex;
        do {
            nextIndex = (int) (Math.random() * emailRecipients.size());
        } while (nextIndex == lastIndex && emailRecipients.size() > 1);
        lastIndex = nextIndex;

        String message = emailRecipients.get(nextIndex);
        messageView.setText(message);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startRotation();
    }

    @Override
    public void onClick(View v) {
        // The view's context must be an Activity, since it is cast both here and in
        // RotateMessageTask.
        Activity activity = (Activity) v.getContext();
        AppBase application = (AppBase) activity.getApplication();
        if (application.isProUnlocked()) {
            // user already bought pro
            activity.startActivity( new Intent(activity, application.getMainActivityClass()) );
        } else {
            // open the store link
            String url = StoreLauncher.buildStoreUrl(AppBase.getInstance().getDefaultIndex(), 2);
            StoreLauncher.openLink(getContext(), url);
        }

        // Log which button was clicked
        if (v.getId() == BuyProLayoutIds.heart) {
            AnalyticsLogger.logMethodEvent(activity, "BuyProCustomEvent", "HeartClicked");
        } else {
            AnalyticsLogger.logMethodEvent(activity, "BuyProCustomEvent", "BuyProClicked");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRotation();
    }

    private class RotateMessageTask extends TimerTask {
        @Override
        public void run() {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rotateMessage();
                }
            });
        }
    }
}

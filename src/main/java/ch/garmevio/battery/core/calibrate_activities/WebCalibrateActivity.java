/*
 * Turns the calibration activity into a browsing load. The content stacks a splash image under a
 * WebView that fades in once the first page finishes. onTick, driven by the base PollTask while
 * resumed, loads a search URL and scrolls it on a fixed cycle while the task is in stage 1. Page
 * errors, or a disabled web-content check, count as connection errors, and three within two
 * minutes abort the test. Auto switching is on and dimming is off, so the screen stays lit and
 * leaving the activity pauses a stage-1 run.
 */
package ch.garmevio.battery.core.calibrate_activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import calibration.WebSearchTask;

import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class WebCalibrateActivity extends BaseCalibrateActivity {

	private FrameLayout rootLayout;
	private ImageView splashImage;
	private WebView webView;

	/**
	 * Counts every onTick call and drives the load-and-scroll cycle.
	 */
	private int tickCount;

	/**
	 * True until the first page finishes, so only one fade-in ever starts.
	 */
	private boolean pageLoadPending;

	/**
	 * Epoch milliseconds of each connection error, cleared when the threshold triggers an abort.
	 */
	private List<Long> errorTimes = new ArrayList<Long>();

	private InvalidateHandler handler = new InvalidateHandler(this);

	/**
	 * Queues ten redraws at 400 ms steps, from 400 to 4,000 ms after creation.
	 */
	private void scheduleTicks() {
		for (int i = 0; i < 10; i++) {
			handler.sendMessageDelayed(Message.obtain(), 400 * (i + 1));
		}
	}

	protected abstract boolean isWebContentEnabled();

	private void onConnectionError() {
		errorTimes.add(System.currentTimeMillis());

		Tools.showShortToast(getString(R.string.wifi_conn_required));

		// Only errors within the last two minutes count. Example: errors at 0 s, 50 s and 110 s
		// give count 3 and abort. The list is then cleared, so another abort needs three fresh
		// errors.
		long minTime = System.currentTimeMillis() - 2 * 60 * 1000;

		int count = 0;
		for (Long errorTime : errorTimes) {
			if (errorTime > minTime)
				count++;
		}

		if (count >= 3) {
			errorTimes.clear();
			Tools.showMessageBox(this, getString(R.string.wifi_conn_required));
			abortTest();
		}
	}

	private static class InvalidateHandler extends Handler {

		/**
		 * A weak reference keeps queued messages from holding a destroyed activity; once it is
		 * collected, messages do nothing.
		 */
		private WeakReference<WebCalibrateActivity> activityRef;

		InvalidateHandler(WebCalibrateActivity activity) {
			activityRef = new WeakReference<WebCalibrateActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Activity activity = activityRef.get();
			if (activity != null) {
				activity.getWindow().getDecorView().invalidate();
			}
		}
	}

	/**
	 * Raises the WebView's alpha by 0.01 every 20 ms on the UI thread; from 0 that is about 100
	 * steps, roughly 2 s, stopping at 1.
	 */
	private class FadeInTask extends AsyncTask<Void, Void, Void> {

		private boolean stopFading;

		@Override
		protected Void doInBackground(Void... params) {
			while (!stopFading) {
				try {
					// animation frequency
					Thread.sleep(20);
					publishProgress();
				} catch (Exception ex) {
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			float alpha = webView.getAlpha();
			alpha += 0.01f;
			if (alpha >= 1) {
				stopFading = true;
				alpha = 1;
			}
			webView.setAlpha(alpha);
		}
	}

	@Override
	protected View createContentView() {
		rootLayout = new FrameLayout(this);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		splashImage = new ImageView(this);
		splashImage.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		splashImage.setScaleType(ImageView.ScaleType.CENTER);
		splashImage.setImageResource(R.drawable.group_browsing);

		webView = new WebView(this);
		webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Scripts, automatic popups, extra windows and, on older API levels, plugins are all
		// disabled.
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
		}
		webView.getSettings().setSupportMultipleWindows(false);

		webView.setWebViewClient(webClient);
		webView.clearCache(true);

		pageLoadPending = true;
		// Alpha 0 hides the WebView so the splash image shows until the fade-in.
		webView.setAlpha(0);

		rootLayout.addView(splashImage);
		rootLayout.addView(webView);

		return rootLayout;
	}

	private WebViewClient webClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			// The fade-in is started on the UI thread, and the pending flag makes later page loads
			// skip it.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (pageLoadPending) {
						pageLoadPending = false;
						new FadeInTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			});
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			onConnectionError();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scheduleTicks();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The cache is also cleared on each pause, as it is at creation.
		webView.clearCache(true);
	}

	@Override
	protected void onTick() {
		WebSearchTask test = (WebSearchTask) getTest();
		// Acts only on every tenth call in stage 1, though tickCount grows on every call. With 250
		// ms polling, it loads at 0, pages down at 10, up at 20 and down at 30, then repeats every
		// 40 ticks (about 10 s).
		if (test.getStage() == 1 && tickCount % 10 == 0) {
			switch (tickCount % 40) {
			case 0:
				if (isWebContentEnabled()) {
					webView.loadUrl(test.buildSearchUrl());
				} else {
					onConnectionError();
				}
				break;
			case 10:
				webView.pageDown(true);
				break;
			case 20:
				webView.pageUp(true);
				break;
			case 30:
				webView.pageDown(true);
				break;
			}
		}
		tickCount++;
	}

	@Override
	protected boolean isAutoSwitchEnabled() {
		return true;
	}

	@Override
	protected boolean isDimmingAllowed() {
		return false;
	}
}

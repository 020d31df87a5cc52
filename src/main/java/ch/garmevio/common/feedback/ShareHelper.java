/*
 * Builds intents and dialogs for sharing text or a link to Facebook, Google+ or Twitter. The
 * Facebook path shows the supplied share dialog only when link content can be shown. The Google+
 * path checks whether the app is installed through the application-wide package manager and
 * otherwise returns a store-page intent. The Twitter path collects every plain-text SEND handler
 * whose package looks like a Twitter client into a chooser, and falls back to a web tweet intent
 * when handlers exist but none match. Callers get intents back and start them themselves.
 */
package ch.garmevio.common.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import app.base.StringIds;
import app.base.application.AppBase;

import java.util.ArrayList;
import java.util.List;

public class ShareHelper {

	public enum ShareTarget {
		FACEBOOK,
		TWITTER,
		GOOGLE_PLUS,
		EMAIL,
		GENERAL
	};


	/**
	 * Returns true for every context; the context is not read.
	 */
	public static boolean canShare(Context context) {
		return true;
	}


	public static void shareFacebookLink(com.facebook.share.widget.ShareDialog shareDialog, String webLink,
			String fbAppTitle, String fbAppDescription) {
		// When link content cannot be shown, nothing happens and the caller gets no signal; only
		// the web link is put into the content.
		if (com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class)) {
			com.facebook.share.model.ShareLinkContent content = new com.facebook.share.model.ShareLinkContent.Builder().setContentUrl(Uri.parse(webLink)).build();
			shareDialog.show(content);
		}
	}


	public static Intent createGooglePlusIntent(Context context, String text) {
		Intent playIntent = null;
		Intent result = null;

		if (isGooglePlusInstalled()) {
			playIntent = new Intent(Intent.ACTION_SEND);
			playIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(StringIds.shareSubject));
			playIntent.putExtra(Intent.EXTRA_TEXT, text);
			playIntent.setType("text/plain");
			// Setting the package sends the text straight to the Google+ app instead of offering a
			// chooser.
			playIntent.setPackage("com.google.android.apps.plus");
			result = playIntent;
		}
		else {
			// open the store page of the app instead
			playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
					+ "com.google.android.apps.plus"));
			result = playIntent;
		}

		return result;
	}


	public static Intent createTwitterIntent(Activity activity, String text) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		List<Intent> targetShareIntents = new ArrayList<Intent>();
		PackageManager pm = activity.getPackageManager();
		// Lists every activity that accepts a plain-text ACTION_SEND; flag 0 applies no extra
		// filtering.
		List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
		if (resInfos != null && !resInfos.isEmpty()) {
			for (ResolveInfo resInfo : resInfos) {
				String packageName = resInfo.activityInfo.packageName;
				// A package matches if its name contains "twit" or equals one of a fixed list of
				// client package names.
				if (isTwitterPackage(packageName)) {
					Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
					targetedShareIntent.setType("text/plain");
					AppBase app = (AppBase) activity.getApplication();
					targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getFreeAppName());
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, text);
					targetedShareIntent.setPackage(packageName);
					targetShareIntents.add(targetedShareIntent);
				}
			}
			Intent chooserIntent = null;
			if (!targetShareIntents.isEmpty()) {
				Intent primary = new Intent(android.content.Intent.ACTION_SEND);
				primary.setType("text/plain");
				// The first match becomes the chooser's main target and is removed, so the rest,
				// passed as EXTRA_INITIAL_INTENTS, are not listed twice; for example, three
				// matches give the first as target plus two extra entries.
				chooserIntent = Intent.createChooser(targetShareIntents.remove(0), activity.getString(StringIds.shareChooserTitle));
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[0]));
			}
			// This stays null when handlers exist but none match, which selects the web fallback
			// below; with no handlers at all, the plain SEND intent built above is returned
			// unchanged.
			intent = chooserIntent;
		}
		if (intent == null) {
			// no Twitter app found: tweet via the web page
			String url = "http://twitter.com/intent/tweet?source=webclient&text=";
			// The text is URL-encoded so spaces and symbols survive in the query string.
			url += Uri.encode(text);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		return intent;
	}


	public static boolean isGooglePlusInstalled() {
		return isPackageInstalled("com.google.android.apps.plus");
	}


	private static boolean isPackageInstalled(String name) {
		try {
			PackageManager pm = AppBase.getInstance().getPackageManager();
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which maps to false.
			pm.getPackageInfo(name, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}


	private static boolean isTwitterPackage(String packageName) {
		return (packageName.contains("twit")
				|| packageName.equals("com.twitter.android")
				|| packageName.equals("com.thedeck.android.app")
				|| packageName.equals("com.handmark.tweetcaster")
				|| packageName.equals("com.seesmic")
				|| packageName.equals("com.levelup.touiteur")
				|| packageName.equals("jp.r246.twicca")
				|| packageName.equals("com.handlerexploit.tweedle")
				|| packageName.equals("com.teamboid.twitter"));
	}
}

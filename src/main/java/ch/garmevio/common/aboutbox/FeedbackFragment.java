/*
 * Provides the feedback tab: a share button, a problem report button, an optional translation help
 * button, and a buy or open pro button with a list of email recipients. onCreateView inflates and
 * binds the views, attaches the click listeners and fills the recipient list. It also sets the
 * translate button and the buy button label, once. onResume recomputes which of the title, buy
 * button and recipient list are visible each time the fragment returns to the foreground. Every
 * button click is also logged to analytics.
 */
package ch.garmevio.common.aboutbox;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.core.view.ViewCompat;

import app.base.AboutIds;
import app.base.AboutListIds;
import app.base.StringIds;
import app.analytics.AnalyticsLogger;
import app.base.application.AppBase;
import app.dialog.AlertDialog2;
import app.store.StoreLauncher;

import ch.garmevio.common.feedback.ShareActivity;

import java.util.Locale;

/**
 * Contains various feedback options.
 */
public class FeedbackFragment extends Fragment
{
	private TextView 	titleText;
	private ViewGroup 	itemsContainer;
	private Button 		likeButton;
	private Button 		buyProButton;
	private Button 		problemButton;
	private Button 		translateButton;

	private void setButtonTextSizes()
	{
		ViewCompat.setScrollIndicators(likeButton		, 20);
		ViewCompat.setScrollIndicators(buyProButton	, 20);
		ViewCompat.setScrollIndicators(problemButton	, 20);
		ViewCompat.setScrollIndicators(translateButton, 20);
	}

	private void bindViews(View v)
	{
		titleText 		= (TextView) v.findViewById(AboutIds.title_text);
		itemsContainer	= (ViewGroup) v.findViewById(AboutIds.items_container);
		likeButton		= (Button) v.findViewById(AboutIds.like_button);
		buyProButton	= (Button) v.findViewById(AboutIds.buy_pro_button);
		problemButton	= (Button) v.findViewById(AboutIds.problem_button);
		translateButton	= (Button) v.findViewById(AboutIds.translate_button);
	}

	/**
	 * Adds one item view per entry to the container.
	 */
	private void addAppItems(LayoutInflater inflater)
	{
		// Each recipient gets its own inflated row. Inflating with attachToRoot false and then
		// calling addView keeps the container's layout params while adding exactly one view per
		// address. An empty list leaves the container empty.
		for (String email : AppBase.getInstance().getEmailRecipients())
		{
			View itemView = inflater.inflate(AboutListIds.feedback_item, itemsContainer, false);
			TextView itemText = (TextView) itemView.findViewById(AboutIds.item_text);
			itemText.setText(email);
			itemsContainer.addView(itemView);
		}
	}

	private boolean isLocaleSupported()
	{
		Locale.getDefault().toString();
		return true;
	}

	/**
	 * Sets click listeners.
	 */
	private void setClickListeners()
	{
		likeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// ShareActivity is started with no extras.
				Intent intent = new Intent(getActivity(), ShareActivity.class);
				startActivity(intent);
				AnalyticsLogger.logMethodEvent(getContext(), "FeedbackButtonClick", "LikeThisApp");
			}
		});

		problemButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppBase.getInstance().openProblemReport(getActivity());
				AnalyticsLogger.logMethodEvent(getContext(), "FeedbackButtonClick", "Problem");
			}
		});

		buyProButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Unlocked users are sent into the main activity and everyone else goes to the
				// store page; either way the click is logged.
				if (AppBase.getInstance().isProUnlocked())
				{
					// Open main activity
					Intent intent = new Intent(getActivity(), AppBase.getInstance().getMainActivityClass());
					startActivity(intent);
				}
				else
				{
					openMarketPage();
				}
				AnalyticsLogger.logMethodEvent(getContext(), "FeedbackButtonClick", "BuyPro");
			}
		});

		translateButton.setOnClickListener(new View.OnClickListener()
		{
			// Listens on cancel-button
			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					AnalyticsLogger.logMethodEvent(getContext(), "TranslationResponseClick", "Cancel");
				}
			};

			// Listens on yes-button
			DialogInterface.OnClickListener sendListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The body consists only of the default locale, for example "\n\nUser locale:
					// de_CH\n\n".
					String extraLocale = "\n\nUser locale: " + Locale.getDefault() + "\n\n";
					StringBuilder body = new StringBuilder(extraLocale);

					// ACTION_SENDTO with a mailto: URI is handled by email apps, addressed to the
					// support address.
					Intent i = new Intent(Intent.ACTION_SENDTO);
					i.setData(Uri.parse("mailto:" + AppBase.getInstance().getSupportEmail()));
					i.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Android,UnitCalculator] " + getString(StringIds.translation_subject));
					i.putExtra(Intent.EXTRA_TEXT, body.toString());
					startActivity(i);
					AnalyticsLogger.logMethodEvent(getContext(), "TranslationResponseClick", "Yes");
				}
			};

			// Shows the dialog on translate-button
			@Override
			public void onClick(View v)
			{
				// Both dialog listeners are created once with this button listener and reused for
				// every dialog it shows.
				new AlertDialog2.Builder(getContext())
						.setTitleResource(StringIds.translation_dialog_title)
						.setButtonResource(StringIds.yes, sendListener)
						.setButtonResource(StringIds.cancel, cancelListener)
						.setMessageResource(StringIds.translation_dialog_message, false)
						.create()
						.show();
				AnalyticsLogger.logMethodEvent(getContext(), "FeedbackButtonClick", "TranslationHelp");
			}
		});
	}

	private void showTranslateButtonIfNeeded()
	{
		// Both conditions must hold; otherwise the button keeps whatever visibility the layout
		// gives it.
		boolean show = AppBase.getInstance().isConverterApp() && isLocaleSupported();
		if (show) translateButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Show/Hide Buy-Pro button
		boolean showBuyPro = !AppBase.getInstance().isProPackage();
		// A non-pro package shows the buy button and the recipient list and hides the title; a pro
		// package shows only the title.
		titleText.setVisibility(showBuyPro ? View.GONE : View.VISIBLE);
		buyProButton.setVisibility(showBuyPro ? View.VISIBLE : View.GONE);
		itemsContainer.setVisibility(showBuyPro ? View.VISIBLE : View.GONE);

		// Check if support is disabled
		AppBase appBase = AppBase.getInstance();
		// When support is disabled, all three views are hidden, overriding the choice made just
		// above.
		if (appBase != null && !appBase.isSupportEnabled())
		{
			titleText.setVisibility(View.GONE);
			buyProButton.setVisibility(View.GONE);
			itemsContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * <p>Opens the store link built from the default index.</p>
	 */
	protected void openMarketPage()
	{
		// The store URL is built from the app's default index, and StoreLauncher then opens it
		// from the hosting activity.
		int indexName = AppBase.getInstance().getDefaultIndex();
		String url = StoreLauncher.buildStoreUrl(indexName, 2);
		StoreLauncher.openLink(getActivity(), url);
	}

	/**
	 * Called when a fragment is about to inflate its layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
	{
		View v = inflater.inflate(AboutListIds.feedback_fragment, container, false);
		// Must run first, because every later step and onResume read these fields.
		bindViews(v);
		setButtonTextSizes();
		setClickListeners();

		// Fill item container
		addAppItems(inflater);

		// Show translate button if desired
		showTranslateButtonIfNeeded();

		// Set buy-pro button text
		int resId = AppBase.getInstance().isProUnlocked() ? StringIds.open_pro: StringIds.buy_pro;
		// The label is set only here, so it reflects the unlock state at the time the view is
		// created.
		buyProButton.setText(resId);

		return v;
	}
}

/*
 * Builds the about page: an animated logo, a package header, an optional privacy statement, and
 * credits assembled from raw HTML resources. onCreateView inflates the layout, binds the views,
 * wires the two link buttons and starts the logo animation. It then calls populateTexts, which
 * needs every bound field. Store settings decide which credit files are read, whether the privacy
 * text and Twitter button appear, and whether market links are unwrapped. Each HTML block is
 * rendered with Html.fromHtml, trimmed of trailing newlines and made link-clickable.
 */
package ch.garmevio.common.aboutbox;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.core.view.ViewCompat;

import app.base.AboutIds;
import app.base.AboutListIds;
import app.base.AboutResIds;
import app.base.StringIds;
import app.analytics.AnalyticsLogger;
import app.base.application.AppBase;

import ch.garmevio.common.tools.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AboutInfoFragment extends Fragment
{
	private ImageView 	logoView;
	private TextView 	versionText;
	private TextView 	creditsText;
	private TextView 	copyrightText;
	private TextView 	privacyText;
	private Button 		twitterButton;
	private Button 		websiteButton;

	private void setButtonTextSizes()
	{
		ViewCompat.setScrollIndicators(twitterButton, 16);
		ViewCompat.setScrollIndicators(websiteButton, 16);
	}

	private void bindViews(View v)
	{
		logoView 			= (ImageView) v.findViewById(AboutIds.logo);
		versionText			= (TextView) v.findViewById(AboutIds.version_text);
		twitterButton 		= (Button) v.findViewById(AboutIds.twitter_button);
		websiteButton 		= (Button) v.findViewById(AboutIds.website_button);
		privacyText			= (TextView) v.findViewById(AboutIds.privacy_text);
		creditsText			= (TextView) v.findViewById(AboutIds.credits_text);
		copyrightText		= (TextView) v.findViewById(AboutIds.copyright_text);
	}

	private void populateTexts()
	{
		// Set version text
		String [] packageNames = AppBase.getInstance().getPackageNames();
		// Joins the package names with commas, so {"a.b", "a.c"} gives "a.b, a.c"; an empty array
		// leaves only the label and the colon.
		StringBuilder packages = new StringBuilder();
		for (int i = 0; i< packageNames.length ; i++)
		{
			if (i > 0) packages.append(", ");
			packages.append(packageNames[i]);
		}
		versionText.setText(getString(StringIds.packages_label) + ": " + packages.toString());

		// When true no credit files are collected, so the credits view renders an empty HTML body.
		final boolean isFree = AppBase.getInstance().getStore().hidesCredits();

		// Collect all credits-file names
		List<String> fileNames = new ArrayList<String>();
		if (!isFree)
		{
			fileNames.add("about_credits");
			fileNames.add("about_credits_common");
			fileNames.add("about_licenses");
			fileNames.add("about_licenses_common");
		}

		// Privacy statement
		if (AppBase.getInstance().getStore().showsPrivacyStatement())
		{
			String privacyFileName = AppBase.getInstance().isFlashlightApp() ? "about_privacy_statement_flashlight" : "about_privacy_statement";
			try
			{
				// A missing privacy resource is rethrown unchecked, so onCreateView fails instead
				// of showing the page without it.
				String privacyContent = Tools.readStream(Tools.openRawResourceByName(privacyFileName, "raw"));
				String privacyHtml = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'/></head><body>" + privacyContent + "</body></html>";
				privacyText.setText(stripTrailingNewlines(Html.fromHtml(privacyHtml, null, new ListTagHandler())));
				privacyText.setMovementMethod(LinkMovementMethod.getInstance());
				privacyText.setVisibility(View.VISIBLE);

			} catch (IOException e)
			{
				throw new RuntimeException("Missing_file: " + privacyFileName, e);
			}
		}

		// Build html code
		StringBuilder content = new StringBuilder("<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'/></head><body>");
		// Files are appended in list order into one body; any read failure is rethrown as an
		// unchecked error that names the file.
		for (String fileName : fileNames)
		{
			InputStream input = Tools.openRawResourceByName(fileName, "raw");
			try
			{
				content.append(Tools.readStream(input));

			} catch (Exception e)
			{
				throw new RuntimeException("Missing_file: " + fileName, e);
			}
		}
		content.append("</body></html>");
		// The same builder is returned in both cases, because stripping edits it in place.
		StringBuilder contentStrippedMarketLinks = AppBase.getInstance().getStore().stripsMarketLinks() ? stripMarketLinks(content) : content;

		// Build copyright text and credits-text
		String copyright = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'/></head><body><h1>"
				+ AppBase.getInstance().getAppName()
				+ "</h1><p>"
				+ getString(StringIds.copyright_version).replace("#", Tools.getVersionName())
				+ "</p></body></html>";
		copyrightText.setText(stripTrailingNewlines(Html.fromHtml(copyright, null,new ListTagHandler())));
		creditsText.setText(stripTrailingNewlines(Html.fromHtml(contentStrippedMarketLinks.toString(), null, new ListTagHandler())));

		// Scrolling text
		copyrightText.setMovementMethod(LinkMovementMethod.getInstance());
		creditsText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Removes trailing newline characters.
	 */
	private static CharSequence stripTrailingNewlines(CharSequence text)
	{
		// Html.fromHtml output can end with newlines after block tags such as </p>; for example
		// "Hi\n\n" loops twice and returns "Hi". Empty input is returned as is.
		while (text.length() > 0 && text.charAt(text.length() - 1) == '\n')
		{
			text = text.subSequence(0, text.length() - 1);
		}
		return text;
	}

	/**
	 * Strips the tags of market links, keeping their text.
	 */
	private static StringBuilder stripMarketLinks(StringBuilder sb)
	{
		while (true)
		{
			// Find start tag
			int startUrl = sb.indexOf("market://");
			if (startUrl < 0) break;

			int startLinkStart	= -1;
			int startLinkEnd 	= -1;
			int endLinkStart 	= -1;
			int endLinkEnd		= -1;

			// Find beginning of start tag
			for (int i = startUrl; i >= 0; i--) if (sb.charAt(i) == '<')
			{
				startLinkStart = i;
				break;
			}
			// Find end of start tag
			for (int i = startUrl; i < sb.length(); i++) if (sb.charAt(i) == '>')
			{
				startLinkEnd = i;
				break;
			}
			// Find beginning of end tag
			for (int i = startLinkEnd; i < sb.length(); i++) if (sb.charAt(i) == '<')
			{
				endLinkStart = i;
				break;
			}
			// Find end of end tag
			for (int i = endLinkStart; i < sb.length(); i++) if (sb.charAt(i) == '>')
			{
				endLinkEnd = i;
				break;
			}

			// Delete tags, end tag first so the start tag's indices stay valid
			if (startLinkStart >= 0 && startLinkEnd >= 0 && endLinkStart >= 0 && endLinkEnd >= 0)
			{
				sb.delete(endLinkStart, endLinkEnd + 1);
				sb.delete(startLinkStart, startLinkEnd + 1);
			}
		}
		return sb;
	}

	/**
	 * Sets the OnClickListeners
	 */
	private void setClickListeners()
	{
		// Each button opens its fixed web address in an external viewer through ACTION_VIEW and
		// then logs the click.
		twitterButton	.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Uri uri = Uri.parse("http://twitter.com/#!/example_app");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				AnalyticsLogger.logMethodEvent(getContext(), "AboutTabButtonClick", "Twitter");
			}
		});

		websiteButton	.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Uri uri = Uri.parse("http://www.app-maker.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				AnalyticsLogger.logMethodEvent(getContext(), "AboutTabButtonClick", "Web");
			}
		});
	}

	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
	}

	/**
	 * Called when a fragment is about to inflate its layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(AboutListIds.about_info_fragment, container, false);
		bindViews(v);
		setButtonTextSizes();
		setClickListeners();

		// Start logo animation
		logoView.setBackgroundResource(AboutResIds.logo_animation);
		((AnimationDrawable) logoView.getBackground()).start();

		// Hide Twitter button if configured
		if (AppBase.getInstance().getStore().hidesTwitterButton()) twitterButton.setVisibility(View.GONE);

		// Fill text fields
		populateTexts();

		return v;
	}
}

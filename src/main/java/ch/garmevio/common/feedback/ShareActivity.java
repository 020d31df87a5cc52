/*
 * Screen for recommending the app. The invite button opens the current store page. Each other
 * button builds a share text that includes a store link and hands it to a target: the Facebook SDK
 * share dialog, or a chooser over an intent for Google Plus, Twitter, email or any app that shares
 * text. Unlike the feedback screens, it does not extend FeedbackBaseActivity and so is not part of
 * the result-10 chain.
 */
package ch.garmevio.common.feedback;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import ch.garmevio.common.tools.Tools;

import app.base.AboutIds;
import app.base.AboutListIds;
import app.base.StringIds;
import app.base.activity.BaseAppCompatActivity;
import app.base.application.AppBase;
import app.store.StoreLauncher;

public class ShareActivity extends BaseAppCompatActivity {
   private  Button inviteButton;
   private  Button facebookButton;
   private  Button twitterButton;
   private  Button googlePlusButton;
   private  Button emailButton;
   private  Button generalButton;

   /**
    * Created in onCreate after the Facebook SDK is initialized, and used only for the Facebook
    * target.
    */
   com.facebook.share.widget.ShareDialog facebookShareDialog;

   private void setupActionBar() {
      ActionBar actionBar = getSupportActionBar();

      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setDisplayShowHomeEnabled(false);
      }
   }

   private void bindViews() {
      inviteButton =  findViewById(AboutIds.inviteButton);
      facebookButton =  findViewById(AboutIds.facebookButton);
      twitterButton =  findViewById(AboutIds.twitterButton);
      googlePlusButton =  findViewById(AboutIds.googlePlusButton);
      emailButton =  findViewById(AboutIds.emailButton);
      generalButton =  findViewById(AboutIds.generalButton);
   }

   private class InviteClickListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         // Opens the store page itself instead of sending a message.
         String url = StoreLauncher.getCurrentStoreUrl();
         StoreLauncher.openLink(ShareActivity.this, url);
      }
   }

   private String buildShareText(ShareHelper.ShareTarget target) {
      final String appName = ((AppBase)getApplication()).getAppName();
      // The store index and the tracking variant are passed to StoreLauncher.buildStoreUrl to form
      // the link.
      int storeIndex = AppBase.getInstance().getDefaultIndex();

      // Link tracking variant: 4 for Facebook, 3 for all other targets
      int tracking = 3;

      if (target == ShareHelper.ShareTarget.FACEBOOK) {
         tracking = 4;
      }

      String link = StoreLauncher.buildStoreUrl(storeIndex, tracking);
      // Starts as an empty string, so a target that the switch does not handle returns "".
      String message = "";

      // Facebook gets null text, because shareVia passes its link separately. Google Plus gets the
      // share text alone. Email and general get the text, the app name and the link on separate
      // lines. Twitter fills its template, so "Try $APP $URL" becomes "Try <name> <link> \n".
      switch (target) {
         case FACEBOOK:
            message = null;
            break;

         case GOOGLE_PLUS:
            message = getString(StringIds.shareText);
            break;

         case GENERAL:
         case EMAIL:
            message = getString(StringIds.shareText) + "\n" + appName + "\n" + link + " \n";
            break;
         case TWITTER:
            String textWithPlaceholders = getString(StringIds.shareTwitterText);
            message = textWithPlaceholders.replace("$APP", appName).replace("$URL", link) + " \n";
            break;
      }

      return message;
   }

   private class ShareTypeClickListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         // One listener serves all five share buttons and dispatches on the view id; any other id
         // does nothing.
         int id = view.getId();

         if (id == AboutIds.generalButton) {
            shareVia(ShareHelper.ShareTarget.GENERAL);
         } else if (id == AboutIds.emailButton) {
            shareVia(ShareHelper.ShareTarget.EMAIL);
         } else if (id == AboutIds.facebookButton) {
            shareVia(ShareHelper.ShareTarget.FACEBOOK);
         } else if (id == AboutIds.googlePlusButton) {
            shareVia(ShareHelper.ShareTarget.GOOGLE_PLUS);
         } else if (id == AboutIds.twitterButton) {
            shareVia(ShareHelper.ShareTarget.TWITTER);
         }
      }
   }

   private void setListeners() {
      inviteButton.setOnClickListener(new InviteClickListener());

      ShareTypeClickListener shareListener = new ShareTypeClickListener();
      facebookButton.setOnClickListener(shareListener);
      twitterButton.setOnClickListener(shareListener);
      googlePlusButton.setOnClickListener(shareListener);
      emailButton.setOnClickListener(shareListener);
      generalButton.setOnClickListener(shareListener);
   }

   private void shareVia(ShareHelper.ShareTarget target) {
      Intent intent = null;

      // The Facebook branch shares through its dialog and leaves intent null, so no chooser opens
      // for it.
      switch (target) {
         case FACEBOOK:
            // The link is built here because buildShareText returns null for Facebook; it uses the
            // same tracking variant 4.
            String shareUrl = StoreLauncher.buildStoreUrl(AppBase.getInstance().getDefaultIndex(), 4);
            String shareText = buildShareText(target);
            String shareIconUrl = ((AppBase)getApplication()).getShareIconUrl();

            ShareHelper.shareFacebookLink(facebookShareDialog, shareUrl, shareText, shareIconUrl);
            break;

         case GOOGLE_PLUS:
            intent = ShareHelper.createGooglePlusIntent(this, buildShareText(target));
            break;

         case GENERAL:
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(StringIds.shareSubject));
            intent.putExtra(Intent.EXTRA_TEXT, buildShareText(target));
            break;
         case EMAIL:
            // A mailto URI with an empty address lets the user choose recipients, and only email
            // apps handle SENDTO mailto.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(StringIds.shareSubject));
            intent.putExtra(Intent.EXTRA_TEXT, buildShareText(target));
            break;
         case TWITTER:
            intent = ShareHelper.createTwitterIntent(this, buildShareText(target));
            break;
      }

      if (intent != null) {
         // Every intent-based target is offered through a chooser titled shareChooserTitle.
         startActivity(Intent.createChooser(intent, getString(StringIds.shareChooserTitle)));
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(AboutListIds.share);
      setupActionBar();

      bindViews();
      setListeners();

      // The invite label is formatted with the name of the current store.
      String invite = Tools.getFormattedString(StringIds.inviteText, AppBase.getInstance().getStore().getName());
      inviteButton.setText(invite);

      // The SDK is initialized before the ShareDialog that depends on it is constructed.
      com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
      facebookShareDialog = new com.facebook.share.widget.ShareDialog(this);
   }

   @Override
   protected void onResume() {
      super.onResume();

      int googlePlusVisibility = ShareHelper.canShare(this) ? View.GONE : View.VISIBLE;
      googlePlusButton.setVisibility(googlePlusVisibility);
   }

}

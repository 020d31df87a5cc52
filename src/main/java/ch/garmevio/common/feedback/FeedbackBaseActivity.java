/*
 * Base for the feedback screens. It shows an up arrow in the action bar and uses 10 as both
 * request code and result code. Child screens must be started through launchForResult, or the
 * request-code check in onActivityResult will not match and the chain will not close.
 */
package ch.garmevio.common.feedback;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.base.activity.BaseAppCompatActivity;

public abstract class FeedbackBaseActivity extends BaseAppCompatActivity {
   private void setupActionBar() {
      ActionBar actionBar = getSupportActionBar();

      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
         // Hides the home icon, so only the up arrow is shown.
         actionBar.setDisplayShowHomeEnabled(false);
      }
   }

   protected void finishWithResult() {
      setResult(10);
      finish();
   }

   protected void launchForResult(Intent intent) {
      startActivityForResult(intent, 10);
   }

   // Result code 10 from a child closes the whole chain of feedback screens
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Any other result, such as the RESULT_CANCELED a child returns when it is closed with Back
      // or a plain finish, leaves this screen open.
      if (requestCode == 10 && resultCode == 10) {
         setResult(10);
         finish();
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setupActionBar();
   }
}

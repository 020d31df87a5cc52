/*
 * Three-step form that sends a problem report by email. Step 0 lists languages and info text, step
 * 1 takes the message, and step 2 enables Send only while a confirmation box is checked. Send
 * builds a body from the message, the app's diagnostics and its settings, opens an email app
 * through a mailto selector, and finishes with result 10 so the feedback screens behind it close.
 * Back moves one step back before it leaves the screen.
 */
package ch.garmevio.common.feedback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import app.base.AboutIds;
import app.base.AboutListIds;
import app.base.StringIds;
import app.analytics.AnalyticsLogger;
import app.base.application.AppBase;
import app.statistics.ReportEntry;

public class ProblemReportActivity extends FeedbackBaseActivity {
   private static final String BULLET = Character.toString('\u26AB');

   private View step1View;
   private TextView languagesTitle;
   private TextView languagesView;
   private TextView footerView;
   private View step2View;
   private EditText messageInput;
   private View step3View;
   private CheckBox confirmCheckBox;
   private Button sendButton;
   private Button nextButton;
   private Button cancelButton;
   private Button continueButton;
   /**
    * Index of the visible step, from 0 to 2; onBackPressed uses it to go back one step.
    */
   private int currentStep;
   /**
    * Static, so the text saved by Continue stays available when this screen is reopened later in
    * the same process.
    */
   private static String savedMessage;

   /**
    * Called when step 2 is entered and on every check change, so Send is enabled exactly while the
    * box is checked.
    */
   private void updateSendEnabled() {
      boolean checked = confirmCheckBox.isChecked();
      sendButton.setEnabled(checked);
   }

   private void bindViews() {
      step1View = findViewById(AboutIds.languagesStep);
      languagesTitle = findViewById(AboutIds.languagesTitle);
      languagesView = findViewById(AboutIds.languagesText);
      footerView = findViewById(AboutIds.footerText);
      step2View = findViewById(AboutIds.messageStep);
      messageInput = findViewById(AboutIds.messageInput);
      step3View = findViewById(AboutIds.confirmStep);
      confirmCheckBox = findViewById(AboutIds.confirmCheckBox);
      sendButton = findViewById(AboutIds.sendButton);

      nextButton = findViewById(AboutIds.nextButton);
      cancelButton = findViewById(AboutIds.cancelButton);
      continueButton = findViewById(AboutIds.continueButton);
   }

   private void populateLanguages() {
      ArrayList<String> languages = new ArrayList<>(10);
      languages.add("Français");
      languages.add("English");
      languages.add("Español");
      languages.add("Português");
      languages.add("Italiano");
      languages.add("(ein bisschen) Deutsch");

      // The Russian entry is added only when the app reports a Russian locale, which gives seven
      // lines instead of six.
      if (AppBase.getInstance().isRussianLocale()) {
         languages.add("Русский");
      }

      StringBuilder builder = new StringBuilder();

      for (String language : languages) {
         // Each line is BULLET, then the name, then a newline, so the text also ends with a
         // newline.
         String line = BULLET + language + "\n";
         builder.append(line);
      }

      languagesTitle.setText(StringIds.languagesTitle);
      languagesView.setText(builder.toString());
      footerView.setText(getString(StringIds.reportInfo) + "\n\n" + getString(StringIds.reportNote));
   }

   private void showStep(int step) {
      currentStep = step;

      // Exactly one step view is visible for steps 0 to 2; any other value would hide all three.
      step1View.setVisibility(step == 0 ? View.VISIBLE : View.GONE);
      step2View.setVisibility(step == 1 ? View.VISIBLE : View.GONE);
      step3View.setVisibility(step == 2 ? View.VISIBLE : View.GONE);

      if (currentStep == 1) {
         // Restores the message saved by Continue, so going back from step 2 to step 1 keeps the
         // text. On first use savedMessage is null, which setText shows as an empty field.
         messageInput.setText(savedMessage);
         messageInput.requestFocus();

         InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
         imm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
      }

      if (step == 2) {
         updateSendEnabled();
      }
   }

   private void setupButtons() {
      nextButton.setOnClickListener(new NextClickListener());
      cancelButton.setOnClickListener(new CancelClickListener());
      continueButton.setOnClickListener(new ContinueClickListener());
      sendButton.setOnClickListener(new SendClickListener());
   }

   @Override
   public void onBackPressed() {
      boolean handled = false;

      // From step 1 or 2, Back goes back one step. Only from step 0 does it leave the screen,
      // without setting result 10, so the parents stay open.
      if (currentStep > 0) {
         showStep(currentStep - 1);
         handled = true;
      }

      if (!handled) {
         super.onBackPressed();
      }
   }

   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(AboutListIds.problemReport);

      bindViews();
      setupButtons();

      populateLanguages();
      // Must follow bindViews and populateLanguages, because showStep changes the bound step
      // views.
      showStep(0);

      messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning true consumes the DONE action after the keyboard is hidden; other actions
            // fall through to the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
               InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(messageInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

               return true;
            }

            return false;
         }
      });
      // Single-line mode with the DONE IME action makes Enter trigger DONE instead of inserting a
      // newline, and turning off horizontal scrolling lets the text wrap onto several lines.
      messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
      messageInput.setSingleLine(true);
      messageInput.setLines(20);
      messageInput.setHorizontallyScrolling(false);
      messageInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

      confirmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            updateSendEnabled();
         }
      });
   }

   private class NextClickListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         showStep(1);
      }
   }

   private class CancelClickListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         finishWithResult();
      }
   }

   private class ContinueClickListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         // Saved before moving on, so the text can be restored in showStep when Back returns to
         // step 1.
         savedMessage = messageInput.getText().toString();
         showStep(2);
      }
   }

   private class SendClickListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         StringBuilder body = new StringBuilder();
         body.append(messageInput.getText() + "\n\n");

         for (Map.Entry<String, String> entry : ((AppBase)getApplication()).getDiagnostics().entrySet()) {
            body.append(entry.getKey() + ": " + entry.getValue() + "\n");
         }

         for (ReportEntry setting : AppBase.getInstance().getAppSettings()) {
            body.append("AppSetting." + setting.key + ": " + setting.value + "\n");
         }

         // The subject prefix is [Android,<language>,<package>], with the package stripped of a
         // fixed prefix and of .free and .pro. For example, a German device and a package ending
         // in notes.pro give [Android,DE,notes].
         String subjectBase = "[Android," + Locale.getDefault().getLanguage().toUpperCase(Locale.getDefault()) + "," + getPackageName().replace("ch.garmevio.", "").replace(".free", "").replace(".pro", "") + "]";

         Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
         emailIntent.setData(Uri.parse("mailto:"));

         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.putExtra(Intent.EXTRA_EMAIL, new String[] { AppBase.getInstance().getSupportEmail() });
         intent.putExtra(Intent.EXTRA_SUBJECT, subjectBase + " " + getString((StringIds.reportSubject)));
         intent.putExtra(Intent.EXTRA_TEXT, body.toString());
         // The ACTION_SEND intent carries the address, subject and body, and the mailto SENDTO
         // selector limits the apps that can handle it to email clients.
         intent.setSelector(emailIntent);

         startActivity(intent);

         // Finishes right after the email app starts, so the feedback chain closes whether or not
         // the mail is actually sent.
         finishWithResult();

         AnalyticsLogger.logMethodEvent(ProblemReportActivity.this, "ProblemReport", "ProblemUnderstand");
      }
   }
}

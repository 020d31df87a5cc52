/*
 * Detail screen for one feedback item passed in the launching intent's extras. It rebuilds the
 * item with FeedbackItem.fromBundle, shows the question and answer, and picks the buttons by
 * subtype: an FAQ offers report and dismiss, and a known issue offers vote and close. A vote is
 * recorded through KnownIssues and confirmed in a dialog, and the screen then finishes with result
 * 10, so the list screens behind it close too. Close and dismiss end only this screen.
 */
package ch.garmevio.common.feedback;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.base.AboutIds;
import app.base.AboutListIds;
import app.base.StringIds;
import app.dialog.AlertDialog2;

public class ProblemEntryActivity extends FeedbackBaseActivity {
   private Button voteButton;
   private Button closeButton;
   private TextView questionView;
   private TextView answerView;
   private Button reportButton;
   private Button dismissButton;

   private FeedbackItem currentItem;
   /**
    * Null for FAQ items. It is set only for a KnownIssueItem, the one case in which the vote
    * button is shown.
    */
   private String issueId;

   private void bindViews() {
      questionView = findViewById(AboutIds.questionText);
      answerView = findViewById(AboutIds.answerText);

      voteButton = findViewById(AboutIds.voteButton);
      closeButton = findViewById(AboutIds.closeButton);

      reportButton = findViewById(AboutIds.reportButton);
      dismissButton = findViewById(AboutIds.dismissButton);
   }

   private void setListeners() {
      // A single listener serves both close and dismiss, since both just end this screen.
      CloseClickListener dismissListener = new CloseClickListener();

      voteButton.setOnClickListener(new VoteClickListener());
      closeButton.setOnClickListener(dismissListener);

      reportButton.setOnClickListener(new ReportClickListener());
      dismissButton.setOnClickListener(dismissListener);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(AboutListIds.problemEntry);

      bindViews();
      setListeners();

      Bundle extras = getIntent().getExtras();
      // The extras must come from FeedbackItem.toBundle, so that they contain the className key
      // that fromBundle needs.
      currentItem = FeedbackItem.fromBundle(extras);

      questionView.setText(currentItem.question);
      answerView.setText(currentItem.answer);

      // An item of neither subtype leaves the layout's default button visibility as it is.
      if (currentItem instanceof FaqItem) {
         issueId = null;

         voteButton.setVisibility(View.GONE);
         closeButton.setVisibility(View.GONE);

         reportButton.setVisibility(View.VISIBLE);
         dismissButton.setVisibility(View.VISIBLE);
      }

      if (currentItem instanceof KnownIssueItem) {
         issueId = ((KnownIssueItem)currentItem).issueId;

         voteButton.setVisibility(View.VISIBLE);
         closeButton.setVisibility(View.VISIBLE);

         reportButton.setVisibility(View.GONE);
         dismissButton.setVisibility(View.GONE);
      }
   }

   private class VoteClickListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         KnownIssues.recordIssue(issueId);

         AlertDialog2.Builder builder = new AlertDialog2.Builder(ProblemEntryActivity.this);

         builder.setTitleResource(StringIds.issueVoted);
         // Both OK and cancelling the dialog finish with result 10, so either way the vote ends
         // the whole feedback flow.
         builder.setButtonResource(StringIds.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               finishWithResult();
            }
         });
         builder.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               finishWithResult();
            }
         });

         AlertDialog2 dialog = builder.create();
         dialog.show();
      }
   }

   private class CloseClickListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         // A plain finish sets no result of 10, so the list screen behind stays open.
         finish();
      }
   }

   private class ReportClickListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         Intent intent = new Intent(ProblemEntryActivity.this, ProblemReportActivity.class);
         // Started for a result, so finishing the report form with 10 also closes this screen.
         launchForResult(intent);
      }
   }
}

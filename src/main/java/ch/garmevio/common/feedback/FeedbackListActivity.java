/*
 * Shared screen that lists feedback items supplied by a subclass, shows an optional header text,
 * and offers a report button. Tapping an item puts its toBundle output into the extras of a
 * ProblemEntryActivity started through launchForResult, so a result of 10 from that screen also
 * closes this list. Subclasses provide the items, the header text and the action behind the report
 * button.
 */
package ch.garmevio.common.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import app.base.AboutIds;
import app.base.AboutListIds;
import app.base.application.AppBase;

public abstract class FeedbackListActivity extends FeedbackBaseActivity {
   private Button reportButton;
   private TextView emptyText;
   private ListView itemList;

   private void bindViews() {
      reportButton = findViewById(AboutIds.reportButton);
      emptyText = findViewById(AboutIds.emptyText);
      itemList = findViewById(AboutIds.itemList);
   }

   private void setupList() {
      // createItems is called only from onCreate, so the list holds the items present when the
      // screen was created.
      itemList.setAdapter(new FeedbackItemAdapter(this, createItems()));
      itemList.setClickable(true);
      itemList.setOnItemClickListener(new ItemClickListener());
   }

   private class ItemClickListener implements AdapterView.OnItemClickListener {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         FeedbackItem item = (FeedbackItem)itemList.getAdapter().getItem(position);
         Intent intent = new Intent(FeedbackListActivity.this, ProblemEntryActivity.class);
         // The detail screen rebuilds the item from these extras with FeedbackItem.fromBundle.
         intent.putExtras(item.toBundle());

         launchForResult(intent);
      }
   }

   private void setupReportButton() {
      reportButton.setOnClickListener(new ReportButtonListener());
   }

   protected AppBase getFeedbackApp() {
      return (AppBase)getApplication();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Must come before bindViews, since findViewById searches the layout set here.
      setContentView(AboutListIds.feedbackList);

      bindViews();

      setupReportButton();

      String emptyMessage = getEmptyMessage();

      // Only null hides the header; an empty string still leaves the view visible.
      if (emptyMessage != null) {
         emptyText.setVisibility(View.VISIBLE);
         emptyText.setText(emptyMessage);
      } else {
         emptyText.setVisibility(View.GONE);
      }

      setupList();
   }

   protected abstract List<FeedbackItem> createItems();

   protected abstract String getEmptyMessage();

   protected abstract void onReportRequested();

   private class ReportButtonListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         onReportRequested();
      }
   }
}

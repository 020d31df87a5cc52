/*
 * Lists the app's known issues under the knownIssuesHeader text, with items opening the shared
 * detail screen.
 */
package ch.garmevio.common.feedback;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import app.base.StringIds;

public class ProblemKnownListActivity extends FeedbackListActivity {
   @Override
   protected void onReportRequested() {
      // Reporting goes through the FAQ list first when any FAQ items exist; with zero FAQ items,
      // showFaq is false and ProblemReportActivity opens directly.
      boolean showFaq = getFeedbackApp().getFaqItems().size() > 0;
      Class<?> cls = showFaq ? ProblemFaqListActivity.class : ProblemReportActivity.class;

      Intent intent = new Intent(this, cls);
      launchForResult(intent);
   }

   @Override
   protected List<FeedbackItem> createItems() {
      List<FeedbackItem> items = new ArrayList<>();

      items.addAll(getFeedbackApp().getKnownIssues());

      return items;
   }

   @Override
   protected String getEmptyMessage() {
      return getString(StringIds.knownIssuesHeader);
   }
}

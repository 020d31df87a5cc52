/*
 * Lists the app's FAQ items under the faqHeader text. The report button opens the report form for
 * a result, so finishing that form closes this list as well.
 */
package ch.garmevio.common.feedback;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import app.base.StringIds;

public class ProblemFaqListActivity extends FeedbackListActivity {
   @Override
   protected void onReportRequested() {
      Intent intent = new Intent(this, ProblemReportActivity.class);
      launchForResult(intent);
   }

   @Override
   protected List<FeedbackItem> createItems() {
      List<FeedbackItem> items = new ArrayList<>();

      items.addAll(getFeedbackApp().getFaqItems());

      return items;
   }

   @Override
   protected String getEmptyMessage() {
      return getString(StringIds.faqHeader);
   }
}

/*
 * An FAQ entry that holds only the inherited question and answer. getType returns the FAQ icon
 * resource, and the public Bundle constructor lets FeedbackItem.fromBundle rebuild the entry by
 * reflection.
 */
package ch.garmevio.common.feedback;

import android.os.Bundle;

import app.base.AboutResIds;

public class FaqItem extends FeedbackItem {
   public FaqItem(String question, String answer) {
      super(question, answer);
   }

   @Override
   public int getType() {
      return AboutResIds.faqIcon;
   }

   @Override
   protected void readFields(Bundle bundle) {
      super.readFields(bundle);
   }

   @Override
   protected void writeFields(Bundle bundle) {
      super.writeFields(bundle);
   }

   public FaqItem(Bundle bundle) {
      super(bundle);
   }
}

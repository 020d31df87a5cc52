/*
 * A feedback item that also carries an issue id, which is saved under the "id" key and is what
 * KnownIssues uses when recording a vote.
 */
package ch.garmevio.common.feedback;

import android.os.Bundle;

import app.base.AboutResIds;

public class KnownIssueItem extends FeedbackItem {
   /**
    * Must stay without an initializer. The Bundle constructor sets it through readFields during
    * the super call, and an initializer would then overwrite that value.
    */
   public String issueId;

   public KnownIssueItem(String question, String answer, String issueId) {
      super(question, answer);
      this.issueId = issueId;
   }

   @Override
   public int getType() {
      return AboutResIds.knownIssueIcon;
   }

   @Override
   protected void readFields(Bundle bundle) {
      super.readFields(bundle);
      issueId = bundle.getString("id");
   }

   @Override
   protected void writeFields(Bundle bundle) {
      super.writeFields(bundle);
      bundle.putString("id", issueId);
   }

   public KnownIssueItem(Bundle bundle) {
      super(bundle);
   }
}

/*
 * Base type for list entries that pass between screens as a Bundle. toBundle stores the concrete
 * class name and lets subclasses add their fields. fromBundle loads that class by reflection and
 * calls its public (Bundle) constructor, which runs readFields. Each subclass must keep that
 * constructor and read back the same keys its writeFields writes.
 */
package ch.garmevio.common.feedback;

import android.os.Bundle;

import java.lang.reflect.Constructor;

public abstract class FeedbackItem {
   public String question;
   public String answer;

   public abstract int getType();

   public static FeedbackItem fromBundle(Bundle bundle) {
      FeedbackItem instance = null;

      try {
         String classname = bundle.getString("className");
         Class<?> cls = Class.forName(classname);
         Constructor<?> constructor = cls.getConstructor(new Class[] { Bundle.class });
         instance = (FeedbackItem)constructor.newInstance(bundle);
      } catch (Exception e) {
      }

      // Null when any reflection step fails, for example when the className key is missing or the
      // class has no public Bundle constructor.
      return instance;
   }

   protected void readFields(Bundle bundle) {
      question = bundle.getString("question");
      answer = bundle.getString("answer");
   }

   public Bundle toBundle() {
      Bundle result = new Bundle();

      result.putString("className", getClass().getName());
      writeFields(result);

      return result;
   }

   protected void writeFields(Bundle bundle) {
      bundle.putString("question", question);
      bundle.putString("answer", answer);
   }

   public FeedbackItem(String question, String answer) {
      this.question = question;
      this.answer = answer;
   }

   /**
    * readFields is overridable, so a subclass override runs here, before that subclass's own field
    * initializers.
    */
   public FeedbackItem(Bundle bundle) {
      readFields(bundle);
   }
}

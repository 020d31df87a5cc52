/*
 * Records votes for known issues and sends each vote as an HTTP GET. The
 * FEEDBACK_KNOWN_ISSUES_UPLOADED preferences map each issue id to a flag: false means pending, and
 * true means the server answered 200. uploadPending starts one background task per pending id. The
 * static uploading set keeps a second task from starting for an id whose request is still running.
 */
package ch.garmevio.common.feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.base.application.AppBase;

public class KnownIssues {
   // Votes whose upload task is still running
   private static final Set<String> uploading = new HashSet<>();

   private static class UploadIssueTask extends AsyncTask<Void, Void, Boolean> {
      private String issueId;
      private String voteUrl;

      public UploadIssueTask(String issueId, String voteUrl) {
         this.issueId = issueId;
         this.voteUrl = voteUrl;
      }

      /**
       * An IO failure or any status other than 200 counts as unreachable, which keeps the vote
       * pending; the connection is disconnected in every case.
       */
      private boolean isUrlReachable(String urlString) {
         try {
            URL url = new URL(urlString);
            HttpURLConnection urlc = (HttpURLConnection)url.openConnection();

            try {
               return (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
            } finally {
               urlc.disconnect();
            }
         } catch (IOException e) {
            return false;
         }
      }

      @Override
      protected Boolean doInBackground(Void... params) {
         return isUrlReachable(voteUrl);
      }

      @Override
      protected void onPostExecute(Boolean reachable) {
         // Removed whether or not the request succeeded, so a failed id can be sent again by a
         // later uploadPending call.
         uploading.remove(issueId);
         if (reachable) {
            SharedPreferences preferences = AppBase.getInstance().getSharedPreferences("FEEDBACK_KNOWN_ISSUES_UPLOADED", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean(issueId, true);
            editor.commit();
         }
      }
   }

   // Stores the vote as not yet uploaded, then tries to send all pending votes
   public static void recordIssue(String issueId) {
      SharedPreferences preferences = AppBase.getInstance().getSharedPreferences("FEEDBACK_KNOWN_ISSUES_UPLOADED", Context.MODE_PRIVATE);

      // An id that is already stored keeps its flag, so voting twice never turns a sent vote back
      // into pending.
      if (!preferences.contains(issueId)) {
         SharedPreferences.Editor editor = preferences.edit();

         editor.putBoolean(issueId, false);
         editor.commit();
      }

      uploadPending();
   }

   private static String buildVoteUrl(String issueId) {
      try {
         // The id and each diagnostics entry are URL-encoded as query parameters, and keys
         // containing AppLink are left out. For example, the id "a b" becomes VoteKnownIssue=a+b.
         String url = "https://bugcounter.example/bugcounter?VoteKnownIssue=" + URLEncoder.encode(issueId, "UTF-8");

         for (Map.Entry<String, String> entry : AppBase.getInstance().getDiagnostics().entrySet()) {
            if (!entry.getKey().contains("AppLink")) {
               url += "&" + URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
            }
         }

         return url;
      } catch (UnsupportedEncodingException e) {
         // With an empty URL, new URL throws a MalformedURLException; isUrlReachable catches it as
         // an IOException and returns false, so the vote stays pending.
         return "";
      }
   }

   public static void uploadPending() {
      SharedPreferences preferences = AppBase.getInstance().getSharedPreferences("FEEDBACK_KNOWN_ISSUES_UPLOADED", Context.MODE_PRIVATE);

      for (String issueId : preferences.getAll().keySet()) {
         // Checking the flag first means only pending ids are sent. uploading.add returns false
         // for an id already in flight, which skips it.
         if (!preferences.getBoolean(issueId, false) && uploading.add(issueId)) {
            String voteUrl = buildVoteUrl(issueId);
            new UploadIssueTask(issueId, voteUrl).execute();
         }
      }
   }
}

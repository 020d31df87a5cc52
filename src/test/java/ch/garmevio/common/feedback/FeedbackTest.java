package ch.garmevio.common.feedback;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import app.base.AboutIds;
import ch.garmevio.battery.Battery;
import ch.garmevio.common.aboutbox.AboutBox;
import ch.garmevio.standin.MakerServer;

import com.facebook.FacebookActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        MakerServer.start();
        // Async tasks wait in the paused executor until runAll, so the vote upload below runs only
        // when asked.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Battery.send(57, 0, 28f, 3.9f);
    }

    @After
    public void stopServer() {
        MakerServer.stop();
    }

    private Activity feedbackTabClick(int button) {
        // With no Tab extra, the feedback buttons are reached on the default page.
        AboutBox box = Robolectric.buildActivity(AboutBox.class, new Intent(app, AboutBox.class)).setup().get();
        box.findViewById(button).performClick();
        background.runAll(); // the more-apps tab beside it loads its list
        shadowOf(Looper.getMainLooper()).idle();
        // Builds the next started activity the way the system would.
        return open(shadowOf(box).getNextStartedActivity());
    }

    private static Activity open(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Intent click(Activity activity, int button) {
        activity.findViewById(button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Unwraps chooser intents, nested ones too, down to the intent the chooser would launch.
        while (Intent.ACTION_CHOOSER.equals(started.getAction())) {
            started = started.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        return started;
    }

    private void installSharingApp(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        // Each call adds one more handler for plain-text ACTION_SEND, so handlers accumulate
        // within a test.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    @Test
    public void shareButtonsStartTheirIntents() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        Activity share = feedbackTabClick(AboutIds.like_button);

        Intent general = click(share, AboutIds.generalButton);
        assertEquals(Intent.ACTION_SEND, general.getAction());
        assertTrue(general.getStringExtra(Intent.EXTRA_TEXT).contains("Battery Pro"));
        assertEquals("mailto", click(share, AboutIds.emailButton).getData().getScheme());
        assertEquals(FacebookActivity.class.getName(), click(share, AboutIds.facebookButton).getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, click(share, AboutIds.inviteButton).getAction());

        installSharingApp("com.example.mail");
        // With no Twitter app among the handlers, the tweet goes to the web intent address.
        assertTrue(click(share, AboutIds.twitterButton).getDataString().startsWith("http://twitter.com/intent/tweet"));
        installSharingApp("com.twitter.android");
        // Once the Twitter package handles ACTION_SEND, the share is addressed to it by package.
        Intent tweet = click(share, AboutIds.twitterButton);
        assertEquals("com.twitter.android", tweet.getPackage());
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).contains("Battery Pro"));
    }

    @Test
    public void problemReportReachesTheEmailWithTheDiagnostics() {
        Activity faq = feedbackTabClick(AboutIds.problem_button);
        assertTrue(faq instanceof ProblemFaqListActivity); // no known issue on an ordinary install
        ListView items = faq.findViewById(AboutIds.itemList);
        items.performItemClick(null, 0, 0);
        IntentForResult toEntry = shadowOf(faq).getNextStartedActivityForResult();
        Activity entry = open(toEntry.intent);
        // An ordinary install has no known issue to vote on, so the vote button is hidden.
        assertEquals(View.GONE, entry.findViewById(AboutIds.voteButton).getVisibility());
        entry.findViewById(AboutIds.reportButton).performClick();
        IntentForResult toReport = shadowOf(entry).getNextStartedActivityForResult();

        Activity report = open(toReport.intent);
        report.findViewById(AboutIds.nextButton).performClick();
        ((EditText) report.findViewById(AboutIds.messageInput)).setText("It drains overnight");
        report.findViewById(AboutIds.continueButton).performClick();
        // Send is disabled before the confirmation box is checked.
        assertTrue(!report.findViewById(AboutIds.sendButton).isEnabled());
        ((CheckBox) report.findViewById(AboutIds.confirmCheckBox)).setChecked(true);
        report.findViewById(AboutIds.sendButton).performClick();

        Intent mail = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // ACTION_SEND with a mailto selector limits the choice to email apps while keeping the
        // extras.
        assertEquals("mailto", mail.getSelector().getData().getScheme());
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith("It drains overnight"));
        // The diagnostics follow the typed message: the version lines, then the app settings.
        assertTrue(body.contains("AppVersion: 7.5\nVersion: pro\n"));
        assertTrue(body.contains("AppSetting.Calibrations: 0"));

        // Results are handed back innermost first, and each one finishes the activity that
        // receives it, closing the chain.
        shadowOf(entry).receiveResult(toReport.intent, shadowOf(report).getResultCode(), null);
        shadowOf(faq).receiveResult(toEntry.intent, shadowOf(entry).getResultCode(), null);
        assertTrue(entry.isFinishing() && faq.isFinishing());
    }

    @Test
    public void voteOnAKnownIssueReachesTheCounter() {
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE; // on the SD card: widgets may vanish
        Activity known = feedbackTabClick(AboutIds.problem_button);
        assertTrue(known instanceof ProblemKnownListActivity);
        ((ListView) known.findViewById(AboutIds.itemList)).performItemClick(null, 0, 0);
        Activity entry = open(shadowOf(known).getNextStartedActivityForResult().intent);
        entry.findViewById(AboutIds.voteButton).performClick();
        // The vote is sent on the background executor, and the uploaded flag is stored once it
        // completes.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("FEEDBACK_KNOWN_ISSUES_UPLOADED", 0)
                .getBoolean("common_known_issue_widget_question", false));
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(AboutIds.alertButtons)).getChildAt(0).performClick();
        assertEquals(10, shadowOf(entry).getResultCode()); // closes the chain

        // From the known-issue list, reporting leads on to the general FAQ list.
        known.findViewById(AboutIds.reportButton).performClick();
        assertEquals(ProblemFaqListActivity.class.getName(),
                shadowOf(known).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}

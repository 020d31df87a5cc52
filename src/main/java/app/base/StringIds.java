/*
 * Copies string resource ids used by the about, feedback, sharing, translation and pro screens
 * from the generated R class into int constants under local names.
 */
package app.base;

import com.bergamot.celltool.R;

public final class StringIds {
	public static final int buy_pro = R.string.buy_pro;
	/**
	 * cancel and cancelButton are separate string resources, as are ok and okButton below, so
	 * editing the text of one leaves the other unchanged.
	 */
	public static final int cancel = R.string.cancel;
	public static final int cancelButton = R.string.cancelButton;
	public static final int copyright_version = R.string.copyright_version;
	/**
	 * The recipient comes as two separate resources, a first and a last part; neither constant
	 * holds the whole value on its own.
	 */
	public static final int emailRecipientFirst = R.string.emailRecipientFirst;
	public static final int emailRecipientLast = R.string.emailRecipientLast;
	public static final int faqHeader = R.string.faqHeader;
	public static final int inviteText = R.string.inviteText;
	public static final int issueVoted = R.string.issueVoted;
	public static final int knownIssuesHeader = R.string.knownIssuesHeader;
	public static final int languagesTitle = R.string.languagesTitle;
	public static final int ok = R.string.ok;
	public static final int okButton = R.string.okButton;
	public static final int open_pro = R.string.open_pro;
	public static final int packages_label = R.string.packages_label;
	public static final int reportInfo = R.string.reportInfo;
	public static final int reportNote = R.string.reportNote;
	public static final int reportSubject = R.string.reportSubject;
	public static final int shareChooserTitle = R.string.shareChooserTitle;
	public static final int shareSubject = R.string.shareSubject;
	public static final int shareText = R.string.shareText;
	/**
	 * shareTwitterText is a resource of its own, apart from shareText, so the two messages can
	 * differ.
	 */
	public static final int shareTwitterText = R.string.shareTwitterText;
	public static final int tab_about = R.string.tab_about;
	public static final int tab_feedback = R.string.tab_feedback;
	public static final int tab_more_apps = R.string.tab_more_apps;
	/**
	 * The translation dialog has separate title, message and subject resources; the subject is not
	 * reused for the title.
	 */
	public static final int translation_dialog_message = R.string.translation_dialog_message;
	public static final int translation_dialog_title = R.string.translation_dialog_title;
	public static final int translation_subject = R.string.translation_subject;
	public static final int widgetIssueAnswer = R.string.widgetIssueAnswer;
	public static final int widgetIssueQuestion = R.string.widgetIssueQuestion;
	public static final int yes = R.string.yes;
}

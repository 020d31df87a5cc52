/*
 * Gives the about, feedback, more-apps and dialog screens int constants, each copied from a layout
 * id in the generated R class.
 */
package app.base;

import com.bergamot.celltool.R;

public final class AboutListIds {
	public static final int about_box = R.layout.about_box;
	public static final int about_info_fragment = R.layout.about_info_fragment;
	public static final int alertDialog = R.layout.alert_dialog;
	public static final int checkBoxItem = R.layout.check_box_item;
	public static final int feedbackList = R.layout.feedback_list;
	public static final int feedback_fragment = R.layout.feedback_fragment;
	public static final int feedback_item = R.layout.feedback_item;
	/**
	 * listItem points at the feedback_list_item layout, while list_item further down points at the
	 * list_item layout; they are two different resources.
	 */
	public static final int listItem = R.layout.feedback_list_item;
	public static final int list_header = R.layout.list_header;
	public static final int list_item = R.layout.list_item;
	public static final int more_apps_fragment = R.layout.more_apps_fragment;
	public static final int optionItem = R.layout.option_item;
	public static final int optionsDialog = R.layout.options_dialog;
	public static final int problemEntry = R.layout.problem_entry;
	public static final int problemReport = R.layout.problem_report;
	public static final int sectionItem = R.layout.section_item;
	public static final int separatorItem = R.layout.separator_item;
	public static final int share = R.layout.share;
}

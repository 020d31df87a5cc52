/*
 * Shows one color scheme, taken from the "scheme" argument, as a draggable battery preview and
 * eleven colored rows for 0 to 100 percent. For custom schemes it also offers color editing
 * through three preset buttons and a color picker. Resumed fragments are kept in a static list so
 * that moving the battery level in one moves it in all, and activating a scheme refreshes the
 * others' buttons. An in-progress edit is written to settings on pause and restored on resume.
 * Editing is driven by EditState, and updateButtons turns each state into button visibility.
 */
package ch.garmevio.battery.core.color_schemes_preference;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.chart.colors.ColorSchemes;
import app.chart.colors.CustomColorScheme;
import app.theme.Theme;

import ch.garmevio.battery.core.settings.ColorSchemeSettings;
import ch.garmevio.common.heavy.BatteryView;
import ch.garmevio.common.heavy.ColorPicker;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ColorSchemeFragment extends Fragment {
	/**
	 * Battery level shared by all fragments, so a newly resumed one opens at the level last chosen
	 * anywhere.
	 */
	private static float sharedLevel = 1f;
	/**
	 * Fragments between onResume and onPause. Level changes and activation refreshes are broadcast
	 * to these.
	 */
	private static List<ColorSchemeFragment> instances = new ArrayList<ColorSchemeFragment>(5);
	/**
	 * Time of each scheme's last pause in milliseconds, keyed by scheme name. onResume uses it to
	 * restore editing after a pause shorter than 3000 ms.
	 */
	private static HashMap<String, Long> lastEditTimes = new HashMap<String, Long>();

	private Theme scheme;
	private View rootView;
	private BatteryView batteryView;
	private ColorPicker colorPicker;
	private LinearLayout[] lines;
	private ImageView activeIcon;
	private TextView titleView;
	private TextView summaryView;
	private ImageButton activateButton;
	private ImageButton editButton;
	private ImageButton revertButton;
	private View editPanel;
	private Button edit100Button, edit50Button, edit0Button;

	/**
	 * NO_EDIT is used for schemes that are not CustomColorScheme. CAN_EDIT shows the edit button,
	 * and EDITING shows the presets, picker and revert button.
	 */
	enum EditState {NO_EDIT, CAN_EDIT, EDITING};
	private EditState editState;
	/**
	 * True once the working copy differs from what was loaded. It enables the activate button
	 * while editing and is cleared when leaving EDITING.
	 */
	private boolean modified;

	private BatteryView.OnChangeListener levelListener = new BatteryView.OnChangeListener() {
		
		@Override
		public void onValueChanged(float value) {
			// Stored before the broadcast so fragments resumed later start at the same value.
			sharedLevel = value;
			for(ColorSchemeFragment instance : instances) {
				// The sender is skipped because its view already has the value. The others take it
				// through setLevelSilently, which detaches their listener so they don't broadcast
				// it back.
				if(instance != ColorSchemeFragment.this)
					instance.setLevelSilently(value);
			}
			updateLineHighlights();
		}
	};
	
	private OnTouchListener touchListener = new OnTouchListener() {
		// Reused on every touch event instead of allocating per event.
		Rect r = new Rect();
		int[] location = new int[2];
		
		// Moves the view's local drawing rect to screen coordinates so it can be compared with the
		// raw event position.
		private boolean isInside(View view, int x, int y) {
			view.getDrawingRect(r);
			view.getLocationOnScreen(location);
			r.offset(location[0], location[1]);
			return r.contains(x, y); 
		}
		
		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_UP ||
					event.getAction() == MotionEvent.ACTION_MOVE) {
				// Horizontal swipes are ignored, so swiping across rows doesn't change the level.
				// Only vertical drags and releases pick a row.
				if(!Tools.isHorizontalSwipe(event)) {
					int x = (int)event.getRawX();
					int y = (int)event.getRawY();
					for (int i = 0; i < lines.length; i++) {
						final int stepValue = i * 10;
						if(isInside(lines[i], x, y)) {
							// Row i maps to i*10 percent, so touching row 7 gives 0.7.
							float value = stepValue / 100f;
							// Skips setValue when the level is already that row's value, so a drag
							// within one row doesn't refire the change listener on every move.
							if(Math.abs(value - batteryView.getValue()) > 0.001f) {
								batteryView.setValue(value);
							}
						}
					}
				}
			}
			// The event is always consumed, even outside every row.
			return true;
		}
	};

	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.mButtonActivate:
				// Confirming an edit first writes the custom scheme under its own name, then falls
				// through to make it the current scheme like a plain activation.
				if(editState == EditState.EDITING) {
					if(scheme instanceof CustomColorScheme) {
						CustomColorScheme s = (CustomColorScheme)scheme;
						ColorSchemeSettings.saveScheme(s.getName(), s);
					}
					setEditState(EditState.CAN_EDIT);
				}
				saveScheme();
				break;
			case R.id.mButtonEdit:
				setEditState(EditState.EDITING);
				break;
			case R.id.mButtonRevert:
				// Drops the working copy by reloading the scheme by name. The CAN_EDIT switch
				// below hides the picker and clears modified.
				scheme = ColorSchemes.findScheme(scheme.getName());
				bindScheme(scheme);
				setEditState(EditState.CAN_EDIT);
				break;
			}
		}
	};
	
	private void saveScheme() {
		ColorSchemeSettings.ColorSchemeHelper.setCurrentScheme(scheme);
		bindScheme(scheme);
		updateButtons();
		// The other fragments' active icon and activate button depend on which scheme is current,
		// so they are refreshed as well.
		for(ColorSchemeFragment f : instances) {
			if(f != ColorSchemeFragment.this)
				f.refreshButtons();
		}
	}
	
	private void bindScheme(Theme scheme) {
		fillLines(scheme);
		batteryView.setColorScheme(scheme);
		// The title is read from the field. Every caller passes that same field.
		titleView.setText(this.scheme.getTitle());
	}
	
	/**
	 * Compares the working copy against the scheme stored under its name, or the built-in one of
	 * that name if none is stored. Only indexes both arrays share are checked, so a length
	 * difference alone returns false.
	 */
	private boolean isSchemeModified(CustomColorScheme newScheme, CustomColorScheme oldScheme) {
		int[] colors1 = oldScheme.getColors();
		PointF[] points1 = oldScheme.getPoints();
		CustomColorScheme tmp = ColorSchemeSettings.loadScheme(newScheme.getName(), null);
		if(tmp == null)
			tmp = (CustomColorScheme)ColorSchemes.findScheme(newScheme.getName());
		int[] colors2 = tmp.getColors();
		PointF[] points2 = tmp.getPoints();
		for (int i = 0; i < Math.min(colors1.length, colors2.length); i++) {
			if(colors1[i] != colors2[i])
				return true;
		}
		for (int i = 0; i < Math.min(points1.length, points2.length); i++) {
			if(points1[i].x != points2[i].x || points1[i].y != points2[i].y)
				return true;
		}
		return false;
	}

	private OnClickListener presetClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			selectPreset((Integer)v.getTag());
		}
	};

	/**
	 * value is 100, 50 or 0 for a three-color scheme, or -2 for a single-color one. Only the first
	 * three repaint the preset buttons. The chosen button gets a white top, and each bottom shows
	 * the scheme color at its level.
	 */
	private void selectPreset(int value) {
		if(value >= 0) {
			setButtonColors(edit100Button, value==100 ? Color.WHITE : Color.DKGRAY, scheme.getColor(1f));
			setButtonColors(edit50Button, value==50 ? Color.WHITE : Color.DKGRAY, scheme.getColor(0.5f));
			setButtonColors(edit0Button, value==0 ? Color.WHITE : Color.DKGRAY, scheme.getColor(0));
		}
		// With -2 the preview moves to the middle, because -2/100 is not a valid level.
		if(value == -2)
			batteryView.setValue(0.5f);
		else
			batteryView.setValue(value / 100f);
		PointF[] points = ((CustomColorScheme)scheme).getPoints();
		LinearLayout hlayout = (LinearLayout)colorPicker.getParent();
		// Points index 0, 1 and 2 belong to 0, 50 and 100 percent. Gravity lines the picker up
		// with the matching preset button. The tag keeps the level for colorChangedListener.
		switch(value) {
		case -2: //single-color scheme
			hlayout.setGravity(Gravity.CENTER_VERTICAL);
			colorPicker.setTag(new Integer(0));
			colorPicker.setSelectorPosition(points[0]);
			break;
		case 0:
			hlayout.setGravity(Gravity.BOTTOM);
			colorPicker.setTag(new Integer(0));
			colorPicker.setSelectorPosition(points[0]);
			break;
		case 50:
			hlayout.setGravity(Gravity.CENTER_VERTICAL);
			colorPicker.setTag(new Integer(50));
			colorPicker.setSelectorPosition(points[1]);
			break;
		case 100:
			hlayout.setGravity(Gravity.TOP);
			colorPicker.setTag(new Integer(100));
			colorPicker.setSelectorPosition(points[2]);
			break;
		}
		colorPicker.setVisibility(View.VISIBLE);
	}

	
	private ColorPicker.OnColorChangedListener colorChangedListener = new ColorPicker.OnColorChangedListener() {
		
		@Override
		public void onColorChanged(int newColor) {
			if(scheme instanceof CustomColorScheme) {
				// The picker tag turns into a color index through value / 50: 0 gives 0, 50 gives
				// 1, 100 gives 2. The single-color case also tags 0.
				int value = (Integer)colorPicker.getTag();
				((CustomColorScheme)scheme).setColor(value / 50, colorPicker.getColor(), colorPicker.getSelectorPosition());
				setButtonColors(edit100Button, value==100 ? Color.WHITE : Color.DKGRAY, scheme.getColor(1f));
				setButtonColors(edit50Button, value==50 ? Color.WHITE : Color.DKGRAY, scheme.getColor(0.5f));
				setButtonColors(edit0Button, value==0 ? Color.WHITE : Color.DKGRAY, scheme.getColor(0));
				bindScheme(scheme);
				markModified();
			}
		}
	};

	private void bindViews(View view) {
		batteryView = (BatteryView)view.findViewById(R.id.mBatteryView);
		colorPicker = (ColorPicker)view.findViewById(R.id.mColorPicker);
		// One row per 10 percent from 0 to 100. Ids are looked up by name ("mLine0", "mLine10" and
		// so on). rootView must already be set, because its context supplies the package name.
		lines = new LinearLayout[11];
		for (int i = 0; i < lines.length; i++) {
			int id = getResources().getIdentifier("mLine"+(i*10), "id", rootView.getContext().getPackageName());
			lines[i] = (LinearLayout)view.findViewById(id);
		}
		activeIcon = (ImageView)view.findViewById(R.id.mIsActive);
		titleView = (TextView)view.findViewById(R.id.mSchemeTitle);
		summaryView = (TextView)view.findViewById(R.id.mSchemeSummary);
		activateButton = (ImageButton)view.findViewById(R.id.mButtonActivate);
		editButton = (ImageButton)view.findViewById(R.id.mButtonEdit);
		revertButton = (ImageButton)view.findViewById(R.id.mButtonRevert);
		editPanel = view.findViewById(R.id.mEditColorButtonsPanel);
		edit100Button = (Button)view.findViewById(R.id.mEdit100);
		edit50Button = (Button)view.findViewById(R.id.mEdit50);
		edit0Button = (Button)view.findViewById(R.id.mEdit0);
		
		activateButton = (ImageButton)view.findViewById(R.id.mButtonActivate);
	}
	
	private void setLevelSilently(float value) {
		batteryView.setOnChangeListener(null);
		batteryView.setValue(value);
		batteryView.setOnChangeListener(levelListener);
		updateLineHighlights();
	}
	
	private void refreshButtons() {
		updateButtons();
	}
	
	private boolean isActiveScheme() {
		return ColorSchemeSettings.ColorSchemeHelper.getCachedScheme().getName().equals(scheme.getName());
	}
	
	/**
	 * A single-color scheme always returns -2. Otherwise it returns the preset saved by onPause,
	 * or 100 if none was saved.
	 */
	private int getInitialLevel(CustomColorScheme scheme) {
		return scheme.getColorCount() == 1 ? -2 : ColorSchemeSettings.getEditingColorNumber(scheme.getName(), 100);
	}
	
	private void markModified() {
		modified = true;
		updateButtons();
	}
	
	private View wrapWithAspectLayout(View view) {
		// Only large and extra-large screens are wrapped. The view is centered in a full-size
		// layout and sized to a fixed aspect ratio, using half the screen on extra-large and three
		// quarters on large.
		if(Tools.isLargeScreen() || Tools.isXLargeScreen()) {
			float screenPortion; //portion of the screen that can be used
			float treshold;
			if(Tools.isXLargeScreen()) {
				screenPortion = 0.5f;
			}
			else {
				screenPortion = 0.75f;
			}
			DisplayMetrics display = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
			float aspectRatio = (float)display.widthPixels / display.heightPixels;
			float width, height; //in PIXELS
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				treshold = 1.94f;
				// The screen dimension that limits the size is scaled first. Example: an
				// extra-large landscape 1920x1080 screen has a ratio of 1.78, which is below 1.94.
				// Width becomes 960 and height 960/1.94, which is 494 after the int cast.
				if(aspectRatio > treshold) { //wider than the target, height limits
					height = display.heightPixels * screenPortion;
					width = height * treshold;
				}
				else {
					width = display.widthPixels * screenPortion;
					height = width / treshold;
				}
			}
			else {
				treshold = 0.7407407f;
				// Example: a large portrait 1200x1920 screen has a ratio of 0.625, which is below
				// the target. Width becomes 900 and height 900/0.7407407, which is 1215.
				if(aspectRatio > treshold) { //wider than the target, height limits
					height = display.heightPixels * screenPortion;
					width = height * treshold;
				}
				else {
					width = display.widthPixels * screenPortion;
					height = width / treshold;
				}
			}
			LinearLayout wrap = new LinearLayout(view.getContext());
			wrap.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			wrap.setGravity(Gravity.CENTER);
			view.setLayoutParams(new LinearLayout.LayoutParams((int)width, (int)height));
			wrap.addView(view);
			return wrap;
		}
		else {
			return view;
		}
	}
	
	/**
	 * Expects a LayerDrawable background with GradientDrawables at layers 0 and 2. Any other
	 * background is left untouched, and layer 1 is never recolored.
	 */
	private void setButtonColors(Button button, int topColor, int bottomColor) {
		Drawable d = button.getBackground();
		if(d instanceof LayerDrawable) {
			LayerDrawable ld = (LayerDrawable)d;
			d = ld.getDrawable(0);
			Drawable d2 = ld.getDrawable(2);
			if(d instanceof GradientDrawable && d2 instanceof GradientDrawable) {
				((GradientDrawable)d).setColor(topColor);
				((GradientDrawable)d2).setColor(bottomColor);
			}
		}
	}

	
	private void setEditState(EditState state) {
		editState = state;
		// Entering EDITING opens the picker at the saved or default preset. Any other state hides
		// it and discards the modified flag.
		if(editState == EditState.EDITING)
			selectPreset(getInitialLevel((CustomColorScheme)scheme));
		else {
			colorPicker.setVisibility(View.GONE);
			modified = false;
		}
		updateButtons();
	}
	
	/**
	 * Unlike setEditState, this marks the scheme modified, so a working copy restored in onResume
	 * can be activated straight away.
	 */
	private void startEditing(int levelToSelect) {
		editState = EditState.EDITING;
		modified = true;
		selectPreset(levelToSelect);
		updateButtons();
	}
	
	private void setListeners() {
		batteryView.setOnChangeListener(levelListener);
		// The listener goes on the label, the color box and the row, so a touch on any part of a
		// row reaches it.
		for (int i = 0; i < lines.length; i++) {
			TextView text = (TextView)lines[i].findViewById(R.id.mText);
			View colorBox = lines[i].findViewById(R.id.mColorBox);
			text.setOnTouchListener(touchListener);
			colorBox.setOnTouchListener(touchListener);
			lines[i].setOnTouchListener(touchListener);
		}
		activateButton.setOnClickListener(clickListener);
		editButton.setOnClickListener(clickListener);
		revertButton.setOnClickListener(clickListener);
		edit100Button.setOnClickListener(presetClickListener);
		edit50Button.setOnClickListener(presetClickListener);
		edit0Button.setOnClickListener(presetClickListener);
		colorPicker.setOnColorChangedListener(colorChangedListener);
	}

	private void fillLines(Theme scheme) {
		for (int i = 0; i < lines.length; i++) {
			final int stepValue = i * 10;
			TextView text = (TextView)lines[i].findViewById(R.id.mText);
			View colorBox = lines[i].findViewById(R.id.mColorBox);
			text.setText(""+stepValue);
			// Dark schemes dim every label except 0, 50 and 100. The mask keeps the RGB and caps
			// alpha at 0x40. Repeated binds leave it at 0x40, because 0x40 & 0x40 is 0x40.
			if(scheme.isDark() && stepValue != 0 && stepValue != 50 && stepValue != 100)
				text.setTextColor(text.getCurrentTextColor() & 0x40FFFFFF);
			colorBox.setBackgroundColor(scheme.getColor(stepValue / 100f));
			text.setTag(new Integer(stepValue));
			colorBox.setTag(new Integer(stepValue));
			lines[i].setTag(new Integer(stepValue));
		}
	}
	
	private void updateButtons() {
		boolean isActive = isActiveScheme();
		// NO_EDIT and CAN_EDIT differ only in whether the edit button shows.
		switch(editState) {
		case NO_EDIT:
			editPanel.setVisibility(View.GONE);
			activeIcon.setVisibility(View.VISIBLE);
			activeIcon.setEnabled(isActive);
			editButton.setVisibility(View.GONE);
			revertButton.setVisibility(View.GONE);
			activateButton.setVisibility(isActive ? View.GONE : View.VISIBLE);
			activateButton.setEnabled(true);
			summaryView.setText(isActive ? getString(R.string.color_scheme_active) : "");
			break;
		case CAN_EDIT:
			editPanel.setVisibility(View.GONE);
			activeIcon.setVisibility(View.VISIBLE);
			activeIcon.setEnabled(isActive);
			editButton.setVisibility(View.VISIBLE);
			revertButton.setVisibility(View.GONE);
			activateButton.setVisibility(isActive ? View.GONE : View.VISIBLE);
			activateButton.setEnabled(true);
			summaryView.setText(isActive ? getString(R.string.color_scheme_active) : "");
			break;
		case EDITING:
			int colorCount = ((CustomColorScheme)scheme).getColorCount();
			editPanel.setVisibility(View.VISIBLE);
			// Preset buttons appear only for three-color schemes. Single-color schemes edit their
			// one color directly through the -2 preset.
			edit0Button.setVisibility(colorCount == 3 ? View.VISIBLE : View.GONE);
			edit50Button.setVisibility(colorCount == 3 ? View.VISIBLE : View.GONE);
			edit100Button.setVisibility(colorCount == 3 ? View.VISIBLE : View.GONE);
			if(modified) {
				activeIcon.setVisibility(View.INVISIBLE);
			}
			else {
				activeIcon.setVisibility(View.VISIBLE);
				activeIcon.setEnabled(isActive);
			}
			editButton.setVisibility(View.GONE);
			revertButton.setVisibility(View.VISIBLE);
			activateButton.setVisibility(View.VISIBLE);
			// While editing, activation is allowed only once something has changed.
			activateButton.setEnabled(modified);
			if(modified)
				summaryView.setText(R.string.color_scheme_modified);
			else
				summaryView.setText(isActive ? getString(R.string.color_scheme_active) : "");
			break;
		}
	}
	
	private void updateLineHighlights() {
		for (int i = 0; i < lines.length; i++) {
			int batteryPercent = Math.round(batteryView.getValue() * 100);
			// The distance from the level, in percent, is capped at 10. Example: at 73 percent,
			// row 70 has distance 3 and alpha 64 - 19.2, giving 44. Row 80 gets 19, and rows 10 or
			// more away get 0.
			int distance = Math.min(Math.abs(i*10 - batteryPercent), 10);
			TextView text = (TextView)lines[i].findViewById(R.id.mText);
			int alpha = (int) (64 - 64 * ((float)distance / 10));
			text.setBackgroundColor(Color.argb(alpha, Color.red(Color.WHITE), Color.green(Color.WHITE), Color.blue(Color.WHITE)));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removed so a paused fragment gets no more level broadcasts.
		instances.remove(this);
		if(scheme instanceof CustomColorScheme) {
			CustomColorScheme s = (CustomColorScheme)scheme;
			//store current editing state, so that we can resurrect it later
			ColorSchemeSettings.setEditingTempSaved(s.getName(), editState == EditState.EDITING);
			if(editState == EditState.EDITING) {
				// The working copy is stored under a separate name so that the saved scheme itself
				// stays unchanged. The picker tag records which preset was open.
				ColorSchemeSettings.saveScheme(s.getName()+"versionEditing", s);
				ColorSchemeSettings.setEditingColorNumber(s.getName(), (Integer)colorPicker.getTag());
			}
			lastEditTimes.put(s.getName(), System.currentTimeMillis());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		instances.add(this);
		// Applies the shared level with the listener detached, as setLevelSilently does, so
		// resuming doesn't broadcast.
		batteryView.setOnChangeListener(null);
		batteryView.setValue(sharedLevel);
		batteryView.setOnChangeListener(levelListener);
		updateLineHighlights();
		if(scheme instanceof CustomColorScheme) { //custom scheme
			CustomColorScheme s = (CustomColorScheme)scheme;
			if(ColorSchemeSettings.isEditingTempSaved(s.getName())) {
				CustomColorScheme backup = ColorSchemeSettings.loadScheme(s.getName()+"versionEditing", null); //may return null !
				Long lastEditTime = lastEditTimes.get(s.getName());
				// A pause shorter than 3000 ms restores editing even when the backup matches the
				// stored scheme.
				boolean persistantState = lastEditTime != null && System.currentTimeMillis() - lastEditTime < 3000;
				if(persistantState || isSchemeModified(s, backup)) {
					// The working copy is rebuilt from the backup's colors and points, keeping the
					// name and title of the scheme from the arguments.
					scheme = new CustomColorScheme(s.getName(), s.getTitle(), backup.getColors(), backup.getPoints());
					startEditing(getInitialLevel((CustomColorScheme)scheme));
				}
				else {
					// The backup equals the stored scheme and the pause was long, so the edit flag
					// is cleared and editing ends.
					ColorSchemeSettings.setEditingTempSaved(s.getName(), false);
					setEditState(EditState.CAN_EDIT);
				}
			}
			else {
				setEditState(EditState.CAN_EDIT);
			}
		}
		else { //basic scheme
			setEditState(EditState.NO_EDIT);
		}
		// Runs after any restore, so the rows and preview show the working copy.
		bindScheme(scheme);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_scheme, container, false);
		rootView = wrapWithAspectLayout(rootView);
		bindViews(rootView);
		setListeners();
		// The scheme must be set here, because onResume reads it right away.
		scheme = (Theme) getArguments().get("scheme");
		batteryView.setChangeByHandMode(true);
		// These Integer tags are what presetClickListener passes to selectPreset.
		edit100Button.setTag(100);
		edit50Button.setTag(50);
		edit0Button.setTag(0);
		return rootView;
	}
}

/*
 * Shows a post-workout summary with the prepare, work, rest, cool-down and total times from
 * WorkoutTimer, plus a seven-day strip marking days that have journal entries or are today.
 * onClose builds the layout and wires its clicks; onClick records the session on OK, dismisses on
 * cancel, and toggles a show-again checkbox that can open a confirmation dialog whose answer
 * overrides the toggle.
 */
package com.zenmelin.workout.quarotia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.calendar2.JournalDatabase;
import app.tts.events.DontShowAgainDialog;
import app.ui2.ErrorLogger;
import app.ui2.Preferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class WellDoneDialog extends BaseScreen {
	/**
	 * enabled mirrors the checkbox; enableTouched makes OK write the stored flag only if the user
	 * changed it.
	 */
	private boolean enabled=true,enableTouched=false;
	
	public WellDoneDialog() {
		this.animated=false;
	}
	
	private static final void setTimeText(final View rootView, final int id, final int value) {
		try {
			setTextString(rootView, id, formatTime(value));
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	private static final void setAllTimes(final View rootView) {
		setTimeText(rootView, R.id.pre_time, WorkoutTimer.prepareSeconds);
		setTimeText(rootView, R.id.workout_time, WorkoutTimer.workSeconds);
		setTimeText(rootView, R.id.rest_time, WorkoutTimer.restSeconds);
		setTimeText(rootView, R.id.cooldown_time, WorkoutTimer.coolDownSeconds);
		// Total is the sum of the four phases, e.g. 10+300+60+120 gives 490 seconds.
		setTimeText(rootView, R.id.total_time, WorkoutTimer.prepareSeconds+WorkoutTimer.workSeconds+WorkoutTimer.restSeconds+WorkoutTimer.coolDownSeconds);
	}
		
	@Override
	public final void onClose() {
		this.rootView=this.showLayout(R.layout.layout_well_done);
		if(this.rootView!=null) {
			setTextString(this.rootView, R.id.title, "Well Done !");
			setAllTimes(this.rootView);
			setClickListenerIds(this.rootView, this, R.id.ok,R.id.cancel,R.id.enable);
			fillDays();
			setCardTouchId(this.rootView, R.id.cardview);
		}
	}

	private final void fillDays() {
		try {
			final Calendar today=new GregorianCalendar();
			final int year=today.get(Calendar.YEAR);
			final int month=today.get(Calendar.MONTH);
			final int day=today.get(Calendar.DATE);
			final DateFormat fmt=new SimpleDateFormat("EEE",Locale.getDefault());
			final Calendar date=Calendar.getInstance();
			// Setting DAY_OF_WEEK moves the date within the current week to the configured first
			// day; 1 is Calendar.SUNDAY.
			date.set(Calendar.DAY_OF_WEEK,Preferences.system().readInt("first_day_of_week", 1));
			final ViewGroup dates0 = findViewGroup(this.rootView, R.id.date_container);
			final JournalDatabase db=new JournalDatabase(BaseScreen.activity);
			for(int i=0;i<7;i++) {
				final ViewGroup lay=(ViewGroup) dates0.getChildAt(i);
				final int year2=date.get(Calendar.YEAR);
				// Month is made 1-based for display; hasDay gets it back 0-based, and today's
				// month is compared as month+1.
				final int month2=date.get(Calendar.MONTH)+1;
				final int day2=date.get(Calendar.DATE);						
				final String wdName=fmt.format(date.getTime());						
				final String txt=wdName+"\n"+month2+"/"+day2;
				final TextView dayTxt=(TextView)lay.getChildAt(0);									
				dayTxt.setText(txt);
				// Advanced only after this day's fields are read, so the marker test below uses
				// the day just shown.
				date.add(Calendar.DAY_OF_WEEK, 1); // move to next day 
				// Today is always marked, even before the session is recorded.
				if(db.hasDay(year2, month2-1, day2) || (year2==year && month2==month+1 && day2==day)) lay.getChildAt(1).setVisibility(View.VISIBLE);
			}
			db.close();
		}catch(Exception e) {ErrorLogger.log(e);}
	}
	
	@Override
	public final void onClick(final View v) {
		// Clicks are ignored while screenId is -1.
		if(this.screenId==-1) return;
		final int id = v.getId();
		if(id==R.id.ok) {
			// Listeners are detached first so repeated taps cannot record twice.
			setClickListenerIds(this.rootView, null, R.id.ok,R.id.cancel);
			// The stored flag is the inverse of enabled: unchecked stores true.
			if(enableTouched) DefaultRecords.setDefaultFlag(1472013378448L, !this.enabled);
			WorkoutTimer.recordQuarotia();
			WorkoutTimer.showCalendar(true);
		} else if(id==R.id.cancel) {
			setClickListenerIds(this.rootView, null, R.id.ok,R.id.cancel);
		} else if(id==R.id.enable) {
			enableTouched=true;
			this.enabled=!this.enabled;
			setTextDrawableRight(this.rootView, R.id.enable, -1, this.enabled?R.drawable.new_checked_on_small:R.drawable.new_checked_off_small);
			if(!this.enabled) {
				// The callback sets enabled to the inverse of dontShow, so declining the dialog
				// ticks the box again.
				new DontShowAgainDialog(BaseScreen.getString2(R.string.well_done_new), new DontShowAgainDialog.ResultCallback() {
					@Override
					public void onResult(final boolean dontShow) {
						WellDoneDialog.this.enabled=!dontShow;
						setTextDrawableRight(WellDoneDialog.this.rootView, R.id.enable, -1, WellDoneDialog.this.enabled?R.drawable.new_checked_on_small:R.drawable.new_checked_off_small);
					}
				}).onClose();
			} 
			// Toggling returns early and leaves the dialog open.
			return;
		} else {
			return;
		}
		// Reached only after OK or cancel.
		onClose();
	}
}

/*
 * Full-screen date picker that starts at a given date and changes the year, month or day with
 * vertical scrolls, speaking each change. The horizontal position of a scroll picks the field: the
 * left third for the year, the middle third for the month and the right third for the day.
 * Scrolling up increases the field and scrolling down decreases it; the year is clamped to 1900
 * through 2050, while the month and day wrap around. One Calendar holds the state, and each change
 * rewrites it and redraws three text switchers through refreshDate, while getDate reads it back.
 */
package com.elvator.support.app;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextSwitcher;

import com.elvator.common.EffectPlayer;
import com.elvator.common.SpeakManager;
import com.elvator.support.R;
import com.elvator.support.text.Formatter;

import java.util.Calendar;
import java.util.Date;

public class DatePickDialog extends FullScreenDialog {
	/**
	 * Holds the picked date; both scroll handlers and getDate read and write this one instance.
	 */
	private final Calendar calendar = Calendar.getInstance();
	private final Date defaultValue;
	private TextSwitcher mYearSwitcher, mMonthSwitcher, mDaySwitcher;
	private final String promptText;

	public DatePickDialog(Context context, String promptText, Date defaultValue) {
		super(context);

		this.promptText = promptText;
		this.defaultValue = defaultValue;
	}

	public Date getDate() {
		return calendar.getTime();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_date);

		mYearSwitcher = findViewById(R.id.year);
		// The dialog itself serves as the view factory for each switcher.
		mYearSwitcher.setFactory(this);

		mMonthSwitcher = findViewById(R.id.month);
		mMonthSwitcher.setFactory(this);

		mDaySwitcher = findViewById(R.id.day);
		mDaySwitcher.setFactory(this);

		calendar.setTime(defaultValue);
		// Speaks the starting date once as the dialog opens.
		refreshDate(true);

		compatIceCream(R.id.RelativeLayout);
		// screenWidth stays 0 until onCreate runs, and the scroll handlers divide the screen by it.
		screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
	}
	
	private int screenWidth = 0;

	@Override
	public void onScrollDown(int x) {
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		// With a width of 1080, x up to 360 picks the year, 361 to 720 the month, and anything
		// above 720 the day.
		if(x <= screenWidth/3){//年份
			// The year stops at 1900 instead of going lower.
			year = year <= 1900 ? 1900 : year-1;
			EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_LINE_SWITCH);
			SpeakManager.getInstance().speak((year) + getContext().getString(R.string.year));
		}else if(x > screenWidth/3 && x <= screenWidth*2/3){//月份
			// The month wraps from January to December without changing the year.
			month = month == Calendar.JANUARY ? Calendar.DECEMBER : month -1;
			EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_LINE_SWITCH);
			SpeakManager.getInstance().speak((month+1) + getContext().getString(R.string.month));
		}else if(x > screenWidth*2/3){//日
			// The day wraps from 1 to the last day of the month shown before the change.
			day = day == 1 ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : day -1;
			EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_LINE_SWITCH);
			SpeakManager.getInstance().speak((day) + getContext().getString(R.string.day));
		}
	
		//先把日设为1再改年月，避免日期溢出到下个月，日再单独限定在当月最大天数内
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		// Example: from 31 March 2024, a month step down gives February; with the day first set to
		// 1, the month's maximum is 29, so the day is clamped from 31 to 29.
		if (day > calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
		{
			day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		}
		calendar.set(Calendar.DAY_OF_MONTH, day);
		refreshDate(false);
	}

	@Override
	public void onScrollUp(int x) {
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		if(x <= screenWidth/3){//年份
			// The year stops at 2050 instead of going higher.
			year = year >= 2050 ? 2050 : year+1 ;
			EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_LINE_SWITCH);
			SpeakManager.getInstance().speak((year) + getContext().getString(R.string.year));
		}else if(x > screenWidth/3 && x <= screenWidth*2/3){//月份
			month = month== Calendar.DECEMBER ? Calendar.JANUARY : month +1;
			EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_LINE_SWITCH);
			SpeakManager.getInstance().speak((month+1) + getContext().getString(R.string.month));
		}else if(x > screenWidth*2/3){//日
			// Uses the current month's length, so 30 April wraps to 1 while 30 May goes to 31.
			day = day == calendar.getActualMaximum(Calendar.DAY_OF_MONTH) ? 1 : day+1;
			EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_LINE_SWITCH);
			SpeakManager.getInstance().speak((day) + getContext().getString(R.string.day));
		}
		
		//先把日设为1再改年月，避免日期溢出到下个月，日再单独限定在当月最大天数内
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		// Example: from 29 February 2024, a year step up to 2025 finds a maximum of 28, so the day
		// becomes 28.
		if (day > calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
		{
			day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		}
		calendar.set(Calendar.DAY_OF_MONTH, day);
		refreshDate(false);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A tap reads the whole current date aloud without consuming the event.
		SpeakManager.getInstance().speak(Formatter.formatDate(getContext(), calendar.getTimeInMillis()));
		return false;
	}

	@Override
	public String optCancelText() {
		return getContext().getString(R.string.slide_left_to_cance);
	}

	@Override
	public String optOkText() {
		return getContext().getString(R.string.slide_right_to_conf);
	}

	@Override
	public String optPromptText() {
		return promptText +  getContext().getString(R.string.slide_up_and_down_t);
	}

	/**
	 * Requires onCreate to have found the switchers. The month is shown plus one because Calendar
	 * months count from zero, so January shows as 1.
	 */
	public void refreshDate(boolean speak) {
		mYearSwitcher.setText(String.valueOf(calendar.get(Calendar.YEAR)));
		mMonthSwitcher.setText(String.valueOf(calendar.get(Calendar.MONTH) + 1));
		mDaySwitcher.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));

		if (speak)
			SpeakManager.getInstance().speak(Formatter.formatDate(getContext(), calendar.getTimeInMillis()));
	}
}

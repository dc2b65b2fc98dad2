/*
 * Runs the calendar's main screen. It holds a month grid (MonthView) and a twelve-image year grid
 * in one container, and both are driven by one shared GregorianCalendar, currentDate. Buttons,
 * swipes, taps and dialogs all change currentDate or the day data, then call refreshCalendar or
 * updateYearView to redraw. refreshTitle reads the session records and sets licenseLevel, which
 * controls the day dialogs, event creation and the start-from-year option; it may also start a
 * LoadTask, whose completion returns through onResult. onCreate builds the views and listeners,
 * but the first display happens in onResume, which shows the month or the year grid according to
 * viewMode.
 */
package com.solvalix.calendar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.solvalix.support.AppSession;
import com.solvalix.support.LoadListener;
import com.solvalix.support.LoadTask;
import com.solvalix.support.Logger;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class MainActivity extends AppCompatActivity
		implements LoadListener {

	public static int MODE_YEAR = 1;
	public static int MODE_MONTH = 2;
	/**
	 * Decides which grid is visible and which cell type findDayCellAt matches. showMonthView and
	 * showYearView set it, and onCreate and onResume also set it directly before calling one of
	 * them.
	 */
	public int viewMode = MODE_MONTH;
	
	MonthView v;
	TextView txtTitle;
	TextView twSelectedDayType;
	TextView twCurrentDayComment;
	LinearLayout mLayout;
	LinearLayout mSysCalEvents;
	LinearLayout vDay;
	ScrollView vEvents;

	AppCompatTextView twTitleMonth;
	AppCompatTextView twTitleEvents;

	ImageButton btn12m;

	LoadTask loadTask;
	GregorianCalendar currentDate;
	GregorianCalendar todayDate;
	String[] monthNames;
	SharedPreferences prefs;
	LinearLayout vYear;

	DayRecord selectedDay = null;
	/**
	 * Stays zero until refreshTitle parses a level from the session records, and keeps the last
	 * parsed value after that. Any value above zero unlocks the day dialogs, event creation and
	 * the start-from-year preference.
	 */
	int licenseLevel = 0;
	// month shown before switching to the year view, -1 while not in that mode
	int savedMonth = -1;
	/**
	 * When true, the screen opens on the year grid, back from a month returns to the year grid,
	 * and the 12-month toggle is hidden. It is read from p_startFromYear only while licenseLevel
	 * is above zero.
	 */
	boolean startFromYear = false;

	/**
	 * Moves currentDate by one day, month or year depending on the arrow pressed, then redraws.
	 * GregorianCalendar.add clamps the day, so 31 March minus one month gives 28 or 29 February.
	 */
	View.OnClickListener listenerNav = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnPrew:
				currentDate.add(GregorianCalendar.DATE, -1);
				break;
				case R.id.btnPrew1:
					currentDate.add(GregorianCalendar.MONTH, -1);
					break;
				case R.id.btnPrewYear:
				currentDate.add(GregorianCalendar.YEAR, -1);
				break;
				case R.id.btnNext:
				currentDate.add(GregorianCalendar.DATE, 1);
				break;
				case R.id.btnNext1:
				currentDate.add(GregorianCalendar.MONTH, 1);
				break;
				case R.id.btnNextYear:
				currentDate.add(GregorianCalendar.YEAR, 1);
				break;
			}
			refreshCalendar();
		}

	};

	View.OnClickListener listenerTop = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			Intent intent = null;
			// btn12m toggles the view in place, btnThemes opens ThemesActivity, and any other
			// button wired to this listener (the options button) opens OptionsActivity.
			switch (id) {
				case R.id.btn12m:
				toggleYearMode();
				break;
				case R.id.btnThemes:
				intent = new Intent(MainActivity.this, ThemesActivity.class);
				break;
				default:
				intent = new Intent(MainActivity.this, OptionsActivity.class);
				break;
			}
			if (intent != null)
				startActivity(intent);
		}
	};

	/**
	 * Tints an ImageButton white while it is pressed and clears the tint on release. It always
	 * returns false so the touch still reaches the button's click listener.
	 */
	View.OnTouchListener listenerButtons = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (v instanceof ImageButton) {
					ImageButton b = (ImageButton) v;

					b.setColorFilter(Color.WHITE,
							PorterDuff.Mode.SRC_ATOP);
				} else
					return false;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (v instanceof ImageButton) {
					ImageButton b = (ImageButton) v;

					b.clearColorFilter();
				} else
					return false;
			} else
				return false;
			v.invalidate();
			return false;
		}
	};


	@Override
	@SuppressLint("ClickableViewAccessibility")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView inflates the layout so the views pick it up;
		// requestWindowFeature must also be called before content is set.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			setTheme(android.R.style.Theme_Material_NoActionBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) { // статусбра и панель навигации черного цвета
			getWindow().getDecorView().setBackgroundColor(Color.BLACK);
			getWindow().setNavigationBarColor(Color.BLACK);
		}

		monthNames = getResources().getStringArray(R.array.month_caption);
		String[] weekDaysNames = getResources().getStringArray(
				R.array.wd_caption);

		currentDate = (GregorianCalendar) Calendar.getInstance();
		todayDate = (GregorianCalendar) Calendar.getInstance();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Must run before the start-from-year check below, because this is where licenseLevel is
		// parsed; without it the check would see zero.
		refreshTitle();


		if (prefs != null) {
			if (licenseLevel>0)
				startFromYear = ( prefs.getInt("p_startFromYear",startFromYear?1:0)==1 );
		}

		// Year mode starts on 1 January of the current year, the same date showYearView uses.
		if (startFromYear) {
			viewMode = MODE_YEAR;
			currentDate.set(GregorianCalendar.MONTH, GregorianCalendar.JANUARY);
			currentDate.set(GregorianCalendar.DAY_OF_MONTH, 1);
		} else {
			viewMode = MODE_MONTH;

			Intent intent = getIntent();
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					int appWidgetId = extras.getInt(
							AppWidgetManager.EXTRA_APPWIDGET_ID,
							AppWidgetManager.INVALID_APPWIDGET_ID);
					// A positive "m" extra moves the shown month forward by that many months and
					// selects its 1st. A zero or negative offset leaves today selected.
					int monthsToLoad = extras.getInt("nm", 0);
					int month_offset = extras.getInt("m", 0);
					if (currentDate != null && month_offset > 0) {
						currentDate.add(GregorianCalendar.MONTH, month_offset);
						currentDate.set(GregorianCalendar.DAY_OF_MONTH, 1);
					}
				}
			}
		}


		{
			LinearLayout vTitle = (LinearLayout) findViewById(R.id.mTitle);
			txtTitle = (TextView) findViewById(R.id.twTitle);
			twSelectedDayType = (TextView) findViewById(R.id.twDayType);
			twCurrentDayComment = (TextView) findViewById(R.id.twComment);
			mLayout = (LinearLayout) findViewById(R.id.mLayout);
			mSysCalEvents = (LinearLayout) findViewById(R.id.lSysCalEvents);

			vDay = (LinearLayout) findViewById(R.id.mDay);
			vEvents = (ScrollView) findViewById(R.id.mEvents);
			// The day panel and the events list stay hidden until showMonthView runs from
			// onResume.
			vDay.setVisibility(View.GONE);
			vEvents.setVisibility(View.GONE);

			twTitleMonth = (AppCompatTextView) findViewById(R.id.twTitleMonth);
			twTitleEvents = (AppCompatTextView) findViewById(R.id.twTitleEvents);

			ImageButton btnNext = (ImageButton) findViewById(R.id.btnNext);
			ImageButton btnNext1 = (ImageButton) findViewById(R.id.btnNext1);
			ImageButton btnNextYear = (ImageButton) findViewById(R.id.btnNextYear);
			ImageButton btnPrew = (ImageButton) findViewById(R.id.btnPrew);
			ImageButton btnPrew1 = (ImageButton) findViewById(R.id.btnPrew1);
			ImageButton btnPrewYear = (ImageButton) findViewById(R.id.btnPrewYear);
			btnNext.setOnClickListener(listenerNav);
			btnNext.setOnTouchListener(listenerButtons);
			btnNext1.setOnClickListener(listenerNav);
			btnNext1.setOnTouchListener(listenerButtons);
			btnNextYear.setOnClickListener(listenerNav);
			btnNextYear.setOnTouchListener(listenerButtons);
			btnPrew.setOnClickListener(listenerNav);
			btnPrew.setOnTouchListener(listenerButtons);
			btnPrew1.setOnClickListener(listenerNav);
			btnPrew1.setOnTouchListener(listenerButtons);
			btnPrewYear.setOnClickListener(listenerNav);
			btnPrewYear.setOnTouchListener(listenerButtons);

			ImageButton btnThemes = (ImageButton) findViewById(R.id.btnThemes);
			btn12m = (ImageButton) findViewById(R.id.btn12m);
			ImageButton btnOptions = (ImageButton) findViewById(R.id.btnOptions);
			btn12m.setOnClickListener(listenerTop);
			btn12m.setOnTouchListener(listenerButtons);
			btn12m.setImageResource(R.drawable.y12m);
			btnThemes.setOnClickListener(listenerTop);
			btnThemes.setOnTouchListener(listenerButtons);
			btnOptions.setOnClickListener(listenerTop);
			btnOptions.setOnTouchListener(listenerButtons);

			ImageButton btnSaveComment = (ImageButton) findViewById(R.id.btnSaveComment);
			// Each day-action button checks licenseLevel at click time, so a level set later by
			// refreshTitle takes effect without rebinding. An unlicensed tap shows the upgrade
			// dialog instead.
			btnSaveComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (licenseLevel > 0) {
						showCommentDialog();
					} else
						ThisApp.showProDialog(MainActivity.this, 1);
				}
			});

			ImageButton btnDayType = (ImageButton) findViewById(R.id.btnDayType);
			btnDayType.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (licenseLevel > 0) {
						showDayTypeDialog();
					} else
						ThisApp.showProDialog(MainActivity.this, 1);
				}
			});

			ImageButton btnDayOpts = (ImageButton) findViewById(R.id.btnDayOpts);
			btnDayOpts.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (licenseLevel > 0) {
						showDayOptionsDialog();
					} else
						ThisApp.showProDialog(MainActivity.this, 1);
				}
			});


			ImageButton btnAddEventToCalendar = (ImageButton) findViewById(R.id.btnAddEventToCalendar);
			btnAddEventToCalendar.setOnTouchListener(listenerButtons);
			btnAddEventToCalendar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (licenseLevel > 0) {
						// Opens the system event editor prefilled with a one-hour slot starting
						// now (end = begin + 3,600,000 ms) and an empty title.
						Calendar beginTime = Calendar.getInstance();
						Intent intent = new Intent(Intent.ACTION_EDIT);
						intent.setType("vnd.android.cursor.item/event");
						intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis());
						intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, beginTime.getTimeInMillis() + 60*60*1000);
						intent.putExtra("title", "");
						startActivity(intent);
					} else
						ThisApp.showProDialog(MainActivity.this, 1);
				}
			});

		}

		// The dialogs below read and write day notes, marks and types through this view's prefs,
		// which is the same preferences object.
		v = new MonthView(this, prefs);
		// A horizontal drag scrolls the grid with the finger. Once the finger is more than 100 dp
		// from the down point (200 px at density 2), the swipe commits: touchActive is cleared so
		// later moves are ignored until the next ACTION_DOWN, the month changes, and the view
		// slides out and back in.
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View view, MotionEvent event) {
				if (event == null) return true;
				int cuX = (int) event.getX();
				int cuY = (int) event.getY();
				int action = event.getAction();
				float dp = getResources().getDisplayMetrics().density;
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						touchActive = true;
						downX = cuX;
						lastTouchX = cuX;
						break;
					case MotionEvent.ACTION_MOVE:
						if (!touchActive) break;
						view.scrollBy(lastTouchX - cuX, 0);
						lastTouchX = cuX;
						if (Math.abs(downX-cuX)>100*dp) {
							touchActive = false;
							if (downX>cuX) {
								// Slides off to the left over 300 ms, then resets the drag scroll,
								// jumps to the right edge and slides in over 200 ms. currentDate
								// changes immediately, so the new month is drawn before the
								// slide-in starts.
								view.animate().setDuration(300).x(-v.getWidth()).setListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(final Animator animation) {
										super.onAnimationEnd(animation);
										view.scrollTo(0, 0);
										view.setX(v.getWidth());
										view.animate().setDuration(200).x(0).setListener(new AnimatorListenerAdapter() {
											@Override
											public void onAnimationEnd(final Animator animation) {
												super.onAnimationEnd(animation);
											}
										});
									}
								});
								// scroll down
								currentDate.add(GregorianCalendar.MONTH, 1);
							} else {
								// scroll up
								view.animate().setDuration(150).x(v.getWidth()).setListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(final Animator animation) {
										super.onAnimationEnd(animation);
										view.scrollTo(0, 0);
										view.setX(-v.getWidth());
										view.animate().setDuration(150).x(0).setListener(new AnimatorListenerAdapter() {
											@Override
											public void onAnimationEnd(final Animator animation) {
												super.onAnimationEnd(animation);
											}
										});
									}
								});
								currentDate.add(GregorianCalendar.MONTH, -1);
							}
							// Landing on today's month selects today; any other month selects the
							// 1st. For example, with today on 15 March, swiping from February
							// lands on 15 March and swiping on to April lands on 1 April.
							if (todayDate.get(GregorianCalendar.MONTH) == currentDate.get(GregorianCalendar.MONTH)
									&& todayDate.get(GregorianCalendar.YEAR) == currentDate.get(GregorianCalendar.YEAR)
									)
								currentDate.set(GregorianCalendar.DAY_OF_MONTH, todayDate.get(GregorianCalendar.DAY_OF_MONTH));
							else
								currentDate.set(GregorianCalendar.DAY_OF_MONTH, 1);
							refreshCalendar();
						}
						break;
					case MotionEvent.ACTION_UP:
						// A release short of the swipe threshold undoes the drag. The moves
						// scrolled by downX minus the last x in total, and this scrolls back by
						// the same amount when the final x equals the last one. A release past the
						// threshold was already handled by the swipe.
						if (Math.abs(downX-cuX)<100*dp) {
							view.scrollBy(cuX-downX, 0);
						} else {
							break;
						}

						// a short tap selects the day under the finger
						if (Math.abs(downX-cuX)<10)
							if (view instanceof ViewGroup) {
								int cellX = (int) event.getRawX();
								int cellY = (int) event.getRawY();
								View w = findDayCellAt((ViewGroup) view, cellX, cellY);
								if (w != null && w instanceof WeekCell) {
									WeekCell c = (WeekCell) w;
									// A new calendar built from the cell's fields replaces
									// currentDate; refreshCalendar then draws it and looks up
									// selectedDay for it.
									currentDate = new GregorianCalendar(c.cellYear, c.cellMonth, c.cellDay);
								} else
									break;
							} else
								break;
						else
							break;
						refreshCalendar();
						break;
				}
				return true;
			}

		});
		mLayout.addView(v);

		// The year grid is inflated without attaching (false) and added after the month view. Both
		// views live in mLayout, and only their visibility decides which one shows.
		vYear = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.w12v3, mLayout,
				false);

		// The cell bitmaps are sized from the measured ImageView sizes, which are zero before
		// layout, so every layout pass redraws them.
		vYear.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
				updateYearView();
			}
		});

		// Uses the same drag and 100 dp swipe handling as the month grid and shares the downX,
		// lastTouchX and touchActive fields with it. A swipe here changes the year, and any
		// release under the threshold hit-tests the month images.
		vYear.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View view, MotionEvent event) {
				if (event == null) return true;
				int cuX = (int) event.getX();
				int cuY = (int) event.getY();
				int action = event.getAction();
				float dp = getResources().getDisplayMetrics().density;
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						touchActive = true;
						downX = cuX;
						lastTouchX = cuX;
						break;
					case MotionEvent.ACTION_MOVE:
						if (!touchActive) break;
						view.scrollBy(lastTouchX - cuX, 0);
						lastTouchX = cuX;
						if (Math.abs(downX-cuX)>100*dp) {
							touchActive = false;
							if (downX>cuX) {
								view.animate().setDuration(300).x(-vYear.getWidth()).setListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(final Animator animation) {
										super.onAnimationEnd(animation);
										view.scrollTo(0, 0);
										view.setX(vYear.getWidth());
										view.animate().setDuration(200).x(0).setListener(new AnimatorListenerAdapter() {
											@Override
											public void onAnimationEnd(final Animator animation) {
												super.onAnimationEnd(animation);
											}
										});
									}
								});
								currentDate.add(GregorianCalendar.YEAR, 1);
							} else {
								view.animate().setDuration(150).x(vYear.getWidth()).setListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(final Animator animation) {
										super.onAnimationEnd(animation);
										view.scrollTo(0, 0);
										view.setX(-vYear.getWidth());
										view.animate().setDuration(150).x(0).setListener(new AnimatorListenerAdapter() {
											@Override
											public void onAnimationEnd(final Animator animation) {
												super.onAnimationEnd(animation);
											}
										});
									}
								});
								currentDate.add(GregorianCalendar.YEAR, -1);
							}
							// After a year swipe, the date is set to 1 January of the new year
							// before the grid is rebuilt.
							currentDate.set(GregorianCalendar.DAY_OF_MONTH, 1);
							currentDate.set(GregorianCalendar.MONTH, GregorianCalendar.JANUARY);
							updateYearView();
						}
						break;
					case MotionEvent.ACTION_UP:
						if (Math.abs(downX-cuX)<100*dp) {
							view.scrollBy(cuX-downX, 0);
							// No tap-distance check is made here: any release under the swipe
							// threshold opens the month whose image is under the finger.
							if (view instanceof ViewGroup) {
								int cellX = (int) event.getRawX();
								int cellY = (int) event.getRawY();
								View w = findDayCellAt((ViewGroup) view, cellX, cellY);
								if (w != null && w instanceof ImageView) {
									ImageView im = (ImageView) w;
									// the tag holds the month number 1..12
									int month = (Integer) im.getTag();
									currentDate.set(GregorianCalendar.DAY_OF_MONTH, 1);
									currentDate.set(GregorianCalendar.MONTH, month - 1);
									// the toggle opens the year view again from this month
									savedMonth = -1;
									btn12m.setImageResource(R.drawable.y12m);
									showMonthView();
								}
							}
						}
						break;
				}
				return true;
			}
		});
		mLayout.addView(vYear);
	}

	/**
	 * Rebuilds the year grid. The title shows the year, and each ImageView with id m1 to m12 gets
	 * its month number as a tag, which the tap handler reads back. Each cell also gets a bitmap
	 * sized to that cell from a single renderer.
	 */
	private void updateYearView() {
		if (vYear == null) {
			return;
		}

		CalendarBitmapRenderer renderer = new CalendarBitmapRenderer(MainActivity.this, currentDate, 12);

		if (twTitleMonth != null)
			twTitleMonth.setText("" + currentDate.get(GregorianCalendar.YEAR));

		for (int m = 1; m <= 12; m++) {
			int mid = getResources().getIdentifier("m" + m, "id", getPackageName());
			if (mid > 0) {
				ImageView im = (ImageView) vYear.findViewById(mid);
				if (im != null) {
					int cellW = im.getMeasuredWidth();
					int cellH = im.getMeasuredHeight();
					im.setTag(m);

					// Cells of 8 px or less, including unmeasured ones at 0, are skipped; the
					// layout listener calls this method again once the sizes are known.
					if (cellW > 8 && cellH > 8) {
						Bitmap b = renderer.renderBitmap(MainActivity.this, cellW, cellH);
						im.setImageBitmap(b);
					}
				}
			}

		}
	}

	/**
	 * Searches depth-first for the first day cell whose on-screen rectangle contains the raw
	 * point: a WeekCell in month mode, an ImageView in year mode. A match found in a nested group
	 * is returned only if it is shown; null means nothing was hit.
	 */
	private View findDayCellAt(ViewGroup vGroup, int X, int Y) {
		int gcount = vGroup.getChildCount();
		for (int i = 0; i<gcount;i++) {
			View c = vGroup.getChildAt(i);
			if ( viewMode==MODE_MONTH && (c instanceof WeekCell) ||
					viewMode==MODE_YEAR && (c instanceof ImageView )
					) {
				int[] loc = new int[2];
				c.getLocationOnScreen(loc);
				Rect frameRect = new Rect(loc[0], loc[1], loc[0] + c.getWidth(), loc[1] + c.getHeight());
				if (frameRect.contains(X, Y)) {
					return c;
				}

			} else if (c instanceof ViewGroup) {
				View r = findDayCellAt((ViewGroup) c, X, Y);
				if (r!=null && r.isShown())
					return r;
			}
		}
		return null;
	}

	/**
	 * With start-from-year on, back from a month returns to the year grid instead of closing the
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		if (startFromYear && viewMode==MODE_MONTH)
		showYearView();
		else
		finish();
	}


/**
 * Shows the month grid with the day panel and events list, hides the year grid, and redraws for
 * currentDate; refreshCalendar also sets selectedDay.
 */
private void showMonthView() {
	viewMode = MODE_MONTH;
	vDay.setVisibility(View.VISIBLE);
	vEvents.setVisibility(View.VISIBLE);

	vYear.setVisibility(View.GONE);
	v.setVisibility(View.VISIBLE);
	v.updateCalendar(currentDate, licenseLevel);

	refreshCalendar();
}

/**
 * Resets currentDate to 1 January of its year before drawing, so the month and day are lost;
 * toggleYearMode keeps the month in savedMonth so it can restore it.
 */
private void showYearView() {
		viewMode = MODE_YEAR;
		currentDate.set(GregorianCalendar.DAY_OF_MONTH, 1);
		currentDate.set(GregorianCalendar.MONTH, GregorianCalendar.JANUARY);

		vDay.setVisibility(View.GONE);
		vEvents.setVisibility(View.GONE);
		v.setVisibility(View.GONE);
		vYear.setVisibility(View.VISIBLE);
		updateYearView();
}

private void prepareLoad() {
}

	/**
	 * Edits the free-text note for currentDate. It needs a licence and a selectedDay, and
	 * updateCalendar sets selectedDay only when the month view's cache holds a record for that
	 * date; otherwise nothing opens.
	 */
	void showCommentDialog() {
		if (licenseLevel < 1) {
			ThisApp.showProDialog(MainActivity.this, 1);
			return;
		}

		if (selectedDay == null)
			return;
		final EditText input_edit = new EditText(this);

		input_edit.setText(DayRecord.loadNote(currentDate, v.prefs));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.day_comment_title_dialog);

		builder.setView(input_edit);

		builder.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// A failed save is logged, and the calendar is redrawn either way, which
					// reloads the note shown for the day.
					DayRecord.saveNote(currentDate, v.prefs, input_edit.getText().toString());
				} catch (Exception e) {
					Logger.logException(e);
				}
				refreshCalendar();
			}
		});

		builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = builder.create();

		alertDialog.show();
	}

	void showDayOptionsDialog() {
		if (licenseLevel < 1) {
			ThisApp.showProDialog(MainActivity.this, 1);
			return;
		}

		if (selectedDay == null)
			return;
		// The listener below toggles this array in place, and Apply passes the array to setMarks;
		// Cancel just closes the dialog.
		final boolean[] checked = selectedDay.getMarks();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.day_opts_title_dialog);

		builder.setMultiChoiceItems(R.array.day_opts_array, checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				try {
					checked[which] = isChecked;
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		});

		builder.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					selectedDay.setMarks(currentDate, v.prefs, checked);
				} catch (Exception e) {
					Logger.logException(e);
				}
				refreshCalendar();
			}
		});

		builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = builder.create();

		alertDialog.show();
	}

	void showDayTypeDialog() {
		if (licenseLevel<1) {
			ThisApp.showProDialog(MainActivity.this, 1);
			return;
		}

		if (selectedDay==null)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.day_type_title_dialog);

		// The single-choice listener does nothing. The list starts on the current day type, and
		// the choice is read from the dialog's ListView when Apply is pressed.
		builder.setSingleChoiceItems(R.array.day_type_array, selectedDay.getDayType(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					AlertDialog ad = (AlertDialog)dialog;
					ListView l = ad.getListView();
					// getCheckedItemPosition gives the chosen row index, which is stored as the
					// day's status for currentDate before the redraw.
					selectedDay.setStatus(currentDate, v.prefs, l.getCheckedItemPosition());
					updateCalendar(true);
				} catch (Exception e) {
					Logger.logException(e);
				}
			}

		});

		builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = builder.create();

		alertDialog.show();
	}

@Override
public void showWarning(String text) {

}

@Override
public void showStatus(String message) {

}

	/**
	 * Acts only on result level 6: it schedules the next load with the changed-file count, clears
	 * loadTask so startLoad can run again, and refreshes the title, which may change licenseLevel.
	 */
	@Override
	public void onResult(int resultLevel, int filesChanged) {
		if (resultLevel == 6) {
			ThisApp.scheduleNextLoad(filesChanged);
			loadTask = null;
			clearLoadState();
			refreshTitle();
		}
	}

	private void clearLoadState() {

}

	/**
	 * Runs after onCreate and on every return to this screen. It re-reads the start-from-year
	 * preference, and only if it changed resets currentDate to 1 January or the 1st of today's
	 * month, in today's year. It then shows the grid for the current mode.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		boolean wasStartFromYear = startFromYear;
		if (prefs != null && licenseLevel > 0)
			startFromYear = ( prefs.getInt("p_startFromYear", wasStartFromYear?1:0)==1 );
		if (wasStartFromYear != startFromYear) {
			if (startFromYear) {
				viewMode = MODE_YEAR;
				currentDate = new GregorianCalendar(todayDate.get(GregorianCalendar.YEAR), GregorianCalendar.JANUARY, 1);
			} else {
				viewMode = MODE_MONTH;
				currentDate = new GregorianCalendar(todayDate.get(GregorianCalendar.YEAR), todayDate.get(GregorianCalendar.MONTH), 1);
			}
		}
		// The toggle is hidden in start-from-year mode, where back navigation returns to the year
		// grid instead.
		btn12m.setVisibility(startFromYear ? View.GONE : View.VISIBLE);
		refreshTitle();
		if (viewMode == MODE_MONTH)
			showMonthView();
		else if (viewMode == MODE_YEAR)
			showYearView();
	}

	@Override
	protected void onStop() {
		// Asks the widgets to update before the activity stops.
		ThisApp.updateWidgets();
		super.onStop();
	}

	/**
	 * Reads the session records to set licenseLevel and the title text. From the record expiry it
	 * decides whether to clear the stored records and whether to trigger a reload.
	 */
	public void refreshTitle() {
		long LastLoad = prefs.getLong("db_LastLoad", 0);
		long curTime = System.currentTimeMillis();
		long lastnewver = prefs.getLong("lastNewVerDialog", 0);
		// d10 is ten days in ms (864,000,000), dTurbo is now minus ten days and d20 is now minus
		// twenty. For example, an expiry 15 days ago gives licExpire = -5 days, so the Pro title
		// gets "*" and a reload may start, while licExpired = +5 days keeps the records. At 25
		// days ago licExpired is negative, so "rc" is removed and vs is dropped.
		long d10 = 60 * 24 * 10 * 60 * 1000L, dTurbo = curTime - d10, d20 = dTurbo - d10;
		AppSession session = new AppSession(this,ThisApp.infoData);
		String[] vs = session.loadRecords();
		long licExpire = session.expiryTime-dTurbo;

			if (licExpire<0) {
				long licExpired = session.expiryTime-d20;
				if (licExpired<0) {
				prefs.edit().remove("rc").apply();
				vs = null;
			}

			// A reload is started only in the past-expiry branch, and only if the last load is
			// older than five minutes (300,000 ms) and the next load is due (db_NextLoad, which
			// puts off the retry after a failed load); startLoad itself ignores the call while a
			// task is running.
			if (LastLoad < (curTime - 5 * 60 * 1000L) && prefs.getLong("db_NextLoad", 0) < curTime)
					startLoad("");
		}

		String title = getString(R.string.stUnReg);
		if (vs != null) {
			// vs[1] must be "calendar" and vs[20] holds the level. A non-numeric level leaves
			// licenseLevel unchanged, and only levels 1 to 3 show the Pro title.
			if (vs[1] != null && vs[1].equals("calendar")) {
				// register
				if (vs[20] != null) {
					try {
						licenseLevel = Integer.parseInt(vs[20]);
					} catch (Exception e) {
					}
					if (licenseLevel >= 1 && licenseLevel <= 3) {
						title = getString(R.string.stPro);
						if (licExpire<0)
							title = title + "*";
					}
				}

				// On API 23 and above, the background load job is scheduled whenever none is
				// pending.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !DbLoadJobService.isJobPending())
					DbLoadJobService.scheduleJob(false);

				if (vs[2] != null && vs[2].equals(getPackageName())) {
				}

				// The timestamp is rewritten at most once per minute.
				if ((curTime - lastnewver) > (1000L * 60L)) {
					prefs.edit().putLong("lastNewVerDialog", curTime).apply();
				}
			}
		}
		if (txtTitle !=null)
			txtTitle.setText(getString(R.string.app_name) +" - "+ title);
	}

	void refreshCalendar() {
		updateCalendar(false);
	}

	/**
	 * Redraws around currentDate. It clears selectedDay first, sets the month title and the date
	 * line, lets the month view reload, then fills the day panel and event list from the view's
	 * cache and event loader.
	 */
	void updateCalendar(boolean onlyDay) {
		String monthStr = "";
		selectedDay = null;

		if (currentDate == null)
			return;

		if (monthNames != null)
			monthStr = monthNames[currentDate.get(GregorianCalendar.MONTH)];
		// For example, a caption "March" for March 2024 becomes "MARCH 2024".
		if (monthStr != null)
			monthStr = monthStr.toUpperCase()+" "+currentDate.get(GregorianCalendar.YEAR);
		if (twTitleMonth != null)
			twTitleMonth.setText(monthStr);

		if (twTitleEvents!=null) {
			// For example, 5 March 2024 becomes "05.03.2024"; MONTH is zero-based, hence the +1.
			String selDate = String.format("%02d.%02d.%04d", currentDate.get(GregorianCalendar.DAY_OF_MONTH), currentDate.get(GregorianCalendar.MONTH)+1, currentDate.get(GregorianCalendar.YEAR)
			);
			twTitleEvents.setText(selDate);
		}

		if (v != null) {
			v.updateCalendar(currentDate, licenseLevel);
			if (v.dayCache!=null) {
				// The record is looked up by date key in the cache the view has just rebuilt, so
				// this lookup must come after v.updateCalendar.
				selectedDay = v.dayCache.get(DayRecord.dateKey(currentDate));
				if (selectedDay!=null) {
					if (twSelectedDayType !=null) {
						String textDayType = getResources().getString(R.string.day_type_title) + " ";
						String[] s = getResources().getStringArray(R.array.day_type_array);
						int idx = selectedDay.getDayType();
						// Type 0 and out-of-range types fall back to the weekday name.
						// DateFormatSymbols weekdays are indexed by DAY_OF_WEEK values (Sunday =
						// 1), so no offset is needed.
						if (s != null && idx > 0 && idx < s.length)
							textDayType += s[idx];
						else if (DateFormatSymbols.getInstance(Locale.getDefault()).getWeekdays() != null)
							textDayType += DateFormatSymbols.getInstance(Locale.getDefault()).getWeekdays()[currentDate.get(GregorianCalendar.DAY_OF_WEEK)];
						twSelectedDayType.setText(textDayType);
					}

					if (twCurrentDayComment!=null) {
						if (v.prefs != null)
							twCurrentDayComment.setText(DayRecord.loadNote(currentDate, v.prefs));
					}
				}
			}
			if (mSysCalEvents!=null) {
				if (v.eventLoader!=null) {
					if (v.eventLoader.events != null) {
						// The list is rebuilt only when the loader has an events list; otherwise
						// the previous rows stay.
						mSysCalEvents.removeAllViews();
						for (HashMap<String, Object> ev : v.eventLoader.events
								) {
							LinearLayout lEvent = (LinearLayout) LayoutInflater.from(MainActivity.this).inflate(R.layout.syscaleventline,null);
							lEvent.setTag(ev);
							TextView twTime = (TextView) lEvent.findViewById(R.id.twTime);
							if (twTime!=null) {
								// A timed event shows its begin time as HH:MM, for example 09:05;
								// an all-day event hides the time field.
								if ((int)ev.get("allDay")==0) {
									long tm = (long) ev.get("begin");
									twTime.setText(String.format("%tH:%tM", tm, tm));
								} else {
									twTime.setText("");
									twTime.setVisibility(View.GONE);
								}
							}
							TextView twTitle = (TextView) lEvent.findViewById(R.id.twTitle);
							if (twTitle!=null)
								twTitle.setText((String)ev.get("title"));

							mSysCalEvents.addView(lEvent);

											// Each row carries its event map as its tag, so a
											// click opens that event in the system calendar
											// through a URI built from its event_id; any failure
											// is logged.
											lEvent.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View eventView) {
							try {
								HashMap<String, Object> tag = (HashMap<String, Object>) eventView.getTag();
								if (tag!=null) {
									int event_id = (int) tag.get("event_id");
									Intent intentOpenEvent = new Intent(Intent.ACTION_VIEW);
									Uri uri = Uri.parse("content://com.android.calendar/events/" + String.valueOf(event_id));
									intentOpenEvent.setData(uri);
									intentOpenEvent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
											| Intent.FLAG_ACTIVITY_SINGLE_TOP
											| Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
									startActivity(intentOpenEvent);
								}
							} catch (Exception e) {
								Logger.logException(e);
							}
						}
							});
						}
					}

				}
			}
		}

	}

	/**
	 * Only one LoadTask runs at a time; calls are ignored until onResult clears loadTask.
	 */
	public void startLoad(String url1) {

		if (loadTask == null) {
			loadTask = new LoadTask(this, this, 3, url1);

			prepareLoad();
			loadTask.execute();
		}
	}

	/**
	 * Touch state shared by the month and year swipe handlers: the down position, the last x used
	 * for incremental scrolling, and whether a swipe may still commit.
	 */
	private int downX;
	private int lastTouchX;
	private boolean touchActive=false;


	/**
	 * The first press saves the month and shows the year grid. The second press returns to
	 * savedMonth on the 1st, in today's year rather than the year browsed (saved June, swipe to
	 * next year, press → 1 June this year), and clears savedMonth. Picking a month in the year
	 * grid also clears savedMonth.
	 */
	void toggleYearMode() {
		if (savedMonth<0) {
			savedMonth = this.currentDate.get(GregorianCalendar.MONTH);
			this.btn12m.setImageResource(R.drawable.y1m);
			showYearView();
		} else {
			this.currentDate.set(todayDate.get(GregorianCalendar.YEAR), savedMonth, 1);

			savedMonth=-1;
			this.btn12m.setImageResource(R.drawable.y12m);
			showMonthView();
		}
	}
}

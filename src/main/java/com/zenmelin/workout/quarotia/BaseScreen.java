/*
 * Base for the app's screens, plus a large static toolkit they share. init stores the activity,
 * root container, inflater, resources and a handler in static fields, and the view, resource and
 * file helpers read those fields, so init must run first. A screen shows itself with showLayout,
 * showLayoutAppend or showLayoutAnimated: each inflates a layout into a container and records the
 * instance in a ten-slot static stack, and a second call while the screen is recorded removes it
 * instead. findScreen, closeScreen, dismissDelayed and handleBackPress look screens up in that
 * stack by tag or layout id. The other static methods fill rows, navigation bars, action sheets,
 * images, media files, dates and durations.
 */
package com.zenmelin.workout.quarotia;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import app.calendar.Refreshable;
import app.ui2.ErrorLogger;
import app.ui2.EventListener;
import app.ui2.Preferences;
import app.ui2.StringStore;
import app.valrerix.CalendarActivity;
import app.paint.ColorEntry;
import app.rows.ActionRowAdapter;
import app.rows.SpaceAdapter;
import app.screens.MoreScreen;
import app.tts.events.ShadowDrawableBuilder;
import app.image.TouchEffects;
import weight2.WeightHistory;
import app.screens2.WorkoutScreen;

/**
 * Each instance is one screen. Its inflated layoutView lives in containerGroup, and subclasses
 * react through the onClose, onClick, onEvent, onLayerHidden and onBackgroundWork hooks, which are
 * all empty here. The static state is shared by all screens and is not synchronized, so the view
 * helpers belong on the UI thread.
 */
public class BaseScreen implements View.OnClickListener, EventListener
{
	/**
	 * Badge drawables built lazily by getBadgeDrawable and handed out again on every later
	 * request, until clearBadges nulls them.
	 */
	public static Drawable greenDrawable;
	public static Drawable redDrawable;
	
	/**
	 * Index of the highlighted tab. setupTabs sets it, and its click listener ignores a tap on the
	 * tab whose index equals it.
	 */
	private static int currentTab;
	
	/**
	 * One-shot flag read by showLayoutAppend. False makes the next layout go below the container's
	 * last child, and that method sets the flag back to true after every use.
	 */
	public static   boolean appendLayouts 		= true; 
	
	/**
	 * Set by init and read by almost every static helper. A helper called before init hits a null
	 * field; most helpers catch that and log it.
	 */
	public static Activity activity;	
	public static Handler handler;
	public static LayoutInflater inflater;
	
	/**
	 * Container that showLayout and showLayoutAppend add screens to, looked up by the id passed to
	 * init.
	 */
	private static ViewGroup rootGroup;
	
	/**
	 * Screen size in pixels, read by the card sizing helpers and swapScreenAnimation. No method in
	 * this class assigns them, and while they are 0 the sizes computed from them are 0.
	 */
	public static int   	screenWidth, screenHeight;
	
	/**
	 * Ten slots created by init, where a null slot is free. pushScreen fills the lowest free slot
	 * and removeScreen nulls the matching one. The lookups scan from slot 0, while handleBackPress
	 * scans from the top slot down.
	 */
	protected static BaseScreen[] screenStack;
	
	public   static Resources resources;	
	
	/**
	 * Parent that layoutView is added to, set by the show methods and used to detach the layout
	 * when the screen closes.
	 */
	protected ViewGroup containerGroup;
	/**
	 * View inflated for this screen. It gets a touch blocker, so touches do not fall through to
	 * screens added earlier to the same container.
	 */
	protected ViewGroup layoutView;
	
	/**
	 * Read by the navigation, tab and recycler helpers; this class does not assign it.
	 */
	public View 			rootView;
	
	/**
	 * Screen to close in place of this one. closeScreen(false, ...) redirects to it while it is
	 * still on the stack, and handleBackPress takes the closeScreen path when it is set.
	 */
	protected BaseScreen returnScreen;
	
	protected         RecyclerView recyclerView;
	protected         ConcatAdapter listAdapter;
	protected         LinearLayoutManager layoutManager;
	
	/**
	 * Layout id of the shown screen. The show methods set it, and they reset it to -1 when they
	 * remove the screen. removeScreen and findScreen match on it when screenTag is -1.
	 */
	protected int screenId  = -1;
	/**
	 * Set by showLayoutAnimated. It also makes showLayout fade the layout out before removing it.
	 */
	protected boolean animated     = false;
	/**
	 * When set, handleBackPress only calls onLayerHidden on this screen and does not close it.
	 */
	protected boolean keepOnBack   = false;
	
	// -1 inflates the layout directly; a full-layout mode wraps it in layout_mini_layout
	protected int  displayMode  = -1;
	
	/**
	 * When true, showLayout starts the fade_in_500 animation on the new layout.
	 * swapScreenAnimation clears it so that only the card scale animation runs.
	 */
	private boolean fadeIn = true;
	
	/**
	 * Tells apart several live instances of the same layout. When it is not -1, stack lookups
	 * match on the tag alone and ignore screenId.
	 */
	public int screenTag   = -1;
	/**
	 * Makes showLayoutAppend play the layout_slide_in animation on the new layout.
	 */
	protected boolean slideIn      = false;
	
	/**
	 * Puts the highlight state back on tab 0 without touching the tab bar views.
	 */
	public static void resetTab() { currentTab=0; }
	
	/**
	 * True when the name contains no path separator; null also counts as plain. loadThumbnail uses
	 * the same test to choose a bundled asset over a file.
	 */
	public static boolean isPlainFileName(String text)
	{
		if (text!=null) return (text.contains(File.separator)==false);
		return true;
	}
	
	/**
	 * Adds a separator to a row that must be a ConstraintLayout, then pins it to the bottom across
	 * the width. hasData picks the data variant of the separator. Any other row type throws
	 * ClassCastException, which is logged.
	 */
	public static void addSeparator(View view, boolean hasData)
	{
		try
		{
			ConstraintLayout container = (ConstraintLayout) view;
			
			int id = hasData ? R.layout.ios_separator_data : R.layout.ios_separator_full;
			View separator = inflater.inflate(id,container,false);
			container.addView(separator);
			centerHorizontally(view,R.id.separator);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Asks the package manager for the activity that would handle the intent by default. The
	 * result is also false when the lookup throws.
	 */
	public static boolean canResolve(Intent intent)
	{
		try
		{
			if (intent.resolveActivity(activity.getPackageManager())!=null) return true;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		return false;
	}
	
	/**
	 * Records the request code in QuarotiaActivity.pendingFileRequest, then starts the system
	 * picker for openable documents of the MIME type. The result comes back to the activity's
	 * onActivityResult with the same code.
	 */
	public static void openDocumentPicker(String mimeType, int requestCode)
	{
		QuarotiaActivity.pendingFileRequest = requestCode;
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(mimeType);
		activity.startActivityForResult(intent,requestCode);
	}
	
	/**
	 * Builds the path only; the directory is not created here.
	 */
	public static File getPicturesDirectory()
	{
		String dirName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/Quarotia Timer/";
		return new File(dirName); 
	}
	
	/**
	 * Shows the done label while editing and the sort label otherwise.
	 */
	public static void setEditLabel(BaseScreen screen, boolean isEditing)
	{
		try
		{
			setTextString(screen.rootView,R.id.edit,getString(isEditing ? R.string.done : R.string.sort));
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Swaps the navigation bar's right image between the keyboard button and an action. With
	 * showKeyboard, the view holding actionId becomes the keyboard. Otherwise the keyboard view
	 * takes actionId back, with the add drawable for R.id.add and the delete drawable for any
	 * other id.
	 */
	public static void setRightButton(BaseScreen screen, boolean showKeyboard, int actionId)
	{
		try
		{
			if (showKeyboard) replaceNavigationImage(screen,actionId,R.id.keyboard,R.drawable.ios_row_keyboard);
			else replaceNavigationImage(screen,R.id.keyboard,actionId,actionId==R.id.add ? R.drawable.ios_add : R.drawable.ios_navigation_delete);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Sets the label and the switch state. A row without a switch_view only gets the label.
	 */
	public static void setSwitchRow(View rowView, String labelText,boolean isOn)
	{
		try
		{
			setTextString(rowView,R.id.label,labelText);
			SwitchCompat sw = (SwitchCompat) rowView.findViewById(R.id.switch_view);
			if (sw!=null) sw.setChecked(isOn);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * The listener is attached after setChecked, so filling the row with its initial state does
	 * not fire it.
	 */
	public static void setSwitchRowListener(View rowView, String labelText, boolean isOn, CompoundButton.OnCheckedChangeListener listener)
	{
		try
		{
			setSwitchRow(rowView,labelText,isOn);
			CompoundButton button = (SwitchCompat) rowView.findViewById(R.id.switch_view);
			if (button!=null) button.setOnCheckedChangeListener(listener);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Linear search of getColorList by exact, case-sensitive name. Null and unknown names return
	 * -1.
	 */
	public static int colorByName(String colorName)
	{
		if (colorName!=null)
		{
			List<ColorEntry> list = getColorList();
			for (ColorEntry ce : list)
			{
				if (ce.name.equals(colorName)) return ce.color;
			}
		}
		return -1;
	}
	
	/**
	 * Builds a fresh list on each call, in a fixed order; colorByName walks it for every lookup.
	 */
	public static List<ColorEntry> getColorList()
	{
		List<ColorEntry> list = new ArrayList<>();
		list.add(new ColorEntry("yellow",-19712));
		list.add(new ColorEntry("red",-769226));
		list.add(new ColorEntry("green",-11751600));
		list.add(new ColorEntry("purple",-6543440));
		list.add(new ColorEntry("deep_purple",-10011977));
		list.add(new ColorEntry("indigo",-12627531));
		list.add(new ColorEntry("blue",-14575885));
		list.add(new ColorEntry("cyan",-16728876));
		list.add(new ColorEntry("teal",-16738680));
		list.add(new ColorEntry("light_green",-7617718));
		list.add(new ColorEntry("brown",-8825528));
		list.add(new ColorEntry("orange",-26624));
		list.add(new ColorEntry("blue_grey",-10453621));
		list.add(new ColorEntry("pink",-1499549));
		list.add(new ColorEntry("lime_900",-8227049));
		list.add(new ColorEntry("grey",-6381922));
		list.add(new ColorEntry("black",-16777216));
		list.add(new ColorEntry("white",-526345));
		return list;
	}
	
	/**
	 * Removes the views with the given ids in order and stops at the first id that is not found,
	 * so later ids are left alone. findViewById searches the whole subtree, but removeView
	 * detaches only direct children of root. Returns true when at least one id was found.
	 */
	public static boolean removeViews(View root, int... ids)
	{
		ViewGroup container = (ViewGroup) root;
		boolean posted = false; 
		for (int id:ids)
		{
			View view = root.findViewById(id);
			if (view!=null)
			{
				container.removeView(view);
				posted = true;
			}
			else break;
		}
		return posted;
	}
	
 	/**
 	 * Paints the row with the database default color and the given corner code.
 	 */
 	public static void setRowCorners(View row, int corner)
	{
		setRoundedBackground(row,QuarotiaDatabase.defaultColor,corner);
	}
	
	// corner: 1 = all corners, 2 = top corners, 3 = bottom corners
	public static void setRoundedBackground(View view, int color, int corner)
	{
		// GradientDrawable reads the radii as x,y pairs for the top-left, top-right, bottom-right
		// and bottom-left corners. Slots 0-3 therefore round the top and slots 4-7 the bottom,
		// each at 5 dp. Any other code, such as -1, leaves every corner square. Codes 1 and 3 also
		// make the row's separator invisible.
		if (view!=null)
		{
			try
			{
				GradientDrawable drawable = new GradientDrawable();
				drawable.setShape(GradientDrawable.RECTANGLE);
				drawable.setColor(color);
				float[] radii = { 0, 0, 0, 0, 0, 0, 0, 0 };
				if (corner==2)
				{
					float radius = dpToPx(5);
					radii[3] = radius;
					radii[2] = radius;
					radii[1] = radius;
					radii[0] = radius;
				}
				else if (corner==3)
				{
					float radius = dpToPx(5);
					radii[7] = radius;
					radii[6] = radius;
					radii[5] = radius;
					radii[4] = radius;
					applyVisibilityOf(View.INVISIBLE,view,R.id.separator);
				}
				else if (corner==1)
				{
					Arrays.fill(radii,dpToPx(5));
					applyVisibilityOf(View.INVISIBLE,view,R.id.separator);
				}
				drawable.setCornerRadii(radii);
				view.setBackground(drawable);
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}
		}
	}
	
	/**
	 * Derives the corner code from the row layout id, paints the row with it and returns the code.
	 * ios_row_space returns -1 at once and keeps its background. Unknown layout ids get -1, which
	 * means square corners.
	 */
	public static int setRowCornersAuto(View row, int layoutId)
	{
		if (layoutId==R.layout.ios_row_space) return -1;
		
		int corner = -1;
		
		if (layoutId==R.layout.ios_row_label_text_action_corner_top
		 || layoutId==R.layout.ios_row_desc_small_corner_top
		 || layoutId==R.layout.ios_row_desc_small_corner_top_start_end
		 || layoutId==R.layout.ios_row_desc_label_text_action
		 || layoutId==R.layout.ios_row_desc_select_label) corner = 2;
		else if (layoutId==R.layout.ios_row_label_text_action_bottom
			  || layoutId==R.layout.ios_row_desc_small_corner_bottom
			  || layoutId==R.layout.ios_row_select_label_action_bottom
			  || layoutId==R.layout.ios_row_select_label_bottom
			  || layoutId==R.layout.ios_row_label_action_bottom  ) corner = 3;
		else if (layoutId==R.layout.ios_row_label_text_action_corner_all
			  || layoutId==R.layout.ios_row_desc_label_text_action_all) corner = 1;
		
		// Lets a caller pass a raw corner code of 1, 2 or 3 in place of a layout id.
		if (corner==-1)
		 {
			if (layoutId==1) corner = 1;
			else if (layoutId==2) corner = 2;
			else if (layoutId==3) corner = 3;
		 }
		
		try
		{
			setRowCorners(row,corner);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}	
		return corner;
	}
	
	/**
	 * Gives each non-null view the one shared touch listener from TouchEffects; null entries are
	 * skipped.
	 */
	public static void setTouchFeedbackAll(View... views)
	{
		try
		{
			View.OnTouchListener listener = TouchEffects.getSharedListener();
			for (View view:views) { if (view!=null) view.setOnTouchListener(listener); }
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}	
	}
	
	/**
	 * With no ids, the listener goes on the view itself. Otherwise it goes only on the descendants
	 * that are found.
	 */
	public static void setTouchFeedback(View view, int... ids)
	{
		try
		{
			View.OnTouchListener listener = TouchEffects.getSharedListener();
			if (ids!=null && ids.length>0)
			{
				for (int id:ids)
				{
					View child = view.findViewById(id);
					if (child!=null) child.setOnTouchListener(listener);
				}
			}
			else view.setOnTouchListener(listener);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Writes abbreviated weekday names into the first seven children of R.id.weeknames, starting
	 * from the stored first day of the week. Returns the first label's text color, or a fixed
	 * color when anything fails.
	 */
	public static int setWeekdayNames(View screenView)
	{
		try
		{
			Calendar cal = new GregorianCalendar();
			int firstDay = Preferences.system().readInt("first_day_of_week", Calendar.SUNDAY);
			
			ViewGroup container = (ViewGroup) screenView.findViewById(R.id.weeknames);
			
			java.text.DateFormat format = new SimpleDateFormat("EEE",Locale.getDefault());
			int defaultColor  = 0;
					
			for (int i=0; i<7; i++)
			 {
				// firstDay + i can pass Calendar.SATURDAY, and the lenient default Calendar wraps
				// such a value. So with MONDAY (2) as the first day, the seventh label gets 2 + 6
				// = 8 and shows Sunday.
				cal.set(Calendar.DAY_OF_WEEK, firstDay + i );
				TextView tv = (TextView) container.getChildAt(i);
				tv.setText(format.format(cal.getTime())); 
				if (i==0) defaultColor = tv.getCurrentTextColor();
			 }
			return defaultColor;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		return -16777216;
	}
	
	/**
	 * Fills a description row, keeps the existing label when label is null, and rounds the top
	 * corners.
	 */
	public static void setDescAndLabel(View row,String desc, String label)
	{
		try
		{
			setTextString(row,R.id.desc,desc);
			if (label!=null) setTextString(row,R.id.label,label);
			setRowCorners(row,2);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Stops any running view animation on each descendant that is found; missing ids are skipped.
	 */
	public static void clearAnimations(View view, int... aniIds)
	{
		if (view!=null)
		{
			try
			{
				for (int id:aniIds) { 
					View v = view.findViewById(id); 
					if (v!=null) { v.clearAnimation(); }
				 }
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}
		}
	}
	
	/**
	 * Scans the stack from the top slot down and acts on the first screen whose id differs from
	 * customId, so the screen with customId is passed over. A keepOnBack screen only gets
	 * onLayerHidden, and a screen with a returnScreen closes through it. The calendar, weight and
	 * more tabs switch back to a new workout screen on tab 0, and any other screen gets its
	 * onClose hook. Returns true once a screen was handled, false when none was or there is no
	 * stack.
	 */
	public static boolean handleBackPress(int customId)
	{
		if (screenStack!=null)
		{
			 int len = screenStack.length;
			 
			 for (int i=len-1; i>=0; --i)
				{
				 BaseScreen screen = screenStack[i];
				 if (screen!=null)
				  {
					if (screen.screenId!=customId)
					 {
						if (screen.keepOnBack) screen.onLayerHidden();
				     else 
							{
						// For these two tabs the method reports the press as unhandled, so the
						// caller decides what back does.
						if (screen.screenId==R.layout.ios_tab_basic
						 || screen.screenId==R.layout.ios_tab_advanced ) return false;
						
						if (screen.returnScreen!=null) { screen.closeScreen(false,true); }
						else 
						 {
							if (screen.screenId==R.layout.ios_tab_calendar 
							 || screen.screenId==R.layout.ios_tab_weight
							 || screen.screenId==R.layout.ios_tab_more) 
								{
								// Calls the new workout screen's onClose hook, then removes the
								// current tab on a later handler turn. setupTabs afterwards reads
								// scr.rootView, so the hook must have built it.
								BaseScreen scr = WorkoutScreen.createScreen();
								scr.onClose();
								screen.dismissDelayed(0);
								
								resetTab();
								setupTabs(scr,0);
								}
							else screen.onClose();
						 }
							
					 	}
						return true;
					 }
				  }
				}
		}
		return false;
	}
	
	// maps the app's icon codes to row drawables; any other value is used as the drawable id
	public static Drawable getIconDrawable(int systemId)
	{
		// A value that matches no case falls through unchanged and is used directly as a drawable
		// resource id, so an R.drawable id works too.
		int resId = systemId;
		
		switch(systemId)
		 {
		 	case 6376843  : resId = R.drawable.ios_row_excluded; break;
		 	case 13834110 : resId = R.drawable.ios_row_check_on; break;
		 	case 13834123 : resId = R.drawable.ios_row_check_off; break;
		 	case 13834151 : resId = R.drawable.ios_action_next; break;
		 	case 15231240 : resId = R.drawable.ios_row_folding_has_data; break;
		 	case 15231258 : resId = R.drawable.ios_row_folding_no_data; break;
		 	case 17762008 : resId = R.drawable.ios_row_play; break;
		 	case 17762133 : resId = R.drawable.ios_row_first_delete; break;
		 	case 26150224 : resId = R.drawable.ios_row_reorder; break;
		 	case 27478103 : resId = R.drawable.ios_action_down; break;
		 	case 30257364 : resId = R.drawable.ios_row_trash; break;
		 	case 31975581 : resId = R.drawable.ios_row_target; break;
		 	case 31975598 : resId = R.drawable.ios_row_not_target; break;
		 	case 32055833 : resId = R.drawable.ios_row_current_set; break;
		 	default: break;
		 }
		
		return ResourcesCompat.getDrawable(resources,resId,activity.getTheme());
	}
	
	/**
	 * Closes this screen itself, skipping any returnScreen redirect, and removes its layout right
	 * away.
	 */
	public final void dismiss() { closeScreen(true,false); }
	
	public static String getOnOffText(boolean isOn)
	{
		return getString(isOn ? R.string.on : R.string.off);
	}
	
 	public static String getPathFromUri(Uri uri) 
	{
	    // Reads the MediaStore DATA column of the first row. When the resolver returns no cursor,
	    // the URI's own path is used instead.
	    Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
	    String path;
	    
	    if (cursor == null)
	    {
	    	path = uri.getPath();
	    }
	    else 
	    {
	        cursor.moveToFirst();
	        String docId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
	        path = docId;
	        cursor.close();
	    }

	    return path;  
	}

	/**
	 * Records the screen in the lowest free slot. When all ten slots are taken, the screen is not
	 * recorded and later lookups will not find it.
	 */
	protected static void pushScreen(BaseScreen screen)
	{
		 int i=0;
		 for (BaseScreen scr : screenStack)
		  {
			if (scr==null)
			{
				screenStack[i]=screen;
				return;
			}
			++i;
		  }
	}
	
	/**
	 * Frees the first slot whose screen matches by tag, or by layout id when the tag is -1; only
	 * one slot is cleared per call. Because the match is by value, the slot freed may belong to
	 * another instance with the same id or tag.
	 */
	protected static void removeScreen(BaseScreen screen)
	{
		 if (screen!=null)
		  {
		  	int i=0;
			if (screen.screenTag!=-1)
			 {
				for (BaseScreen scr : screenStack)
				{
					if (scr!=null)
					 {
						if (screen.screenTag==scr.screenTag)
						{
							screenStack[i]=null;
							return;
						}
					 }
					++i;
				}
			 }
			else
			 {
				for (BaseScreen scr : screenStack)
				{
					if (scr!=null)
					 {
						if (screen.screenId==scr.screenId)
						{
							screenStack[i]=null;
							return;
						}
					 }
					++i;
				}
			 }
		  }
	}
	
	public static void clearReturnScreen(BaseScreen screen)
	{
		if (screen!=null) screen.returnScreen = null;
	}
	
	/**
	 * Links nextScreen so that closing it through closeScreen(false, ...) closes prevScren
	 * instead, as long as prevScren is still on the stack.
	 */
	public static void setPreviousScreen(BaseScreen nextScreen, BaseScreen prevScren)
	{
		if (nextScreen!=null) nextScreen.returnScreen = prevScren;
	}
	
	/**
	 * isCross forces this screen to close even when a returnScreen is set. Otherwise, if the
	 * return screen is still recorded, the call is forwarded to it with the same afterClose and
	 * the link is cleared. afterClose asks for the onClose hook of a screen that is still
	 * recorded, in place of removing its view. Without afterClose, the layout is hidden, detached
	 * from its container and removed from the stack.
	 */
	public final void closeScreen(boolean isCross, boolean afterClose)
	{
		try
		{
		 if (isCross==false && returnScreen!=null)
		  {
			// The return screen counts as open only while findScreen still finds it by its id or
			// tag.
			BaseScreen scrn = findScreen(returnScreen.screenId,returnScreen.screenTag);
			if (scrn!=null)
			 {
				returnScreen.closeScreen(false,afterClose);
				returnScreen = null;
				return;
			 }
		  }
		 
		 if (afterClose) 
			{
			// A screen already gone from the stack gets no onClose call.
			if (findScreen(screenId,screenTag)!=null) onClose();
			}
		 else 
			{
			layoutView.setVisibility(View.INVISIBLE);
			containerGroup.removeView(layoutView); 
			removeScreen(this);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Closes the screen now, or 600 ms later on the shared handler. Both paths close with
	 * afterClose false, so the layout is detached and the onClose hook is not called.
	 */
	public static void closeScreenDelayed(final BaseScreen screen, boolean delayed, final boolean isCross)
	{
		try
		{
			if (delayed)
			{
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						screen.closeScreen(isCross,false);
					}
				},600);
			}
			else screen.closeScreen(isCross,false);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
 	/**
 	 * Version name from the installed package info; an empty string when the lookup fails.
 	 */
 	public static String getAppVersionName()
	{
		try
		{
			PackageManager manager = activity.getPackageManager();
			PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
			return info.versionName; 
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		return "";
	}
	
	public static String nullToEmpty(String s) { return (s!=null ? s : ""); }
	
	/**
	 * Builds an intent whose action is the given string and reports whether any activity can
	 * handle it.
	 */
	public static boolean canHandleAction(String permission)
	{
		try
		{
			Intent intent = new Intent();
	    	intent.setAction(permission);
	    	return canHandleIntent(intent);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		return false;
	}
	
	/**
	 * True when the package manager lists at least one matching activity; an error gives false.
	 */
	public static boolean canHandleIntent(Intent intent)
	{
		try
		{
			PackageManager pm = activity.getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
			return activities.size() > 0;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e); 
		}
		return false;
	}
	 
	/**
	 * Private app directory from Context.getDir with mode 0.
	 */
	public static File getOrCreateDir(String dirName) 
	{
		File dir = activity.getDir(dirName,0);

		if (dir.exists()==false) dir.mkdirs();
		return dir; 
	}
	
	/**
	 * Streams the URL in 1 KB chunks into target.part, and renames that file onto target only
	 * after the whole body is written. Any exception, or a failed rename, deletes the part file
	 * and returns false, so a broken download does not reach target.
	 */
	public static boolean downloadFile(File target, String uri)
	{
		final int BUFFER = 1024;
		// The download goes to a side file that only replaces the target once complete.
		File part = new File(target.getPath() + ".part");
		try
		{
			URL url = new URL(uri);
			url.openConnection().connect();
			
			InputStream  input  = new BufferedInputStream(url.openStream());
			OutputStream output = new FileOutputStream(part);
			
			byte data[] = new byte[BUFFER]; 
			int count;
			while ((count = input.read(data)) != -1)
			{
				output.write(data, 0, count);
			}
			
			output.flush();
			output.close();
			input.close();
			
			if (part.renameTo(target)) return true;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		part.delete();
		return false;
	}
		
	/**
	 * Copies all of input to target with a 4 KB buffer, overwriting target, and closes both
	 * streams on success. A null input does nothing.
	 */
	public static void copyStream(InputStream input , File target)
	{
		if (input!=null)
		{
			try
			{
				FileOutputStream output = new FileOutputStream(target);
				
				byte data[] = new byte[4096]; 
				int count;
				
				while ((count = input.read(data)) != -1)
				{
					output.write(data, 0, count);
				}
				
				output.flush();
				output.close();
				input.close();
			}
			catch (Exception e)
			{
				ErrorLogger.log(e); 
			}
		}
	}
	
	/**
	 * Null or empty text returns the default without logging. Malformed text is logged and also
	 * returns the default. Example: "42" gives 42, while "4x" gives the default.
	 */
	public static int parseIntOr(String number, int defaultNumber)
	{
		try
		{
			if (number!=null && number.isEmpty()==false) return Integer.parseInt(number);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		return defaultNumber;
	}
	
	/**
	 * Long version of parseIntOr, with the same handling of null, empty and malformed text.
	 */
	public static long parseLongOr(String number, long defaultNumber)
	{
		try
		{
			if (number!=null && number.isEmpty()==false) return Long.parseLong(number);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		return defaultNumber;
	}
	
	/**
	 * Only requests a collection; the runtime is free to ignore it.
	 */
	public static void runGc()
	{
		try
		{
			System.gc();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Folder on shared external storage; the path is built but the folder is not created here.
	 */
	public static File getDefaultIconsDir()
	{
		return new File(Environment.getExternalStorageDirectory(),"Quarotia App - My Icons");
	}
	
	public static String getDefaultIconsPath()
	{
		return getDefaultIconsDir().getAbsolutePath();
	}
	
	/**
	 * Shows or hides the keyboard button, tinted with the second theme color.
	 */
	public static void setKeyboardButton(BaseScreen screen, boolean enable)
	{
		setKeyboardButtonState(screen,enable,-1);
	}
	
	/**
	 * Puts the choice into the ^ placeholder of the choose-one message. A null choice gives an
	 * empty string.
	 */
	public static String formatChooseMessage(String defChoice)
	{
		return (defChoice!=null ? formatString(R.string.choose_one_of_x,defChoice) : "");
	}
	
	/**
	 * Turns the whole screen layout into a tap-to-close surface, and every touch on it is
	 * consumed. On finger up, the view's click is performed and the caller's onClose hook runs if
	 * the caller is still on the stack. Exceptions inside the listener are dropped.
	 */
	protected static void installTouchBlocker(final BaseScreen caller)
	{
		try
		{
		 caller.layoutView.setOnTouchListener(new View.OnTouchListener()
		 {
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
			try
			{
			 if (event.getAction()==MotionEvent.ACTION_UP)
			  {
				view.performClick();
				if (findScreen(caller.screenId,caller.screenTag)!=null) caller.onClose();
			  }
			}
			catch (Exception e) { }
			return true; 
			}
		 });
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}
	
	/**
	 * Consumes every touch on the view, so taps do not reach views drawn beneath it, such as an
	 * earlier screen in the same container.
	 */
	protected static void setTouchBlocker(View view)
	{
		try
		{
		 view.setOnTouchListener(new View.OnTouchListener()
		 {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View view, MotionEvent event) { return true; }
		 });
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}
	
	/**
	 * First recorded screen with that layout id, scanning from slot 0; null when there is none.
	 */
	public static BaseScreen findScreenById(int screenId)
	{
		for (BaseScreen scr : screenStack)
		{
			if (scr!=null)
			{
				if (scr.screenId==screenId) return scr;
			}
		}
		return null;
	}
	
	/**
	 * A tag other than -1 matches on the tag alone; otherwise the lookup falls back to the layout
	 * id.
	 */
	public static BaseScreen findScreen(int screenId, int tag)
	{
		if (tag!=-1)
		{
			for (BaseScreen scr : screenStack)
			{
				if (scr!=null)
				{
					if (scr.screenTag==tag) return scr;
				}
			}
			return null;
		}
		else return findScreenById(screenId);
	}
	
	/**
	 * Calls the onClose hook of the first recorded screen with this id. Nothing happens when no
	 * such screen is on the stack.
	 */
	public static void refreshScreen(int screenId)
	{
		try
		{
			BaseScreen screen = findScreenById(screenId);
			if (screen!=null) screen.onClose();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Wires a tab bar in which each child holds an ImageView at index 0 and a TextView at index 1.
	 * Both views get the child's index as tag and share one listener. The tab at tabId is
	 * highlighted and the others are greyed. Tapping another tab records it, opens that tab's
	 * screen and dismisses the current screen on a later handler turn.
	 */
	public static void setupTabs(final BaseScreen screen, int tabId)
	{
		try
		{
			View.OnClickListener listener = new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					try
					{
					 // The tag is the tab's position in the bar, so the bar order must be workout,
					 // calendar, weight, more to match the branches below.
					 int tab = (Integer) view.getTag();
					 if (tab!=currentTab)
					  {
						currentTab = tab;
						
						if (currentTab==0)
						 {
							WorkoutScreen.showScreen();
						 }
						else if (currentTab==1)
						 {
							new CalendarActivity().onClose();
						 }
						else if (currentTab==2) 
						 {
							new WeightHistory().onClose();
						 }
						else if (currentTab==3)
						 {
							new MoreScreen().onClose();
						 }
						
						screen.dismissDelayed(0);
					  }
					}
					catch (Exception e)
					{
						ErrorLogger.log(e);
					}
				}
			};
			
			// Stored before the listeners are wired, so a tap on the already selected tab is
			// ignored.
			currentTab = tabId;

			ViewGroup tabBar = (ViewGroup) screen.rootView.findViewById(R.id.tabs);
			int len = tabBar.getChildCount();

			ImageView calendarView = null;
			TextView calendarTextView = null;
			
			for (int i=0; i<len; ++i)
			 {
			 	ViewGroup container = (ViewGroup) tabBar.getChildAt(i);
			 	ImageView imgView = (ImageView) container.getChildAt(0);
			 	imgView.setOnClickListener(listener);
			 	imgView.setTag(i);
			 	
			 	TextView txtView = (TextView) container.getChildAt(1);
			 	txtView.setOnClickListener(listener);
			 	txtView.setTag(i);

			 	// Remembers the calendar tab's views so that the loop's end can fill in today's
			 	// label and icon.
			 	if (imgView.getId()==R.id.tab_calendar_imageview) { calendarTextView = txtView; calendarView = imgView; }
			 	
			 	if (i==tabId)
			 	{
					// The selected tab gets a rounded backdrop and an accent color on both icon
					// and text. Other tabs only get their icon tinted a second color, and their
					// text color is left as it was.
					imgView.setBackground(makeRoundedBackground(1719841279,0,0,16));
					imgView.setColorFilter(-13611010);
					txtView.setTextColor(-13611010);
			 	}
			 	else imgView.setColorFilter(-9079435);
			 }
			
			// The calendar tab's label becomes the full weekday name, and its icon the drawable
			// for today's day of the month, 1 to 31.
			Locale loc = Locale.getDefault();
			Calendar cal = Calendar.getInstance(loc);
			
			if (calendarView!=null)
			{
				SimpleDateFormat format = new SimpleDateFormat("EEEE",loc);
				calendarTextView.setText(format.format(cal.getTime()));
				
				int dateNo = cal.get(Calendar.DATE);
				
				int dayId;
				switch (dateNo)
				{
					case 1 : dayId = R.drawable.ios_tab_calendar_1; break;
					case 2 : dayId = R.drawable.ios_tab_calendar_2; break;
					case 3 : dayId = R.drawable.ios_tab_calendar_3; break;
					case 4 : dayId = R.drawable.ios_tab_calendar_4; break;
					case 5 : dayId = R.drawable.ios_tab_calendar_5; break;
					case 6 : dayId = R.drawable.ios_tab_calendar_6; break;
					case 7 : dayId = R.drawable.ios_tab_calendar_7; break;
					case 8 : dayId = R.drawable.ios_tab_calendar_8; break;
					case 9 : dayId = R.drawable.ios_tab_calendar_9; break;
					case 10 : dayId = R.drawable.ios_tab_calendar_10; break;
		
					case 11 : dayId = R.drawable.ios_tab_calendar_11; break;
					case 12 : dayId = R.drawable.ios_tab_calendar_12; break;
					case 13 : dayId = R.drawable.ios_tab_calendar_13; break;
					case 14 : dayId = R.drawable.ios_tab_calendar_14; break;
					case 15 : dayId = R.drawable.ios_tab_calendar_15; break;
					
					case 16 : dayId = R.drawable.ios_tab_calendar_16; break;
					case 17 : dayId = R.drawable.ios_tab_calendar_17; break;
					case 18 : dayId = R.drawable.ios_tab_calendar_18; break;
					case 19 : dayId = R.drawable.ios_tab_calendar_19; break;
					case 20 : dayId = R.drawable.ios_tab_calendar_20; break;
		
					case 21 : dayId = R.drawable.ios_tab_calendar_21; break;
					case 22 : dayId = R.drawable.ios_tab_calendar_22; break;
					case 23 : dayId = R.drawable.ios_tab_calendar_23; break;
					case 24 : dayId = R.drawable.ios_tab_calendar_24; break;
					case 25 : dayId = R.drawable.ios_tab_calendar_25; break;
					
					case 26 : dayId = R.drawable.ios_tab_calendar_26; break;
					case 27 : dayId = R.drawable.ios_tab_calendar_27; break;
					case 28 : dayId = R.drawable.ios_tab_calendar_28; break;
					case 29 : dayId = R.drawable.ios_tab_calendar_29; break;
					case 30 : dayId = R.drawable.ios_tab_calendar_30; break;
					case 31 : dayId = R.drawable.ios_tab_calendar_31; break;
					
					case 32 : dayId = R.drawable.ios_tab_calendar_32; break;
					default : dayId = -1; break;
				}
				
				calendarView.setImageResource(dayId);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Private app directory by name, created by getDir if needed.
	 */
	public static    File getDirectory(String name) { return activity.getDir(name,0); }
	/**
	 * Icons, Photos and Actions go under the app folder in DCIM when that folder can be made.
	 * Otherwise they go in the app's external files directory of the given type.
	 */
	public static    File getIconsDirectory()  { return getExternalDir("Icons",Environment.DIRECTORY_PICTURES); }
	public static    File getPhotosDirectory() { return getExternalDir("Photos",Environment.DIRECTORY_DCIM); }
	public static    File getActionsDirectory() { return getExternalDir("Actions",Environment.DIRECTORY_PICTURES); }
	
	/**
	 * Same as getDirectory, but returns null where getDirectory would throw.
	 */
	public static File getDirectorySafe(String name)
	{
		try
		{
			return activity.getDir(name,0);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			return null;
		}
	}
	
	/**
	 * App-specific external ringtones directory; null when it is unavailable or the call throws.
	 */
	public static File getRingtonesDir()
	{
		try
		{
			return activity.getExternalFilesDir(Environment.DIRECTORY_RINGTONES);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			return null;
		}
	}
	
	/**
	 * Prefers DCIM/<app folder>/<dirName> and creates both levels as needed. type only selects the
	 * fallback, the app-specific external files directory. That fallback is used when DCIM is
	 * missing or the subfolder cannot be made.
	 */
	private static   File getExternalDir(String dirName, String type)
	{
		File dir = null;
	
		File picPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		if (picPath.exists())
		{
			File parent = new File(picPath,AppConfig.appFolderName(false));
			if (parent.exists()==false) parent.mkdirs();
			// When the app folder could not be made, picPath stays at DCIM and dirName is created
			// there directly.
			if (parent.exists()) picPath = parent;
			
			dir = new File(picPath,dirName);
			if (dir.exists()==false) dir.mkdirs();
			if (dir.exists()==false) dir = null;
		}
	
		if (dir==null) dir = activity.getExternalFilesDir(type);
	
		return dir;
	}
	
	/**
	 * Must run before the view, resource and file helpers are used. It replaces every shared
	 * static, including a fresh empty screen stack, so a second call forgets all recorded screens.
	 * The handler is bound to the looper of the calling thread, and screenWidth and screenHeight
	 * are not set here.
	 */
	public static void init(Activity act, int rootId)
	{
		activity = act;
		rootGroup = (ViewGroup) act.findViewById(rootId);
		inflater  = act.getLayoutInflater();
		resources = act.getResources();
		
		handler   = new Handler();
	
		// Ten slots cap how many screens can be recorded at once.
		screenStack = new BaseScreen[10];
		
		TouchEffects.initSharedListener();
	}
	
	/**
	 * Inflates with parent for the layout params, then attaches the view. Returns the inflated
	 * view, not the parent.
	 */
	public static View inflateAndAdd(int layout, ViewGroup parent)
	{
		View view = inflater.inflate(layout,parent,false);
		parent.addView(view);
		return view;
	}
	
	/**
	 * Inflates with parent's layout params but leaves the view detached.
	 */
	public static View inflateOnly(int layout, ViewGroup parent)
	{
		return inflater.inflate(layout,parent,false);
	}
	
	/**
	 * Inflates a clickable row without the touch effect.
	 */
	public static View inflateClickable(int layout, ViewGroup parent, View.OnClickListener listener)
	{
		return inflateRowWithTouch(layout,parent,listener,false);
	}
	
	/**
	 * Spacer, switch, small description, separator and title-edit rows are left without listeners,
	 * so they do not react to taps. Every other row gets the click listener, plus the shared touch
	 * effect when withTouch is set. The row is returned without being attached to parent.
	 */
	public static View inflateRowWithTouch(int layout, ViewGroup parent, View.OnClickListener listener, boolean withTouch)
	{
		View view = inflater.inflate(layout,parent,false);
		if (layout!=R.layout.ios_row_space && layout!=R.layout.ios_row_switch
		 && layout!=R.layout.ios_row_desc_small_corner_top && layout!=R.layout.ios_row_desc_small_corner_bottom
		 && layout!=R.layout.ios_row_separator && layout!=R.layout.ios_row_title_edit)
		{
			view.setOnClickListener(listener);
			if (withTouch) view.setOnTouchListener(TouchEffects.getSharedListener());
		}
		return view;
	}
	
	public static View inflateRowWithLabel(int layout, ViewGroup parent, int labelId)
	{
		return inflateLabelRow(layout,parent,getString(labelId));
	}
	
	public static View inflateLabelRow(int layout, ViewGroup parent, String label)
	{
		View view = inflater.inflate(layout,parent,false);
		setTextString(view,R.id.label,label);
		parent.addView(view);
		return view;
	}
	
	/**
	 * A null label, null text, null listener or an id of -1 each leave that part of the inflated
	 * row as it is. The row is attached to parent before being returned.
	 */
	public static View inflateRow(int layout, ViewGroup parent, String label, String text, View.OnClickListener listener, int id)
	{
		View view = inflater.inflate(layout,parent,false);
		if (label!=null) setTextString(view,R.id.label,label);
		if (text!=null) setTextString(view,R.id.text,text);
		if (listener!=null) view.setOnClickListener(listener);
		if (id!=-1) view.setId(id);
		parent.addView(view);
		return view;
	}
	
	/**
	 * Inflates through an explicit resource parser, which is closed afterwards, and can start an
	 * animation and attach listeners. The click listener goes only to the ids that are found. Any
	 * failure returns null without logging.
	 */
	public static ViewGroup inflateLayout(int layout, ViewGroup parent, int animationId, View.OnTouchListener touchListener, View.OnClickListener clickListener, int... ids)
	{
		try
		{
			XmlResourceParser parser = activity.getResources().getLayout(layout);
			LayoutInflater layoutInflater = activity.getLayoutInflater();
			ViewGroup group = (ViewGroup) layoutInflater.inflate(parser,parent,false);
			parser.close();
			if (animationId!=-1) group.startAnimation(AnimationUtils.loadAnimation(activity,animationId));
			if (touchListener!=null) group.setOnTouchListener(touchListener);
			if (clickListener!=null)
			{
				for (int id:ids)
				{
					View view = group.findViewById(id);
					if (view!=null) view.setOnClickListener(clickListener);
				}
			}
			parent.addView(group);
			return group;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Fills an empty container with one row. A container that already has children is left alone,
	 * so repeated calls do not stack rows.
	 */
	public static void fillRow(View view, int layout, int corner)
	{
		try
		{
			ViewGroup group = (ViewGroup) view;
			if (group.getChildCount()==0)
			{
				View row = inflater.inflate(layout,group,false);
				group.addView(row);
				setRowCorners(row,corner);
				// For corner 3 the separator is set to GONE, on top of the INVISIBLE set by
				// setRoundedBackground, so it takes no space.
				if (corner==3) applyVisibilityOf(View.GONE,row,R.id.separator);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
 	/**
 	 * Toggles this screen. If no recorded screen matches the layout id and tag, it inflates and
 	 * shows the layout; otherwise it removes it. A display mode that is neither -1 nor a
 	 * full-layout mode inflates the layout directly, just as -1 does. Returns the new layout, or
 	 * null after a removal or a failure.
 	 */
 	protected final ViewGroup showLayout(int layoutId)
	{
		try
		{
			containerGroup = rootGroup; 
			
			// The lookup uses this screen's tag when it has one, so two instances with distinct
			// tags can show the same layout.
			if (findScreen(layoutId,screenTag)==null)
			{	
				screenId = layoutId;
				
				if (displayMode==-1) layoutView = (ViewGroup) inflater.inflate(layoutId,containerGroup,false);
				else if (AppConfig.isFullLayout(displayMode)) 
				{
					layoutView = (ViewGroup) inflater.inflate(R.layout.layout_mini_layout,containerGroup,false);
					inflater.inflate(layoutId,layoutView,true);
				}
				else layoutView = (ViewGroup) inflater.inflate(layoutId,containerGroup,false);
				
				containerGroup.addView(layoutView);
				
				if (fadeIn==true)
				{
					Animation anim = AnimationUtils.loadAnimation(activity,R.anim.fade_in_500);
					layoutView.startAnimation(anim);
				}
				
				// The screen is recorded before the touch blocker is installed; the blocker keeps
				// touches from passing to screens underneath.
				pushScreen(this);
				
				setTouchBlocker(layoutView);
				
				return layoutView;
			}
			else
			{
				// Cleared before the removal, so the screen no longer counts as shown.
				screenId = -1;
				
				// With animated set, the layout fades out and is detached in a runnable posted
				// after the animation ends, not inside the animation callback itself.
				if (animated==true)
				 {
					Animation anim = AnimationUtils.loadAnimation(activity,R.anim.fade_out_fast);
					
					if (layoutView!=null) layoutView.startAnimation(anim);
					
					anim.setAnimationListener(new Animation.AnimationListener()
					{
					 @Override public void onAnimationStart(Animation animation) { }
					 @Override public void onAnimationRepeat(Animation animation) { }				 
					 @Override public void onAnimationEnd(Animation animation) 
					 {
						try
						{
						if (layoutView!=null) handler.post(new Runnable()
						{
						 @Override
						 public void run() 
						  {
							try { containerGroup.removeView(layoutView); }
							catch (Exception e) { ErrorLogger.log(e); }
						  }
						});	
						}
						catch (Exception e)
						{
							ErrorLogger.log(e);
						}
					 } 
					}); 					
				 }
				else containerGroup.removeView(layoutView);
				
				removeScreen(this);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		return null;
	}
 	
	/**
	 * Resource string, or an empty string when the id is missing or resources has not been set.
	 */
	public static String getString(int id)
	{
		try { return resources.getString(id); } catch (Exception e) { ErrorLogger.log(e); return ""; }
	}
	
	public static String getString2(int id) { return getString(id); }
	
	/**
	 * Formats a message resource, using another resource's text as the ^ argument.
	 */
	public static String getStringFormat(int formatId, int id1)
	{
		return formatString(formatId,getString(id1));
	}
	
	/**
	 * Replaces every ^ in the resource text. For "Choose ^" and "Red", the result is "Choose Red".
	 */
	public static String formatString(int id1, String text1)
	{
		try { return resources.getString(id1).replace("^",text1); } catch (Exception e) { ErrorLogger.log(e); return ""; }
	}
	
	public static String getStringOr(int id, String defaultString)
	{
		return resources.getString(id, defaultString);
	}
	
	/**
	 * Replaces every ^ with text1, then every # with text2. A # inside text1 is replaced too,
	 * because the second pass runs over the result of the first.
	 */
	public static String formatStringPair(int id1, String text1, String text2)
	{
		try { return resources.getString(id1).replace("^",text1).replace("#",text2); } catch (Exception e) { ErrorLogger.log(e); return ""; }
	}
	
	/**
	 * Theme-aware drawable lookup; null on failure.
	 */
	public static Drawable getDrawable2(int id)
	{
		try
		{
			return ResourcesCompat.getDrawable(resources,id,activity.getTheme());
		}
		catch (Exception e) { ErrorLogger.log(e); return null; }
	}
	
	/**
	 * Looks up a drawable named with the z_ prefix, so "run" finds z_run. Returns 0 when no such
	 * drawable exists.
	 */
	public static int getDrawableId(String name)
	{
		try
		{
			return activity.getResources().getIdentifier("z_" + name,"drawable",activity.getPackageName());
		}
		catch (Exception e) { return 0; }
	}
	
	/**
	 * Intrinsic height in pixels of the drawable. Returns the default when the drawable cannot be
	 * loaded or is null.
	 */
	public static int getDrawableHeight(int id, int defaultHeight)
	{
		try
		{
			Drawable dr = ResourcesCompat.getDrawable(resources,id,activity.getTheme());
			if (dr!=null) return dr.getIntrinsicHeight();
		}
		catch (Exception e) { ErrorLogger.log(e); }
		
		return defaultHeight;
	}
	
	/**
	 * Turns TextViews into check options. Each option's view tag holds a number as text, and the
	 * option starts checked when that number equals layoutId; -2 checks all of them. The checked
	 * state is kept in the R.id.checked tag and shown by the top compound drawable.
	 */
	public static void applyOptionState(final View root, int layoutId, final boolean radioMode, final int... ids)
	{
		try
		{
		  View.OnClickListener clickListener = new View.OnClickListener()
		  {
			@Override
			public void onClick(View view)
			{
				try
				{
				Object t = view.getTag(R.id.checked);
				// Boolean.valueOf reads the tag's text, and only "true", ignoring case, counts as
				// checked.
				boolean isOn = Boolean.valueOf(t.toString());
				int id = view.getId();
				
				// Radio mode: a tap on an unchecked option checks it and unchecks every other id.
				// A tap on a checked option changes nothing, so exactly one option stays selected.
				if (radioMode)
				{
					if (isOn==false)
				  	 {
						for (int tid : ids) 
						{
							if (tid!=id) 
							{
								View tr = root.findViewById(tid);
								tr.setTag(R.id.checked,false);
								TextView tv = (TextView) tr;
								tv.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.checked_off,0,0);
							}
						}
					
						TextView tv = (TextView) view;
						tv.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.checked_on,0,0);
						tv.setTag(R.id.checked,true);
				  	 }
				}
				else
				{
					// Check-box mode flips only the tapped option.
					TextView tv = (TextView) view;
					tv.setTag(R.id.checked,!isOn);
					tv.setCompoundDrawablesWithIntrinsicBounds(0,(isOn==false ? R.drawable.checked_on : R.drawable.checked_off),0,0);
				}
				}
				catch (Exception e) { ErrorLogger.log(e); }
			}
		  };
		  
		  for (int id : ids)
		  {
			TextView tv = (TextView) root.findViewById(id);
			if (tv!=null)
			{
				// Integer.valueOf throws when a tag is missing or not numeric. The outer catch
				// then logs it, and the remaining ids are not set up.
				boolean isOn = (layoutId==Integer.valueOf(tv.getTag().toString()) || layoutId==-2);
				tv.setCompoundDrawablesWithIntrinsicBounds(0,(isOn==true ? R.drawable.checked_on : R.drawable.checked_off),0,0);
				tv.setTag(R.id.checked,isOn);
				tv.setOnClickListener(clickListener);
			}
		  }
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		
	}
	
	/**
	 * Keeps the fill and animates the 2 dp stroke color from the starting value to 0, which is
	 * transparent in ARGB, over 3 seconds. A new rounded drawable is built on every frame.
	 */
	public static void flashRedBackground(final View view)
	{
		try
		{
			view.setBackground(makeRoundedBackground(-1,2,-37120,4));
			
			final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), -37120,0);
			colorAnimation.setDuration(3000);
		  	colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		  	{
		  	 @Override
		  	 public void onAnimationUpdate(ValueAnimator animator) 
		  	 {
		  	  view.setBackground(makeRoundedBackground(-1,2,(Integer)animator.getAnimatedValue(),4));
		  	 }
		  	});
		  	colorAnimation.start();
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}
	
	/**
	 * Drops the cached badges, so the next getBadgeDrawable call rebuilds them.
	 */
	public static void clearBadges()
	{
		redDrawable   = null;
		greenDrawable = null;
	}
	
	/**
	 * Returns the cached green or red solid oval, creating it on first use.
	 */
	public static Drawable getBadgeDrawable(boolean positive)
	{
		if (positive)
		 {
			if (greenDrawable==null) greenDrawable = makeGradient(-11751600,0);
			return greenDrawable;
		 }
		
		if (redDrawable==null) redDrawable = makeGradient(-769226,0);
		return redDrawable;
	}
	
	/**
	 * Writes the whole input to the resolver's output stream for the URI. When the resolver gives
	 * no stream, nothing is copied.
	 */
	public static void copyStreamToUri(InputStream input, Uri target)
	{
		try
		{
			OutputStream output = activity.getContentResolver().openOutputStream(target);
			if (output!=null)
			{
				byte data[] = new byte[4096];
				int count;
				while ((count = input.read(data)) != -1)
				{
					output.write(data, 0, count);
				}
		
				output.close();
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	private static String resolveFileName(Uri source, String path)
	{
		String uriText = source.toString();
		File uriFile = new File(uriText);
		String filename = null;
		
		if (uriText.startsWith("content://"))
		{
			try
			{
				Cursor cursor = activity.getContentResolver().query(source, null, null, null, null);
				if (cursor!=null)
				{
					if (cursor.moveToFirst())
					{
						int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
						if (columnIndex>=0) filename = cursor.getString(columnIndex);
					}
					cursor.close();
				}
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}
		}
		else if (uriText.startsWith("file://")) filename = uriFile.getName();
		
		if (filename!=null)
		{
			filename = new File(filename).getName();
			if (filename.isEmpty() || filename.equals(".") || filename.equals("..")) filename = null;
		}
		
		return (filename==null ? "" + System.currentTimeMillis() : filename);
	}
	
	/**
	 * On API 29 and later, the file is inserted through MediaStore under DCIM and the app folder,
	 * and the returned File uses the path the store reports. Below that, insertImageUri gives
	 * null. The content then goes into target through a temporary file in the cache directory,
	 * followed by a media scan. Returns null when neither path produces a file.
	 */
	public static File copyUriToFileAndImport(Uri source, String newName, File target)
	{
		File file = null;
		
		try
		{
			String filename = resolveFileName(source,newName);
			InputStream input  = activity.getContentResolver().openInputStream(source);
			
			// On API 29 and later this is non-null on success, and the method returns from inside
			// this branch.
			Uri imageUri = insertImageUri(filename,newName);
			if (imageUri!=null)
			{
				copyStreamToUri(input,imageUri);
				String path = getPathFromUri(imageUri);
				return new File(path);
			}
		
			if (target.exists()==false) target.mkdir();
			
			if (target.exists()) 
			{
				// createTempFile needs a prefix of at least three characters. A shorter file name
				// makes it throw, which is logged, and the method returns null.
				File temp = File.createTempFile(filename, null, activity.getCacheDir());
				copyStream(input,temp);
				
				file = new File(target,filename);
				copyStream(new FileInputStream(temp),file);
				scanMediaFile(file);
			 }
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		return file;
	}
	
	/**
	 * Same copy path as the pre-29 branch of copyUriToFileAndImport. It creates target if missing,
	 * copies through a cache temp file into target under the resolved name, and asks the media
	 * scanner to index the file.
	 */
	public static File copyUriToFile(Uri source, File target)
	{
		File file = null;
		
		try
		{
			if (target.exists()==false) target.mkdir();
			
			InputStream input  = activity.getContentResolver().openInputStream(source);
			
			String filename = resolveFileName(source,null);
			
			if (target.exists()) 
			{
				File temp = File.createTempFile(filename, null, activity.getCacheDir());
				copyStream(input,temp);
				
				file = new File(target,filename);
				copyStream(new FileInputStream(temp),file);
				scanMediaFile(file);
			 }
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		return file;
	}
	
	/**
	 * On API 29 and later, creates a MediaStore image row with the file name, a MIME type guessed
	 * from its extension and a relative path under DCIM. Returns the row's URI, or null below API
	 * 29 or when the insert fails.
	 */
	public static Uri insertImageUri(String filename, String path)
	{
		if (Build.VERSION.SDK_INT>=29)
		{
			ContentResolver resolver = activity.getContentResolver();
            ContentValues contentValues = new ContentValues();
            
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, java.net.URLConnection.guessContentTypeFromName(filename));
            
            String dirName = Environment.DIRECTORY_DCIM + AppConfig.appFolderName(true) + path;
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            
            return imageUri;
		}
		return null;
	}
	
	/**
	 * On API 30 and later, deleting needs the user's consent. The request code is stored in
	 * QuarotiaActivity.pendingImportRequest and the system delete request is launched, with its
	 * result going back to the activity. Older versions delete the row directly. In both cases a
	 * scan of the old path is broadcast.
	 */
	public static void deleteMediaFile(String path, int requestCode)
	{
		try
		{
			Uri uri = findMediaUri(path);
			if (Build.VERSION.SDK_INT>=30)
			{
				QuarotiaActivity.pendingImportRequest = requestCode;
				List<Uri> uris = new ArrayList<>();
				uris.add(uri);
				PendingIntent intent = MediaStore.createDeleteRequest(activity.getContentResolver(),uris);
				activity.startIntentSenderForResult(intent.getIntentSender(),requestCode,null,0,0,0);
			}
			else activity.getContentResolver().delete(uri,null,null);
			scanMediaFile(new File(path));
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Broadcasts a scan request for the file so that the media store picks up the change.
	 */
	public static void scanMediaFile(File file)
	{
		try
		{
			Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(file);
			scanIntent.setData(contentUri);
			activity.sendBroadcast(scanIntent);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Text of the TextView with leading and trailing whitespace removed. A missing view throws to
	 * the caller.
	 */
	public static String getTrimmedText(View view, int id)
	{
		TextView tv = (TextView) view.findViewById(id);
		return tv.getText().toString().trim();
	}
	
	public static CheckBox findCheckBox(View root, int id)
	{ 
		try { return (CheckBox) root.findViewById(id); } catch (Exception e) { ErrorLogger.log(e); return null; }
	}

	/**
	 * False when the view is missing or is not a CheckBox.
	 */
	public static boolean isChecked(View root, int id)
	{
		try { return ((CheckBox) root.findViewById(id)).isChecked(); } catch (Exception e) { ErrorLogger.log(e); return false; }
	}
	
	/**
	 * Sets the checked state; returns null when the view is missing or is not a CheckBox.
	 */
	public static CheckBox setCheckBox(View view, int id, boolean isChecked)
	{
		try
		{
			CheckBox cb = (CheckBox) view.findViewById(id);
			cb.setChecked(isChecked);
			return cb;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		return null;
	}
	
	public static CheckBox setCheckBoxListener(View view, int id, CompoundButton.OnCheckedChangeListener listener)
	{
		try
		{
			CheckBox cb = (CheckBox) view.findViewById(id);
			if (listener!=null) cb.setOnCheckedChangeListener(listener);
			return cb;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		return null;
	}
	
	/**
	 * setChecked runs before the listener is attached, so the initial state does not trigger the
	 * listener.
	 */
	public static CheckBox setCheckBoxWithListener(View view, int id, boolean isChecked, CompoundButton.OnCheckedChangeListener listener)
	{
		try
		{
			CheckBox cb = (CheckBox) view.findViewById(id);
			cb.setChecked(isChecked);
			if (listener!=null) cb.setOnCheckedChangeListener(listener);
			return cb;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		return null;
	}
	
	/**
	 * Picks colorOn or colorOff by cond. Errors are dropped without logging.
	 */
	public static void setTextColorChoice(View view, int id, boolean cond, int colorOn, int colorOff)
	{
		try
		{
			TextView tv = (TextView) view.findViewById(id);
			if (tv!=null) { int col = (cond==true ? colorOn : colorOff); tv.setTextColor(col); }
		}catch (Exception e) { } 
	}
	
	/**
	 * Null text clears the field. Returns the field, or null when it is missing or the cast fails.
	 */
	public static TextInputEditText setInputText(View root, int id, String text)
	{ 
		try 
		{ 
			TextInputEditText edi = (TextInputEditText) root.findViewById(id);
			if (edi!=null) edi.setText((text!=null ? text : ""));
			return edi;
		}
		catch(Exception e) { ErrorLogger.log(e); } 
		return null;
	}
	
	/**
	 * The text is set before the watcher is added, so filling the field does not trigger the
	 * watcher. OR-ing 0x10, which is Gravity.CENTER_VERTICAL, keeps any horizontal gravity passed
	 * in.
	 */
	public static void addTextWatcher(View root, int id, String text, TextWatcher watcher, int gravity)
	{
		try
		{
			TextView tv = setInputText(root,id,text);
			if (tv!=null)
			{
				tv.addTextChangedListener(watcher);
				tv.setGravity(gravity | 0x10);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	 
	/**
	 * Null text becomes an empty string. Returns the TextView, or null when it is missing or the
	 * cast fails.
	 */
	public static TextView setTextString(View view, int id, String text)
	{ 
		try 
		{ 
			TextView tv = (TextView) view.findViewById(id); 
			if (tv!=null) tv.setText((text!=null ? text : ""),TextView.BufferType.NORMAL);
			return tv;
		}
		catch(Exception e) { ErrorLogger.log(e); } 
		return null;
	}
	
	public static void setTextAndClick(View view, int id, String text, View.OnClickListener listener)
	{
		try
		{
			TextView tv = (TextView) view.findViewById(id);
			if (tv!=null)
			{
				tv.setText(text);
				tv.setOnClickListener(listener);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * A null listener or null tag keeps the view's current one; the visibility is applied in every
	 * case.
	 */
	public static void configureTextRow(View view, int id, String text, View.OnClickListener listener, Object tag, int visibility)
	{
		try
		{
			TextView tv = (TextView) view.findViewById(id);
			if (tv!=null)
			{
				tv.setText(text);
				if (listener!=null) tv.setOnClickListener(listener);
				if (tag!=null) tv.setTag(tag);
				tv.setVisibility(visibility);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * The text comes from StringStore for the group and text id.
	 */
	public static void setRowText(View view, int id, int textId, View.OnClickListener listener, Object tag, int visibility, int group)
	{
		try
		{
			configureTextRow(view,id,StringStore.textOrDefault(group,textId),listener,tag,visibility);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	public static void appendText(View view, int id, CharSequence text)
	{
		try
		{
			TextView tv = (TextView) view.findViewById(id);
			if (tv!=null) tv.append(text);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	public static void clearChildren(View view, int groupId)
	{ 
		try 
		{ 
			ViewGroup group = (ViewGroup) view.findViewById(groupId);
			if (group!=null) group.removeAllViews(); 
		 }
		catch(Exception e) { ErrorLogger.log(e); }
	}
	
	/**
	 * Keeps the current typeface and only switches between bold and normal.
	 */
	public static void setTextBold(View view, int id, boolean state)
	{ 
		try 
		{ 
			TextView tv = (TextView) view.findViewById(id); 
			if (tv!=null) tv.setTypeface(tv.getTypeface(), (state ? Typeface.BOLD : Typeface.NORMAL));
		}
		catch(Exception e) { ErrorLogger.log(e); }
	}
	

	/**
	 * Returns null when the view is missing.
	 */
	public static TextView setTextResource(View view, int id, int resourceId)
	{
		try 
		{ 
			TextView tv = (TextView) view.findViewById(id);
			if (tv!=null) 
			{
				tv.setText(getString(resourceId),TextView.BufferType.NORMAL);
				return tv;
			}
		} 
		catch(Exception e) { ErrorLogger.log(e); }
		return null;
	}
	
	/**
	 * Puts the drawable on the left side.
	 */
	public static TextView setTextWithDrawable(View view, int id, int resourceId, int drawableId)
	{ 
		return setTextWithDrawables(view,id,resourceId,drawableId,0,0,0);
	}
	
	public static void setTextDrawableRight(View view, int id, int resourceId, int drawableId)
	{
		try 
		{ 
			TextView tv = (TextView) view.findViewById(id);
			if (tv!=null) 
			{
				if (resourceId!=-1) tv.setText(getString(resourceId));
				tv.setCompoundDrawablesWithIntrinsicBounds(0,0,drawableId,0);
			} 
		} 
		catch(Exception e) { ErrorLogger.log(e); }
	}
	
	public static void setTextDrawableTop(View view, int id, int resourceId, int drawableId)
	{
		try 
		{ 
			TextView tv = (TextView) view.findViewById(id);
			if (tv!=null) 
			{
				if (resourceId!=-1) tv.setText(getString(resourceId));
				tv.setCompoundDrawablesWithIntrinsicBounds(0,drawableId,0,0);
			} 
		} 
		catch(Exception e) { ErrorLogger.log(e); }
	}

	/**
	 * The drawable ids are left, top, right and bottom, and 0 leaves a side empty. resourceId -1
	 * keeps the current text.
	 */
	public static TextView setTextWithDrawables(View view, int id, int resourceId, int drawableId1,int drawableId21,int drawableId22,int drawableId3)
	{ 
		try 
		{ 
			TextView tv = (TextView) view.findViewById(id);
			if (tv!=null) 
			{
				if (resourceId!=-1) tv.setText(getString(resourceId));
				tv.setCompoundDrawablesWithIntrinsicBounds(drawableId1, drawableId21, drawableId22, drawableId3);
			} 
			return tv;
		} 
		catch(Exception e) { ErrorLogger.log(e); }
		
		return null;
	}
	
	/**
	 * Shortcuts over setNavigationBarRight and setupNavigationBar. -1 means no right image, and a
	 * null back text leaves the back label as it is.
	 */
	public static void setNavigationTitleOnly(BaseScreen screen, String title) { setNavigationBarRight(screen,title,null,-1); }
	public static void setNavigationTitleText(BaseScreen screen, String title) { setTextString(screen.rootView,R.id.navigation_bar_title,title); }
	public static void setNavigationTitleBack(BaseScreen screen, String title, String back) { setNavigationBarRight(screen,title,back,-1); }
	public static void setNavigationTitleAction(BaseScreen screen, String title, int actionId) { setNavigationBarRight(screen,title,null,actionId); }
	public static void setupNavigationTitle(BaseScreen screen, int layoutId, String title)	{ setupNavigationBar(screen,layoutId,title,null); }
	
	/**
	 * Inflates and shows an action sheet and gives its two containers rounded backgrounds. The
	 * shared listener first slides the sheet out, then forwards OK or delete taps to onOk and
	 * cancel taps to onCancel. prominent 1 or 2 renames the OK button to action_delete and
	 * recolors its text, so both the listener and any onOk that checks ids see action_delete.
	 */
	private static void buildActionSheet(final View root, int actionSheet, int id, int slideup, final View.OnClickListener onOk, final View.OnClickListener onCancel, int prominent)
	{
		try
		{
			View sheet = showActionSheet(root,slideup,actionSheet,prominent);
		
			setBackgroundById(sheet,R.id.action_cancel_container,makeRoundedBackground(-1,0,-1,8));
			setBackgroundById(sheet,R.id.action_linearlayout,makeRoundedBackground(-1,0,-1,8));
			
			View.OnClickListener listener = new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
				try
				{
				 dismissActionSheetById(root,R.id.action_sheet);
				 int id = view.getId();
				 
				 if (id==R.id.action_ok || id==R.id.action_delete)
				  {
					if (onOk!=null) onOk.onClick(view);
				  }
				 else if (id==R.id.action_cancel)
				  {
					if (onCancel!=null) onCancel.onClick(view);
				  }
				}
				catch (Exception e)
				{
					ErrorLogger.log(e);
				}
				}
			};
		
			TextView tv = (TextView) sheet.findViewById(R.id.action_ok);
			if (tv!=null)
			{
				tv.setOnClickListener(listener);
				setTouchFeedback(tv);
				
				if (prominent==1 || prominent==2)
				{
					tv.setId(R.id.action_delete);
					tv.setTextColor(-2282496);
				}
			}
		
			sheet.findViewById(R.id.action_cancel).setOnClickListener(listener);
			// The touch effect for cancel is looked up from root, which contains the sheet.
			setTouchFeedback(root,R.id.action_cancel);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * The same listener handles both OK and cancel.
	 */
	public static void showOkSheet(View root, String title, String text, View.OnClickListener onOk)
	{
		showActionSheetWithTitle(root,title,text,R.id.layouts_container,onOk);
	}
	
	/**
	 * The screen itself is the listener, so its onClick receives the tapped button. For the delete
	 * sheet, the OK button arrives with the id R.id.action_delete.
	 */
	public static void showDeleteSheetForScreen(BaseScreen screen) { showDeleteSheet(screen.rootView,R.id.layouts_container,screen,null); }
	public static void showOkCancelForScreen(BaseScreen screen) { showOkCancelSheet(screen.rootView,R.id.layouts_container,screen,null); }
	
	/**
	 * prominent 2 labels the OK button reset.
	 */
	public static void showOkCancelSheet(View root, int slideup, View.OnClickListener onOk, View.OnClickListener onCancel)
	{
		try { buildActionSheet(root,R.layout.ios_action_sheet_ok_cancel,R.id.action_delete,slideup,onOk,onCancel,2); }
		catch (Exception e) { ErrorLogger.log(e); }
	}
	
	/**
	 * prominent 1 labels the OK button delete.
	 */
	public static void showDeleteSheet(View root, int slideup, View.OnClickListener onOk, View.OnClickListener onCancel)
	{
		try { buildActionSheet(root,R.layout.ios_action_sheet_ok_cancel,R.id.action_delete,slideup,onOk,onCancel,1); }
		catch (Exception e) { ErrorLogger.log(e); }
	}
	
	/**
	 * onClickOk serves both buttons. The title and message are written after the sheet is inside
	 * root, so the lookups from root find them.
	 */
	public static void showActionSheetWithTitle(View root, String title, String text, int slideup, View.OnClickListener onClickOk)
	{
		try
		{
			buildActionSheet(root,R.layout.ios_action_sheet_ok_cancel,R.id.action_ok,slideup,onClickOk,onClickOk,0);
			setTextString(root,R.id.action_title,title);
			setTextString(root,R.id.action_msg,text);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}	
	
	/**
	 * Adds the sheet layout to the ConstraintLayout with id slideup, pins R.id.action_sheet to all
	 * four parent edges and slides its animated child up. The prominent label change happens only
	 * when that animated child exists.
	 */
	public static View showActionSheet(View root, int slideup, int layoutId, int prominent)
	{
		ConstraintLayout container = (ConstraintLayout) root.findViewById(slideup);
		View actionSheet = inflateAndAdd(layoutId,container);

		ConstraintSet constraints = new ConstraintSet();
		constraints.clone(container);
		constraints.connect(R.id.action_sheet, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
		constraints.connect(R.id.action_sheet, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
		constraints.connect(R.id.action_sheet, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
		constraints.connect(R.id.action_sheet, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
		constraints.applyTo(container); 
		
		View anim = actionSheet.findViewById(R.id.action_sheet_anim);
		if (anim!=null)
		{
			if (prominent==1) setTextResource(actionSheet,R.id.action_ok,R.string.delete);
			else if (prominent==2) setTextResource(actionSheet,R.id.action_ok,R.string.reset);
			
			Animation slideUp = AnimationUtils.loadAnimation(activity,R.anim.action_sheet_up);
			anim.startAnimation(slideUp);
		}
		
		return actionSheet;
	}
	
	/**
	 * Removes the sheet from its parent when the slide-down ends. A sheet without an
	 * action_sheet_anim child runs no animation and stays attached.
	 */
	private static void dismissActionSheet(final View sheet)
	{
		try
		{
			Animation animation = AnimationUtils.loadAnimation(activity,R.anim.action_sheet_down);
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override public void onAnimationStart(Animation animation) { }
				@Override public void onAnimationRepeat(Animation animation) { }
				@Override public void onAnimationEnd(Animation animation)
				{
					try { ((ViewGroup) sheet.getParent()).removeView(sheet); }
					catch (Exception e) { ErrorLogger.log(e); }
				}
			});
			View anim = sheet.findViewById(R.id.action_sheet_anim);
			if (anim!=null) anim.startAnimation(animation);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	public static void dismissActionSheetById(View root, int id)
	{
		try
		{
			dismissActionSheet(root.findViewById(id));
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Gives the group a 250 ms layout transition with no start delays, so the first and second
	 * delete buttons appear and disappear without a pause. Then wires their listeners.
	 */
	public static void setupDeleteButtons(View view, int groupId, View.OnClickListener firstListener, View.OnClickListener secondListener)
	{
		try
		{
			new LayoutTransition().setDuration(100);
			ViewGroup group = (ViewGroup) view.findViewById(groupId);
			LayoutTransition transition = new LayoutTransition();
			transition.setDuration(250);
			transition.setStartDelay(LayoutTransition.DISAPPEARING,0);
			transition.setStartDelay(LayoutTransition.APPEARING,0);
			transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING,0);
			transition.setStartDelay(LayoutTransition.CHANGE_APPEARING,0);
			group.setLayoutTransition(transition);
			view.findViewById(R.id.first_delete).setOnClickListener(firstListener);
			view.findViewById(R.id.second_delete).setOnClickListener(secondListener);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Keeps the title centered between side buttons of different widths: after the next layout,
	 * both title margins are set to the wider side. Example: left 120 px and right 80 px give
	 * margins of 120 px on both sides. The listener removes itself after that first pass, even
	 * when a width was still 0 and no margin was set.
	 */
	public static void alignNavigationTitle(BaseScreen screen, final int leftId, final int rightId)
	{
		try
		{
			final View bar = screen.rootView.findViewById(R.id.navigation_bar);
			
			if (bar!=null)
			{
				ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
					try
					{
						int left  = bar.findViewById(leftId).getWidth();
						int right = bar.findViewById(rightId).getWidth();
						
						if (left!=0 && right!=0)
						{
							int margin = Math.max(left,right);
							
							View title = bar.findViewById(R.id.navigation_bar_title);
							ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) title.getLayoutParams();
							params.leftMargin   = margin;
							params.rightMargin  = margin;
							
							title.requestLayout();
						}
						
						bar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					catch (Exception e)
					{
						ErrorLogger.log(e);
					}	
					}
				};
				
				bar.getViewTreeObserver().addOnGlobalLayoutListener(listener);
			}
			
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * A layoutId other than -1 inflates the bar from the R.id.navigation_bar stub, and -1 reuses a
	 * bar that is already inflated. Each child other than the titles gets the screen as click
	 * listener, the shared touch effect and the second theme color. Returns the bar, or null when
	 * setup failed before the bar was found.
	 */
	public static ViewGroup setupNavigationBar(BaseScreen screen, int layoutId, String title, String backText)
	{
		ViewGroup bar = null;
		try
		{
			View root = screen.rootView;
			if (layoutId!=-1)
			{
				ViewStub stub = (ViewStub) root.findViewById(R.id.navigation_bar);
				// The ok-cancel layout stands for the variant chosen in the app's options, which
				// getNavigationLayout reads.
				stub.setLayoutResource((layoutId==R.layout.ios_navigation_ok_cancel ? getNavigationLayout() : layoutId));
				bar = (ViewGroup) stub.inflate();
			}
			else bar = (ViewGroup) root.findViewById(R.id.navigation_bar);  
			
			bar.setBackgroundColor(QuarotiaDatabase.firstColor); 
			 
			TextView titleView = (TextView) root.findViewById(R.id.navigation_bar_title);
			if (titleView!=null) 
		 	{
				titleView.setTextColor(QuarotiaDatabase.secondColor);
				if (title!=null) titleView.setText(title);
		 	}
			
			int len = bar.getChildCount();
			View.OnTouchListener touchListener = TouchEffects.getSharedListener();
			
			for (int i=0; i<len; ++i)
			{
				try
				{
					View child = bar.getChildAt(i);
					
					int id = child.getId();
					
					// The titles are skipped, so they get neither a click nor a touch listener.
					if (id==R.id.navigation_bar_title || id==R.id.navigation_bar_title_dummy) continue;
					
					child.setOnClickListener(screen);
					child.setOnTouchListener(touchListener);
					
					if (id==R.id.ok) 
					{
						if (child instanceof ImageView) ((ImageView) child).setColorFilter(QuarotiaDatabase.secondColor);
						else if (child instanceof TextView) ((TextView) child).setTextColor(QuarotiaDatabase.secondColor); 
						
						// Without back text, the OK button gets equal left and right padding and
						// no vertical padding.
						if (backText==null)
						{
							int pl = child.getPaddingLeft(); 
							child.setPadding(pl,0,pl,0);
						}
					}
					else if (id==R.id.navigation_bar_title_back)
					{
						TextView tv = (TextView) child; 
						tv.setTextColor(QuarotiaDatabase.secondColor);
						if (backText!=null) tv.setText(backText);
					}
					else if (id==R.id.delete || id==R.id.reset || id==R.id.add)
					{
						ImageView iv = (ImageView) child; 
						iv.setColorFilter(QuarotiaDatabase.secondColor);
					}
					else if (id==R.id.edit)
					{
						((TextView) child).setTextColor(QuarotiaDatabase.secondColor);
					}
					else if (child instanceof ImageView)
					{
						((ImageView) child).setColorFilter(QuarotiaDatabase.secondColor);
					}
					else if (child instanceof TextView)
					{
						((TextView) child).setTextColor(QuarotiaDatabase.secondColor);
					}
				}
				catch (Exception e)
				{
					ErrorLogger.log(e);
				}
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		
		return bar;
	}
	
	/**
	 * Maps the stored navigation option, 0 to 3, to a layout; any other value or a failure falls
	 * back to ok-cancel.
	 */
	private static int getNavigationLayout()
	{
		try
		{
			int layout = AppConfig.readOption(32233735,10,0);
			if (layout==0) return R.layout.ios_navigation_ok_cancel;
			if (layout==1) return R.layout.ios_navigation_cancel_ok;
			if (layout==2) return R.layout.ios_navigation_check_cancel_image;
			if (layout==3) return R.layout.ios_navigation_cancel_check_image;
		}
		catch (Exception e) { ErrorLogger.log(e); }
		return R.layout.ios_navigation_ok_cancel;
	}
	
	/**
	 * Sets the back text and adjusts the OK button's padding. With text, its right padding is
	 * removed; without text, the left padding is mirrored to the right.
	 */
	public static void setNavigationBack(BaseScreen screen, String text)
	{
		try
		{
			View bar = screen.rootView.findViewById(R.id.navigation_bar);
			if (bar!=null) 
			{
				setTextString(bar,R.id.navigation_bar_title_back,text);
				View okView = bar.findViewById(R.id.ok);
				if (okView!=null)
				{
					if (text!=null)
					{
						if (okView.getPaddingRight()!=0) okView.setPadding(okView.getPaddingLeft(),0,0,0);
					}
					else
					{
						int pl = okView.getPaddingLeft(); 
						okView.setPadding(pl,0,pl,0);
					}
				}
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}	
	}

	/**
	 * With the new UI, inflates the generic back bar and configures its right image. -1 removes
	 * the image, while the delete, add and keyboard ids get their icons; the keyboard image also
	 * gets the screen as listener and starts invisible. With the old UI, only the title and the ok
	 * and cancel listeners are set.
	 */
	public static void setNavigationBarRight(BaseScreen screen, String title, String backText, int imageId)
	{
		try
		{
			if (QuarotiaDatabase.newUi==true)
			{
				ViewGroup bar = setupNavigationBar(screen,R.layout.ios_navigation_generic_back,title,backText);
				
				if (bar!=null) 
				 {
					ImageView iv = (ImageView) bar.findViewById(R.id.right_image);
					if (iv!=null)
					 {
						if (imageId==-1) bar.removeView(iv);
						else
						 {
							int visibility = View.VISIBLE;
							
							if (imageId==R.id.delete) iv.setImageResource(R.drawable.ios_navigation_delete);
							else if (imageId==R.id.add) iv.setImageResource(R.drawable.ios_add);
							else if (imageId==R.id.keyboard) 
							{
								iv.setImageResource(R.drawable.ios_row_keyboard);
								iv.setOnClickListener(screen);
								visibility = View.INVISIBLE;
							}
							
							iv.setColorFilter(QuarotiaDatabase.secondColor);
							// The image takes imageId as its view id, which is what the screen's
							// onClick compares against.
							iv.setId(imageId);
							iv.setVisibility(visibility);
						 }
					 }
				 }
			}
			else
			 {
				View root = screen.rootView;
				setTextString(root,R.id.navigation_bar_title,title);
				int[] buttons = { R.id.ok, R.id.cancel };
				
				for (int id:buttons)
				{
					View button = root.findViewById(id);
					if (button!=null) { button.setOnClickListener(screen); }
				}
			 }
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}	
	}
	
	/**
	 * Finds the image by its current id and gives it the new id and drawable. Later lookups must
	 * use newImageId.
	 */
	public static void replaceNavigationImage(BaseScreen screen, int existingImageId, int newImageId, int drawableId)
	{
		try
		{
			View bar = screen.rootView.findViewById(R.id.navigation_bar);
			if (bar!=null)
			{
				ImageView imageView = (ImageView) bar.findViewById(existingImageId);
				if (imageView!=null)
				{
					imageView.setId(newImageId);
					imageView.setImageResource(drawableId);
				}
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * The first switch to editing saves the TextView's original Typeface in its tag, and later
	 * calls restyle from that saved face. The tag is read before it is set, so that first call
	 * passes null and bolds the default face.
	 */
	public static void setEditButton(BaseScreen screen, boolean editing)
	{
		try
		{
			TextView tv = (TextView) screen.rootView.findViewById(R.id.edit);
			if (editing)
			{
				tv.setText(R.string.done);
				Object tag = tv.getTag();
				if (tag==null) tv.setTag(tv.getTypeface());
				tv.setTypeface((Typeface) tag,Typeface.BOLD);
			}
			else
			{
				tv.setText(R.string.edit);
				Object tag = tv.getTag();
				if (tag!=null) tv.setTypeface((Typeface) tag,Typeface.NORMAL);
				else tv.setTypeface(null,Typeface.NORMAL);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	public static void applyNavigationColors(View view)
	{
		try
		{
			View bar = view.findViewById(R.id.navigation_bar);
			if (bar!=null) bar.setBackgroundColor(QuarotiaDatabase.firstColor);
			
			TextView title = (TextView) view.findViewById(R.id.navigation_bar_title);
			if (title!=null) title.setTextColor(QuarotiaDatabase.secondColor);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Colors the bar with the pair that AppConfig.colorPair returns: index 0 for the background
	 * and index 1 for the foreground.
	 */
	public static void setCenterBarColor(View view, int themeId)
	{
		try
		{
			int[] colors = AppConfig.colorPair(themeId,3636049);
			setNavigationBarColors(view,colors[0],colors[1]);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	public static void tintImageIds(View view, int... ids)
	{
		try
		{
			for (int id:ids)
			{
				ImageView iv = (ImageView) view.findViewById(id);
				if (iv!=null) iv.setColorFilter(QuarotiaDatabase.secondColor);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Creates the keyboard button on first show. After that it only switches between VISIBLE and
	 * INVISIBLE, so the bar keeps its space. colorId -1 tints it with the second theme color; any
	 * other id uses the foreground of that color pair.
	 */
	public static void setKeyboardButtonState(BaseScreen screen, boolean state, int colorId)
	{
		try
		{
			ViewGroup bar = (ViewGroup) screen.rootView.findViewById(R.id.navigation_bar);
			if (bar!=null)
			 {
				View button = bar.findViewById(R.id.keyboard); 
				if (state)
				{
					if (button==null) 
					{
						inflateAndAdd(R.layout.ios_navigation_keyboard,bar).setOnClickListener(screen);
						
						int color = (colorId!=-1 ? AppConfig.colorPair(colorId,3636049)[1] : QuarotiaDatabase.secondColor);
						setImageTint(bar,R.id.keyboard,color);
						setTouchFeedback(bar,R.id.keyboard);
					}
					else button.setVisibility(View.VISIBLE);
				}
				else
				{
					if (button!=null) button.setVisibility(View.INVISIBLE);
				}
			 }
		}	
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * The keyboard is requested only when the view accepts focus. The window is first set to
	 * resize for the keyboard.
	 */
	public static void showKeyboard(View view)
	{
		try
		{
		 if (view!=null)
		  {
			  if (view.requestFocus())
			  {
				  activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			      if (imm!=null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			  }
		  }
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}	
	}
	
	/**
	 * Clears focus and hides the keyboard for the view's window.
	 */
	public static void hideKeyboard(View view)
	{
		if (view!=null) 
		{
			try
			{
				view.clearFocus();
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm!=null) imm.hideSoftInputFromWindow(view.getWindowToken(),0);
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}	
		}
	}
	
	/**
	 * Runs showKeyboard 50 ms later on the view's message queue.
	 */
	public static void showKeyboardDelayed(final View view)
	{
		if (view!=null) view.postDelayed(new Runnable() { @Override public void run() { showKeyboard(view); } },50);
	}
	
	/**
	 * Same hiding steps as hideKeyboard, 50 ms later on the view's queue.
	 */
	public static void hideKeyboardDelayed(final View view)
	{
		if (view!=null)
		{
		try { view.postDelayed(new Runnable() { @Override public void run()
			{
				try
				{
					view.clearFocus();
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm!=null) imm.hideSoftInputFromWindow(view.getWindowToken(),0);
				}
				catch (Exception e) 
				{ 
					ErrorLogger.log(e);
				}
			}
		},50);
		}
		catch (Exception e) 
		{ 
			ErrorLogger.log(e);
		}
		}
	}

	public static void setImageById(View root, int id, Drawable drawable)
	{
		try
		{
			ImageView iv = (ImageView) root.findViewById(id);
			if (iv!=null) iv.setImageDrawable(drawable); 
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	public static void setImageClickable(View root, int id, Drawable drawable, View.OnClickListener listener)
	{
		try
		{
			ImageView iv = (ImageView) root.findViewById(id);
			if (iv!=null)
			{
				iv.setImageDrawable(drawable);
				iv.setOnClickListener(listener);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * colorId is applied as the tint color itself, not as a resource id.
	 */
	public static void setActionIconTinted(View rowView, Drawable drawable, int colorId)
	{
		try
		{		
			ImageView iv = (ImageView) rowView.findViewById(R.id.action);
			iv.setImageDrawable(drawable);
			iv.setColorFilter(colorId);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	public static void setLabelAndDesc(View rowView, String label) 
	{
		setTextString(rowView,R.id.label,label);
		applyVisibilityOf(View.VISIBLE,rowView,R.id.action); 
	}
	
	public static void setLabelAndAction(View rowView, int labelId)
	{
		setTextResource(rowView,R.id.label,labelId);
		applyVisibilityOf(View.VISIBLE,rowView,R.id.action);
	}
	
	/**
	 * showAction false uses GONE, so the action takes no space.
	 */
	public static void setRowLabelTextAction(View rowView, String label, String text, boolean showAction) 
	{
		setTextString(rowView,R.id.label,label);
		setTextString(rowView,R.id.text,text);
		applyVisibilityOf(showAction ? View.VISIBLE : View.GONE,rowView,R.id.action); 
	}
	
	public static void setRowLabelAction(View rowView, String label, boolean showAction)
	{
		setTextString(rowView,R.id.label,label);
		applyVisibilityOf(showAction ? View.VISIBLE : View.GONE,rowView,R.id.action);
	}
	
	public static void setLabelTextVisible(View rowView, int labelId, String text, boolean visible) 
	{
		setTextResource(rowView,R.id.label,labelId);
		setTextString(rowView,R.id.text,text);
		applyVisibilityOf(visible ? View.VISIBLE : View.GONE,rowView,R.id.action); 
	}
	
	public static void setLabelAndVisible(View rowView, int labelId, boolean visible) 
	{
		setTextResource(rowView,R.id.label,labelId);
		applyVisibilityOf(visible ? View.VISIBLE : View.GONE,rowView,R.id.action); 
	}
	
	public static void setRowContent(View rowView, String labelText, String dataText, Drawable image) 
	{
		setLabelIcon(rowView,labelText,image);
		setTextString(rowView,R.id.text,dataText);
	}
	
	public static void setLabelIcon(View rowView, String labelText, Drawable image) 
	{
		setTextString(rowView,R.id.label,labelText);
		setActionIcon(rowView,image);
	}
	
	public static void setCheckRow(View rowView, Drawable drawable, String labelText)
	{
		setTextString(rowView,R.id.label,labelText);
		try
		{
			ImageView iv = (ImageView) rowView.findViewById(R.id.check);
			if (iv!=null) iv.setImageDrawable(drawable);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Sets the label only when it is non-null; the icon goes through loadThumbnail at the default
	 * size.
	 */
	public static void setRowLabelIcon(View rowView, String labelText, String imagePath) 
	{  
		if (labelText!=null) setTextString(rowView,R.id.label,labelText);
		loadThumbnail(rowView,R.id.icon,imagePath,-1);
	}
	
	public static void setupStepperRow(View rowView, String labelText, View.OnClickListener listener)
	{
		try
		{
			if (labelText!=null) setTextString(rowView,R.id.label,labelText);
			setupStepper(rowView,R.id.stepper_layout,listener);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * backgroundId -1 skips the rounded background. Both stepper buttons get the listener and the
	 * touch effect, and carry the row as their tag, so one listener can find the row a tap belongs
	 * to.
	 */
	public static void setupStepper(View rowView, int backgroundId, View.OnClickListener listener)
	{
		try
		{
			if (backgroundId!=-1) rowView.findViewById(backgroundId).setBackground(makeRoundedBackground(1726342634,0,1726342634,6));
			int[] ids = { R.id.stepper_decrease, R.id.stepper_increase };
			View.OnTouchListener touchListener = TouchEffects.getSharedListener();
			for (int id:ids)
			{
				View button = rowView.findViewById(id);
				button.setOnClickListener(listener);
				button.setOnTouchListener(touchListener);
				button.setTag(rowView);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Switches between stepper mode, where the stepper and centered text show, and normal mode,
	 * where the action and text show. Hidden views are made INVISIBLE, so the row keeps its
	 * layout.
	 */
	public static void toggleStepperLayout(View rowView)
	{
		try
		{
			View stepper = rowView.findViewById(R.id.stepper_layout);
			if (stepper.getVisibility()==View.VISIBLE)
			{
				applyVisibilityOf(View.INVISIBLE,rowView,R.id.text_center);
				applyVisibilityOf(View.VISIBLE,rowView,R.id.action,R.id.text);
				stepper.setVisibility(View.INVISIBLE);
			}
			else
			{
				applyVisibilityOf(View.INVISIBLE,rowView,R.id.action,R.id.text);
				applyVisibilityOf(View.VISIBLE,rowView,R.id.text_center);
				stepper.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Decodes off the UI thread and sets the bitmap in onPostExecute, which runs on the UI thread.
	 * With a requested size, the file is sampled and then scaled to exactly hScale by vScale; with
	 * both at -1, it is decoded at full size. A missing file does nothing, and a null decode
	 * result is dropped.
	 */
	public static void loadScaledImageAsync(final ImageView iconView, final String filePath, final int hScale, final int vScale)
	{
		if (filePath!=null && new File(filePath).exists())
		{
			new AsyncTask<Void,Void,Void>()
			{
				private Bitmap bitmap = null;
				@Override
				protected Void doInBackground(Void... inputs)
				{
				try
				{
					if (hScale!=-1 || vScale!=-1) 
					 {
						Bitmap source = decodeSampledBitmap(filePath,hScale,vScale);
						bitmap = Bitmap.createScaledBitmap(source,hScale,vScale,false);
					 }
					else bitmap = BitmapFactory.decodeFile(filePath,null);
				}
				catch (Exception e)
				{
					ErrorLogger.log(e);
				}
				return null;
				}
				
				@Override
				protected void onPostExecute(Void result) 
				{
				try
				{  
					if (bitmap!=null && iconView!=null) iconView.setImageBitmap(bitmap); 
				}
				catch (Exception e)
				{
					ErrorLogger.log(e);
				}
				}
			}.execute();
		}
	}
	
	/**
	 * Samples the file to 40% of the display size. On a 1080 by 2400 display, the target is 432 by
	 * 960 pixels.
	 */
	public static void loadImageAsync(final ImageView iconView, final String filePath)
	{
		if (filePath!=null && new File(filePath).exists())
		{
			new AsyncTask<Void,Void,Void>()
			{
				private Bitmap bitmap = null;
				@Override
				protected Void doInBackground(Void... inputs) 
				{
				try
				{
				 DisplayMetrics metrics = new DisplayMetrics();
				 activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				 bitmap = decodeSampledBitmap(filePath,(int) (metrics.widthPixels*0.4),(int) (metrics.heightPixels*0.4));
				}
				catch (Exception e)
				{
					ErrorLogger.log(e);
				}
				return null;	
				}
				
				@Override
				protected void onPostExecute(Void result) 
				{
				try
				{  
					if (bitmap!=null && iconView!=null) iconView.setImageBitmap(bitmap); 
				}
				catch (Exception e)
				{
					ErrorLogger.log(e);
				}
				}
			}.execute();
		}
	}
	
	// plain file names are bundled assets (tinted grey), paths are user photos
	public static void loadThumbnail(View rowView, int imageViewId, String imagePath, int scale)
	{  
		// scale -1 uses the intrinsic height of the workout drawable for both sides, or 72 if that
		// fails. The bitmap is then stretched to a square of that size. When the path is empty or
		// no bitmap loads, the workout drawable is shown instead.
		try
		{
		 ImageView iconView = (ImageView) rowView.findViewById(imageViewId); 
		 
		 if (iconView!=null) 
		  {			 
			if (imagePath!=null && imagePath.trim().isEmpty()==false)
			 {
				boolean grey = false;
				Bitmap bitmap = null;
				
				if (scale==-1) scale = getDrawableHeight(R.drawable.workout,72);
				
				if (imagePath.contains(File.separator)==false)
				  { 
					InputStream ins = activity.getAssets().open("workout/" + imagePath); 
					bitmap = BitmapFactory.decodeStream(ins);
				 	ins.close();
				 	grey = true;
				  }
				else 
				 {
					if (new File(imagePath).exists()) bitmap = decodeSampledBitmap(imagePath,scale,scale);
				 }
				 
				if (bitmap!=null) 
				 {
					Bitmap scaled = Bitmap.createScaledBitmap(bitmap,scale,scale,false);
					
					if (scaled!=null)
					 {
					 	Drawable image = new BitmapDrawable(resources,scaled); 
					 	image.setBounds(0,0,image.getIntrinsicWidth(),image.getIntrinsicHeight());
					 	if (grey) image.setColorFilter(makeTintFilter(-7434605));
					 	iconView.setImageDrawable(image);
					 }
					// Returns here even when scaling gave null, which leaves the previous image in
					// place.
					return;
				 }
			 }
			iconView.setImageResource(R.drawable.workout);
		  }
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}

	/**
	 * Decodes only the bounds; BitmapFactory leaves outWidth and outHeight at -1 when it cannot
	 * read the file as an image.
	 */
	public static boolean isValidImage(String path)
	{
		if (path!=null)
		{
			if (new File(path).exists())
			{
				try
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, options);
					return (options.outWidth != -1 && options.outHeight != -1);
				}
				catch (Exception e)
				{
					ErrorLogger.log(e);
				}
			}
		}
		return false;
	}
	
	/**
	 * Reads in two passes: first the bounds only, then a decode with a power-of-two sample size.
	 * Example: 4000 by 3000 asked at 400 by 400 has halves of 2000 and 1500. The size doubles to 2
	 * and then to 4, and stops there because 1500 / 4 = 375 is not above 400, so the result is
	 * 1000 by 750. The bitmap is then rotated by the photo's EXIF orientation, and any failure
	 * returns null.
	 */
	public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight)
	{
		if (path!=null)
		{
		 File f = new File(path);
		 BitmapFactory.Options options = new BitmapFactory.Options();
		 options.inJustDecodeBounds = true;
		 options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	     options.inDither = true;
		 
		 options.inMutable = true;
		 options.inSampleSize = 1;
		 
		 try
		 {
			InputStream inputStream = new FileInputStream(f);
			BitmapFactory.decodeStream(inputStream,null,options);
			inputStream.close();
			
			int height = options.outHeight;
			int width  = options.outWidth;
			
			int inSampleSize = 1;
			
			// The loop stops once either halved side falls to the requested size or below, so when
			// sampling happens each decoded side stays larger than requested.
			if (height>reqHeight || width>reqWidth)
			 {
				int midHeight = height/2;
		        int midWidth  = width/2;
		
		        while ((midHeight/inSampleSize)>reqHeight && (midWidth/inSampleSize)>reqWidth) { inSampleSize*=2; }
			 }
			
			options.inSampleSize = inSampleSize;
			options.inJustDecodeBounds=false;
			
			inputStream = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream,null,options);
			
			if (bitmap!=null)
			{
		      int orientation = getPhotoRotation(path);		  
		      Bitmap rotated = (orientation!=0 ? rotateBitmap(bitmap,orientation) : bitmap);
			  inputStream.close();
			  return rotated;
			}
			
			inputStream.close();
		 }
		 catch (Exception e) { } 
		}
		
		return null;
	} 
	
    /**
     * Turns the EXIF orientation into degrees of rotation: 90, 180 or 270. Normal, mirrored and
     * unreadable files give 0.
     */
    private static int getPhotoRotation(String imagePath)
    {
    	int rotate = 0;
    	try
    	{
			ExifInterface exif = new ExifInterface(imagePath);
			
			String dt = exif.getAttribute(ExifInterface.TAG_DATETIME);
	        if (dt!=null)
	        {
	            int pos = -1;
	            for (int i=0, n=dt.length(); ( i<n) && (pos==-1); ++i) { if (dt.charAt(i)==' ') pos = i; }
	        }
	
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			switch (orientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_90  : rotate = 90; break;
				case ExifInterface.ORIENTATION_ROTATE_180 : rotate = 180; break;
				case ExifInterface.ORIENTATION_ROTATE_270 : rotate = 270; break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    	
    	return rotate;
    }
    
    /**
     * MediaStore image URI for a file path. An unknown path gives id 0, and so a URI that matches
     * no row.
     */
    public static Uri findMediaUri(String filePath)
	{
    	long id = findMediaId(filePath);
    	return imageUriForId(id);
	}
	
	public static Uri imageUriForId(long id)
	{
		return  ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,id);
	}
	
	/**
	 * Looks the path up in the external Files table by its DATA column. If several rows match, the
	 * last one read wins; 0 means no match.
	 */
	public static long findMediaId(String filePath)
	{
		ContentResolver cr = activity.getContentResolver();
		Uri uri = MediaStore.Files.getContentUri("external");
		String selection = MediaStore.Files.FileColumns.DATA + "=?";
		String [] selectionArgs = { filePath };
		      
		Cursor cursor = cr.query(uri, new String[]{MediaStore.Files.FileColumns._ID}, selection, selectionArgs, null);
		        
		long fileId = 0;
		if (cursor != null) 
		{
		  int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
		  
		  while (cursor.moveToNext()) { fileId = Long.parseLong(cursor.getString(columnIndex)); }
		  cursor.close();    
		}
		
		return fileId;
	}
	    
    /**
     * Rotates about the center into a new bitmap and recycles the input, so callers must not use
     * the bitmap they passed in afterwards.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees)
    {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, bitmap.getWidth() / 2,bitmap.getHeight() / 2);
        Bitmap rotatedBitmap =  Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return rotatedBitmap;
    }
	
	/**
	 * Makes the action view visible if it was hidden, then sets the drawable.
	 */
	public static void setActionIcon(View view, Drawable drawable)
	{
		try
		{
			ImageView iv = (ImageView) view.findViewById(R.id.action);
			if (iv!=null)
			{ 
				if (iv.getVisibility()!=View.VISIBLE)
				{
					iv.setVisibility(View.VISIBLE); 
				}
				iv.setImageDrawable(drawable);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Falls back to the view itself when it has no label child. A view that is not a TextView then
	 * throws, and that is logged.
	 */
	public static void setLabelText(View view, int id)
	{
		try
		{
			TextView tv = (TextView) view.findViewById(R.id.label);
			if (tv==null) tv = (TextView) view;
			tv.setText(id);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	public static void setLabelString(View rowView, String text)
	{
		try
		{
			TextView tv = (TextView) rowView.findViewById(R.id.label);
			if (tv==null) tv = (TextView) rowView; 
			tv.setText(text);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	public static void setLabelOnly(View view, String text)
	{
		setTextString(view,R.id.label,text); 
	}
	
	/**
	 * Each side is set only when its view exists.
	 */
	public static void setLabels(View view, String text1, String text2)
	{
		try
		{
			TextView startView = (TextView) view.findViewById(R.id.label);
			if (startView!=null) startView.setText(text1);
			
			TextView endView = (TextView) view.findViewById(R.id.label_end);
			if (endView!=null) endView.setText(text2);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Throws when the view has no header; this method does not catch the exception.
	 */
	public static void setHeader(View view, int titleId, int color)
	{
		view.findViewById(R.id.header).setBackgroundColor(color);
		setTextResource(view,R.id.header_title,titleId);
	}
	
	/**
	 * Returns null without logging when the list view is missing.
	 */
	public static ListView setupList(View screenView, int listViewId, ListAdapter adapter, AdapterView.OnItemClickListener listener)
	{
		try
		{
		 ListView listView = (ListView) screenView.findViewById(listViewId);
		 listView.setAdapter(adapter);
		 listView.setOnItemClickListener(listener);
		 return listView;
		}
		catch (Exception e) { return null; } 
	}
	
	public static void setDescText(View rowView, int resourceId, String label)
	{
		setDescAndLabel(rowView,getString(resourceId),label);
	}
	
	/**
	 * True only for an active network that is connected or connecting. It also answers true when
	 * no ConnectivityManager is available, and false when an exception occurs.
	 */
	public static boolean isOnline(boolean alert)
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm!=null) 
			{
				 NetworkInfo netInfo = cm.getActiveNetworkInfo();
				 return (netInfo!=null && netInfo.isConnectedOrConnecting());
			}
			return true;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		
		return false;
	}
	
	/**
	 * Like isOnline, but a missing ConnectivityManager or any error answers false.
	 */
	public static boolean isNetworkOnline()
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm!=null)
			{
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				if (netInfo!=null && netInfo.isConnectedOrConnecting()) return true;
			}
		}
		catch (Exception e) { }
		return false;
	}
	
	public static boolean fileExists(String fileName)
	{
		try
		{
			File file = new File(fileName);
			return file.exists();
		}
		catch (Exception e) { }
		return false;
	}
	
	/**
	 * Overwrites the file with the text; FileWriter uses the platform default charset.
	 */
	public static void writeText(File file, String text)
	{
		try
		{
			BufferedWriter writer = new BufferedWriter(new FileWriter(file, false));
			
			writer.write(text);
			writer.close();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}		
	}
	
	/**
	 * Builds the value as a negative number digit by digit, then negates it at the end. Example:
	 * "123" goes 0, -1, -12, -123 and returns 123. Expects decimal digits only; an empty string
	 * gives 0.
	 */
	public static int parseNegative(String num)
	{
		  int num2 = 0;
		  String str = num;
		  int len = str.length();
		  
		  for (int i=0; i<len; i++) { num2*=10; num2-=(str.charAt(i)-'0'); }
  		  return -num2;
	}
	
	public static void setAlphaForIds(View rootView, float alpha, int... ids)
	{
		try
		{
			for (int id:ids)
			{
				View view = rootView.findViewById(id);
				if (view!=null) view.setAlpha(alpha);
			}
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}
	
	/**
	 * Shrinks to half size and, when that ends, scales back to full size; each leg takes duration
	 * ms.
	 */
	public static void pulse(final View view, final long duration)
	{
		if (view!=null)
		{
			try
			{
				view.animate().scaleX(0.5f).scaleY(0.5f).setDuration(duration).withEndAction(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(duration);
						}
						catch (Exception e)
						{
							ErrorLogger.log(e);
						}	
					}
				});
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}
		}
	}
	
	/**
	 * Bolds the text and grows it to 1.2 times its size over 400 ms. The original typeface goes to
	 * TypefaceAnimation, which runs as the end action.
	 */
	public static void pulseText(final TextView view)
	{
		if (view!=null)
		{
			try
			{
				final Typeface oldFace = view.getTypeface();
				view.setTypeface(oldFace,Typeface.BOLD);
				
				view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(400).withEndAction(new TypefaceAnimation(view,oldFace));
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}	
		}
	}
	
	/**
	 * Quick press effect: the scale goes from 1.0 down to 0.5 and back in two 125 ms legs, and the
	 * view ends VISIBLE.
	 */
	public static void click(View view)
	{
		scaleOutIn(view,125,1.0f,0.5f,View.VISIBLE,null);
	}
	
	/**
	 * id -1 animates rootView itself. fillAfter keeps the final alpha on screen, but the
	 * visibility is left as it was.
	 */
	public static void fadeView(View rootView, int id, boolean vOrI, long duration)
	{
		try 
		{
			if (id!=-1) rootView = rootView.findViewById(id);

			if (rootView!=null)
			{
				Animation fadeAnimation = (vOrI ? new AlphaAnimation(0.0f, 1.0f) : new AlphaAnimation(1.0f, 0.0f));
				fadeAnimation.setFillAfter(true);
				fadeAnimation.setDuration(duration);
				rootView.startAnimation(fadeAnimation);
			}
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}
	
	/**
	 * Animates LayoutParams.height between 0 and dpHeight over 250 ms. The value goes into the
	 * params as pixels, with no dp conversion. Any animation stored in the R.id.animation tag is
	 * cancelled first, so two animations never fight over the height, and the tag is cleared when
	 * an animation ends. A dpHeight of 0 or less only sets VISIBLE or GONE.
	 */
	public static void animateHeight(final View view, final int dpHeight, final boolean expandOrClose) 
	{
		try
		{
			final ViewGroup.LayoutParams params = view.getLayoutParams();
			 
			try
			{
				ValueAnimator running = (ValueAnimator) view.getTag(R.id.animation);
				if (running!=null && running.isRunning()) running.cancel();
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}
			
			if (dpHeight>0)
			{
				ValueAnimator animation;
				
				if (expandOrClose) animation = ValueAnimator.ofInt(0, dpHeight);
				else animation = ValueAnimator.ofInt(dpHeight, 0);
				
				view.setTag(R.id.animation,animation);
				
				animation.setDuration(250);
				animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{				
					@Override
					public void onAnimationUpdate(ValueAnimator animation)
					{	
					try
					{
					 	// The animated value is written into the same params object, and setting
					 	// it again triggers a layout pass.
					 	params.height = (Integer) animation.getAnimatedValue();
						view.setLayoutParams(params);
					}
					catch (Exception e)
					{
						ErrorLogger.log(e);
					}
					}	
				});
				
				animation.addListener(new Animator.AnimatorListener()
				{
					@Override public void onAnimationCancel(Animator animation) { }
					@Override public void onAnimationEnd(Animator animation) { view.setTag(R.id.animation,null); }
					@Override public void onAnimationRepeat(Animator animation) { }
					// The view is made visible at the start, so an expanding animation can be seen
					// from height 0.
					@Override public void onAnimationStart(Animator animation) 
					{
						try
						{
							if (view.getVisibility()!=View.VISIBLE) view.setVisibility(View.VISIBLE);
						}
						catch (Exception e)
						{
							ErrorLogger.log(e);
						}
					}
				});
				
				animation.start();
			}
			else view.setVisibility(expandOrClose ? View.VISIBLE : View.GONE);
		}		
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	public static void clearClickListeners(View rootView, int... resourceIds)
	{
		try 
		{
			for (int resourceId:resourceIds)
			{
				View view = rootView.findViewById(resourceId);
				if (view!=null) view.setOnClickListener(null);
			}
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}
	
	public static void setClickListenerIds(View rootView, View.OnClickListener listener, int... resourceIds)
	{
		if (resourceIds!=null)
		{
			try
			{
				for (int resourceId:resourceIds)
				{
					View view = rootView.findViewById(resourceId);
					if (view!=null) view.setOnClickListener(listener);
				}
			}
			catch (Exception e) { ErrorLogger.log(e); }
		}
	}
	
	/**
	 * true shows the views; false makes them INVISIBLE.
	 */
	public static void setInvisibleIds(View rootView, boolean visible, int... resourceIds)
	{
		int setting = (visible ? View.VISIBLE : View.INVISIBLE);
		applyVisibilityIds(setting,rootView,resourceIds);
	}
	
	/**
	 * Inverted: true sets GONE and false sets VISIBLE.
	 */
	public static void setInvisibleIdsInverse(View rootView, boolean visible, int... resourceIds)
	{
		int setting = (visible ? View.GONE : View.VISIBLE);
		applyVisibilityIds(setting,rootView,resourceIds);
	}
	
	public static void showIdsIf(boolean visible, View rootView, int... resourceIds)
	{
		int setting = (visible ? View.VISIBLE : View.INVISIBLE);
		applyVisibilityOf(setting,rootView,resourceIds);
	}
	
	/**
	 * All the found views share one Animation instance and take the new visibility as soon as it
	 * starts. Errors are dropped without logging.
	 */
	public static void animateIds(int animationId, int visibility, View view, int... resoureIds)
	{
		try
		{
			Animation animation = AnimationUtils.loadAnimation(activity,animationId);
			for (int id:resoureIds)
			{
				View childView = view.findViewById(id);
				if (childView!=null)
				{
						childView.startAnimation(animation);
						childView.setVisibility(visibility);
				}
			}
		}
		catch (Exception e) { }
	}
	
	/**
	 * Skips views that are already in the wanted state, and ids that are not found.
	 */
	public static void applyVisibilityOf(int visibility, View rootView, int... resourceIds)
	{
		if (rootView!=null)
		{
			try
			{
				for (int resourceId:resourceIds)
				{
					View view = rootView.findViewById(resourceId);
					if (view!=null && view.getVisibility()!=visibility)
					{
						view.setVisibility(visibility);
					}
				}
			}
			catch (Exception e) { ErrorLogger.log(e); }
		}
	}
	
	public static void applyVisibilityIds(int visibility, View rootView, int... resourceIds)
	{
		if (rootView!=null)
		{
			try
			{
				for (int id:resourceIds)
				{
					View view = rootView.findViewById(id);
					if (view!=null)
					{
						if (view.getVisibility()!=visibility) view.setVisibility(visibility);
					}
				}
			}
			catch (Exception e) { ErrorLogger.log(e); }
		}
	}
	
	/**
	 * Does nothing when the visibility already matches, so the animation does not replay.
	 */
	public static void setVisibilityAnimated(View view, int visibility, int animationResource)
	{
		if (view!=null && view.getVisibility()!=visibility)
		{
			view.setVisibility(visibility);
			view.startAnimation(AnimationUtils.loadAnimation(activity,animationResource));
		}
	}
	
	/**
	 * Forces the view visible, jumps to startScale, then animates to roundTripScale and back. A
	 * listener, when given, is attached only to the return leg, and in that case visibility is not
	 * applied at the end.
	 */
	public static void scaleOutIn(final View view, final long duration, final float startScale, final float roundTripScale, final int visibility, final Animator.AnimatorListener listener)
	{
		try
		{
			if (view.getVisibility()!=View.VISIBLE) view.setVisibility(View.VISIBLE);
			
			view.setScaleX(startScale);
			view.setScaleY(startScale);
			
			animateScale(view,duration,roundTripScale,-1,new Animator.AnimatorListener()
			{
				@Override public void onAnimationStart(Animator animation) { }
				@Override public void onAnimationCancel(Animator animation) { }
				@Override public void onAnimationRepeat(Animator animation) { }
				
				@Override public void onAnimationEnd(Animator animation)
				{
					animateScale(view,duration,startScale,visibility,listener);
				}
			});
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * A given listener replaces the default end handler, so endVisibility only takes effect when
	 * listener is null; -1 leaves visibility alone.
	 */
	public static void animateScale(final View view, final long duration, final float endScale, final int endVisibility, final Animator.AnimatorListener listener)
	{
		try
		{
			ObjectAnimator scaleX = ObjectAnimator.ofFloat(view,"scaleX",endScale);
			ObjectAnimator scaleY = ObjectAnimator.ofFloat(view,"scaleY",endScale);
			scaleX.setDuration(duration);
			scaleY.setDuration(duration);
			
			AnimatorSet animSetXY = new AnimatorSet();
			animSetXY.play(scaleX).with(scaleY);
			
			if (listener==null)
			 {
				animSetXY.addListener(new Animator.AnimatorListener()
				{
					@Override public void onAnimationStart(Animator animation) { }
					@Override public void onAnimationCancel(Animator animation) { }
					@Override public void onAnimationRepeat(Animator animation) { }
					@Override public void onAnimationEnd(Animator animation)
					{
						if (endVisibility!=-1) view.setVisibility(endVisibility);
					}
				});
			 }
			else { animSetXY.addListener(listener); }
			animSetXY.start();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Switches between full and floating layout. It stores the new layout mode and removes the old
	 * screen at once. It then shows the new screen through its onClose hook without fade-in, and
	 * scales the card from the old size to full over 100 ms. Going full, the card starts at screen
	 * size divided by the old container size, so a 1080 px screen and an 864 px container start at
	 * 1.25; going floating uses the inverse ratio.
	 */
	public static void swapScreenAnimation(View screenView, int newLayout, BaseScreen oldScreen, BaseScreen newScreen)
	{
		try
		{
			View oldRoot = oldScreen.containerGroup;
			float scaleX; 
			float scaleY;
			
			if (AppConfig.isFullLayout(newLayout)) 
			{
				AppConfig.setLayoutMode(newLayout,1);
				setImageResourceById(screenView,R.id.float_full_layout,R.drawable.header_full_layout);
				scaleX = (float) screenWidth/oldRoot.getWidth();
				scaleY = (float) screenHeight/oldRoot.getHeight();
			}
			else 
			{
				AppConfig.setLayoutMode(newLayout,2);
				setImageResourceById(screenView,R.id.float_full_layout,R.drawable.header_float_layout);
				scaleX = (float) oldRoot.getWidth()/screenWidth;
				scaleY = (float) oldRoot.getHeight()/screenHeight;
			}
			
			// screenId is cleared so that later lookups no longer treat the old screen as shown.
			oldScreen.screenId = -1;
			oldScreen.containerGroup.removeView(oldScreen.layoutView);
			removeScreen(oldScreen);
			
			newScreen.fadeIn = false;
			newScreen.onClose();
		
			// Needs the new screen's rootView, so its onClose hook must have built it.
			View cardView = newScreen.rootView.findViewById(R.id.cardview);
			cardView.setScaleX(scaleX);
			cardView.setScaleY(scaleY);
			
			ObjectAnimator scaleAnimX = ObjectAnimator.ofFloat(cardView,"scaleX",1.0f);
			ObjectAnimator scaleAnimY = ObjectAnimator.ofFloat(cardView,"scaleY",1.0f);
			scaleAnimX.setDuration(100);
			scaleAnimY.setDuration(100);
			
			AnimatorSet scaleSetXY = new AnimatorSet();
			scaleSetXY.play(scaleAnimX).with(scaleAnimY);
			scaleSetXY.start();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Scrolls snap the target item to the top. The speed per pixel is millisPerInch divided by the
	 * screen density: -1 at 420 dpi gives 100 / 420, about 0.24 ms per pixel.
	 */
	public static LinearSmoothScroller createSmoothScroller(final float millisPerInch)
	{
		return new LinearSmoothScroller(activity)
		{
			@Override
			protected int getVerticalSnapPreference()
			{
				return LinearSmoothScroller.SNAP_TO_START;
			}
			
			@Override
			protected float calculateSpeedPerPixel(DisplayMetrics metrics)
			{
				return (millisPerInch==-1 ? 100.0f : millisPerInch) / metrics.densityDpi;
			}
		};
	}
	
	/**
	 * Hook that runInBackground runs on a worker thread; the base does nothing.
	 */
	public void onBackgroundWork() { }
	
	/**
	 * Starts a new thread on every call, and exceptions thrown by onBackgroundWork are logged. The
	 * hook runs off the UI thread, so it must not touch views directly.
	 */
	public void runInBackground()
	{
		final BaseScreen screen  = this;
		
		try
		{
		 	new Thread() 
		 	{
		 	 @Override public void run()
		 	 {
		 	 	try { screen.onBackgroundWork(); } catch (Exception e) { ErrorLogger.log(e); }
		 	 }
		 	}.start();
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}
	
	/**
	 * Asks for confirmation. OK calls refresh on the given screen and closes the dialog; cancel
	 * only closes it.
	 */
	public static void showDeleteConfirm(final Refreshable screen)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.ask_if_delete);
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			screen.refresh();
			dialog.dismiss();
		}
		});
		
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
		}
		});
		
		AlertDialog d = builder.create();
		d.show();
	}
	
	// drawableSide indexes the compound drawables: 0 left, 1 top, 2 right, 3 bottom
	public static void setTextAndDrawable(View fromView, int textViewId, int stringId, int drawableId, int drawableSide)
	{
		// stringId -1 keeps the text and drawableId -1 keeps the drawables. Otherwise the drawable
		// goes on one side and the other three are cleared. A side outside 0 to 3 throws, and that
		// is logged.
		try
		{
			TextView tv = (TextView) fromView.findViewById(textViewId);
			
			if (tv!=null)
			 {
				if (stringId!=-1) tv.setText(stringId);
				if (drawableId!=-1)
				{
					int[] ids = { 0, 0, 0, 0 };
					ids[drawableSide] = drawableId;
					tv.setCompoundDrawablesWithIntrinsicBounds(ids[0], ids[1], ids[2], ids[3]);
				}
			 }
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Same as setTextAndDrawable but takes a string; null text keeps the current text.
	 */
	public static void setTextAndDrawableOf(View rowView, int textViewId, String text, int drawableId, int drawableSide)
	{
		try
		{
			TextView tv = (TextView) rowView.findViewById(textViewId);
			
			if (tv!=null)
			 {
				if (text!=null) tv.setText(text);
				if (drawableId!=-1)
				{
					int[] ids = { 0, 0, 0, 0 };
					ids[drawableSide] = drawableId;
					tv.setCompoundDrawablesWithIntrinsicBounds(ids[0], ids[1], ids[2], ids[3]);
				}
			 }
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Toggles like showLayout, but always in the root container, with no fade and no display mode.
	 * With appendLayouts false, the new layout goes just under the container's last child instead
	 * of on top, for this one call.
	 */
	protected final ViewGroup showLayoutAppend(int layoutId)
	{
		try
		{
		 containerGroup = rootGroup;
		 
		 if (findScreen(layoutId,screenTag)==null)
		  {
			screenId = layoutId;
			
			layoutView = (ViewGroup) inflater.inflate(layoutId,containerGroup,false);
			
			// In an empty container the index is -1, which addView treats as the end.
			if (appendLayouts) containerGroup.addView(layoutView);
			else containerGroup.addView(layoutView,containerGroup.getChildCount()-1);
			
			appendLayouts = true;
			
			if (slideIn)
			  {
					Animation anim = AnimationUtils.loadAnimation(activity,R.anim.layout_slide_in);
					layoutView.startAnimation(anim);
			  }
			
			pushScreen(this);
			
			setTouchBlocker(layoutView);
			
			return layoutView;
		  }	
		 else
		  {
			screenId = -1;
			containerGroup.removeView(layoutView);
			removeScreen(this);
		  }
		}
		catch (Exception e) { ErrorLogger.log(e); }
		
		return null;
	}
	
	public static void setTextColorById(View rootView, int id, int fcolor)
	{
		try
		{
			TextView tv = (TextView) rootView.findViewById(id);
			if (tv!=null) tv.setTextColor(fcolor);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * A color of 0 is replaced by a fixed fallback color.
	 */
	public static void setTextColorIds(int fcolor, View view, int... ids)
	{
		try
		{
			int color = (fcolor!=0 ? fcolor : -16777216);
			for (int tid:ids) { TextView tv = (TextView) view.findViewById(tid); if (tv!=null) tv.setTextColor(color); } 
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	public static int getTextColorOf(TextView textView)
	{
		try
		{
			return textView.getCurrentTextColor();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		return 0xff000000;
	}
	
	/**
	 * Measures the view at its parent's exact width with unbounded height to find the target
	 * height. It then starts the view at 1 px, makes it visible and grows it linearly over 250 ms;
	 * a 300 px target is 150 px at half time. The last frame sets WRAP_CONTENT so later content
	 * changes resize it. On failure the view is simply shown.
	 */
	public static void expandView(final View view)
	{
		try
		{
			view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(),View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
			final int targetHeight = view.getMeasuredHeight();
			view.getLayoutParams().height = 1;
			view.setVisibility(View.VISIBLE);
			
			Animation a = new Animation()
			{
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t)
				{
					view.getLayoutParams().height = (interpolatedTime==1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(targetHeight*interpolatedTime));
					view.requestLayout();
				}
				
				@Override
				public boolean willChangeBounds()
				{
					return true;
				}
			};
			
			a.setDuration(250);
			view.startAnimation(a);
		}
		catch (Exception e)
		{
			view.setVisibility(View.VISIBLE);
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Shrinks from the current measured height to 0 over 250 ms and sets GONE on the last frame.
	 * On failure the view is hidden at once.
	 */
	public static void collapseView(final View view)
	{
		try
		{
			final int targetHeight = view.getMeasuredHeight();
			
			Animation a = new Animation()
		  	{
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) 
		      	{
					if (interpolatedTime==1)
					  {
						view.setVisibility(View.GONE);
					  }
			      	else
			      	  {
			      		ViewGroup.LayoutParams params = view.getLayoutParams();
			      		params.height = targetHeight - (int)(targetHeight*interpolatedTime);
			      		view.requestLayout();
			      	  }
				}
	
				@Override
				public boolean willChangeBounds() 
				{	
					return true;
				}
			};
			
			a.setDuration(250);
			view.startAnimation(a);
		}
		catch (Exception e)
		{
			view.setVisibility(View.GONE);
			ErrorLogger.log(e);
		}
	}
	 
	/**
	 * Toggles within the container outerLayoutId. Showing adds the layout, makes the container
	 * visible and plays slideUp unless it is -1. Hiding with a positive slideDown detaches the
	 * layout after the animation ends, and -1 detaches it at once. In those two cases
	 * groupVisibility, unless it is -1, is then applied to the container, and the screen leaves
	 * the stack in every hiding case.
	 */
	protected final ViewGroup showLayoutAnimated(int outerLayoutId, int layoutId, int slideUp, int slideDown, final int groupVisibility)
	{
	 	try
	 	{
		 // Also makes a later showLayout call on this screen fade the layout out.
		 animated = true;
		 
		 containerGroup = (ViewGroup) activity.findViewById(outerLayoutId);
		 
		 if (findScreen(layoutId,screenTag)==null)
		  {
			screenId = layoutId;
			
			layoutView = (ViewGroup) activity.getLayoutInflater().inflate(layoutId,containerGroup,false);
			containerGroup.addView(layoutView);
			containerGroup.setVisibility(View.VISIBLE);
			
			if (slideUp!=-1) 
			 {
				Animation anim = AnimationUtils.loadAnimation(activity,slideUp);
				layoutView.startAnimation(anim);
			 }
			
			pushScreen(this);
			
			setTouchBlocker(layoutView);
			
			return layoutView;
		  }	
		 else
		  {
			screenId = -1;
			
			if (slideDown > 0) 
			{
			 if (animated==true)
			 {
				Animation anim = AnimationUtils.loadAnimation(activity,slideDown);
				if (layoutView!=null) layoutView.startAnimation(anim);
				
				anim.setAnimationListener(new Animation.AnimationListener()
				{
				 @Override public void onAnimationStart(Animation animation) { }
				 @Override public void onAnimationRepeat(Animation animation) { }				 
				 @Override public void onAnimationEnd(Animation animation) 
				 {
				  try
				  {
					// The detach is posted through a new Handler for the callback's thread, after
					// the animation has finished.
					if (layoutView!=null) 
					new Handler().post(new Runnable()
					{
					 @Override
					 public void run() 
					  {
						try { containerGroup.removeView(layoutView); }
						catch (Exception e) { ErrorLogger.log(e); }
					  }
					});	
					if (groupVisibility!=-1) containerGroup.setVisibility(groupVisibility);
				  }
				  catch (Exception e)
				  {
				  	ErrorLogger.log(e); 
				  }
				 }
				});	
			 }
			}
			else 
			 {
				if (slideDown==-1)
				 {
					if (layoutView!=null) containerGroup.removeView(layoutView);
					if (groupVisibility!=-1) containerGroup.setVisibility(groupVisibility);
				 }
			 }
			   
			removeScreen(this); 
		  }
	 	}
	 	catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		return null;
	}
	
	/**
	 * Shows the dialog only if it is hidden, and dismisses it only if it is showing. Null dialogs
	 * and errors are ignored.
	 */
	public static void toggleDialog(Dialog dlg, boolean show)
    {
   	 if (dlg!=null)
   	  {
    	try
    	{
    		if (show) 
    		 {
    		  if (dlg.isShowing()==false) dlg.show();
    		 }
    		else
    		 {
    		  if (dlg.isShowing()) dlg.dismiss();
    		 }
    	}
    	catch (Exception e) { }
   	  }
    }
	
	/**
	 * Not indeterminate and cancelable by the user; the message text is fixed.
	 */
	public static ProgressDialog createProgressDialog()
	{
		try
		{
			ProgressDialog dialog = new ProgressDialog(activity);
			dialog.setMessage("Loading....");
			dialog.setIndeterminate(false);
			dialog.setCancelable(true);
			return dialog;
		}
		catch (Exception e) { return null; }
	}
	
	public static void setImageResourceById(View root, int id, int resourceId)
	{
		try
		{
			ImageView iv = (ImageView) root.findViewById(id);
			if (iv!=null) iv.setImageResource(resourceId); 
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	public static void setImageTint(View root, int id, int colorId)
	{
		try
		{
			ImageView iv = (ImageView) root.findViewById(id);
			if (iv!=null) iv.setColorFilter(colorId);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * colorId 0 clears the tint instead of applying it.
	 */
	public static void setImageTintIds(final int colorId, View root, int... ids)
	{
		try
		{
		 if (colorId==0) 
		  {
			for (int id:ids)
			{
				ImageView iv = (ImageView) root.findViewById(id);
				iv.clearColorFilter();
			}
			
		  }
		 else for (int id:ids)
		  {
			ImageView iv = (ImageView) root.findViewById(id);
			if (iv!=null) iv.setColorFilter(colorId);
		  }
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	public static void setImageColorClick(View view, int viewId, int color, View.OnClickListener listener)
	{
		try
		{
			ImageView iv = (ImageView) view.findViewById(viewId);
			if (iv!=null) 
			{
				iv.setColorFilter(color);
				iv.setOnClickListener(listener);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Null when the view is missing or of another type; nothing is logged.
	 */
	public static ImageView findImageView(View view, int id)
	{
		try { return (ImageView) view.findViewById(id); } catch (Exception e) { return null; }
	}
	
	public static TextView findTextView(View view, int id)
	{
		try { return (TextView) view.findViewById(id); } catch (Exception e) { ErrorLogger.log(e); return null; }
	}
	
	public static ViewGroup findViewGroup(View view, int id)
	{
		try { return (ViewGroup) view.findViewById(id); } catch (Exception e) { ErrorLogger.log(e); return null; }
	}
	
	/**
	 * Pins the view to the parent's start, end and bottom, which centers it horizontally at the
	 * bottom edge.
	 */
	public static void centerHorizontally(View root, int viewId)
	{
		ConstraintLayout container = (ConstraintLayout) root;
		ConstraintSet set = new ConstraintSet();
		
		set.clone(container);
		set.connect(viewId, ConstraintSet.START,  ConstraintSet.PARENT_ID, ConstraintSet.START);
		set.connect(viewId, ConstraintSet.END,    ConstraintSet.PARENT_ID, ConstraintSet.END);
		set.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
		
		set.applyTo(container);
	}
	
	/**
	 * Connects each listed side of fromId to the same side of the parent.
	 */
	private static void constrainToParent(final int fromId, final View root, final int... ids)
	{
		try
		{
			ConstraintLayout container = (ConstraintLayout) root;
			ConstraintSet set = new ConstraintSet();
			
			set.clone(container);
			
			for (int toId : ids) set.connect(fromId, toId, ConstraintSet.PARENT_ID, toId);
	
			set.applyTo(container);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Connecting all four sides to the parent centers the view in it.
	 */
	public static void resetConstraints(View root, int viewId)
	{
		try
		{
			constrainToParent(viewId,root,ConstraintSet.TOP,ConstraintSet.START,ConstraintSet.END,ConstraintSet.BOTTOM);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Replaces the bottom constraint of each id with one to toSide of toId.
	 */
	public static void constrainIds(final int toId, final int toSide, final View root, final int... ids)
	{
		try
		{
			ConstraintLayout container = (ConstraintLayout) root;
			ConstraintSet set = new ConstraintSet();
			
			set.clone(container);
			
			for (int id : ids) 
			{
				// Clearing first drops any earlier bottom link, so only the new one applies.
				set.clear(id,ConstraintSet.BOTTOM);
				set.connect(id, ConstraintSet.BOTTOM, toId, toSide);	
			}
			
			set.applyTo(container);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Adds the row to root, then constrains the removeId view to all four sides of root; that view
	 * stays in the layout.
	 */
	public static View addRowAndRemove(View root, int removeId, int rowLayout)
	{
		try
		{
			View row = inflateAndAdd(rowLayout,(ViewGroup) root);
			resetConstraints(root,removeId);
			return row;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		return null;
	}
	
	/**
	 * The title and back text take foreColor through setTextColorIds, which turns 0 into a
	 * fallback color. The other children take foreColor directly, as text color or as tint.
	 */
	public static void setNavigationBarColors(View root, int backColor, int foreColor)
	{
		try
		{
			ViewGroup bar = (ViewGroup) root.findViewById(R.id.navigation_bar);
			if (bar!=null)
			{
				bar.setBackgroundColor(backColor);
				setTextColorIds(foreColor,bar,R.id.navigation_bar_title,R.id.navigation_bar_title_back);
				
				int len = bar.getChildCount();
				for (int i=0; i<len; ++i)
				{
					View child = bar.getChildAt(i);
					
					int id = child.getId();
					
					if (id==R.id.navigation_bar_title || id==R.id.navigation_bar_title_back) continue;
					
					if (child instanceof TextView) ((TextView) child).setTextColor(foreColor);
					else if (child instanceof ImageView) ((ImageView) child).setColorFilter(foreColor);
				}
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * colorId 0 removes any tint.
	 */
	public static void setImageResourceTinted(View rootView, int imageViewId, int resourceId, int colorId)
	{
		try
		{
			ImageView iv = (ImageView) rootView.findViewById(imageViewId);
			
			if (iv!=null)
			{
				iv.setImageResource(resourceId);
				if (colorId!=0) iv.setColorFilter(colorId);
				else iv.clearColorFilter();
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * A visible separator goes with square corners; a hidden one goes with rounded bottom corners.
	 */
	public static void setSeparatorVisible(View view, boolean isVisible)
	{
		try
		{
			if (isVisible==true) 
			 { 
				applyVisibilityOf(View.VISIBLE,view,R.id.separator); 
				setRowCorners(view,-1);
			 }
			else 
			 {
				applyVisibilityOf(View.INVISIBLE,view,R.id.separator);	
				setRowCorners(view,3);
			 }
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	public static void showSeparator(View view)
	{
		try
		{
			View separator = view.findViewById(R.id.separator);
			if (separator!=null) separator.setVisibility(View.VISIBLE);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	public static void setLabelTextIcon(View rowView, int labelResourceId, String text, Drawable drawable)
	{
		setTextResource(rowView,R.id.label,labelResourceId);
		setTextString(rowView,R.id.text,text);
		setActionIcon(rowView,drawable);
	}	 
	
	/**
	 * Sets the card to nine tenths of the screen width and gives it a shadowed background.
	 */
	public static void setupCard(View rowView)
	{
		try
		{
			setWidthScaled(rowView,R.id.cardview,9,10);
			setBackgroundById(rowView,R.id.cardview,new ShadowDrawableBuilder(1,"757575",6.0f).addLayer(6.0f,-1).build());
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	public static void setCardTouch(View root)
	{
		setBackgroundById(root,R.id.cardview,ShadowDrawableBuilder.defaultShadow());
	}
	
	public static void setCardTouchId(View root, int viewId)
	{
		setBackgroundById(root,viewId,ShadowDrawableBuilder.defaultShadow());
	}
	
	/**
	 * The width becomes part/whole of screenWidth, so 9 and 10 on a 1080 px screen give 972 px.
	 * The params are changed in place without requestLayout, so this belongs before the view is
	 * laid out.
	 */
	public static void setWidthScaled(View rowView, int viewId, int part, int whole)
	{
		try
		{
			rowView.findViewById(viewId).getLayoutParams().width = (int) ((double) part*screenWidth/whole);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Height becomes h/ratio of the screen height, and width w/ratio of the screen width.
	 */
	public static void setCardSizeFromRatio(View rowView, int viewId, int h, int w, int ratio)
	{
		try
		{
			ViewGroup.LayoutParams params = rowView.findViewById(viewId).getLayoutParams();
			params.height = (int) ((double) h*screenHeight/ratio); 
			params.width  = (int) ((double) w*screenWidth/ratio); 
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}		
	}
	
	/**
	 * In full-layout mode the card takes 80% of the screen height and width and gets a shadow.
	 * Header and footer get colored backgrounds with rounded top or bottom corners when their ids
	 * are not -1, and cardId -1 means the default card view. Both modes set the header icon that
	 * matches the mode.
	 */
	public static void setCardStyle(View rowView, int layoutMode, int cardId, int headerId, int headerColor, int footerId, int footerColor)
	{
		try
		{
			if (AppConfig.isFullLayout(layoutMode))
			 {
				setCardSize(rowView,8,10);
				setCardTouchId(rowView,cardId==-1 ? R.id.cardview : cardId);
				// The radius arrays are fresh literals because makeDrawable writes the converted
				// values back into them.
				if (headerId!=-1) setBackgroundById(rowView,headerId,makeDrawable(headerColor,0,0,new float[] {5,5,5,5,0,0,0,0}));
				if (footerId!=-1) setBackgroundById(rowView,footerId,makeDrawable(footerColor,0,0,new float[]{0,0,0,0,5,5,5,5}));
				setImageResourceById(rowView,R.id.float_full_layout,R.drawable.header_full_layout);
			 }
			else
			 {
				setImageResourceById(rowView,R.id.float_full_layout,R.drawable.header_float_layout);
			 }
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * h and w are tenths of the screen size, so 8 and 10 give 80% of the height and the full
	 * width.
	 */
	public static void setCardSize(View rowView, int h, int w)
	{
		try
		{
			ViewGroup.LayoutParams params = rowView.findViewById(R.id.cardview).getLayoutParams();
			params.height = (int) ((double) h*screenHeight/10.0); 
			params.width  = (int) ((double) w*screenWidth/10.0); 
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Turns the view 90 degrees, gives its card container the frame's size with width and height
	 * swapped, and offsets it so the rotated box lines up with the frame. Example: a 1080 by 1920
	 * frame gives a 1920 by 1080 container, an x of -420 and a translationY of 420.
	 */
	public static void rotateLayout(View view, boolean newStyle)
	{
		try
		{
			view.setRotation(90.0f);
			View frame = activity.findViewById(newStyle ? R.id.newstyle_container : R.id.frame_container);
			int height = frame.getHeight();
			int width = frame.getWidth();
			View container = view.findViewById(R.id.cardview_container);
			container.getLayoutParams().width = height;
			container.getLayoutParams().height = width;
			container.setX((width-height)/2);
			container.setTranslationY((height-width)/2);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * A missing id throws inside the try, and that is logged.
	 */
	public static void setBackgroundById(View root, int id, Drawable drawable)
	{
		try
		{
			root.findViewById(id).setBackground(drawable);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	public static void setBackgroundColorById(View root, int id, int color)
	{
		try
		{
			View view = root.findViewById(id);
			if (view!=null) view.setBackgroundColor(color);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * cond picks onResource; otherwise offResource is used.
	 */
	public static void setSelectedBackground(View root, int id, boolean cond, int onResource, int offResource)
	{
		try
		{
			root.findViewById(id).setBackgroundResource(!cond ? offResource : onResource);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * The stroke width is 0 dp with the same color as the fill; makeDrawable changes the caller's
	 * radii array.
	 */
	public static void setBackgroundRounded(View view, int color, float[] radii)
	{
		if (view!=null) view.setBackground(makeDrawable(color,0,color,radii));
	}
	
	/**
	 * One drawable instance is shared by all the ids, with a uniform radius in dp. A missing id
	 * throws out of this method.
	 */
	public static void setBackgroundIds(View view, int color, float strokeWidth, int strokeColor, float radius, int... ids)
	{
		GradientDrawable drawable = makeDrawable(color,strokeWidth,strokeColor,null);
		if (radius!=0 && drawable!=null)
		{
			float r = dpToPx(radius);
			drawable.setCornerRadii(new float[] { r, r, r, r, r, r, r, r });
		}
		for (int id:ids) view.findViewById(id).setBackground(drawable);
	}
	
	/**
	 * Each id gets its own drawable, and failures are logged.
	 */
	public static void setBackgrounds(int color, float strokeWidth, int strokeColor, float radius, View view, int... ids)
	{
		try
		{
			for (int id:ids) view.findViewById(id).setBackground(makeRoundedBackground(color,strokeWidth,strokeColor,radius));
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * The radius is in dp and applies to all four corners; 0 leaves them square. strokeWidth -1
	 * drops the stroke.
	 */
	public static GradientDrawable makeRoundedBackground(int color, float strokeWidth, int strokeColor, float radius)
	{
		GradientDrawable drawable = makeDrawable(color,strokeWidth,strokeColor,null);
		if (radius!=0 && drawable!=null)
		{
			float r = dpToPx(radius);
			drawable.setCornerRadii(new float[] { r, r, r, r, r, r, r, r });
		}
		return drawable;
	}
	
	// radii are given in dp and converted in place
	public static GradientDrawable makeDrawable(int color, float strokeWidth, int strokeColor, float[] radii)
	{
		// strokeWidth -1 skips the stroke, and null radii leave the corners square. Because the
		// array is written back, passing the same array twice converts it twice.
		try
		{
			GradientDrawable drawable = new GradientDrawable();
			drawable.setShape(GradientDrawable.RECTANGLE);
			drawable.setColor(color);
			if (strokeWidth!=-1) drawable.setStroke((int) dpToPx(strokeWidth),strokeColor);
			if (radii!=null)
			{
				for (int i=0; i<radii.length; i++) radii[i] = dpToPx(radii[i]);
				drawable.setCornerRadii(radii);
			}
			return drawable;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			return null;
		}
	}
	
	/**
	 * Solid oval: using the same color three times makes the gradient flat. It has a 0.8 dp
	 * stroke.
	 */
	public static GradientDrawable makeGradient(int color, int strokeColor)
	{
		return makeOvalGradient(new int[] { color, color, color },strokeColor,(int) dpToPx(0.8f));
	}
	
	/**
	 * Oval with a gradient from top-left to bottom-right; strokeWidth is already in pixels.
	 */
	public static GradientDrawable makeOvalGradient(int[] colors, int strokeColor, int strokeWidth)
	{
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.OVAL);
		drawable.setOrientation(GradientDrawable.Orientation.TL_BR);
		drawable.setColors(colors);
		drawable.setStroke(strokeWidth,strokeColor);
		return drawable;
	}
	
	// replaces the color channels by the given color, keeping alpha
	public static ColorMatrixColorFilter makeTintFilter(int color)
	{
		float[] matrix = { 0, 0, 0, 0, (0xff0000 & color) / 65535,
		                   0, 0, 0, 0, (0xff00 & color) / 255,
		                   0, 0, 0, 0, color & 0xff,
		                   0, 0, 0, 1, 0 };
		return new ColorMatrixColorFilter(matrix);
	}
	
	/**
	 * Paints the given color wherever the image has content, keeping the image's alpha.
	 */
	public static ColorFilter makeSrcInFilter(int color)
	{
		return new PorterDuffColorFilter(color,PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Flips the highlight: the caller passes the current state and gets the new one back.
	 * Highlighting saves each TextView's color in its tag, recolors text and image tints, and sets
	 * a rounded background. Clearing restores the saved colors, or a fallback color where none was
	 * saved, and removes the tints and background. Every child must be a TextView or an ImageView.
	 */
	public static boolean toggleSelectedStyle(View view, boolean highlighted)
	{
		boolean highlight = !highlighted;
		ViewGroup group = (ViewGroup) view;
		int count = group.getChildCount();
		if (highlight)
		{
			for (int i=0; i<count; i++)
			{
				View child = group.getChildAt(i);
				if (child instanceof TextView)
				{
					TextView tv = (TextView) child;
					tv.setTag(tv.getCurrentTextColor());
					tv.setTextColor(-1);
				}
				else ((ImageView) child).setColorFilter(-1);
			}
			view.setBackground(makeRoundedBackground(-14575885,0,16777215,5));
		}
		else
		{
			view.setBackground(null);
			for (int i=0; i<count; i++)
			{
				View child = group.getChildAt(i);
				if (child instanceof TextView)
				{
					TextView tv = (TextView) child;
					Object tag = tv.getTag();
					tv.setTextColor(tag!=null ? (Integer) tag : -16777216);
				}
				else ((ImageView) child).clearColorFilter();
			}
		}
		return highlight;
	}
	
	/**
	 * Converts dp to pixels using the current display density.
	 */
	public static float dpToPx(float dp)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,activity.getResources().getDisplayMetrics());
	}
	
	// dates are stored as year*10000 + month*100 + day with a zero-based month
	public static Calendar dateFromInt(int key)
	{
		// Example: month index 2, day 15 in year Y is stored as Y*10000 + 215. Here the year is
		// key/10000, the month is (key % 10000)/100 = 2, and the day is the remainder, 15.
		int year = key/10000;
		int month = key%10000/100;
		Calendar instance = Calendar.getInstance(Locale.getDefault());
		instance.set(year,month,key - year*10000 - month*100);
		return instance;
	}
	
	/**
	 * A day part of 0 marks the whole month; the month is zero-based, as in Calendar.MONTH.
	 */
	public static int monthKey(int year, int month)
	{
		return year*10000 + month*100;
	}
	
	public static int encodeDate(int year, int month, int day)
	{
		return year*10000 + month*100 + day;
	}
	
	/**
	 * Stores the zero-based Calendar.MONTH as it is, matching dateFromInt.
	 */
	public static int calendarDayKey(Calendar calendar)
	{
		return encodeDate(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE));
	}
	
	public static int calendarMonthKey(Calendar calendar)
	{
		return monthKey(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH));
	}
	
	/**
	 * Uses the locale's preferred order of year, month and day.
	 */
	public static String formatDate(Calendar calendar)
	{
		try
		{
			String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(),"yyyy-MM-dd");
			return new SimpleDateFormat(pattern,Locale.getDefault()).format(calendar.getTime());
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			return "";
		}
	}
	
	/**
	 * Same pattern and formatting as formatDate.
	 */
	public static String formatDateText(Calendar calendar)
	{
		try
		{
			String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(),"yyyy-MM-dd");
			return new SimpleDateFormat(pattern,Locale.getDefault()).format(calendar.getTime());
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			return "";
		}
	}
	
	/**
	 * Under a minute, the result is the plain seconds; from a minute it is m:ss, and from an hour
	 * h:mm:ss. Examples: 45 gives "45", 125 gives "2:05" and 3725 gives "1:02:05".
	 */
	public static String formatDuration(int seconds)
	{
		StringBuilder builder;
		if (seconds<60)
		{
			builder = new StringBuilder();
			builder.append(seconds);
			builder.append("");
		}
		else
		{
			int secs = seconds%60;
			int minutes = seconds/60;
			if (minutes<60)
			{
				builder = new StringBuilder();
				builder.append(minutes);
				builder.append(":");
			}
			else
			{
				int hours = minutes/60;
				int mins = minutes%60;
				builder = new StringBuilder();
				builder.append(hours);
				builder.append(":");
				builder.append(mins>9 ? "" + mins : "0" + mins);
				builder.append(":");
			}
			builder.append(secs<=9 ? "0" + secs : "" + secs);
		}
		return builder.toString();
	}
	
	/**
	 * Like formatDuration, except that under a minute it adds the 00: prefix and pads, so 7 gives
	 * "00:07". From a minute up, the minutes are not padded: 125 gives "2:05".
	 */
	public static String formatTime(int seconds)
	{
		StringBuilder builder;
		if (seconds<60)
		{
			builder = new StringBuilder();
			builder.append("00:");
			builder.append(seconds>=10 ? "" + seconds : "0" + seconds);
		}
		else
		{
			int secs = seconds%60;
			int minutes = seconds/60;
			if (minutes<60)
			{
				builder = new StringBuilder();
				builder.append(minutes);
				builder.append(":");
			}
			else
			{
				int hours = minutes/60;
				int mins = minutes%60;
				builder = new StringBuilder();
				builder.append(hours);
				builder.append(":");
				builder.append(mins>9 ? "" + mins : "0" + mins);
				builder.append(":");
			}
			builder.append(secs<=9 ? "0" + secs : "" + secs);
		}
		return builder.toString();
	}
	
	/**
	 * Zero reuses the one-second text with its 1 turned into 0. signed adds + to zero and to
	 * positive values; negative values keep only their own minus sign.
	 */
	public static String formatSeconds(int seconds, boolean signed)
	{
		if (signed)
		{
			if (seconds==0) return "+" + getString(R.string.one_second).replace("1","0");
			if (seconds>0) return "+" + seconds + " " + getString(R.string.secs);
		}
		else if (seconds==0) return getString(R.string.one_second).replace("1","0");
		return seconds + " " + getString(R.string.secs);
	}
	
	/**
	 * Each picker shows one decimal digit, 0 to 9, with keyboard focus blocked. The stored value
	 * is spread from the last picker backwards: 305 with four pickers sets 5, 0 and 3 from the
	 * right and leaves the first picker at its current value. The value must have no more digits
	 * than there are pickers, and 0 writes nothing.
	 */
	public static NumberPicker[] setNumberPickers(Preferences store, int key, ViewGroup group, int[] ids)
	{
		NumberPicker[] pickers = new NumberPicker[ids.length];
		for (int i=0; i<ids.length; i++)
		{
			pickers[i] = (NumberPicker) group.findViewById(ids[i]);
			pickers[i].setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			pickers[i].setMaxValue(9);
			pickers[i].setMinValue(0);
		}
		int value = store.getOrCreateInt(key,0);
		int index = ids.length-1;
		while (value>0)
		{
			pickers[index].setValue(value%10);
			value /= 10;
			index--;
		}
		return pickers;
	}
	
	/**
	 * Splits the seconds across the hours, minutes and seconds pickers, so 3725 gives 1, 2 and 5;
	 * the hour picker's range is 0 to 23. Any change adds up seconds + minutes*60 + hours*3600 and
	 * passes the total to the screen's onEvent.
	 */
	public static void setupTimePickers(final BaseScreen screen, final View root, int seconds)
	{
		try
		{
			NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener()
			{
				@Override
				public void onValueChange(NumberPicker picker, int oldValue, int newValue)
				{
					try
					{
						int[] ids = { R.id.seconds, R.id.minutes, R.id.hours };
						int total = 0;
						int factor = 1;
						for (int i=0; i<3; i++)
						{
							total += ((NumberPicker) root.findViewById(ids[i])).getValue()*factor;
							factor *= 60;
						}
						screen.onEvent(16078307,total);
					}
					catch (Exception e)
					{
						ErrorLogger.log(e);
					}
				}
			};
			
			int secs;
			int minutes;
			if (seconds<60)
			{
				secs = seconds;
				minutes = 0;
			}
			else
			{
				secs = seconds%60;
				minutes = seconds/60;
			}
			int hours;
			if (minutes>=60)
			{
				hours = minutes/60;
				minutes %= 60;
			}
			else hours = 0;
			
			NumberPicker hourPicker = (NumberPicker) root.findViewById(R.id.hours);
			hourPicker.setMaxValue(23);
			hourPicker.setMinValue(0);
			hourPicker.setOnValueChangedListener(listener);
			// The listener is attached before the value is set. NumberPicker.setValue does not
			// notify the listener, so only user changes report a total.
			hourPicker.setValue(hours);
			
			int[] ids = { R.id.minutes, R.id.seconds };
			int[] values = { minutes, secs };
			for (int i=0; i<2; i++)
			{
				NumberPicker picker = (NumberPicker) root.findViewById(ids[i]);
				picker.setMaxValue(59);
				picker.setMinValue(0);
				picker.setOnValueChangedListener(listener);
				picker.setValue(values[i]);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * OR-ing 0x11, which is Gravity.CENTER, centers the toast whatever gravity is passed; the text
	 * shows for the long duration.
	 */
	public static void showToast(int gravity, int textId)
	{
		try
		{
			Toast toast = Toast.makeText(activity,textId,Toast.LENGTH_LONG);
			toast.setGravity(gravity | 0x11,0,0);
			toast.show();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	public static SpaceAdapter createEmptyRowHolder()
	{
		return new SpaceAdapter();
	}
	
	/**
	 * Appends SpaceAdapter(3) at the end of the list and, when refresh is set, rebinds the
	 * adapter.
	 */
	protected void reloadList(boolean refresh)
	{
		try
		{
			listAdapter.addAdapter(new SpaceAdapter(3));
			if (refresh) refreshAdapter();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Creates the recycler if needed, then appends an empty action row.
	 */
	protected void addBlankRow()
	{
		if (recyclerView==null) setupRecyclerList(true);
		addRow(new ActionRowAdapter("",9));
	}
	
	/**
	 * Hook that handleBackPress calls for keepOnBack screens; the base does nothing.
	 */
	protected void onLayerHidden() { }
	
	/**
	 * Creates the layout manager, finds R.id.recyclerView in rootView and installs an empty
	 * ConcatAdapter, once per screen. rootView must be set before this is called.
	 */
	protected void setupRecycler()
	{
		try
		{
			if (recyclerView==null)
			{
				layoutManager = new LinearLayoutManager(activity);
				recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
				recyclerView.setLayoutManager(layoutManager);
				listAdapter = new ConcatAdapter();
				recyclerView.setAdapter(listAdapter);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Same one-time setup as setupRecycler.
	 */
	protected void setupRecyclerList(boolean withAdapter)
	{
		try
		{
			if (recyclerView==null)
			{
				layoutManager = new LinearLayoutManager(activity);
				recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
				recyclerView.setLayoutManager(layoutManager);
				listAdapter = new ConcatAdapter();
				recyclerView.setAdapter(listAdapter);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Receives app events, such as the total from the time pickers; the base ignores them.
	 */
	@Override
	public void onEvent(int eventId, Object... args) { }
	
	/**
	 * Setting the same adapter again makes the RecyclerView drop its views and bind every row
	 * again.
	 */
	protected void refreshAdapter()
	{
		try
		{
			recyclerView.setAdapter(listAdapter);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Removes this screen after delay ms on the shared handler, but only if it is still recorded
	 * when the runnable runs. A screen closed in the meantime is therefore not touched again.
	 */
	public void dismissDelayed(long delay)
	{
		try
		{
			final BaseScreen screen = this;
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (findScreen(screen.screenId,screen.screenTag)!=null)
					{
						layoutView.setVisibility(View.INVISIBLE);
						containerGroup.removeView(layoutView);
						removeScreen(screen);
					}
				}
			},delay);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Hook called by handleBackPress, refreshScreen, the tab switcher, swapScreenAnimation and the
	 * touch blocker; the base does nothing and subclasses define it.
	 */
	public void onClose() { }
	
	/**
	 * Sends clicks from the listed descendants of rootView to this screen's onClick.
	 */
	public final void setClickListeners(int... ids)
	{
		if (ids!=null)
		{
			try
			{
				for (int id:ids)
				{
					View view = rootView.findViewById(id);
					if (view!=null) view.setOnClickListener(this);
				}
			}
			catch (Exception e)
			{
				try { ErrorLogger.log(e); } catch (Exception e2) { ErrorLogger.log(e2); }
			}
		}
	}
	
	/**
	 * The base ignores clicks; subclasses override this for their own views and navigation
	 * buttons.
	 */
	@Override
	public void onClick(View view) { }
	
	protected void addAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) { addRow(adapter); }
	
	/**
	 * Appends to the concatenated list, or appends a one-unit spacer when adapter is null.
	 * listAdapter must already exist, created by setupRecycler or setupRecyclerList.
	 */
	protected void addRow(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter)
	{
		try
		{
			if (adapter!=null) listAdapter.addAdapter(adapter);
			else listAdapter.addAdapter(new SpaceAdapter(1));
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Appends the trailing spacer, then either posts the runnable to a later handler turn or
	 * rebinds at once.
	 */
	protected void reloadThen(Runnable runnable)
	{
		try
		{
			listAdapter.addAdapter(new SpaceAdapter(3));
			if (runnable!=null) handler.post(runnable);
			else refreshAdapter();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
}

/*
 * Runs the main workout timer screen: it builds the layout, shows ads only after a consent check
 * unless the app counts as ad-free, and routes view clicks to the app's dialogs and screens. The
 * mode field moves between none, running and paused through onStartClick, startRunning,
 * pauseRunning and reset, and each change swaps which containers and labels are visible through
 * updateConfigVisibility. Much of the state is static (rootView, portrait, iconSize, the pending
 * request codes), so other screens can call helpers such as updateTexts and refreshMenus, but only
 * after onCreate has set rootView. onActivityResult and onRequestPermissionsResult hand results to
 * open screens by request code, and onPause either pauses the workout or keeps it running in the
 * background.
 */
package com.zenmelin.workout.quarotia;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import consent.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import consent.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import app.valuestore.FlagStore;
import app.valuestore.NewLiteStore;
import exercises.actions.ActionEditorDialog;
import advanced.cycle.AdvancedAskDialog;
import advanced.cycle.AdvancedScreen;
import advanced.cycle.AdvancedUtils;
import backup.BackupWriter;
import backup.Restorer;
import app.calendar2.DailyCalendarView;
import app.quarotia.WorkoutEditorFragment;
import app.ui.LayoutReadyListener;
import app.dialogs.MoreDialog;
import app.music2.MusicFragment;
import app.paint.PaintScreen;
import app.music.MusicDialog;
import app.screens2.IosTimerScreen;
import app.screens2.WorkoutScreen;
import app.quarotia.dialog.SetListView;
import app.info.SoundPickerDialog;
import app.alert.TextSpeaker;
import app.ui2.ErrorLogger;
import app.ui2.PermissionUtil;
import app.ui2.Preferences;
import app.ui2.RestBetweenCyclesFragment;
import app.ui2.ResultListener;
import ui.RunningStateStore;
import app.ui2.SoundSettings;
import app.ui2.StringStore;
import app.ui2.TextSizeDialog;
import app.ui2.TimeEditor;
import app.ui2.VolumeDialog;
import app.voice.VoiceStore;
import weight3.WeightActivity;
import app.tts.events.DontShowAgainDialog;
import app.tts.events.ShadowDrawableBuilder;

public class QuarotiaActivity extends Activity
{
	// states held in mode
	private static final int MODE_NONE = 0;
	private static final int MODE_RUNNING = 1;
	private static final int MODE_PAUSED = 2;

	/**
	 * Static, so once showStartIndicator clears it the start bubble logic is skipped for the rest
	 * of the process, across activity instances.
	 */
	private static boolean showStartIndicator = true;

	/**
	 * Cleared on the first start with music enabled, so the media permission request in
	 * onStartClick happens at most once per process.
	 */
	private static boolean firstStart = true;
	/**
	 * Edge length in pixels that loadDrawable scales every icon to. onCreate sets it from the
	 * workout drawable's intrinsic height, or to 72 if that lookup throws.
	 */
	private static int iconSize;
	/**
	 * Orientation of the app's own layout, not of the device. toggleOrientation flips it, and
	 * onCreate resets it to true because the static value outlives a recreated activity.
	 */
	public static boolean portrait = true;
	/**
	 * Inflated from the landscape stub on the first switch to landscape and reused after that, so
	 * it stays null until then; landscape code checks it before use.
	 */
	ViewGroup landscapeContainer;
	
	/**
	 * Window decor view set in onCreate; every static helper here finds its views through it.
	 */
	static View rootView;
	private boolean backgroundEnabled;

	private PowerManager.WakeLock wakeLock;
	/**
	 * The pending request codes are compared against incoming results in onActivityResult. After
	 * handling, the file and dialog codes are reset to -1 and the import code to 0.
	 */
	public static int pendingFileRequest;
	public static int pendingDialogRequest;
	public static int pendingImportRequest;

	private LayoutReadyListener layoutListener;
	/**
	 * True for 2 seconds after a first back press; a second press in that window exits.
	 */
	private boolean backPressed;
	/**
	 * Guards initAds, which the consent callbacks and requestConsent may each reach, so MobileAds
	 * is initialised and the first ad requested once.
	 */
	private final AtomicBoolean mAdsInitialized = new AtomicBoolean(false);
	/**
	 * Consent information from the User Messaging Platform, read again inside the async consent
	 * callbacks.
	 */
	private ConsentInformation consentForm;
	private ResultListener resultListener;
	private AdView adView;
	/**
	 * One of MODE_NONE, MODE_RUNNING or MODE_PAUSED.
	 */
	int mode;

	/**
	 * Tag key under which the start bubble keeps its current scale animator, so a later click or
	 * Start tap can cancel it.
	 */
	private final static int TAG_START_INDICATOR = R.id.start_indicator;

	/**
	 * Rotates the rotate button, and the start icon unless paused, about their centres over 250
	 * ms. fillAfter keeps the end angle, so calling it with (90, 90) re-applies the landscape
	 * rotation without visible motion.
	 */
	private final void animateRotation(int sourceDegree, int targetDegree)
	{
		try
		{
			int[] ids = (mode != MODE_PAUSED) ? new int[] { R.id.rotate, R.id.start } : new int[] { R.id.rotate };
	
			for (int id : ids)
			{
				View view = rootView.findViewById(id);
				if (view != null)
				{
					Animation rotate = new RotateAnimation(sourceDegree, targetDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					rotate.setDuration(250);
					rotate.setFillAfter(true);
					view.startAnimation(rotate);
				}
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	private final static void loadStartIcon()
	{
		// The image view is passed to showStartIndicator before the icon is chosen, so the bubble
		// logic runs on every icon refresh while its flag is set.
		ImageView imageView = (ImageView) rootView.findViewById(R.id.start);
		
		showStartIndicator(imageView);

		try
		{
			// A null icon name, a null drawable or any exception in this block falls back to the
			// workout drawable.
			String fileName = QuarotiaDatabase.getIcon();
			if (fileName != null)
			{
				try
				{
					Drawable drawable = loadDrawable(fileName, null);
					if (drawable != null)
					{
						// When BaseScreen.isPlainFileName accepts the name, the icon gets a grey
						// tint filter; otherwise the bitmap is shown with its own colours.
						if (BaseScreen.isPlainFileName(fileName))
						{
							drawable.setColorFilter(BaseScreen.makeTintFilter(0xFF8E8E93));
						}
						imageView.setImageDrawable(drawable);
						// Returning here skips the fallback below.
						return;
					}
				}
				catch (Exception ex)
				{
				}
			}

			imageView.setImageResource(R.drawable.workout);
		}
		catch (Exception ex)
		{
			imageView.setImageResource(R.drawable.workout);
		}
	}

	private final void setFooterBackgrounds()
	{
		// One Drawable object is fetched and set as the background of every child of
		// running_footers.
		Drawable background = ContextCompat.getDrawable(BaseScreen.activity, R.drawable.circle_click);

		ViewGroup parent = rootView.findViewById(R.id.running_footers);
		for (int i = 0, count = parent.getChildCount(); i < count; i++)
		{
			parent.getChildAt(i).setBackground(background);
		}
	}

	/**
	 * Empties the container, optionally inflates the layout into it, then sets its visibility;
	 * passing -1 leaves visibility unchanged. A missing container or inflate failure is logged and
	 * the rest is skipped.
	 */
	private static void setContainerView(int id, int layout, boolean addIt, int visibility)
	{
		try
		{
			ViewGroup container = rootView.findViewById(id);
			container.removeAllViews();
			if (addIt)
			{
				// Inflating with attachToRoot false gives the child the container's layout params,
				// and addView then attaches it once.
				View view = BaseScreen.inflater.inflate(layout, container, false);
				if (view != null)
				{
					container.addView(view);
				}
			}
			if (visibility != -1)
			{
				container.setVisibility(visibility);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	private final void startRunning()
	{
		// Mode must be set first, because updateConfigVisibility reads it to decide which views to
		// show.
		mode = MODE_RUNNING;

		updateConfigVisibility();

		BaseScreen.clearChildren(rootView, R.id.top_menu_layout);
		BaseScreen.applyVisibilityIds(View.GONE, rootView, R.id.more, R.id.detail_menu_layout);
		BaseScreen.applyVisibilityIds(View.INVISIBLE, rootView, R.id.quarotia_sets);
		BaseScreen.applyVisibilityIds(View.VISIBLE, rootView, R.id.total_time_bottom_layout, R.id.running_menu);

		// In landscape the rotated container is resized for the running layout before the timer
		// starts.
		if (!portrait)
		{
			layoutLandscapeView(true);
		}

		// Starts the timer only after the views are switched, so ticks land on the running labels.
		WorkoutTimer.instance.start();
	}

	private void setupAds()
	{
		try
		{
			// Ad-free when this is the ad-free package itself or isLicensed passes; the ad view is
			// then hidden and adView left null so the lifecycle methods skip it.
			boolean adFree = "com.zenmelin.workout.tabataadfree".equals(getPackageName()) || isLicensed();
			if (!adFree)
			{
				requestConsent();
			}
			else
			{
				findViewById(R.id.adView).setVisibility(View.GONE);
	
				adView = null;
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Builds an ad request and loads it into the layout's ad view. An adIndex of 1 adds the AdMob
	 * "npa" extra asking for non-personalised ads; initAds passes 0.
	 */
	private void loadAd(int adIndex)
	{
		try
		{
			AdRequest.Builder builder = new AdRequest.Builder();

			if (adIndex == 1)
			{
				Bundle bundle = new Bundle();
				bundle.putString("npa", "1");
				builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
			}

			AdRequest adRequest = builder.build();

			adView = findViewById(R.id.adView);

			try
			{
				adView.setAdListener(new AdListener()
				{
					@Override
					public void onAdLoaded()
					{
						try
						{
							// Once an ad has loaded the available space changes, so layoutListener
							// is replaced and a global layout listener keeps BaseScreen's screen
							// size in step with the container.
							ViewGroup container = findViewById(QuarotiaDatabase.newUi ? R.id.newstyle_container : R.id.container);
							layoutListener = new LayoutReadyListener(container);
							container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
							{
								@Override
								public void onGlobalLayout()
								{
									int height = container.getHeight();
									int width = container.getWidth();
	
									// Zero sizes occur before the first layout pass; skipping them
									// keeps the last good values.
									if (height != 0 && width != 0)
									{
										BaseScreen.screenHeight = height;
										BaseScreen.screenWidth = width;
									}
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
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}
			
			adView.loadAd(adRequest);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Drives the pulsing start hint. With a view and level 31541724 still -1, it builds the bubble
	 * once and pulses the start icon; with a null view (a Start tap) it records level 1, stops the
	 * pulse and hides the indicator; otherwise it only clears the flag.
	 */
	private static void showStartIndicator(final View imageView)
	{
		if (showStartIndicator)
		{
			try
			{
				// Tapping Start (imageView null) also hides a bubble built before the layout
				// listener set the level on a later start.
				if (QuarotiaDatabase.getLevel(31541724) == -1 || imageView == null)
				{
				    if (imageView != null)
				    {
				    	View indicator = rootView.findViewById(R.id.start_indicator);
						// The bubble is built only when none exists yet and default record
						// 1471924456370 is stored, so repeated icon refreshes do not stack
						// bubbles.
						if (indicator == null && DefaultRecords.isDefaultStored(1471924456370L))
						{
							final View menuLayout = rootView.findViewById(R.id.menu_layout_container);
							menuLayout.measure(0, 0);
	
							final ViewGroup newstyleContainer = rootView.findViewById(R.id.newstyle_container);
							final View bubble = BaseScreen.inflater.inflate(R.layout.layout_quarotia_start_bubble, newstyleContainer, false);
							newstyleContainer.addView(bubble);
							// The bubble frame gets a layered shadow drawable with a blue fill.
							BaseScreen.setBackgroundById(bubble, R.id.start_indicator_framelayout, new ShadowDrawableBuilder(1, "757575", 5).addLayer(5, 0xFF0091EA).build());
	
							bubble.findViewById(R.id.start_indicator_framelayout).setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									try
									{
										// Any pulse still running is cancelled and the icon scale
										// restored first, so a new bounce starts from scale 1
										// instead of mid-animation.
										ObjectAnimator anim = (ObjectAnimator) bubble.getTag(TAG_START_INDICATOR);
	
										if (anim != null)
										{
											if (anim.isRunning())
											{
												anim.cancel();
		
												imageView.setScaleX(1);
												imageView.setScaleY(1);
											}
										}
	
										ObjectAnimator bounceAnim = ObjectAnimator.ofPropertyValuesHolder(imageView, PropertyValuesHolder.ofFloat("scaleX", 0.8f), PropertyValuesHolder.ofFloat("scaleY", 0.8f));
										bounceAnim.setDuration(250);
										bounceAnim.setRepeatMode(ValueAnimator.REVERSE);
										// Repeat count 3 in REVERSE mode gives four 250 ms passes,
										// one second in total, ending on a reverse pass back at
										// scale 1.
										bounceAnim.setRepeatCount(3);
										bounceAnim.start();
	
										bubble.setTag(TAG_START_INDICATOR, bounceAnim);
									}
									catch (Exception ex)
									{
										ErrorLogger.log(ex);
									}
								}
							});
	
							ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(imageView, PropertyValuesHolder.ofFloat("scaleX", 0.8f), PropertyValuesHolder.ofFloat("scaleY", 0.8f));
							anim.setDuration(1000);
							anim.setRepeatMode(ValueAnimator.REVERSE);
							// Repeat count 5 gives six 1000 ms passes; the sixth runs in reverse,
							// so the icon ends at full size.
							anim.setRepeatCount(5);
							anim.start();
	
							bubble.setTag(TAG_START_INDICATOR, anim);
	
							// The level is read again; if it has changed from -1 by now, the
							// bubble stays in the layout but invisible.
							if (QuarotiaDatabase.getLevel(31541724) != -1)
							{
								bubble.setVisibility(View.INVISIBLE);
							}
						}
					}
					else
					{
						// Records that Start was tapped, so later calls take the else branch below
						// and clear the flag without building a bubble.
						QuarotiaDatabase.setLevel(31541724, 1);
						showStartIndicator = false;
					    
						View indicator = rootView.findViewById(R.id.start_indicator);
	
						if (indicator != null)
						{
							// The animator is read from the tag of the view with id
							// start_indicator, and the start icon's scale is reset after it is
							// cancelled.
							ObjectAnimator anim = (ObjectAnimator) indicator.getTag(TAG_START_INDICATOR);
							if (anim != null && anim.isRunning())
							{
								anim.cancel();
							}
	
							ImageView startIcon = (ImageView) rootView.findViewById(R.id.start);
	
							startIcon.setScaleX(1);
							startIcon.setScaleY(1);
	
							indicator.setVisibility(View.GONE);
						}
					}
				}
				else
				{
					showStartIndicator = false;
				}
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}
		}
	}

	private final void updateConfigVisibility()
	{
		// The two values are always opposite: configuration views show in any mode but running,
		// running views only while running.
		int config = (mode != MODE_RUNNING) ? View.VISIBLE : View.GONE;
		int running = (mode == MODE_RUNNING) ? View.VISIBLE : View.GONE;

		View startIcon = rootView.findViewById(R.id.start);

		if (startIcon != null)
		{
			try
			{
				// Clearing the animation drops the rotation that animateRotation keeps through
				// fillAfter, as well as any pulse, before visibility changes.
				startIcon.clearAnimation();

				startIcon.setVisibility(config);
			}
			catch (Exception e)
			{
			}
		}

		try
		{
			if (portrait)
			{
				// In portrait the three config containers are re-inflated on each call and emptied
				// when hidden; in landscape the views are only shown or hidden.
				setContainerView(R.id.config_layout, R.layout.layout_config, (config == View.VISIBLE), config);
				setContainerView(R.id.cycle_config_buttons_layout, R.layout.layout_cycle_config_buttons, (config == View.VISIBLE), config);
				setContainerView(R.id.quarotia_config_buttons_layout, R.layout.layout_quarotia_config_buttons, (config == View.VISIBLE), config);

				BaseScreen.applyVisibilityIds(running, rootView, R.id.countdown_layout, R.id.cycles_label, R.id.tabatas_label);
				BaseScreen.applyVisibilityIds(config, rootView, R.id.cycle, R.id.tabatas);

				// Texts are refreshed only when the portrait config views are visible, since
				// updateTexts writes into them.
				if (config == View.VISIBLE)
				{
					updateTexts();
				}
			}
			else
			{
				BaseScreen.applyVisibilityIds(running, rootView, R.id.countdown_layout_landscape, R.id.cycles_label_landscape, R.id.tabatas_label_landscape);
				BaseScreen.applyVisibilityIds(config, rootView, R.id.config_layout_landscape, R.id.hint_landscape, R.id.rest_between_landscape, R.id.interval_setting, R.id.cooldown, R.id.cycle_landscape, R.id.tabatas_landscape);
			}
		}
		catch (Exception ex)
		{
		}

	}

	/**
	 * With advancedMode the interval setting icon is tinted yellow while advanced mode is enabled;
	 * otherwise the cooldown icon is tinted by the cool-down setting and the total label is
	 * refreshed. The first child of each container must be an ImageView.
	 */
	public static void updateIconTint(boolean advancedMode)
	{
		try
		{
			ViewGroup container = rootView.findViewById(advancedMode ? R.id.interval_setting : R.id.cooldown);

			if (container != null)
			{
				ImageView imageView = (ImageView) container.getChildAt(0);

				if (imageView != null)
				{
					boolean enabled = (advancedMode ? AdvancedUtils.isAdvancedEnabled() : QuarotiaDatabase.isCoolEnabled());
					imageView.setColorFilter(BaseScreen.makeTintFilter(enabled ? 0xFFFFD54F : Color.WHITE));
				}
			}

			if (!advancedMode)
			{
				QuarotiaOverviewScreen.updateTotalLabel(rootView);
			}
		}
		catch (Exception ex)
		{
			try
			{
				ErrorLogger.log(ex);
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * Returns true when nothing remains to do (cancelled, no data, or an exception) or when the
	 * screen shown for the layout took the URI; false only when no such screen is open.
	 */
	private boolean handleFileResult(int layout, int resultCode, Intent data)
	{
		if (resultCode != Activity.RESULT_OK || data == null)
		{
			return true;
		}

		try
		{
			BaseScreen quarotiaScreen = BaseScreen.findScreenById(layout);
			if (quarotiaScreen != null)
			{
				quarotiaScreen.onEvent(10343473, data.getData());
				return true;
			}

			return false;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			return true;
		}
	}

	/**
	 * The landscape container is sized with its axes swapped and shifted so its centre matches the
	 * screen's before the 90 degree rotation. Example: screen 1080x1920, top menu 100, menu 300,
	 * startView true: menuWidth is 1920 + 200 - 300 = 1820, params 1820x1080, translation (-370,
	 * 370).
	 */
	private final void layoutLandscapeView(boolean startView)
	{
		if (landscapeContainer != null)
		{
			try
			{
				View topMenu = rootView.findViewById(R.id.top_menu_layout);
	
				int menuWidth;
	
				if (startView)
				{
					View menuLayout = rootView.findViewById(R.id.menu_layout_container);
					menuLayout.measure(0, 0);
	
					int viewHeight = menuLayout.getMeasuredHeight();
	
					menuWidth = BaseScreen.screenHeight + topMenu.getHeight() * 2 - viewHeight;
				}
				else
				{
					// While paused with the running menu open, the width also gains half the
					// footer height, e.g. 1920 + 100 - 300 + 200 / 2 = 1820.
					if (rootView.findViewById(R.id.running_menu_layout).getVisibility() == View.VISIBLE)
					{
						View menuLayout = rootView.findViewById(R.id.menu_layout_container);
						menuLayout.measure(0, 0);
						int viewHeight = menuLayout.getMeasuredHeight();
	
						View footer = rootView.findViewById(R.id.forward_backward_layout);
						footer.measure(0, 0);
	
						menuWidth = BaseScreen.screenHeight + topMenu.getHeight() - viewHeight + footer.getMeasuredHeight() / 2;
					}
					else
					{
						// Without the running menu the container keeps the full screen height as
						// its width.
						menuWidth = BaseScreen.screenHeight;
					}
				}
	
				FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(menuWidth, BaseScreen.screenWidth);
	
				landscapeContainer.setLayoutParams(parms);
	
				// Integer division; an odd difference drops half a pixel.
				landscapeContainer.setTranslationX((BaseScreen.screenWidth - menuWidth) / 2);
				landscapeContainer.setTranslationY((menuWidth - BaseScreen.screenWidth) / 2);
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * Asks whether to hide the details strip; on confirm it fades the strip out and stores flag
	 * 1470630010071, which onCreate and reset check to keep the strip hidden.
	 */
	private static void showDetails()
	{
		try
		{
			DontShowAgainDialog dialog = new DontShowAgainDialog(BaseScreen.getString2(R.string.details), new DontShowAgainDialog.ResultCallback()
			{
				@Override
				public void onResult(boolean result)
				{
					if (result)
					{
						BaseScreen.animateIds(R.anim.fade_out, View.GONE, rootView, R.id.detail_menu_layout);

						DefaultRecords.setDefaultFlag(1470630010071L, true);
					}
				}
			});

			dialog.onClose();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	// true when this is the ad-free package, or the ad-free package is installed with the expected signature
	private final boolean isLicensed()
	{
		boolean passed = false;

		try
		{
			if (!"com.zenmelin.workout.tabataadfree".equals(getPackageName()))
			{
				PackageInfo installedPackage = getPackageManager().getPackageInfo("com.zenmelin.workout.tabataadfree", PackageManager.GET_SIGNATURES | PackageManager.GET_ACTIVITIES);
				// The installed ad-free package must report a version name exactly 10 characters
				// long and at least one signature; a null version name throws and leaves the
				// result false.
				if (installedPackage == null || installedPackage.versionName.length() != 10 || installedPackage.signatures.length <= 0)
				{
					return passed;
				}

				// The SHA digest of the first signature is Base64 encoded and compared with a
				// fixed value; trim removes the trailing newline that Base64 flag 0 (DEFAULT)
				// appends.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(installedPackage.signatures[0].toByteArray());

				if (!"AbjGxB7VjH626xK+MCci1BIcyHc=".equals(new String(Base64.encode(md.digest(), 0)).trim()))
				{
					return passed;
				}
			}

			// Reached when this app is the ad-free package itself or both checks passed. A package
			// that is not installed makes getPackageInfo throw, which also leaves false.
			passed = true;
		}
		catch (Exception ex)
		{
		}

		return passed;
	}

	/**
	 * Fills the configuration labels for the current orientation. labels holds pairs of view id
	 * and string id, which the loop walks in steps of two.
	 */
	@SuppressLint("SetTextI18n")
	public static void updateTexts()
	{
		final int[] labels;
		final int topTextId;
		final int bottomTextId;

		if (portrait)
		{
			labels = new int[] { R.id.config_prepare, R.string.preparation, R.id.config_work_text, R.string.workout, R.id.config_rest, R.string.rest };
			topTextId = R.id.cycle;
			bottomTextId = R.id.tabatas;
		}
		else
		{
			labels = new int[] { R.id.config_prepare_landscape, R.string.preparation, R.id.config_work_landscape, R.string.workout, R.id.config_rest_landscape, R.string.rest };
			topTextId = R.id.cycle_landscape;
			bottomTextId = R.id.tabatas_landscape;
		}

		final int[] textIndexes = new int[] { 0, 1, 2 };
		final int[] workCountValues = new int[] { 1, 2, 3 };

		TextView view = (TextView) rootView.findViewById(topTextId);
		// Counts are shown as the number above a looked-up caption, e.g. "8\n" plus the caption
		// text.
		String text = QuarotiaDatabase.getCycleCount() + "\n" + StringStore.lookupText(3);

		view.setText(text);

		TextView bottomView = (TextView) rootView.findViewById(bottomTextId);
		bottomView.setText(QuarotiaDatabase.getSetsCount() + "\n" + StringStore.lookupText(4));

		// Timer views are rebound to the root layout with ticking turned off while the
		// configuration is shown.
		WorkoutTimer.attach((ViewGroup) rootView.findViewById(R.id.root_layout), true);
		WorkoutTimer.tickEnabled = false;

		int autoCount = 0;
		int labelIndex = 0;
		int workIndex = 0;

		String stopWatch = BaseScreen.getString2(R.string.timer_stopwatch);

		for (int i = 0; i < labels.length; i += 2)
		{
			TextView textView = (TextView) rootView.findViewById(labels[i]);
			// A label missing from this layout is skipped, and workIndex still advances so the
			// next label reads its own work count.
			if (textView == null)
			{
				workIndex++;

				continue;
			}

			// A zero work count shows the phase time; otherwise the phase is marked as a stopwatch
			// and counted in autoCount.
			if (QuarotiaDatabase.getWorkCount(0, 0, workCountValues[workIndex], false) == 0)
			{
				int timeValue = QuarotiaDatabase.getTypeCount(labels[i + 1]);

				if (timeValue < 60)
				{
					textView.setText(StringStore.lookupText(textIndexes[labelIndex]) + "\n" + timeValue);
				}
				else
				{
					// Times of 60 seconds or more read as m:ss, e.g. 95 gives 1:35 and 65 gives
					// 1:05; shorter times show plain seconds.
					int m = timeValue / 60;
					int s = timeValue % 60;
					textView.setText(StringStore.lookupText(textIndexes[labelIndex]) + "\n" + m + ":" + ((s > 9) ? s : ("0" + s)));
				}
			}
			else
			{
				String labelStr = StringStore.lookupText(textIndexes[labelIndex]) + "\n";
				String str = labelStr + stopWatch;

				SpannableString ss = new SpannableString(str);
				// Only the stopwatch word is shrunk to 75 percent; the caption keeps its size.
				ss.setSpan(new RelativeSizeSpan(0.75f), labelStr.length(), str.length(), 0); // set size

				textView.setText(ss);

				autoCount++;
			}

			int labelId = labels[i];

			// The work phase colour is applied to the config_work view rather than the caption
			// view found in the loop.
			if (labelId == R.id.config_work_text)
			{
				WorkoutTimer.loadColorFor((TextView) rootView.findViewById(R.id.config_work), R.id.config_work);
			}
			else
			{
				WorkoutTimer.loadColorFor(textView, labelId);
			}

			labelIndex++;
			workIndex++;
		}

		// The overview text shows only when no phase is a stopwatch; otherwise the view gets a
		// single space.
		BaseScreen.setTextString(rootView, R.id.new_detail, (autoCount == 0) ? BaseScreen.getString2(R.string.overview) : " ");

		WorkoutTimer.loadColorFor(view, R.id.cycle);

		WorkoutTimer.loadColorFor(bottomView, R.id.tabatas);

		loadStartIcon();

		updateIconTint(true);
		updateIconTint(false);
	}

	/**
	 * Names without a path separator are read from the app assets under workout/; names with one
	 * are read from storage if the file exists. The bitmap is scaled to iconSize square without
	 * filtering. Returns null for an empty name, a missing file, a failed decode or any exception.
	 */
	public static Drawable loadDrawable(String fileName, AssetManager assetManager)
	{
		try
		{
			if (!fileName.isEmpty())
			{
				Bitmap source = null;
	
				if (!fileName.contains(File.separator))
				{
					InputStream is = ((assetManager == null) ? BaseScreen.activity.getAssets() : assetManager).open("workout/" + fileName);
	
					source = BitmapFactory.decodeStream(is);
	
					is.close();
				}
				else
				{
					File file = new File(QuarotiaDatabase.fixSoundPath(fileName));
					if (file.exists())
					{
						source = BaseScreen.decodeSampledBitmap(fileName, iconSize, iconSize);
					}
				}
	
				if (source != null)
				{
					Bitmap scaled = Bitmap.createScaledBitmap(source, iconSize, iconSize, false);
	
					if (scaled != null)
					{
						Drawable drawable = new BitmapDrawable(BaseScreen.resources, scaled);
	
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	
						return drawable;
					}
				}
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}

		return null;
	}

	/**
	 * Reloads settings, redraws every configuration label, then empties and hides the running
	 * buttons container.
	 */
	public static void refreshMenus()
	{
		QuarotiaSettings.loadConfig();
		updateTexts();

		setContainerView(R.id.running_menu_layout, R.layout.layout_running_buttons, false, View.GONE);
	}

	private void initAds()
	{
		try
		{
			// getAndSet returns the previous value, so only the first call gets past here.
			if (mAdsInitialized.getAndSet(true))
			{
				return;
			}
	
			MobileAds.initialize(this);
			loadAd(0);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Adds the skip and pause bar once; if it already exists nothing changes. Portrait puts it in
	 * the main container, landscape in the landscape container using the main container for layout
	 * params, and the pause button shows pause while running and start otherwise.
	 */
	private final void showForwardBackward()
	{
		try
		{
			if (findViewById(R.id.forward_backward_layout) == null)
			{
				ViewGroup container = rootView.findViewById(R.id.container);
	
				View view = null;
	
				if (portrait)
				{
					view = BaseScreen.inflater.inflate(R.layout.layout_forward_backward, container, false);
					container.addView(view);
				}
				else
				{
					if (landscapeContainer != null)
					{
						view = BaseScreen.inflater.inflate(R.layout.layout_forward_backward_landscape, container, false);
						container = landscapeContainer;

						container.addView(view);
					}
				}
	
				if (view != null)
				{
					Animation forwardBackwardAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_fast);
	
					view.startAnimation(forwardBackwardAnimation);
				}
	
				int drawable;
				int descriptionId;
	
				if (mode == MODE_RUNNING)
				{
					descriptionId = R.string.pause_new;
					drawable = R.drawable.forward_backward_pause;
				}
				else
				{
					descriptionId = R.string.start;
					drawable = R.drawable.forward_backward_play;
				}
	
				BaseScreen.setTextResource(rootView, R.id.running_pause, descriptionId);
	
				try
				{
					TextView forward = (TextView) rootView.findViewById(R.id.running_pause);
					if (forward != null)
					{
						forward.setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0);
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
	}

	private void requestConsent()
	{
		try
		{
			// Offline devices get no consent request and so no ads in this session.
			if (!BaseScreen.isOnline(false))
			{
				return;
			}
	
			ConsentRequestParameters consentRequest = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();

			consentForm = UserMessagingPlatform.getConsentInformation(this);
	
			// The update runs asynchronously. If a form is available it is shown when required;
			// otherwise, or on failure, ads start only when consent already allows them.
			consentForm.requestConsentInfoUpdate(this, consentRequest, new ConsentInformation.OnConsentInfoUpdateSuccessListener()
			{
				@Override
				public void onConsentInfoUpdateSuccess()
				{
					if (consentForm.isConsentFormAvailable())
					{
						requestAdsAfterConsent(true);
					}
					else
					{
						if (consentForm != null)
						{
							if (consentForm.canRequestAds())
							{
								initAds();
							}
						}
					}
				}
			}, new ConsentInformation.OnConsentInfoUpdateFailureListener()
			{
				@Override
				public void onConsentInfoUpdateFailure(FormError formError)
				{
					try
					{
						if (consentForm != null)
						{
							if (consentForm.canRequestAds())
							{
								initAds();
							}
						}
					}
					catch (Exception e)
					{
						ErrorLogger.log(e);
					}
				}
			});
	
			// Consent saved in an earlier session may already allow ads, so loading starts at once
			// without waiting for the update; mAdsInitialized stops a second start when a callback
			// arrives later.
			try
			{
				if (consentForm != null)
				{
					if (consentForm.canRequestAds())
					{
						initAds();
					}
				}
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Shows the consent form when the platform requires it and starts ads after it closes, if the
	 * saved consent allows them.
	 */
	private void requestAdsAfterConsent(boolean resetFormAvailable)
	{
		UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, new ConsentForm.OnConsentFormDismissedListener()
		{
			@Override
			public void onConsentFormDismissed(FormError formError)
			{
				try
				{
					if (consentForm.canRequestAds())
					{
						initAds();
					}
				}
				catch (Exception e)
				{
					ErrorLogger.log(e);
				}
			}
		});
	}

	private final void pauseRunning()
	{
		mode = MODE_PAUSED;

		// Ticking stops before the views change, so no tick writes into the paused layout.
		WorkoutTimer.tickEnabled = false;
		WorkoutTimer.pauseSpinner();

		if (!portrait)
		{
			layoutLandscapeView(false);

			// Re-applies the landscape rotation; in paused mode only the rotate button is rotated.
			animateRotation(90, 90);
		}

		BaseScreen.applyVisibilityIds(View.VISIBLE, rootView, R.id.quarotia_sets);
		BaseScreen.applyVisibilityIds(View.INVISIBLE, rootView, R.id.total_time_bottom_layout);

		// The top menu is rebuilt in its paused form, which hides the rotate button.
		setupTopMenu(true);

		showForwardBackward();
	}

	/**
	 * Shared by the activity result fallback and granted permission results. Codes 35, 38 and 51
	 * go to specific screens; then sound loading is retried if it failed, and the pending dialog
	 * code or 20171936 forwards event 20235976 to the screen registered for that code.
	 */
	private static void handleRequestResult(int requestCode)
	{
		try
		{
			switch (requestCode)
			{
				case 35:
				{
					MusicFragment.refreshPlayer();
					break;
				}
				case 38:
				{
					SoundPickerDialog.openFor();
					break;
				}
				case 51:
				{
					BaseScreen editorDialog = BaseScreen.findScreenById(R.layout.program_edit_dialog);
					if (editorDialog != null)
					{
						editorDialog.onEvent(51);
					}
					break;
				}
			}

			if (SoundLoader.loadFailed)
			{
				WorkoutTimer.startSoundLoader();
			}

			if (requestCode == pendingDialogRequest)
			{
				// The -1 check stops a result code of -1 from matching the cleared pending value;
				// the pending code is cleared after one use.
				if (pendingDialogRequest != -1)
				{
					BaseScreen screen = BaseScreen.findScreen(-1, requestCode);
					if (screen != null)
					{
						screen.onEvent(20235976);
					}
					pendingDialogRequest = -1;
				}
			}

			if (requestCode == 20171936)
			{
				BaseScreen screen = BaseScreen.findScreen(-1, requestCode);
				if (screen != null)
				{
					screen.onEvent(20235976);
				}
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	private static void removeForwardBackward()
	{
		try
		{
			View view = rootView.findViewById(R.id.forward_backward_layout);
			if (view != null)
			{
				// The bar may sit in either the portrait or the landscape container, so it is
				// removed through whatever parent it has.
				ViewGroup parent = (ViewGroup) view.getParent();
				parent.removeView(view);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Restores the cycle and set count labels to their idle form: in portrait the cycle row gets
	 * weight 3, the next-arrow is hidden, and both counts are rewritten and shown.
	 */
	@SuppressLint("SetTextI18n")
	static void resetLabels()
	{
		try
		{
			ViewGroup cycleLayout = rootView.findViewById(R.id.cycle_layout);
			if (portrait)
			{
				if (cycleLayout != null)
				{
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cycleLayout.getLayoutParams();
					params.weight = 3;
					cycleLayout.setLayoutParams(params);
				}
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			TextView prev;
			TextView next;
			View arrow;

			if (portrait)
			{
				prev = rootView.findViewById(R.id.cycle);
				next = rootView.findViewById(R.id.tabatas);
				arrow = rootView.findViewById(R.id.cycles_next);
			}
			else
			{
				prev = rootView.findViewById(R.id.cycle_landscape);
				next = rootView.findViewById(R.id.tabatas_landscape);
				arrow = rootView.findViewById(R.id.cycles_next_landscape);
			}

			arrow.setVisibility(View.INVISIBLE);

			String text;

			text = QuarotiaDatabase.getCycleCount() + "\n" + StringStore.lookupText(3);
			prev.setText(text);
			prev.setVisibility(View.VISIBLE);

			text = QuarotiaDatabase.getSetsCount() + "\n" + StringStore.lookupText(4);
			next.setText(text);
			next.setVisibility(View.VISIBLE);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	private final void setupTopMenu(boolean paused)
	{
		try
		{
			// The menu is inflated again on each call after clearing, so its views never
			// duplicate.
			ViewGroup parent = rootView.findViewById(R.id.top_menu_layout);
			parent.removeAllViews();
	
			BaseScreen.inflater.inflate(R.layout.menu_top_main, parent, true);
	
			if (paused)
			{
				BaseScreen.applyVisibilityIds(View.GONE, rootView, R.id.rotate);
			}
	
			Calendar cal = Calendar.getInstance();
			// The calendar button shows today's day of the month.
			BaseScreen.setTextString(rootView, R.id.calendar_top_menu_value, "" + cal.get(Calendar.DATE));
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	private final void toggleOrientation()
	{
		portrait = !portrait;

		// Going to portrait rotates from 90 back to 0; going to landscape rotates from 0 to 90.
		int targetDegree = portrait ? 0 : 90;
		int sourceDegree = portrait ? 90 : 0;

		if (portrait)
		{
			rootView.findViewById(R.id.container).setVisibility(View.VISIBLE);
            if (landscapeContainer != null)
			{
				landscapeContainer.setVisibility(View.GONE);
			}
		}
		else
		{
			if (landscapeContainer == null)
			{
				// A ViewStub can be inflated once; afterwards it is gone from the hierarchy, which
				// is why the inflated container is kept in landscapeContainer.
				ViewStub stub = findViewById(R.id.stub_landscape);
				landscapeContainer = (ViewGroup) stub.inflate();
			}

			rootView.findViewById(R.id.container).setVisibility(View.GONE);

			if (landscapeContainer != null)
			{
				landscapeContainer.setVisibility(View.VISIBLE);
				layoutLandscapeView(false);
			}

			BaseScreen.refreshScreen(R.layout.layout_music_landscape);
		}

		animateRotation(sourceDegree, targetDegree);

		// Runs last so updateTexts and the config views use the ids of the orientation just
		// chosen.
		refreshMenus();
	}

	/**
	 * Only for the licensed build: stores the background choice in both preference sets and in the
	 * field, which onPause also checks. The field is set even if saving throws.
	 */
	public final void setBackgroundEnabled(boolean enabled)
	{
		if (isLicensed())
		{
			try
			{
				Preferences.system().saveInt("enable_background", (enabled) ? 1 : 0);
				Preferences.defaultSettings().saveInt("enable_background", (enabled) ? 1 : 0);
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}

			backgroundEnabled = enabled;
		}
	}

	public final void setResultListener(ResultListener listener)
	{
		resultListener = listener;
	}

	/**
	 * Dispatches view clicks by id; each target screen or dialog is opened by calling its onClose
	 * method. Unknown ids are ignored.
	 */
	public final void click(View view)
	{
		try
		{
			int id = view.getId();

			if (id == R.id.quarotia_sets)
			{
				new SetListView().onClose();
			}
			else if (id == R.id.ringtone)
			{
				new SoundSettings().onClose();
			}
			else if (id == R.id.rest_between || id == R.id.rest_between_landscape)
			{
				new RestBetweenCyclesFragment().onClose();
			}
			else if (id == R.id.music || id == R.id.music_landscape)
			{
				MusicFragment screen;

				// With keep-awake on, music opens as a dialog; otherwise as the music fragment.
				if (WorkoutTimer.isKeepAwake())
				{
					new MusicDialog().onClose();
				}
				else
				{
					screen = new MusicFragment(false);
					screen.onClose();
				}
			}
			else if (id == R.id.paint)
			{
				new PaintScreen().onClose();
			}
			else if (id == R.id.interval_setting)
			{
				new AdvancedScreen().onClose();
			}
			else if (id == R.id.hint || id == R.id.hint_landscape)
			{
				new ActionEditorDialog().onClose();
			}
			else if (id == R.id.rotate)
			{
				toggleOrientation();
			}
			else if (id == R.id.more)
			{
				BaseScreen.applyVisibilityOf(View.GONE, rootView, R.id.more_new_version);

				new MoreDialog().onClose();
			}
			else if (id == R.id.running_playlist)
			{
				new MusicFragment(true).onClose();
			}
			else if (id == R.id.new_detail || id == R.id.new_total_value)
			{
				new QuarotiaOverviewScreen().onClose();
			}
			else if (id == R.id.cancel_detail)
			{
				showDetails();
			}
			else if (id == R.id.running_volume)
			{
				try
				{
					View volumeLayout = rootView.findViewById(R.id.layout_volume);
					// Opens the volume dialog only if no volume layout is already shown, and hands
					// it this activity only while the workout is running.
					if (volumeLayout == null)
					{
						new VolumeDialog(mode == MODE_RUNNING ? this : null).onClose();
					}
				}
				catch (Exception ex)
				{
					ErrorLogger.log(ex);
				}
			}
			else if (id == R.id.weight)
			{
				new WeightActivity().onClose();
			}
			else if (id == R.id.calendar)
			{
				new DailyCalendarView().onClose();
			}
			else if (id == R.id.cooldown)
			{
				new CoolDownFragment().onClose();
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	public final void showProgramName(String name)
	{
		try
		{
			// Music stops and everything resets before the new program's labels are drawn.
			MusicPlayerManager.stop(true);

			resetAll();
			refreshMenus();

			if (name != null)
			{
				Toast toast = Toast.makeText(this, getResources().getString(R.string.quarotia_program, name), Toast.LENGTH_SHORT);
				// From Android 11 on, setGravity has no effect on text toasts, so it is only set
				// on older versions.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
				{
					toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
				}
				toast.show();
			}
		}
		catch (Exception ex)
		{
		}
	}

	public final void listener(View view)
	{
		try
		{
			// Ids forward_layout and forward skip ahead; any other id passes false.
			WorkoutTimer.skipPhase(view.getId() == R.id.forward_layout || view.getId() == R.id.forward);
		}
		catch (Exception ignored)
		{
		}
	}

	public final void listenerStopwatch(View view)
	{
		try
		{
			WorkoutTimer.skipPhase(view.getId() == R.id.stopwatch_forward);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Result codes are checked in a fixed order: the fixed codes come before the pending ones, so
	 * a pending code equal to a fixed code never reaches its branch. Anything unmatched goes to
	 * handleRequestResult.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data)
	{
		try
		{
			super.onActivityResult(requestCode, resultCode, data);

			if (requestCode == 100)
			{
				if (resultCode == Activity.RESULT_OK)
				{
					// A photo result goes to the first open screen of: the daily calendar, the
					// photo viewer, then the screens registered under 20171263 and 26077358.
					BaseScreen screen = BaseScreen.findScreenById(R.layout.layout_daily);
					if (screen != null)
					{
						((DailyCalendarView) screen).onPhotoTaken();
					}
					else
					{
						screen = BaseScreen.findScreenById(R.layout.ios_photo_viewer);
						if (screen != null)
						{
							screen.onEvent(11139754);
						}
						else
						{
							screen = BaseScreen.findScreen(-1, 20171263);
							if (screen != null)
							{
								screen.onEvent(11139754);
							}
							else
							{
								screen = BaseScreen.findScreen(-1, 26077358);
								if (screen != null)
								{
									screen.onEvent(29553703);
								}
							}
						}
					}
				}
			}
			else if (requestCode == 6)
			{
				VoiceStore.handleRecordResult(data);
			}
			else if (requestCode == 61 || requestCode == 62 || requestCode == 63)
			{
				if (resultListener != null)
				{
					resultListener.onResult(data);
				}
			}
			else if (requestCode == 32 || requestCode == 31 || requestCode == 30 || requestCode == 33)
			{
				// nothing to do for these requests
			}
			else if (requestCode == 29)
			{
				// After request 29 the speech engine is set up again and left disabled.
				TextSpeaker.initTts(true, null);
				TextSpeaker.enabled = false;
			}
			else if (requestCode == 40 || requestCode == 41)
			{
				if (resultCode == Activity.RESULT_OK && data != null)
				{
					try
					{
						BaseScreen screen = BaseScreen.findScreenById(R.layout.layout_my_translation);
						if (screen != null)
						{
							screen.onEvent(requestCode, data.getData());
						}
					}
					catch (Exception e)
					{
						ErrorLogger.log(e);
					}
				}
			}
			else if (requestCode == 42 || requestCode == 43)
			{
				int request;
				if (requestCode == 42)
				{
					// 42 routes to the export screen and 43 to the import screen.
					request = R.layout.layout_programs_export;
				}
				else
				{
					request = R.layout.layout_programs_import;
				}

				if (resultCode == Activity.RESULT_OK && data != null)
				{
					try
					{
						BaseScreen screen = BaseScreen.findScreenById(request);
						if (screen != null)
						{
							screen.onEvent(requestCode, data.getData());
						}
					}
					catch (Exception e)
					{
						ErrorLogger.log(e);
					}
				}
			}
			else if (requestCode == 45)
			{
				// nothing to do for this request
			}
			else if (requestCode == 47 || requestCode == 48)
			{
				if (resultCode == Activity.RESULT_OK && data != null)
				{
					try
					{
						// Backup picks go to the old backup screen if open, else to the more tab.
						BaseScreen screen = BaseScreen.findScreenById(R.layout.layout_backup_old_version);
						if (screen != null)
						{
							screen.onEvent(requestCode, data.getData());
						}
						else
						{
							screen = BaseScreen.findScreenById(R.layout.ios_tab_more);
							if (screen != null)
							{
								screen.onEvent(requestCode, data.getData());
							}
						}
					}
					catch (Exception e)
					{
						ErrorLogger.log(e);
					}
				}
			}
			else if (requestCode == 50)
			{
				handleFileResult(R.layout.program_edit_dialog, resultCode, data);
			}
			else if (requestCode == pendingFileRequest)
			{
				if (resultCode == RESULT_OK && data != null)
				{
					BaseScreen screen = BaseScreen.findScreen(-1, requestCode);
					if (screen != null)
					{
						screen.onEvent(10343473, data.getData());
					}
				}

				// Cleared even when the pick was cancelled, so a later result with the same code
				// is not taken for a file pick.
				pendingFileRequest = -1;
			}
			else if (requestCode == pendingImportRequest)
			{
				if (resultCode == RESULT_OK)
				{
					BaseScreen screen = BaseScreen.findScreen(-1, requestCode);
					if (screen != null)
					{
						screen.onEvent(30450455);
					}

					// Cleared only on RESULT_OK.
					pendingImportRequest = 0;
				}
			}
			else if (requestCode == 52 && BackupWriter.savingBackup)
			{
				// The flags are cleared before the work, so each backup or restore request is
				// handled once.
				BackupWriter.savingBackup = false;
				BackupWriter.backupToUri(data.getData());
			}
			else if (requestCode == 53 && Restorer.pickingRestore)
			{
				Restorer.pickingRestore = false;
				Restorer.restoreFrom(data.getData());
			}
			else
			{
				handleRequestResult(requestCode);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Open screens handle back first; while running, back is ignored.
		if (BaseScreen.handleBackPress(-1))
		{
			return;
		}
		else if (mode == MODE_RUNNING)
		{
			return;
		}
		else if (backPressed)
		{
			super.onBackPressed();
		}
		else
		{
			try
			{
				// The rating prompt appears only after a saved record and only while the stored
				// choice is 0. recordingEnabled is cleared, so it is shown once per saved record.
				if (WorkoutTimer.recordingEnabled)
				{
					Preferences prefs = Preferences.system();
					if (prefs.getOrCreateInt(R.string.rate_this_app, 0) == 0)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);

						builder.setTitle(R.string.rate_this_app);
						builder.setMessage(R.string.rta_dialog_message);
						builder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int i)
							{
								// Stored 1 after rating and -1 after declining both stop the
								// prompt; rate later leaves 0, so it can appear after the next
								// saved record.
								prefs.saveResourceValue(R.string.rate_this_app, 1);
								String myAppUrl = getPackageName();
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + myAppUrl));
								startActivity(intent);
								dialog.dismiss();
							}
						});
						builder.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int i)
							{
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int i)
							{
								prefs.saveResourceValue(R.string.rate_this_app, -1);
								dialog.dismiss();
							}
						});

						builder.create().show();

						WorkoutTimer.recordingEnabled = false;
					}
				}
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}

			// The first press only arms the flag and shows a hint; the posted runnable disarms it
			// after 2000 ms.
			backPressed = true;

			try
			{
				Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						backPressed = false;
					}
				}, 2000);
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/**
	 * Opens an editor for the tapped count or time field, seeded with four digits read as mm:ss.
	 * Time fields open the advanced dialog while advanced mode is on; count fields always open the
	 * plain editor.
	 */
	public final void onConfigClick(View view)
	{
		try
		{
			int id = view.getId();

			int[] digits = new int[4];
			boolean showMessage = true;
			int labelId = -1;

			if (id == R.id.cycle || id == R.id.tabatas || id == R.id.cycle_landscape || id == R.id.tabatas_landscape)
			{
				showMessage = false;
				// The cycle id of the current orientation means cycles; any other count id means
				// sets.
				labelId = (portrait ? id == R.id.cycle : id == R.id.cycle_landscape) ? R.string.cycles : R.string.tabatas;

				for (int i = 0; i < 4; i++)
				{
					digits[i] = 0;
				}

				int value = QuarotiaDatabase.getTypeCount(labelId);
				// A quarotia count of 0 or less is shown to the editor as 1.
				if (labelId == R.string.tabatas && value <= 0)
				{
					value = 1;
				}

				// Counts use only the last two digits, e.g. 12 gives {0, 0, 1, 2}; a count above
				// 99 leaves more than one digit's worth in digits[2].
				digits[3] = value % 10;
				digits[2] = value / 10;
			}
			else
			{
				labelId = R.string.preparation;

				if (id == R.id.config_prepare || id == R.id.config_prepare_landscape)
				{
					labelId = R.string.preparation;
				}
				else if (id == R.id.config_work || id == R.id.config_work_landscape)
				{
					labelId = R.string.workout;
				}
				else if (id == R.id.config_rest || id == R.id.config_rest_landscape)
				{
					labelId = R.string.rest;
				}
				else
				{
					// An unrecognised id leaves labelId -1, which still goes to getTypeCount and
					// the editor.
					labelId = -1;
				}

				int time = QuarotiaDatabase.getTypeCount(labelId);

				if (time < 60)
				{
					digits[0] = 0;
					digits[1] = 0;
				}
				else
				{
					// Example: 125 seconds gives 2 minutes and 5 seconds, so digits become {0, 2,
					// 0, 5}.
					int minutes = time / 60;

					time = time % 60;

					digits[0] = minutes / 10;
					digits[1] = minutes % 10;
				}

				digits[2] = time / 10;
				digits[3] = time % 10;
			}

			if (AdvancedUtils.isAdvancedEnabled() && showMessage)
			{
				new AdvancedAskDialog(labelId, digits).onClose();
			}
			else
			{
				new TimeEditor(labelId, digits).onClose();
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set before the database and screen helpers start, which reach the activity through
		// BaseScreen.
		BaseScreen.activity = this;

		QuarotiaDatabase.initialize(this);
		NewLiteStore.getInstance(this);

		SimpleText.initCaches();

		TextSpeaker.init();

		boolean newStyle = QuarotiaDatabase.newUi;
		boolean oldStyle = !newStyle;

		// The layout depends on the stored UI style, so the database must be initialised first.
		setContentView((newStyle) ? R.layout.ios_main : R.layout.quarotia);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		rootView = getWindow().getDecorView();
		// The static orientation may still hold landscape from an earlier instance, while the
		// fresh layout starts in portrait.
		portrait = true;

		setupAds();

		ViewGroup container = findViewById(newStyle ? R.id.newstyle_container : R.id.container);

		layoutListener = new LayoutReadyListener(container);
		container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

		BaseScreen.init(this, R.id.newstyle_container);

		try
		{
			Drawable sizeSource = BaseScreen.resources.getDrawable(R.drawable.workout);
			// Must be set before refreshMenus loads the start icon through loadDrawable.
			iconSize = sizeSource.getIntrinsicHeight();
		}
		catch (Exception e)
		{
			iconSize = 72;
		}

		QuarotiaDatabase.checkFlag();

		QuarotiaDatabase.setTagValue(20220222);

		QuarotiaSettings.init();

		MusicPlayerManager.clearState();

		// Set before refreshMenus, whose config views depend on the mode.
		mode = MODE_NONE;

		WorkoutTimer.initSounds();
		WorkoutTimer.startSoundLoader();

		WorkoutTimer.initCollections();

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (oldStyle)
		{
			refreshMenus();
		}

		RunningStateStore.restore();

		try
		{
			if (DefaultRecords.isDefaultStored(1470630010071L))
			{
				View detailLayout = findViewById(R.id.detail_menu_layout);
				detailLayout.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}

		TextSpeaker.initTts(true, null);

		Calendar cal = Calendar.getInstance();
		BaseScreen.setTextString(rootView, R.id.calendar_top_menu_value, "" + cal.get(Calendar.DATE));

		BaseScreen.runGc();

		// The new style opens one of two start screens depending on the stored sound setting; the
		// old style already drew its menus above.
		if (newStyle)
		{
			if (QuarotiaDatabase.isSoundOn())
			{
				new WorkoutEditorFragment().onClose();
			}
			else
			{
				new WorkoutScreen().onClose();
			}
		}
		if (oldStyle)
		{
			BaseScreen.showIdsIf(QuarotiaDatabase.legacyMode, rootView, R.id.more_new_version);
		}
	}

	@SuppressLint("Wakelock")
	@Override
	public void onDestroy()
	{
		try
		{
			if (WorkoutTimer.instance != null)
			{
				// Timer resources are released first, then music, ads, settings, database, wake
				// lock and speech, with the superclass last.
				WorkoutTimer.instance.releaseAll();
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}

		MusicPlayerManager.stop(true);

		if (adView != null)
		{
			adView.destroy();
		}

		QuarotiaSettings.close();
		QuarotiaDatabase.closeDb();

		try
		{
			if (wakeLock != null)
			{
				wakeLock.release();
			}
		}
		catch (Exception ex)
		{
		}

		TextSpeaker.shutdownTts();

		NewLiteStore.release();

		BaseScreen.clearBadges();

		super.onDestroy();
	}

	/**
	 * Without a licence a running workout is paused by toggling onStartClick and the screen is
	 * suspended. With one, background running is allowed if either stored setting or
	 * backgroundEnabled says so, and then a foreground service and a partial wake lock keep the
	 * timer going; otherwise the workout is paused.
	 */
	@Override
	public void onPause()
	{
		if (adView != null)
		{
			adView.pause();
		}

		try
		{
			if (!isLicensed())
			{
				if (WorkoutTimer.instance != null && mode == MODE_RUNNING)
				{
					try
					{
						onStartClick(null);

						BaseScreen.applyVisibilityIds(View.VISIBLE, rootView, R.id.running_menu);
					}
					catch (Exception ignored)
					{
					}
				}

				IosTimerScreen.setSuspended(true);
			}
			else
			{
				final boolean paid = "com.zenmelin.workout.tabataadfree".equals(getPackageName());
				// The system setting defaults to on for the ad-free package itself and off for
				// licensed installs of this one.
				boolean saved = Preferences.system().readInt("enable_background", paid ? 1 : 0) == 1;
				boolean enabled = Preferences.defaultSettings().readInt("enable_background", 0) == 1 || backgroundEnabled;

				if (saved || enabled)
				{
					// keep the workout going in the background
					if (WorkoutTimer.running || IosTimerScreen.isActive())
					{
						Intent serviceIntent = new Intent(this, QuarotiaService.class);

						ContextCompat.startForegroundService(this, serviceIntent);
					}

					// The wake lock is taken once and released in onResume.
					if (wakeLock == null)
					{
						try
						{
							PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
							wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:mywakelocktag");
							wakeLock.acquire();
						}
						catch (Exception ignored)
						{
						}
					}

					IosTimerScreen.clearSuspended();
				}
				else if (WorkoutTimer.instance != null && mode == MODE_RUNNING)
				{
					try
					{
						onStartClick(null);
					}
					catch (Exception ignored)
					{
					}
				}
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		try
		{
			// Granted only when no result is denied; an empty result array counts as granted.
			boolean granted = true;
			for (int grantResult : grantResults)
			{
				if (grantResult == PackageManager.PERMISSION_DENIED)
				{
					granted = false;
				}
			}
			if (granted)
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				handleRequestResult(requestCode);
			}
			else
			{
				// On any denial flag 1533177178576 is stored as false and the request is not
				// forwarded.
				FlagStore.setFlag(1533177178576L, false);
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		QuarotiaService.resetRunning();

		WorkoutTimer.showClock = true;

		WorkoutTimer.resetTexts();

		if (adView != null)
		{
			adView.resume();
		}

		// A paused workout is resumed here, whether onPause or the user paused it.
		if (mode == MODE_PAUSED)
		{
			onStartClick(null);
		}

		try
		{
			// The background wake lock is no longer needed once the activity is in front.
			if (wakeLock != null)
			{
				wakeLock.release();
				wakeLock = null;
			}
		}
		catch (Exception ex)
		{
		}

		IosTimerScreen.setSuspended(false);
	}

	public final void onRunningMenuClick(View view)
	{
		try
		{
			View runningMenu = findViewById(R.id.running_menu_layout);
			// Hiding the running menu brings back the total time footer and drops the skip bar;
			// showing it does the reverse and re-applies the footer backgrounds.
			if (runningMenu.getVisibility() == View.VISIBLE)
			{
				setContainerView(R.id.running_menu_layout, R.layout.layout_running_buttons, false, View.GONE);

				BaseScreen.applyVisibilityIds(View.VISIBLE, rootView, R.id.total_time_bottom_layout);

				removeForwardBackward();
			}
			else
			{
				BaseScreen.applyVisibilityIds(View.GONE, rootView, R.id.total_time_bottom_layout);

				setContainerView(R.id.running_menu_layout, R.layout.layout_running_buttons, true, View.VISIBLE);

				showForwardBackward();

				setFooterBackgrounds();

				// The playlist button's visibility follows the keep-awake setting.
				BaseScreen.setInvisibleIdsInverse(rootView, WorkoutTimer.isKeepAwake(), R.id.running_playlist);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Toggles between running and paused. Pausing opens the running buttons and shows the play
	 * icon; starting hides the hint, starts the timer and resumes music.
	 */
	public final void onStartClick(View view)
	{
		int drawable = 0;

		if (mode == MODE_RUNNING)
		{
			pauseRunning();

			setContainerView(R.id.running_menu_layout, R.layout.layout_running_buttons, true, View.VISIBLE);
			setFooterBackgrounds();

			drawable = R.drawable.forward_backward_play;

			MusicPlayerManager.pause();

			BaseScreen.setTextResource(rootView, R.id.running_pause, R.string.start);
		}
		else
		{
			BaseScreen.applyVisibilityOf(View.GONE, rootView, R.id.more_new_version);

			boolean proceed = true;

			if (WorkoutTimer.isMusicEnabled() && firstStart)
			{
				firstStart = false;

				// on the first voice start, ask for media permissions before running
				if (!PermissionUtil.hasAllMediaPermissions() && PermissionUtil.hasMediaAccess())
				{
					PermissionUtil.requestMediaPermissions(0);

					proceed = false;
				}
			}

			if (proceed)
			{
				drawable = R.drawable.forward_backward_pause;

				// A null view marks the start hint as done and hides it.
				showStartIndicator(null);

				startRunning();

				setContainerView(R.id.running_menu_layout, R.layout.layout_running_buttons, false, View.GONE);

				MusicPlayerManager.resume();
			}
		}

		if (drawable != 0)
		{
			try
			{
				TextView forward = (TextView) findViewById(R.id.running_pause);
				if (forward != null)
				{
					forward.setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0);
				}

				// Only while running is the skip bar removed; when pausing it stays.
				if (mode == MODE_RUNNING)
				{
					removeForwardBackward();
				}

				try
				{
					ImageView stopWatchButton = (ImageView) findViewById(R.id.stopwatch_start_pause);
					if (stopWatchButton != null)
					{
						stopWatchButton.setImageResource(drawable);
					}
				}
				catch (Exception e)
				{
					ErrorLogger.log(e);
				}
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * Opening the text size dialog pauses a running workout; closing an open one resumes the
	 * workout if it is not running.
	 */
	public final void onTextSizeChangeClick(View view)
	{
		try
		{
			BaseScreen existingDialog = BaseScreen.findScreenById(R.layout.layout_running_text_size);
			if (existingDialog == null)
			{
				if (mode == MODE_RUNNING)
				{
					onStartClick(null);
				}
				new TextSizeDialog().onClose();
			}
			else
			{
				if (mode != MODE_RUNNING)
				{
					onStartClick(null);
				}
				existingDialog.onClose();
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	public void clearLayoutListener()
	{
		layoutListener = null;
	}

	public final void reset(View view)
	{
		try
		{
			removeForwardBackward();

			MusicPlayerManager.stop(true);

			if (mode == MODE_RUNNING)
			{
				WorkoutTimer.tickEnabled = false;

				loadStartIcon();
			}

			// resetAll calls this with null, so the null check keeps the two methods from calling
			// each other in a loop.
			if (view != null)
			{
				resetAll();
			}

			// Mode must be MODE_NONE before updateConfigVisibility so the configuration views come
			// back.
			mode = MODE_NONE;

			setContainerView(R.id.running_menu_layout, R.layout.layout_running_buttons, false, View.GONE);
			BaseScreen.applyVisibilityIds(View.GONE, rootView, R.id.running_menu);
			BaseScreen.applyVisibilityIds(View.VISIBLE, rootView, R.id.start);
			BaseScreen.clearAnimations(rootView, R.id.start);
			updateConfigVisibility();
			resetLabels();

			if (!portrait)
			{
				layoutLandscapeView(false);
			}

			// The details strip stays hidden once flag 1470630010071 is stored.
			BaseScreen.setInvisibleIdsInverse(rootView, DefaultRecords.isDefaultStored(1470630010071L), R.id.detail_menu_layout);

			try
			{
				BaseScreen reminderScreen = BaseScreen.findScreenById(R.layout.layout_running_text_size);
				if (reminderScreen != null)
				{
					reminderScreen.onClose();
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Full return to the idle screen: reset, re-apply landscape rotation, rebuild the top menu and
	 * start icon, rebind the timer views, restore saved running state and refresh the date.
	 */
	public final void resetAll()
	{
		WorkoutTimer.tickEnabled = false;

		// Passing null keeps reset from calling back into this method.
		reset(null);

		if (!portrait)
		{
			animateRotation(90, 90);
		}

		setupTopMenu(false);

		loadStartIcon();

		WorkoutTimer.attach(findViewById(R.id.root_layout), true);

		BaseScreen.applyVisibilityIds(View.GONE, rootView, R.id.total_time_bottom_layout, R.id.running_menu);
		BaseScreen.applyVisibilityIds(View.VISIBLE, rootView, R.id.more, R.id.quarotia_sets);

		RunningStateStore.refresh();

		Calendar cal = Calendar.getInstance();
		BaseScreen.setTextString(rootView, R.id.calendar_top_menu_value, "" + cal.get(Calendar.DATE));

		BaseScreen.runGc();
	}

	public final void ensureRunning()
	{
		try
		{
			// Acts only while the skip bar exists: it starts the workout if it is not running and
			// sets the stopwatch button to its pause icon.
			if (rootView.findViewById(R.id.forward_backward_layout) != null)
			{
				if (mode != MODE_RUNNING)
				{
					startRunning();
					MusicPlayerManager.resume();
				}

				try
				{
					ImageView stopWatchButton = (ImageView) findViewById(R.id.stopwatch_start_pause);
					if (stopWatchButton != null)
					{
						stopWatchButton.setImageResource(R.drawable.forward_backward_pause);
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
	}
}

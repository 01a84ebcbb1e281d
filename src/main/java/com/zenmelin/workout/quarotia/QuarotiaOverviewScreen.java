/*
 * Builds a scrollable summary of a quarotia workout program and works out its time totals.
 * refreshOverview reads the current setting's round count and fills the rounds list with Round
 * objects; each Interval in a Round holds per-slot durations and a timed-or-stopwatch flag. It
 * then either inflates one card per program with buildOverviewLayout or only sums the totals with
 * accumulateTotals. Each program linked through QuarotiaDatabase.resolvePage is visited once by
 * recursion, and the saved current setting is restored afterwards. roundTime and roundRestCount
 * are scratch counters shared by the Interval methods, and onClose binds layoutContainer before
 * any layout is built.
 */
package com.zenmelin.workout.quarotia;

import android.animation.ObjectAnimator;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import advanced.cycle.AdvancedUtils;
import app.tts.events.ShadowDrawableBuilder;
import app.ui2.ErrorLogger;
import app.ui2.MinSecTime;
import app.ui2.RestBetweenCyclesFragment;
import app.ui2.StringStore;

public class QuarotiaOverviewScreen extends BaseScreen
{	
	/**
	 * Shown in place of a duration for any slot that is not timed, and used as the title in
	 * formatCount for stopwatch counts.
	 */
	private final String stopwatchText = BaseScreen.getString2(R.string.timer_stopwatch);
	private final String cycleText = StringStore.textOrDefault(5, R.string.cycle);
	private final String quarotiaText = StringStore.textOrDefault(6, R.string.quarotia);
	/**
	 * Round and cycle headings are made by replacing "^" in these formats with " n ", so round 2
	 * reads as the format with " 2 " in place of the caret.
	 */
	private final String roundFormat = QuarotiaDatabase.getLabel(28432051);
	private final String cycleFormat = QuarotiaDatabase.getLabel(28262251);
	
	/**
	 * Rebuilt from scratch on every refreshOverview or computeTotals call, with one entry per
	 * round in round order.
	 */
	private List<Round> rounds = new ArrayList<Round>();
	/**
	 * roundTime and roundRestCount are per-round scratch values written by Interval.accumulate,
	 * addCycleRows, addHeaderRow and strikeThrough, so each loop resets them before a round.
	 * totalTime and totalCount are never reset here, so they sum over every program one instance
	 * visits.
	 */
	private int quarotiaCount, totalTime = 0, totalCount= 0, roundTime, roundRestCount;
	/**
	 * Read by clearPendingHighlight, where pendingTag equal to -1 means there is nothing to flash.
	 */
	private int pendingA = -1, pendingProgramId = -1, pendingLayoutId = -1, pendingTag = -1;
	private MinSecTime formatter = new MinSecTime();
	
	/**
	 * savedSettingId is the setting restored after refreshOverview has walked the linked programs.
	 */
	private int programId, savedSettingId;
	private String savedState;
	/**
	 * Read by Interval.setSlot and setSlotAt, so it must be set before any rounds are built.
	 */
	private boolean advanced;
	
	/**
	 * Program ids already followed through resolvePage, which stops the recursive walk from
	 * visiting a linked program twice.
	 */
	private SparseBooleanArray shownPrograms = new SparseBooleanArray();
	int lastCount = 0;
	/**
	 * Bound only in onClose, so builds that inflate rows need onClose to have run first.
	 */
	private ViewGroup layoutContainer;
	
	private final int initialAction;
	
	/**
	 * Inflates the overview screen, binds the program container and builds every card with
	 * refreshOverview(true, true). Only after that does it run the constructor's action, because
	 * that action looks for rows that must already exist.
	 */
	@Override
	public final void onClose() 
	{
		ViewGroup v = showLayout(R.layout.layout_overview);
		this.rootView = v;
		
		if(v != null)
		{
			BaseScreen.setHeader(v, R.string.overview, -12345273);
			layoutContainer = (ViewGroup)v.findViewById(R.id.layouts);
			
			refreshOverview(true, true);
			if(initialAction != -1)
				handleAction(initialAction);
		
			setClickListeners(R.id.ok,
							  R.id.advanced, 
							  R.id.cooldown,
							  R.id.float_full_layout
							  );
		
			BaseScreen.setCardStyle(v, 
    	    		34534844, 
    	    		-1, 
    	    		R.id.header,
    	    		-12345273,
    	    		R.id.footer,
    	    		-328966);
		}
	}
	
	public QuarotiaOverviewScreen() { this(-1); }
	/**
	 * An action_id of -1 means no action runs once the layout is built.
	 */
	public QuarotiaOverviewScreen(int action_id)
	{	
		this.initialAction = action_id;
		savedSettingId = QuarotiaDatabase.currentSettingId;
		savedState = QuarotiaSettings.loadCurrentSettingName();
		displayMode = 34534844;
	}
	
	/**
	 * Fills one Round per round from AdvancedUtils. The order in each round matters: the
	 * preparation interval comes first at index 0, and then each workout is followed by its rest.
	 * The rest writes slot 1 of the two-slot interval the workout created, so cycle c ends up at
	 * intervals[c].
	 */
	private void buildRoundsFromProgram()
	{
    	for(int roundI = 1; roundI <= quarotiaCount; roundI++)
        {
        	int cycleCount = AdvancedUtils.getCycleCount(roundI);
        	Round round = new Round(roundI, cycleCount); 
        	
        	round.addInterval(AdvancedUtils.getBetweenRest(roundI), R.string.preparation, 1, 1);
        	
        	for(int cycleI = 1; cycleI <= cycleCount; cycleI++)
        	{
        		round.addInterval(AdvancedUtils.getWorkoutSeconds(roundI, cycleI), R.string.workout, 2, cycleI);
        		round.addInterval(AdvancedUtils.getRestSeconds(roundI, cycleI), 	 R.string.rest, 	  3, cycleI);
        	}
            
            rounds.add(round);
        }
	}
	
	/**
	 * Same layout as buildRoundsFromProgram, but the values come from QuarotiaDatabase for
	 * programId. addProgramInterval uses the program's own counts to decide which slots are timed.
	 */
	private void buildRoundsFromSettings()
	{
    	for(int roundI = 1; roundI <= quarotiaCount; roundI++)
        {
        	int cycleCount = QuarotiaDatabase.getSetCountFor(programId, roundI, true);
        	Round round = new Round(roundI, cycleCount); 
        	
        	round.addProgramInterval(programId, QuarotiaDatabase.getCountValue(programId, roundI, true), R.string.preparation, 1, 1);
        	
        	for(int cycleI = 1; cycleI <= cycleCount; cycleI++)
        	{
        		round.addProgramInterval(programId, QuarotiaDatabase.getSetValue2(programId, roundI, cycleI, true), R.string.workout, 2, cycleI);
        		round.addProgramInterval(programId, QuarotiaDatabase.getCountPair(programId, roundI, cycleI, true), R.string.rest, 	  3, cycleI);
        	}
            
            rounds.add(round);
        }
	}
	
	/**
	 * Builds rounds that all share one cycle definition. Round 1 holds the preparation and a
	 * single work/rest interval; every later round holds only its between-rounds rest. The values
	 * come from legacy settings or from phase defaults, depending on QuarotiaDatabase.legacyMode.
	 */
	private void buildRoundsDefault()
	{
		int cycleCount;
		int workValue;
		int restValue;
			
		if(QuarotiaDatabase.legacyMode)
		{
			cycleCount = QuarotiaDatabase.getSetCountFor(programId, 1, false);
			workValue = QuarotiaDatabase.getSetValue2(programId, 0, 0, false);
			restValue = QuarotiaDatabase.getCountPair(programId, 0, 0, false);
		}
		else
		{
			cycleCount = QuarotiaDatabase.getPhaseDefault(3, programId);
			workValue = QuarotiaDatabase.getPhaseDefault(1, programId);
			restValue = QuarotiaDatabase.getPhaseDefault(2, programId);
		}
	
		for(int roundI = 1; roundI <= quarotiaCount; roundI++)
        {
			Round round = new Round(roundI, cycleCount);
			
			boolean legacyMode = QuarotiaDatabase.legacyMode;
					
			// Only the first round stores a cycle interval, at index 1; later rounds keep just
			// index 0 and borrow that cycle through the redirect below.
			if(roundI == 1)
			{   
				round.addInterval(legacyMode? 
						QuarotiaDatabase.getCountValue(programId, 1, false)
					  : QuarotiaDatabase.getPhaseDefault(0, programId), R.string.preparation, 1, 0)
			    .addInterval(workValue, R.string.workout, 2, 0)
			    .addInterval(restValue, R.string.rest,    3, 0);
			}
			else
				round.addInterval(legacyMode? 
						QuarotiaDatabase.getSetting5(programId, roundI, false)
						: QuarotiaDatabase.getPhaseDefault(5, programId), R.string.between_tabatas_rest_title, 5, 0);
						
	        // all rounds share the cycle interval of the first round
	        round.intervalIndex = 1;
	        // roundIndex 0 points at the first round, which must be in rounds before getInterval
	        // is called. That holds because lookups happen only after the build loop ends.
	        round.roundIndex = 0;
	        rounds.add(round);	
        }
	}
	
	/**
	 * Same shared-cycle layout as buildRoundsDefault, but always from legacy settings. It uses
	 * addProgramInterval, so timed slots are decided by programId's counts.
	 */
	private void buildRoundsCompact()
	{
		int cycleCount = QuarotiaDatabase.getSetCountFor(programId, 1, false);
		int workValue = QuarotiaDatabase.getSetValue2(programId, 0, 0, false);
		int restValue = QuarotiaDatabase.getCountPair(programId, 0, 0, false);
		
		for(int roundI = 1; roundI <= quarotiaCount; roundI++)
        {
        	Round round = new Round(roundI, cycleCount);        	
        	
        	if(roundI == 1)
        	{	
		       	round.addProgramInterval(programId, QuarotiaDatabase.getCountValue(programId, 1, false), R.string.preparation, 1, 0)
			       	 .addProgramInterval(programId, workValue, R.string.workout, 2, 0)
			       	 .addProgramInterval(programId, restValue, R.string.rest,    3, 0);
        	}
        	else
        	{
        		int R_VALUE = QuarotiaDatabase.getSetting5(programId, roundI, false);
	        	round.addProgramInterval(programId, R_VALUE, R.string.between_tabatas_rest_title, 5, 0);
        	}
	            
	        round.intervalIndex = 1;
	        round.roundIndex = 0;
	        rounds.add(round);
        }
	}
	
	// format when seconds < 60
	// else rely on some function that will format correctly
	private String formatTime(int totalTime, int count)
	{
		// Totals of zero or less print only the stopwatch count, so 0 seconds with 0 stopwatch
		// slots reads as the stopwatch text followed by " x 0".
		if(totalTime > 0)
		{
			// For example, 45 gives "00:45" and 7 gives "00:07", while 90 with 2 stopwatch slots
			// gives formatDuration(90) + " + " + the stopwatch text + " x 2".
			if(count == 0)
			{
				//format pure time up to 1:00 min
				if(totalTime < 60)
				{
					String time = "00:";
					time += (totalTime >= 10)? totalTime : "0" + totalTime; 
					return time;
				}
				
				return BaseScreen.formatDuration(totalTime);	
			} else return BaseScreen.formatDuration(totalTime) + " + " + formatCount(stopwatchText, count);
		}
		
		//return minutes = 'stopwatch'
		return formatCount(stopwatchText, count);
	}
	
	/**
	 * Scans the direct children of layoutContainer on a new thread for the first one whose id is
	 * groupContainerId and whose tag parses to key. It then posts to the handler, which flashes
	 * and scrolls to that view when action is 3. With ignoreValue true no view can match, and the
	 * method returns null in every case.
	 */
	private View scrollToItem(final int groupContainerId, 
			                  final int key, 
			                  final int keyId,
			                  final int flashingBackgroundId,
			                  boolean ignoreValue, 
			                  final int action)
	{
		try
		{
			new Thread()
			{
				@Override 
				public void run()
				{	
					View foundView = null;
					ViewGroup layout = layoutContainer;
                    final int childCount = layout.getChildCount();
                    
                    for (int i = 0; i < childCount; i++) 
                    {
                        View v = layout.getChildAt(i);
                        if (v.getId() == groupContainerId) 
                        {
                            Object tag = v.getTag();
                            if (tag != null) {
                                // A tag that does not parse as an integer throws here, inside the
                                // thread, outside the surrounding try.
                                if (key == Integer.valueOf(tag.toString())) 
                                {
                                	if(!ignoreValue)
                                	{	
                                		foundView = v;
                                    	break;
                                	}
                                }
                            }
                        }
                    }
					
					if(foundView != null)
					{
						final View foundView2 = foundView;
						handler.post(new Runnable()
						{
							@Override public void run() 
							{
								if(action == 3)
								{
									BaseScreen.flashRedBackground(foundView2);
									scrollToView(foundView2);		
								}
							}
						});
					}
				}
			}.start();
		}catch(Exception e) { ErrorLogger.log(e); }
		
		return null;
	}
	
	// finds the child whose tag and key tag match the given values (-1 = ignored)
	private View findItemView(View baseView, int listId, int key, int key2)
    {
	    try
		{
	    	int key_count = key == -1? 0 : 1;
	    	key_count+=  key2 == -1? 0 : 1;
	    	
	    	ViewGroup v = (ViewGroup)baseView.findViewById(listId);
		    int childCount = v.getChildCount();
			
			for(int i = 0; i < childCount; i++)
			{
				View layout = v.getChildAt(i);
				int m = 0;
		    	if(key != -1)
		    	{	
		    		Object tag = layout.getTag();
		            if (tag != null)
		                if (key == Integer.valueOf(tag.toString())) m++;
		    	}
		    	
		    	if(key2 != -1)
		    	{	
		    		Object tag = layout.getTag(R.id.key);
		            
		            if (tag != null)
		                if (key2 == Integer.valueOf(tag.toString())) m++;
		    	}
				
		    	if(m == key_count)
					return layout;
			}
		    
		} catch(Exception e) { ErrorLogger.log(e); }
		
		return null;
		
    }
		
	/**
	 * Flashes the row recorded by the pending fields once, after a rebuild. It finds the program
	 * card tagged pendingA and, when pendingTag is 25680719, the header row in it tagged
	 * pendingProgramId with key tag 25680719, as addHeaderRow sets them.
	 */
	private void clearPendingHighlight()
	{
		if(pendingTag != -1)
		{	
			try
			{	
			    ViewGroup layouts = (ViewGroup)rootView.findViewById(R.id.layouts);
			    if(layouts != null)
			    {	
			    	//find item
			    	View item = findItemView(rootView, R.id.layouts, pendingA, -1);
			    	
			    	if(item != null && pendingTag == 25680719)
					{	
			    		//find sub item
			    		View pendingLayout =  findItemView(item, R.id.program_container, pendingProgramId, 25680719);
			    		if(pendingLayout != null)
			    		{	
			    			BaseScreen.flashRedBackground(pendingLayout);
			    		}		
			    	}
			    }
			    
			} catch(Exception e) { ErrorLogger.log(e); }
			
			// Cleared even when no row was found, so a pending highlight is tried only once.
			pendingTag = -1;
		}
	}
	
	/**
	 * Despite the name this only flashes the view's background red; its visibility is left
	 * unchanged.
	 */
	private void hideView(int viewId)
	{	
		try{
			View v = rootView.findViewById(viewId);
			BaseScreen.flashRedBackground(v);
		}
		catch(Exception e) { ErrorLogger.log(e); }
	}
	
	private void scrollToView(View v)
	{
		try{
			// getTop is measured inside v's parent, and the scroll view is animated to that offset
			// over 1.2 seconds.
			ObjectAnimator anim = ObjectAnimator.ofInt((ScrollView)rootView.findViewById(R.id.scrollview), "scrollY",  v.getTop());
			anim.setDuration(1200);
			anim.start();
		}
		catch(Exception e) { ErrorLogger.log(e); }
	}

	/**
	 * Writes the formatted program total into the anchor's total label. A throwaway screen does
	 * the counting so this screen's fields stay untouched. The label is blanked first so an old
	 * value is not shown while the total is computed.
	 */
	public static void updateTotalLabel(final View anchor)
	{
		try
		{
			BaseScreen.setTextString(anchor, R.id.new_total_value, " ");
			
			// The legacy path walks the linked programs on a worker thread through computeTotals,
			// then posts the text back to the UI thread.
			if(QuarotiaDatabase.legacyMode)
			{	
				new Thread()
				{
					@Override 
					public void run()
					{
						try
						{
							final int S_ID = QuarotiaDatabase.getCurrentIndex();
							QuarotiaOverviewScreen totalScreen = new QuarotiaOverviewScreen();	
							String time = totalScreen.computeTotals(S_ID);
							
							final String time2 = time;
							handler.post(new Runnable()
							{
								@Override public void run() 
								{
									try
									{
										// only show the total if the setting is still the current one
										if(S_ID == QuarotiaDatabase.currentSettingId)
										{	
											BaseScreen.setTextString(anchor, R.id.new_total_value, time2);
										}
									}
									catch(Exception e) { ErrorLogger.log(e); }
								}
							});
							
						}
						catch(Exception e) { ErrorLogger.log(e); }	
					}
				}.start();
			}
			else
			{
				// refreshOverview with isInitState false never touches layoutContainer, which is
				// still null on a new screen. It only sums totals and returns them formatted.
				QuarotiaOverviewScreen totalScreen = new QuarotiaOverviewScreen();	
				String x = totalScreen.refreshOverview(true, false);
				BaseScreen.setTextString(anchor, R.id.new_total_value, x);
			}
			
		} catch(Exception e) { ErrorLogger.log(e); }
	}
	
	private String formatCount(String title, int count) { return title + " x " + count; }
	
	/**
	 * One quarotia round. intervals[0] is the preparation or between-rounds rest, and
	 * intervals[1..intervalCount] are the cycles, unless roundIndex or intervalIndex redirect the
	 * lookups.
	 */
	private class Round
	{
		int roundNumber;
		/**
		 * intervalCount is the number of cycles, so valid cycle numbers run from 1 to
		 * intervalCount. A roundIndex or intervalIndex of -1 means no redirect.
		 */
		int intervalCount, roundIndex = -1, intervalIndex = -1;
		List<Interval> intervals;
		/**
		 * Holds the interval a following rest is written into, which is why a rest must come right
		 * after its workout.
		 */
		Interval lastInterval; // will use to attach rest cycle to cycle
		
		
		public Round(int round_number, int count)
		{
			intervals = new ArrayList<Interval>();
			intervalCount = count;
			roundNumber = round_number;
		}
		
		/**
		 * A workout starts a two-slot interval but is not stored yet, while preparation and
		 * between-round rests start a one-slot interval and are stored at once. A rest fills slot
		 * 1 of the pending interval and then stores it, so each cycle appears once in intervals.
		 */
		public Round addInterval(int duration, int subtitleId, int settingIndex, int index)
		{
			try
			{	
				if(subtitleId != R.string.rest) // next create another instance for R = 1; so C = 0 & R = 1 will be added to list of objects
					lastInterval = new Interval(subtitleId == R.string.workout? 2 : 1);

				lastInterval.setSlot(subtitleId == R.string.rest? 1 : 0, duration, settingIndex, roundNumber, index);	
				
				if(subtitleId != R.string.workout) 		
					intervals.add(lastInterval);
	
			} catch(Exception e) { ErrorLogger.log(e); }	
			
	        return this;
		}
		
		/**
		 * Same sequencing as addInterval, but each slot's timed flag comes from programId's counts
		 * through setSlotAt.
		 */
		public Round addProgramInterval(int program_id, int duration, int subtitleId, int settingIndex, int index)
		{
			try
			{	
				if(subtitleId != R.string.rest) // next create another instance for R = 1; so C = 0 & R = 1 will be added to list of objects
					lastInterval = new Interval(subtitleId == R.string.workout? 2 : 1);

				lastInterval.setSlotAt(program_id, subtitleId == R.string.rest? 1 : 0, duration, settingIndex, roundNumber, index);
				
				if(subtitleId != R.string.workout) 		
					intervals.add(lastInterval);
	
			} catch(Exception e) { ErrorLogger.log(e); }	
			
	        return this;
		}
		
		/**
		 * Number 0 always reads this round's own first interval. Other numbers follow the
		 * redirects: in the shared builds every round returns rounds.get(0).intervals.get(1), so
		 * round 3 asking for cycle 4 gets that same object. A number past the end of the list
		 * throws.
		 */
		public Interval getInterval(int number)
		{
		   if(number != 0)
		   {
			   return roundIndex == -1? 
					   				   (intervalIndex != -1? 
					   						intervals.get(intervalIndex) 
					   					 : intervals.get(number))
								      :(intervalIndex != -1? 
					   						rounds.get(roundIndex).intervals.get(intervalIndex) 
					   					 : rounds.get(roundIndex).intervals.get(number));
		   }
		   
		   return intervals.get(0);
		}
	}
	
	/**
	 * One row group of slots: slot 0 is a workout, preparation or between-rounds rest, and slot 1,
	 * only present when a_count is 2, is the cycle's rest. views keeps the rows most recently
	 * inflated for each slot, so with a shared cycle interval it points at the last round built.
	 */
	private class Interval
	{
		int[] durations;
		boolean[] enabled;
		View [] views;
		/**
		 * flags packs one setting index per slot through QuarotiaDatabase.setBits, and
		 * addCycleRows and addHeaderRow read it back with extractBits.
		 */
		int flags, cycleIndex;
		final int a_count;
		
		Interval(int a_count)
		{
			this.a_count = a_count;
			durations = new int[a_count];
			enabled = new boolean[a_count];
			views = new View[a_count];
		}
		
		/**
		 * Adds each timed slot's seconds to roundTime and counts each untimed slot in
		 * roundRestCount.
		 */
		public void accumulate() 
		{
			for(int i = 0; i < a_count; i++)
			    if(enabled[i]) roundTime+=durations[i];    
				else roundRestCount++;
		}
		
		// hides the rest row of this cycle
		public final void hideRest()
		{
			try
			{
				View item = views[1];
				if(item != null) item.setVisibility(View.INVISIBLE);
			}
			catch(Exception e) { ErrorLogger.log(e); }
		}
		
		// removes the rest frames of a cycle that is followed by another cycle
		public final void removeRestFrames()
		{
			try
			{	
				View item = views[1];
				ViewGroup itemFrame = (ViewGroup)item.findViewById(R.id.framelayout);
				// Index 2 is removed before index 1, so index 1 still refers to the frame's
				// original second child.
				itemFrame.removeViewAt(2);
				itemFrame.removeViewAt(1);
			}
			catch(Exception e) { ErrorLogger.log(e); }
		}
		
		/**
		 * Marks the cycle's rest row as left out: it dims and strikes the row and tags it 29855625
		 * so a click opens RestBetweenCyclesFragment. It also takes the rest's seconds back out of
		 * roundTime, and callers compare roundTime before and after to learn how much was removed.
		 */
		public final void strikeThrough()
		{
			try
			{
				View item = views[1];
				if(item != null)
				{	
					View t = item.findViewById(R.id.text);
					t.setAlpha(0.6f);
					t.setTag(29855625);
					
					View v = item.findViewById(R.id.value);
					v.setTag(29855625);
					v.setAlpha(0.6f);
					
					BaseScreen.applyVisibilityIds(View.VISIBLE
					, item
					, R.id.strike_thru
					);

					BaseScreen.setTextString(item, R.id.rest_between_settings, "?");
					
					roundTime -= durations[1];
				}
			} catch(Exception e) { ErrorLogger.log(e); }	
		}
		
		/**
		 * Inflates one row per slot into container and adds each slot to the round counters as it
		 * goes, so the caller must reset roundTime and roundRestCount first. When count is above 0
		 * the rows sit under a cycle heading; otherwise the single-item row is reused for every
		 * slot. Every row is tagged showR.
		 */
		public final void addCycleRows(int count, ViewGroup container, int showR)
		{
			// create a list item to hold 1 or 2 custom items
			boolean multiVisible = count > 0;
			ViewGroup groupItem = (ViewGroup)BaseScreen.inflateAndAdd(multiVisible? R.layout.layout_overview_row : R.layout.layout_overview_row_one_item, container);
			if(multiVisible)BaseScreen.setTextString(groupItem, R.id.cycle, cycleFormat.replace("^", " " + count + " "));
			
			ViewGroup list = (ViewGroup)groupItem.findViewById(R.id.list_item);
			int textId = -1;
			for(int i = 0; i < a_count; i++)
			{
				View overviewLayout2 = multiVisible? BaseScreen.inflateAndAdd(R.layout.layout_overview_row_item, list) : groupItem;
				overviewLayout2.setTag(showR);
				
				TextView title = (TextView)overviewLayout2.findViewById(R.id.text);
				
				// The switch maps the stored setting indices 1, 2, 3 and 5 to text ids 0, 1, 2 and
				// 7; any other value keeps the previous title, which starts as -1.
				int state = QuarotiaDatabase.extractBits(flags, i, -1, 8);
				
				// other states keep the previous title
				switch(state)
				{
					case 1:
						textId = 0;
						break;
					case 2:
						textId = 1;
						break;
					case 3:
						textId = 2;
						break;
					case 5:
						textId = 7;
						break;
				}
					
				title.setText(StringStore.lookupText(textId));
				title.setOnClickListener(QuarotiaOverviewScreen.this);
				// Slot 0 gets 2573514, slot 1 gets 25728977 and a single-item row gets 25680719;
				// onClick treats any of these tags other than 29855625 as a no-op.
				title.setTag(multiVisible? (i == 0? 2573514 : 25728977) : 25680719);
				
				TextView value = (TextView)overviewLayout2.findViewById(R.id.value);
				value.setOnClickListener(QuarotiaOverviewScreen.this);
				value.setTag(multiVisible? ( i == 0? 2573514 : 25728977) : 25680719);
				
				if(enabled[i])
				{	
					value.setText(formatter.setTotalSeconds(durations[i]).toString());
					roundTime += durations[i];
				} 
				else 
				{
					value.setText(stopwatchText);
					roundRestCount++;
				}
				
				this.views[i] = overviewLayout2;
			}
		}
		
		/**
		 * Adds the round's first row, for preparation or between-rounds rest, and adds slot 0 to
		 * the round counters. The row is tagged with the round number and key tag 25680719, which
		 * is the pair clearPendingHighlight looks for.
		 */
		public final void addHeaderRow(ViewGroup roundContainer, int roundId)
		{
			try
			{	
			    View container = BaseScreen.inflateAndAdd(R.layout.layout_overview_row_one_item, roundContainer);
			    
			    container.setTag(roundId);
				container.setTag(R.id.key, 25680719);
				
				TextView title = (TextView)container.findViewById(R.id.text);
				int state = QuarotiaDatabase.extractBits(flags, 0, -1, 8);
				int textId = -1;
				
				// State 1 shows text 0, state 5 shows text 8, and any other state falls back to
				// text id -1.
				switch(state)
				{
					case 1:
						textId = 0; break;
					case 5:
						textId = 8; 
				}
				
				title.setText(StringStore.lookupText(textId));
				title.setOnClickListener(QuarotiaOverviewScreen.this);
				title.setTag(25680719);
				
				TextView value = (TextView)container.findViewById(R.id.value);
				value.setOnClickListener(QuarotiaOverviewScreen.this);
				value.setTag(25680719);
				
				if(enabled[0])
				{	
					value.setText(formatter.setTotalSeconds(durations[0]).toString());
					roundTime += durations[0];
				}
				else 
				{
					value.setText(stopwatchText);
					roundRestCount++;
				}
				
				this.views[0] = container;
				
			} catch(Exception e) { ErrorLogger.log(e); }	
			
		}
		
		/**
		 * Stores one slot. The slot counts as timed only when QuarotiaDatabase.getCountOr returns
		 * 0 for program_id, round, cycle and setting index; any other count makes it a stopwatch
		 * slot. The outer advanced field is passed through, so it must already be set.
		 */
		public final void setSlotAt(int program_id, int enum_index, int duration, int sub_enum_index, int round_number, int cycle_index)
		{
			//the following keep enum values & last index of array (root)
			flags = QuarotiaDatabase.setBits(flags, enum_index, sub_enum_index, 8, -1);
			
			cycleIndex = cycle_index;
			
			durations[enum_index] = duration;
			enabled[enum_index] = (QuarotiaDatabase.getCountOr(program_id, round_number, cycle_index, sub_enum_index, advanced) == 0);
		}
		
		/**
		 * Same as setSlotAt, but the timed flag comes from QuarotiaDatabase.getWorkCount, which
		 * takes no program id.
		 */
		public final void setSlot(int enum_index, int duration, int sub_enum_index, int round_number, int cycle_index)
		{
			//the following keep enum values & last index of array (root)
			flags = QuarotiaDatabase.setBits(flags, enum_index, sub_enum_index, 8, -1);
			
			cycleIndex = cycle_index;
			
			durations[enum_index] = duration;
			enabled[enum_index] = (QuarotiaDatabase.getWorkCount(round_number, cycle_index, sub_enum_index, advanced) == 0);
		}
	}
    
    /**
     * Any event rebuilds every card from the current data, and then flashes a pending row, which
     * needs the fresh rows to exist.
     */
    @Override
    public void onEvent(int action, Object... extra)
    {
    	try
    	{
        	refreshOverview(true, true);
        	clearPendingHighlight(); // cases where view must be shown highlighted = tag != -1;
    	} catch(Exception e) { ErrorLogger.log(e); }	
    }
	
	/**
	 * Sums every round into totalTime and totalCount without inflating views. For example, with
	 * two rounds whose last rest is 10 seconds, excluding rests removes 20 seconds. Keeping rests
	 * with no cooldown removes only the program's final 10, and keeping rests with a cooldown
	 * removes nothing.
	 */
	public void accumulateTotals()
	{
		final boolean restOut = QuarotiaDatabase.isRestExcluded(programId);
		
		int interval_duration = 0;
		
		for(Round r : rounds)
		{	
			roundRestCount = 0;
			roundTime = 0;
			
			final int intervalCount = r.intervalCount;
			
			Interval c = r.getInterval(0);
			c.accumulate();
		
			for(int j = 1; j <= intervalCount; j++)
			{	
				Interval cur = r.getInterval(j);
				cur.accumulate();
			} 
				
			// rest of the last cycle
			interval_duration = r.getInterval(intervalCount).durations[1];
			// The last cycle's rest is dropped from each round only when rests are excluded.
			if(restOut)
				roundTime  -= interval_duration;

			totalTime += roundTime;
			totalCount += roundRestCount;
			
			if(c.enabled[0])
				roundTime-=c.durations[0];
			else // state: enabled=false -skip .. .
				roundRestCount--;
		}
		
		if(QuarotiaDatabase.isCoolDownEnabled(programId))
		{
			boolean enabledC = QuarotiaDatabase.getWorkCount(0, 0, 6, false) == 0;
			// The cooldown adds its seconds when its count is 0; otherwise it counts as one more
			// stopwatch slot.
			if(enabledC)
				totalTime+=QuarotiaDatabase.getDownTime(programId);
			else totalCount++;
			
		}
		else 
		{
			if(!restOut)
				totalTime-= interval_duration; // no cooldown is enabled thus substruct the last rest
		}
	}
    
    /**
     * Same rules as accumulateTotals; only the cooldown's timed flag is taken from
     * QuarotiaDatabase.getCountOr for programId.
     */
    public void accumulateTotalsWithSettings()  
	{
		final boolean restOut = QuarotiaDatabase.isRestExcluded(programId);
		
		int interval_duration = 0;
		
		for(Round r : rounds)
		{	
			roundRestCount = 0;
			roundTime = 0;
			
			final int intervalCount = r.intervalCount;
			
			Interval c = r.getInterval(0);
			c.accumulate();
		
			for(int j = 1; j <= intervalCount; j++)
			{	
				Interval cur = r.getInterval(j);
				cur.accumulate();
			} 
				
			// rest of the last cycle
			interval_duration = r.getInterval(intervalCount).durations[1];
			if(restOut)
				roundTime  -= interval_duration;

			totalTime += roundTime;
			totalCount += roundRestCount;
			
			if(c.enabled[0])
				roundTime-=c.durations[0];
			else // state: enabled=false -skip .. .
				roundRestCount--;
		}
		
		if(QuarotiaDatabase.isCoolDownEnabled(programId))
		{
			boolean enabledC = QuarotiaDatabase.getCountOr(programId, 0, 0, 6, false) == 0;
			if(enabledC)
				totalTime+=QuarotiaDatabase.getDownTime(programId);
			else totalCount++;
			
		}
		else 
		{
			if(!restOut)
				totalTime-= interval_duration; // no cooldown is enabled thus substruct the last rest
		}
	}

	/**
	 * Totals-only walk used for the legacy label. It builds PROGRAM_ID's rounds from settings,
	 * adds them to totalTime and totalCount, and recurses into each unvisited next page. The
	 * result covers the whole chain, and an exception gives an empty string.
	 */
	public final String computeTotals(int PROGRAM_ID)
	{		
		try
		{
			programId = PROGRAM_ID;
			
			rounds.clear();
			
			quarotiaCount = QuarotiaDatabase.getSetValue(programId, false);
			if(quarotiaCount<= 0) quarotiaCount = 1;
			
			// advanced here comes from QuarotiaDatabase.isSoundOnFor and picks between per-round
			// settings and the compact shared-cycle layout.
			advanced = QuarotiaDatabase.isSoundOnFor(programId);
			if(advanced)
				buildRoundsFromSettings();
			else buildRoundsCompact();
			
			accumulateTotalsWithSettings();
			
			// check for next page & if found add its totals using the new setting
			final int NEXT_PAGE_ID = QuarotiaDatabase.resolvePage(programId);
			if(NEXT_PAGE_ID != -1 && !shownPrograms.get(NEXT_PAGE_ID))
			{	
				shownPrograms.put(NEXT_PAGE_ID, true);
				// The recursive call's own return value is dropped; its seconds and counts are
				// already in the shared totals.
				computeTotals(NEXT_PAGE_ID);
			}
			
			return formatTime(totalTime, totalCount);
			
		} catch(Exception e) { ErrorLogger.log(e); }
		
		return "";
	}
	
	/**
	 * Builds the rounds for the current setting and either inflates its card (isInitState) or only
	 * adds its totals. It then follows the next page. Only the root call, with forceRootSettingId
	 * true, records the setting to restore and clears the visited set. The returned string is
	 * empty unless isInitState is false.
	 */
	public final String refreshOverview(boolean forceRootSettingId, boolean isInitState)
	{	
		String totalStr = "";
		
		try
		{	
			programId = QuarotiaDatabase.currentSettingId;
			
			if(forceRootSettingId)
			{
				savedSettingId = this.programId;
				savedState = QuarotiaSettings.loadCurrentSettingName();
				shownPrograms.clear();
				
				if(isInitState)
				{	
					// Only a full rebuild clears the cards; recursive calls append each linked
					// program's card below the previous one.
					layoutContainer.removeAllViews();
				}
			}
			
			rounds.clear();
			
			// Fewer than one round is raised to one, so every program shows at least one round.
			quarotiaCount = QuarotiaDatabase.legacyMode? QuarotiaDatabase.getSetValue(programId, false) : 
				QuarotiaDatabase.getPhaseDefault(4, programId);
			if(quarotiaCount<= 0) quarotiaCount = 1;
			
			advanced = AdvancedUtils.isAdvancedEnabled();
			
			// use Advanced 
			if(advanced)
				buildRoundsFromProgram();
			else buildRoundsDefault();
			
			View item = null;
			if(isInitState)
			{	
				item = buildOverviewLayout();	
			}
			else
			{
				accumulateTotals();
			}
			
			final int NEXT_PAGE_ID = QuarotiaDatabase.resolvePage(programId);
			if(NEXT_PAGE_ID == -1)
			{
				if(item != null) 
					BaseScreen.setTextResource(item, R.id.text, R.string.done);
			}
			else if(!shownPrograms.get(NEXT_PAGE_ID))
			// now check if the Page was discoverd before
			{	
				shownPrograms.put(NEXT_PAGE_ID, true);
				if(item != null)
					BaseScreen.setTextResource(item, R.id.text, R.string.next);
				
				// The recursive call reads its programId from the current setting, so the next
				// page is made current before recursing.
				QuarotiaDatabase.setCurrentSetting(NEXT_PAGE_ID);
				refreshOverview(false, isInitState);
			}
			else if(item != null)BaseScreen.setTextResource(item, R.id.text, R.string.done);
			
			// Each level restores the root setting, so the current setting is the same after the
			// walk as before it.
			QuarotiaDatabase.setCurrentSetting(savedSettingId);
			
			if(!isInitState)
				totalStr = formatTime(totalTime, totalCount);
			
		} catch(Exception e) { ErrorLogger.log(e); }	
		
		return totalStr;
	}
	
	/**
	 * Build & inflate layout
	 */
	private View buildOverviewLayout()
	{
		final boolean restOut = QuarotiaDatabase.isRestExcluded(-1);
		ViewGroup root = (ViewGroup)BaseScreen.inflater.inflate(R.layout.layout_overview_program,layoutContainer, false);
		root.setTag(Integer.valueOf(programId));
		layoutContainer.addView(root);

		ViewGroup container = (ViewGroup)root.findViewById(R.id.program_container);
		
		// tag col/expand
		View collabseButton = root.findViewById(R.id.program_label);
		// The label carries the container it toggles; onClick reads it back to collapse or expand
		// the card.
		collabseButton.setTag(container);
		collabseButton.setOnClickListener(this);
		
		
		BaseScreen.setBackgroundById(root, R.id.program_top_layout // get top layout
    	    	, new ShadowDrawableBuilder(1, "757575", 6f)
                    	.addLayer(6f, -1).build());
		
		int totalQuarotiaCount = rounds.size(), roundCount = 1, cycleTotal = 0, programTime = 0, programRestCount = 0;
		View overviewLayout2 = null;
		Interval lastCycleObjRef = null;
		
		for(Round r : rounds)
		{	
			// Reset because addHeaderRow and addCycleRows add into these shared counters.
			roundRestCount = 0;
			roundTime = 0;
			
			int cyc = r.intervalCount;
			
			r.getInterval(0).addHeaderRow(container, roundCount);
			
			overviewLayout2 = (ViewGroup)BaseScreen.inflateAndAdd(R.layout.layout_overview_quarotia, container);
    		
			ViewGroup listContainer = (ViewGroup)overviewLayout2.findViewById(R.id.cycle_container);
			listContainer.setTag(Integer.valueOf(roundCount));
			
			for(int j = 1; j <= cyc; j++)
			{	
				lastCycleObjRef = r.getInterval(j);
				// Cycle numbers are passed both as the heading number and as the row tag.
				lastCycleObjRef.addCycleRows(j, listContainer, j);
				
				// only the last cycle keeps its rest frames
				if(j != cyc) 
					lastCycleObjRef.removeRestFrames();
			}
			
			if(restOut && lastCycleObjRef != null)
			{
				lastCycleObjRef.strikeThrough();
			}
			
			// the last rest of the program is not shown
			if(lastCycleObjRef != null && roundCount == totalQuarotiaCount)
				lastCycleObjRef.hideRest();
			
			cycleTotal += cyc;
			// Round totals go into the program before the preparation is removed, so only the
			// program total counts it.
			programTime += roundTime;
			programRestCount += roundRestCount;
			
			// the preparation is not part of the round info
			lastCycleObjRef = r.getInterval(0);
			if(lastCycleObjRef.enabled[0])
				roundTime-=lastCycleObjRef.durations[0];
			else // state: enabled=false -skip .. .
				roundRestCount--;
			
			BaseScreen.configureTextRow(overviewLayout2, R.id.round
    	    	, roundFormat.replace("^", " " + (roundCount) + " ") + " -  "
    	    	, QuarotiaOverviewScreen.this
    	    	, listContainer
    	    	, 0);
			
			BaseScreen.setTextString(overviewLayout2, R.id.cycle_total,   formatCount(cycleText, cyc));
			BaseScreen.setTextString(overviewLayout2, R.id.round_info, formatTime(roundTime, roundRestCount));
			
			BaseScreen.setBackgroundById(overviewLayout2, R.id.quarotia_index_layout, new ShadowDrawableBuilder(1, "757575", 6f)
	    	.addLayer(6f, -1).build());
	
			roundCount++;
			
			if(roundCount < totalQuarotiaCount)
				BaseScreen.inflateAndAdd(R.layout.layout_overview_arrow_down, container);
		}
		
		// handle cooldown
		if(QuarotiaDatabase.isCoolDownEnabled(programId))
		{		
			int coolDownVal = QuarotiaDatabase.getDownTime(programId);
			int coolCount = QuarotiaDatabase.getWorkCount(0, 0, 6, false);
			boolean enabledC = coolCount == 0;
			if(enabledC)
				programTime+=coolDownVal;
			else programRestCount++;

			// The row tag 25662543 is the value handleAction uses when it looks for the cooldown
			// row.
			overviewLayout2 = BaseScreen.inflateAndAdd(R.layout.layout_overview_row_one_item, container);
			overviewLayout2.setTag(Integer.valueOf(25662543));
    		
			BaseScreen.setRowText(overviewLayout2, R.id.text, R.string.cool_down, QuarotiaOverviewScreen.this, 25662543, 0, Integer.MAX_VALUE);	
			
			BaseScreen.configureTextRow(overviewLayout2, R.id.value
	    	    	, enabledC? "" + QuarotiaDatabase.getDownTime(programId) : stopwatchText
	    	    	, QuarotiaOverviewScreen.this
	    	    	, 25662543
	    	    	, 0);
			
			setCheckedIcon(root, R.id.cooldown, true);
		}
		else 
		{		
			// With no cooldown, the program's final rest is struck through. timeBefore minus the
			// new roundTime is the amount strikeThrough removed, and that amount is taken out of
			// programTime. overviewLayout2 is still the last round's block, so its info line is
			// rewritten.
			if(!restOut)
			{
				Round r = rounds.get(rounds.size() - 1);
				Interval v = r.getInterval(r.intervalCount);
				int timeBefore = roundTime;
				v.strikeThrough();
				programTime -= timeBefore - roundTime;
				
				BaseScreen.setTextString(overviewLayout2, R.id.round_info, formatTime(roundTime, roundRestCount)); 
			} 
			
			setCheckedIcon(root, R.id.cooldown, false);
		}
		
		BaseScreen.setTextString(root, R.id.program, ": " + QuarotiaDatabase.getSettingText(programId));
		BaseScreen.setBackgroundById(root, R.id.program_title_layout, BaseScreen.makeDrawable(0xffeeeeee, 0, 0, new float[] {6,6,6,6, 0,0,0,0}));
		BaseScreen.setTextString(root,  R.id.quarotia_total, formatCount(quarotiaText, rounds.size()));
	    BaseScreen.setTextString(root, R.id.cycle_total, formatCount(cycleText, cycleTotal));
		BaseScreen.setTextString(root, R.id.time_total, formatTime(programTime, programRestCount));
		
		setCheckedIcon(root, R.id.advanced, advanced);
		
		// closing row, its text is set by the caller (done / next)
		View closingItem = BaseScreen.inflateAndAdd(R.layout.layout_overview_row_one_item, root);
		((TextView)closingItem.findViewById(R.id.text)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.down_draw, 0, 0);
		BaseScreen.applyVisibilityIds(View.GONE, closingItem, R.id.value);
		return closingItem;
	}
	
	/**
	 * Runs the constructor's action after the first build: it flashes the related toggle and may
	 * scroll to a row.
	 */
	private void handleAction(int id)
	{
		if(id == 25662543) // the enum is name cooldown
		{
			hideView(R.id.cooldown);
			
			if(QuarotiaDatabase.isCoolDownEnabled(programId))
				scrollToItem(R.id.item_container, 25662543, -1, -1, false, 3);
		}
		else if(id == 25680011) // the enum is id=advanced
		{
			hideView(R.id.advanced);
		}
		else if(id == 25734701)
		{
			 scrollToItem(R.id.item_container, 2, -1, -1, false, 3);
		}
	}
	
	/**
	 * A missing view leaves nothing changed; true shows black text with the checked icon at the
	 * end, false grey text with the unchecked icon.
	 */
	private void setCheckedIcon(View v, int checkId, boolean state)
	{
	    try
	    {	
	    	TextView checkedText = (TextView)v.findViewById(checkId);
			
			if(checkedText != null)
			{
				if(state)
				{	
					checkedText.setTextColor(0xff000000);
					checkedText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checked_small, 0);
				}
				else
				{	
					checkedText.setTextColor(0xff9e9e9e);
					checkedText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checked_off_small, 0);
				}
			}
			
	    } catch(Exception e) { ErrorLogger.log(e); }	
	}
	

	@Override 
	public final void onClick(final View elem)
	{	
		try
		{
			// Clicks are ignored while screenId is -1.
			if(screenId == -1) return;
			
			final int id = elem.getId();
			
			if(id == R.id.ok)
        	{	
        		// onClose inflates the overview again and rebuilds every card.
        		onClose();
        		return;
        	} 
			else if(id == R.id.float_full_layout)
			{	
				BaseScreen.swapScreenAnimation(rootView, 34534844, this, new QuarotiaOverviewScreen(initialAction));
        		return;
			}
			
			if(id == R.id.round || id == R.id.program_label)
			{	
				ViewGroup container = (ViewGroup)elem.getTag();
				if(container != null)
				{
					int visibility = container.getVisibility();
					TextView  textCycle = (TextView)elem;
					
					// A visible container is collapsed and gets the expand icon; a hidden one is
					// expanded and gets the collapse icon.
					int expandDrawable = visibility == View.VISIBLE?  R.drawable.overview_expand: R.drawable.overview_collapse;
					textCycle.setCompoundDrawablesWithIntrinsicBounds(expandDrawable, 0, 0, 0);
					
					if(visibility== View.VISIBLE)
					{	
						BaseScreen.collapseView(container);
					} else BaseScreen.expandView(container);
				}
				
				return;
			}
			else
			{	
				final Object tag = elem.getTag();
		        if (tag != null) 
		        {
					int clickId = Integer.valueOf(tag.toString());
					// 29855625 is the tag strikeThrough puts on a struck-through rest row; other
					// tags do nothing, and a non-numeric tag throws and is logged.
					if(clickId == 29855625)
		            {
		            	new RestBetweenCyclesFragment().onClose();
		            	return;
		            }
				}
			}
			
			
		}
		catch(Exception e) 
		{	
			ErrorLogger.log(e); 
		}		
	}

		
}

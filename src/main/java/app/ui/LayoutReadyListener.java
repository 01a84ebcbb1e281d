/*
 * Waits for the container's first layout pass that gives it a non-zero size, stores that width and
 * height in BaseScreen's static screen fields, then detaches itself so the rest runs at most once.
 * After detaching it either opens a multi-page PagedInfoDialog or records a level in
 * QuarotiaDatabase, depending on what PagedInfoDialog.wasShown reports for the key. Register it on
 * the container's ViewTreeObserver. Removal also casts BaseScreen.activity to QuarotiaActivity.
 */
package app.ui;

import android.annotation.TargetApi;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.BaseScreen;

import app.tts.events.PagedInfoDialog;

public class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener{

	/**
	 * The view whose measured size is read, and whose observer this listener is removed from.
	 */
	private final ViewGroup container;
	
	public LayoutReadyListener(ViewGroup container){
		this.container=container;
	}
	
	@TargetApi(16)
	private final void removeLayoutListener(View cont,ViewTreeObserver.OnGlobalLayoutListener listener){
		// Any exception from removal or from the activity cast is swallowed, so a failure here
		// does not escape the layout callback.
		try {
			cont.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		
			// removeOnGlobalLayoutListener exists only from API 16; when it is missing at runtime
			// the older removeGlobalOnLayoutListener is used instead.
			try{
				cont.getViewTreeObserver().removeOnGlobalLayoutListener(listener);

			}catch(NoSuchMethodError e){
				cont.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
			}			
			((QuarotiaActivity)BaseScreen.activity).clearLayoutListener();
		}catch(Exception e){}
	}	
	
	@Override
	public void onGlobalLayout() {
		int h=container.getHeight();
		int w=container.getWidth();
		
		// Layout callbacks can arrive before measurement and report 0; such passes are ignored and
		// the listener stays registered until a later pass gives both sizes.
		if(w!=0 && h!=0){
			BaseScreen.screenWidth=w;
			BaseScreen.screenHeight=h;
			
			// Detaching now stops later layout passes from repeating the size update and the
			// dialog or level step below.
			removeLayoutListener(container,this);
			
			if(PagedInfoDialog.wasShown(1471924456370L)){
				// After the position and key, the arguments come in groups of three: a string
				// resource, a second string resource or -1, and a drawable, giving thirteen
				// groups.
				PagedInfoDialog.showOnceAt(0,
					1471924456370L,
					R.string.info_start_workout,-1,R.drawable.info_start_a_workout,
					R.string.preparation,-1,R.drawable.info_prepare,
					R.string.workout,-1,R.drawable.info_workout,
					R.string.rest,-1,R.drawable.info_rest,
					R.string.cycles,-1,R.drawable.info_cycles,
					R.string.tabatas,-1,R.drawable.info_tabatas_setup,
					R.string.music_new,-1,R.drawable.info_music,
					R.string.playlist_is,-1,R.drawable.info_music_playlist_all,
					R.string.info_my_exercise_list,R.string.desc_my_exercise_list,R.drawable.info_hint,
					R.string.advanced_new,-1,R.drawable.info_adv,
					R.string.cool_down,-1,R.drawable.info_cooldown,
					R.string.between_tabatas_rest_title,-1,R.drawable.info_rest_between_set,
					R.string.info_workouts_plans,R.string.desc_workouts_plans,R.drawable.info_quarotia_program
					);
			}else
				QuarotiaDatabase.setLevel(31541724, 1);
			
		}
	}

}

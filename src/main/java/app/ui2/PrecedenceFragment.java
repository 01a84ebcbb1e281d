/*
 * Lets the user arrange the words shown around a number for second and minute values, singular and
 * plural, and stores that order. Each of four slots owns a row of PrecedenceItem views, one of
 * which is a caret standing for the number itself, and exchange buttons swap the caret with a
 * neighbour. onClose builds the rows from stored settings, and clicks switch tabs, toggle whether
 * plural reuses singular, or save every row and rebuild.
 */
package app.ui2;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

public class PrecedenceFragment extends BaseScreen{

	private BaseScreen host;
	private int defaultTextColor;


	public PrecedenceFragment(BaseScreen host){
		this.host=host;
 	}


	// setting id per slot: 0/1 seconds singular/plural, 2/3 minutes singular/plural
	private final int unitId(int u){
		int id;

		if(u<2){// seconds
		  id=u%2==0?35357797:35357804;
        }
		else{// minutes
		  id=u%2==0?35357810:35357817;
		}
		
		return id; 
		
	}
	 
	
	/**
	 * Builds slot u's items inside child t of the seconds or minutes layout, with caret text "1"
	 * for singular slots and "2" for plural ones. A stored count of -1 means nothing was saved, so
	 * two items are made, a caret and then the default word s. Otherwise that many items are
	 * filled from positions 1..count, the same positions saveRow writes.
	 */
	private void buildItemRow(int u,int t,String s){

		try{
			int id=unitId(u);
			int p=QuarotiaDatabase.getSetSetting(id);
			
			items[u]=new PrecedenceItem [p==-1?2:p];
			ViewGroup c=(ViewGroup) ((ViewGroup)rootView.findViewById(u<2?R.id.seconds_layout:R.id.minutes_layout)).getChildAt(t);
			String sir=u%2==0?"1":"2";
			
			for(int i=0;i<items[u].length;i++){
				
				View row=inflater.inflate(R.layout.layout_precedence_item,c, false);
                c.addView(row);
                
                items[u][i]=new PrecedenceItem(items[u],row,i,sir,s);
         
                if(p!=-1){
				   items[u][i].setValue(QuarotiaDatabase.getSettingStr(id,i+1),false);
				   
                }
				
			}
			
			
			if(p==-1){
			   
			   int mi=0;
				
				switch(id){
					case 35357804:
					   mi=R.string.seconds_plural;
					   break;
					   
					case 35357797:
		                mi=R.string.second_singular;
					   break;
					   
					case 35357817:
				       mi=R.string.minutes_plural;
					   break;
					   
					case 35357810:
					   mi=R.string.minute_singular;
					   break;
				
				}
				
				
				items[u][0].setValue("^",true);
				
				items[u][1].setValue(getString2(mi),true);
			 
				
			}
			else{
				
				// Loaded values were set without refresh, so each item updates its controls only
				// here, once every sibling exists, because refresh reads the neighbouring items.
				for(PrecedenceItem it:items[u])
					it.refresh();
				
			}
			
		}catch(Exception e){ ErrorLogger.log(e); }
		
		
		
	}
	

	
	private void setLabel(int labelId, int singularRes, int pluralRes){  
		setTextString(rootView,labelId,getString2(singularRes)+"/"+getString2(pluralRes)); 
	}
	 
	
	private void updateTabs(){
		
		try{
			
			int[] ids={R.id.tab_seconds,R.id.seconds_english,R.id.minutes_english,R.id.tab_minutes};

			// start is 0 for the seconds tab and 3 for minutes, so ids[abs(k-start)] walks the
			// array backwards for minutes. The selected tab gets the filled background and its
			// label turns white, the other label goes back to its default color, and the other tab
			// gets 0x91EA, whose alpha byte is zero.
			int start=selectedTabId==R.id.tab_seconds?0:3;
			int active;

			setBackgroundById(rootView,ids[Math.abs(0-start)],makeDrawable(0xFF0091EA,0,0,new float[]{5,5,0,0,0,0,0,0}));
			setTextColorById(rootView,ids[Math.abs(1-start)],Color.WHITE);
			setTextColorById(rootView,ids[Math.abs(2-start)],defaultTextColor);

			setBackgroundById(rootView,ids[Math.abs(3-start)],makeDrawable(0x91EA,0,0,new float[]{0,0,5,5,0,0,0,0}));

			active=selectedTabId==R.id.tab_seconds?R.id.seconds_layout:R.id.minutes_layout;
			applyVisibilityIds(View.VISIBLE,rootView,active);

			active=selectedTabId==R.id.tab_seconds?R.id.minutes_layout:R.id.seconds_layout;
			applyVisibilityIds(View.INVISIBLE,rootView,active);
			
		}catch(Exception e){ ErrorLogger.log(e); }
		
		
	}
	
	
	/**
	 * Stays false while onClose builds the rows, so afterTextChanged skips its updates during that
	 * time.
	 */
	private boolean ready=false;
	
	/**
	 * Concatenates each non-empty value of a slot followed by a space and writes the caret as
	 * caretValue. For example, a caret followed by "minutes" with caretValue 2 gives "2 minutes ",
	 * and with -1 gives "^ minutes ", which is the form saveRow stores.
	 */
	private String joinValues(int unit, int caretValue){
		StringBuilder sb=new StringBuilder();
		for(PrecedenceItem item:items[unit]){
			if(item.hasValue()){
			   sb.append(item.getValue(caretValue));
			   sb.append(" ");
			}
		}
		return sb.toString();
	}


	private void updateExample(){
		
		try{

			String s = joinValues(2,1);/*01:00*/
			String m = joinValues(3,2);/*02:00*/
			setTextString(rootView,R.id.example_text,"01:00 \u2794"+ s +" / 02:00 \u2794"+ m);

		}catch (Exception e){
			ErrorLogger.log(e);
		}



	}
	
	
	/**
	 * When the flag is on, children 2 and 3 of the visible unit layout are hidden; child 3 is the
	 * container buildItemRow fills for the plural slot. Otherwise vis stays 0, which is
	 * View.VISIBLE.
	 */
	private void updateEqualState(){
		
		 int vis=0;
		 
		 if(QuarotiaDatabase.isFlagOn(35983971,false)){
			 setTextString(rootView,R.id.equal_desc,getString2(R.string.singular)+" = "+getString2(R.string.plural));
			 setImageResourceById(rootView,R.id.not_equal,R.drawable.singluar_plural_not_equal);
			 setImageResourceById(rootView,R.id.equal,R.drawable.singluar_plural_equal_on);
			 vis=View.GONE;
		 }else{
			 setTextString(rootView,R.id.equal_desc,getString2(R.string.singular)+" != "+getString2(R.string.plural));
			 setImageResourceById(rootView,R.id.not_equal,R.drawable.singluar_plural_not_equal_on);
			 setImageResourceById(rootView,R.id.equal,R.drawable.singluar_plural_equal);
		 }
		 
		 ViewGroup g=findViewGroup(rootView,selectedTabId==R.id.tab_minutes?R.id.minutes_layout:R.id.seconds_layout);
		 if(g!=null){
		    g.getChildAt(2).setVisibility(vis);
		    g.getChildAt(3).setVisibility(vis);
		 }
	}
	 
	
	/**
	 * One editable word in a slot's row, or the caret. siblings is the whole slot array, shared by
	 * every item of that slot, so swaps and button refreshes can reach the neighbours.
	 */
	private class PrecedenceItem implements View.OnClickListener,TextWatcher,TextInputFragment.InputListener,EventListener{
		
		 View row;
		 int index; 
		 TextView editor;
		 PrecedenceItem[] siblings;
		 boolean  isCaret; //^
		 String caretText;
		 final String defaultValue;
	 
		 public PrecedenceItem(PrecedenceItem[] siblings, View row, int index,String caretText, String defaultValue){
 		    this.row=row;
		    this.index=index;
		    this.siblings=siblings;
		    this.caretText=caretText;
			this.defaultValue=defaultValue;
			
		    editor=row.findViewById(R.id.edit);
		    editor.setOnClickListener(this);
		    
		    setClickListenerIds(row,this,R.id.exchange_start,R.id.exchange_end);
		    
		 }
		 
		 
		  
		 private void refreshSiblings(){ 
			 try{ 
				for(PrecedenceItem item:siblings)
					if(item!=null)
					  item.refresh();
			 }catch (Exception e){ErrorLogger.log(e);}
		 }
		 
		 
		@Override
		public void onEvent(int eventId, Object... param){
			
			// Only event 36046968 supplies new text, in param[0]; any other event puts
			// defaultValue back.
			setTextString(row,R.id.edit,eventId==36046968?param[0].toString():defaultValue);
			updateExample();
			refreshSiblings();
		}
		
		/**
		 * A caret always counts as having a value, since getValue(-1) returns "^" for it.
		 */
		public final boolean hasValue(){return getValue(-1).length()>0;}
		
		
		@Override
		public void afterTextChanged(Editable editable){
			if(ready){
				updateExample();
				refreshSiblings();
			}
			
		}

		public void onTextUpdated(){}

		@Override
		public void onTextEntered(String text){}

		@Override
		public void beforeTextChanged(CharSequence text, int start, int count, int after){}
		
		
		
		// "^" marks the slot where the number itself is placed
		public void setValue(String val,boolean refresh){
			isCaret=val.equals("^");
			editor.setText(isCaret?caretText:val);
			if(refresh)refresh();
		}
		
		
		/**
		 * An ifCaret of -1 yields the "^" marker used for storage; any other number is shown in
		 * the caret's place, as in the example line.
		 */
		public final String getValue(int ifCaret){
			if(isCaret)
			   return ifCaret==-1?"^":ifCaret+"";
			
			return editor.getText().toString().trim();
		}


		/**
		 * Exchange buttons are hidden first and then shown only on the caret. At index 0 only the
		 * end button appears, and only if a neighbour exists; at the last index only the start
		 * button appears; in between, a button appears on each side whose neighbour has a value.
		 * Word items instead become editable and show a pen icon.
		 */
		public void refresh(){
			applyVisibilityIds(View.GONE,row,R.id.exchange_start,R.id.exchange_end);
			
			if(isCaret){
				editor.setEnabled(false);
				applyVisibilityIds(View.INVISIBLE,row,R.id.divider);
				editor.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
				
				if(index==0){
					if(siblings.length>1)
					   applyVisibilityIds(View.VISIBLE,row,R.id.exchange_end);
				}
				else if(index==siblings.length-1)
					applyVisibilityIds(View.VISIBLE,row,R.id.exchange_start);
				else{
					if(siblings[index-1].hasValue())
					   applyVisibilityIds(View.VISIBLE,row,R.id.exchange_start);
					
					if(siblings[index+1].hasValue())
					   applyVisibilityIds(View.VISIBLE,row,R.id.exchange_end);
					
				}
					
				
			}
			else{
				editor.setEnabled(true);
				applyVisibilityIds(View.VISIBLE,row,R.id.divider);
				editor.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.weight_edit_pen,0);
				
			}
			
			
		}
		 
		 
		 
		 
		@Override
		public void onDeleted(){}
		 
		@Override
		public void onClick(View view){
			try{
				
				int id=view.getId();  
				
				if(id==R.id.edit){ 
				   new EditValueDialog(this,editor.getText().toString(),defaultValue).onClose();
				}
				else {  

					// Swaps this caret with the neighbour on the clicked side. For example,
					// ["^","minutes"] with exchange_end at index 0 gives i=1 and becomes
					// ["minutes","^"]. The neighbour's value is read before it turns into the
					// caret; otherwise it would be lost.
					int i=id==R.id.exchange_start?index-1:index+1;
				 
					if(i>=0 && i<siblings.length){
					   if(siblings[i].editor.hasFocus())
                            hideKeyboard(siblings[i].editor);  
						
					   String iVal=siblings[i].getValue(-1);
					   siblings[i].setValue("^",true);
					   setValue(iVal,true);
					   onTextUpdated();
					}

					updateExample();
				}
				
			}catch (Exception e){ErrorLogger.log(e);}
		}


		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count){}
	 
	}
	
	
	/**
	 * Slots are indexed as in unitId: seconds singular, seconds plural, minutes singular, minutes
	 * plural. Each inner array is created and sized in buildItemRow.
	 */
	private PrecedenceItem items[][]=new PrecedenceItem[4][]; 
	
	
	
	
	
	@Override
	public void onClose() {
		
		
		
		 // Shows the layout and rebuilds every row; if showLayout returns null, the host is
		 // notified with an event instead.
		 View v=showLayout(R.layout.layout_arguments_second_minutes);
		 rootView=v;
		
		 if(v!=null){
			 
			 // Captures the label color before updateTabs recolors anything, so updateTabs can
			 // restore it on the unselected label.
			 defaultTextColor=((TextView)rootView.findViewById(R.id.minutes_english)).getCurrentTextColor();
			 ready=false;
			 
			 setLabel(R.id.seconds_english,R.string.second_english,R.string.seconds_english);
			 setLabel(R.id.minutes_english,R.string.minute_english,R.string.minutes_english);
			 
			 int[] res={R.string.second_singular,R.string.seconds_plural,R.string.minute_singular,R.string.minutes_plural};
			 
			 // Singular slots go into child 1 of their unit layout and plural slots into child 3.
			 for(int slot=0;slot<res.length;slot++)
				 buildItemRow(slot,slot%2==0?1:3,getString2(res[slot]));
			 
			 updateExample();
			 updateEqualState();
			 setCardTouch(rootView);
			
			  
		    setClickListeners(R.id.ok,R.id.tab_seconds,R.id.tab_minutes,R.id.equal,R.id.not_equal);
			ready=true;
			updateTabs();
		 }
		 
		 else if(host!=null)
			 host.onEvent(35657680);

		
	}

	
	/**
	 * Writes slot's setting from the items of unit. Position 0 holds the joined text with "^" for
	 * the caret, positions 1..sc hold each non-empty value in order, and sc is stored last as the
	 * count. Editors that have focus close the keyboard as they are read.
	 */
	private void saveRow(int slot, int unit){
		
		try{
		  
			int id=unitId(slot);
			int sc=0;
			

			QuarotiaDatabase.setNamedValue(id, joinValues(unit, -1),0);
			
			for(PrecedenceItem item: items[unit]){
				if(item.hasValue()){
				   sc++;
				   QuarotiaDatabase.setNamedValue(id,item.getValue(-1),sc);
				}
				
				
				if(item.editor.hasFocus())
				     hideKeyboard(item.editor);
				
			}
			
			QuarotiaDatabase.setSoundValue(id,sc);
			
		}catch (Exception e){ErrorLogger.log(e);}
		
		
		
	}
	
	private int selectedTabId=R.id.tab_minutes;
	
	@Override
	public void onClick(View view){
		
		try{
			if(screenId!=-1){
				int id=view.getId();
  				
				if(id==R.id.ok){

					// when singular equals plural, the plural slots are saved from the singular rows
					if(QuarotiaDatabase.isFlagOn(35983971,false)){
					   // Slots 0 and 1 both save from unit 0, and slots 2 and 3 from unit 2, so
					   // the plural settings copy the singular rows.
					   for(int slot=0;slot<4;slot++)
					    	saveRow(slot,slot%2==0?slot:(slot==1?0:2));
					}
					else for(int slot=0;slot<4;slot++)
						   saveRow(slot,slot);


					// Reopening rebuilds every row from the values just saved.
					onClose();
					
				}
				else if(id==R.id.tab_minutes || id==R.id.tab_seconds){
					selectedTabId=id;
					updateTabs();
					updateEqualState();
				}
                else if(id==R.id.equal || id==R.id.not_equal){
					// Stores the choice and then redraws; only the equal button turns the flag on.
					QuarotiaDatabase.setVisible(35983971,id==R.id.equal);
					updateEqualState();
				}
			 
				
			}
			
        }catch (Exception e){ErrorLogger.log(e);}
		
	}
	
	
	
	
	
	
	
}

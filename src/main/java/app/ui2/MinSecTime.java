/*
 * Holds a clock time as separate minute and second fields and converts it between a total second
 * count, four single digits and zero-padded "MM:SS" text.
 */
package app.ui2;

public class MinSecTime {

	
	int seconds;
	int minutes;
	
	
	public final void copyFrom(MinSecTime m){
		seconds=m.seconds;
		minutes=m.minutes;
	}
	
	
	/**
	 * Splits a count into whole minutes and the remainder, e.g. 125 gives 2 and 5, and returns
	 * this instance so calls can be chained.
	 */
	public final MinSecTime setTotalSeconds(int s){
		
		if(s<60){
			this.seconds=s;
			this.minutes=0;
		}
		else{
			this.minutes=(int) ( s/60);
			this.seconds=s%60;
		}
		
		return this;
	}
	

	public MinSecTime(){}
	
	
	public MinSecTime(int ones,int dec,int omins,int dmins){
		
		seconds=dec*10 + ones;
		minutes=dmins*10 + omins;
	}
	
	
	public final void set(int ones,int dec,int omins,int dmins){
		
		seconds=dec*10 + ones;
		minutes=dmins*10 + omins;
	}
	
	public String format(){

		return (minutes==0)?"00:"+(seconds<10?("0"+seconds):(seconds+"")):(minutes>=10?(minutes+""):("0"+minutes))+":"+(seconds<10?("0"+seconds):(seconds+""));
	}

	public final  int totalSeconds(){
		return (minutes*60)+seconds;
	}
	
	/**
	 * Digits come out in the same order set takes them: seconds ones, seconds tens, minutes ones,
	 * minutes tens.
	 */
	public final int[] digits(){
		int[] m=new int[4];
		
		m[0]=seconds%10;
		m[1]=seconds/10;
		m[2]=minutes%10;
		m[3]=minutes/10;
		
		return m;
	}
	
	
	@Override
	public String toString(){
		return minutes==0?(seconds+""):(minutes+":"+(seconds<10?("0"+seconds):seconds));
	}
	
	public int none=-1;	
	
	
}

/*
 * Holds one day's entry: its date, its last-update time and five texts. copy makes a shallow
 * duplicate that shares the Date objects.
 */
package altaren.memiary;

import java.util.Date;

public class MemiaryDay {

	public Date mDate;
	public Date mLastUpdate;
	public String mOne;
	public String mTwo;
	public String mThree;
	public String mFour;
	public String mFive;
	
	public MemiaryDay copy() {
		
		MemiaryDay memDay = new MemiaryDay();
		
		memDay.mDate = mDate;
		memDay.mLastUpdate = mLastUpdate;
		memDay.mOne = mOne;
		memDay.mTwo = mTwo;
		memDay.mThree = mThree;
		memDay.mFour = mFour;
		memDay.mFive = mFive;
		
		return memDay;
	}
	
}

/*
 * Holds one buffered item as a package group number, a type tag and an untyped payload, and is
 * reused in place through set and clear. TYPE_NO_DATA marks an empty item; isNoData tests for it,
 * and readers stop when they meet it.
 */
package com.valbedor.common.buffer;

public class DataStruct {
 
	public final static int TYPE_NO_DATA                 = 0x00FFFFFF;
	
    public final static int PACKAGE_ID_ECG_1             = 0x00000000;
   	public final static int PACKAGE_ID_ECG_3             = 0x00000001;
    public final static int PACKAGE_ID_ECG_8             = 0x00000002;
    
    public final static int PACKAGE_ID_TEMPERATURE       = 0x00000015;
    public final static int PACKAGE_ID_ACCELERATION      = 0x00000016;
    public final static int PACKAGE_ID_ECG_ANALYSIS_RESULT = 0x00000017;
    public final static int PACKAGE_ID_ACC_ANALYSIS_RESULT = 0x00000019;
    public final static int PACKAGE_ID_NOISE             = 0x000000FC;
    public final static int PACKAGE_ID_RANGE             = 0x000000FD;
    public final static int PACKAGE_ID_MOTION_HR          = 0x000000FA;
    public final static int PACKAGE_ID_MOTION_AF          = 0x000000FB;
    
    /**
     * With the top byte set, these constants are negative as Java ints, so they never equal the
     * non-negative ids above.
     */
    public final static int PACKAGE_ID_BAT               = 0xFF000000;
    public final static int PACKAGE_ID_TOUCH             = 0xFF000002;
    public final static int PACKAGE_ID_ECG_SIGNAL_LEAD_OFF = 0xFF000003;   
    public final static int PACKAGE_ID_ECG_ANALYSIS_START  = 0xFF000001;

    long packageGroupNum = 0;
    int type = TYPE_NO_DATA;
    Object data;
    
    public DataStruct () {
    }
    
    /**
     * Copies the three fields by assignment, so both objects share the same payload object; a null
     * source leaves a no-data item.
     */
    public DataStruct(DataStruct srcDso) {
    	if(srcDso != null) {
    		set(srcDso.packageGroupNum, srcDso.type, srcDso.data);
    	}
	}

	public long getPackageGroupNum() {
        return packageGroupNum;
	}
	
	public int getType() {
		return type;
	}
	
	public void   set(long packageGroupNum, int type, Object  data) {
	    this.packageGroupNum = packageGroupNum;
	    this.type = type;
	    this.data = data;
	}
	
	public Object getData() {
		return data;
	}
	
	public boolean isNoData() {
		return type == TYPE_NO_DATA;
	}
	
	public boolean isEcgAnalysisStartPackage() {
		return type == PACKAGE_ID_ECG_ANALYSIS_START;
	}
	
	public void clear() {
		// Resets the item to the state a new object starts in: number 0, no-data type and no
		// payload.
		this.set(0l, TYPE_NO_DATA, null);
	}
    
    @Override
    public String toString() {
    	StringBuffer msg = new StringBuffer("DataObject:");
    	msg.append(" packageNum=" + packageGroupNum);
    	msg.append(" type=" + type);
    	
		return msg.toString();
    }
}

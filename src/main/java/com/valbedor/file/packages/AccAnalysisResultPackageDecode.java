/*
 * Decodes an accelerometer analysis payload of tag-value fields and hands all of the values to the
 * listener in a single call.
 */
package com.valbedor.file.packages;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class AccAnalysisResultPackageDecode
{
    public static void addpack(AccAnalysisResultListener listener,byte[] packdata)
    {
    	// A null payload or a null listener does nothing.
    	if(packdata != null && listener != null)
    	{

            ByteArrayInputStream bai = new ByteArrayInputStream(packdata);
            DataInputStream dis = new DataInputStream(bai);
        	byte type;
        	// Fields that are absent from the payload are reported as 0.
        	byte motionState =0;
        	int intensity =0;
        	short pacerate =0;
        	byte step =0;
        	int totalStep=0;
    		try
    		{
    			// Each pass reads one tag byte and then its value. If a tag repeats, the later
    			// value wins.
    			while(dis.available()>0)
    			{
        			type = dis.readByte();
        			
        			
        			switch (type)
        			{
        				case AccAnalysisResultConstant.ACC_ANALYSIS_TYPE_MOTION_STATE:
        				motionState =dis.readByte();
        					break;
        					
    					case AccAnalysisResultConstant.ACC_ANALYSIS_TYPE_INTENSITY:
        					// The value spans two shorts, four bytes in all, combined by short2int
        					// in the same order the encoder writes intTo2Short's elements.
        					intensity =PackageAble.short2int(dis.readShort(),dis.readShort());
        					break;
    					case AccAnalysisResultConstant.ACC_ANALYSIS_TYPE_PACERATE:
        					pacerate =dis.readShort();
        					break;            
    					case AccAnalysisResultConstant.ACC_ANALYSIS_TYPE_STEP:
        					step =dis.readByte();
        					break;
    					case AccAnalysisResultConstant.ACC_ANALYSIS_TYPE_TOTAL_STEP:
        					
        					totalStep =PackageAble.short2int(dis.readShort(),dis.readShort());
        					break;       					        					
        				// Only the tag byte is consumed here, so the bytes that follow are read as
        				// the next tag.
        				default:

        					break;	
        			}
        			
    			}
    			// Reached only if the whole payload parses. A truncated value throws EOFException,
    			// which is printed, and the listener is not called.
    			listener.addAccAnalysisResult(motionState,intensity,pacerate,step,totalStep);
    		}catch (IOException e)
    		{
    			e.printStackTrace();
    		}    		
    	}
    }
}

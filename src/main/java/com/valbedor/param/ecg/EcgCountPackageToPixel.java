/*
 * Resamples ECG packages to screen pixels at the packages-per-pixel ratio the counter reports, and
 * passes each pixel to counter.addPixel. pixelCarry keeps the fractional remainder so that the
 * long-run pixel count follows the ratio. lock guards all state, and clear resets it.
 */
package com.valbedor.param.ecg;

import java.util.LinkedList;

public class EcgCountPackageToPixel {
	LinkedList<short[]> pendingPackages = new LinkedList<short[]>();
	float pixelCarry = 0;
	Object lock = new Object();
	EcgCounter counter;
	public void clear(){
		synchronized(lock){
			pixelCarry = 0;
			pendingPackages.clear();
		}
	}
	public EcgCountPackageToPixel(EcgCounter counter){
		this.counter = counter;
	}
	public void addPackage(short[] dataPackage){
		if(dataPackage == null) return;
		synchronized(lock){
			float onePixelPackageNum = counter.getOnePixelPackageNum();
			if(onePixelPackageNum == 1){
				counter.addPixel(dataPackage);
			}else if(onePixelPackageNum > 1){
				pendingPackages.add(dataPackage);
				int listSize = pendingPackages.size();
				int condition = (int)onePixelPackageNum;
				// A carried whole pixel makes the group one package larger. At ratio 2.5 the
				// groups run 2, 2, 3, 2, 3, while the carry moves 0.5, 1.0, 0.5, 1.0.
				if(pixelCarry >= 1){
					condition+=1;
					if(listSize >= condition){
						short[] data = average(pendingPackages,condition);
						counter.addPixel(data);
						pixelCarry--;
						pixelCarry += (onePixelPackageNum-condition+1);
					}
				}else{
					if(listSize >= condition){
						short[] data = average(pendingPackages,condition);
						counter.addPixel(data);
						pixelCarry += onePixelPackageNum-condition;
					}
				}
			}else if(onePixelPackageNum < 1){
				// At ratio 0.4 each package gives 2.5 pixels, so it is emitted twice, and every
				// second package a third time.
				float totalPixelInPkgs = (1/onePixelPackageNum);
				int length = (int)totalPixelInPkgs;
				for(int i =0;i<length;i++){
					counter.addPixel(dataPackage);
				}
				pixelCarry += totalPixelInPkgs-length;
				if(pixelCarry >= 1){
					pixelCarry--;
					counter.addPixel(dataPackage);
				}
			}
		}
	}
	
	/**
	 * The first polled array becomes the result and is changed in place. The division truncates
	 * toward zero.
	 */
	public short[] average(LinkedList<short[]>list,int condition){
		short[] result = null;
		for(int i =0;i<condition;i++){
			if(result != null){
				short[] temp = list.poll();
				for(int j =0;j<result.length;j++){
					result[j]+=temp[j];
				}
			}else{
				result = list.poll();
			}
		}
		if(condition <= 1) return result;
		for(int i =0;i<result.length;i++){
			result[i]/=condition;
		}
		return result;
	}
	
	public interface EcgCounter{
		public int getEcgNum();
		public float getmEcgSamplingFrequency();
		public float getOnePixelPackageNum();
		public void addPixel(short[] dataPackage);
	}
}

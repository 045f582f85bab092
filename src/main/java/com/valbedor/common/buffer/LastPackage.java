/*
 * Holds a data group's sequence number and a point position within it; copying from null leaves
 * both at zero.
 */
package com.valbedor.common.buffer;

public class LastPackage {

	public long	lastPackageNum = 0;	//数据组的序号
	public int	position = 0;		//数据点所在位置

	public LastPackage(){

	}

	public LastPackage(LastPackage b){
		if(b == null){
			return;
		}
		lastPackageNum = b.lastPackageNum;
		position = b.position;
	}

}

package com.valbedor.file.packages;

/**
 * Every field starts at 0 and stays 0 when its tag is missing from the package. rType, rhythm and
 * afState come from signed bytes, so they hold -128 to 127.
 */
public class EcgAnalysisResultFileData
{
//	**心率：short 心率数据，每秒钟对应心率值
//	**R位置：int 低30位有效，相对于心电数据开始处的位置(30kbps)          	 /  (512bits/s)
//	**R类型：byte 0-正常 1-宽R 2-双棵R 3-宽QRS也无法判断类型 4-过速搏或过缓搏 5-R波上叉加波（非真实) 6-晚R波 7-单一宽QRS  11-短阵室速   31-起搏尖
//	**节律：byte 0-有效 1-无效 2-N01-N09 3-N10-N30
//	**AF：byte 0-无AF 1-有AF
//	**RR：short RR间期
//	**R波幅值：short R波峰的幅值 uV
//	**P波幅值：short P峰的幅值 uV（以R位置为基准）0xFFFF并项
//	**Q波幅值：short Q峰的幅值 uV（以R位置为基准）0xFFFF并项
//	**S波幅值：short S峰的幅值 uV（以R位置为基准）0xFFFF并项
//	**T波幅值：short T峰的幅值 uV（以R位置为基准）0xFFFF并项
//
//	**ST段幅值：short ST段输出值
//	**P峰-R峰间期：short P峰到R峰中间时间（以R位置为基准）0xFFFF并项
//	**Q峰-R峰间期：short Q峰到R峰中间时间（以R位置为基准）0xFFFF并项
//	**R峰-S峰间期：short R峰到S峰中间时间（以R位置为基准）
//	**R峰-T峰间期：short R峰到T峰中间时间（以R位置为基准）0xFFFF并项
//	**P波起点-R峰间期：short P波起点到R峰中间时间（以R位置为基准）0xFFFF并项
//	**Q波起点-R峰间期：short Q波起点到R峰中间时间（以R位置为基准）0xFFFF并项
//	**R峰-S波终点间期：short R峰到S波终点中间时间（以R位置为基准）
//	**R峰-T波终点间期：short R峰到T波终点中间时间（以R位置为基准）0xFFFF并项
//
//	**QRS时限：单位为ms
//	**PR间期：单位为ms
//	**Rment毫秒位置：int 低30位有效，R相对于数据开始处的时间位置(ms)

	
	public int rPositionPoint =0;
	public short heartRate =0;
	public short rr=0;
	public short rType=0;
	public short rhythm=0;
	public short rAmplitude=0;
	public short pAmplitude=0;
	public short qAmplitude=0;
	public short sAmplitude=0;
	public short tAmplitude=0;
	public short stAmplitude=0;
	public short Ptop_Rtop_Intv=0;
	public short Qtop_Rtop_Intv=0;	
	public short Rtop_Stop_Intv=0;
	public short Rtop_Ttop_Intv=0;
	public short Pstart_Rtop_Intv=0;
	public short Qstart_Rtop_Intv=0;
	public short Rtop_Send_Intv=0;
	public short Rtop_Tend_Intv=0;

	public short QRS_Intv_ms=0;
	public short PR_Intv=0;
	public int rPositionMs=0;
	public short afState =0;

}

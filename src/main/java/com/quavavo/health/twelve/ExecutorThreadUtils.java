/*
 * Runs automatic 12-lead ECG analysis on a five-thread pool and reports the outcome through the
 * caller's Handler. startAutoTask wraps the input map in an AutoTask. The task reads the lead
 * buffers, pace data and display settings from the map and runs the native analyser. It then
 * writes PDF, image and XML files and posts one Bundle holding the report text, file paths and
 * measurements. Every task uses the one analyser, PDF helper and image helper built in the
 * constructor, and a lock on the analyser serialises the analysis and all file writing.
 */
package com.quavavo.health.twelve;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.quavavo.health.MyApplication;
import com.quavavo.health.bean.TwelveEcgInfo;
import com.quavavo.health.util.EcgDataParam;
import com.selbetor.ecg.jni.analyse.EcgAnalyse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 项目中所有线程、都放入线程池进行执行
 **/
public class ExecutorThreadUtils {
	/**
	 * 800 carries progress text in msg.obj, and 897 carries the final Bundle, so the Handler must
	 * switch on these two codes.
	 */
	private final int SAVE_PDFXML_FILE = 897;
	private final int SHOW_PROGRESS_DIALOG = 800;
	private final int SEND_ECGDATA_SUCCESS = 1000;
	private final String TAG = ExecutorThreadUtils.class.getSimpleName();
	private Handler handler;
	private EcgAnalyse ecgAnalyse;
	private PDFUtils2Device pdfUtils;
	private HealthECGIMGUtil healthECGIMGUtil;
	public ExecutorThreadUtils instance;
	/**
	 * Each task writes this inside the lock and copies it into its own Bundle before leaving the
	 * lock, so the value a task sends is its own path.
	 */
	private String xmlFilePath;
	
	private String serverHost;
	private String serverURL;
	/**
	 * Five worker threads; AutoTasks take turns on the shared analyser. All of them share the single
	 * ecgAnalyse, pdfUtils and healthECGIMGUtil created in the constructor.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	/**
	 * Axis and ecgResult are sized here because run reads three axis entries and passes the twelve
	 * result entries on to ECGDataUtil's sibling helper after each analysis.
	 */
	public ExecutorThreadUtils(Handler handler) {
		this.handler = handler;
		ecgAnalyse = new EcgAnalyse();
		ecgAnalyse.Axis=new int[3];
		ecgAnalyse.ecgResult=new int[12];
		pdfUtils = new PDFUtils2Device();
		healthECGIMGUtil = new HealthECGIMGUtil();
	}
	
	//自动12导线部分
	public void startAutoTask(Map<String, Object> map) {
		// An exception thrown inside run is kept in the Future that submit returns, and that
		// Future is discarded here, so failures do not reach the caller.
		executorService.submit(new AutoTask(map));
	}
	
	//自动分析并保存PDF、图片和XML文件
	private class AutoTask implements Runnable {
		private  Map<String, Object> map ;
		public AutoTask(Map<String, Object> map){
			this.map=map;
		}
		@Override
		public void run() {
			// This is sent before the lock is taken, so the dialog can appear while another task
			// is still analysing.
			Message msg = handler.obtainMessage(SHOW_PROGRESS_DIALOG);
			msg.obj = "正在保存数据，请稍候...";
			handler.sendMessage(msg);
			
			
			//1. 取出 实时数据、起搏标识、心电参数
			
			Date nowDate = new Date();
			@SuppressWarnings("unchecked")
			List<int[]> ecgDataBuffer = (List<int[]>) map.get("ecgDataBuffer");
			int[] paceBuffer = (int[]) map.get("paceBuffer");
			int ecgDataOffset = (Integer) map.get("filterOffset");
			String Gain = (String) map.get("Gain");
			String Speed = (String) map.get("Speed");
			String FilterBase = (String) map.get("FilterBase");
			String FilterMC = (String) map.get("FilterMC");
			String FilterAC = (String) map.get("FilterAC");
			String FilterLP = (String) map.get("FilterLP");
			int xmlInterval = (Integer) map.get("waveGain");
			int xmlSpeed = (Integer) map.get("waveSpeed");
			int isSingleDisplay = (Integer) map.get("waveSingleDisplay_Switch");
			
			// 2.解析实时数据
			Map<String, Map<String, String>> ecgMap = new HashMap<String, Map<String,String>>();
			Map<String, String> analyseParam = new HashMap<String,String>();
			Map<String, String> patientInfo = new HashMap<String,String>();
			//01. 转换心电数据
			int[] ecgData = StringUtil.getEcgDataINTs(ecgDataBuffer);
			//02. 进行心电分析
			synchronized (ecgAnalyse) {
		    // The library is initialised again before each analysis, because the instance is
		    // reused across tasks.
		    ecgAnalyse.initEcgAnalyseLib(10485.76f);
		    
		    //01. 根据起搏开关设置起搏数据长度
			int paceSize = 0;
			
			boolean isOpenPace =PreferUtils.getIntance().isPaceSwitch();
			// With the pace switch off, the analyser is told there are zero pace samples, although
			// the buffer is still passed to it.
			if(isOpenPace){
				paceSize = paceBuffer.length;
			}
			// The buffer's size is passed as the data length beside the lead count 12 and the
			// filter offset taken from the map.
			ecgAnalyse.analyseEcgData(ecgAnalyse,ecgData, ecgDataBuffer.size(), 12, paceBuffer,paceSize, ecgDataOffset);
			
			TwelveEcgInfo info  = new TwelveEcgInfo();
			
			int[] Axis     = ecgAnalyse.Axis;          //Axis[0]表示P波电轴，Axis[1]表示QRS电轴，Axis[2]表示T波电轴
			int[] ecgResult = ecgAnalyse.ecgResult;    //int数组共12个成员，表示各种心律失常类型识别结果
			int typeEcg = ecgAnalyse.typeEcg;      //心律类型识别结果
			float ecgDllVersion = ecgAnalyse.getEcgDllVersion();       //获取分析dll的版本号
			
			// The rhythm type typeEcg is the value passed as the first argument to
			// analyseECGDataResult.
			int gender = typeEcg;
			
			// ECGDataUtil parses this text twice, once for the class and once for the result; both
			// are stored on info and shown in the report.
			String Auto_Result = ECGData_Analyse.analyseECGDataResult(gender, ecgResult);//分析结果提示
			
			int hr = ecgAnalyse.HR;//心率
			int pr = ecgAnalyse.PR;//PR间期
			int qrs = ecgAnalyse.QRS;//QRS时限
			int qtd = ecgAnalyse.QT;//QTD
			int qtc = ecgAnalyse.QTc;
			int rr = ecgAnalyse.RR;
			// The raw amplitudes are divided by 1000 to give the mV figures shown later; for
			// example, 1250 becomes 1.25.
			float rv5 = ecgAnalyse.RV5/1000f;//RV5
			float sv1 = ecgAnalyse.SV1/1000f;//SV1
			
			
			//往解析数据缓存添加数据
			analyseParam.put("HeartRate",String.valueOf(hr));
			analyseParam.put("PRInterval",String.valueOf(pr));
			analyseParam.put("RRInterval",String.valueOf(rr));
			analyseParam.put("QRSDuration",String.valueOf(qrs));
			analyseParam.put("QTD",String.valueOf(qtd));
			analyseParam.put("QTC",String.valueOf(qtc));
			analyseParam.put("RV5",String.valueOf(rv5));
			analyseParam.put("SV1",String.valueOf(sv1));
			// The sum uses absolute values, so rv5 1.25 and sv1 -0.8 give 2.05.
			analyseParam.put("RV5SV1",String.valueOf(Math.abs(rv5)+Math.abs(sv1)));
			analyseParam.put("PAxis",String.valueOf(Axis[0]));
			analyseParam.put("QRSAxis",String.valueOf(Axis[1]));
			analyseParam.put("TAxis",String.valueOf(Axis[2]));
			
			//往心电信息对象中添加
			info.setHeartRate(hr);
			info.setPrInterval(pr);
			info.setRrInterval(rr);
			info.setQrsDuration(qrs);;
			info.setQtd(qtd);
			info.setQtc(qtc);
			info.setRv5(String.valueOf(rv5));
			info.setSv1(String.valueOf(sv1));
			info.setRv5Sv1(String.valueOf(Math.abs(rv5)+Math.abs(sv1)));
			info.setPaxis(Axis[0]);
			info.setQrsAxis(Axis[1]);
			info.setTaxis(Axis[2]);
			info.setType(1);//1表示自动模式
			
			info.setResult(ECGDataUtil.getResuByJson(Auto_Result));
			info.setClassfly(ECGDataUtil.getClassByJson(Auto_Result));
			
			// 定义日期显示格式
			String resultFormat = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat sdf = new SimpleDateFormat(resultFormat);
			// This timestamp is taken now, while ecg_checktime below uses nowDate from the start
			// of run, so the two can differ by the analysis time.
			info.setCreateTime(sdf.format(new Date(System.currentTimeMillis())));
			
			analyseParam.put("Auto_Result",Auto_Result);
			analyseParam.put("Gain",Gain);
			analyseParam.put("Speed",Speed);
			analyseParam.put("FilterBase",FilterBase);
			analyseParam.put("FilterMC",FilterMC);
			analyseParam.put("FilterAC", FilterAC);
			analyseParam.put("FilterLP", FilterLP);
			analyseParam.put("AnalysesVersion",String.valueOf(ecgDllVersion));
			
			// The value is stored as epoch milliseconds in string form.
			patientInfo.put("ecg_checktime", String.valueOf(nowDate.getTime()));
			
			ecgMap.put("ECG_PATIENT_INFO", patientInfo);
			ecgMap.put("ECG_ANALYSE_PARAM", analyseParam);
			
			Map<String, String> savePdfMap = StringUtil.praseIntDataToString(ecgDataBuffer);
			
			
			// Keys 0 to 11 map to leads I, II, III, aVR, aVL, aVF and V1 to V6, as the setters
			// below show.
			Map<Integer, int[]> mapPdf_Draw = StringUtil.praseIntData(ecgDataBuffer);
			EcgDataParam intDatas =new EcgDataParam();
			intDatas.setIntAvf(mapPdf_Draw.get(5));
			intDatas.setIntAvl(mapPdf_Draw.get(4));
			intDatas.setIntAvr(mapPdf_Draw.get(3));
			intDatas.setIntI(mapPdf_Draw.get(0));
			intDatas.setIntII(mapPdf_Draw.get(1));
			intDatas.setIntIII(mapPdf_Draw.get(2));
			intDatas.setIntV1(mapPdf_Draw.get(6));
			intDatas.setIntV2(mapPdf_Draw.get(7));
			intDatas.setIntV3(mapPdf_Draw.get(8));			
			intDatas.setIntV4(mapPdf_Draw.get(9));
			intDatas.setIntV5(mapPdf_Draw.get(10));
			intDatas.setIntV6(mapPdf_Draw.get(11));
			
			// The PDF and the image draw from the integer lead map, while the XML below gets the
			// string form from praseIntDataToString.
			String pdfPath = pdfUtils.savePDF(MyApplication.getInstance(), ecgMap, mapPdf_Draw, xmlInterval,
					xmlSpeed, isSingleDisplay);
			
			String imgPath = healthECGIMGUtil.creatECGDataImage(MyApplication.getInstance(), ecgMap, mapPdf_Draw, true);
			
			xmlFilePath = FileUtil.saveToXMLFile(analyseParam, savePdfMap);
		
			Message msg2= handler.obtainMessage(SAVE_PDFXML_FILE);
			String show_Auto_Result = ECGDataUtil.getClassByJson(Auto_Result)+"\n\n";
			String Resu_Auto_Result =ECGDataUtil.getResuByJson(Auto_Result)+"\n\n";
			String  str_hr = "心率HR："+hr+" bpm"+"\n\n";
			String str_pr = "PR间期："+pr+"ms"+"\n";
			String str_qrs = "QRS时限："+qrs+"ms"+"\n\n";
			String str_qtd = "QTD："+qtd+"ms"+"\n";
			String str_qtc = "QTC："+qtc+"ms"+"\n";
			// qtd holds ecgAnalyse.QT, so this QT/QTc line and the QTD line both print that same
			// value.
			String str_qt = "QT/QTc间期："+qtd+"/"+qtc+"ms"+"\n\n";
			String str_rv5 = "RV5："+rv5+"mV"+"\n";
			String str_sv1 = "SV1："+sv1+"mV"+"\n";
			String str_rv5s1 = "RV5+SV1："+(Math.abs(rv5)+Math.abs(sv1))+"mV"+"\n\n";
			String str_PAxis = "PAxis："+Axis[0] +" °"+"\n";
			String str_QRSAxis = "QRSAxis："+Axis[1]  +" °"+"\n";
			String str_TAxis = "TAxis："+Axis[2]+ " °"+"\n";
			String pqrst = "P/QRS/T："+Axis[0] +"/"+Axis[1] +"/"+Axis[2] +" °"+"\n\n";
			String str_gain =  "增益："+Gain+"mm/mV"+" \n";
			String str_speed = "纸速："+Speed+"mm/s"+" \n\n";
			
			String filterbase = "基线滤波 fhp："+FilterBase+"\n";
			String filtermc = "肌电滤波 flp："+FilterMC+"\n";
			String FilterAc = "工作滤波 fnotch："+FilterAC+"\n";
			String FilterLp = "低通滤波 FilterLP："+FilterLP+"\n\n";
			
			Bundle bundle = new Bundle();
			String pdf = "保存的心电pdf文件在ECGDATA下的PDF文件夹中，";
			String xml = "心电数据保存在ECGDATA下的XML文件夹中";
			bundle.putString("result","此次心电测量提示\n\n"+show_Auto_Result+Resu_Auto_Result+str_hr+str_pr
					+str_qrs+str_qtd+str_qtc+str_qt+str_rv5+str_sv1+str_rv5s1
					+str_PAxis+str_QRSAxis+str_TAxis+pqrst+str_gain+str_speed+filterbase+filtermc
					+ FilterAc+ FilterLp +pdf+xml);
			// intDatas and info go in as Serializable, so the Bundle receiver reads them back with
			// getSerializable using the keys data and info.
			bundle.putSerializable("data",intDatas);
			bundle.putString("xmlFilePath",xmlFilePath);
			bundle.putString("imgPath", imgPath);
			bundle.putSerializable("info",info);
			bundle.putString("pdfPath",pdfPath);
			msg2.setData(bundle);
			
			// The message is sent while the lock is still held, so the next queued task cannot
			// start its analysis until this result has been posted.
			handler.sendMessage(msg2);
			}
		}
	}

}

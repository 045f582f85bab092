/*
 * Turns a list of report elements into a PNG, JPEG or PDF file. createReport picks the output kind
 * from the path's ending, builds a BasePaperLayout on a Paper of the given size and dpi, adds each
 * element to the layout body, prepares it and hands it to BitmapMaker. Bitmaps are then written by
 * makeFile; PDFs are written by BitmapMaker itself. Every path returns false on failure instead of
 * throwing.
 */
package com.valbedor.paper;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.util.Log;

import com.valbedor.paper.layout.BasePaperLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * @Description:  this class make ecg report and save to filePath
 */
public class CustomEcgReportMaker {
	
	public static boolean ECG_WAVE_ONLY = false;
	
	public static final String PNG_SUFFIX = ".png";
	public static final String JPG_SUFFIX = ".jpg"; 
	
	public static int DPI = 150;
	/**
	 * JPEG compression quality, 0 to 100, read by makeFile for every JPEG it writes.
	 */
	public static int JPEG_QUALITY = 60;
	
	public static final String ver = "20150210";
	
	public static boolean createReport(String filePath, List<Element>commList, EcgBitValue ecgBitValue, float gain, float speed, 
			int dpi, boolean ECG_WAVE_ONLY, int paperWidth,int paperHeight){
		
		Bitmap.CompressFormat cf = null;
		boolean isPdf = false;
		
		// Endings are matched case-sensitively: "a.png", "a.PNG" and "a.jpg" match, while "a.Png"
		// is rejected and returns false.
		if(filePath.endsWith(PNG_SUFFIX)){
			cf = Bitmap.CompressFormat.PNG;
		}else if(filePath.endsWith(Bitmap.CompressFormat.PNG.name())){
			cf = Bitmap.CompressFormat.PNG;
		}else if(filePath.endsWith(JPG_SUFFIX)){
			cf = Bitmap.CompressFormat.JPEG;
		}else if(filePath.endsWith(Bitmap.CompressFormat.JPEG.name())){
			cf = Bitmap.CompressFormat.JPEG;
		}else if(filePath.endsWith("pdf")){
			isPdf = true;
		}else if(filePath.endsWith("PDF")){
			isPdf = true;
	    } else {
			Log.d("CustomEcgReportMaker", "createReport -- unsurport file:"+filePath);
			return false;
		}
		
		// Any I/O failure while writing the PDF is printed and turned into false.
		if(isPdf){
			try {
				// PDF pages are always rendered at 72 dpi
				createPdfReport(commList, ecgBitValue, gain,speed, 72, ECG_WAVE_ONLY, paperWidth, paperHeight, filePath);
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}else{
			
			Bitmap bitmap = createBitmapReport(commList, ecgBitValue, gain,speed,  dpi, ECG_WAVE_ONLY,  paperWidth,  paperHeight);
			
			return makeFile(cf, bitmap, filePath);
		}
			
	}
	
	private static Bitmap createBitmapReport(List<Element>commList, EcgBitValue ecgBitValue, float gain, float speed, 
			int dpi, boolean ECG_WAVE_ONLY,int paperWidth,int paperHeight){
		
		BasePaperLayout layout = new BasePaperLayout();
		Paper paper = new Paper( paperWidth, paperHeight);
		paper.setOrientation(1);
		paper.initByDpi(dpi);
		
		layout.init(paper, null, ecgBitValue, gain, speed);
		
		for(Element item : commList){
			layout.addElementInBody(item);
		}
		
		layout.prepareRender();
		
		return BitmapMaker.getImage(layout, ECG_WAVE_ONLY);
	}
	
	
	@TargetApi(19)
	private static void createPdfReport(List<Element>commList, EcgBitValue ecgBitValue, float gain,float speed,
			int dpi, boolean ECG_WAVE_ONLY,int paperWidth,int paperHeight,  String savePath) 
			throws FileNotFoundException, IOException{
		
		BasePaperLayout layout = new BasePaperLayout();
		Paper paper = new Paper(paperWidth, paperHeight);
		paper.setOrientation(1);
		paper.initByDpi(dpi);
		
		layout.init(paper, null, ecgBitValue, gain, speed);		
		for(Element item : commList){
		   layout.addElementInBody(item);
		}
		layout.prepareRender();
		
		BitmapMaker.getPdfData(layout, ECG_WAVE_ONLY, savePath);			
	}
	
	
	private static boolean makeFile(Bitmap.CompressFormat cf, Bitmap bitmap, String filePath){
		
		FileOutputStream fos = null;
		
		if(cf == null ){
			cf = Bitmap.CompressFormat.PNG;
			filePath += ".png";
		}
		
		boolean isPng = cf == Bitmap.CompressFormat.PNG;
		
		File file = new File(filePath);
		
		// createNewFile returns false for an existing file; that is ignored and FileOutputStream
		// then overwrites it.
		try {
			
			file.createNewFile();
			
		} catch (IOException e) {
			
			e.printStackTrace();
			return false;
		}
		
		try {
			
			fos = new FileOutputStream(file);
			if(isPng){
				// PNG is lossless, so the quality argument has no effect on it.
				if(!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) return false;
			}else{
				
				if(!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos)) return false;
			}

		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
			return false;
			
		} finally{
			
			// The stream is closed on every path, including early returns when compress fails.
			try {
				
				if(fos != null ) fos.close();
				
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
		
		return true; 
	}

}

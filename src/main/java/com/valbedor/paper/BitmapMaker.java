/*
 * Renders a laid-out report page either into an RGB_565 bitmap or into a one-page PDF written to a
 * file. For bitmaps, getImage loads an instance from the layout (paper, gain, speed and ECG bit
 * scale), paints a white canvas sized to the paper, then has the layout walk its elements and call
 * back into er, which dispatches on each element's type. Element coordinates are millimetres,
 * converted to pixels through the Paper ruler at draw time. The waveform relies on mmPerBit,
 * baseline and dotSpace from setBasePaperLayout, so that must run before renderContent. PDF
 * drawing is handed to PageRender.
 */
package com.valbedor.paper;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.util.Log;

import com.calnenex.report.page.PageRender;
import com.valbedor.paper.element.ColorRectElement;
import com.valbedor.paper.element.EcgLeadElement;
import com.valbedor.paper.element.FillBackgroundElement;
import com.valbedor.paper.element.ImageElement;
import com.valbedor.paper.element.LineElement;
import com.valbedor.paper.element.TextElement;
import com.valbedor.paper.element.TimeLineElement;
import com.valbedor.paper.layout.BasePaperLayout;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * @Description:  this class make report from paperLayout
 */
public class BitmapMaker{

	
	/**
	 * Both are set by setBasePaperLayout; renderContent returns null while either is still null.
	 */
	private Paper paper = null;
	private BasePaperLayout bpl = null;
	
	/**
	 * Millimetres per ADC count at the layout's gain; stays 0 when the layout has no EcgBitValue,
	 * which draws every wave flat along its lead's y.
	 */
	float mmPerBit = 0;
	/**
	 * ADC count drawn exactly at the lead's y; replaced by EcgBitValue.getBaseline, which set()
	 * makes maxBit/2.
	 */
	short baseline = 2048;
	/**
	 * Horizontal millimetres between consecutive samples, speed / sample rate.
	 */
	float dotSpace = 0.0f;
	
	/**
	 * Created anew by each renderContent; the draw helpers skip drawing while canvas is null.
	 */
	private Bitmap bitmap = null;
	private Canvas canvas=null;
	
	
	/**
	 * When true, TEXT and ECG_GRID elements are skipped; every other element type is still drawn.
	 */
	private boolean ECG_WAVE_ONLY = false;
	
	/**
	 * @param bpl
	 * @param ECG_WAVE_ONLY  true--only draw ecg wave,false--draw all report 
	 * @return
	 */
	public static Bitmap getImage(BasePaperLayout bpl, boolean ECG_WAVE_ONLY){
		
		// Also yields null when the layout has no paper, because renderContent checks that.
		if( bpl == null) return null;
		
		// A new instance per call, so canvas, bitmap and the shared Paint objects belong to this
		// one report.
		BitmapMaker pageRender = new BitmapMaker();
		pageRender.setBasePaperLayout(bpl);
		pageRender.setECG_WAVE_ONLY(ECG_WAVE_ONLY);
		Bitmap bitmap = pageRender.renderContent();
		pageRender.test();
		return bitmap;
	}
	
	/**
	 * @param bpl
	 * @param ECG_WAVE_ONLY
	 * @param filePath
	 */
	@TargetApi(19)
	public static void getPdfData(BasePaperLayout bpl, boolean ECG_WAVE_ONLY,  String filePath) 
			throws FileNotFoundException, IOException{
		
		if( bpl == null) return;
	
		PdfDocument document = new PdfDocument();
		
		
		PageRender pageRender = new PageRender();
		
		Paper paper = bpl.getPaper();
		// The page size in points is the paper's pixel size, so the Paper should be initialised at
		// 72 dpi, as CustomEcgReportMaker does, for one pixel to equal one point.
		PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder((int)paper.getmPixelWidth(), (int)paper.getmPixelHeight(), 1).create();
       
		PdfDocument.Page page = document.startPage(pageInfo);
        
        Canvas canvas = page.getCanvas();
        canvas.drawColor(Color.WHITE);
        EcgBitValue ecgBitValue = bpl.getEcgBitValue();
        LinkedList<Element> elemnets = new LinkedList<Element>();
        bpl.copyElements(elemnets);
        
        // This shift runs before PageRender draws, so it shows in the PDF.
        for(Element item : elemnets ){
        	if(item.getType() == Content.ECG_LEAD){
        		((EcgLeadElement) item).getPoint().x += 12;
        	}
        }
        
        pageRender.setEcgParam(ecgBitValue, bpl.getGain(), bpl.getSpeed(), ECG_WAVE_ONLY);
        pageRender.setPaperParam(paper.getWidthMM(), paper.getHeightMM(), 72);
        pageRender.renderContent(canvas,  bpl);
       
        
        // The page must be finished before writeTo, or its content is not part of the document.
        document.finishPage(page);
		// Nested finally blocks close the stream and then the document even when writeTo throws;
		// the exception still reaches the caller.
		try {
			FileOutputStream fos = new FileOutputStream(filePath);
			try {
				document.writeTo(fos);
			} finally {
				fos.close();
			}
		} finally {
			document.close();
		}
		
	}
	
	
	private Bitmap renderContent(){
		
		if(bpl == null || paper == null) return null;
		bitmap = creatBitmap(paper);
		canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		// The layout calls er.renderElement for each element in order; later elements paint over
		// earlier ones.
		bpl.renderNow(this.er);
		
		return bitmap;
	}
	
	private void setBasePaperLayout(BasePaperLayout bpl){
			
		if(bpl == null) return;
		
		this.bpl = bpl;
		
		this.paper = bpl.getPaper();
		
		EcgBitValue ecgBitValue = bpl.getEcgBitValue();
		
		if(ecgBitValue == null) return;
		
		// gain is in millimetres per millivolt: mmPerBit is mV per count times gain.
		mmPerBit = ecgBitValue.getMmPerBit(bpl.getGain());
		baseline = (short) ecgBitValue.getBaseline();
		
		// Example: speed 25 mm per second and 200 samples per second give 0.125 mm between
		// samples.
		dotSpace = bpl.getSpeed()/ecgBitValue.getSample();
		
	}
	
	public void setECG_WAVE_ONLY(boolean b){
		this.ECG_WAVE_ONLY = b;
	}
	
	
	private Bitmap creatBitmap(Paper paper){
		
		if(paper == null) return null;
		
		// Pixel sizes are truncated, so a width of 1240.9 becomes 1240.
		int w = (int) paper.getmPixelWidth();
		int h = (int) paper.getmPixelHeight();
		
		Log.d(BitmapMaker.class.getName(), "creatBitmap--- w="+w+",h="+h);
		
		return Bitmap.createBitmap( w, h, Bitmap.Config.RGB_565);
	}
	
	
	
	public void test(){
	}
	
	/**
	 * Element types with no case here are ignored without error.
	 */
	private final ElementRender er = new ElementRender() {
			
		@Override
		public void renderElement(Element elm) {
			
			switch(elm.getType()){
			
				case Content.TEXT:
					if(ECG_WAVE_ONLY) return;
					TextElement je = (TextElement)elm;
					renderStringElement(je);
					break;
					
				case Content.ECG_LEAD:
					EcgLeadElement ecgLE = (EcgLeadElement)elm;
					renderEcgLeadElement(ecgLE);
					break;
					
				case Content.ECG_GRID:
					if(ECG_WAVE_ONLY) return;
					FillBackgroundElement grid = (FillBackgroundElement)elm;
					renderGrid( grid );
					break;
					
				case Content.COLOR_RECT:
					ColorRectElement colorRE = (ColorRectElement)elm;
					renderColorRectElement( colorRE );
					break;
				
				case Content.LINE:
					
					LineElement lineElm = (LineElement)elm;
					renderLine(  lineElm );
					break;
					
				case  Content.TIME_LINE:
					
					TimeLineElement tle = (TimeLineElement)elm;
					renderTimeLineElement( tle );
					break;
					
				case Content.IMAGE:
					
					ImageElement imageEle = (ImageElement)elm;
					renderImageElement( imageEle );
					break;
					
			}
		}
	};
	

	
	private void renderStringElement(TextElement stringEle ) {
		
		if(stringEle == null) return;
		
		drawText(stringEle.getPoint().x, stringEle.getPoint().y, 
			   stringEle.getString(), stringEle.getSize(), 
			   stringEle.getColor(), stringEle.getAlign());
	}
	
	
	private void renderEcgLeadElement(EcgLeadElement ecgLE){
		
		if(ecgLE == null) return;
		
		String tag = ecgLE.getTag();
		
		short[]data = ecgLE.getData();
		
		if(data == null ) return;
		
		
		float x = ecgLE.getPoint().x;
		float y = ecgLE.getPoint().y;
		
		float tagX = bpl.getEcgLeadTagLeft();
		
		float standX = bpl.getEcgLeadStandLeft();
		
		float dataX = bpl.getEcgLeadWaveLeft();
		
		float textSize = 3;
		// The tag's baseline sits textSize mm above the lead's zero line so the label stays clear
		// of the trace.
		drawText( tagX, y - textSize, tag, textSize, Color.BLACK, Paint.Align.LEFT);
		
		drawEcgLeadWave( dataX, y, data, 1, null);
		
		// The calibration pulse uses the same gain as the trace, so its height shows 1 mV on that
		// scale.
		drawStandSquareWave5mm( standX, y, bpl.getGain(), 1, null);
	}
	
	
	
	/**
	 * Draws data.length - 1 segments; startX is advanced before each segment, so the first starts
	 * one dotSpace right of startX. Example: startX 10, dotSpace 0.125 gives a first segment from
	 * 10.125 to 10.25. When out is given, data needs at least one sample.
	 */
	private void drawEcgLeadWave( float startX, float y, short[]data, float lineWidth, PointF out){
		
		float dotSpace = getmmDotSpace();
		
		int i=0;
		
		if( out != null ){
			
			out.x = startX;
			// Canvas y grows downward, so subtracting lifts counts above the baseline.
			out.y = y - getYmm( data[i] );
		}
		
		while( i < (data.length - 1) ){
			
			drawLine(startX +=dotSpace, y - getYmm(data[i++]), 
						 startX +dotSpace, y - getYmm(data[i]), 
						 lineWidth, Color.BLACK);

		}
	}
	
	/**
	 * Example: YBit 2148, baseline 2048, mmPerBit 0.05 gives 5 mm, drawn 5 mm above the lead's y.
	 */
	private float getYmm(int YBit){
		float y = ( YBit - baseline) * mmPerBit;	
		return y;
	}
	
	private float getmmDotSpace(){
		float x = dotSpace;
		return x;
	}
	
	
	/**
	 * Draws a pulse: 1.5 mm flat, a rise of gain mm, a 2 mm top, a drop, then 1.5 mm flat, 5 mm
	 * wide in all. With gain 10 the pulse is 10 mm tall; out receives the end point at startX + 5.
	 */
	private void drawStandSquareWave5mm( float startX, float y, float gain,
			float lineWidth, PointF out){
		
		
		float startY = y - gain;
		float stopX1 = startX + 1.5f;
		float endX = startX + 2.0f + 1.5f;
		float lastPointX = stopX1 + 2.0f + 1.5f;
				
	   	
		drawLine( startX,   y,	   stopX1, y, 	lineWidth,Color.BLACK);
		drawLine( stopX1,   y	,   stopX1, startY, lineWidth,Color.BLACK);
		drawLine( stopX1,startY,   endX  , startY, lineWidth,Color.BLACK);
		drawLine( endX  ,y		,   endX  ,startY, lineWidth,Color.BLACK);
		drawLine( endX  ,y	,   lastPointX, y, 	lineWidth,Color.BLACK);
		
		if(out != null)	{
			
			out.set(lastPointX,y);
		}
	}
	
	
	private void renderLine(LineElement lineElm){
		
		if(lineElm == null) return; 
		
		drawLine(lineElm.getx0(), lineElm.gety0(), lineElm.getx1(), lineElm.gety1(),
				lineElm.lineSize, lineElm.getColor());
		
	}
	
	Paint linePaint = new Paint();
	/**
	 * The grid spacing is getXDPMM pixels, one millimetre, for both axes; linePaint is shared with
	 * drawLine, so it is reset first.
	 */
	private void renderGrid(FillBackgroundElement grid){
		
		linePaint.reset();
		
		
		RectF rf = grid.getRectf();
		android.util.Log.w("BitmapMaker", "---renderGrid--- bound:"+rf.toString());
		drawGrid( canvas,
				(int)paper.mm2XPixelNums(rf.left), //left
				(int)paper.mm2XPixelNums(rf.right), //right
				(int)paper.mm2YPixelNums(rf.top), //top
				(int)paper.mm2YPixelNums(rf.bottom), //bottom
				bpl.getPaper().getXDPMM(), //gradleH
				linePaint
		);
	}
	
	
	/**
	 * Coordinates are millimetres, but lineWidth goes to the Paint unconverted, so it is in
	 * pixels.
	 */
	public  void drawLine ( float mmStartX,float mmStartY,  float mmEndX, float mmEndY, float lineWidth, int color){
		
		linePaint.reset();
		linePaint.setStyle(Style.FILL);
		linePaint.setColor(color);
		linePaint.setStrokeWidth(lineWidth);
		
		if(canvas != null && paper != null)
		canvas.drawLine( paper.mm2XPixelNums(mmStartX), paper.mm2YPixelNums(mmStartY),
				         paper.mm2XPixelNums(mmEndX), paper.mm2YPixelNums(mmEndY), 
				         linePaint);
		
	}
	
	Paint rectPaint = new Paint();
	
    /**
     * Unlike drawLine, coordinates here are pixels; renderColorRectElement converts before
     * calling.
     */
    public  void drawColorRect(float left, float top, float right, float bottom,int color){
    	
    	rectPaint.reset();
    	rectPaint.setStyle(Style.FILL);
    	rectPaint.setColor(color);
    	
    	if(canvas != null && paper != null)
		canvas.drawRect(left, top, right, bottom, rectPaint);
    	
    }
	
    Paint textPaint = new Paint();
    
	/**
	 * x, y and textSize are millimetres; y is the text baseline and align picks whether x is the
	 * left edge, centre or right edge.
	 */
	public  void  drawText(float x, float y, String text, float textSize, 
				int color, Paint.Align align){
		
		textPaint.reset();
		textPaint.setColor(color);
		textPaint.setTextSize(paper.mm2YPixelNums(textSize));
		textPaint.setTextAlign(align);
		
		if(canvas != null && paper != null){
			canvas.drawText(text, paper.mm2XPixelNums(x), 
					paper.mm2YPixelNums(y), textPaint);
		}
    }
	
    /**
     * left and top are millimetres; the bitmap is drawn at its own pixel size without scaling.
     */
    public  void drawBitmap(Bitmap bitmap, float left, float top){
		
		if(canvas != null && paper != null)
		canvas.drawBitmap(bitmap, paper.mm2XPixelNums(left),
			  paper.mm2YPixelNums(top), null);
	};
	
	
	/**
	 * @param canvas
	 * @param left        pixel
	 * @param top
	 * @param right
	 * @param bottom
	 * @param gradleH
	 */
	private static void drawGrid(Canvas canvas, int left, int right, int top, int bottom, 
			float gradleH, Paint paint){
		
		if(canvas == null ) return;
		
		int i=0,j=0;
		
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(0);
		
		// Row and column counts include both edges. Example: 100 px tall with gradleH 5.9 gives
		// (int)16.9 + 1 = 17 rows.
		int hGradle = (int)((bottom - top)/gradleH)+1; //horizontal lines
		int wGradle = (int)((right - left)/gradleH)+1;  //vertical lines
		
		paint.setColor(0xFFF9D3CA);
		paint.setColor(Color.BLACK);
		
		paint.setStrokeWidth(1);
		
	    // A dot at every 1 mm intersection inside the rectangle.
	    for(i = 0; i < hGradle; ++i){
		    for(j = 0; j < wGradle;++j){
		    	
		    	float x = left + j * gradleH;
		    	float y = top + i * gradleH;
		    	if(y < top){
		    		
		    	}else if(y > bottom){
		    		
		    	}else{
		    		canvas.drawPoint(x, y, paint);
		    	}
    		}
	    }
		
	    paint.setColor(0xFFF7A8AB);
	    paint.setColor(Color.GRAY);
	  
	    paint.setStrokeWidth(1);
		
	    // Heavier lines every fifth step, starting one 5 mm block in; the outer edges get no line
	    // here.
	    for(i = 1; i <= hGradle/5; i++){
	    	float y = top + i * 5 * gradleH;
	    	
	    	if(y < top){
	    		
	    	}else if(y > bottom){
	    		
	    	}else{
	    		canvas.drawLine(left, y, right, y, paint);
	    	}
	    }
	    
		for(j = 1; j <= wGradle/5; j++){
			float x = left + j * 5 * gradleH;
			
			if(x <= right)
			canvas.drawLine( x, top, x, bottom, paint);
	   } 
	  
	   // Restores style and width because the same Paint is reused by drawLine.
	   paint.setStyle(Paint.Style.FILL);
	   paint.setStrokeWidth(0);
	}
	
	
	/**
	 * Draws a seconds scale: a tick and label every speed millimetres, labelled 0s, 1s and on.
	 * Example: lineWidth 100 and speed 25 give (int)4 + 1 = 5 ticks at startX, +25 ... +100.
	 */
	private void renderTimeLineElement( TimeLineElement tle ) {
		
		if(canvas == null || bpl == null) return;		
		
		if(tle == null) return;
		
		int startX = (int)tle.left;
		
		float dot_bit_space = bpl.getSpeed();
		
		bpl.getGain();
		
		bpl.getEcgLeadWaveRight();
		
		int loopTime = 0 ;
		
		loopTime += (int)(tle.lineWidth / dot_bit_space) + 1;
		
		// Labels sit 3 mm above the element's bottom; each tick runs from there down to bottom.
		int stringY = (int)tle.bottom - 3;
		
		float x = startX;
		
		for(int i = 0; i < loopTime; ++i ){
						
			String text = i+"s";
			
			renderStringElement(
			ElementFactory.makeTextElement(text, (int)tle.fontsize, Color.BLACK,
					x, stringY, Paint.Align.CENTER));
			
			//竖线
			renderLine(ElementFactory.makeLineElement(tle.lineSize, 0, Color.BLACK, 
					x,stringY,x, (int)tle.bottom));				
						
			x += dot_bit_space;
		}
		
		// The horizontal rule runs from startX to x, which after the loop is one step past the
		// last tick.
		float y = stringY + tle.tagHigh;
		
		//划线
		renderLine(ElementFactory.makeLineElement(tle.lineSize, 1, Color.BLACK,
				startX, y, x, y));
	}
	
	private void renderColorRectElement(ColorRectElement colorRE ){
		
		if(colorRE == null) return;
		
		drawColorRect(paper.mm2XPixelNums(colorRE.getLeft()), paper.mm2YPixelNums(colorRE.getTop()),
				paper.mm2XPixelNums(colorRE.getRight()),paper.mm2YPixelNums(colorRE.getBottom()), 
				colorRE.getColor());
		
	}
	
	/**
	 * The image is stretched to fill the element's rectangle, converted from millimetres to
	 * pixels.
	 */
	private void renderImageElement(ImageElement imageEle){
		
		if(imageEle == null) return;
		
		float l = paper.mm2XPixelNums(imageEle.getLeft());
		float l1 = paper.mm2XPixelNums(imageEle.getRight());
		float t = paper.mm2YPixelNums(imageEle.getTop());
		float b = paper.mm2YPixelNums(imageEle.getBottom());
		
		drawImage(imageEle.getImage(), //image
				l,	//left
				t,  //top
				l1,  // right
				b); //bottom
	}
	
	Paint imagePaint = new Paint();
	public void drawImage(Bitmap image, float left, float top, float right, float bottom){
		
		if(canvas == null || paper == null) return;
		
		imagePaint.reset();
		RectF rect = new RectF(left, top, right, bottom);
		
		// A null source rectangle takes the whole bitmap.
		canvas.drawBitmap(image, null, rect, imagePaint);
		
		
	}
}

/*
 * A custom Android view that shows a loaded photo, lets two fingers pan, zoom and rotate it, and
 * lets one finger paint strokes that become masks for blur and mosaic effects computed by native
 * methods. Each touch point is mapped back into image pixels by TouchMapper, the stroke is painted
 * into drawLayer through drawCanvas, and on release it is stored in strokeHistory and applied to
 * workBitmap by applyStroke. sourceBitmap keeps the unedited image: undo rebuilds workBitmap by
 * replaying the remaining history from a fresh copy of it, and redo reapplies the next entry.
 * onDraw renders workBitmap through imageMatrix with filterPaint, whose colour matrix is rebuilt
 * by the brightness, contrast, warmth, saturation and hue setters. Whole-image effects are
 * previewed by applyEffect and recorded by addOperation; the hosting Context must be an EditAct,
 * because several methods cast it.
 */
package jp.co.lanrano.android.app.quick;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import jalvorio.beautyblur.blurphoto.blureffect.EditAct;
import jalvorio.beautyblur.blurphoto.blureffect.R;

/**
 * Registers itself as its own touch listener in the constructor, so every touch event reaches
 * onTouch.
 */
public class GraffitiView extends View implements View.OnTouchListener
{
	static {	System.loadLibrary("LanraNoNDK");	}//NDKの場合
	/**
	 * Created in initialize and restyled in onDraw whenever the guide is visible and no capture,
	 * move mode or adjust menu is active.
	 */
	private Paint borderPaint;
	// --------------------------------ユーザ設定用-----------------------------
	// --------------------------------------------------------------------------
	private float screenWidth;
	private float screenHeight;
	/**
	 * Starts equal to screenWidth/screenHeight from preferences. fitImageToView (full-screen fit)
	 * and rotateImage shrink it to the displayed image, and onMeasure reports it as the view size.
	 */
	private float viewWidth;
	private float viewHeight;
	private boolean fitFullScreen;
	// --------------------------------動的な設定-----------------------------
	// --------------------------------------------------------------------------
	public Matrix imageMatrix;
	/**
	 * onTouch's single-finger branch waits more than 100 ms after this time before it resumes
	 * drawing, so lifting one finger of a pinch does not start a stroke.
	 */
	public long lastEventTime;// 2本指操作が終わった時刻
	private Context mcontext;
	/**
	 * Canvas over drawLayer. fitImageToView and resetDrawLayer rebuild it each time they replace
	 * drawLayer, so strokes land in the current layer.
	 */
	private Canvas drawCanvas;
	/**
	 * Entries are applied in order. The last undoCount entries are undone; they are dropped as
	 * soon as a new stroke or operation is added.
	 */
	private ArrayList<HistoryEntry> strokeHistory; // 履歴
	/**
	 * Read by undo replay, resetAll and both mosaic paths, so mosaic strokes always sample the
	 * unedited pixels rather than the already-edited image.
	 */
	private Bitmap sourceBitmap; // 元画像
	private Bitmap drawLayer;// 描画レイヤー
	/**
	 * What onDraw shows; every effect writes its result back into this bitmap through
	 * nativePutBlurImg.
	 */
	private Bitmap workBitmap; // 表示・作業用
	private Bitmap snapshotBitmap; // ss用
	private Bitmap drawingCacheBitmap; // Viewキャッシュ
	private Matrix mMatrix;
	/**
	 * Two-element point mapped through the inverse of imageMatrix when the second finger lifts.
	 */
	private float[] touchPoint;
	private ColorMatrix mcolormatrix;
	private ColorMatrixColorFilter mcolormatrixcolorfilter;
	private Paint bitmapPaint; // 画像用 Paint
	private Paint filterPaint; // 特殊処理用 ペイントフィルター
	private Paint strokePaint; 
	private Path strokePath;

	/**
	 * Dimensions of sourceBitmap in image pixels; TouchMapper, updateMatrix and the fit
	 * calculations all depend on them.
	 */
	private float imageWidth;// 編集画像幅
	private float imageHeight;// 編集画像高さ
	/**
	 * Baseline pan, zoom and rotation captured by fitImageToView and rotateImage. The restore
	 * methods return to it, and hasChanges compares against it.
	 */
	private float savedPanX = 0;//移動幅を復元時に利用
	private float savedPanY = 0;//同上
	private float savedZoom = 1;//同上
	private float baseRotation = 0;// 回転基
	
	/**
	 * Image-space start of the current stroke; straight-line mode redraws from here on every move.
	 */
	private float strokeStartX;
	private float strokeStartY;
	private TouchMapper touchMapper; // タッチ座標置き換え用
	private float centerX;
	private float centerY;
	private float panX = 0;
	private float zoom = 1;
	/**
	 * Pinch state recorded on ACTION_POINTER_DOWN: zoom and finger spacing at the start, the
	 * midpoint, and the pan measured from that midpoint.
	 */
	private float startScale;
	private float startDistance; // 2本指の開始距離
	private float anchorX; // ズーム中心点
	private float anchorY; // ズーム中心点
	private float dragOffsetX; // ズーム時 移動Margin
	private float dragOffsetY; // ズーム時 移動Margin
	private float panY = 0;
	private float rotation = 0;	
	/**
	 * Zoom at fit time. Pen widths are divided by it so that a width chosen in screen pixels
	 * matches on-screen size at the fitted zoom.
	 */
	private float baseScale;
	private float lastAngle; // ローテーション
	private float strokeWidth;
	/**
	 * Initial pen width in screen pixels; fitImageToView converts it to image pixels.
	 */
	private float basePathWidth = 50.0f;// 元筆幅
	
	/**
	 * Both are written by setScaleAndRadius and then read by applyBlur.
	 */
	int downsample;// 縮小度決定
	int blurRadius; // ブラー半径

	/**
	 * Cleared during two-finger gestures so a stroke cannot continue while pinching; ACTION_UP
	 * without it throws the path away.
	 */
	private boolean drawingStarted = true; // 描画中　タッチ
	/**
	 * drawLayer is drawn on top of the image only while this is true, that is while a finger is
	 * down in draw mode.
	 */
	private boolean isDrawing;
	private boolean lightMode = false;
	private boolean touchMoveMode = false; // 移動モード
	private boolean straightLine = false;
	private boolean lockRotate = false;
	private boolean monoEnabled = false;
	private boolean saveTime = false;	
	private boolean showGuide = true; // ガイド表示
	private boolean showOriginal = false; // フィルタなしで表示
	private boolean flagEnabled = true;
	private boolean capturingView = false; // スクリーンショット取得中
	private boolean adjustMode = false; // 調整メニュー表示中はタッチ無効
	private boolean offsetMenuVisible = false; // メニュー表示
	/**
	 * Set when applying a stroke runs out of memory. onDraw draws nothing until downscaleBitmaps
	 * has finished.
	 */
	private boolean memoryFailed = false; // メモリ不足で縮小中

	private float contrast = 1.0f;
	private float saturation = 1.0f;
	private float warmthRed = 0;
	private float warmthGreen = 0;
	private float warmthBlue = 0;
	private float hue = 0;
	private int blurSize = 1; // Blur size
	/**
	 * Number of trailing history entries that are currently undone; ranges from 0 to
	 * strokeHistory.size().
	 */
	private int undoCount = 0; // Undoカウント
	/**
	 * History type stored with each new stroke and dispatched by applyStroke.
	 */
	private int pointEditType = 32; // Point Blur
	/**
	 * offsetType selects how offsetAmount is copied into offsetDirection: 0 gives none, 1 the same
	 * sign, and anything else the negated value. onTouch subtracts offsetDirection horizontally
	 * and offsetAmount vertically.
	 */
	private int offsetType = 0;
	private float offsetAmount = 0f;
	private float offsetDirection = 0;
	private float brightness = 0;
	private int filterType = 1;
	// Filter Setting
	private float alphaValue = 0f;// フィルタのAlpha
	
	public final int minStep=5;
	public final int maxStep=10;

	// タッチ座標を画像座標に変換するクラス
	class TouchMapper
	{
		final GraffitiView owner;
		float imageWidth;
		float imageHeight;
		float mappedX, mappedY;
		float halfWidth, halfHeight;

		TouchMapper(GraffitiView owner,float imageWidth,float imageHeight)
		{
			this.owner = owner;
			this.imageWidth = imageWidth;
			this.imageHeight = imageHeight;
		}
		/**
		 * Undoes the view rotation. The point is shifted to be relative to the scaled image
		 * centre, rotated by the inverse angle, shifted back and divided by scale, then rounded.
		 * Example: image 100x50, scale 2, angle 90, point (60,40): the offset is (-40,-10) and the
		 * inverse angle is -90, giving x=(-10+100)/2=45 and y=(50+40)/2=45.
		 */
		void mapPoint(double angle,float x, float y, float scale)// 回転を戻して座標を求める
		{
			halfWidth = imageWidth * scale / 2;
			halfHeight = imageHeight * scale / 2;
			double offsetX = x - halfWidth, offsetY = y- halfHeight;

			if (angle != 0){
				// updateMatrix rotates by angle, so mapping back needs the opposite rotation;
				// 360-angle gives that in positive degrees before it is folded into -180..180.
				angle = 360 - angle;
			}
			if (angle < -180) {
				angle += 360;
			} else if (angle > 180) {
				angle -= 360;
			}
			mappedX = (float) Math.round((offsetX* Math.cos(Math.toRadians(angle))
					- offsetY * Math.sin(Math.toRadians(angle)) + halfWidth)/ scale);
			mappedY = (float) Math.round((offsetY* Math.cos(Math.toRadians(angle))
					+ offsetX * Math.sin(Math.toRadians(angle)) + halfHeight)/ scale);
		}
	}
	// 履歴の1操作
	class HistoryEntry
	{
		final GraffitiView owner;
		public int type; // Undoに区別
		public Path path; // UndoのMask
		public Paint paint; // エフェクト
		public int size; // エフェクトのサイズ

		public HistoryEntry(GraffitiView owner,int type, Path p1,Paint p2,int size)
		{
			this.owner = owner;
			path = p1;
			paint = p2;
			this.size = size;
			this.type = type;
		}
	}

	/**
	 * Measures the angle of the line from pointer 0 to pointer 1 in whole degrees and returns its
	 * change since the last call. A lastAngle of 0 counts as unset, so the first move of a gesture
	 * returns 0. Wrapping keeps the step short across the ±180 seam: from 170 to -175 the raw
	 * delta is -345, and it becomes +15.
	 */
	private float getRotationDelta(MotionEvent event)// 角度を算出
	{
		float x = event.getX(0);
		float y = event.getY(0);
		double rad = Math.atan2(event.getY(1) - y, event.getX(1) - x);
		float deg = Math.round(Math.toDegrees(rad));
		if (lastAngle == 0){	lastAngle = deg;	}
		float delta = deg - lastAngle;
		if (delta < -180.0f) {
			delta += 360.0f;
		} else if (delta > 180.0f) {
			delta -= 360.0f;
		}
		lastAngle = deg;
		return delta;
	}

	/**
	 * Does nothing for null or already-recycled bitmaps and swallows any exception, so callers can
	 * pass fields that may not be allocated yet.
	 */
	private void recycleBitmap(Bitmap bitmap){
		    try {
		        if (bitmap == null || bitmap.isRecycled()) return;
		        bitmap.recycle();
		    } catch (Exception e) {
		    }
		}
	
	// 種類に応じてエフェクトを適用する
	private void applyStroke(Bitmap workBitmap,Bitmap drawLayer,HistoryEntry graff){
		int type = graff.type;
		int size = graff.size;
		// The parameters are only null-checked here; the apply methods below read the workBitmap,
		// drawLayer and sourceBitmap fields themselves. Unknown types fall through with no effect.
		if(workBitmap != null && drawLayer != null) {
		switch (type)
		{
		case 32:
			applyBlur(false, graff.size,false);
			break;
		case 33:
			applyMosaic(type,size);
			break;
		case 34:
			applyTriangleMosaic(type,size);
			break;
		case 36:
			applyMosaic(type,size);
			break;
		case 37:
			applyTriangleMosaic(type,size);
			break;
		case 39:
		    nativePointEraser(workBitmap, drawLayer,sourceBitmap);
			break;
		// Types 42 to 47 first copy the current image into drawLayer as the effect input, then
		// give drawLayer a fresh empty bitmap so the next stroke starts from a blank mask. Types
		// 32 to 39 use the stroke already painted in drawLayer.
		case 42:
			backupDisplay();
			applyBlur(false, graff.size,true);
			resetDrawLayer();
			break;
		case 43:
			backupDisplay();
			applyMosaic(type,size);
			resetDrawLayer();
			break;
		case 44:
			backupDisplay();
			applyTriangleMosaic(type,size);
			resetDrawLayer();
			break;
		case 46:
			backupDisplay();
			applyMosaic(type,size);
			resetDrawLayer();
			break;
		case 47:
			backupDisplay();
			applyTriangleMosaic(type,size);
			resetDrawLayer();
			break;
		}}
	}

	private void drawStroke(Canvas canvas, Path path) // 描画アペンド
	{	// --------------描画処理そのもの
		// A new Paint is made on each call and left in strokePaint; ACTION_UP stores that same
		// object in the history entry, so replay draws the mask with identical style and width.
		strokePaint = new Paint();
		strokePaint.setColor(this.penColor);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Style.STROKE);
		if (straightLine) {
			strokePaint.setStrokeCap(Cap.SQUARE);
			strokePaint.setStrokeJoin(Join.ROUND);
		} else {
			strokePaint.setStrokeCap(Cap.ROUND);
			strokePaint.setStrokeJoin(Join.ROUND);
		}
		// With SRC mode, overlapping segments replace one another at alpha 77 instead of building
		// up darker.
		strokePaint.setAlpha(77);
		strokePaint.setXfermode(new PorterDuffXfermode(Mode.SRC));
		strokePaint.setStrokeWidth(strokeWidth);
		canvas.drawPath(path, strokePaint);
	}
	
	/**
	 * Size 0 only copies drawLayer into workBitmap. Otherwise the blur runs at the resolution
	 * chosen by setScaleAndRadius, is scaled back to full size and is written into workBitmap by
	 * nativePutBlurImg. Steps of 4 or more add one lighter pass of size 2 or 3, which does not
	 * recurse further because those sizes are below 4. Example: size 6 runs a pass of 6, then a
	 * pass of 3.
	 */
	private void applyBlur(boolean node, int size,boolean erase) 
	{	//　ブラー処理そのもの
		
		if(size != 0){
		int w = workBitmap.getWidth();
		int h = workBitmap.getHeight();
		int step;
		Bitmap newbmp;
		step = size;
		setScaleAndRadius(step);
		if (downsample == 1) {
			newbmp = Bitmap.createBitmap(workBitmap.getWidth(),
					workBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				// In erase mode at the top level the first two native arguments are swapped, so
				// drawLayer (the backed-up image) becomes the first input and workBitmap the
				// second.
				if(erase && !node)
					{nativeLanraNo(drawLayer, workBitmap, newbmp,blurRadius);}
				else{nativeLanraNo(workBitmap,drawLayer , newbmp,blurRadius);}
			} else {
			Bitmap tPMap = Bitmap.createScaledBitmap(workBitmap,
					w / downsample, h / downsample, true);
			// createScaledBitmap can keep a non-ARGB_8888 config, so both inputs are converted
			// before the native call.
			if (tPMap.getConfig() != Bitmap.Config.ARGB_8888) {
				tPMap = tPMap.copy(Bitmap.Config.ARGB_8888, true);
			}
			Bitmap tILay = Bitmap.createScaledBitmap(drawLayer, w
					/ downsample, h / downsample, true);
			if (tILay.getConfig() != Bitmap.Config.ARGB_8888) {
				tILay = tILay.copy(Bitmap.Config.ARGB_8888, true);
			}
			// 縮小画像でブラーをかける
			newbmp = Bitmap.createBitmap(tPMap.getWidth(), tPMap.getHeight(),
					Bitmap.Config.ARGB_8888);
				if(erase && !node)
					{nativeLanraNo(tILay, tPMap, newbmp,blurRadius);}
				else{nativeLanraNo(tPMap,tILay, newbmp,blurRadius);}

			// The scaled-down result goes back to w x h. Example: w=1000 with downsample 2 blurs
			// at 500 wide, then enlarges to 1000.
			if (tPMap.getWidth() != w) {
				newbmp = Bitmap.createScaledBitmap(newbmp, w, h, true);
			} else {
				
				newbmp = newbmp.copy(Bitmap.Config.ARGB_8888, true);
			}
		}
		nativePutBlurImg(newbmp, workBitmap);
		if (step >= 5) {
			if (node) {
				applyBlur(true, 2,erase);
			} else {
				applyBlur(true, 3,erase);
			}
		}
		if (step == 4) {
			applyBlur(true, 2,erase);
		}
		}else{
			workBitmap = drawLayer.copy(Bitmap.Config.ARGB_8888,true);
		}
	}

	// 色、フィルターのマトリクスを作成する
	private ColorMatrix buildColorMatrix(int index, float sharpness,float contrast, 
			float red, float green, float blue, float saturation, float hue)
	{
		 // Builds three matrices: saturation with brightness and warmth offsets, contrast, and
		 // hue. postConcat puts each later matrix after the earlier ones, so colours pass through
		 // saturation, then contrast, then hue. The index parameter is not read.
		 ColorMatrix matrix = new ColorMatrix();
		 ColorMatrix matrixB = new ColorMatrix();
		 ColorMatrix matrixC = new ColorMatrix();
		 ColorMatrix matrixH = new ColorMatrix();
		 
		 final float SHR = 0.212671F;
		 final float SHG = 0.71516F;
		 final float SHB = 0.072169F;
		 // Each output channel mixes all three inputs with fixed per-channel weights scaled by
		 // 1-saturation, plus saturation on its own channel. Saturation 1 gives the identity;
		 // saturation 0 gives identical rows, a grey result.
		 final float inf = 1.0F - saturation;
		 final float inR = inf*SHR;
		 final float inG = inf*SHG;
		 final float inB = inf*SHB;
		 matrixB.set(new float[] { inR+saturation,inG,inB,0,sharpness+red,
				 inR,inG+saturation,inB,0,sharpness+green,
				 inR,inG,inB+saturation,0,sharpness+blue,
				 0,0,0,1,0});
		 // Each channel weight is the cosine of the hue angle offset by 0, 120 or 240 degrees,
		 // clamped at zero. Among three cosines 120 degrees apart, at least one is 0.5 or more, so
		 // calRGB is never zero. Example: hue 0 gives 1, 0, 0, which is the identity; hue 60 gives
		 // 0.5, 0.5, 0.
		 double calRL = (hue/360*2);
		 calRL = calRL * Math.PI;
		 float calR = Math.max(0,(float) Math.cos(calRL));
		 double calGL = ((hue-120)/360*2);
		 calGL = calGL * Math.PI;
		 float calG = Math.max(0,(float) Math.cos(calGL));
		 double calBL = ((hue-240)/360*2);
		 calBL = calBL * Math.PI;
		 float calB = Math.max(0,(float)Math.cos(calBL));
		 float calRGB = calR + calG + calB;
		 
		// パラメータをH変数に変換する
		 float [] H = new float[]{
				 1,0,0,0,0,
				 0,1,0,0,0,
				 0,0,1,0,0,
				 0,0,0,1,0
		 	};
		 // The three weights are rotated across the rows: R takes (calR, calG, calB), G takes
		 // (calB, calR, calG) and B takes (calG, calB, calR). Each row sums to 1, so greys stay
		 // grey.
		 H[6] = calR / calRGB;
		 H[0] = calR/calRGB;
		 H[12] = calR/calRGB;
		 H[10] = calG / calRGB;
		 H[7] = calG/calRGB;
		 H[1] = calG/calRGB;
		 H[11] = calB / calRGB;
		 H[5] = calB / calRGB;
		 H[2] = calB / calRGB;
		 
		 matrixH.set(H);
		 
		 // The offset keeps mid-grey fixed while contrast scales around it. Example: contrast 1.5
		 // gives (-0.75+0.5)*255 = -63.75, and 127.5*1.5-63.75 = 127.5.
		 float inO = (-0.5F * contrast + 0.5F) * 255.0F;
		 matrixC.set(new float[]{
				 contrast,0,0,0,inO,
				 0,contrast,0,0,inO,
				 0,0,contrast,0,inO,
				 0,0,0,1,0
		 });
		 
		 matrix.reset();
		 matrix.postConcat(matrixB);
		 matrix.postConcat(matrixC);
		 matrix.postConcat(matrixH);
		 return matrix;
	}

	private void applyMosaic(final int mos, final int size)
	{// モザイク処理に実際に処理する
		// Size 0 shows drawLayer as the image instead of running a mosaic.
		if (size == 0) { copyLayerToDisplay(); return; }
		int w = workBitmap.getWidth();
		int h = workBitmap.getHeight();
		int radius = 2;
		setScaleAndRadius(size);

		// The block unit grows with pixel count, and the block passed to native code is
		// radius*size. Example: 800x600 = 480000 > 400000 gives radius 8, so size 3 gives 24-pixel
		// blocks. setScaleAndRadius runs here, but its results are not read.
		final int t = w * h;

		if (t > 80000) {
			radius = 3;
		}
		if (t > 200000) {
			radius = 4;
		}
		if (t > 400000) {
			radius = 8;
		}
		if (t > 1000000) {
			radius = 16;
		}
		Bitmap newBmp = Bitmap.createBitmap(workBitmap.getWidth(),
				workBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		if (drawLayer.getConfig() != Bitmap.Config.ARGB_8888) {
			drawLayer = drawLayer.copy(Bitmap.Config.ARGB_8888, true);
		}
		if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
			sourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888,true);
		}
			// Types 33 and 43 select nativePointMosaic; 36 and 46 select nativePointMosaic2. Any
			// other type leaves newBmp empty before it is written into workBitmap.
			switch (mos) {
			case 33:
				nativePointMosaic(sourceBitmap, drawLayer, newBmp,radius * size);
				break;
			case 36:
				nativePointMosaic2(sourceBitmap, drawLayer, newBmp,radius * size);
				break;
			case 43:
				nativePointMosaic(sourceBitmap, drawLayer, newBmp,radius * size);
				break;
			case 46:
				nativePointMosaic2(sourceBitmap, drawLayer, newBmp,radius * size);
				break;
			}
			nativePutBlurImg(newBmp, workBitmap);
	}

	private void applyTriangleMosaic(final int mos, final int size)
	{// 三角・ハニカムモザイク処理に実際に処理する
	
		if (size == 0) { copyLayerToDisplay(); return; }
		int w = workBitmap.getWidth();
		int h = workBitmap.getHeight();
		int blockSize;
		int radius = 2;
		setScaleAndRadius(size);
		
		// Same thresholds as applyMosaic except that more than 200000 pixels gives 6 rather than
		// 4.
		final int t = w * h;
		if (t > 80000) {
			radius = 3;
		}
		if (t > 200000) {
			radius = 6;
		}
		if (t > 400000) {
			radius = 8;
		}
		if (t > 1000000) {
			radius = 16;
		}
		Bitmap newBmp = Bitmap.createBitmap(workBitmap.getWidth(),
				workBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		if (drawLayer.getConfig() != Bitmap.Config.ARGB_8888) {
			drawLayer = drawLayer.copy(Bitmap.Config.ARGB_8888, true);
		}
		if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
			sourceBitmap = sourceBitmap
					.copy(Bitmap.Config.ARGB_8888, true);
		}
		switch (mos) {
		case 34:
			nativePointMosaicTriangle(sourceBitmap, drawLayer, newBmp,radius * size);
			break;
		case 37:
			// Honeycomb cells are 1.5 times the triangle block, rounded. Example: radius 8 and
			// size 3 give 36.
			blockSize = Math.round((float)radius * (float)size * 1.5f);
			nativePointMosaicHoneycomb(sourceBitmap, drawLayer, newBmp,blockSize);
			break;
		case 44:
			nativePointMosaicTriangle(sourceBitmap, drawLayer, newBmp,radius * size);
			break;
		case 47:
			nativePointMosaicHoneycomb(sourceBitmap, drawLayer, newBmp,Math.round((float)radius * size*1.5f));
			break;
		}
		nativePutBlurImg(newBmp, workBitmap);

	}
	
	private Bitmap getViewSS()
	{
		// capturingView hides the guide while the drawing cache is rendered.
		capturingView = true;
		invalidate();

		recycleBitmap(drawingCacheBitmap);
		recycleBitmap(snapshotBitmap);
		System.gc();
		setDrawingCacheEnabled(true);

		drawingCacheBitmap = getDrawingCache();
		// Returns null when the view cannot produce a drawing cache, after undoing the capture
		// flags.
		if (drawingCacheBitmap == null) {
			setDrawingCacheEnabled(false);
			capturingView = false;
			return null;
		}

		Matrix turn = new Matrix();
		// When the fitted layout was rotated 90 degrees, the capture is turned 270 degrees;
		// otherwise it keeps the screen orientation.
		turn.setRotate((baseRotation==90.0f)?270:0);
		snapshotBitmap = Bitmap.createScaledBitmap(drawingCacheBitmap, drawingCacheBitmap.getWidth(), drawingCacheBitmap.getHeight(), true);
		snapshotBitmap = Bitmap.createBitmap(snapshotBitmap, 0, 0, snapshotBitmap.getWidth(), snapshotBitmap.getHeight(), turn,true);

		setDrawingCacheEnabled(false);
		capturingView = false;
		return snapshotBitmap;
	}
	
	public GraffitiView(Context context,Uri uri)
	{
		super(context);
		mcontext = context;
		Resources resource = mcontext.getResources();
		SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mcontext);
		// Screen and view sizes come from the same two preference keys with a default of 300, so
		// both start equal until fitImageToView changes the view size.
		screenWidth = mSharedPref.getInt(resource.getString(R.string.set_view_width), 300);
		screenHeight = mSharedPref.getInt(resource.getString(R.string.set_view_height), 300);
		viewWidth = mSharedPref.getInt(resource.getString(R.string.set_view_width), 300);
		viewHeight = mSharedPref.getInt(resource.getString(R.string.set_view_height), 300);
		fitFullScreen = mSharedPref.getBoolean(resource.getString(R.string.edit_img_full), true);
		lockRotate = mSharedPref.getBoolean(resource.getString(R.string.set_lock_rotate_img), false);
		
		// Must run before setImage: it creates imageMatrix, which updateMatrix skips while null,
		// and filterPaint, which onDraw needs.
		initialize();// 初期化処理
		setImage(uri); // 親画像を作成
		// When the baseline rotation is non-zero, image width and height swap roles. These use the
		// zoom left by fitImageToView.
		centerX = (((baseRotation == 0) ? imageWidth : imageHeight) * zoom) / 2;
		centerY = (((baseRotation == 0) ? imageHeight : imageWidth) * zoom) / 3;
		setOnTouchListener(this);
	}
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {    
        // The measure spec is ignored in favour of the computed viewWidth x viewHeight.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);    
        // 縦横サイズを設定する    
        setMeasuredDimension((int)viewWidth, (int)viewHeight);   
    }
	@Override
	protected void onSizeChanged(int w,int h,int oldw,int oldh){
		super.onSizeChanged(w,h,oldw,oldh);
	}

	//メインパートの処理
	@Override
	protected void onDraw(Canvas canvas)
	{
		if(memoryFailed)	return;

		// Without an image (for example after a failed load) only the guide styling and
		// super.onDraw run.
		Bitmap tmpBmp = workBitmap;
		if (tmpBmp != null)
		{
			// The original view uses bitmapPaint, which has no colour filter, and skips the live
			// stroke overlay.
			if (showOriginal)	{
				canvas.drawBitmap(tmpBmp, imageMatrix, bitmapPaint); 
			}
			else {
				canvas.drawBitmap(tmpBmp, imageMatrix, filterPaint);

				if (drawLayer != null && isDrawing){
					canvas.drawBitmap(drawLayer, imageMatrix, null);
					}
			}
		}
		// 枠用Paintの設定
		if (!capturingView && !touchMoveMode && showGuide && !adjustMode)
		{
				borderPaint.setStyle(Style.STROKE);
				borderPaint.setColor(Color.WHITE);
				borderPaint.setAlpha(130);
				borderPaint.setStrokeWidth(2);
			}
			super.onDraw(canvas);
		}

		@Override
		public boolean onTouch(View arg0, MotionEvent event)// 触れる動作
		{		
			// Returning false leaves the event unconsumed while the adjust menu is open.
			if (adjustMode){	return false;	}
			if (offsetMenuVisible)	((EditAct) mcontext).setOffsetMenu(false);

			// With two pointers this block handles the pinch. Execution then continues into the
			// single-finger code, where ACTION_MOVE matches but draws nothing because
			// drawingStarted is false and the pointer count is not 1.
			if (event.getPointerCount() == 2)
			{
				drawingStarted = false;
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				float spacing = (float) Math.sqrt(x * x + y * y);
				int action = event.getActionMasked();
				switch (action)
				{
				// Lifting one of two fingers while zoomed out below the saved zoom snaps back to
				// the saved transform. Otherwise the anchor moves to the remaining finger, whose
				// index is 1 minus the lifted index. lastAngle returns to 0 so the next rotation
				// starts fresh.
				case MotionEvent.ACTION_POINTER_UP:// スケールをもとに戻す
					if (zoom < savedZoom)
					{
						lastAngle = 0;
						imageMatrix.invert(mMatrix);
						mMatrix.mapPoints(touchPoint);
						restoreSavedTransform();
					}
					else
					{
						anchorX = event.getX(1 - event.getActionIndex()) - panX;
						anchorY = event.getY(1 - event.getActionIndex()) - panY;
						lastAngle = 0;
						imageMatrix.invert(mMatrix);
						mMatrix.mapPoints(touchPoint);
						invalidate();
					}
					lastEventTime = event.getEventTime();
					break;

				case MotionEvent.ACTION_POINTER_DOWN:// 触れている指が増える度 動作スタート、親指と中指など
					anchorX = (event.getX(0) + event.getX(1)) / 2;
					anchorY = (event.getY(0) + event.getY(1)) / 2;
					startScale = zoom;
					startDistance = spacing;
					dragOffsetX = panX - anchorX;
					dragOffsetY = panY - anchorY;
					break;

				// Zoom follows the ratio of finger spacing, and the pan simplifies to the current
				// midpoint plus dragOffset scaled by that ratio. This keeps the image point under
				// the starting midpoint under the fingers. Example: anchorX 200 and panX 100 give
				// dragOffsetX -100; doubling the spread about a fixed midpoint gives panX = 200 -
				// 200 = 0.
				case MotionEvent.ACTION_MOVE:// 操作中
					if (spacing > 0 && startDistance > 0)
					{
						float scaleNl = spacing / startDistance;//新しい拡大比率
						zoom = startScale * scaleNl;//新しいzoom
						float newPanX = anchorX - (anchorX
								- (event.getX(0) + event.getX(1)) / 2)
								+ dragOffsetX * scaleNl;
						float newPanY = anchorY - (anchorY
								- (event.getY(0) + event.getY(1)) / 2)
								+ dragOffsetY * scaleNl;
							panY = newPanY;
							panX = newPanX;
					}
					if (!lockRotate){
						rotation += getRotationDelta(event);
					}
					updateMatrix();
					invalidate();
					break;
				}
			}

			if (touchMoveMode == false){

				int action = event.getAction();
				switch (action){
				case MotionEvent.ACTION_DOWN:// 描画スタート（座標）
					drawingStarted = true;
					isDrawing=true;
					// The layer is cleared for every new stroke, so it holds only the current
					// mask.
					drawCanvas.drawColor(0,Mode.CLEAR);
					strokePath = new Path();
					// Subtracts the pan and the pen offset (scaled to screen pixels by zoom)
					// before mapping, so the stroke lands at the offset position in image
					// coordinates.
					touchMapper.mapPoint(rotation,
							event.getX() - panX- (offsetDirection *zoom),
							event.getY() - panY- (offsetAmount *zoom),
							zoom);
					strokeStartX = (int) touchMapper.mappedX;
					strokeStartY = (int) touchMapper.mappedY;
					strokePath.moveTo(strokeStartX, strokeStartY);
					return true;

				case MotionEvent.ACTION_MOVE://ドラッグの時の処理
					// After a pinch, drawing resumes only with one finger and more than 100 ms
					// after the last pointer-up.
					if (!drawingStarted && event.getPointerCount() == 1
							&& (event.getEventTime() - lastEventTime) > 100)
						drawingStarted = true;
					if (drawingStarted)
					{
						touchMapper.mapPoint(rotation,
								event.getX()- panX- (offsetDirection *zoom),
								event.getY()- panY- (offsetAmount *zoom),
								zoom);

						if (this.straightLine)
						{
							// Straight-line mode rebuilds the path from the start point to the
							// current point on each move instead of extending it.
							strokePath.reset();
							drawCanvas.drawColor(0,Mode.CLEAR);
							strokePath.moveTo(strokeStartX, strokeStartY);
							strokePath.lineTo(touchMapper.mappedX,touchMapper.mappedY);
						}
						else
							strokePath.lineTo(touchMapper.mappedX,touchMapper.mappedY);
						drawStroke(drawCanvas, strokePath);
					}
					invalidate();
					break;

				case MotionEvent.ACTION_UP://描画終了
					isDrawing = false;
					if (drawingStarted)
					{
						touchMapper.mapPoint(rotation,
								event.getX()- panX- (offsetDirection *zoom),
								event.getY()- panY- (offsetAmount *zoom),
								zoom);

						strokePath.lineTo((int)touchMapper.mappedX,(int)touchMapper.mappedY);
						drawStroke(drawCanvas, strokePath);

						// Undo済みの履歴を破棄
						if (undoCount != 0)
						{
							// Drops the undone tail before recording. Example: 5 entries with
							// undoCount 2 keeps the first 3.
							int st = strokeHistory.size();
							while (this.strokeHistory.size() > st - undoCount && this.strokeHistory.size() != 0)
							{
								this.strokeHistory.remove(this.strokeHistory.size() - 1);
							}
							undoCount = 0;
						}
						// 履歴に追加
						this.strokeHistory.add(new HistoryEntry(this,pointEditType,strokePath,strokePaint,blurSize));
						((EditAct) mcontext).updateUndoButtons(true);
							// If applying the stroke runs out of memory, the bitmaps are shrunk
							// and fitImageToView is rerun; the history entry stays recorded.
							try
							{
								applyStroke(workBitmap, drawLayer,this.strokeHistory.get(this.strokeHistory.size() - 1));
							}
							catch (OutOfMemoryError e) {
								memoryFailed = true;
								downscaleBitmaps();
							}
					}
					else
					{
						// A touch that became a pinch is discarded without a history entry.
						strokePath.reset();
					}
					invalidate();
					break;
				}
			}
			else
			{
				int action = event.getAction();
				switch (action)
				{
				case MotionEvent.ACTION_DOWN:// 触れる画像座標
					drawingStarted = true;
					anchorX = event.getX();
					anchorY = event.getY();
					dragOffsetX = panX - anchorX;
					dragOffsetY = panY - anchorY;
					return true;
				case MotionEvent.ACTION_MOVE:// ドラッグ中
					if (drawingStarted)
					{	
						// fingerX reduces to event.getX(), so the image follows the finger with
						// the offset captured on ACTION_DOWN.
						float fingerX = anchorX - (anchorX - event.getX());
						float fingerY = (anchorY - (anchorY - event.getY()));
						this.panX = fingerX + dragOffsetX;
						this.panY = fingerY + dragOffsetY;
						updateMatrix();
						invalidate();
					}
					break;
				case MotionEvent.ACTION_UP:// 指を離したとき
					if (drawingStarted)
					{
						anchorX = event.getX() - panX;
						anchorY = event.getY() - panY;
					}
					break;
				}
			}
			return true;
		}

		public void setAdjustMenu(boolean set)
		{
			// Also disables touch handling (onTouch returns false) and hides the guide.
			adjustMode = set;
			invalidate();
		}

		public void setBlurSize(int size)
		{
			blurSize = size;
		}

		public void setMono(boolean set)
		{
			monoEnabled = set;
			invalidate();
		}


		/**
		 * Re-centres the image at the fit-to-screen zoom, then scales it by scale about its
		 * centre. A rotation that is not a right angle is reset to the baseline first. Example:
		 * image 1000x500 on a 500x500 view fits at zoom 0.5 with pan (0,125); scale 2 gives zoom 1
		 * and pan (-250,0).
		 */
		public void setFitScale(float scale)// スケール
		{
			if (!isRightAngle()){
				rotation = baseRotation;
			}
				zoom = Math.min(screenWidth/ imageWidth, screenHeight/ imageHeight);
				panX = (viewWidth - imageWidth * zoom) / 2;
				panY = (viewHeight - imageHeight * zoom) / 2;
				float prevZoom = zoom;
				zoom *= scale;
				panX -= (imageWidth * zoom - imageWidth * prevZoom) / 2; 
				panY -= (imageHeight * zoom - imageHeight * prevZoom) / 2;
				updateMatrix();
				invalidate();
		}

		public void setMoveZoom(float scale)// ズーム追加
		{
				// Scales about the image centre by shifting the pan by half of the size change on
				// each axis.
				float wi = imageWidth * zoom;
				float he = imageHeight * zoom;
				zoom *= scale;
				panX -=  (imageWidth * zoom - wi) / 2;
				panY -=  (imageHeight * zoom - he) / 2;
				updateMatrix();
				invalidate();
		}

		public void setFlagStraightLine(boolean set)
		{
			straightLine = set;
			invalidate();
		}

		public void setOffset(int sender)// ペン位置のオフセット
		{
			// Dividing by savedZoom stores the offset in image units; onTouch multiplies it by the
			// current zoom, so the pen offset scales with the image.
			offsetAmount = ((float) sender / savedZoom);
			offsetDirection = (offsetType == 0) ? 0
					: ((offsetType == 1) ? offsetAmount : offsetAmount * -1);
			invalidate();
		}

		public void setFlag_seeOriginal(boolean set)
		{
			showOriginal = set;
			invalidate();
		}

		public void setBrightPaint(float para) // 明るさ
		{
			// The value is doubled and then added to every colour channel as the matrix offset.
			// Example: 20 adds 40 to each channel.
			brightness = para * 2f;
			updateColorFilter(filterType, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation,hue);
			invalidate();
		}

		public void resetWarmth(){// 色温度リセット
			warmthRed = 0f;
			warmthGreen = 0f;
			warmthBlue = 0f;
			updateColorFilter(filterType, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation,hue);
		}

		public void resetBrightness(){// 明るさリセット
			brightness = 0f;
			updateColorFilter(filterType, brightness, contrast, warmthRed, warmthGreen,
					warmthBlue, saturation,hue);
			invalidate();
		}

		public int resetContrast(){// コントラストリセット
			contrast = 1f;
			updateColorFilter(filterType, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation,hue);
			invalidate();
			// contrast has just been set to 1, so this always returns 0.
			return (int) ((contrast - 1f) * 255);
		}
		
		// カラーマトリクスを作成してフィルタに設定する
		public void updateColorFilter(int index, float sharpness, float contrast,
				float red, float green, float blue, float saturation,float hue)
		{
			// Called by every colour setter with the current values of all parameters, so changing
			// one setting keeps the others.
			if(mcolormatrix!= null)
				mcolormatrix.reset();
			mcolormatrix = buildColorMatrix(index, sharpness, contrast, red,
					green, blue, saturation,hue);
			// filterPaint receives the matrix exactly as built.
			mcolormatrixcolorfilter = new ColorMatrixColorFilter(mcolormatrix);
			filterPaint.setColorFilter(mcolormatrixcolorfilter);
			// Index 18 is the alpha-to-alpha coefficient of the 4x5 matrix. It is set to
			// alphaValue, and the result is wrapped in a new filter held in the field.
			float[] array = mcolormatrix.getArray();
			array[18] = alphaValue;
			mcolormatrix.set(array);
			mcolormatrixcolorfilter = new ColorMatrixColorFilter(mcolormatrix);
		}

		public void setPathSize(int size)
		{
			// Converts the screen-pixel width to image pixels at the fitted zoom. Example:
			// baseScale 0.5 and size 50 give 100.
			strokeWidth = size / baseScale;
			invalidate();
		}

		public void setOffsetMenuTime(boolean para)
		{
			offsetMenuVisible = para;
		}

		public void setFlagGuide(boolean show)//ガイド処理
		{
			this.showGuide = show;
			invalidate();
		}

		public void setPointEdtTypeNo(int no)
		{
			this.pointEditType = no;
		}

		public void setTouchMove(boolean set)
		{
			touchMoveMode = set;
		}

		public void setOffsetType(int sender)
		{
			offsetType = sender;
			offsetDirection = (offsetType == 0) ? 0 : ((offsetType == 1) ? offsetAmount : (offsetAmount * -1));
			invalidate();
		}

		public void setSaveTime(boolean saveflag)
		{
			saveTime = saveflag;
			
		}

		public void setContrast(float sender)
		{
			// 50 maps exactly to 1; otherwise the range 0..100 maps linearly to 0.5..1.5.
			if (sender == 50)
				contrast = 1f;
			else
				contrast = (((float) sender / 100f) + .5f);
			updateColorFilter(filterType, brightness, contrast, warmthRed, warmthGreen,
					warmthBlue, saturation,hue);
			invalidate();
		}

		public void setSaturation(float sender)
		{
			// 0 gives 0 and 50 gives 1. Results above 1.1 get an extra (sender-50)/50, which
			// steepens the top of the range. Example: 80 gives 1.6+0.6 = 2.2.
			if (sender == 0){	saturation = sender;	}
			else{	saturation = ((2*sender) / 100);	}
			if (saturation > 1.1f){	saturation += (float)(sender-50)/(float)50;	}
			updateColorFilter(filterType, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation,hue);
			invalidate();
		}
		
		public void setWarmth(float sender)
		{
			// 128 is neutral. Above it, red rises by up to 40, green by up to 10, and blue falls
			// by up to 40. Below it, red falls while green and blue rise. Example: 255 gives (40,
			// 10, -40); 0 gives about (-40.3, 10.1, 40.3).
			float sst = sender - 128;
			if (sst == 0){
				warmthRed = 0;
				warmthGreen = 0;
				warmthBlue = 0;
			}else if (sst > 0){
				float val = sst / 127;
				float r = 40 * val;
				float g = 10 * val;
				float b = -40 * val;
				warmthRed = r;
				warmthGreen = g;
				warmthBlue = b;
			}else{
				float val = sst / 127;
				float r = 40 * val;
				r = Math.abs(r) * -1;
				float g = 10 * val;
				g = Math.abs(g);
				float b = 40 * val;
				b = Math.abs(b);
				warmthRed = r;
				warmthGreen = g;
				warmthBlue = b;
			}
			updateColorFilter(filterType, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation,hue);
			invalidate();
		}
		
		//hueパラメータの設定
		public void setHue(float sender){
			hue = sender;
			updateColorFilter(filterType, brightness, contrast, warmthRed, warmthGreen,
					warmthBlue, saturation,hue);
			invalidate();
				}

		/**
		 * Implemented in the native library loaded by the static initializer; callers pass bitmaps
		 * they have converted to ARGB_8888 where a conversion is done.
		 */
		public native void nativeLanraNo(Bitmap src, Bitmap mask, Bitmap dst,int radius);
		
		public native void nativePutBlurImg(Bitmap src, Bitmap dst);
		
		public native void nativePointMosaic(Bitmap src, Bitmap mask, Bitmap dst,int blockSize);
		
		public native void nativePointMosaic2(Bitmap src, Bitmap mask, Bitmap dst,int blockSize);
		
		public native void nativePointMosaicTriangle(Bitmap src, Bitmap mask, Bitmap dst,int blockSize);
		
		public native void nativePointMosaicHoneycomb(Bitmap src, Bitmap mask, Bitmap dst,int blockSize);
		
		public native void nativePointEraser(Bitmap src, Bitmap mask, Bitmap saved);

		private boolean isRightAngle(){
			// Only exact values count. rotate90 can push rotation to 360, which is not listed, so
			// the next rotate90 resets to baseRotation.
			return rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270;
		}
		
		/**
		 * Order matters: the rotation pivot is the centre of the scaled image, and the pan is
		 * applied last in view pixels. TouchMapper.mapPoint relies on this layout.
		 */
		private void updateMatrix()
		{
			if (imageMatrix != null)
			{
				imageMatrix.reset();
			// preRotate followed by preScale means points are scaled first and then rotated about
			// the centre of the scaled image; the pan is added afterwards.
			imageMatrix.preRotate(rotation,(imageWidth*zoom/2),(imageHeight*zoom/2));
			imageMatrix.preScale(zoom, zoom);
			imageMatrix.postTranslate(panX,panY);
			}
		}
	
		/**
		 * Fits sourceBitmap to the screen: full-screen mode uses the smaller ratio and shrinks the
		 * view to the image, giving pan 0, while fill mode uses the larger ratio and centres the
		 * overflow. Example: 2000x1000 on 1080x1920 fits at 0.54 into a 1080x540 view; filling
		 * gives 1.92 and panX = (1080-3840)/2 = -1380. The result becomes the baseline, and a new
		 * empty drawLayer the size of workBitmap is created, so workBitmap must already exist.
		 */
		private void fitImageToView()
		{
			this.imageWidth = sourceBitmap.getWidth();
			this.imageHeight = sourceBitmap.getHeight();
			touchMapper = new TouchMapper(GraffitiView.this, imageWidth, imageHeight);//タッチした時の座標を補正

			    if (imageWidth > imageHeight){
			        if (fitFullScreen){	// fit to full screen
			        	zoom = Math.min(screenWidth / imageWidth, screenHeight/ imageHeight);
			        	viewWidth = imageWidth * zoom;
			        	viewHeight = imageHeight * zoom;
			        	panX = (viewWidth - imageWidth * zoom) / 2;
			        	panY = (viewHeight - imageHeight * zoom) / 2;
			        }
			        else{	//fit to fill screen
			        	zoom = Math.max(screenWidth / imageWidth,screenHeight / imageHeight);
			        	panX = (viewWidth - imageWidth * zoom) / 2;
			        	panY = (viewHeight - imageHeight * zoom) / 2;
			        }
			    }
			    else{
			        if (fitFullScreen)	{	// fit to full screen
			        	zoom = Math.min(screenWidth / imageWidth,screenHeight / imageHeight);
			        	viewWidth = imageWidth * zoom;
			        	viewHeight = imageHeight * zoom;
			        	panX = (viewWidth - imageWidth * zoom) / 2;
			        	panY = (viewHeight - imageHeight * zoom) / 2;
			        }
			        else{	// fit to fill screen 
			        	zoom = Math.max(screenWidth / imageWidth,screenHeight / imageHeight);
			        	panX = (viewWidth - imageWidth * zoom) / 2;
			        	panY = (viewHeight - imageHeight * zoom) / 2;
			        }
			    }

			baseRotation = rotation;
			savedZoom = zoom;
			savedPanX = panX;
			savedPanY = panY;
			updateMatrix();
			
			baseScale = zoom;
			// Guards the division when the computed zoom is 0.
			if(baseScale != 0){
				strokeWidth = basePathWidth / baseScale;
			}else{
				strokeWidth = basePathWidth;
			}
			recycleBitmap(drawLayer);
			drawLayer = Bitmap.createBitmap(workBitmap.getWidth(),workBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			drawCanvas = null;
			drawCanvas = new Canvas(drawLayer);
			drawCanvas.drawColor(Color.argb(0, 0, 0, 0));
			invalidate();
		}
	
	// 初期化
	private void initialize()
		{
			imageMatrix = new Matrix();
			strokeHistory = new ArrayList<HistoryEntry>();
			// The pen colour is set here and later switched by setPenMode.
			penColor = getResources().getColor(R.color.pink);
			bitmapPaint = new Paint(Paint.DITHER_FLAG);
			bitmapPaint.setFilterBitmap(true);
			borderPaint = new Paint();
			borderPaint.setColor(Color.WHITE);
			borderPaint.setStyle(Style.STROKE);
			borderPaint.setAlpha(255);
			borderPaint.setAntiAlias(true);
			filterPaint = new Paint();
			filterPaint.setDither(true);
			filterPaint.setFilterBitmap(true);
			filterPaint.setAntiAlias(true);
			// These resets call updateColorFilter, which needs filterPaint, so they must follow
			// its creation.
			resetWarmth();
			resetBrightness();
			resetContrast();
			setFilterType(filterType);
		}
	
	/**
	 * Rebuilds workBitmap from the remaining history. With everything undone it is just a fresh
	 * copy of sourceBitmap. Otherwise the mask of each active entry is redrawn and the entry
	 * applied, and the image is reset from sourceBitmap after the first mask is drawn. Example: 4
	 * entries with undoCount 1 replay entries 0 to 2.
	 */
	private void replayStrokes(){
		// 履歴を最初から描き直す
		if (undoCount == strokeHistory.size()){
			workBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		for (int i=0; i<strokeHistory.size()-undoCount; i++){
			HistoryEntry st = strokeHistory.get(i);
			drawEntryMask(st);
			if (i==0){
				workBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
			}
			applyStroke(workBitmap, drawLayer, st);
		}
	}
	
	private void drawPreviousStroke(){
		// Called after redo lowers undoCount, so this index is the entry being restored. Example:
		// 4 entries, undoCount 2 lowered to 1, gives index 2.
		HistoryEntry st = strokeHistory.get(strokeHistory.size()-undoCount-1);
		drawEntryMask(st);
		applyStroke(workBitmap, drawLayer, st);
	}
	
	private void resetDrawLayer(){
		// Sized from workBitmap, so it must run after workBitmap has been set.
		recycleBitmap(drawLayer);
		// composited bitmap with drawings
		drawLayer = Bitmap.createBitmap(workBitmap.getWidth(), workBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		drawCanvas = null;
		// Recreate canvas for effect
		drawCanvas = new Canvas(drawLayer);
	}
	
	private void drawEntryMask(HistoryEntry grf){
		//Pathの時
		if (grf.path != null){
			// Path entries repaint their stroke on a cleared layer.
			drawCanvas.drawColor(0,Mode.CLEAR);
			drawCanvas.drawPath(grf.path, grf.paint);
		}
		else if (grf.paint == null){
			// Entries from addOperation carry no paint; drawing colour 0 with the default blend
			// leaves the layer's pixels in place.
			drawCanvas.drawColor(0);
		}
		else{
			drawCanvas.drawColor(0,Mode.CLEAR);
			drawCanvas.drawPaint(grf.paint);
		}
	}

	private int penColor;

	// 画像を読み込む
	private void setImage(Uri uri)
	{
	    // Starts from a maximum side and shrinks it until a budget of side squared times 32 bytes
	    // fits within 35% (before API 11) or 40% of the memory class. Example: memory class 256 on
	    // API 11 or later allows about 107 MB, and repeated 0.9 steps stop near 1771.
	    float calculatedMaxDim = 3000;
	    if (Build.VERSION.SDK_INT < 11){
	    	calculatedMaxDim=1800;
	    	}
	    ActivityManager activityManager = (ActivityManager) mcontext.getSystemService(Context.ACTIVITY_SERVICE);
	    int mem = activityManager.getMemoryClass();
	    //Api 11未満の場合
	    if(Build.VERSION.SDK_INT < 11){  
		    float limitBitMapSize = calculatedMaxDim * calculatedMaxDim * 4 * 8;
		    while(limitBitMapSize > (mem*1024 *1024/100 * 35)){
		    	// メモリクラスの35%以下にする
		    	calculatedMaxDim *= 0.8f;
		    	limitBitMapSize = calculatedMaxDim * calculatedMaxDim * 4 * 8;
		    	}
	    }
	    else{//API 11
		    float limitBitMapSize = calculatedMaxDim * calculatedMaxDim * 4 * 8;
		    while(limitBitMapSize > (mem*1024 *1024/100 * 40)){
		    	// メモリクラスの40%以下にする
		    	calculatedMaxDim *= 0.9f;
		    	limitBitMapSize = calculatedMaxDim * calculatedMaxDim * 4 * 8;
		    	}
	    	}

		recycleBitmap(workBitmap);
		workBitmap = null;
		// Seeds the rotation tracker from the current rotation, which callers reset before
		// loading.
		lastAngle = rotation;
				
		if(touchPoint != null){
			touchPoint=null;
		}
		touchPoint = new float[]{
				0,0
		};
		mMatrix = null;
		mMatrix = new Matrix();
		// A null result notifies the activity and returns early, leaving workBitmap null so that
		// onDraw draws no image.
		sourceBitmap = Gquick.loadScaledBitmap(mcontext, uri, calculatedMaxDim);
		if (sourceBitmap == null)
		{
			((EditAct) mcontext).onImageLoadFailed();
			return;
		}
		if (sourceBitmap != null)
		{
			imageWidth = sourceBitmap.getWidth();
			imageHeight = sourceBitmap.getHeight();
			if (Build.VERSION.SDK_INT < 11)
			{	//Api 11未満の場合
				// After loading, the cap becomes an upscale target: 640 before API 11, 740
				// otherwise.
				if(calculatedMaxDim > 640)	{calculatedMaxDim = 640;}
			}else{	//API 11
				if(calculatedMaxDim > 740)	{calculatedMaxDim = 740;}
			}

			// 最大の辺サイズが上限より小さい時は拡大する
			if (Math.max(imageWidth, imageHeight) < calculatedMaxDim){
				float rt = Math.max(calculatedMaxDim / Math.max(imageWidth, imageHeight),calculatedMaxDim / Math.min(imageWidth, imageHeight));
				sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int) (imageWidth * rt), (int) (imageHeight * rt), true);
			}
			if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888){
				sourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
			}
		}
		workBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
		// workBitmap must be set before fitImageToView, which sizes drawLayer from it.
		fitImageToView();
		}

	/**
	 * Chooses the downsample factor and blur radius from pixel count and step. The loop then
	 * lowers the factor while either scaled side is no longer than radius squared. Example:
	 * 1000x800 at step 5 reaches factor 4 with radius 8; 250 and 200 both exceed 64, so it stays
	 * 4. Images of 200000 pixels or fewer keep factor 1 and radius = step.
	 */
	private void setScaleAndRadius(int step)// 縮小率とブラー半径を決める
	{
		downsample = 1;
		blurRadius = step;
		int w = workBitmap.getWidth();
		int h = workBitmap.getHeight();
		int t = w * h;
		if (t > 200000){
			downsample++;
		}
		if (t > 1000000){
			downsample++;
		}
		if (step >= 4 && t > 200000){
			downsample++;
			blurRadius = step - 1;
		}
		if (step >= 5 && t > 200000){	
			downsample++;
			blurRadius = step + 3;
		}
		while (downsample > 1)// オーバフローしているブラーは縮小
		{
			int tw = w / downsample;
			int th = h / downsample;
			if (tw > (blurRadius * blurRadius)	&& th > (blurRadius * blurRadius))
			{
				break;
			}
			downsample--;
		}
		if (downsample <= 0){	downsample = 1;	}
		if (blurRadius < 0){	blurRadius = 0;	}
	}
	
	public void setPenMode(boolean mode, int modeValueNo)//選択されたエフェクトによってセットする
	{
		this.lightMode = mode;
		this.pointEditType = modeValueNo;

		// The pen colour only marks the stroke on screen; pointEditType decides which effect is
		// applied.
		if (lightMode)
			penColor = getResources().getColor(R.color.liteblue);
		else
			penColor = getResources().getColor(R.color.pink);
		invalidate();
	}
	
	/**
	 * Returns contrast as an offset from 1 in 0..255 steps. For example, 1.5 gives 127.
	 */
	public int setFilterType(int ftype)
	{
		this.filterType = ftype;
		updateColorFilter(this.filterType, brightness, contrast, warmthRed, warmthGreen,
				warmthBlue, saturation,hue);
		invalidate();
		return (int) ((contrast - 1f) * 255);
	}

	// 表示画像を描画レイヤーに複製する
	public void backupDisplay()
	{
		// After this, drawLayer holds the current image, which types 42 to 47 use as their input.
		drawLayer = Bitmap.createBitmap(workBitmap);
		if (drawLayer.getConfig() != Bitmap.Config.ARGB_8888)
			drawLayer = drawLayer.copy(Bitmap.Config.ARGB_8888, true);
	}

	/**
	 * Applies a whole-image effect to workBitmap without recording it; addOperation records it.
	 * Types not listed only trigger a redraw.
	 */
	public void applyEffect(int size, int type)
	{
		switch (type)
		{
		case 42:
			applyBlur(false,size, true);
			break;
		case 43:
			applyMosaic(type,size);
			break;
		case 44:
			applyTriangleMosaic(type,size);
			break;
		case 46:
			applyMosaic(type,size);
			break;
		case 47:
			applyTriangleMosaic(type,size);
			break;
		}
		invalidate();
	}
	
	// 画像を入れ替える
	public void loadImage(Uri uri)
	{
		// Frees all bitmaps and history before loading. resetTransform runs before setImage
		// because fitImageToView copies the current rotation into baseRotation.
		recycleBitmap(sourceBitmap);
		recycleBitmap(drawLayer);
		recycleBitmap(workBitmap);
		recycleBitmap(snapshotBitmap);
		recycleBitmap(drawingCacheBitmap);
		strokeHistory.clear();
		undoCount = 0;
		drawCanvas = null;
		System.gc();
		resetTransform();
		setImage(uri);
		invalidate();
	}
	/**
	 * Returns to zoom 1, no rotation and no pan, and leaves move mode.
	 */
	private void resetTransform()// 変更処理初期化
	{
		touchMoveMode = false;
		zoom = 1;
		rotation = 0;
		panX = 0;
		panY = 0;
			monoEnabled = false;
	}

	// 描画レイヤーを表示画像に戻す
	public void copyLayerToDisplay()
	{
		// Replaces the displayed image with the current contents of drawLayer.
		workBitmap = Bitmap.createBitmap(drawLayer);
		if (workBitmap.getConfig() != Bitmap.Config.ARGB_8888)
			workBitmap = workBitmap.copy(Bitmap.Config.ARGB_8888, true);
		invalidate();
	}
	
	// 履歴追加
	public void addOperation(int t, int s)
	{
		// Size 0 reverts to drawLayer and records nothing.
		if (s == 0){
			revertToLayer();
			return;
		}
		resetDrawLayer();

		// Same truncation as a new stroke: the undone tail is dropped before the new whole-image
		// entry is added.
		if (undoCount != 0){
			// Undo済みの操作を破棄
			int st = strokeHistory.size();
			while (strokeHistory.size() > st - undoCount &&
					strokeHistory.size() != 0){
				strokeHistory.remove(strokeHistory.size()-1);
			}
			undoCount = 0;
		}
		strokeHistory.add(new HistoryEntry(this, t, null, null, s));
		((EditAct) mcontext).updateUndoButtons(true);
	}
	
	// 描画レイヤーから表示画像を作り直す
		public void revertToLayer()
		{
				// After backupDisplay, drawLayer holds the image as it was before the previewed
				// effect, so this restores it and then gives drawLayer a fresh bitmap.
				workBitmap = drawLayer.copy(Bitmap.Config.ARGB_8888,true);
				resetDrawLayer();
				invalidate();
		}
		
	public boolean hasChanges()
	{
		// Reports only differences from the baseline transform; edits to the image are not
		// counted.
		return (rotation != this.baseRotation || zoom != this.savedZoom
				|| this.panX != this.savedPanX || this.panY != this.savedPanY);
	}

	//回転処理
	public void rotate90()
	{
		// Adds 90 degrees only from an exact right angle; any other angle returns to the baseline
		// instead.
		if(isRightAngle()){
			rotation += 90;//パラメータを変更するのみ
		}else{
			rotation = baseRotation; // 特殊角度からリセット
		}
		updateMatrix();
		invalidate();
	}
	
	public void rotateImage()
	{
		// In full-screen mode the view is resized so the rotated image fits the screen, and the
		// result becomes the new baseline. Square images only rotate. Example: 2000x1000 on
		// 1080x1920 from baseline 0 gives zoom min(1920/2000, 1080/1000) = 0.96, a 960x1920 view
		// and pan (-480, 480). Other modes just call rotate90.
		if(fitFullScreen)
		{	
			imageWidth = workBitmap.getWidth();
			imageHeight = workBitmap.getHeight();
			if(imageWidth == imageHeight)
			{	rotate90();//正方形の時
				updateMatrix();
				invalidate();
				return;
			}
			touchMapper = new TouchMapper(GraffitiView.this, imageWidth, imageHeight);//タッチした時の座標を補正
			// With a non-zero baseline, and unless the current rotation is 180, the view keeps the
			// image's width and height; otherwise the two are swapped.
			if(baseRotation != 0 && this.rotation != 180) 
			{
				this.rotation = this.baseRotation + 90;
				if(this.rotation == 360)	this.rotation = 0;
				this.zoom = Math.min((float) this.screenWidth/ this.imageWidth, (float) this.screenHeight/ this.imageHeight);
				this.viewWidth = this.imageWidth * zoom;
				this.viewHeight = this.imageHeight * zoom;
				this.panX = (this.viewWidth - this.imageWidth * zoom) / 2;
				this.panY = (this.viewHeight - this.imageHeight * zoom) / 2;
				((EditAct) mcontext).setLayoutSize((int) viewWidth,(int) viewHeight);
			}
			else
			{
				this.rotation = this.baseRotation + 90;
				if(this.rotation == 360)	this.rotation = 0;
				this.zoom = Math.min((float)this.screenHeight/ this.imageWidth, (float)this.screenWidth/ this.imageHeight);
				this.viewWidth = this.imageHeight * zoom;
				this.viewHeight = this.imageWidth * zoom;
				this.panX = (this.viewWidth - this.imageWidth * zoom) / 2;
				this.panY = (this.viewHeight - this.imageHeight * zoom) / 2;
				((EditAct) mcontext).setLayoutSize((int) viewWidth,(int) viewHeight);
			}
			((EditAct) mcontext).setLayoutSize((int) viewWidth,(int) viewHeight);
			baseRotation = rotation;
			savedZoom = zoom;
			savedPanX = panX;
			savedPanY = panY;
			updateMatrix();
			}
			else rotate90();
		}
	
	public int redo()
	{
		// Returns 40 when nothing is undone, 30 when undone entries remain after this redo, and 40
		// when this redo cleared the last one.
		if (undoCount <= 0)
			return 40;
		undoCount -= 1;
		drawPreviousStroke();
		return undoCount != 0 ? 30
				: 40;
	}
	
	public int undo()
	{
		// Returns 10 after undoing one step, 21 when that undid the last remaining entry, and 20
		// when there was nothing to undo.
		if (undoCount < strokeHistory.size())
		{
			undoCount += 1;
			replayStrokes();
			return undoCount == strokeHistory.size() ? 21
					: 10;
		}
		else
		{
			return 20;
		}
	}

	public void restoreDefaultTransform()
	{
		this.rotation = baseRotation;
		this.zoom = savedZoom;
		this.panX = savedPanX;
		this.panY = savedPanY;
		updateMatrix();
		invalidate();
	}
	public void restoreSavedTransform()
	{
        // Unlike restoreDefaultTransform, a right-angle rotation is kept and only a free angle
        // snaps back to the baseline.
        if(!isRightAngle()){ this.rotation = baseRotation; }
        
		this.zoom = savedZoom;
		this.panX = savedPanX;
		this.panY = savedPanY;

		this.updateMatrix();
		invalidate();
	}

	public int getListSize()
	{	return strokeHistory.size();}

	public Bitmap getSaveImg()
	{
		System.gc();
		try 
		{
			// If the image is smaller than the view, the visible view is captured instead of
			// rendering at image size.
			if(Math.max(imageWidth, imageHeight) < Math.max(viewWidth, viewHeight)){
				return getViewSS();
			}
			
			// Renders at image scale by dividing the view size and pan by the fitted zoom.
			// Example: a 1080x540 view at savedZoom 0.54 gives 2000x1000. An out-of-memory error
			// falls back to the screen capture.
			Bitmap bitmapO = Bitmap.createBitmap(Math.round(viewWidth / savedZoom),Math.round(viewHeight / savedZoom), Bitmap.Config.ARGB_8888);
			Canvas canvas2 = new Canvas(bitmapO);
			Matrix drawMatrix = new Matrix();
			float scale = zoom / savedZoom;
			drawMatrix.preRotate(rotation, imageWidth*scale/2, imageHeight*scale/2);	
			drawMatrix.preScale(scale, scale);
			drawMatrix.postTranslate(panX/savedZoom, panY/savedZoom);
			canvas2.drawBitmap(workBitmap, drawMatrix, filterPaint);
			return bitmapO;
		}
		
		catch (OutOfMemoryError e) 
		{
			return getViewSS();
		}
	}
	
	public float getViewH() {	return viewHeight;	}	
	public float getViewW() {	return viewWidth;	}

	public int getUndoCount()
	{
		return undoCount;
	}

	public void resetAll()
	{
		// History and transform are reset; drawLayer is left as it is.
		workBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
		strokeHistory.clear();
		undoCount = 0;
		restoreDefaultTransform();
		invalidate();
	}
	
	public void release()
	{
		 // Frees every bitmap and drops the history and context; the view cannot draw or handle
		 // touch after this.
		 recycleBitmap(drawLayer);
		 drawLayer = null;
		 recycleBitmap(workBitmap);
		 workBitmap = null;
		 recycleBitmap(snapshotBitmap);
		 snapshotBitmap = null;
		 recycleBitmap(sourceBitmap);
		 sourceBitmap = null;
		 recycleBitmap(drawingCacheBitmap);
		 drawingCacheBitmap = null;
		 strokeHistory.clear();
		 strokeHistory = null;
		 drawCanvas = null;
		 mcontext = null;
	}
	
	private void downscaleBitmaps()
	{
		// Both bitmaps shrink to 0.8 of workBitmap's size; fitImageToView then refits the view and
		// makes a drawLayer of the new size before drawing is re-enabled.
		float org_w = workBitmap.getWidth();
		float org_h = workBitmap.getHeight();
		// 0.8倍に縮小する
		sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap,(int) (org_w * 0.8f), (int) (org_h * 0.8f), true);
		if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888)
			sourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
		workBitmap = Bitmap.createScaledBitmap(workBitmap,(int) (org_w * 0.8f), (int) (org_h * 0.8f), true);
		if (workBitmap.getConfig() != Bitmap.Config.ARGB_8888)
			workBitmap = workBitmap.copy(Bitmap.Config.ARGB_8888, true);

		System.gc();

		fitImageToView();
		memoryFailed = false;
		}
	}

/*
 * Bitmap loading for the crop flow. loadScaledBitmap decodes a URI through Aquick, copies the
 * source into an app-private file named selectedFileName, and applies the rotation read from that
 * copy. loadCroppedBitmap later decodes only the crop rectangle from the same file, using the
 * original size, orientation and crop bounds stored in default shared preferences. The copy and
 * those preference values must therefore exist before it is called. rotateBitmapSafe and
 * scaleBitmapToLimit are shared helpers that recycle their input bitmap when they replace it.
 */
package jp.co.lanrano.android.app.quick;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.IOException;

import jalvorio.beautyblur.blurphoto.blureffect.R;

public class Gquick {
    
    private static String savedPath;
    private static int rotation;
    private static Uri imageUri;
    
    /**
     * File name in the app's files directory, shared by the copy step and the region decoder.
     */
    private static String selectedFileName="selected.image";
    
    /**
     * to_w is first snapped to a multiple of 36 and then used as both the target width and the
     * target height.
     */
    public static Bitmap loadCroppedBitmap(Context context,float to_w) {
        
        float to_h;
        to_w = snapToGrid(to_w);
        to_h = to_w;
        
        Bitmap bmp = null;
        try {
            Resources r = context.getResources();
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            float bw = p.getInt(r.getString(R.string.set_original_width), 100);
            float bh = p.getInt(r.getString(R.string.set_original_height), 100);
            int rotate = p.getInt(r.getString(R.string.set_original_orientation), 100);
            // For 90 or 270 degrees the stored width and height are swapped. They are only used
            // below through their maximum in the 3400 check.
            if(rotate==90 || rotate==270) {
                bw = p.getInt(r.getString(R.string.set_original_height), 100);
                bh = p.getInt(r.getString(R.string.set_original_width), 100);
            }
            
            int  cx = p.getInt(r.getString(R.string.set_cropped_left),0);
            int  cy = p.getInt(r.getString(R.string.set_cropped_top) ,0);
            int  cw = p.getInt(r.getString(R.string.set_cropped_width) ,0);
            int  ch = p.getInt(r.getString(R.string.set_cropped_height),0);
            Rect rect = new Rect (cx,cy,cx+cw,cy+ch);
            float cl_w = rect.width(); float cl_h = rect.height();
            
            // w and h are the sizes that let the crop cover the square target. With to_w 1080 and
            // a 2000x1000 crop, w is 2160 and h is 1080.
            int w = computeScaledWidth(Math.round(to_w), Math.round(to_h), Math.round(cl_w), Math.round(cl_h));
            int h = computeScaledWidth(Math.round(to_w), Math.round(to_h), Math.round(cl_h), Math.round(cl_w));
            BitmapFactory.Options op = new BitmapFactory.Options( );
            int factor_f = 1;
            // Subsampling is considered only when the crop has more pixels than the target square.
            // For the example, 2,000,000 is above 1,166,400, and computeSampleSize(2000, 1000,
            // 2160, 1080) returns 1.
            if(cl_w*cl_h > to_w*to_h) {
                factor_f = Aquick.computeSampleSize(Math.round(cl_w), Math.round(cl_h), w, h);
            }
            int factor = (to_w > 320 && Math.max(bw,bh) < 3400
                            && factor_f >= 4) ? 2 : factor_f; 
            op.inSampleSize = factor;

            String path = context.getFileStreamPath(selectedFileName).getAbsolutePath();
            // Decodes just the crop rectangle from the copied file, so the whole image does not
            // have to be decoded.
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path,false);
            Bitmap bitmap = decoder.decodeRegion(rect,op);
            // Rotation is applied after the region decode, so the stored crop rectangle is in the
            // file's unrotated coordinates.
            bmp = rotateBitmapSafe(bitmap,rotate);
            // For 0 or 180 degrees the bitmap is first limited to a w x h box. For every angle it
            // is then limited to the swapped h x w box.
            j1:{
                if(rotate==0 || rotate==180);
                else break j1;
                bmp = scaleBitmapToLimit(bmp,Math.round(w), Math.round(h));
            }//end of j1
            bmp = scaleBitmapToLimit(bmp,Math.round(h), Math.round(w));
            decoder.recycle();
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }
    
    /**
     * On OutOfMemoryError the method calls itself again at half the width (2048, then 1024, then
     * 512, and so on). Any other exception yields null.
     */
    public static Bitmap loadScaledBitmap(Context context, Uri uri, float to_w) {
        
        Bitmap bitmap = null;
        try {
            Aquick a = new Aquick();
            Bitmap rawBitmap = a.loadBitmap(context, uri, (int)to_w, (int)to_w);
            // This copy is the file that loadCroppedBitmap later reads regions from. The rotation
            // Bquick reads from it is applied to the decoded bitmap.
            String path = Bquick.copyUriToFile(context,uri,selectedFileName);
            int rotate = Bquick.readRotation(path);
            bitmap = rotateBitmapSafe(rawBitmap, rotate);
            
        } catch(Exception e) {
            e.printStackTrace();
        } catch(OutOfMemoryError error) {
            error.printStackTrace();
            to_w = to_w/2;
            bitmap=loadScaledBitmap(context,uri,to_w);
        }
        return bitmap;
    }
    
    /**
     * Rotates about the centre with filtering, and returns the input unchanged when angle is 0 or
     * the bitmap is null. The source is recycled only if a new bitmap was created. If memory runs
     * out, the unrotated bitmap is returned.
     */
    public static Bitmap rotateBitmapSafe(Bitmap bitmap,int angle) {
        if(angle == 0 || bitmap == null)
            return bitmap;
        else {
            Matrix matrix = new Matrix();
            long W = bitmap.getWidth();
            long H = bitmap.getHeight();
            matrix.setRotate((float)angle,(float)W / 2 ,(float)H / 2);
            try {
                Bitmap b = Bitmap.createBitmap(bitmap, 0,0,bitmap.getWidth(),
                                    bitmap.getHeight(),matrix,true);
                if(bitmap != b) {
                    bitmap.recycle();
                    bitmap = b;
                }
            } catch( OutOfMemoryError err ) {
                return bitmap;
            }
        }
        return bitmap;
    }
    
    /**
     * Uses the same cover-size rule as Aquick.computeScaledDimension, except that the enlarged
     * size is rounded rather than truncated.
     */
    private static int computeScaledWidth(int vw, int vh,int bw,int bh) {
        
        double r = 0.0;
        if(vw==0 && vh==0) {
            r = bw;
        } else if(vw==0) {
            double d1 = (double)bw;
            double d2=(double)vh;
            double d3=(double)bh;
            r=(d2/d3)*d1;
        } else if(vh==0) {
            r=(double)vw;
        } else {
            double dh = (double)vh;
            double d = (double)bh/(double)bw;
            double d2 = (double)vw;
            r=d2;
            if(d2*d <  dh) 
            r=(int)Math.round(Math.round(dh/d));
        }
        return (int)r;
    }
    
    /**
     * Same rule as the last step of Aquick.loadBitmap. Bitmaps that fit the box, or have at most
     * 1587600 pixels, come back unchanged. If the box itself is above 1440000 pixels, the bitmap
     * is scaled exactly to wx x wy. Otherwise only bitmaps above 6000000 pixels shrink, so the
     * box's shorter side becomes 1200, or its longer side when the box is wider than 2:1.
     */
    public static Bitmap scaleBitmapToLimit(Bitmap bitmap,int wx,int wy) {
        if(bitmap==null)return bitmap;
        if(bitmap.getWidth()   > wx ||
           bitmap.getHeight()  > wy )
        {
            
            final int photo_threshold = 1587600;
            
            float ratio_h,ratio_l,ratio,ratio_next;
            Bitmap bmp;
            if(bitmap.getHeight()*bitmap.getWidth() <= photo_threshold) {
                return bitmap;
            } else if((wx*wy) > 1440000) {
                
                bmp = Bitmap.createScaledBitmap(bitmap, wx, wy, true);
                bitmap.recycle();
                return bmp;
            } else {
                if(bitmap.getWidth()*bitmap.getHeight() <= 6000000
                         )return bitmap;
                int lim = 1200;
                int ih,il,oh,ol;
                ih = wy;
                il = wx;
                oh = lim;
                ol = lim;
                float m1_h=(float)oh/(float)ih;
                float m1_l=(float)ol/(float)il;
                float m2_h=(float)ol/(float)ih;
                float m2_l=(float)oh/(float)il;
                ratio_h = Math.max(m1_h, m1_l);
                ratio_l = Math.min(m2_h, m2_l);
                ratio = ratio_h;
                ratio_next = ratio_l;
                double ir,or;
                ir = (float)Math.max(wx, wy) /
                     (float)Math.min(wx, wy);
                 or = 2.0;
                if(ir > or)ratio = ratio_next;
                bmp = Bitmap.createScaledBitmap(bitmap,
                    Math.round((float)wx*ratio), Math.round((float)wy*ratio), true);
                bitmap.recycle();
                return bmp;
            }
        }
        return bitmap;
    }
    /**
     * Rounds to_w and snaps it to a multiple of 36. It moves up when the remainder is below 4% of
     * the width, and down otherwise. For example, 1080 has remainder 0 (below 43.2) and rises to
     * 1116; 1000 has remainder 28 (below 40) and rises to 1008; 500 has remainder 32 (not below
     * 20) and drops to 468.
     */
    private static float snapToGrid(float to_w) {
        
        int unit = 36;
        int i=(Math.round(to_w)%unit);
        float w,s;
        w = Math.round(to_w);
        s = w;
        float sep = (float) 0.04 ;
        if ((float)i < (float)w*sep) {
            s = (float)w+(float)(unit-i);
        } else {
            s = (float)w-(float)i;
        }
        return s;
    }
    
}

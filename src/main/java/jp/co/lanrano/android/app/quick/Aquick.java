/*
 * Image helpers: a package-name tag check, a centred toast, and a two-pass loader that decodes a
 * content URI downsampled toward a requested view size. loadBitmap first reads only the image
 * bounds and derives a target width and height with computeScaledDimension. It then picks a
 * power-of-two sample size with computeSampleSize, decodes again, and may rescale a result that is
 * still large. computeSampleSize is package-visible and Gquick also calls it.
 */
package jp.co.lanrano.android.app.quick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Aquick {

    /**
     * Returns characters 6 through 14 of the package name. A package name shorter than 15
     * characters throws StringIndexOutOfBoundsException.
     */
    public static String getPackageTag(Context context)  {
        String pak = (context.getPackageName()).substring(6,15);
        Log.v("----------tag----------", pak);
        return pak;
    }
    
    public static void showCenterToast(Context context,String name) {
        Toast toast = Toast.makeText(context, name, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    
    public static boolean isPhotoPackage(Context context) {
        return getPackageTag(context).equals(".photo.ca") ;
    }
    
    /**
     * vw and vh are the requested view size, and either may be 0 to leave that axis unconstrained.
     * Returns null when the URI cannot be opened or read.
     */
    public Bitmap loadBitmap(Context context,Uri uri,int vw,int vh) {
        
        Bitmap bitmap = null;
        BitmapFactory.Options op = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, without allocating pixels.
        op.inJustDecodeBounds = true;
        
        try {
            InputStream in_ = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in_, null, op);
            in_.close();
            
            int bw = op.outWidth;
            int bh = op.outHeight;
            // Target size that covers the view while keeping the aspect ratio. A 1080x1080 view
            // and a 4000x3000 image give w = 1440 and h = 1080.
            int w = computeScaledDimension(vw, vh, bw, bh);
            int h = computeScaledDimension(vh, vw, bh, bw);
            op.inJustDecodeBounds = false;
            // For that example, computeSampleSize(4000, 3000, 1440, 1080) sees about 2.78 on both
            // axes and returns 2, so the image decodes at 2000x1500.
            int dimen_factor = computeSampleSize(bw, bh,w, h);
            // When the view height is over 320, the longer image side is under 3400 and the factor
            // is 4 or more, the sampling is capped at 2.
            int factor =(vh > 320 && Math.max(bw,bh) < 3400
                            && dimen_factor >= 4) ? 2 : dimen_factor; 
            op.inSampleSize = factor;
            InputStream in__ = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in__, null, op);
            in__.close();
            j1:{
                if(bitmap == null)break j1;
                // Rescaling runs only if the decoded bitmap is still larger than w x h and has
                // more than 1587600 pixels. In the example, 2000x1500 is 3,000,000 pixels and w*h
                // is 1,555,200, which is above 1440000, so the bitmap is scaled straight to
                // 1440x1080.
                if(bitmap.getWidth()  > w ||
                   bitmap.getHeight() > h ) {
                    
                    final int photo_threshold = 1587600;
                    
                    float ratio_h,ratio_l,ratio,ratio_next;
                    if(bitmap.getHeight()*bitmap.getWidth() <= photo_threshold) {
                        break j1;
                    } else if((w*h) > 1440000) {
                        
                        Bitmap t = Bitmap.createScaledBitmap(bitmap, w, h, true);
                        bitmap.recycle();
                        bitmap = t;
                        
                    } else {
                        if(bitmap.getWidth()*bitmap.getHeight() <= 6000000
                                 )break j1;
                        // For smaller targets, bitmaps of at most 6000000 pixels are kept as they
                        // are. Larger ones are scaled by the bigger of 1200/h and 1200/w, so the
                        // shorter target side becomes 1200. If the target is wider than 2:1, the
                        // smaller ratio is used instead, so the longer side becomes 1200.
                        int lim = 1200;
                        int ih,il,oh,ol;
                        ih = h;
                        il = w;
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
                        ow:
                        {
                            double ir,or;
                            ir = (float)Math.max(w, h) /
                                 (float)Math.min(w, h);
                             or = 2.0;
                            if(ir > or)ratio = ratio_next;
                        }
                        Bitmap t = Bitmap.createScaledBitmap(bitmap,
                            (int)((float)w*ratio), (int)((float)h*ratio), true);
                        bitmap.recycle();
                        bitmap = t;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            
            e.printStackTrace();
        } catch (IOException e) {
            
            e.printStackTrace();
        }
        return bitmap;
    }
    /**
     * Returns the size along the first axis that makes the image cover a vw x vh box. It starts at
     * vw and grows to vh divided by the aspect bh/bw when vw would leave the other axis short of
     * vh. A zero vw derives the size from vh, a zero vh returns vw, and both zero return bw.
     */
    private int computeScaledDimension(int vw, int vh,int bw,int bh) {
        
        double r = 0.0;
        if(vw == 0 && vh == 0) {
            r = bw;
        } else if(vw==0) {
            double d1 = (double)bw;
            double dh = (double)vh;
            double d2 = (double)bh;
            r = (dh / d2) * d1;
        } else if(vh==0) {
            r=(double)vw;
        } else {
            double dh = (double)vh;
            double d = (double)bh / (double)bw;
            double d2 = (double)vw;
            r = d2;
            if(d2 * d <  dh) 
                r = (dh / d);
        }
        return (int)r;
    }
    /**
     * Returns the largest power of two not above the smaller of w/vw and h/vh, or 1 when that
     * minimum is below 2. For example, 2.78 gives 2 and 5.1 gives 4.
     */
    static int computeSampleSize(int w, int h,int vw,int vh) {
        float f = 1.0f;
        while(2.0f*f <= Math.min((double)w/(double)vw, (double)h/(double)vh)) {
            f = 2.0f*f;
        }
        return (int)f;
    }
}

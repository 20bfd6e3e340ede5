package jalvorio.beautyblur.blurphoto.blureffect;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Static fields shared across activities. ASave copies EditAct's bitmap into finalimagebitmap and
 * reads mainimagestring as the saved picture's URI string.
 */
public class Glob {

	public static String app_name = "Beauty Blur Plus";
	public static int appID = 1472;
	public static String _url;
	public static Bitmap finalimagebitmap ;
	public static String mainimagestring;
	public static String privacy_link = "http://privacy-policy.example/";
	public static String acc_link = "https://play.google.com/store/apps/developer?id=Example+Developer";

	public static String app_link = "https://play.google.com/store/apps/details?id=jalvorio.beautyblur.blurphoto.blureffect&hl=en";



	public static String GSM_link = "http://push-service.example/service/storeGCM/app";
	public static boolean dialog = true;
	public static Uri uri, testUri;
}

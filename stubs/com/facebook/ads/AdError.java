// Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: only the members the
// app calls. No ad ever loads.
package com.facebook.ads;

public class AdError {
}

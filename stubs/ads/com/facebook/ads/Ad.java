// Stand-in for the Facebook Audience Network SDK (not rebuilt): the ad type the callbacks take.
package com.facebook.ads;

public interface Ad {
}

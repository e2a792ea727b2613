// Stand-in for the Facebook Audience Network SDK (not rebuilt): the error type onError takes.
package com.facebook.ads;

public class AdError {
}

// Stand-in for the Google AdMob ad service's banner sizes.
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();
}

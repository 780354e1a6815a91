// Stand-in for the Google AdMob ad service's ad request; it asks for nothing.
package com.google.ads;

public class AdRequest {
}

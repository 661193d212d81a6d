/*
 * Stand-in for the old AdMob SDK's com.google.ads.AdRequest, which no registry serves: an empty
 * request that the stand-in AdView takes and ignores.
 */
package com.google.ads;

public class AdRequest {
}

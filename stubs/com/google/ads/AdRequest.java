/*
 * Stand-in for the old AdMob SDK's AdRequest, which no registry serves: an empty request that the
 * AdView stand-in takes and ignores.
 */
package com.google.ads;

public class AdRequest {
}

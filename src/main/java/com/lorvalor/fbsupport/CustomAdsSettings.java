/*
 * Plain data holder for a default ad index, a bucket name and an array of ad entries.
 */
package com.lorvalor.fbsupport;

public class CustomAdsSettings
{
	public int defaultAd = -1;
    public String bucket;
	public CustomAd[] list;
}

/*
 * Plain data holder for one ad entry's link, image, flags and version text.
 */
package com.lorvalor.fbsupport;

public class CustomAd
{
    public String url;
    public String image;
    public boolean storage;
    public boolean market;

    public String ver;
}

/*
 * Plain data holder for a banner, with a link URL and a picture field.
 */
package so.dian.powerblue.vo;

public class MapBannerAd {

    public String linkUrl;
    public String bannerPic;
}

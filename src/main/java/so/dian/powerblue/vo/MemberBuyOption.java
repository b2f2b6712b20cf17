/*
 * Serializable purchase option whose type is compared with the TYPE_ constants; type and modelId
 * both start at 0.
 */
package so.dian.powerblue.vo;

import java.io.Serializable;

public class MemberBuyOption implements Serializable {

    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_AUTO_RENEW = 2;

    public int price;
    public String title;
    public String subtitle;
    public String tag;
    public String normalTag;
    public int modelId = 0;
    public int type = 0;

    /**
     * For a price of 1205 this gives 12.05元, and for 1250 it gives 12.50元.
     */
    public String getReadablePrice() {
        // price is in fen; pad the fractional part to two digits
        return price / 100 + "." + (price % 100 >= 0 && price % 100 < 10 ? "0" : "") + price % 100 + "元";
    }
}

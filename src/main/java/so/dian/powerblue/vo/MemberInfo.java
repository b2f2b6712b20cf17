/*
 * Serializable bundle of user profile fields and membership flags, all public and mutable,
 * starting at Java defaults of false, 0 or null.
 */
package so.dian.powerblue.vo;

import java.io.Serializable;

public class MemberInfo implements Serializable {

    public boolean hasMonthMember;//是否月度特权用户
    public int days;//月度特权剩余日期
    public String nick;
    public int gender;
    public String scope;
    public String userId;
    public String picUrl;
    public int useCouponNum;//使用优惠券次数
    public boolean hasRenewal;//是续费标示
    public boolean hasMobile;//是否已经绑定手机
    public boolean hasShopRenewal;//商铺是否可以续费
    public boolean hasShopTip;
}

/*
 * Data holder for one member right: display text and icon fields, plus a nested Desc with a title
 * and content.
 */
package so.dian.powerblue.vo;

import java.io.Serializable;

public class MemberRights implements Serializable {
    /**
     * vip样式
     */
    public String subtitle;
    public String icon;
    public Desc desc;//新样式
    public String rightName;
    public String remark;

    public static class Desc {
        public String content;
        public String title;
    }
}

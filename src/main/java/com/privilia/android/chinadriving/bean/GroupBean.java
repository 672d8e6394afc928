/*
 * Holds one group record that fastjson reads from and writes to JSON, with each field tied by
 * @JSONField to a short key such as gnm, pwd or sgid. A caller either fills it through the
 * all-fields constructor or starts from the empty constructor, which gives fastjson an object to
 * populate, and then uses the setters.
 */
package com.privilia.android.chinadriving.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class GroupBean {
    @JSONField(name = "aid")
    private String aid;//account id
    @JSONField(name = "sgid")
    private long   sgid;//server group id
    /**
     * appType travels under atp. Nothing here limits its range, so any int received is kept as it
     * is.
     */
    @JSONField(name = "atp")
    private int    appType;
    @JSONField(name = "gnm")
    private String groupName;//group name
    @JSONField(name = "gno")
    private String groupNo;//group no
    /**
     * The password is stored exactly as received. Because it has a getter, serialization writes it
     * back out under pwd like every other field.
     */
    @JSONField(name = "pwd")
    private String password;
    @JSONField(name = "mnm")
    private String myName;//the creator's name of the group
    @JSONField(name = "mkt")
    private long   makeTime;//make time of group

    public GroupBean() {
    }

    /**
     * The arguments come in a different order from the field declarations: name, number, password
     * and creator name first, then account id, make time, server group id and app type. Swapping
     * two String or two long arguments still compiles, so check the order at each call.
     */
    public GroupBean(String groupName, String groupNo, String password, String myName, String aid, long makeTime, long sgid, int appType) {
        this.groupName = groupName;
        this.groupNo = groupNo;
        this.password = password;
        this.myName = myName;
        this.aid = aid;
        this.makeTime = makeTime;
        this.sgid = sgid;
        this.appType = appType;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getMyName() {
        return myName;
    }

    public String getAid() {
        return aid;
    }

    public long getMakeTime() {
        return makeTime;
    }

    public String getGroupNo() {
        return groupNo;
    }

    public String getPassword() {
        return password;
    }

    public long getSgid() {
        return sgid;
    }

    public int getAppType() {
        return appType;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setMyName(String myName) {
        this.myName = myName;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setMakeTime(long makeTime) {
        this.makeTime = makeTime;
    }

    public void setGroupNo(String groupNo) {
        this.groupNo = groupNo;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSgid(long sgid) {
        this.sgid = sgid;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }
}

/*
 * Serializable, Cloneable user profile; the count fields are nullable Integers, while id and
 * communityRole are primitives that default to 0, and 0 matches
 * AppConfig.CommunityRole.not_joined.
 */
package com.obrelio.mobile.bean;

import java.io.Serializable;

public class User implements Serializable, Cloneable {
    public long id;
    public String u;
    public String nickName;
    public String cellNo;
    public String content;
    public Image image;
    public boolean isFriend;
    public Integer friendNo;
    public Integer friendApplyNo;
    public Integer joinCommunityNo;
    public Integer questionNo;
    public Integer participationNo;
    public Integer respondNo;
    public Integer communityNo;
    public Integer adviceNo;
    public Integer sex;
    public String address;
    public int communityRole;
}

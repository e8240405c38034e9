/*
 * Serializable community detail; themeName starts as an empty list rather than null, communityRole
 * defaults to 0 and consumer to null.
 */
package com.obrelio.mobile.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CommunityDetail implements Serializable {
    public long id;
    public long created;
    public String name;
    public int memberNo;
    public List<String> themeName = new ArrayList<>();
    public boolean isApplyCheck;
    public String description;
    public String auth;
    public int communityRole;
    public int checkMemberNo;
    public User consumer;
}

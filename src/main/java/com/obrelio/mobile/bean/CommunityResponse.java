/*
 * Community entry; count and total are nullable Integers, so unboxing an absent one throws
 * NullPointerException, and themeIds starts empty.
 */
package com.obrelio.mobile.bean;

import java.util.ArrayList;
import java.util.List;

public class CommunityResponse {
    public long id;
    public String name;
    public String description;
    public List<Integer> themeIds = new ArrayList<>();
    public String status;
    public Integer count;
    public String consumer;
    public String created;
    public String auth;
    public Integer total;
}

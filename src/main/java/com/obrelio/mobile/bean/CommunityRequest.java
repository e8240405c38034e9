/*
 * Fields for a new community; themeIds starts empty and check defaults to false.
 */
package com.obrelio.mobile.bean;

import java.util.ArrayList;
import java.util.List;

public class CommunityRequest {
    public String name;
    public String description;
    public List<Integer> themeIds = new ArrayList<>();
    public boolean check;
}

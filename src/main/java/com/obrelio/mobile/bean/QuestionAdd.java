/*
 * Serializable input for a new question; list fields start null, and stopTime, checkOption,
 * longitude and latitude default to 0, so an unset location reads as 0, 0.
 */
package com.obrelio.mobile.bean;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class QuestionAdd implements Serializable {
    public String title;
    public String content;
    public List<String> option;
    public List<String> description;
    public List<File> imgFile;
    public long stopTime;
    public String category;
    public String channel;
    public Long communityId;
    public List<Integer> themeIds;
    public String checkValue;
    public int checkOption;
    public double longitude;
    public double latitude;
}

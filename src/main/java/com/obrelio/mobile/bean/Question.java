/*
 * Serializable question whose images and options lists start empty rather than null; isOwner is a
 * nullable Boolean, and communityRole defaults to 0.
 */
package com.obrelio.mobile.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Question implements Serializable {
    public Long id;
    public String title;
    public String content;
    public List<MediaResponse> images = new ArrayList<>();
    public List<OptionResponse> options = new ArrayList<>();
    public String awardName;
    public Long created;
    public Long stopTime;
    public ConsumerResponse consumer;
    public String category;
    public StandardAnswer standardAnswer;
    public Boolean isOwner;
    public int communityRole;
    public Long communityId;
    public Long communityOwnerId;

    /**
     * Chosen answer for a question, given as an option id, a value, or both; each may be null.
     */
    public static class StandardAnswer implements Serializable {
        public Long checkOptionId;
        public String checkValue;
    }
}

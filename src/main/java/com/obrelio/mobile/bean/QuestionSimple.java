/*
 * Serializable question summary; images holds plain strings, and every Boolean flag and count is
 * nullable, so unboxing an absent one throws NullPointerException.
 */
package com.obrelio.mobile.bean;

import java.io.Serializable;
import java.util.List;

public class QuestionSimple implements Serializable {
    public Long id;
    public String title;
    public String content;
    public List<String> images;
    public Boolean hasReward;
    public Boolean isClassic;
    public Boolean stick;
    public String category;
    public Integer respondCount;
    public Long created;
    public Long stopTime;
    public String consumer;


}

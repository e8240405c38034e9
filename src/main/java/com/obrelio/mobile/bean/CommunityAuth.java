/*
 * Serializable community authentication record with nullable Long ids and created as a String.
 */
package com.obrelio.mobile.bean;

import java.io.Serializable;

public class CommunityAuth implements Serializable {
    public Long communityId;
    public Long id;
    public String name;
    public String auth;
    public String phone;
    public String created;
    public String image;
}

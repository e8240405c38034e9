/*
 * Report input; resaonsId starts as an empty list, and id and consumerId default to 0.
 */
package com.obrelio.mobile.bean;

import java.util.ArrayList;
import java.util.List;

public class ReportRequest {
    public long id;
    public String Type;
    public long consumerId;
    public String content;
    public List<Integer> resaonsId = new ArrayList<>();
}

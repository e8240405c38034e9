/*
 * One page of records of type T, with total and query counts as nullable Integers.
 */
package com.obrelio.mobile.bean;

import java.util.List;

public class PageData<T> {
    public Integer totalRecordCount;
    public Integer queryRecordCount;
    public List<T> records;
}

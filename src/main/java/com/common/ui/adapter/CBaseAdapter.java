/*
 * CBaseAdapter2 with its type parameter left raw, so subclasses take list items as Object.
 */
package com.common.ui.adapter;

import android.content.Context;

/** CBaseAdapter2 over a raw list. */
@SuppressWarnings("rawtypes")
public abstract class CBaseAdapter extends CBaseAdapter2 {
	public CBaseAdapter(Context c) {
		super(c);
	}
}

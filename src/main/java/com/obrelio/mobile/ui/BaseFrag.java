/*
 * Base fragment whose onBroadcastReceive does nothing until overridden; BaseAct calls it for every
 * local broadcast it receives.
 */
package com.obrelio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;

/**
 * 基类fragment
 */
public abstract class BaseFrag extends com.common.ui.base.BaseFrag {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	protected void onBroadcastReceive(Intent intent){
		
	}
}

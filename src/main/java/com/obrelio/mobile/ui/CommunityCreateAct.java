/*
 * Collects a name, a description, themes and a join-check option for a new community, validates
 * them and posts them as JSON. Each Theme in themeList carries its own checked flag. The grid's
 * checkboxes write that flag, and doCreate reads it to build themeIds. On success it broadcasts
 * community_created, which every BaseAct registers for, and closes.
 */
package com.obrelio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;

import com.common.ui.adapter.CBaseAdapter;
import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.CommunityRequest;
import com.obrelio.mobile.bean.Theme;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.utils.MyUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建圈子
 */
public class CommunityCreateAct extends BaseAct {

	private EditText nameEt;

	private EditText descEt;

	private GridView typeGrid;
	
	RadioGroup checkRg;

	List<Theme> themeList = new ArrayList<Theme>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.community_create_act);
		setHeader("创建圈子");
		setAction("创建",null);

		typeGrid = (GridView) findViewById(R.id.typeGrid);
		nameEt = (EditText) findViewById(R.id.nameEt);
		descEt = (EditText) findViewById(R.id.descEt);
		checkRg = (RadioGroup) findViewById(R.id.checkRg);

		themeList = MyUtil.getThemeList();
		// With no themes, the grid is left without an adapter.
		if (!MyUtil.isEmpty(themeList)) {
			CBaseAdapter adapter = new CBaseAdapter(mAct) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = View.inflate(mAct, R.layout.theme_select_item_view, null);
					}
					CheckBox nameCb = (CheckBox) convertView;

					final Theme theme = themeList.get(position);

					nameCb.setText(theme.name);
					// The listener must be set before setChecked. A recycled checkbox still holds
					// the previous row's listener, so setting the state first would write this
					// theme's value into the other theme's flag.
					nameCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							theme.checked = isChecked;
						}
					});
					nameCb.setChecked(theme.checked);

					return convertView;
				}
			};
			adapter.setDataList(themeList);
			typeGrid.setAdapter(adapter);
		}
	}

	@Override
	protected void onViewClick(View v) {
		switch (v.getId()) {
		case R.id.headerAction1:
			doCreate();
			break;
		default:
			break;
		}
	}

	private void doCreate() {
		CommunityRequest request = new CommunityRequest();
		request.name = nameEt.getText().toString();
		request.description = descEt.getText().toString();
		for (Theme t : themeList) {
			if (t.checked) {
				request.themeIds.add(t.id);
			}
		}

		// The checks run in this order and stop at the first failure; e.g. an 11-character name is
		// rejected before the description is looked at. Lengths count Java chars.
		if (MyUtil.isEmpty(request.name)) {
			MyUtil.toast("名称不能为空");
		}else if (request.name.length() > 10) {
			MyUtil.toast("名称不能超过10字");
		}else if (MyUtil.isEmpty(request.description)) {
			MyUtil.toast("描述不能为空");
		}else if (request.description.length() > 200) {
			MyUtil.toast("描述文字不能超过200字");
		}else if (MyUtil.isEmpty(request.themeIds)) {
			MyUtil.toast("请至少选择一种类别");
		} else {
			// The join check is on by default and is turned off only when check1Rb is the selected
			// option.
			request.check = true;
			if(checkRg.getCheckedRadioButtonId() == R.id.check1Rb){
				request.check = false;
			}
			new HttpTask(mAct, AppConfig.Urls.community_create).addResponseListener(new HttpTask.ResponseListener() {
				@Override
				public void onResponse(int code, Object data) throws Exception {
					if(code == HttpTask.HttpCode.SUCCESSFUL){
						MyUtil.toast("创建成功");
						// Sent before finish, so every BaseAct still registered receives it and
						// forwards it to its fragments.
						LocalBroadcastManager.getInstance(mAct).sendBroadcast(new Intent(AppConfig.Actions.community_created));
						finish();
					}
				}
			}).start(App.get().gson.toJson(request));
		}
	}
}

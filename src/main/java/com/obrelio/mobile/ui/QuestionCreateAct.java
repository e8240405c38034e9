/*
 * Activity screen where the user composes a question and posts it as a multipart request. onCreate
 * binds the views and seeds a QuestionAdd with location, channel and an optional community id. It
 * also wires the theme grid and two radio groups: one switches between an open answer and a list
 * of choices, the other between no deadline and a chosen end time. Up to four pictures go from the
 * image picker through onActivityResult into setImageIsSelect, which shows each one and writes a
 * resized JPEG copy per slot to the cache directory. On publish, checkPublish validates the form
 * into the shared QuestionAdd and doPublish turns it into the request body; only the picture URIs
 * are saved with instance state.
 */
package com.obrelio.mobile.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.common.ui.adapter.CBaseAdapter;
import com.common.utils.CUtil;
import com.common.utils.ImageUtil;
import com.common.utils.LogUtil;
import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.QuestionAdd;
import com.obrelio.mobile.bean.Theme;
import com.obrelio.mobile.core.FileManager;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.utils.MyUtil;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.FileBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 出题
 */
public class QuestionCreateAct extends BaseAct {

	private GridView typeGrid;
	TextView endDateTv, endTimeTv, gongbuTv;
	EditText openAnswerEt;
	EditText titleEt, contentEt;
	/**
	 * Four picture slots indexed 0 to 3: each slot has a description field, an image view, a URI,
	 * an upload flag and a cached file, and every method ties them together by that same index.
	 */
	EditText pic1Et, pic2Et, pic3Et, pic0Et;
	ImageView pic0Iv, pic1Iv, pic2Iv, pic3Iv;
	RadioGroup type2Rg, selectItemRg, timeRg;
	LinearLayout selectItemlay, openLay, endTimeLay;
	Button selectItemAddBt;

	/**
	 * Theme entries whose checked flag is written by the grid checkboxes and read by checkPublish
	 * to build themeIds; when it is empty no adapter is set and checkPublish cannot find a checked
	 * theme.
	 */
	List<Theme> themeList = new ArrayList<Theme>();

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the four URIs are saved; onCreate rebuilds the upload flags and cached files from
		// them through setImageIsSelect.
		outState.putString("uri0", uri0);
		outState.putString("uri1", uri1);
		outState.putString("uri2", uri2);
		outState.putString("uri3", uri3);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_create_act);
		setHeader("出题");
		// Both caches of the shared ImageLoader are emptied before any slot is displayed, so
		// images shown afterwards are loaded from their source.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();

		typeGrid = (GridView) findViewById(R.id.typeGrid);

		type2Rg = (RadioGroup) findViewById(R.id.type2Rg);
		titleEt = (EditText) findViewById(R.id.titleEt);
		contentEt = (EditText) findViewById(R.id.contentEt);

		selectItemAddBt = (Button) findViewById(R.id.selectItemAddBt);
		selectItemlay = (LinearLayout) findViewById(R.id.selectItemlay);
		openLay = (LinearLayout) findViewById(R.id.openLay);
		openAnswerEt = (EditText) findViewById(R.id.openAnswerEt);
		selectItemRg = (RadioGroup) findViewById(R.id.selectItemRg);
		timeRg = (RadioGroup) findViewById(R.id.timeRg);
		endDateTv = (TextView) findViewById(R.id.endDateTv);
		endTimeTv = (TextView) findViewById(R.id.endTimeTv);
		endTimeLay = (LinearLayout) findViewById(R.id.endTimeLay);
		gongbuTv = (TextView) findViewById(R.id.gongbuTv);
		pic0Et = (EditText) findViewById(R.id.pic0Et);
		pic1Et = (EditText) findViewById(R.id.pic1Et);
		pic2Et = (EditText) findViewById(R.id.pic2Et);
		pic3Et = (EditText) findViewById(R.id.pic3Et);
		pic0Iv = (ImageView) findViewById(R.id.pic0Iv);
		pic1Iv = (ImageView) findViewById(R.id.pic1Iv);
		pic2Iv = (ImageView) findViewById(R.id.pic2Iv);
		pic3Iv = (ImageView) findViewById(R.id.pic3Iv);

		pic0Iv.setOnLongClickListener(mlongclk);
		pic1Iv.setOnLongClickListener(mlongclk);
		pic2Iv.setOnLongClickListener(mlongclk);
		pic3Iv.setOnLongClickListener(mlongclk);

		String channel = getIntent().getStringExtra("channel");
		// getLongExtra returns a primitive that is boxed here, so this value is never null; it is
		// copied into the request object only for the community channel, and doPublish sends
		// communityId only when that field is non-null.
		Long communityId = getIntent().getLongExtra("communityId", 0);

		// Replaces the instance from the field initializer; every later step fills this object in
		// place.
		guessAdd = new QuestionAdd();
		guessAdd.latitude = App.get().latitude;
		guessAdd.longitude = App.get().longitude;
		guessAdd.channel = channel;
		if (AppConfig.Channel.COMMUNITY.equals(channel)) {
			guessAdd.communityId = communityId;
		}

		themeList = MyUtil.getThemeList();
		if (!MyUtil.isEmpty(themeList)) {
			CBaseAdapter adapter = new CBaseAdapter(mAct) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = View.inflate(mAct, R.layout.theme_select_item_view, null);
					}
					// The row layout's root view is cast to CheckBox, so theme_select_item_view
					// must have a CheckBox as its root.
					CheckBox nameCb = (CheckBox) convertView;
					final Theme theme = themeList.get(position);
					nameCb.setText(theme.name);
					// The listener is attached before setChecked, so on a recycled row the change
					// fires this row's listener and just writes theme.checked back to itself; in
					// the reverse order the previous listener would write the new state into
					// another theme.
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

		// type2Rb1 shows the open-answer field and hides the choice list, and type2Rb2 does the
		// reverse; checkPublish treats any selection other than type2Rb1 as a closed question.
		type2Rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int id) {
				if (id == R.id.type2Rb1) {
					selectItemlay.setVisibility(View.GONE);
					openLay.setVisibility(View.VISIBLE);
				} else if (id == R.id.type2Rb2) {
					selectItemlay.setVisibility(View.VISIBLE);
					openLay.setVisibility(View.GONE);
				}
			}
		});
		// Checking only after the listener is attached lets the listener set the initial
		// visibility; the same holds for timeRg below.
		type2Rg.check(R.id.type2Rb1);

		// timeRb1 hides the end-date row; timeRb2 shows it, and only then does checkPublish parse
		// an end time.
		timeRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int id) {
				if (id == R.id.timeRb1) {
					endTimeLay.setVisibility(View.GONE);
					gongbuTv.setText("有出题人在任意时间公布");
				} else if (id == R.id.timeRb2) {
					endTimeLay.setVisibility(View.VISIBLE);
					gongbuTv.setText("答题时间结束时公布");
				}
			}
		});
		timeRg.check(R.id.timeRb1);

		if (savedInstanceState != null) {
			// Restore value of members from saved state
			uri0 = savedInstanceState.getString("uri0", null);
			uri1 = savedInstanceState.getString("uri1", null);
			uri2 = savedInstanceState.getString("uri2", null);
			uri3 = savedInstanceState.getString("uri3", null);
			LogUtil.i("uri0=" + uri0);
			LogUtil.i("uri1=" + uri1);
			LogUtil.i("uri2=" + uri2);
			LogUtil.i("uri3=" + uri3);
			// Reruns the per-slot load so the upload flags and cached files exist again after
			// recreation; each call also redisplays every non-empty slot.
			if (!CUtil.isEmpty(uri0)) {
				setImageIsSelect(0);
			}
			if (!CUtil.isEmpty(uri1)) {
				setImageIsSelect(1);
			}
			if (!CUtil.isEmpty(uri2)) {
				setImageIsSelect(2);
			}
			if (!CUtil.isEmpty(uri3)) {
				setImageIsSelect(3);
			}
		}
	}
	
	/**
	 * Runs after an option row is deleted: relabels the rows 1 to n in their current order and
	 * clears every correct-answer checkbox, so the user must mark the right option again. For
	 * example, deleting the second of three rows relabels the remaining two as 1 and 2.
	 */
	private void resetSelectItems() {
		int count = selectItemRg.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = selectItemRg.getChildAt(i);
			TextView tv = (TextView) child.findViewById(R.id.tv);
			CheckBox select = (CheckBox) child.findViewById(R.id.select);
			tv.setText("选项" + (i + 1));
			select.setChecked(false);
		}
	}

	@Override
	protected void onViewClick(View v) {
		switch (v.getId()) {
		case R.id.pic0Iv:
			ImageUtil.selectImage(mAct, 91);
			break;
		case R.id.pic1Iv:
			ImageUtil.selectImage(mAct, 92);
			break;
		case R.id.pic2Iv:
			ImageUtil.selectImage(mAct, 93);
			break;
		case R.id.endTimeTv:
			MyUtil.showTimeDialog(mAct, v);
			break;
		case R.id.endDateTv:
			MyUtil.showDateDialog(mAct, v);
			break;
		case R.id.selectItemAddBt:
			// Caps the choice list at 20 rows; the new label is computed from the count before
			// addView, so the third row added is labelled 3.
			if (selectItemRg.getChildCount() >= 20) {
				MyUtil.toast("超过数量限制");
			} else {
				final View itemView = View.inflate(mAct, R.layout.question_add_select_item_view, null);
				TextView tv = (TextView) itemView.findViewById(R.id.tv);
				EditText et = (EditText) itemView.findViewById(R.id.et);
				et.requestFocus();
				CheckBox box = (CheckBox) itemView.findViewById(R.id.select);
				TextView delBt = (TextView) itemView.findViewById(R.id.delBt);
				tv.setText("选项" + (selectItemRg.getChildCount() + 1));
				selectItemRg.addView(itemView);
				// The delete handler captures its own row view, so it removes that row even after
				// other rows were removed and renumbered.
				delBt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectItemRg.removeView(itemView);
						resetSelectItems();
					}
				});
			}
			break;
		case R.id.pic3Iv:
			ImageUtil.selectImage(mAct, 94);
			break;
		case R.id.publishBt:
			try {
				// StringBody can throw UnsupportedEncodingException while the body is built; the
				// exception is only printed, so no request is sent and no message is shown.
				doPublish();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * URIs of the picked images, null once a slot is deleted.
	 */
	String uri0, uri1, uri2, uri3;
	/**
	 * Set per slot by setImageIsSelect and cleared by the long-press delete; checkPublish requires
	 * a cached file only for slots whose flag is set.
	 */
	boolean needUpload0 = false, needUpload1 = false, needUpload2 = false, needUpload3 = false;

	/**
	 * Marks the slot for upload, redisplays all non-empty slots, then loads the slot's URI
	 * asynchronously at AppConfig.uploadImgSize and saves it as questioncreateN.jpg in the cache
	 * directory. The matching file field is assigned only when that load completes, so publishing
	 * earlier fails checkPublish with the file-not-found toast. Picking again for the same slot
	 * overwrites the same file name.
	 */
	private void setImageIsSelect(final int index) {
		try {
			String uri = null;
			switch (index) {
			case 0:
				uri = uri0;
				needUpload0 = true;
				break;
			case 1:
				uri = uri1;
				needUpload1 = true;
				break;
			case 2:
				uri = uri2;
				needUpload2 = true;
				break;
			case 3:
				uri = uri3;
				needUpload3 = true;
				break;
			}

			if (!CUtil.isEmpty(uri0)) {
				MyUtil.displayImg(uri0, pic0Iv);
			}
			if (!CUtil.isEmpty(uri1)) {
				MyUtil.displayImg(uri1, pic1Iv);
			}
			if (!CUtil.isEmpty(uri2)) {
				MyUtil.displayImg(uri2, pic2Iv);
			}
			if (!CUtil.isEmpty(uri3)) {
				MyUtil.displayImg(uri3, pic3Iv);
			}
			ImageLoader.getInstance().loadImage(uri, AppConfig.uploadImgSize, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					String path = null;
					switch (index) {
					case 0:
						path = FileManager.get().getCacheDirPath() + "questioncreate0.jpg";
						break;
					case 1:
						path = FileManager.get().getCacheDirPath() + "questioncreate1.jpg";
						break;
					case 2:
						path = FileManager.get().getCacheDirPath() + "questioncreate2.jpg";
						break;
					case 3:
						path = FileManager.get().getCacheDirPath() + "questioncreate3.jpg";
						break;
					}
					// The bitmap is written before the file field is set, and checkPublish also
					// checks exists(), so a slot counts as ready only once a file is present on
					// disk.
					ImageUtil.saveBitmapToLocal(loadedImage, path, Bitmap.CompressFormat.JPEG);
					switch (index) {
					case 0:
						file0 = new File(path);
						break;
					case 1:
						file1 = new File(path);
						break;
					case 2:
						file2 = new File(path);
						break;
					case 3:
						file3 = new File(path);
						break;
					}
				}
			});
		} catch (Exception e) {
			// Exceptions thrown while starting the load are only printed; the upload flag set
			// above stays set.
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the slot unchanged. Request codes 91 to 94 map to slots 0 to 3
		// and must match the codes used in onViewClick.
		if (resultCode == RESULT_OK) {
			if (requestCode == 91) {
				uri0 = ImageUtil.getReultImageUriOfselect(mAct, data);
				setImageIsSelect(0);
			} else if (requestCode == 92) {
				uri1 = ImageUtil.getReultImageUriOfselect(mAct, data);
				setImageIsSelect(1);
			} else if (requestCode == 93) {
				uri2 = ImageUtil.getReultImageUriOfselect(mAct, data);
				setImageIsSelect(2);
			} else if (requestCode == 94) {
				uri3 = ImageUtil.getReultImageUriOfselect(mAct, data);
				setImageIsSelect(3);
			}
		}
	}

	/**
	 * Shared request object: onCreate seeds location and channel, checkPublish rewrites the form
	 * fields on every attempt, and doPublish reads it.
	 */
	QuestionAdd guessAdd = new QuestionAdd();
	/**
	 * Cached JPEG copies per slot, assigned by the load callback and not cleared by deletion; the
	 * upload flags decide whether they are sent.
	 */
	File file0, file1, file2, file3;

	/**
	 * Validates in a fixed order and stops at the first failure with a single toast: at least one
	 * theme, a non-empty title of at most 40 characters, non-empty content of at most 500, then
	 * the answer section, end time and pictures. Each call rebuilds the lists from scratch, and
	 * fields already filled stay on guessAdd even when validation fails.
	 */
	private boolean checkPublish() {
		boolean valid = true;
		guessAdd.themeIds = new ArrayList<Integer>();
		for (Theme t : themeList) {
			if (t.checked) {
				guessAdd.themeIds.add(t.id);
			}
		}
		if (MyUtil.isEmpty(guessAdd.themeIds)) {
			MyUtil.toast("请至少选择一种类别");
			valid = false;
		} else {
			guessAdd.title = titleEt.getText().toString();
			if (MyUtil.isEmpty(guessAdd.title)) {
				MyUtil.toast("标题不能为空");
				valid = false;
			} else if (guessAdd.title.length() > 40) {
				MyUtil.toast("标题不能超过40字");
				valid = false;
			} else {
				guessAdd.content = contentEt.getText().toString();
				if (MyUtil.isEmpty(guessAdd.content)) {
					MyUtil.toast("内容不能为空");
					valid = false;
				} else if (guessAdd.content.length() > 500) {
					MyUtil.toast("内容不能超过500字");
					valid = false;
				} else {
					guessAdd.option = new ArrayList<String>();
					// checkOption stays -1 when no option is marked, and doPublish then omits the
					// checkOption part.
					guessAdd.checkOption = -1;
					if (type2Rg.getCheckedRadioButtonId() != R.id.type2Rb1) {// closed
						guessAdd.category = AppConfig.Category.CLOSED;
						// A closed question needs 2 to 20 rows, each with non-empty text of at
						// most 20 characters.
						int count = selectItemRg.getChildCount();
						if (count < 2) {
							MyUtil.toast("请至少设置两个选项");
							return false;
						}
						int checkedCount = 0;
						for (int i = 0; i < count; i++) {
							View childView = selectItemRg.getChildAt(i);
							EditText et = (EditText) childView.findViewById(R.id.et);
							CheckBox select = (CheckBox) childView.findViewById(R.id.select);
							if (MyUtil.isEmpty(et.getText().toString())) {
								MyUtil.toast("请输入选项内容");
								return false;
							} else if (et.getText().toString().length() > 20) {
								MyUtil.toast("选项内容不能超过20字");
								return false;
							} else {
								guessAdd.option.add(et.getText().toString());
								if (select.isChecked()) {
									checkedCount++;
									// checkOption is 1-based in row order: with three options and
									// the second marked it becomes 2. Marking more than one option
									// is rejected after the loop.
									guessAdd.checkOption = i + 1;
								}
							}
						}
						if (MyUtil.isEmpty(guessAdd.option)) {
							MyUtil.toast("请设置选项");
							return false;
						}
						if (checkedCount > 1) {
							MyUtil.toast("只能设置一个正确的选项");
							return false;
						}
					} else {
						guessAdd.category = AppConfig.Category.OPEN;
						guessAdd.checkValue = openAnswerEt.getText().toString();
						// The open answer may be empty but is capped at 250 characters.
						if (guessAdd.checkValue != null && guessAdd.checkValue.length() > 250) {
							MyUtil.toast("预设答案不能超过250字");
							return false;
						}
					}

					// The date and time texts are joined with a space, parsed as yyyy-MM-dd HH:mm
					// in the default time zone and stored as epoch milliseconds; text that does
					// not parse fails with a prompt to choose a date and time.
					if (timeRg.getCheckedRadioButtonId() != R.id.timeRb1) {
						String endDate = endDateTv.getText().toString();
						String endTime = endTimeTv.getText().toString();
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						String ends = endDate + " " + endTime;
						LogUtil.i("ends=" + ends);
						Calendar c = Calendar.getInstance();
						try {
							c.setTime(df.parse(ends));
							guessAdd.stopTime = c.getTimeInMillis();
						} catch (ParseException e) {
							e.printStackTrace();
							MyUtil.toast("请选择日期和时间");
							return false;
						}
					}

					// Slots are visited in order 0 to 3 and each selected slot adds one file and
					// one description, so the two lists stay the same length and aligned. With
					// slots 0 and 2 filled they hold file0 and file2 plus their two descriptions,
					// and an empty description becomes a single space.
					guessAdd.imgFile = new ArrayList<File>();
					guessAdd.description = new ArrayList<String>();
					if (needUpload0) {
						if (file0 == null || !file0.exists()) {
							MyUtil.toast("文件不存在");
							return false;
						} else {
							String desc = pic0Et.getText().toString();
							if (MyUtil.isEmpty(desc)) {
								desc = " ";
							}
							guessAdd.imgFile.add(file0);
							guessAdd.description.add(desc);
						}
					}
					if (needUpload1) {
						if (file1 == null || !file1.exists()) {
							MyUtil.toast("文件不存在");
							return false;
						} else {
							String desc = pic1Et.getText().toString();
							if (MyUtil.isEmpty(desc)) {
								desc = " ";
							}
							guessAdd.imgFile.add(file1);
							guessAdd.description.add(desc);
						}
					}
					if (needUpload2) {
						if (file2 == null || !file2.exists()) {
							MyUtil.toast("文件不存在");
							return false;
						} else {
							String desc = pic2Et.getText().toString();
							if (MyUtil.isEmpty(desc)) {
								desc = " ";
							}
							guessAdd.imgFile.add(file2);
							guessAdd.description.add(desc);
						}
					}
					if (needUpload3) {
						if (file3 == null || !file3.exists()) {
							MyUtil.toast("文件不存在");
							return false;
						} else {
							String desc = pic3Et.getText().toString();
							if (MyUtil.isEmpty(desc)) {
								desc = " ";
							}
							guessAdd.imgFile.add(file3);
							guessAdd.description.add(desc);
						}
					}
				}
			}
		}

		return valid;
	}

	/**
	 * Long-pressing a slot asks for confirmation, then resets the image to the camera icon and
	 * clears the slot's URI, upload flag and description; the cached file is left in place but
	 * ignored once the flag is false. Returning true consumes the long press, so the click that
	 * opens the picker does not follow.
	 */
	View.OnLongClickListener mlongclk = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			switch (v.getId()) {
			case R.id.pic0Iv:
				MyUtil.showConfirmDlg(mAct, "删除该图片？", true, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							pic0Iv.setImageResource(R.drawable.common_camera);
							uri0 = null;
							needUpload0 = false;
							pic0Et.setText("");
						}
					}
				});
				break;
			case R.id.pic1Iv:
				MyUtil.showConfirmDlg(mAct, "删除该图片？", true, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							pic1Iv.setImageResource(R.drawable.common_camera);
							uri1 = null;
							needUpload1 = false;
							pic1Et.setText("");
						}
					}
				});
				break;
			case R.id.pic2Iv:
				MyUtil.showConfirmDlg(mAct, "删除该图片？", true, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							pic2Iv.setImageResource(R.drawable.common_camera);
							uri2 = null;
							needUpload2 = false;
							pic2Et.setText("");
						}
					}
				});
				break;
			case R.id.pic3Iv:
				MyUtil.showConfirmDlg(mAct, "删除该图片？", true, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							pic3Iv.setImageResource(R.drawable.common_camera);
							uri3 = null;
							needUpload3 = false;
							pic3Et.setText("");
						}
					}
				});
				break;
			}
			return true;
		}
	};

	/**
	 * Sends guessAdd as one multipart body, and only when checkPublish passes. List values become
	 * repeated parts under the same name (themeIds, option, imgFile, description), numbers are
	 * sent as decimal text, and stopTime is always included. Only the SUCCESSFUL result code is
	 * handled here: it shows a toast, broadcasts question_added, sets RESULT_OK and closes the
	 * screen, while any other code leaves the screen open.
	 */
	private void doPublish() throws UnsupportedEncodingException {
		if (checkPublish()) {
			RequestParams params = new RequestParams();
			MultipartEntity entity = new MultipartEntity();

			entity.addPart("channel", new StringBody(guessAdd.channel));
			entity.addPart("title", new StringBody(guessAdd.title));
			entity.addPart("content", new StringBody(guessAdd.content));
			for (Integer i : guessAdd.themeIds) {
				entity.addPart("themeIds", new StringBody("" + i));
			}
			entity.addPart("category", new StringBody(guessAdd.category));
			if (AppConfig.Category.CLOSED.equals(guessAdd.category)) {
				for (String option : guessAdd.option) {
					entity.addPart("option", new StringBody(option));
				}
				if (guessAdd.checkOption != -1) {
					entity.addPart("checkOption", new StringBody(guessAdd.checkOption + ""));
				}
			} else {
				entity.addPart("checkValue", new StringBody(guessAdd.checkValue + ""));
			}
			entity.addPart("stopTime", new StringBody(guessAdd.stopTime + ""));
			for (File f : guessAdd.imgFile) {
				entity.addPart("imgFile", new FileBody(f));
			}
			for (String description : guessAdd.description) {
				entity.addPart("description", new StringBody(description));
			}

			if (guessAdd.communityId != null) {
				entity.addPart("communityId", new StringBody(guessAdd.communityId + ""));
			}
			entity.addPart("longitude", new StringBody(guessAdd.longitude + ""));
			entity.addPart("latitude", new StringBody(guessAdd.latitude + ""));
			params.setBodyEntity(entity);

			HttpTask task = new HttpTask(mAct, AppConfig.Urls.question_ceate);
			task.addResponseListener(new HttpTask.ResponseListener() {
				@Override
				public void onResponse(int resultCode, Object data) throws Exception {
					if (resultCode == HttpTask.HttpCode.SUCCESSFUL) {
						MyUtil.toast("发布成功");
						MyUtil.sendBroadCast(AppConfig.Actions.question_added);
						setResult(RESULT_OK);
						finish();
					}
				}
			});
			task.start(params);
		}
	}
}

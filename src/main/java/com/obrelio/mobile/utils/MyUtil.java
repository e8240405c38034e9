/*
 * Static helpers for an Android app: display labels for sex and countdowns, regex validators that
 * return true when input fails, null and empty checks, timestamp formatting that accepts seconds
 * or milliseconds, local broadcasts, toasts, image loading and several dialogs. The progress
 * dialog lives in one static field, so showPd and hidePd share it across every caller. Theme and
 * reason lists are fetched and read in two steps: syncTheme and syncReasons store the raw JSON
 * response in preferences, and getThemeList and getReasonList later parse that cached string with
 * Gson, returning an empty list until a sync has stored something.
 */
package com.obrelio.mobile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.common.utils.LogUtil;
import com.google.gson.reflect.TypeToken;
import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.bean.Reason;
import com.obrelio.mobile.bean.Theme;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.core.PrefsManager;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyUtil {

    /**
     * One dialog is shared across all callers. It is bound to the Activity of the latest showPd
     * call that made it.
     */
    private static ProgressDialog mPd;

    /**
     * Maps 0 and 1 to the two sex labels; null and any other value, such as 2, fall back to the
     * unknown label.
     */
    public static String parseSex(Integer s) {
        return s == null ? "未知"
                : s == 0 ? "女"
                : (s == 1 ? "男" : "未知");
    }

    /**
     * Goes through LocalBroadcastManager, so only receivers registered in this app process get the
     * intent.
     */
    public static void sendBroadCast(String action) {
        LocalBroadcastManager.getInstance(App.get()).sendBroadcast(new Intent(action));
    }

    /**
     * Receivers must read the extra under the key "value".
     */
    public static void sendBroadCast(String action, String value) {
        LocalBroadcastManager.getInstance(App.get()).sendBroadcast(new Intent(action).putExtra("value", value));
    }

    /**
     * Returns true when the password is invalid, meaning it is not 6 to 16 ASCII letters or
     * digits: "abc12" has five characters and gives true, while "abc123" gives false.
     */
    public static boolean checkPwError(String str) {
        String pa = "^[a-zA-Z0-9]{6,16}$";
        Pattern p = Pattern.compile(pa);
        Matcher m = p.matcher(str);
        return !m.matches();
    }

    public static boolean checkCellError(String str) {
        // Accepts 11 digits starting with 1 and then 3, 4, 5, 7 or 8, with an optional leading 0:
        // "13812345678" matches and gives false, and "12812345678" gives true.
        String pa = "^(0?1[34578]\\d{9})$";
        Pattern p = Pattern.compile(pa);
        Matcher m = p.matcher(str);
        return !m.matches();
    }

    public static boolean checkHomePhoneError(String str) {
        // Accepts an area code of 0 plus two or three digits, an optional hyphen, then 5 to 9
        // digits, so "010-12345678" gives false.
        String pa = "^((0\\d{2,3}-?\\d{5,9}|0\\d{2,3}-?\\d{5,9}))$";
        Pattern p = Pattern.compile(pa);
        Matcher m = p.matcher(str);
        return !m.matches();
    }

    public static boolean checkIdcardError(String str) {
        // Accepts 15 digits, 18 digits, or 17 digits followed by an optional digit, X or x, so a
        // run of exactly 17 digits also passes.
        String pa = "^(\\d{15}$|^\\d{18}$|^\\d{17}(\\d|X|x)?)$";
        Pattern p = Pattern.compile(pa);
        Matcher m = p.matcher(str);
        return !m.matches();
    }

    /**
     * A null argument fails both instanceof tests and reaches the last branch, returning "".
     * Strings equal to "null" in any case and empty lists also give "". Unlike isEmpty, this does
     * not trim, so a string of spaces is returned as it is.
     */
    public static String avoidNull(Object o) {
        if (o instanceof String) {
            if (o == null
                    || "null".equalsIgnoreCase(o.toString())
                    || "".equalsIgnoreCase(o.toString()))
                return "";
        } else if (o instanceof List<?>) {
            List<?> list = (List<?>) o;
            if (list == null || list.size() == 0) {
                return "";
            }
        } else {
            if (o == null) return "";
        }
        return o.toString();
    }

    /**
     * True for null, an empty List, and a String that is blank after trimming or equals "null" in
     * any case. Any other object gives false, including empty collections that are not Lists.
     */
    public static boolean isEmpty(Object o) {
        if (o instanceof String) {
            if (o == null
                    || "null".equalsIgnoreCase(o.toString())
                    || o.toString().trim().isEmpty())
                return true;
        } else if (o instanceof List<?>) {
            List<?> list = (List<?>) o;
            if (list == null || list.size() == 0) {
                return true;
            }
        } else {
            if (o == null) return true;
        }
        return false;
    }

    /**
     * Fills year, 1-based month, day, 24-hour hour, minute and second in the device time zone. The
     * input is always read as milliseconds, and null or non-positive input leaves all six slots at
     * zero.
     */
    public static int[] getDateDetail(Long time) {
        int[] d = new int[6];
        if (time != null && time > 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(time);
            d[0] = c.get(Calendar.YEAR);
            d[1] = c.get(Calendar.MONTH) + 1;
            d[2] = c.get(Calendar.DAY_OF_MONTH);
            d[3] = c.get(Calendar.HOUR_OF_DAY);
            d[4] = c.get(Calendar.MINUTE);
            d[5] = c.get(Calendar.SECOND);
        }
        return d;
    }

    /**
     * Builds a countdown label. A timestamp at or below 9999999999 is scaled from seconds to
     * milliseconds first, and null or non-positive input gives the open-time label.
     */
    public static String getDayLeftStr(Long time) {
        String s;
        if (time != null && time > 0) {
            // values this small are taken as seconds
            if (time.longValue() <= 9999999999L) {
                time = time.longValue() * 1000;
            }
            long now = System.currentTimeMillis();
            // A deadline exactly equal to now already counts as ended.
            if (time <= now) {
                s = "已结束";
            } else {
                // Integer division truncates: 59.9 minutes left gives 0 hours and then "59"
                // minutes, and under one minute shows 0 minutes. Anything from 10 to 23 hours
                // shows one day, and 47 hours gives 47 / 24 = 1 day.
                int hours = (int) ((time - now) / (60 * 60 * 1000));
                if (hours < 1) {
                    int minute = (int) ((time - now) / (60 * 1000));
                    s = minute + "分钟后结束";
                } else if (hours < 10) {
                    s = hours + "小时后结束";
                } else if (hours < 24) {
                    s = "1天后结束";
                } else {
                    int day = hours / 24;
                    s = day + "天后结束";
                }
            }
        } else {
            s = "开放时间";
        }
        return s;
    }

    /**
     * Formats in the device time zone as year to seconds. A fresh SimpleDateFormat per call keeps
     * formatter state from being shared between threads.
     */
    public static String parseDate(Long time) {
        String s;
        if (time != null && time > 0) {
            // values this small are taken as seconds
            if (time.longValue() <= 9999999999L) {
                time = time.longValue() * 1000;
            }
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(time);
            s = df.format(c.getTime());
        } else {
            s = "";
        }
        return s;
    }

    /**
     * Same seconds-to-milliseconds rule as parseDate, but the short pattern drops the year and the
     * seconds.
     */
    public static String parseDate2(Long time) {
        String s;
        if (time != null && time > 0) {
            // values this small are taken as seconds
            if (time.longValue() <= 9999999999L) {
                time = time.longValue() * 1000;
            }
            SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm");
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(time);
            s = df.format(c.getTime());
        } else {
            s = "";
        }
        return s;
    }

    /**
     * Uses the application context, so no Activity is needed to show it.
     */
    public static void toast(String msg) {
        Toast.makeText(App.get(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The id must name an ImageView in the activity's current layout, because the found view is
     * cast.
     */
    public static void displayImg(Activity act, String uri, int id) {
        ImageView iv = (ImageView) act.findViewById(id);
        displayImg(uri, iv);
    }

    public static void displayImg(String uri, ImageView iv) {
        LogUtil.i("displayImg  " + uri);
        // ImageLoader must be initialised before this call; the shared imageOptions control
        // caching and placeholders for every image shown this way.
        ImageLoader.getInstance().displayImage(uri, iv, AppConfig.imageOptions);
    }

    public static void displayHeadImg(String uri, ImageView iv) {
        LogUtil.i("displayImg  " + uri);
        // Same as displayImg, but with the head-image options.
        ImageLoader.getInstance().displayImage(uri, iv, AppConfig.headImgOptions);
    }

    /**
     * Because the dialog is stored in one static field, hidePd dismisses whichever dialog was
     * shown last, wherever it was called from.
     */
    public static void showPd(Activity act, String msg, boolean canCancel) {
        // Later calls from the same activity reuse that dialog; only the message and cancelability change.
        if (mPd == null || mPd.getOwnerActivity() != act) {
            mPd = new ProgressDialog(act);
        }
        mPd.setMessage(msg);
        mPd.setCancelable(canCancel);
        mPd.show();
    }

    public static void hidePd() {
        // The null check makes hidePd harmless before any showPd.
        if (mPd != null) mPd.dismiss();
    }

    /**
     * The entered text is prefilled with msg when it is not empty, and otherwise a default hint is
     * shown. The callback runs only for the positive button; cancel, back or touching outside
     * never call it.
     */
    public static void showInputDlg(Activity act, String hint, String title, String msg, boolean canCancel
            , final OnOkClick ll) {
        final EditText et = new EditText(act);
        et.setBackground(null);
        if (!isEmpty(msg)) et.setText(msg);
        else et.setHint("请输入内容");
        // This runs after the default hint is set, so a caller's hint replaces it.
        if (!isEmpty(hint)) et.setHint("" + hint);
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (ll != null) {
                        ll.onOk(et.getText().toString());
                    }
                }
                // Both buttons share this listener, so both close the dialog here.
                dialog.dismiss();
            }
        };
        new AlertDialog.Builder(act)
                .setView(et)
                .setPositiveButton("确定", l)
                .setNegativeButton("取消", l)
                .setCancelable(canCancel)
                .setTitle(title)
                .show();
    }

    /**
     * The same listener serves both buttons, so it must check which against BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. The dialog has no title.
     */
    public static void showConfirmDlg(Activity act, String msg, boolean canCancel
            , DialogInterface.OnClickListener l) {
        new AlertDialog.Builder(act)
                .setPositiveButton("确定", l)
                .setNegativeButton("取消", l)
                .setCancelable(canCancel)
                .setMessage(msg)
                .show();
    }

    /**
     * The view's current text, parsed as yyyy-MM-dd, becomes the starting date, and an empty text
     * starts at today. If the text cannot be parsed, the ParseException is caught, its stack trace
     * is printed and no dialog appears.
     */
    public static void showDateDialog(Activity act, final View v) {
        String dftValue = "";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            dftValue = t.getText().toString();
        } else if (v instanceof EditText) {
            EditText t = (EditText) v;
            dftValue = t.getText().toString();
        }
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Calendar cal = Calendar.getInstance();
            if (isEmpty(dftValue)) cal.setTimeInMillis(System.currentTimeMillis());
            else {
                // parse reads only from the start, so trailing text after a valid date is ignored.
                Date date = df.parse(dftValue);
                cal.setTime(date);
            }
            DatePickerDialog dialog = new DatePickerDialog(act,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            Calendar c = Calendar.getInstance();
                            // The picker's month is 0-based, like Calendar's, so it is passed
                            // through unchanged. The time of day stays current, but the format
                            // drops it.
                            c.set(year, monthOfYear, dayOfMonth);
                            String str = df.format(c.getTime());
                            if (v instanceof TextView) {
                                TextView t = (TextView) v;
                                t.setText(str);
                            } else if (v instanceof EditText) {
                                EditText t = (EditText) v;
                                t.setText(str);
                            }
                        }
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the view's text as HH:mm for the picker's start time; an empty text uses the current
     * time. A parse failure is caught, prints its stack trace and shows no dialog.
     */
    public static void showTimeDialog(Activity act, final View v) {
        String dftValue = "";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            dftValue = t.getText().toString();
        } else if (v instanceof EditText) {
            EditText t = (EditText) v;
            dftValue = t.getText().toString();
        }
        final SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        try {
            Calendar cal = Calendar.getInstance();
            if (isEmpty(dftValue)) cal.setTimeInMillis(System.currentTimeMillis());
            else {
                Date date = df.parse(dftValue);
                // A parsed HH:mm Date falls on the epoch day, and only its hour and minute are
                // used below.
                cal.setTime(date);
            }
            TimePickerDialog dialog = new TimePickerDialog(act,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            Calendar c = Calendar.getInstance();
                            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            c.set(Calendar.MINUTE, minute);
                            // Always writes two-digit 24-hour text, so picking 9:05 writes
                            // "09:05".
                            String str = df.format(c.getTime());
                            if (v instanceof TextView) {
                                TextView t = (TextView) v;
                                t.setText(str);
                            } else if (v instanceof EditText) {
                                EditText t = (EditText) v;
                                t.setText(str);
                            }
                        }
                    }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                    true);
            dialog.show();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * A background GET with no progress dialog or message. Only onSuccess writes, and it stores
     * the raw response under themeList; nothing here clears an earlier cached value.
     */
    public static void syncTheme() {
        new HttpTask(App.get(), AppConfig.Urls.theme_list)
                .setMethod(HttpRequest.HttpMethod.GET)
                .setShowPd(false)
                .setShowMsg(false)
                .addResponseListener(new HttpTask.SimpleResponseListener() {
                    @Override
                    public void onSuccess(Object data) throws Exception {
                        PrefsManager.get().save(AppConfig.PrefsKey.themeList, data.toString());
                    }
                })
                .start();
    }

    /**
     * The anonymous TypeToken keeps the List<Theme> element type, so Gson builds Theme objects.
     * Malformed cached JSON makes Gson throw.
     */
    public static List<Theme> getThemeList() {
        List<Theme> list = new ArrayList<Theme>();
        String str = PrefsManager.get().getString(AppConfig.PrefsKey.themeList);
        if (!isEmpty(str)) {
            list = App.get().gson.fromJson(str, new TypeToken<List<Theme>>() {
            }.getType());
        }
        return list;
    }

    /**
     * Works like syncTheme, but caches the response under reasonList.
     */
    public static void syncReasons() {
        new HttpTask(App.get(), AppConfig.Urls.reason_list)
                .setMethod(HttpRequest.HttpMethod.GET)
                .setShowPd(false)
                .setShowMsg(false)
                .addResponseListener(new HttpTask.SimpleResponseListener() {
                    @Override
                    public void onSuccess(Object data) throws Exception {
                        PrefsManager.get().save(AppConfig.PrefsKey.reasonList, data.toString());
                    }
                })
                .start();
    }

    /**
     * Works like getThemeList, but reads reasonList into Reason objects.
     */
    public static List<Reason> getReasonList() {
        List<Reason> list = new ArrayList<Reason>();
        String str = PrefsManager.get().getString(AppConfig.PrefsKey.reasonList);
        if (!isEmpty(str)) {
            list = App.get().gson.fromJson(str, new TypeToken<List<Reason>>() {
            }.getType());
        }
        return list;
    }

    /**
     * onOk receives the entered text as a String, typed as Object.
     */
    public interface OnOkClick {
        public void onOk(Object text);
    }
}

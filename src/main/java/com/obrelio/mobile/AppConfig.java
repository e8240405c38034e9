/*
 * Holds app-wide constants that other classes read statically: a theme colour, two shared
 * Universal Image Loader option sets, an upload image size, groups of string and int codes, and
 * the server endpoint table. The nested classes only group constants and have no methods or state,
 * and their fields are reached as AppConfig.Channel.OFFICIAL without creating an instance. The
 * option objects and the upload size are built once, when AppConfig is first loaded, and every
 * caller then shares them. The string and int fields are compile-time constants, so Java copies
 * their values into the classes that use them, and a changed value takes effect only after those
 * classes are recompiled.
 */
package com.obrelio.mobile;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class AppConfig {
    /**
     * Colour in #RRGGBB form, the format android.graphics.Color.parseColor accepts; a value
     * missing the # or with the wrong number of digits makes that call throw.
     */
    public static final String theme_color = "#FF7132";
    public static final String NO_NAME = "无名氏";
    /**
     * Content image options: decode at ARGB_8888 (4 bytes per pixel), show common_photo while
     * loading, for an empty URI and on failure, cache in memory and on disk, and apply EXIF
     * orientation. The field is not final, so reassigning it affects every later reader.
     */
    public static DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.ARGB_8888)
            .showImageOnLoading(R.drawable.common_photo).showImageForEmptyUri(R.drawable.common_photo)
            .showImageOnFail(R.drawable.common_photo).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

    /**
     * Same settings as imageOptions, except that every placeholder is user_default_head instead of
     * common_photo.
     */
    public static DisplayImageOptions headImgOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.ARGB_8888)
            .showImageOnLoading(R.drawable.user_default_head).showImageForEmptyUri(R.drawable.user_default_head)
            .showImageOnFail(R.drawable.user_default_head).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

    /**
     * Width 600, then height 600; at ARGB_8888 a bitmap this size takes 600 × 600 × 4 = 1,440,000
     * bytes.
     */
    public static ImageSize uploadImgSize = new ImageSize(600, 600);


    /**
     * Values are plain strings, so compare them with equals, because a string parsed at runtime is
     * usually a different object from the literal.
     */
    public class Channel {
        public static final String OFFICIAL = "OFFICIAL";
        public static final String COMMUNITY = "COMMUNITY";
        public static final String SQUARE = "SQUARE";
    }

    /**
     * Question.category and QuestionAdd.category are String fields, so they accept any text and
     * only these exact values match.
     */
    public class Category {
        public static final String CLOSED = "CLOSED";
        public static final String OPEN = "OPEN";
    }

    /**
     * community list status
     */
    public class CommunityStatus {
        public static final String check = "check";
        public static final String already = "already";
        /**
         * The constant names differ from their values: notadd holds "rough", so comparisons must
         * go through the constant rather than a literal of the name.
         */
        public static final String notadd = "rough";
    }

    /**
     * Matching is case-sensitive, so "right" does not equal RIGHT.
     */
    public class Conclusion {
        public static final String NO_RESULT = "NO_RESULT";
        public static final String RIGHT = "RIGHT";
        public static final String ERROR = "ERROR";
        public static final String UNKNOWN = "UNKNOWN";
    }

    /**
     * Wherever these strings are used as storage keys, changing a value leaves entries saved under
     * the old key unreachable.
     */
    public class PrefsKey {
        public static final String themeList = "themeList";
        public static final String reasonList = "reasonList";
    }

    /**
     * Each value repeats its constant name exactly, including COMMUNITY_AUTH_FALl, so any incoming
     * type string must match that spelling.
     */
    public class SysMsgType {
        public static final String MESSAGE = "MESSAGE";
        public static final String COMMENT_USER = "COMMENT_USER";
        public static final String COMMENT_QUESTION = "COMMENT_QUESTION";
        public static final String ANSWER = "ANSWER";
        public static final String WINNING = "WINNING";
        public static final String COMMENT_RESPOND = "COMMENT_RESPOND";
        public static final String COMMENT_REPLY = "COMMENT_REPLY";
        public static final String COMMUNITY_AUTH_SUCCESS = "COMMUNITY_AUTH_SUCCESS";
        public static final String COMMUNITY_AUTH_FALl = "COMMUNITY_AUTH_FALl";
        public static final String APPLY_FRIEND = "APPLY_FRIEND";
        public static final String REFUSE_FRIEND = "REFUSE_FRIEND";
        public static final String AGREED_FRIEND = "AGREED_FRIEND";
        public static final String RELIEVE_FRIEND = "RELIEVE_FRIEND";
        public static final String COMMUNITY_SET_ADMINISTRATION = "COMMUNITY_SET_ADMINISTRATION";
        public static final String COMMUNITY_REMOVE_ADMINISTRATION = "COMMUNITY_REMOVE_ADMINISTRATION";
        public static final String KICK_COMMUNITY = "KICK_COMMUNITY";
        public static final String DISSOLVE_JOIN_COMMUNITY = "DISSOLVE_JOIN_COMMUNITY";
        public static final String QUIT_COMMUNITY = "QUIT_COMMUNITY";
        public static final String APPLY_JOIN_COMMUNITY = "APPLY_JOIN_COMMUNITY";
        public static final String REFUSE_JOIN_COMMUNITY = "REFUSE_JOIN_COMMUNITY";
        public static final String AGREED_JOIN_COMMUNITY = "AGREED_JOIN_COMMUNITY";

    }

    /**
     * Values are lowercase copies of the constant names; a sender and its receiver must use the
     * same text.
     */
    public class Actions {
        public static final String question_added = "question_added";
        public static final String msg_clear = "msg_clear";
        public static final String show_community_tab = "show_community_tab";
        public static final String community_created = "community_created";
        public static final String community_update = "community_update";
        public static final String community_destory = "community_destory";
        public static final String user_info_update = "user_info_update";
        public static final String user_changed = "user_changed";
    }

    /**
     * community role
     */
    public class CommunityRole {
        /**
         * Codes 0 to 3. The int fields Question.communityRole, User.communityRole and
         * CommunityDetail.communityRole start at 0 and stay 0 when nothing sets them, and 0 reads
         * as not_joined.
         */
        public static final int not_joined = 0;//没加入
        public static final int creator = 1;//创建者
        public static final int manager = 2;//管理员
        public static final int member = 3;//成员
    }

    /**
     * The auth fields of CommunityDetail, CommunityResponse and CommunityAuth are Strings, and
     * nothing here limits them to these three values.
     */
    public class CommunityAuthStatus {
        public static final String NO_SUBMITTED = "NO_SUBMITTED";
        public static final String CERTIFICATION = "CERTIFICATION";
        public static final String PENDING_AUDIT = "PENDING_AUDIT";
    }


    public class CommentType {
        /**
         * 评论
         */
        public static final String COMMENT = "COMMENT";
        /**
         * 回复
         */
        public static final String REPLY = "REPLY";
    }

    public class ReasonType {
        /**
         * 针对问题
         */
        public static final String QUESTION = "QUESTION";
        /**
         * 针对回应
         */
        public static final String RESPOND = "RESPOND";
        /**
         * 针对评论
         */
        public static final String COMMENT = "COMMENT";
        /**
         * 其他
         */
        public static final String OTHER = "OTHER";
    }

    /**
     * Each endpoint is HOST_URL followed by a path, so changing HOST_URL changes all of them; each
     * sum is a constant expression, so the full string is fixed at compile time.
     */
    public class Urls {
        public static final String HOST_URL = "https://203.0.113.10/api";

        /**
         * Names and paths do not always match: for example, insecure_login is /insecure/signin and
         * insecure_vcode is /insecure/sms/verify_code.
         */
        public static final String insecure_login = HOST_URL + "/insecure/signin";
        public static final String insecure_forget = HOST_URL + "/insecure/forget";
        public static final String insecure_self = HOST_URL + "/insecure/self";
        public static final String insecure_update = HOST_URL + "/insecure/update";
        public static final String insecure_register = HOST_URL + "/insecure/register";
        public static final String insecure_vcode = HOST_URL + "/insecure/sms/verify_code";
        public static final String insecure_adviceList = HOST_URL + "/insecure/adviceList";
        public static final String insecure_cleanAdvice = HOST_URL + "/insecure/cleanAdvice";
        public static final String insecure_resetPassword = HOST_URL + "/insecure/resetPassword";
        public static final String insecure_version = HOST_URL + "/insecure/version";
        public static final String insecure_uploadImg = HOST_URL + "/insecure/uploadImg";

        public static final String question_list = HOST_URL + "/question/list";
        public static final String question_ceate = HOST_URL + "/question/create";
        public static final String question_setTop = HOST_URL + "/question/setTop";
        /**
         * question_gongbu maps to /question/publish, and question_feedback (below) maps to
         * /question/saveFeedback.
         */
        public static final String question_gongbu = HOST_URL + "/question/publish";
        public static final String question_respondList = HOST_URL + "/question/respondList";
        public static final String question_questionReplyList = HOST_URL + "/question/questionReplyList";
        public static final String question_questionRespondList = HOST_URL + "/question/questionRespondList";
        public static final String question_commentList = HOST_URL + "/question/commentList";
        public static final String question_detail = HOST_URL + "/question/detail";
        public static final String question_participationList = HOST_URL + "/question/participationList";
        public static final String question_publishList = HOST_URL + "/question/publishList";
        public static final String question_feedback = HOST_URL + "/question/saveFeedback";
        public static final String question_report = HOST_URL + "/question/report";
        public static final String question_selectCorrectRespond = HOST_URL + "/question/selectCorrectRespond";
        public static final String question_searchCorrectRespond = HOST_URL + "/question/searchCorrectRespond";
        /**
         * Lives under /question/reasons/ rather than a top-level path.
         */
        public static final String reason_list = HOST_URL + "/question/reasons/list";

        public static final String theme_list = HOST_URL + "/theme/list";

        /**
         * The firend_ constants point to paths under /friend/, so a search for "friend" among the
         * constant names misses them.
         */
        public static final String firend_memberList = HOST_URL + "/friend/memberList";
        public static final String firend_checkList = HOST_URL + "/friend/checkList";
        public static final String firend_apply = HOST_URL + "/friend/apply";
        public static final String firend_check = HOST_URL + "/friend/check";
        public static final String firend_remove = HOST_URL + "/friend/remove";
        public static final String firend_self = HOST_URL + "/friend/self";
        public static final String firend_msg = HOST_URL + "/friend/msg";

        public static final String community_list = HOST_URL + "/community/list";
        public static final String community_detail = HOST_URL + "/community/detail";
        public static final String community_sendMsg2All = HOST_URL + "/community/sendMsg2All";
        /**
         * community_createdList is /community/created, community_joinList is /community/join, and
         * community_applyList is /community/checkList.
         */
        public static final String community_createdList = HOST_URL + "/community/created";
        public static final String community_auth = HOST_URL + "/community/auth";
        public static final String community_authDetail = HOST_URL + "/community/auth/detail";
        public static final String community_create = HOST_URL + "/community/create";
        public static final String community_update_desc = HOST_URL + "/community/updateDesc";
        public static final String community_removeAdministration = HOST_URL + "/community/removeAdministration";
        public static final String community_joinList = HOST_URL + "/community/join";
        public static final String community_apply = HOST_URL + "/community/apply";
        public static final String community_setAdministration = HOST_URL + "/community/setAdministration";
        public static final String community_removeConsumer = HOST_URL + "/community/removeConsumer";
        public static final String community_applyList = HOST_URL + "/community/checkList";
        public static final String community_check = HOST_URL + "/community/check";
        public static final String community_isJoin = HOST_URL + "/community/isJoin";
        public static final String community_member_list = HOST_URL + "/community/memberList";
        public static final String community_dissolve = HOST_URL + "/community/dissolve";

        public static final String reply_add_comment = HOST_URL + "/reply/addComment";
        public static final String reply_add_respond = HOST_URL + "/reply/addRespond";
        public static final String reply_removeComment = HOST_URL + "/reply/removeComment";
        public static final String reply_removeRespond = HOST_URL + "/reply/removeRespond";



    }

    /**
     * Ten items per page for any list request that reads it.
     */
    public static final int PAGE_SIZE = 10;
}

/*
 * Turns URLs that the app reports into scheduled or cancelled local notifications of three kinds:
 * stamina recovery, story clear and heroine birthday. setLocalPush picks the kind from the URL and
 * reads query parameters through JsgCommonHelper.get_parameter. It fills a per-character message
 * template with the heroine name and hands the message, a delay in milliseconds and a type code to
 * AlertSender. localPushMessageFileRead fills the message lists from a key=value text file, trying
 * the app data directory before the bundled asset; until then each list lookup is caught and
 * leaves the message empty. The class also persists the button flag in SharedPreferences and sets
 * the master switch held on WebviewActivity.
 */
package com.renralia.joshige.cind.en.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.renralia.joshige.cind.en.R;
import com.renralia.joshige.cind.en.WebviewActivity;
import com.renralia.joshige.cind.en.util.JsgCommonHelper;
import com.renralia.joshige.cind.en.util.UriWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * An instance starts with every list null, so localPushMessageFileRead has to run on the same
 * instance before setLocalPush for notifications to carry text.
 */
public class LocalPushHelper {
    // ローカルプッシュ系

    // 生年月日の何日前に通知を飛ばすか
    public final static int NOTIFICATION_DAY_LEG_DATE = -7;
    // 設定された日付の何時に通知を飛ばすか
    public final static int NOTIFICATION_DAY_PUSH_TIME = 10;

    // スタミナ回復/ストーリークリア/ヒロイン誕生日通知の種別
    public static final int LOCAL_PUSH_TYPE_STAMINA_RECOVERY = 1;
    /**
     * These type codes are also the keys of NotificationSettings.getChannelIdByTag, so a new type
     * needs an entry there or its channel lookup returns null.
     */
    public static final int LOCAL_PUSH_TYPE_STORY_CLEAR = 2;
    public static final int LOCAL_PUSH_TYPE_HAPPY_BIRTHDAY = 3;

    // ストーリークリア時用ストーリー分岐種別
    private final static int STORY_BRANCH_TYPE_HAPPY       = 11;
    /**
     * Compared with the parsed story branch parameter; any other value, including the 0 used for a
     * missing or unparsable parameter, neither schedules nor cancels anything.
     */
    private final static int STORY_BRANCH_TYPE_SUPER_HAPPY = 12;
    private final static int STORY_BRANCH_TYPE_SECRET_HAPPY = 13;
    // 通知の呼び出しパラメータ名
    public final static String PARAM_NAME_NOTIFICATION_TYPE = "type";
    public final static String PARAM_NAME_NOTIFICATION_MESSAGE = "message";
    public final static String PARAM_NAME_NOTIFICATION_DELAY   = "delay";
    public final static String PARAM_NAME_NOTIFICATION_DATE    = "date";
    // ストーリークリア時プッシュまでのミリ秒数(1時間)
    private final static int STORY_END_PUSH_TIME = 3600000;
    // 定数宣言
    private final static String LOCAL_PUSH_HEROIN_NAME = "[HEROIN_NAME]";
    // 設定時に渡す用メッセージArray
    private ArrayList<String> fesRecoveryList;
    /**
     * Each list is indexed by the number in its message-file key, with gaps padded by empty
     * strings in putMessage; all are null until a read succeeds and again after a failed one.
     */
    private ArrayList<String> originalRecoveryList;
    private ArrayList<String> superHappyEndList;
    private ArrayList<String> happyEndList;
    private ArrayList<String> secretHappyEndList;
    private ArrayList<String> birthdayList;
    // 設定時に渡す用ヒロイン名Array
    private ArrayList<String> heroinNameList;

    private String siteUrl;

    private Context mContext;
    private JsgCommonHelper mJoshigeCommonIf;
    private AlertSender mLocalPushSendIf;
    /**
     * Rebuilt on every messageLineRead as the app's data directory plus a separator.
     */
    private String downloadDirectory = "";
    public LocalPushHelper(Context context){
        mContext = context;
        mJoshigeCommonIf = new JsgCommonHelper(mContext);
        mLocalPushSendIf = new AlertSender(mContext);
        // The test site URL is used only when the debug_flag resource is exactly "1"; the chosen
        // prefix is what the story-clear and mypage paths are matched against.
        siteUrl = (mContext.getString(R.string.debug_flag).equals("1")) ? mContext.getString(R.string.site_test_url) : mContext.getString(R.string.site_url);

    }

    // アプリからローカルプッシュタイプ決定
    public void setLocalPush(String url) {
        // URLs without a query string are ignored; urlParam keeps the leading '?', and it is
        // passed to every handler.
        int position_start = url.indexOf("?");
        if (position_start != -1) {
            // パラメータ取得
            String urlParam = url.substring(position_start);
            // The stamina check looks at the whole URL and runs before the path checks, so a
            // story-clear or mypage URL that carries the stamina parameter is handled as stamina
            // recovery.
            if (url.indexOf(mContext.getString(R.string.stamina_recovery_interval_param)) != -1) {
                // スタミナ回復
                setLocalPushRecovery(urlParam);
            } else if (UriWrapper.containsPath(url, siteUrl + mContext.getString(R.string.story_clear_url))) {
                // ストーリークリア
                setLocalPushStoryClear(urlParam);
            } else if (UriWrapper.containsPath(url, siteUrl + mContext.getString(R.string.mypage_url))) {
                // ヒロイン誕生日
                setLocalPushBirthday(urlParam);
            }
        }
    }

    // スタミナ回復用メッセージ設定
    private void setLocalPushRecovery(String urlParam)
    {
        String localPushMessage = "";
        int staminaRecoveryTimeInterval = 0;
        int charaId = 0;

        String recoveryTimeString = mJoshigeCommonIf.get_parameter(urlParam,mContext.getString(R.string.stamina_recovery_interval_param));
        // A non-empty value is read as seconds and converted to milliseconds, e.g. "1800" gives
        // 1,800,000; the product is an int, so the seconds must stay within int range after
        // multiplying by 1000.
        if (!recoveryTimeString.equals("")) {
            try {
                staminaRecoveryTimeInterval = Integer.valueOf(recoveryTimeString) * 1000;
            } catch (Exception e) {
                // An unparsable value keeps the interval at 0, which sends control to the cancel
                // branch below.
                staminaRecoveryTimeInterval = 0;
            }
        }

        if (staminaRecoveryTimeInterval > 0) {
            // そのヒロインのIDが分かればそのヒロイン専用のメッセージを設定
            // オリジナルか
            if (urlParam.indexOf(mContext.getString(R.string.original_chara_id_param)) != -1) {
                // The original-character parameter is tested before the fes one, so a query
                // carrying both uses the original list; an index past the list's end or a null
                // list is caught and leaves the message empty.
                String charaType = mContext.getString(R.string.original_chara_id_param);
                charaId = getCharaId(urlParam, charaType);
                try {
                    localPushMessage = originalRecoveryList.get(charaId);
                } catch (Exception e) {}
            }
            // フェスか
            else if (urlParam.indexOf(mContext.getString(R.string.fes_chara_id_param)) != -1) {
                String charaType = mContext.getString(R.string.fes_chara_id_param);
                charaId = getCharaId(urlParam, charaType);
                try {
                    localPushMessage = fesRecoveryList.get(charaId);
                } catch (Exception e) {}
            }

            // Resolved even when no message was found, so charaId stays 0 if neither character
            // parameter is present.
            String heroinName = getHeroinName(urlParam, charaId);

            // [HEROIN_NAME]をヒロイン名へ置換
            localPushMessage = localPushMessage.replace(LOCAL_PUSH_HEROIN_NAME, heroinName);
            // プッシュ設定
            mLocalPushSendIf.localPushInJava(localPushMessage, staminaRecoveryTimeInterval, LOCAL_PUSH_TYPE_STAMINA_RECOVERY);
        } else {
            // A missing, zero or unparsable interval cancels any pending stamina notice instead of
            // scheduling one.
            mLocalPushSendIf.localPushCancelInJava(LOCAL_PUSH_TYPE_STAMINA_RECOVERY);
        }
    }

    // ストーリークリア用メッセージ設定
    private void setLocalPushStoryClear (String urlParam)
    {
        String localPushMessage = "";
        int storyBranchType = 0;
        // 処理開始

        try {
            // A missing or non-numeric parameter is caught and becomes 0, which skips the whole
            // handler.
            storyBranchType = Integer.valueOf(mJoshigeCommonIf.get_parameter(urlParam, mContext.getString(R.string.story_branch_type_param)));
        } catch (Exception e) {
            storyBranchType = 0;
        }

        if (storyBranchType != 0) {
            String charaType = mContext.getString(R.string.chara_id_param);
            // The same chara_id_param is read by the birthday handler.
            int charaId = getCharaId(urlParam, charaType);

            switch (storyBranchType) {
                case STORY_BRANCH_TYPE_HAPPY:
                    try {
                        localPushMessage = happyEndList.get(charaId);
                    } catch (Exception e) {
                    }
                    break;
                case STORY_BRANCH_TYPE_SUPER_HAPPY:
                    try {
                        localPushMessage = superHappyEndList.get(charaId);
                    } catch (Exception e) {
                    }
                    break;
                case STORY_BRANCH_TYPE_SECRET_HAPPY:
                    try {
                        localPushMessage = secretHappyEndList.get(charaId);
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
            }

            // Scheduling happens only when a template was found and is non-empty; an empty padded
            // slot from putMessage also skips it.
            if (!localPushMessage.equals("")) {
                String heroinName = getHeroinName(urlParam, charaId);
                // Fixed delay of 3,600,000 ms, i.e. one hour after the clear.
                int pushInterval = STORY_END_PUSH_TIME;
                localPushMessage = localPushMessage.replace(LOCAL_PUSH_HEROIN_NAME, heroinName);
                mLocalPushSendIf.localPushInJava(localPushMessage, pushInterval, LOCAL_PUSH_TYPE_STORY_CLEAR);
            }
        }
    }

    // ヒロイン誕生日用メッセージ＆プッシュ通知発動設定
    private void setLocalPushBirthday(String urlParam)
    {
        Date date;
        Calendar pushCal;
        // The value is read as digits with the month at characters 4–5 and the day at 6–7; a
        // shorter or non-numeric value throws out of this method uncaught. Example: digits 0315
        // there give Calendar month index 2 and day 15.
        String birthday = mJoshigeCommonIf.get_parameter(urlParam,mContext.getString(R.string.heroin_birthday_param));
        if(!birthday.equals("")) {
            // 処理開始
            int birthday_month = (Integer.valueOf(birthday.substring(4, 6)) - 1);
            int birthday_day   = Integer.valueOf(birthday.substring(6, 8));
            int month_offset   = 0;
            int year_offset    = 0;
            String localPushMessage = "";
            date = new Date();
            Calendar nowCal = Calendar.getInstance();
            nowCal.setTime(date);

            // Decides whether this year's push moment, the birthday at NOTIFICATION_DAY_PUSH_TIME
            // o'clock, is still ahead. It is ahead when the birthday month is later, or the month
            // is the same and the day is later, or it is the same day before that hour; otherwise
            // next year is used.
            boolean year_flag = true;

            // ボタン設定時から見て、次の誕生日が的確に算出されているかを調べる
            // offsetを算出
            month_offset = birthday_month - nowCal.get(Calendar.MONTH); // 月のoffset
            // A negative offset with the current month later than the birthday month falls to the
            // final else, so the birthday has passed and year_offset becomes 1.
            if (month_offset == 0) {
                // 月が同じ(=誕生日が同じ月)なら
                if (birthday_day == nowCal.get(Calendar.DAY_OF_MONTH)) {
                    // 日も同じ(=誕生日)なら
                    if (nowCal.get(Calendar.HOUR_OF_DAY) < NOTIFICATION_DAY_PUSH_TIME) {
                        // 時刻が指定通知時刻を過ぎていないなら
                        year_flag = true;
                    }
                    else {
                        // 時刻が指定通知時刻を過ぎているなら(=今年の通知は完了している)
                        year_flag = false;
                    }
                }
                else if (nowCal.get(Calendar.DAY_OF_MONTH) < birthday_day) {
                    // 誕生日が来ていなかったら
                    year_flag = true;
                }
                else {
                    // 誕生日が過ぎていたら
                    year_flag = false;
                }
            }
            else if(nowCal.get(Calendar.MONTH) < birthday_month) {
                // 誕生日が来ていなかったら
                year_flag = true;
            }
            else {
                // 誕生日が過ぎていたら
                year_flag = false;
            }

            // 来年の日付を設定
            if (year_flag) {
                year_offset = 0;
            }
            else {
                // 誕生日を過ぎていたら来年へ
                year_offset = 1;
            }

            // 誕生日日付設定＋時刻設定
            pushCal = Calendar.getInstance();
            // Calendar.set leaves the milliseconds from getInstance in place. A lenient Calendar
            // rolls a day that doesn't exist in that year, such as the 29th of February, into the
            // next month.
            pushCal.set((nowCal.get(Calendar.YEAR) + year_offset), birthday_month, birthday_day, NOTIFICATION_DAY_PUSH_TIME, 0, 0);

            // 通知日時算出
            Calendar legCal = (Calendar) pushCal.clone();
            // Start of the scheduling window: 7 days before the push moment.
            legCal.add(Calendar.DAY_OF_MONTH, NOTIFICATION_DAY_LEG_DATE);

            // A notice is scheduled only when now falls inside the 7 days before the push moment;
            // earlier visits schedule nothing and leave any existing birthday notice alone.
            if(nowCal.after(legCal)) {
                // 現在時刻がこれより過去なら通知を設定しない
                String charaType = mContext.getString(R.string.chara_id_param);
                int charaId = getCharaId(urlParam, charaType);

                String heroinName = getHeroinName(urlParam, charaId);
                // The year choice above keeps the push moment ahead of now, and inside the window
                // the delay is at most about 604,800,000 ms (7 days), which fits in an int.
                int started = (int) (pushCal.getTimeInMillis() - nowCal.getTimeInMillis());

                // そのヒロイン専用のメッセージを設定
                try{
                    localPushMessage =  birthdayList.get(charaId);
                    // [HEROIN_NAME]をヒロイン名へ置換
                    localPushMessage = localPushMessage.replace(LOCAL_PUSH_HEROIN_NAME, heroinName);
                }
                catch(Exception e){
                    // A failed lookup still schedules the notice, with empty text.
                    localPushMessage = "";
                }
                mLocalPushSendIf.localPushInJava(localPushMessage, started, LOCAL_PUSH_TYPE_HAPPY_BIRTHDAY);
            }

        }
    }


    // ヒロインID取得共通処理
    private int getCharaId(String urlParam, String charaType)
    {
        // Returns the parsed id only when 0 <= id < heroinNameList.size(). A parse failure, an
        // out-of-range id or a null heroinNameList (its NullPointerException is caught) all give
        // 0. The message lists are not checked here, so their lookups still need their own
        // catches.
        int charaId         = 0;
        try {
            int charaTypeId = Integer.valueOf(mJoshigeCommonIf.get_parameter(urlParam,charaType));
            if (heroinNameList.size() > charaTypeId && charaTypeId >= 0) {
                charaId = charaTypeId;
            }
        } catch (Exception e) {
            charaId = 0;
        }
        return charaId;
    }


    // ヒロイン名取得共通処理
    private String getHeroinName(String urlParam, int charaId) {
        // ユーザネームがある場合
        String heroinName = mJoshigeCommonIf.get_parameter(urlParam,  mContext.getString(R.string.heroin_name_param));
        // URLDecoder.decode turns percent escapes into characters and '+' into a space.
        if (!heroinName.equals("")) {
            try {
                heroinName = URLDecoder.decode(heroinName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }

        // 変数が空ならmessage.iniからヒロイン名を設定
        if (heroinName.equals("") && heroinNameList != null) {
            //ヒロイン名なしは「you」表記
            heroinName = "you";
            // "you" remains only when the list lookup throws. If heroinNameList is null and the
            // query has no name, the method returns an empty string.
            try {
                heroinName =  heroinNameList.get(charaId);
            } catch (Exception e) {}
        }

        return heroinName;
    }




    // 全ローカルプッシュ解除
    public void cancelAllLocalPush(){
        // Cancels each of the three types one by one through AlertSender.
        mLocalPushSendIf.localPushCancelInJava(LOCAL_PUSH_TYPE_STAMINA_RECOVERY);
        mLocalPushSendIf.localPushCancelInJava(LOCAL_PUSH_TYPE_STORY_CLEAR);
        mLocalPushSendIf.localPushCancelInJava(LOCAL_PUSH_TYPE_HAPPY_BIRTHDAY);
    }

    // ボタン押下状態をSPに保存
    public void saveLocalPushFlag(){
        // The value saved is the static WebviewActivity.localPushButtonSetting, not a parameter.
        SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_local_push), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(mContext.getString(R.string.preference_key_local_push_flag), WebviewActivity.localPushButtonSetting);
        // commit() writes synchronously; its boolean result is not checked.
        editor.commit();
    }

    // ボタン押下状態をSPから取得
    public boolean checkLocalPushFlag(){
        SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_local_push), Context.MODE_PRIVATE);
        // Returns true when nothing has been saved yet.
        boolean returnValue = pref.getBoolean(mContext.getString(R.string.preference_key_local_push_flag), true);
        return returnValue;
    }

    public void setLocalPushNotice(String localPushSetting) {

        // Any value other than "1", including "0", disables the notices and cancels all three
        // types; a null argument throws NullPointerException at equals.
        if(localPushSetting.equals("1")) {
            // ローカルプッシュ通知を取得するように設定
            WebviewActivity.localPushMasterSetting  = true;
        }
        else {
            // ローカルプッシュ通知を取得しないように設定
            WebviewActivity.localPushMasterSetting  = false;
            // ローカルプッシュの通知を解除
            cancelAllLocalPush();
        }
    }

    //ローカルプッシュ用文言のファイル読み込み処理
    public void localPushMessageFileRead(String fileName) {
        // 初期化
        heroinNameList = null;
        originalRecoveryList = null;
        fesRecoveryList = null;
        superHappyEndList = null;
        happyEndList = null;
        secretHappyEndList = null;
        birthdayList = null;
        messageLineRead(fileName, false);
        // A null heroinNameList means the downloaded file was missing or failed to parse, so the
        // bundled asset of the same name is read. A file that reads cleanly but has no
        // heroine-name lines leaves an empty list and no fallback.
        if(heroinNameList == null) {
            messageLineRead(fileName, true);
        }
    }

    // ローカルプッシュ文言ファイル読み込み処理
    private void messageLineRead(String fileName,boolean readAsset) {

        try {
            // The downloaded file is looked up directly in the app's data directory, not in a
            // subfolder.
            downloadDirectory = mContext.getApplicationInfo().dataDir + File.separator;
            FileInputStream inputFile; // FileInputStreamオブジェクト
            BufferedReader br;        // BufferedReader宣言

            if(!readAsset) {
                inputFile = new FileInputStream(new File(downloadDirectory, fileName));
                // InputStreamReader without a charset uses the platform default, which is UTF-8 on
                // Android.
                br = new BufferedReader(new InputStreamReader(inputFile));
            }
            else {
                AssetManager assetManager = mContext.getResources().getAssets();
                InputStream stream = assetManager.open(fileName);
                br = new BufferedReader(new InputStreamReader(stream));
            }
            // ファイル読み込みとリスト格納
            heroinNameList = new ArrayList<>();
            // The lists are created only after the stream opens, so a missing file leaves them
            // null.
            originalRecoveryList = new ArrayList<>();
            fesRecoveryList = new ArrayList<>();
            superHappyEndList = new ArrayList<>();
            happyEndList = new ArrayList<>();
            secretHappyEndList = new ArrayList<>();
            birthdayList = new ArrayList<>();
            String line = br.readLine();
            String message = "";
            // Lines without '=' and lines matching no known prefix are skipped; keys are matched
            // by prefix in a fixed order, so a line goes to the first prefix it starts with.
            while (line != null) {
                // 現在の行から"="を検索し、見つかった位置を変数positionに格納する
                int position = line.indexOf("=");
                // The message is everything after the first '='. Without '=', position is -1 and
                // substring(0) returns the whole line, but the check below discards it.
                message = line.substring(position +1);
                // "="が見つかったか
                if (-1 != position) {
                    // ヒロイン名
                    if (line.startsWith(mContext.getString(R.string.heroin_name))) {
                        // Stripping the prefix leaves "N=text" for getMessageNumber. Example:
                        // prefix + "3=Hi" becomes "3=Hi", which stores "Hi" at index 3.
                        line = line.replace(mContext.getString(R.string.heroin_name), "");
                        // A non-numeric number throws NumberFormatException, which is caught below
                        // and discards the whole file.
                        int messageNumber = getMessageNumber(line);
                        putMessage(heroinNameList, messageNumber, message);
                    }
                    else {
                        if (line.startsWith(mContext.getString(R.string.original_stamina_recovery))) {
                            line = line.replace(mContext.getString(R.string.original_stamina_recovery), "");
                            int messageNumber = getMessageNumber(line);
                            putMessage(originalRecoveryList, messageNumber, message);
                        }
                        else {
                            if (line.startsWith(mContext.getString(R.string.fes_stamina_recovery))) {
                                line = line.replace(mContext.getString(R.string.fes_stamina_recovery), "");
                                int messageNumber = getMessageNumber(line);
                                putMessage(fesRecoveryList, messageNumber, message);
                            }
                            else {
                                if (line.startsWith(mContext.getString(R.string.happy_end_clear))) {
                                    line = line.replace(mContext.getString(R.string.happy_end_clear), "");
                                    int messageNumber = getMessageNumber(line);
                                    putMessage(happyEndList, messageNumber, message);
                                }
                                else {
                                    if (line.startsWith(mContext.getString(R.string.super_happy_end_clear))) {
                                        line = line.replace(mContext.getString(R.string.super_happy_end_clear), "");
                                        int messageNumber = getMessageNumber(line);
                                        putMessage(superHappyEndList, messageNumber, message);
                                    }
                                    else {
                                        if (line.startsWith(mContext.getString(R.string.secret_happy_end_clear))) {
                                            line = line.replace(mContext.getString(R.string.secret_happy_end_clear), "");
                                            int messageNumber = getMessageNumber(line);
                                            putMessage(secretHappyEndList, messageNumber, message);
                                        }
                                        else {
                                            if (line.startsWith(mContext.getString(R.string.heroin_birthday))) {
                                                line = line.replace(mContext.getString(R.string.heroin_birthday), "");
                                                int messageNumber = getMessageNumber(line);
                                                putMessage(birthdayList, messageNumber, message);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // ファイル内容の次の行を取得しline変数へ格納する
                line = br.readLine();
            }
            // 終了したらbrを閉じる
            br.close();
        }
        // ファイル読み込み失敗
        catch (FileNotFoundException error) {
            // Missing file: every list goes back to null, which triggers the asset fallback in
            // localPushMessageFileRead.
            heroinNameList = null;
            originalRecoveryList = null;
            fesRecoveryList = null;
            superHappyEndList = null;
            happyEndList = null;
            secretHappyEndList = null;
            birthdayList = null;
        }
        catch (IOException | NumberFormatException error) {
            // Read errors or a bad key number also null every list, discarding lines already
            // stored.
            heroinNameList = null;
            originalRecoveryList = null;
            fesRecoveryList = null;
            superHappyEndList = null;
            happyEndList = null;
            secretHappyEndList = null;
            birthdayList = null;
        }
    }
    // 次キー番号までリストの末尾から空文字を登録し、messageを格納する(同じキーは後の行で上書き)
    private void putMessage(ArrayList<String> list, int messageNumber, String message) {
        // Pads the list with empty strings up to messageNumber. Example: size 1 and number 3 add
        // slots 1, 2 and 3, then set slot 3; a repeated number overwrites the earlier line's text.
        for (int count = list.size(); count <= messageNumber; count++) {
            list.add(count, "");
        }
        list.set(messageNumber, message);
    }

    // iniファイルの1行から番号を抽出して返すメソッド
    private int getMessageNumber(String line) {
        // 返却値初期化
        int returnValue = 0;
        // 行の先頭1文字を取得
        String check = line.substring(0, 1);
        // 行の先頭が=始まりでなければ処理
        if(check.equals("=") == false) {
            // Callers pass only lines that still contain '=', so position is found.
            int position = line.indexOf("=");
            // 切り出し
            String messageId = line.substring(0, position);
            // A key with no digits before '=' maps to index 0.
            if (messageId.equals("") == false) {
                returnValue = Integer.parseInt(messageId);
            }
        }
        return returnValue;
    }


}

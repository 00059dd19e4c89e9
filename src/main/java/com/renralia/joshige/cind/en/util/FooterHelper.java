/*
 * Chooses and applies the three-button footer of the web view screen from the page URL.
 * FooterConfFileRead loads URL patterns for ten sections into lists, first from a downloaded file
 * in the app data directory and then from the bundled asset of the same name if that fails.
 * checkFooterUrl matches the current URL against those lists and stores a footer mode. setFooter
 * then sets each button's image, target URL and enabled state on the static buttons of
 * WebviewActivity. Button targets are kept in three fields read back by getFooterUrl, and a saved
 * preference flag, when true, enables all buttons at once.
 */
package com.renralia.joshige.cind.en.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.renralia.joshige.cind.en.R;
import com.renralia.joshige.cind.en.WebviewActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FooterHelper {

    /**
     * Helper for common app data: it matches URLs against the pattern lists, wraps button URLs
     * through setJsgUrl or setSiteUrl, and supplies the SNS id appended to the bbs URL.
     */
    JsgCommonHelper mJoshigeCommonIf;

    /**
     * Mode chosen by checkFooterUrl from the footermode integer resources; it stays 0 until that
     * method first runs.
     */
    private int footerType;

    // パターンを記述した一覧を保持する変数
    private ArrayList<String> mypagePatternList;
    /**
     * Like mypagePatternList, this list and the ones below are rebuilt by every PatternLineRead
     * call and set to null when that read fails.
     */
    private ArrayList<String> closetPatternList;
    private ArrayList<String> roomPatternList;
    private ArrayList<String> shopPatternList;
    private ArrayList<String> matePatternList;
    private ArrayList<String> bbsPatternList;
    private ArrayList<String> rankingPatternList;
    private ArrayList<String> albumPatternList;
    private ArrayList<String> letterPatternList;
    private ArrayList<String> battlePatternList;

    /**
     * Values of the type argument of setFooter; a type matching none of these cases leaves all
     * three buttons disabled unless recomendLink is true.
     */
    private static final int MYPAGE_TYPE = 1;
    private static final int CLOSET_TYPE = 2;
    private static final int ROOM_TYPE = 3;
    private static final int SHOP_TYPE = 4;
    private static final int MATE_TYPE = 5;
    private static final int BBS_TYPE = 6;
    private static final int RANKING_TYPE = 7;
    private static final int ALBUM_TYPE = 8;
    private static final int LETTER_TYPE = 9;
    private static final int BATTLE_TYPE = 10;
    private static final int ETC_TYPE = 13;

    /**
     * Button indexes used by the single-button setters and by getFooterUrl; any other index is
     * ignored, and getFooterUrl returns null for it.
     */
    private static final int FOOTER_NUMBER_FIRST = 1;
    private static final int FOOTER_NUMBER_SECOND = 2;
    private static final int FOOTER_NUMBER_THIRD = 3;

    Context mContext;

    // フッター設定ファイル名
    private String footer_conf_file_name = "";
    /**
     * Application data directory plus a separator, filled on each PatternLineRead call; the
     * downloaded config file is looked up there.
     */
    private String downloadDirectory = "";

    /**
     * These are also setFooter case values, numbered after BATTLE_TYPE, with ETC_TYPE above as 13.
     */
    private static final int JSG_TYPE = 12;
    private static final int TRANSFER_TYPE = 11;
    private String recomendUrl; //推奨づけ用
    /**
     * Targets of the three buttons after wrapping by setJsgUrl or setSiteUrl; they are null until
     * setFooter or a setFooterUrl call assigns them.
     */
    private String firstButtonUrl;
    private String secondButtonUrl;
    private String thirdButtonUrl;
    /**
     * Site root picked in the fallback branch of checkFooterUrl from the debug flag, and compared
     * with the current URL there.
     */
    private String jsgUrl;

    // ゲッチュ推奨用
    private String appId;

    /**
     * Preference key under which saveReleaseAllButton stores the all-buttons flag and
     * checkReleaseAllButton reads it.
     */
    private static final String PREFERENCE_KEY_STATUS = "ButtonStatus";

    /**
     * Reads the debug flag once. Only the exact string "1" selects the test app id; any other
     * value selects the production id. The recommend URL is that resource's prefix with the chosen
     * id appended.
     */
    public FooterHelper(Context context){
        mContext = context;
        mJoshigeCommonIf = new JsgCommonHelper(mContext);

        String str = mContext.getString(R.string.debug_flag);
        Boolean debug_flag = str.equals("1");
        if(debug_flag) {
            appId= mContext.getString(R.string.test_app_id);
        }else {
            appId=  mContext.getString(R.string.app_id);
        }

        // ゲッチュ推奨アクションURL設定
        recomendUrl = mContext.getString(R.string.jsg_recommend_url) + appId;

    }

    // フッターパターンとURLの照合
    public void checkFooterUrl(String currentUrl){

        // Lists are tried in this fixed order and the first list whose keywords match wins, so a
        // URL matching both mypage and closet patterns gets the mypage mode. The lists are filled
        // by FooterConfFileRead, so it has to run before this for any pattern to match.
        if(mJoshigeCommonIf.checkKeyWordList(mypagePatternList, currentUrl)){
            footerType = mContext.getResources().getInteger(R.integer.footermode_mypage);

        }else if(mJoshigeCommonIf.checkKeyWordList(closetPatternList, currentUrl)){
            footerType = mContext.getResources().getInteger(R.integer.footermode_closet);

        }else if(mJoshigeCommonIf.checkKeyWordList(roomPatternList, currentUrl)){
            footerType = mContext.getResources().getInteger(R.integer.footermode_room);

        }else if(mJoshigeCommonIf.checkKeyWordList(shopPatternList, currentUrl)){
            footerType = mContext.getResources().getInteger(R.integer.footermode_shop);

        }else if(mJoshigeCommonIf.checkKeyWordList(matePatternList, currentUrl)){
            footerType = mContext.getResources().getInteger(R.integer.footermode_mate);

        }else if(mJoshigeCommonIf.checkKeyWordList(bbsPatternList, currentUrl)){
            footerType = mContext.getResources().getInteger(R.integer.footermode_bbs);

        }else if(mJoshigeCommonIf.checkKeyWordList(rankingPatternList, currentUrl)){
            footerType = mContext.getResources().getInteger(R.integer.footermode_ranking);

        }else if(mJoshigeCommonIf.checkKeyWordList(albumPatternList, currentUrl)){
            footerType = mContext.getResources().getInteger(R.integer.footermode_album);

        }else if(mJoshigeCommonIf.checkKeyWordList(letterPatternList, currentUrl)){
            footerType = mContext.getResources().getInteger(R.integer.footermode_letter);

        }else if(mJoshigeCommonIf.checkKeyWordList(battlePatternList, currentUrl)){
            footerType = mContext.getResources().getInteger(R.integer.footermode_battle);

        }else{
            // No section list matched. The debug flag is read again on each call and picks the
            // test or production site. A URL that UriWrapper finds to contain that site's path
            // gets the transfer or jsg mode, and every other URL gets the etc mode.
            String str = mContext.getString(R.string.debug_flag);
            Boolean debug_flag = str.equals("1");
            if(debug_flag) {
                jsgUrl=mContext.getString(R.string.joshige_test_url);
            }else {
                jsgUrl=mContext.getString(R.string.joshige_url);
            }

            if(UriWrapper.containsPath(currentUrl, jsgUrl)) {
                // The static transfer flag of WebviewActivity splits the same site URL into two
                // modes.
                if (WebviewActivity.transfer) {
                    footerType = mContext.getResources().getInteger(R.integer.footermode_transfer);
                } else {
                    footerType = mContext.getResources().getInteger(R.integer.footermode_jsg);
                }
            }
            else{
                footerType = mContext.getResources().getInteger(R.integer.footermode_etc);
            }
        }

    }


    // フッターの種類を返す
    public int getFooterType(){
        // Returns the mode stored by the last checkFooterUrl call; it is not recomputed here.
        return footerType;
    }

    // フッター種類でボタンを変更する
	/*
	 * [内容]  URLからフッターの種類ごとにボタンの背景,遷移先を変更する
	 * [引数]  フッターの種類
	 */
    @SuppressWarnings("incomplete-switch")
    public void setFooter(int type, boolean recomendLink){
        // Starting with every button disabled means each case only turns on what it allows, and a
        // type matching no case keeps all three off.
        setFooterEnable(false,false,false);
        mJoshigeCommonIf.loadAppStartData();

        // Cases compare against the *_TYPE constants, so a footermode resource value passed in
        // only takes effect if it equals one of them.
        switch(type){
            case MYPAGE_TYPE:
                // フッターのイメージ変更
                setFooterImage(R.drawable.closetbutton_draw , R.drawable.roombutton_draw, R.drawable.shopbutton_draw);
                // 遷移先の指定
                setFooterUrl(mContext.getString(R.string.closet_url), false,
                        mContext.getString(R.string.room_url) , false,
                        mContext.getString(R.string.shop_url), false);

                // 全ボタン開放済みかを判断
                if(!checkReleaseAllButton()){
                    // The three-button call comes before the single-button ones because it also
                    // switches buttons off; run after them, it would undo them. Example:
                    // mypageFlag and closetFlag true, roomFlag false gives the first button on,
                    // the second off and the third (shop) on.
                    if(WebviewActivity.mypageFlag){
                        setFooterEnable(false,false,true);
                    }
                    // closetFlag enables the closet button in the first slot, and roomFlag enables
                    // the room button in the second.
                    if(WebviewActivity.closetFlag){
                        setFooterEnable(FOOTER_NUMBER_FIRST,true);
                    }
                    if(WebviewActivity.roomFlag){
                        setFooterEnable(FOOTER_NUMBER_SECOND,true);
                    }
                }else{
                    // When the saved flag is true, the per-section flags are ignored and all three
                    // buttons are on; the same holds in every case except TRANSFER_TYPE.
                    setFooterEnable(true,true,true);
                }
                break;
            case CLOSET_TYPE:
                // フッターのイメージ変更
                setFooterImage(R.drawable.mypagebutton_draw , R.drawable.avatargachabutton_draw, R.drawable.roombutton_draw);
                // 遷移先の指定
                setFooterUrl(mContext.getString(R.string.mypage_url), false,
                        mContext.getString(R.string.avatar_gacha_url) ,false,
                        mContext.getString(R.string.room_url) ,false);

                // 全ボタン開放済みかを判断
                if(!checkReleaseAllButton()){
                    // The mypage button is on whatever the flags say. mypageFlag also turns on
                    // avatar gacha but switches room off, and roomFlag after it turns room back
                    // on. Example: mypageFlag false, roomFlag true gives the first and third
                    // buttons on and the second off.
                    setFooterEnable(FOOTER_NUMBER_FIRST , true);
                    if(WebviewActivity.mypageFlag){
                        setFooterEnable(true,true,false);
                    }
                    if(WebviewActivity.roomFlag){
                        setFooterEnable(FOOTER_NUMBER_THIRD , true);
                    }
                }else{
                    setFooterEnable(true,true,true);
                }
                break;

            case ROOM_TYPE:
                // フッターのイメージ変更
                setFooterImage(R.drawable.mypagebutton_draw , R.drawable.closetbutton_draw, R.drawable.interiorgachabutton_draw);
                // 遷移先の指定
                setFooterUrl(mContext.getString(R.string.mypage_url), false,
                        mContext.getString(R.string.closet_url) , false,
                        mContext.getString(R.string.interior_gacha_url), false);

                // 全ボタン開放済みかを判断
                if(!checkReleaseAllButton()){
                    // Same order rule: mypageFlag leaves only the first button on, then closetFlag
                    // and interiorgachaFlag each enable their own button.
                    setFooterEnable(FOOTER_NUMBER_FIRST , true);
                    if(WebviewActivity.mypageFlag){
                        setFooterEnable(true,false,false);
                    }
                    if(WebviewActivity.closetFlag){
                        setFooterEnable(FOOTER_NUMBER_SECOND , true);
                    }
                    if(WebviewActivity.interiorgachaFlag){
                        setFooterEnable(FOOTER_NUMBER_THIRD , true);
                    }
                }else{
                    setFooterEnable(true,true,true);
                }
                break;
            case SHOP_TYPE:
                // フッターのイメージ変更
                setFooterImage(R.drawable.mypagebutton_draw , R.drawable.closetbutton_draw, R.drawable.itembutton_draw);
                // 遷移先の指定
                setFooterUrl(mContext.getString(R.string.mypage_url), false,
                        mContext.getString(R.string.closet_url) , false,
                        mContext.getString(R.string.item_url), false);

                // 全ボタン開放済みかを判断
                if(!checkReleaseAllButton()){
                    // Here mypageFlag also enables the item button, and closetFlag alone controls
                    // the second one.
                    setFooterEnable(FOOTER_NUMBER_FIRST , true);
                    if(WebviewActivity.mypageFlag){
                        setFooterEnable(true,false,true);
                    }
                    if(WebviewActivity.closetFlag){
                        setFooterEnable(FOOTER_NUMBER_SECOND , true);
                    }
                }else{
                    setFooterEnable(true,true,true);
                }
                break;
            case MATE_TYPE:
                // フッターのイメージ変更
                setFooterImage(R.drawable.mypagebutton_draw , R.drawable.bbsbutton_draw, R.drawable.rankingbutton_draw);
                // 遷移先の指定
                setFooterUrl(mContext.getString(R.string.mypage_url), false,
                        mContext.getString(R.string.bbs_url) + mJoshigeCommonIf.getAppSnsId(), false,
                        mContext.getString(R.string.ranking_url), false);

                // 全ボタン開放済みかを判断
                if(!checkReleaseAllButton()){
                    // In this section and in the bbs, ranking, album and battle ones, mypageFlag
                    // turns all three buttons on; without it only the mypage button is usable.
                    setFooterEnable(FOOTER_NUMBER_FIRST , true);
                    if(WebviewActivity.mypageFlag){
                        setFooterEnable(true,true,true);
                    }
                }else{
                    setFooterEnable(true,true,true);
                }
                break;
            case BBS_TYPE:
                // フッターのイメージ変更
                setFooterImage(R.drawable.mypagebutton_draw , R.drawable.matebutton_draw, R.drawable.rankingbutton_draw);
                // 遷移先の指定
                setFooterUrl(mContext.getString(R.string.mypage_url), false,
                        mContext.getString(R.string.mate_url) , false,
                        mContext.getString(R.string.ranking_url), false);

                // 全ボタン開放済みかを判断
                if(!checkReleaseAllButton()){
                    setFooterEnable(FOOTER_NUMBER_FIRST , true);
                    if(WebviewActivity.mypageFlag){
                        setFooterEnable(true,true,true);
                    }
                }else{
                    setFooterEnable(true,true,true);
                }
                break;
            case RANKING_TYPE:
                // フッターのイメージ変更
                setFooterImage(R.drawable.mypagebutton_draw , R.drawable.matebutton_draw, R.drawable.bbsbutton_draw);
                // 遷移先の指定
                setFooterUrl(mContext.getString(R.string.mypage_url), false,
                        mContext.getString(R.string.mate_url) , false,
                        mContext.getString(R.string.bbs_url) + mJoshigeCommonIf.getAppSnsId(), false);

                // 全ボタン開放済みかを判断
                if(!checkReleaseAllButton()){
                    setFooterEnable(FOOTER_NUMBER_FIRST , true);
                    if(WebviewActivity.mypageFlag){
                        setFooterEnable(true,true,true);
                    }
                }else{
                    setFooterEnable(true,true,true);
                }
                break;
            case ALBUM_TYPE:
                // フッターのイメージ変更
                setFooterImage(R.drawable.mypagebutton_draw , R.drawable.letterbutton_draw, R.drawable.bbsbutton_draw);
                // 遷移先の指定
                setFooterUrl(mContext.getString(R.string.mypage_url), false,
                        mContext.getString(R.string.letter_url) , false,
                        mContext.getString(R.string.bbs_url) + mJoshigeCommonIf.getAppSnsId(), false);

                // 全ボタン開放済みかを判断
                if(!checkReleaseAllButton()){
                    setFooterEnable(FOOTER_NUMBER_FIRST , true);
                    if(WebviewActivity.mypageFlag){
                        setFooterEnable(true,true,true);
                    }
                }else{
                    setFooterEnable(true,true,true);
                }
                break;
            case LETTER_TYPE:
                // フッターのイメージ変更
                setFooterImage(R.drawable.mypagebutton_draw , R.drawable.battlebutton_draw, R.drawable.bbsbutton_draw);
                // 遷移先の指定
                setFooterUrl(mContext.getString(R.string.mypage_url), false,
                        mContext.getString(R.string.battle_footer_url) , false,
                        mContext.getString(R.string.bbs_url) + mJoshigeCommonIf.getAppSnsId(), false);

                // 全ボタン開放済みかを判断
                if(!checkReleaseAllButton()){
                    // mypageFlag enables the first and third buttons, while the battle button
                    // needs battleFlag.
                    setFooterEnable(FOOTER_NUMBER_FIRST , true);
                    if(WebviewActivity.mypageFlag){
                        setFooterEnable(true,false,true);
                    }
                    if(WebviewActivity.battleFlag){
                        setFooterEnable(FOOTER_NUMBER_SECOND , true);
                    }
                }else{
                    setFooterEnable(true,true,true);
                }
                break;
            case BATTLE_TYPE:
                // フッターのイメージ変更
                setFooterImage(R.drawable.mypagebutton_draw , R.drawable.shopbutton_draw, R.drawable.itembutton_draw);
                // 遷移先の指定
                setFooterUrl(mContext.getString(R.string.mypage_url), false,
                        mContext.getString(R.string.shop_url) , false,
                        mContext.getString(R.string.item_url), false);

                // 全ボタン開放済みかを判断
                if(!checkReleaseAllButton()){
                    setFooterEnable(FOOTER_NUMBER_FIRST , true);
                    if(WebviewActivity.mypageFlag){
                        setFooterEnable(true,true,true);
                    }
                }else{
                    setFooterEnable(true,true,true);
                }
                break;
            // All three URLs are empty, and there is no enable step or saved-flag check. The
            // buttons therefore stay disabled from the start of setFooter, even with the
            // all-buttons flag saved, and only recomendLink can turn the third one on.
            case TRANSFER_TYPE:
                // フッターのイメージ変更
                setFooterImage(R.drawable.mypagebutton_draw , R.drawable.roombutton_draw, R.drawable.shopbutton_draw);
                // 遷移先の指定
                setFooterUrl("", true,
                        "", true,
                        "", true);
                break;
            // The third button already points to recomendUrl, wrapped by setJsgUrl rather than
            // setSiteUrl, and it is enabled before the flags are checked, together with the first.
            case JSG_TYPE:
                // フッターのイメージ変更
                setFooterImage(R.drawable.mypagebutton_draw , R.drawable.roombutton_draw, R.drawable.btn_recomend_andr);
                // 遷移先の指定 3番目のフッターはゲッチュ推奨へのリンク追加
                setFooterUrl(mContext.getString(R.string.mypage_url), false,
                        mContext.getString(R.string.room_url),  false,
                        recomendUrl, true);
                // 全ボタン開放済みかを判断
                if(!checkReleaseAllButton()){
                    // Both stay on regardless of the flags. mypageFlag keeps the third button on
                    // while clearing the second, which roomFlag can then restore.
                    setFooterEnable(FOOTER_NUMBER_FIRST , true);
                    setFooterEnable(FOOTER_NUMBER_THIRD , true);
                    if(WebviewActivity.mypageFlag){
                        setFooterEnable(true,false,true);
                    }
                    if(WebviewActivity.roomFlag){
                        setFooterEnable(FOOTER_NUMBER_SECOND , true);
                    }
                }else{
                    setFooterEnable(true,true,true);
                }
                break;

            case ETC_TYPE:
                // フッターのイメージ変更
                setFooterImage(R.drawable.mypagebutton_draw , R.drawable.roombutton_draw, R.drawable.shopbutton_draw);
                // 遷移先の指定
                setFooterUrl(mContext.getString(R.string.mypage_url), false,
                        mContext.getString(R.string.room_url) , false,
                        mContext.getString(R.string.shop_url), false);

                // 全ボタン開放済みかを判断
                if(!checkReleaseAllButton()){
                    // Same pattern as the jsg case, except that the third button is shop and is
                    // only enabled through mypageFlag.
                    setFooterEnable(FOOTER_NUMBER_FIRST , true);
                    if(WebviewActivity.mypageFlag){
                        setFooterEnable(true,false,true);
                    }
                    if(WebviewActivity.roomFlag){
                        setFooterEnable(FOOTER_NUMBER_SECOND , true);
                    }
                }else{
                    setFooterEnable(true,true,true);
                }
                break;
        }

        // 3番目のボタンをゲッチュ推奨へのリンクにする
        if(recomendLink) {
            // Runs after the switch, so it overrides whatever the case set for the third button.
            // It enables that button even when the saved flag is false or the type matched no
            // case. The URL is rebuilt from the same resource and appId as recomendUrl.
            setFooterImage(FOOTER_NUMBER_THIRD, R.drawable.btn_recomend_andr);
            setFooterUrl(FOOTER_NUMBER_THIRD , mContext.getString(R.string.jsg_recommend_url) + appId, true);
            WebviewActivity.thirdButton.setEnabled(true);
        }
    }

    // フッターボタンの背景を変える
	/*
	 * [引数]
	 * フッターのどれを変更するかと,どの画像リソースにするかを引数にとる
	 */
    public void setFooterImage(int target, int resource){
        // A target other than 1 to 3 changes nothing.
        switch(target){
            case FOOTER_NUMBER_FIRST:
                WebviewActivity.firstButton.setBackgroundResource(resource);
                break;
            case FOOTER_NUMBER_SECOND:
                WebviewActivity.secondButton.setBackgroundResource(resource);
                break;
            case FOOTER_NUMBER_THIRD:
                WebviewActivity.thirdButton.setBackgroundResource(resource);
                break;
        }
    }

    // フッターボタンの背景を変える
	/*
	 * [引数]
	 * 3つのボタンそれぞれの画像リソースを引数にとる
	 */
    public void setFooterImage(int firstResource , int secondResource , int thirdResource){
        // All three backgrounds change together; setFooter uses this form for every case and the
        // single-button form only for the recommend override.
        WebviewActivity.firstButton.setBackgroundResource(firstResource);
        WebviewActivity.secondButton.setBackgroundResource(secondResource);
        WebviewActivity.thirdButton.setBackgroundResource(thirdResource);
    }


    // フッターのURLを取得する
    public String getFooterUrl(int target){
        // Stays null for an index outside 1 to 3; a valid index still gives null until a URL has
        // been set.
        String result = null;
        switch(target){
            case FOOTER_NUMBER_FIRST:
                result = firstButtonUrl;
                break;
            case FOOTER_NUMBER_SECOND:
                result = secondButtonUrl;
                break;
            case FOOTER_NUMBER_THIRD:
                result = thirdButtonUrl;
                break;
        }
        return result;
    }


    // フッターボタンのURLをセットする
	/*
	 * [引数]
	 * フッターのどれを変更するかと遷移先のURLを引数にとる
	 */
    public void setFooterUrl(int target, String url, boolean jsgUrl){
        // The boolean parameter shadows the jsgUrl field and only chooses setJsgUrl over
        // setSiteUrl; the field is neither read nor changed here.
        switch(target){
            case FOOTER_NUMBER_FIRST:
                if(jsgUrl){
                    firstButtonUrl = mJoshigeCommonIf.setJsgUrl(url);
                }else{
                    firstButtonUrl = mJoshigeCommonIf.setSiteUrl(url);
                }
                break;
            case FOOTER_NUMBER_SECOND:
                if(jsgUrl){
                    secondButtonUrl = mJoshigeCommonIf.setJsgUrl(url);
                }else{
                    secondButtonUrl = mJoshigeCommonIf.setSiteUrl(url);
                }
                break;
            case FOOTER_NUMBER_THIRD:
                if(jsgUrl){
                    thirdButtonUrl = mJoshigeCommonIf.setJsgUrl(url);
                }else{
                    thirdButtonUrl = mJoshigeCommonIf.setSiteUrl(url);
                }
                break;
        }
    }

    // フッターボタンのURLをセットする
	/*
	 * [引数]
	 * 3つのボタンそれぞれの遷移先のURLと、ゲッチュのURLかどうかを引数にとる
	 */
    public void setFooterUrl(String firstUrl , boolean first ,
                             String secondUrl , boolean second ,
                             String thirdUrl , boolean third){

        // Each flag independently picks the wrapping for its own URL, and all three fields are
        // overwritten on every call.
        if(first){
            firstButtonUrl = mJoshigeCommonIf.setJsgUrl(firstUrl);
        }else{
            firstButtonUrl = mJoshigeCommonIf.setSiteUrl(firstUrl);
        }

        if(second){
            secondButtonUrl = mJoshigeCommonIf.setJsgUrl(secondUrl);
        }else{
            secondButtonUrl = mJoshigeCommonIf.setSiteUrl(secondUrl);
        }
        if(third){
            thirdButtonUrl = mJoshigeCommonIf.setJsgUrl(thirdUrl);
        }else{
            thirdButtonUrl = mJoshigeCommonIf.setSiteUrl(thirdUrl);
        }
    }


    // ファイル読み込み
	/*
	 * 説明: フッター設定ファイルからパターンを読み込む
	 *          ダウンロード済みのファイルが読めない場合はassetsフォルダのものを読む
	 */
    public void FooterConfFileRead(){
        // The list is cleared first so that a null after the first attempt signals failure:
        // PatternLineRead nulls the lists on any read error, which triggers the asset fallback. A
        // downloaded file that opens but holds no patterns yields empty lists, so the asset copy
        // is then not read.
        mypagePatternList = null;
        PatternLineRead(false);
        if (mypagePatternList == null) {
            PatternLineRead(true);
        }

    }

    public void PatternLineRead(boolean checkFile){
        // Fresh lists are created on each call, so patterns from an earlier attempt never mix with
        // this one.
        mypagePatternList = new ArrayList<String>();
        closetPatternList = new ArrayList<String>();
        roomPatternList = new ArrayList<String>();
        shopPatternList = new ArrayList<String>();
        matePatternList = new ArrayList<String>();
        bbsPatternList = new ArrayList<String>();
        rankingPatternList = new ArrayList<String>();
        albumPatternList = new ArrayList<String>();
        letterPatternList = new ArrayList<String>();
        battlePatternList = new ArrayList<String>();

        try{
            footer_conf_file_name = mContext.getString(R.string.footer_conf_file);
            downloadDirectory = mContext.getApplicationInfo().dataDir + File.separator;

            BufferedReader fbr;

            // false reads the downloaded copy from the app data directory; true reads the asset of
            // the same name.
            if(!checkFile){
                File file = new File(downloadDirectory, footer_conf_file_name);
                FileInputStream fis = new FileInputStream(file);
                fbr = new BufferedReader(new InputStreamReader(fis));
            }
            else{
                AssetManager am = mContext.getResources().getAssets();

                InputStream inputStream=am.open(footer_conf_file_name);
                fbr= new BufferedReader(new InputStreamReader(inputStream));
            }

            String afterLine = fbr.readLine();
            // Lines are read until the end of the stream; a blank line has no '=' and is skipped
            // by the check below.
            while(afterLine!=null){
                String pattern;
                // Only the first '=' splits the line, so k=a=b stores a=b. Without an '=', index+1
                // is 0 and pattern is the whole line, but it is stored only inside the check
                // below.
                int index= afterLine.indexOf("=");
                pattern = afterLine.substring(index+1);
                if(-1!=index){

                    // Keys are checked in order with startsWith, so a line whose start fits
                    // several keys is stored only under the first one. A line with an '=' but no
                    // known key is dropped.
                    if(afterLine.startsWith(mContext.getString(R.string.mypage_url_pattern))){
                        mypagePatternList.add(pattern);

                    }else if(afterLine.startsWith(mContext.getString(R.string.closet_url_pattern))){
                        closetPatternList.add(pattern);

                    }else if(afterLine.startsWith(mContext.getString(R.string.room_url_pattern))){
                        roomPatternList.add(pattern);

                    }else if(afterLine.startsWith(mContext.getString(R.string.shop_url_pattern))){
                        shopPatternList.add(pattern);

                    }else if(afterLine.startsWith(mContext.getString(R.string.mate_url_pattern))){
                        matePatternList.add(pattern);

                    }else if(afterLine.startsWith(mContext.getString(R.string.bbs_url_pattern))){
                        bbsPatternList.add(pattern);

                    }else if(afterLine.startsWith(mContext.getString(R.string.ranking_url_pattern))){
                        rankingPatternList.add(pattern);

                    }else if(afterLine.startsWith(mContext.getString(R.string.album_url_pattern))){
                        albumPatternList.add(pattern);

                    }else if(afterLine.startsWith(mContext.getString(R.string.letter_url_pattern))){
                        letterPatternList.add(pattern);

                    }else if(afterLine.startsWith(mContext.getString(R.string.battle_url_pattern))){
                        battlePatternList.add(pattern);
                    }
                }
                afterLine = fbr.readLine();
            }
            fbr.close();

        }catch(FileNotFoundException e){
            // Either failure nulls all ten lists, which FooterConfFileRead reads as the signal to
            // fall back. FileNotFoundException is caught first because it is a kind of
            // IOException.
            mypagePatternList = null;
            closetPatternList = null;
            roomPatternList = null;
            shopPatternList = null;
            matePatternList = null;
            bbsPatternList = null;
            rankingPatternList = null;
            albumPatternList = null;
            letterPatternList = null;
            battlePatternList = null;
        } catch (IOException ex) {
            mypagePatternList = null;
            closetPatternList = null;
            roomPatternList = null;
            shopPatternList = null;
            matePatternList = null;
            bbsPatternList = null;
            rankingPatternList = null;
            albumPatternList = null;
            letterPatternList = null;
            battlePatternList = null;
        }
    }

    /*
     * フッターボタンの有効無効の設定
     */

    // ボタン全て
    public void setFooterEnable(boolean first, boolean second, boolean third) {
        // Writes straight to the static buttons of WebviewActivity, so those buttons must exist
        // before this is called.
        WebviewActivity.firstButton.setEnabled(first);
        WebviewActivity.secondButton.setEnabled(second);
        WebviewActivity.thirdButton.setEnabled(third);
    }

    // 個別設定
    public void setFooterEnable(int target, boolean isEnabled) {
        // An index outside 1 to 3 changes nothing.
        switch (target) {
            case FOOTER_NUMBER_FIRST:
                WebviewActivity.firstButton.setEnabled(isEnabled);
                break;
            case FOOTER_NUMBER_SECOND:
                WebviewActivity.secondButton.setEnabled(isEnabled);
                break;
            case FOOTER_NUMBER_THIRD:
                WebviewActivity.thirdButton.setEnabled(isEnabled);
                break;
        }
    }

    // 全てのボタンを有効にするかどうかを保存する
    public void saveReleaseAllButton(Boolean check) {
        // commit writes the value to storage before returning.
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_footer), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(PREFERENCE_KEY_STATUS, check);
        editor.commit();
    }

    // ボタンの状態を判断
    public Boolean checkReleaseAllButton() {
        Boolean on = false;

        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_footer), Context.MODE_PRIVATE);
        // Defaults to false when nothing was saved, so until the flag is stored, setFooter decides
        // each button from the per-section flags.
        on =  prefs.getBoolean(PREFERENCE_KEY_STATUS, false);

        return on;
    }

}

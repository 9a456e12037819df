/*
 * Drives the screens reached from the "my" tab under Robolectric and checks each outcome in up to
 * three places: on screen, in the session JSON the app caches under "userinfo" (read by
 * userinfo()), and on the test server through call() and logIn(). Tests open activities from
 * explicit intents, click views by id, and wait for asynchronous work with waitFor() and idle()
 * before asserting. Dialogs are taken with ShadowDialog.getLatestDialog() right after the click
 * that shows them. The three image-picking tests grant READ_EXTERNAL_STORAGE first and go through
 * the same tap, DelDialog confirm and picker answer, which pick() packages.
 */
package com.brinovia.feasyhome.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.SPUtils;
import com.brinovia.feasyhome.BuildConfig;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.ui.dialog.DelDialog;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.SingleInputDialog;
import com.brinovia.feasyhome.ui.dialog.TipsDialogOne;
import com.brinovia.feasyhome.ui.mainfragment.MyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The "my" tab and the pages it opens: the user's details, the legal and help pages, feedback. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest extends JavaScreenTest {
    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /**
     * Starts UserDetailsActivity from an explicit intent through the base class's open(), so
     * several tests begin from the same details screen.
     */
    private UserDetailsActivity openDetails() {
        return open(UserDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(), UserDetailsActivity.class));
    }

    /**
     * Parses the cached "userinfo" JSON on every call, so it reflects the latest write, and
     * returns one field; tests use it to see what the app saved after a server reply.
     */
    private static String userinfo(String key) {
        return JSON.parseObject(SPUtils.getInstance().getString("userinfo")).getString(key);
    }

    /**
     * The shadow hands out each started intent once, so a second call returns the class of the
     * activity started after that.
     */
    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theMyTabShowsTheNicknameAndOpensEachPage() throws Exception {
        // Switches to the "my" tab before looking up the fragment's root view, whose nickname
        // label shows a masked number.
        MainActivity main = MainScreenTest.openMain(this);
        click(main, R.id.line_my);
        View my = MainScreenTest.page(main, MyFragment.class);
        assertEquals("138****8000", ((TextView) my.findViewById(R.id.txt_nickname)).getText().toString());

        // Each row holds a view id on the tab, the activity its click must start, and the URL that
        // page's WebView must load, or null for pages checked another way.
        Object[][] entries = {{R.id.rela_head, UserDetailsActivity.class, null},
                {R.id.rela_yh, UserAgreementActivity.class, "https://docs.vendor.example/file/agreement/home/userAgreement.html"},
                {R.id.rela_ys, PrivacyActivity.class, "https://docs.example/file/agreement/home/privacyAgreement.html"},
                {R.id.rela_help, HelpActivity.class, "https://api.vendor.example/app/index/Article/helpCenter"},
                {R.id.rela_about_us, AboutUsActivity.class, null},
                {R.id.rela_suggestion, SuggestionActivity.class, null},
                {R.id.rela_family_manage, FamilyListActivity.class, null}};
        for (Object[] entry : entries) {
            my.findViewById((Integer) entry[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is matched
            // against the intent it alone produced.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), intent.getComponent().getClassName());
            // The table stores Object, so the class is cast back; the started intent is reused to
            // open the page as the app would.
            @SuppressWarnings("unchecked")
            Activity page = open((Class<Activity>) entry[1], intent);
            // Web pages are checked by the last URL their WebView loaded, the details and about
            // pages by their labels, and the rest only by the class started.
            if (entry[2] != null) {
                assertEquals(entry[2], shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
            } else if (page instanceof UserDetailsActivity) {
                assertEquals("138****8000", text(page, R.id.txt_nickname));
                assertEquals(PHONE, text(page, R.id.txt_phone));
            } else if (page instanceof AboutUsActivity) {
                // The expected label is built from BuildConfig, so the check follows the build's
                // version name.
                assertEquals("版本号：V" + BuildConfig.VERSION_NAME, text(page, R.id.txt_ver));
            }
        }
    }

    @Test
    public void theNicknameChangeReachesTheServerTheCacheAndTheScreen() throws Exception {
        UserDetailsActivity details = openDetails();
        click(details, R.id.rela_nickname);
        // Clicking the nickname row shows a SingleInputDialog, taken as the latest dialog right
        // after the click.
        SingleInputDialog dialog = (SingleInputDialog) ShadowDialog.getLatestDialog();
        // An empty entry is refused with a toast.
        dialog.txt_ok.performClick();
        assertEquals("请输入新的昵称！", toastText());
        // A single character is refused as too short, and the dialog stays open so the text can be
        // changed.
        dialog.edit_name.setText("李");
        dialog.txt_ok.performClick();
        assertEquals("新的昵称太短！", toastText());
        assertTrue(dialog.isShowing());

        // Two characters pass the length check.
        dialog.edit_name.setText("李四");
        dialog.txt_ok.performClick();
        // The change reaches the screen only after the server answers, so the test polls until the
        // label updates.
        waitFor(() -> text(details, R.id.txt_nickname).equals("李四"));
        // Both the cached session and a fresh login must carry the new name, which shows the
        // server stored it and the cache was rewritten, not only the label.
        assertEquals("李四", userinfo("nickname"));
        assertEquals("李四", logIn(PHONE).getString("nickname"));
    }

    @Test
    public void aPickedImageIsUploadedAndBecomesTheAvatar() throws Exception {
        // Granted up front so the permission check does not stand between the tap and the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The image is written to a real file so Uri.fromFile gives the app a path it can read and
        // upload.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.png");
        Files.write(png.toPath(), PNG);
        UserDetailsActivity details = openDetails();
        // The first pass cancels the picker, which must only toast; the second picks the image,
        // and the avatar checks after the loop cover that pass.
        for (boolean picked : new boolean[]{false, true}) {
            click(details, R.id.img_head);
            ((DelDialog) ShadowDialog.getLatestDialog()).txt_del.performClick();
            // Confirming the DelDialog starts an ACTION_PICK intent, which the shadow records
            // instead of launching.
            Intent pick = shadowOf(details).getNextStartedActivity();
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            // A cancelled result carries no data Intent, as when the user backs out of a picker.
            shadowOf(details).receiveResult(pick, picked ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    picked ? new Intent().setData(Uri.fromFile(png)) : null);
            // idle(0) runs the work already posted to the main looper, so the result handler's
            // toast is there to read.
            idle(0);
            if (!picked) {
                assertEquals("请选择照片！", toastText());
            }
        }
        // The cached avatar turns into a server path beginning with /uploads/ once the upload is
        // stored.
        waitFor(() -> userinfo("avatar").startsWith("/uploads/"));
        String url = userinfo("avatar");
        // Fetching the server's base URL plus the stored path and comparing bytes shows the server
        // kept exactly the image that was picked.
        try (okhttp3.Response response = new OkHttpClient().newCall(new Request.Builder().url(server.getBaseUrl() + url).build()).execute()) {
            assertArrayEquals(PNG, response.body().bytes());
        }
        // A fresh login returns the same path, so the server saved it on the user, not only in the
        // app's cache.
        assertEquals(url, logIn(PHONE).getString("avatar"));
    }

    /** Taps the avatar, confirms and answers the gallery picker with the image. */
    private static void pick(UserDetailsActivity details, Uri image) {
        click(details, R.id.img_head);
        ((DelDialog) ShadowDialog.getLatestDialog()).txt_del.performClick();
        // The result must answer the exact intent the activity started, since the shadow routes it
        // back by that intent's request code.
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(image));
        idle(0);
    }

    @Test
    public void aPickedImageWithoutAFilePathIsNotUploaded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        UserDetailsActivity details = openDetails();
        // a gallery app whose provider has no "_data" column
        Uri photo = Uri.parse("content://com.example.gallery/picked/1");
        // The content resolver returns this cursor for the Uri: moveToFirst succeeds, so the app
        // reaches the column lookup, which throws as a provider without that column would.
        shadowOf(details.getContentResolver()).setCursor(photo, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndexOrThrow(String columnName) {
                throw new IllegalArgumentException("column '" + columnName + "' does not exist");
            }
        });
        pick(details, photo);
        // A failed lookup ends in the same toast as a cancelled pick, and the loading dialog is
        // not left showing.
        assertEquals("请选择照片！", toastText());
        assertFalse(LoadingDialog.getInstance().isShowing());
    }

    @Test
    public void leavingWhileTheAvatarIsUploadedKeepsTheNewAvatar() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.png");
        Files.write(png.toPath(), PNG);
        // Keeping the controller lets the activity be driven through pause, stop and destroy while
        // its upload is still running.
        ActivityController<UserDetailsActivity> controller = Robolectric.buildActivity(UserDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserDetailsActivity.class)).setup();
        pick(controller.get(), Uri.fromFile(png));
        // The screen is torn down right after the pick, before the server can have answered.
        controller.pause().stop().destroy();
        // The upload still completes and caches the new avatar although its screen is gone.
        waitFor(() -> userinfo("avatar").startsWith("/uploads/"));
        // The pause gives the network thread time to post its callbacks, which idle then runs; the
        // test passes only if none of them throws on the destroyed activity.
        Thread.sleep(200);
        idle(600); // when the avatar would be reloaded
    }

    @Test
    public void anAvatarPathContainingSvgOpensTheDetails() throws Exception {
        // The avatar path is set straight through the server API, then the user logs in again, so
        // the cached session carries that path when the details screen opens.
        call("/api/user/modifyUserInfo", null, "type", "avatar", "avatar", "/uploads/1-svg-logo.png"); // set in an earlier session
        logIn(PHONE);
        UserDetailsActivity details = openDetails();
        idle(600); // the avatar is loaded 500 ms after opening
        assertEquals("/uploads/1-svg-logo.png", userinfo("avatar"));
        // After the delayed avatar load the screen must still be open and the cached path
        // unchanged.
        assertFalse(details.isFinishing());
    }

    @Test
    public void loggingOutGoesToTheLoginAndForgetsTheSession() throws Exception {
        // The token is kept from before logout so the server can be asked afterwards whether it
        // still accepts it.
        String token = userinfo("token");
        UserDetailsActivity details = openDetails();
        click(details, R.id.rela_loginout);
        // The confirmation dialog shows up asynchronously, so the test waits for a TipsDialogOne
        // to be the latest dialog; its txt_cancler button is the one that logs out here.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TipsDialogOne);
        ((TipsDialogOne) ShadowDialog.getLatestDialog()).txt_cancler.performClick();
        idle(0);
        // Logout starts LoginActivity and finishes the details screen.
        assertEquals(LoginActivity.class.getName(), nextStarted(details));
        assertTrue(details.isFinishing());
        // The cached session is emptied, and the old token now gets code 401 from a protected
        // endpoint, so the server ended the session too.
        assertEquals("", SPUtils.getInstance().getString("userinfo"));
        assertEquals(401, call("/api/family/familyList", token).getIntValue("code"));
    }

    @Test
    public void deletingTheAccountMakesTheServerForgetTheUser() throws Exception {
        // The account id is read before deletion so it can be compared with the id a new login
        // yields.
        int id = JSON.parseObject(SPUtils.getInstance().getString("userinfo")).getIntValue("id");
        UserDetailsActivity details = openDetails();
        click(details, R.id.rela_zhuxiao);
        ((DelDialog) ShadowDialog.getLatestDialog()).txt_del.performClick();
        // Deletion is confirmed on a DelDialog and ends asynchronously, so the test waits for the
        // screen to finish.
        waitFor(details::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted(details));
        assertEquals("", SPUtils.getInstance().getString("userinfo"));
        // Logging in with the same phone afterwards yields a different id, so the old account
        // record is gone from the server.
        assertNotEquals(id, logIn(PHONE).getIntValue("id"));
    }

    @Test
    public void feedbackNeedsATitleAndContentAndReachesTheServer() throws Exception {
        SuggestionActivity suggestion = open(SuggestionActivity.class, new Intent(RuntimeEnvironment.getApplication(), SuggestionActivity.class));
        // Validation runs in order: with both fields empty only the missing title is reported;
        // once a title is typed, the missing content.
        click(suggestion, R.id.txt_conmit);
        assertEquals("请输入反馈标题！", toastText());
        ((EditText) suggestion.findViewById(R.id.edit_1)).setText("灯不亮");
        click(suggestion, R.id.txt_conmit);
        assertEquals("请输入反馈内容！", toastText());
        ((EditText) suggestion.findViewById(R.id.edit_2)).setText("客厅的灯连不上");
        click(suggestion, R.id.txt_conmit);
        // The success dialog appears once the server answers, and dismissing it with txt_cancler
        // finishes the screen.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TipsDialogOne);
        TipsDialogOne done = (TipsDialogOne) ShadowDialog.getLatestDialog();
        assertEquals("提交成功！", done.txt_title.getText().toString());
        done.txt_cancler.performClick();
        idle(0);
        assertTrue(suggestion.isFinishing());

        // The server keeps submissions in a private "feedback" list, read by reflection; exactly
        // one entry shows the two refused submits stored nothing, and its fields must match what
        // was typed.
        Field field = server.getClass().getDeclaredField("feedback");
        field.setAccessible(true);
        List<?> feedback = (List<?>) field.get(server);
        assertEquals(1, feedback.size());
        JSONObject entry = (JSONObject) feedback.get(0);
        assertEquals("灯不亮", entry.getString("title"));
        assertEquals("客厅的灯连不上", entry.getString("content"));
    }

    @Test
    public void feedbackAnsweredWithAnErrorPageKeepsTheScreenOpen() throws Exception {
        // The server is set to answer the feedback request with an error page before the screen
        // opens.
        answerWithErrorPage("feedback");
        SuggestionActivity suggestion = open(SuggestionActivity.class, new Intent(RuntimeEnvironment.getApplication(), SuggestionActivity.class));
        ((EditText) suggestion.findViewById(R.id.edit_1)).setText("灯不亮");
        ((EditText) suggestion.findViewById(R.id.edit_2)).setText("客厅的灯连不上");
        click(suggestion, R.id.txt_conmit);
        // The loading dialog closing marks the end of the request; the pause lets any callback
        // still on the network thread post, and idle runs it.
        waitFor(() -> !LoadingDialog.getInstance().isShowing());
        Thread.sleep(200);
        idle(100);
        // An error page must not be treated as success, so the screen stays open.
        assertFalse(suggestion.isFinishing());
    }
}

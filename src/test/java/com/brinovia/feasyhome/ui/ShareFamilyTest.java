/*
 * Drives the family-sharing flow end to end across two logged-in users. The owner opens the member
 * screen of a new family and reaches ShareQrcodeActivity, whose QR bitmap is captured. The test
 * then logs in as OTHER and feeds frames to ScanQrActivity's camera, first an unrelated code and
 * then the captured one. It follows the started intents into JoinFamilyActivity and checks both
 * users' family lists and the member count afterwards.
 */
package com.brinovia.feasyhome.ui;

import static com.brinovia.feasyhome.ui.FamilyJavaScreensTest.name;
import static com.brinovia.feasyhome.ui.FamilyJavaScreensTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.bean.FamilyBean;
import com.brinovia.feasyhome.ui.dialog.TipsDialogOne;
import com.mylhyl.zxing.scanner.ScannerView;
import com.mylhyl.zxing.scanner.encode.QREncode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Sharing a family: its QR code on ShareQrcodeActivity, scanned by another user who joins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels in the pictures Glide shows
public class ShareFamilyTest extends JavaScreenTest {
    private static final String OTHER = "13900139000";

    /** Shows the picture to the scanner's camera as a preview frame (luminance plane, white around it). */
    private static void showToCamera(ScanQrActivity scan, Bitmap code) throws Exception {
        // The scanner's camera is a private field, so reflection is the only way to reach the
        // Camera whose preview callback decodes frames.
        Field field = ScannerView.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scan.findViewById(R.id.scanner_view));
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The buffer is sized for a YUV 4:2:0 preview frame: a full-size luminance plane followed
        // by half as many bytes of chroma; only the luminance plane is drawn into.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // The code fills four fifths of the shorter side, centred; for a 640x480 preview that is
        // side 384, left 128, top 48, so white margins remain on every edge.
        int side = Math.min(size.width, size.height) * 4 / 5;
        int left = (size.width - side) / 2;
        int top = (size.height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Nearest-pixel scaling from the bitmap to the square, thresholding the red
                // channel at 128, which is enough for a black-and-white code.
                int pixel = code.getPixel(x * code.getWidth() / side, y * code.getHeight() / side);
                frame[(top + y) * size.width + left + x] = (byte) (Color.red(pixel) < 128 ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void anotherUserScansTheFamilysCodeAndJoinsIt() throws Exception {
        createFamily("Home");
        // MemberManageActivity reads the family from the "familyBean" extra, built here from the
        // first family the server lists for the owner.
        Intent invite = new Intent().putExtra("familyBean",
                JSON.parseObject(call("/api/family/familyList", null).getJSONArray("data").getString(0), FamilyBean.class));
        MemberManageActivity members = open(MemberManageActivity.class, invite);
        click(members, R.id.txt_invate);
        ShareQrcodeActivity share = open(ShareQrcodeActivity.class, shadowOf(members).getNextStartedActivity());
        ImageView qr = share.findViewById(R.id.img_qr);
        // The QR picture arrives asynchronously, so the test waits until the ImageView actually
        // holds a bitmap before reading it.
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
        assertTrue(text(share, R.id.txt_tips1).startsWith("来自\"138****8000\"的邀请"));
        Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();

        logIn(OTHER);
        ScanQrActivity scan = open(ScanQrActivity.class, new Intent());
        // A code that is not an invitation: the scanner must show its rescan toast and start no
        // screen.
        showToCamera(scan, new QREncode.Builder(RuntimeEnvironment.getApplication()).setContents("https://example.com").build().encodeAsBitmap());
        waitFor(() -> "请重新扫描！".equals(toastText()));
        assertNull(shadowOf(scan).getNextStartedActivity());
        idle(1000);
        showToCamera(scan, code);
        // A valid invitation finishes the scanner; the intent it started carries the invitation
        // into JoinFamilyActivity.
        waitFor(scan::isFinishing);
        JoinFamilyActivity join = open(JoinFamilyActivity.class, shadowOf(scan).getNextStartedActivity());
        // The joining screen names the inviter in the same masked form as the share screen's tips.
        assertEquals("138****8000", text(join, R.id.txt_nickname));
        click(join, R.id.txt_conmit);
        waitFor(join::isFinishing);
        assertEquals("加入成功", toastText());

        FamilyListActivity list = open(FamilyListActivity.class, new Intent());
        waitFor(() -> rows(list).size() == 1);
        assertEquals("Home", name(rows(list).get(0)));

        // the same code again: the server's refusal is shown and the screen stays
        JoinFamilyActivity again = open(JoinFamilyActivity.class, join.getIntent());
        click(again, R.id.txt_conmit);
        // On a refused join the server's message appears as the title of a TipsDialogOne.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TipsDialogOne);
        assertEquals("You are already a member of this family",
                ((TipsDialogOne) ShadowDialog.getLatestDialog()).txt_title.getText().toString());
        assertFalse(again.isFinishing());

        // Back as the owner, the family's details must now count two members, with the new member
        // listed second.
        logIn(PHONE);
        FamilyListActivity mine = open(FamilyListActivity.class, new Intent());
        waitFor(() -> rows(mine).size() == 1);
        rows(mine).get(0).findViewById(R.id.rela_btn).performClick();
        FamilyDetailsActivity details = open(FamilyDetailsActivity.class, shadowOf(mine).getNextStartedActivity());
        waitFor(() -> text(details, R.id.member_nub).equals("2成员"));
        click(details, R.id.rela_member);
        MemberManageActivity after = open(MemberManageActivity.class, shadowOf(details).getNextStartedActivity());
        assertEquals(2, rows(after).size());
        assertEquals("139****9000", name(rows(after).get(1)));
    }
}

package com.syveto.anfomo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syveto.anfomo.adapters.AccountDetailAdapter.AccountDetailData;
import com.syveto.anfomo.model.Device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Update the profile image from Account detail: gallery, camera, or a social account's picture. */
public class UpdateImageTest extends AppTestBase {
    private AccountDetailActivity account;
    private UpdateImageActivity update;

    @Test
    public void galleryPictureIsCroppedUploadedAndShownOnAccountDetail() {
        openUpdateImage(signUp());
        update.findViewById(R.id.update_image_use_existing_button).performClick();
        Intent pick = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        providePhoto(photo, 300, 400);
        shadowOf(update).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertCentreSquareShown();

        Bitmap shown = uploadAndShowOnAccountDetail();
        assertEquals(200, shown.getWidth());
        assertEquals(200, shown.getHeight());
    }

    @Test
    public void cameraPhotoIsCroppedAndReadyToUpload() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        openUpdateImage(signUp());
        update.findViewById(R.id.update_image_take_image_button).performClick();
        Intent capture = shadowOf(update).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes its photo where EXTRA_OUTPUT says and returns no data
        providePhoto(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 800, 600);
        shadowOf(update).receiveResult(capture, Activity.RESULT_OK, null);
        assertCentreSquareShown();
        assertEquals(View.VISIBLE, update.findViewById(R.id.update_image_update_button).getVisibility());
    }

    @Test
    public void twitterAndFacebookPicturesAreTheAccountsOwnAndTheChosenOneIsUploaded() throws Exception {
        Device device = signUp();
        ServerSetup server = new ServerSetup(app, device);
        server.addSocialAccount(1, "Facebook", "bartonoutfitters"); // the seed accounts of users 3 and 4
        server.addSocialAccount(2, "Twitter", "@alicew");
        openUpdateImage(device);
        ImageView image = update.findViewById(R.id.update_image_image);

        update.findViewById(R.id.update_image_use_twitter).performClick();
        waitFor("the Twitter picture", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(colourOf("user-4.png"), ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));

        update.findViewById(R.id.update_image_use_facebook).performClick();
        waitFor("the Facebook picture", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(colourOf("user-3.png"), ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
        assertEquals(colourOf("user-3.png"), uploadAndShowOnAccountDetail().getPixel(0, 0));
    }

    private void openUpdateImage(Device device) {
        account = AccountDetailTest.openAccountDetail(device);
        update = AccountDetailTest.openRow(account, AccountDetailData.UPDATE_ICON, UpdateImageActivity.class);
        waitFor("the social accounts", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps update, then gives Account detail the result; returns the picture it then downloads and shows. */
    private Bitmap uploadAndShowOnAccountDetail() {
        update.findViewById(R.id.update_image_update_button).performClick();
        waitFor("the upload", update::isFinishing);
        shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(update).getResultIntent());
        RelativeLayout frame = account.findViewById(R.id.account_detail_user_image_layout);
        waitFor("the new picture", () -> frame.getChildCount() > 0);
        return ((BitmapDrawable) ((ImageView) frame.getChildAt(0)).getDrawable()).getBitmap();
    }

    /** The colour of a seed picture of the server, a plain square. */
    private static int colourOf(String name) throws IOException {
        try (InputStream in = new URL(SERVER + "/images/" + name).openStream()) {
            return BitmapFactory.decodeStream(in).getPixel(0, 0);
        }
    }

    /** The picture shown is 200 by 200, cut from the middle of the photo's long side. */
    private void assertCentreSquareShown() {
        Bitmap shown = ((BitmapDrawable) ((ImageView) update.findViewById(R.id.update_image_image)).getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());
        assertEquals(200, shown.getHeight());
        assertEquals(Color.BLUE, shown.getPixel(0, 0));
        assertEquals(Color.BLUE, shown.getPixel(199, 199));
    }

    /**
     * A blue PNG photo of the given size behind the content address. Its long side is cut in four
     * tiles with a red tenth at each end: the app decodes at a quarter, which gives the first tile
     * under Robolectric and the whole photo on a device, and either way the centre square has no red
     * at its corners.
     */
    private void providePhoto(Uri uri, int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        int[] pixels = new int[width * height];
        int tile = Math.max(width, height) / 4;
        for (int i = 0; i < pixels.length; i++) {
            int at = (height > width ? i / width : i % width) % tile;
            pixels[i] = at < tile / 10 || at >= tile - tile / 10 ? Color.RED : Color.BLUE;
        }
        Bitmap photo = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
    }
}

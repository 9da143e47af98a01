/*
 * Shows an image named by the last path segment of a URL from the launching intent, keeping a copy
 * in the app's private files directory. onResume shows the stored copy if there is one. Otherwise
 * SendS3TokenRequest asks S3ImageViewController, on a background thread, for temporary
 * credentials. The controller answers through handleGetS3TokenCallback, which downloads the object
 * from S3 under the same name and then shows it on the UI thread. Showing an image reads its EXIF
 * orientation and decodes a downsampled bitmap. The menu shares the Ping of the Echo from the
 * intent by Facebook, Twitter or email, and can give directions to it.
 */
package com.syveto.anfomo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3Object;
import com.syveto.anfomo.controller.S3ImageViewController;
import com.syveto.anfomo.model.Echo;
import com.syveto.anfomo.model.Ping;
import com.syveto.anfomo.model.Shareable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.knuckleheads.khtoolbox.extensions.PanZoomListener;

import org.json.JSONException;
import org.json.JSONObject;

public class S3ImageViewActivity extends SocialShareActivity implements S3ImageViewController.S3CallbackHandler,
        MenuItem.OnMenuItemClickListener {

    /**
     * Bucket that every image is read from; the object key is always _contentName.
     */
    private final static String kKHLink4ControllerBucketName = "khlink4.p";

    /**
     * Created on the background thread the first time a token is requested, then reused by later
     * requests.
     */
    private S3ImageViewController _controller;
    private ImageView _imgView;
    /**
     * Serves both as the S3 object key and as the file name under getFilesDir().
     */
    private String _contentName;
    private String _contentURL;
    /**
     * Temporary credentials; they are set only by parsing the token response in
     * handleGetS3TokenCallback.
     */
    private String _s3AccessKeyId;
    private String _s3SecretAccessKey;
    private String _s3SessionToken;
    private Echo _echo;

    /**
     * This task has no onPostExecute, so the progress dialog opened here is closed only by
     * showErrorToUser or by the success path of handleGetS3TokenCallback.
     */
    private class SendS3TokenRequest extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.please_wait, R.string.s3_retrieval);
        }

        @Override
        protected Void doInBackground(String... args) {
            if (_controller == null) {
                _controller = new S3ImageViewController(S3ImageViewActivity.this,
                        S3ImageViewActivity.this, getTokenFromStoredDevice());
            }
            _controller.initiateRequestForS3Token(getTokenFromStoredDevice());
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s3_image_layout);
        // Only the last path segment is kept: a URL ending in /photos/abc.jpg gives abc.jpg as
        // both the key and the stored file name.
        _contentURL = getIntent().getStringExtra(WebViewActivity.getFlagForWebURL());
        Uri contentURI = Uri.parse(_contentURL);
        _contentName = contentURI.getLastPathSegment();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.spacer);
        Drawable background = new ColorDrawable(getResources().getColor(R.color.actionbar_background));
        actionBar.setBackgroundDrawable(background);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The views are looked up again on every resume because onDestroy clears _imgView; touches
        // on the frame pan and zoom the image view.
        FrameLayout rl = (FrameLayout) findViewById(R.id.s3ImageLayout);

        _imgView = (ImageView) findViewById(R.id.s3Image);
        rl.setOnTouchListener(new PanZoomListener(rl, _imgView, 1));

        Log.i("S3", "The content url: " + _contentURL + " and name: " + _contentName);
        // A stored copy is shown without any network work; on a miss the download starts, and its
        // two null arguments are ignored by doInBackground.
        if (fileExists(_contentName)) {
            setImageView(_contentName);
        } else {
            new SendS3TokenRequest().execute(new String[] {null, null});
        }

        // The share and directions handlers read _echo, so those actions need a resume to have
        // happened first.
        _echo = populateEchoFromIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _imgView = null;
        System.gc();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.generic_share, menu);

        // All three share items are routed to onMenuItemClick instead of onOptionsItemSelected.
        MenuItem shareItem = menu.findItem(R.id.generic_share_facebook);
        shareItem.setOnMenuItemClickListener(this);

        shareItem = menu.findItem(R.id.generic_share_twitter);
        shareItem.setOnMenuItemClickListener(this);

        shareItem = menu.findItem(R.id.generic_share_email);
        shareItem.setOnMenuItemClickListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        final int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            finish();
            handled = true;
        } else if (itemId == R.id.generic_share_share) {
            handled = true;
        } else if (itemId == R.id.generic_share_directions) {
            Ping ping = _echo.getPing();
            handleDirections(ping.getName(), ping.getLatitude(), ping.getLongitude());
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        boolean handled = true;
        final int itemId = item.getItemId();

        if (itemId == R.id.generic_share_facebook) {
            postToFacebook();
        } else if (itemId == R.id.generic_share_twitter) {
            // Twitter starts CredentialTask rather than posting directly; its authorization URL
            // comes from getAuthorizationUrl.
            new CredentialTask().execute();
        } else if (itemId == R.id.generic_share_email) {
            shareViaEmail();
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public String getAuthorizationUrl() {
        return getShareEchoTwitterCallback();
    }

    @Override
    public Shareable getShareableObject() {
        // The Ping inside the Echo is the object that gets shared.
        return _echo.getPing();
    }

    @Override
    public void showErrorToUser(final String errorMessage) {
        // Can be reached from the download path of handleGetS3TokenCallback, so the dialog work is
        // posted to the UI thread; dismissing first closes any open progress dialog.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissProgressDialog();
                showErrorDialog(R.string.error, errorMessage);
            }

        });
    }

    /**
     * Both checks must pass. A name such as ../x that resolves outside getFilesDir() reports
     * false, and so does an IOException while resolving.
     */
    protected boolean fileExists(String fname) {
        File file = new File(getFilesDir(), fname);
        try {
            return isInFilesDir(file) && file.exists();
        } catch (IOException e) {
            return false;
        }
    }

    private boolean isInFilesDir(File file) throws IOException {
        // The trailing separator stops a sibling directory whose name merely starts the same way,
        // such as files2 beside files, from passing the prefix test.
        String base = getFilesDir().getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Does no containment check itself; callers go through fileExists or isInFilesDir first.
     */
    protected File imageNamed(String name) {
        File file = new File(getFilesDir(), name);
        return file;
    }

    protected void setImageView(String imgName) {

        // Does nothing when the file is missing or resolves outside the files directory.
        if (fileExists(imgName)) {

            Matrix matrix = new Matrix();
            try {
                float rotation = 0.0F;
                ExifInterface exif = new ExifInterface(imageNamed(imgName).getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                // Orientations other than these three, including the flipped ones, leave rotation
                // at 0; 270 is expressed as -90, which is the same turn.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90.0F;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180.0F;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = -90.0F;
                        break;
                }
                // The same angle is applied both to the image matrix and to the view's own
                // rotation.
                matrix.postRotate(rotation);

                _imgView.setImageBitmap(decodeSampledBitmapFromImageNamed(imgName, 300, 300));
                _imgView.setImageMatrix(matrix);
                _imgView.setRotation(rotation);

            } catch (IOException e) {
                e.printStackTrace();
                showErrorToUser("Sorry, unable to access image");
            }
        }
    }

    /**
     * Returns the smaller of the two rounded ratios, so at least one side stays close to the
     * requested size. Example: 4000 wide by 3000 high with 300x300 requested gives heightRatio 10
     * and widthRatio 13, so the result is 10, which BitmapFactory rounds down to a power of two,
     * 8. An image already inside the bounds gives 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    public Bitmap decodeSampledBitmapFromImageNamed(String name,
            int reqWidth, int reqHeight) {

        // First pass only fills outWidth/outHeight without allocating pixels. The second pass
        // decodes with the computed sample size and returns null if the file cannot be decoded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageNamed(name).getAbsolutePath(), options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imageNamed(name).getAbsolutePath(), options);
    }

    @Override
    public void handleGetS3TokenCallback(String resultJson) {
        try {
            JSONObject s3Response = new JSONObject(resultJson);
            Log.i("S3", "Received S3 token response");
            _s3AccessKeyId = s3Response.getString("accessKeyId");
            _s3SecretAccessKey = s3Response.getString("secretAccessKey");
            _s3SessionToken = s3Response.getString("sessionToken");

            BasicSessionCredentials creds = new BasicSessionCredentials(_s3AccessKeyId,
                    _s3SecretAccessKey, _s3SessionToken);
            AmazonS3Client s3Client = new AmazonS3Client(creds);
            // The anfomo.s3.endpoint system property overrides the endpoint; otherwise the default
            // S3 address is used.
            s3Client.setEndpoint(System.getProperty("anfomo.s3.endpoint", "https://s3.amazonaws.com"));

            File target = new File(getFilesDir(), _contentName);
            // The containment check runs before any network request, so a name that resolves
            // outside the files directory ends as FileNotFoundException and shows the error
            // message.
            if (!isInFilesDir(target)) {
                throw new FileNotFoundException(_contentName);
            }

            S3Object obj = s3Client.getObject(kKHLink4ControllerBucketName, _contentName);
            InputStream is = obj.getObjectContent();
            OutputStream stream = new BufferedOutputStream(
                    new FileOutputStream(target));
            // Copies in 1024-byte chunks until read returns -1.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                stream.write(buffer, 0, len);
            }

            if (is != null) {
                is.close();
            }
            if (stream != null) {
                stream.close();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            showErrorToUser("Sorry, unable to retrieve content");
            return;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            showErrorToUser("Sorry, unable to retrieve content");
            return;
        } catch (IOException e) {
            e.printStackTrace();
            // A partial download is dropped, so the next resume fetches it again.
            if (fileExists(_contentName)) {
                imageNamed(_contentName).delete();
            }
            showErrorToUser("Sorry, unable to retrieve content");
            return;
        }

        // Reached only when every step succeeded; setImageView checks again that the file exists
        // before decoding it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissProgressDialog();
                setImageView(_contentName);
            }

        });
    }

}

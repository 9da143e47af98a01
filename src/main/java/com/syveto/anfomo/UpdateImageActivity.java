/*
 * Lets the user pick a new profile image from the camera, the gallery, or their linked Facebook or
 * Twitter account, and uploads it through UpdateImageController. onCreate downloads the current
 * image; that first download then starts a social-account lookup whose callback,
 * handleUserAccounts, reveals the social buttons. Camera and gallery results are cropped to a
 * 200-pixel square in onActivityResult, while social images are adopted whole after download.
 * Either way the image lands in _currentBitmap and the update button appears. Upload results come
 * back through the controller callbacks, which post their UI work with runOnUiThread and end by
 * returning the serialized device to the caller.
 */
package com.syveto.anfomo;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.syveto.anfomo.controller.user.CreateUserController;
import com.syveto.anfomo.controller.user.UpdateImageController;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.SocialAccount;
import com.syveto.anfomo.model.User;

import java.io.InputStream;
import java.util.List;

import net.knuckleheads.khtoolbox.utility.KHImageCache;

public class UpdateImageActivity extends FomoActivity implements View.OnClickListener,
      UpdateImageController.UpdateImageCallback {

   /**
    * Edge length in pixels of the square image produced from camera and gallery results.
    */
   private static final int IMAGE_DIMENSION = 200;
   /**
    * Request codes that let onActivityResult tell a camera result from a gallery result.
    */
   private static final int REQUEST_CODE_CAMERA = 40046;
   private static final int REQUEST_CODE_GALLERY = 40047;
   
   private ImageView _image;
   private Device _device;
   /**
    * The image the update button uploads; null until a camera, gallery or social image has been
    * chosen, and the update button does nothing while it is null.
    */
   private Bitmap _currentBitmap;
   private View _takePhotoButton;
   private View _useExistingPhotoButton;
   private View _useFacebookButton;
   private View _useTwitterButton;
   private View _updateButton;
   /**
    * Target of the camera capture, or the picked item after a gallery result; onActivityResult
    * reads the image from it.
    */
   private Uri _fileUri;

   /**
    * Created lazily by whichever background task needs it first, then shared by the account lookup
    * and the upload.
    */
   private UpdateImageController _controller;
   
   private SocialAccount _facebookAccount;
   private SocialAccount _twitterAccount;
   /**
    * True until handleUserAccounts runs; DownloadImageTask uses it to tell the first download
    * apart from later social-image downloads.
    */
   private boolean _loadSocialAccounts;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.update_image);

      _device = populateDeviceFromIntent(getIntent());

      _image = (ImageView) findViewById(R.id.update_image_image);

      _takePhotoButton = findViewById(R.id.update_image_take_image_button);
      _takePhotoButton.setOnClickListener(this);

      // If they don't have the hardware, no photo taking option.
      _takePhotoButton.setVisibility(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
            ? View.VISIBLE : View.GONE);

      _updateButton = findViewById(R.id.update_image_update_button);
      _updateButton.setOnClickListener(this);

      _useExistingPhotoButton = findViewById(R.id.update_image_use_existing_button);
      _useExistingPhotoButton.setOnClickListener(this);

      _useFacebookButton = findViewById(R.id.update_image_use_facebook);
      _useFacebookButton.setOnClickListener(this);

      _useTwitterButton = findViewById(R.id.update_image_use_twitter);
      _useTwitterButton.setOnClickListener(this);

      // Load the user's social accounts after the first image download.
      _loadSocialAccounts = true;
      _facebookAccount = null;
      _twitterAccount = null;

      ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setIcon(R.drawable.spacer);

      Drawable background = new ColorDrawable(getResources().getColor(R.color.actionbar_background));
      actionBar.setBackgroundDrawable(background);

      User user = _device.getUser();
      if (user != null) {
         String url = user.getUrlForImage();
         // The progress dialog opened by this download stays up through the account lookup it
         // triggers.
         new DownloadImageTask().execute(url);
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean returnValue = false;

      switch (item.getItemId()) {
      case android.R.id.home:
         finish();
         returnValue = true;
         break;
      default:
         returnValue = super.onOptionsItemSelected(item);
         break;
      }

      return returnValue;
   }

   @Override
   public void onClick(View v) {
      int id = v.getId();

      if (id == R.id.update_image_take_image_button) {
         try {
            ContentValues values = new ContentValues(3);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "Profile image");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Reserves an empty MediaStore entry so the camera app has a URI to write the full
            // photo into.
            _fileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, _fileUri);
            startActivityForResult(i, REQUEST_CODE_CAMERA);
         } catch (Exception e) {
            showErrorDialog(R.string.error, R.string.update_image_camera_error);
         }
      } else if (id == R.id.update_image_use_existing_button) {
         Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

         startActivityForResult(i, REQUEST_CODE_GALLERY);
      } else if (id == R.id.update_image_update_button) {
         if (_currentBitmap != null) {
            new UpdateImageTask().execute();
         }
      } else if (id == R.id.update_image_use_facebook) {
         // A missing account hides its button instead of downloading anything.
         if (_facebookAccount == null) {
            _useFacebookButton.setVisibility(View.GONE);
         } else {
            new DownloadImageTask().execute(UpdateImageController.getFacebookImageUrlForUsername(_facebookAccount
                  .getName()));
         }
      } else if (id == R.id.update_image_use_twitter) {
         if (_twitterAccount == null) {
            _useTwitterButton.setVisibility(View.GONE);
         } else {
            new DownloadImageTask().execute(UpdateImageController.getTwitterImageUrlForUsername(_twitterAccount
                  .getName()));
         }
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      try {
         // Cancelled or unknown results fall through untouched; any exception while reading or
         // scaling ends in a toast and leaves the previous image in place.
         if ((requestCode == REQUEST_CODE_CAMERA || requestCode == REQUEST_CODE_GALLERY)
               && resultCode == RESULT_OK) {
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            bmpFactoryOptions.inJustDecodeBounds = true;

            if (requestCode == REQUEST_CODE_GALLERY) {
               // The camera wrote to the URI reserved in onClick, so only a gallery result needs
               // the URI taken from the returned intent.
               _fileUri = data.getData();
            }

            // Each decode opens its own stream, because a decode consumes the one it reads, and
            // closes it after.
            InputStream boundsStream = getContentResolver().openInputStream(_fileUri);
            BitmapFactory.decodeStream(boundsStream, null, bmpFactoryOptions);
            boundsStream.close();
            // Decodes at a quarter of the width and height, e.g. a 1600x1200 photo becomes about
            // 400x300.
            bmpFactoryOptions.inSampleSize = 4;
            bmpFactoryOptions.inJustDecodeBounds = false;
            InputStream imageStream = getContentResolver().openInputStream(_fileUri);
            Bitmap bmp = BitmapFactory.decodeStream(imageStream, null,
                  bmpFactoryOptions);
            imageStream.close();
            int height = bmp.getHeight();
            int width = bmp.getWidth();

            // Scale the shorter side to IMAGE_DIMENSION and crop the center square.
            if (height == width) {
               bmp = Bitmap.createScaledBitmap(bmp, IMAGE_DIMENSION, IMAGE_DIMENSION, false);
            } else if (height > width) {
               // Portrait case, e.g. 300x400: multiplier 200/300 scales it to 200x266, then the
               // crop starts at y = (266 - 200) / 2 = 33.
               float multiplier = (float) IMAGE_DIMENSION / width;
               bmp = Bitmap.createScaledBitmap(bmp, IMAGE_DIMENSION, (int) (height * multiplier), false);
               bmp = Bitmap.createBitmap(bmp, 0, (bmp.getHeight() - IMAGE_DIMENSION) / 2, IMAGE_DIMENSION,
                     IMAGE_DIMENSION, null, false);
            } else {
               // Landscape case, e.g. 400x300: scaled to 266x200 and cropped from x = 33, keeping
               // the middle square.
               float multiplier = (float) IMAGE_DIMENSION / height;
               bmp = Bitmap.createScaledBitmap(bmp, (int) (width * multiplier), IMAGE_DIMENSION, false);
               bmp = Bitmap.createBitmap(bmp, (bmp.getWidth() - IMAGE_DIMENSION) / 2, 0, IMAGE_DIMENSION,
                     IMAGE_DIMENSION, null, false);
            }

            _currentBitmap = bmp;

            _image.setImageBitmap(bmp);
            _updateButton.setVisibility(View.VISIBLE);
         }
      } catch (Exception e) {
         Toast.makeText(this, R.string.update_image_error_retrieving_image, Toast.LENGTH_SHORT).show();
      }
   }

   @Override
   public void showErrorToUser(final String errorMessage) {
      // Posts to the UI thread, so the controller can call this from any thread; it also closes
      // the progress dialog left open by the task that started the request.
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            dismissProgressDialog();
            showErrorDialog(R.string.error, errorMessage);
         }
      });
   }

   @Override
   public void handleUserAccounts(List<SocialAccount> accounts) {
      // Cleared first so later downloads adopt their image instead of starting another lookup.
      _loadSocialAccounts = false;

      // Only non-deleted accounts count, matched by type name regardless of case; if several match
      // one type, the last one in the list wins.
      for (SocialAccount a : accounts) {
         if (!a.isDeleted()) {
            String lowercaseName = a.getSocialAccountType().getName().toLowerCase();
            if (lowercaseName.equals("twitter")) {
               _twitterAccount = a;
            } else if (lowercaseName.equals("facebook")) {
               _facebookAccount = a;
            }
         }
      }

      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // This dismisses the progress dialog opened by the initial download, and reveals a
            // button only for an account that was found.
            dismissProgressDialog();
            if (_facebookAccount != null) {
               _useFacebookButton.setVisibility(View.VISIBLE);
            }
            if (_twitterAccount != null) {
               _useTwitterButton.setVisibility(View.VISIBLE);
            }
         }
      });
   }

   @Override
   public void handleNewUserObject(User user) {
      // Called after a successful upload with the user the server returned; the device is saved to
      // disk before the activity reports back.
      _device.setUser(user);

      CreateUserController.writeDeviceToDisk(this, _device);

      try {
         // Blocks the calling thread for one second before finishing; an interruption just ends
         // the wait early.
         Thread.sleep(1000);
      } catch (Exception e) {
         // Swallow.
      }

      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            dismissProgressDialog();

            Intent returnIntent = new Intent();
            // The caller receives the whole updated device as a JSON string under this extra key.
            returnIntent.putExtra("com.syveto.anfomo.model.device", _device.toJson().toString());
            setResult(RESULT_OK, returnIntent);
            finish();
         }
      });
   }

   /**
    * Shows the downloaded image at once; on the first run it hands off to the account lookup,
    * later runs make the image the upload candidate.
    */
   private class DownloadImageTask extends AsyncTask<String, Void, Drawable> {
      @Override
      protected void onPreExecute() {
         showProgressDialog(R.string.please_wait, R.string.update_image_downloading_image);
      }

      @Override
      protected Drawable doInBackground(String... params) {
         String url = params[0];
         return KHImageCache.retrieveDrawableForUrl(url);
      }

      @Override
      protected void onPostExecute(Drawable image) {
         if (image != null) {
            _image.setImageDrawable(image);
         }

         if (_loadSocialAccounts) {
            new LoadSocialAccountsTask().execute();
         } else {
            if (image != null) {
               // Casts the cached drawable to take its bitmap; a null result leaves _currentBitmap
               // unchanged but still shows the update button.
               _currentBitmap = ((BitmapDrawable) image).getBitmap();
            }
            _updateButton.setVisibility(View.VISIBLE);
            dismissProgressDialog();
         }
      }
   }

   private class LoadSocialAccountsTask extends AsyncTask<Void, Void, Void> {
      @Override
      protected Void doInBackground(Void... params) {
         // The lookup only starts the request; handleUserAccounts or showErrorToUser receives the
         // answer.
         if (_controller == null) {
            _controller = new UpdateImageController(UpdateImageActivity.this, _device.getToken(),
                  UpdateImageActivity.this);
         }

         _controller.initiateRequestForSocialIndex();

         return null;
      }
   }

   /**
    * Returns true once the upload request is started; the dialog then stays open until a
    * controller callback closes it.
    */
   private class UpdateImageTask extends AsyncTask<Void, Void, Boolean> {
      @Override
      protected void onPreExecute() {
         showProgressDialog(R.string.please_wait, R.string.update_image_updating_image);
      }

      @Override
      protected Boolean doInBackground(Void... params) {
         boolean requestSent = false;

         if (_controller == null) {
            _controller = new UpdateImageController(UpdateImageActivity.this, _device.getToken(),
                  UpdateImageActivity.this);
         }

         User user = _device.getUser();

         // Without a user there is no id to upload against, so no request is sent.
         if (user != null) {
            requestSent = true;
            _controller.initiateRequestForImageUpload(_currentBitmap, user.getId());
         }

         return requestSent;
      }

      @Override
      protected void onPostExecute(Boolean requestSent) {
         // A null or false result means no request went out, so the dialog is closed here and an
         // error shown.
         if (requestSent == null || !requestSent) {
            dismissProgressDialog();
            showErrorDialog(R.string.error, R.string.update_image_error);
         }
      }
   }
}

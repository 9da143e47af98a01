/*
 * Shows one image downloaded from a URL passed in the launching intent, with pan and zoom on touch
 * and a share menu. onCreate reads the URL and keeps the view's measured size current through a
 * pre-draw listener. onResume attaches the pan/zoom handler, starts DownloadImageTask while no
 * bitmap is held, and rebuilds _echo from the intent. The task decodes the image off the UI thread
 * and hands it to setImageFromBitmap in onPostExecute. Directions and sharing read the ping from
 * _echo, so they rely on onResume having run first.
 */
package com.syveto.anfomo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syveto.anfomo.model.Echo;
import com.syveto.anfomo.model.Ping;
import com.syveto.anfomo.model.Shareable;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import net.knuckleheads.khtoolbox.extensions.PanZoomListener;

public class ImageViewActivity extends SocialShareActivity implements MenuItem.OnMenuItemClickListener
{
	/**
	 * Log tag taken from the class's simple name.
	 */
	private static final String DEBUG = ImageViewActivity.class.getSimpleName();
	/**
	 * Image address, read from the intent extra whose key WebViewActivity supplies.
	 */
	private String _contentURL;  
	private ImageView _imgView;
	/**
	 * Measured view size, refreshed before each draw; it is only written to the debug log.
	 */
	private int _imageViewWidth, _imageViewHeight;
	private Bitmap _bitmap;
	private Echo _echo;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.image_view_layout);
	    
	    _contentURL = getIntent().getStringExtra(WebViewActivity.getFlagForWebURL());

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.spacer);
		Drawable background = new ColorDrawable(getResources().getColor(R.color.actionbar_background));
		actionBar.setBackgroundDrawable(background);
	    
	    
	    _imgView = (ImageView)findViewById(R.id.image_view);
	    ViewTreeObserver vto = _imgView.getViewTreeObserver();
	    // The listener is never removed, so it runs before every draw. Returning true lets the
	    // draw go ahead.
	    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() 
	    {
	        @Override
	        public boolean onPreDraw() 
	        {
	            _imageViewHeight = _imgView.getMeasuredHeight();
	            _imageViewWidth = _imgView.getMeasuredWidth();
	            return true;
	        }
	    });
    }
    

	@Override
    protected void onResume()
    {
	    super.onResume();
	    FrameLayout imageLayoutFrame = (FrameLayout)findViewById(R.id.image_layout_frame);
	    // A new touch listener is attached on every resume. The frame receives the touches and
	    // moves or scales _imgView inside it.
	    imageLayoutFrame.setOnTouchListener(new PanZoomListener(imageLayoutFrame, _imgView, 1));
	    
	    // Skips the download when a bitmap is already held.
	    if(_bitmap == null)
	    	new DownloadImageTask().execute();
	    
		// Rebuilt from the intent on each resume; the directions and share handlers read it.
		_echo = populateEchoFromIntent(getIntent());
    }
	
	
	@Override
    protected void onDestroy()
    {
	    super.onDestroy();
	    // Clearing the view lets onPostExecute see that the activity is gone and skip setting the
	    // image.
	    _imgView = null;
	    System.gc();
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.generic_share, menu);
    	
		// Android calls an item's own click listener first. Because onMenuItemClick returns true
		// for these three items, onOptionsItemSelected is not reached for them.
		MenuItem shareItem = menu.findItem(R.id.generic_share_facebook); 
		shareItem.setOnMenuItemClickListener(this);
		
		shareItem = menu.findItem(R.id.generic_share_twitter); 
		shareItem.setOnMenuItemClickListener(this);
		
		shareItem = menu.findItem(R.id.generic_share_email); 
		shareItem.setOnMenuItemClickListener(this);
    	
        return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	    boolean wasItemSelected = true;
        switch (item.getItemId()) 
        {
        case android.R.id.home:
        	finish();
            break;

        // Consumes the parent share item with no action of its own.
        case R.id.generic_share_share:
        	break;
        	
		case R.id.generic_share_directions:
			Ping ping = _echo.getPing();
			handleDirections(ping.getName(), ping.getLatitude(), ping.getLongitude());
			break;
        	
        default:
        	wasItemSelected = super.onOptionsItemSelected(item);
        }

        return wasItemSelected;
    }
	
	
	@Override
	public boolean onMenuItemClick(MenuItem menuItem)
	{
		// Returns false for any other id, so the framework continues to onOptionsItemSelected.
		boolean wasItemHandled = true;
		int itemId = menuItem.getItemId();

		if (itemId == R.id.generic_share_facebook) 
			postToFacebook();
		 
		else if (itemId == R.id.generic_share_twitter) 
			new CredentialTask().execute();
	        
		else if (itemId == R.id.generic_share_email) 
			shareViaEmail();
		 
		else 
			wasItemHandled = false;

		return wasItemHandled;
	} 
    
    
    @Override
    public String getAuthorizationUrl()
    {
    	// The share-echo Twitter callback string serves as the authorization URL.
    	return getShareEchoTwitterCallback();
    }
    
    
    @Override
    public Shareable getShareableObject()
    {
    	return _echo.getPing();
    }
    
    
    private void setImageFromBitmap(Bitmap bm)
    {
    	// These dimensions are only logged; the bitmap is set unscaled.
    	int bitmapHeight = bm.getHeight();
    	int bitmapWidth = bm.getWidth();
    	
    	Log.d(DEBUG, "The view width: " +_imageViewWidth + " and height: " + _imageViewHeight + " bitmap width: " + bitmapWidth + " bitmap height: " + bitmapHeight); 
    	
    	_imgView.setImageBitmap(bm);
    }
    
    
    private class DownloadImageTask extends AsyncTask<Void, Void, Void> 
    {
    	/**
    	 * Kept as fields so onPostExecute can read the decoded bitmap.
    	 */
    	URL url;
    	URLConnection conn; 
        Bitmap bm;
        
        @Override
        protected Void doInBackground(Void... params) 
        {
	        try 
			{
				url = new URL(_contentURL);
	        	conn = url.openConnection();
	        	InputStream in = conn.getInputStream();
	        	// decodeStream returns null for data it cannot decode, so bm stays null and
	        	// onPostExecute shows nothing.
	        	bm = BitmapFactory.decodeStream(in);
	        	in.close();
			} 
			catch (MalformedURLException e) 
			{
				// Failures are only printed; bm stays null and the view stays empty.
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
	        
	        return null;   
        }   

        @Override
        protected void onPostExecute(Void result) 
        {
            super.onPostExecute(result);
            // The activity may have been destroyed while the download was running
            if(bm != null && _imgView != null)
            {
                setImageFromBitmap(bm);
            }
        }

    }
}

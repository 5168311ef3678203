/*
 * Shows an image ad canvas. It inflates a layout chosen by flow type and screen size, then loads
 * the main, header and alternate bitmaps from the given local paths into fields. On start it
 * resizes them to the display, passes each resized copy with its path to
 * MSImageHelpers.writeToCacheFile, and puts the right pair on the layout's ad and header buttons.
 * The constructor loads bitmaps at once only when memory caching is on; otherwise onStart loads
 * them. Clicks and close report stats through VelteViaImpl and then hand control to the parent
 * class's onClick and close.
 */
package com.veltevia.ads.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.veltevia.ads.enums.AspectRatio;
import com.veltevia.ads.enums.EngagementFlowStatEvent;
import com.veltevia.ads.enums.EngagementFlowType;
import com.veltevia.ads.managers.VelteViaImpl;
import com.veltevia.ads.models.EngagementCanvasData;
import com.veltevia.ads.models.EngagementFlowData;
import com.veltevia.ads.util.MSImageHelpers;

import java.util.ArrayList;
import java.util.Vector;

public class ImageEngagementCanvas extends EngagementCanvas {
	/**
	 * Both buttons are found by tag in the inflated layout, and a layout without the header tag
	 * leaves _headerAssetBtn null. That is why the code null-checks it on each use.
	 */
	private ImageButton _adAssetBtn;
	private ImageButton _headerAssetBtn;
	
	/**
	 * Null means not loaded yet, unloaded, or the load failed. The main bitmaps are shown in
	 * portrait, and the alternate ones in landscape when they are present.
	 */
	private Bitmap _canvasAsset;
	private Bitmap _headerAsset;
	private Bitmap _alternateCanvasAsset;
	private Bitmap _alternateHeaderAsset;

	/**
	 * The same path is used to load a bitmap and to write back its resized copy. Null or empty
	 * paths count as absent in the test helpers.
	 */
	private String _canvasAssetPath;
	private String _headerAssetPath;
	private String _alternateCanvasAssetPath;
	private String _alternateHeaderAssetPath;
	
	/**
	 * Sets the per-pass shrink step in resizeFullscreenToFit. FOUR_THREE uses 3 by 4 for main
	 * assets and 4 by 3 for alternates, and any other value uses 2 by 3 and 3 by 2.
	 */
	private AspectRatio _aspectRatio;
	
	/**
	 * True for both fullscreen flow types. It selects fit-to-screen resizing instead of the
	 * fixed-size resizing used by the other flows.
	 */
	private boolean _isFullScreen;

    /**
     * Result of resizeFullscreenToFit. Both fields null means no resize was needed, so the caller
     * keeps its bitmaps.
     */
    private class ImagePair {
        public Bitmap canvas = null;
        public Bitmap header = null;

        public ImagePair(Bitmap canvas_in, Bitmap header_in) {
            canvas = canvas_in;
            header = header_in;
        }
    };


	public ImageEngagementCanvas(EngagementCanvasData canvasData,
								 EngagementFlowData    flowData,
								 String 			   imageStr, 
								 String 			   headerStr,
								 String 			   alternateImgStr, 
								 String 			   alternateHeaderStr, 
								 AspectRatio 		   aspectRatio, 
								 boolean 			   useMemCaching) 
	{
		super(canvasData, flowData, useMemCaching);
		
		_canvasAssetPath  		  = imageStr;
		_headerAssetPath          = headerStr;
		_alternateCanvasAssetPath = alternateImgStr;
		_alternateHeaderAssetPath = alternateHeaderStr;
		_aspectRatio 	   		  = aspectRatio;
		_isFullScreen     		  = _flowData.getFlowType() == EngagementFlowType.FLOW_FULLSCREEN_FRAMED       || 
								    _flowData.getFlowType() == EngagementFlowType.FLOW_FULLSCREEN_UNFRAMED;

		// The view and its buttons must exist before onStart, which sets images and listeners on
		// them.
		setView();

		// Without memory caching, the bitmaps stay null until onStart calls loadToMemoryCache.
		if(_useMemoryCaching)
			loadToMemoryCache();
	}
	
	@Override
	public void loadToMemoryCache()  {
		if(_canvasAsset == null)
			_canvasAsset = MSImageHelpers.loadLocalImage(_canvasAssetPath);

		if(_headerAsset == null)
			_headerAsset = MSImageHelpers.loadLocalImage(_headerAssetPath);
		
		if(_alternateCanvasAsset == null)
			_alternateCanvasAsset = MSImageHelpers.loadLocalImage(_alternateCanvasAssetPath);
		
		if(_alternateHeaderAsset == null)
			_alternateHeaderAsset = MSImageHelpers.loadLocalImage(_alternateHeaderAssetPath);

		verifyLoadedImages();
	}

    @Override
    public void unloadFromMemoryCache()
    {
        if(_canvasAsset != null)
            _canvasAsset.recycle();
        
        if(_headerAsset != null)
            _headerAsset.recycle();
        
        if(_alternateCanvasAsset != null)
            _alternateCanvasAsset.recycle();
        
        if(_alternateHeaderAsset != null)
            _alternateHeaderAsset.recycle();
        
        _canvasAsset           = null;
        _headerAsset           = null;
        _alternateCanvasAsset  = null;
        _alternateHeaderAsset  = null;

        // The following buttons may be null as they may not have been created yet
        if(_canvasView instanceof ImageView)
            ((ImageView)_canvasView).setImageBitmap(null);

        if(_headerAssetBtn != null)
            _headerAssetBtn.setImageBitmap(null);

        if(_adAssetBtn != null)
            _adAssetBtn.setImageBitmap(null);
    }

	@Override
	protected void setView()
	{
		Point screenDP 	 = VelteViaImpl.getInstance().getDisplayDP();
		Resources res    = VelteViaImpl.applicationContext.getResources();
		LayoutInflater inflater = (LayoutInflater)VelteViaImpl.applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int layoutID;
        String pkgName = VelteViaImpl.applicationContext.getPackageName();
		
		if(_flowData.getFlowType() == EngagementFlowType.FLOW_FULLSCREEN_FRAMED)
			layoutID = res.getIdentifier("ms_fullscreen_header", "layout", pkgName);
		
		else if(_flowData.getFlowType() == EngagementFlowType.FLOW_FULLSCREEN_UNFRAMED)
			layoutID = res.getIdentifier("ms_fullscreen", "layout", pkgName);
		
		else if(_flowData.getFlowType() == EngagementFlowType.FLOW_LARGEST_AVAILABLE_FRAMED) {
			if(screenDP.x >= 640 && screenDP.y >= 640)
				layoutID = res.getIdentifier("ms_640_480_header", "layout", pkgName);
			else
				layoutID = res.getIdentifier("ms_300_250_header", "layout", pkgName);
		}
		
		else if(_flowData.getFlowType() == EngagementFlowType.FLOW_LARGEST_AVAILABLE_UNFRAMED) {
			if(screenDP.x >= 640 && screenDP.y >= 640)
				layoutID = res.getIdentifier("ms_640_480", "layout", pkgName);
			else
				layoutID = res.getIdentifier("ms_300_250", "layout", pkgName);
		}
		
		else if(_flowData.getFlowType() == EngagementFlowType.FLOW_300x250_FRAMED)
			layoutID = res.getIdentifier("ms_300_250_header", "layout", pkgName);
		
		else if(_flowData.getFlowType() == EngagementFlowType.FLOW_300x250_UNFRAMED)
			layoutID = res.getIdentifier("ms_300_250", "layout", pkgName);
		
		else if(_flowData.getFlowType() == EngagementFlowType.FLOW_640x480_FRAMED)
			layoutID = res.getIdentifier("ms_640_480_header", "layout", pkgName);
		
		else
			layoutID = res.getIdentifier("ms_640_480", "layout", pkgName);
		
		if(layoutID == 0)
			Log.e("VelteVia", "Unable to retrieve layout for Engagement Flow. Flow will not work");
		
		else {
			_canvasView     = inflater.inflate(layoutID, null);
			// findViewWithTag returns null when the layout lacks the tag, and the cast keeps that
			// null.
			_headerAssetBtn = (ImageButton)_canvasView.findViewWithTag("header_asset");
			_adAssetBtn     = (ImageButton)_canvasView.findViewWithTag("ad_asset");
		
			// The parent setView runs only once _canvasView is set.
			super.setView();
		}
	}
	
	@Override
	public void onStart(ViewGroup superView)
	{
		loadToMemoryCache();

        // The cast requires superView's context to be an Activity; any other context throws
        // ClassCastException. The metrics give the display size in pixels.
        Display d = ((Activity)superView.getContext()).getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);
        resizeAndSaveImagesIfNecessary(new Point(dm.widthPixels, dm.heightPixels));

		
		Bitmap header = _headerAsset;
		Bitmap canvas = _canvasAsset;
		
		boolean	isAltConfig = superView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if(isAltConfig) {
			if(_alternateCanvasAsset != null)
				canvas = _alternateCanvasAsset;
			
			if(_alternateHeaderAsset != null)
				header = _alternateHeaderAsset;
		}
		
		// The ad button is shown even when the chosen canvas bitmap is null. The header button is
		// shown only when both it and a header bitmap exist.
		_adAssetBtn.setImageBitmap(canvas);
		_adAssetBtn.setOnClickListener(this);
		_adAssetBtn.setVisibility(View.VISIBLE);
		
		if(_headerAssetBtn != null && header != null)	{
			_headerAssetBtn.setImageBitmap(header);
			_headerAssetBtn.setOnClickListener(this);
			_headerAssetBtn.setVisibility(View.VISIBLE);
		}
	
		// The parent's onStart runs after the buttons are filled.
		super.onStart(superView);
	}
	
	@Override
    public void close(boolean success, boolean sendStats)
    {
		if(sendStats) {
			VelteViaImpl.getInstance().reportEngagementFlowEvent(EngagementFlowStatEvent.CANVAS_VIEW,
																   _flowData.getSupportedPlacementID(),
																   _flowData.getFlowID(),
																   _canvasData.getCanvasID(),
																   Math.round(_viewTime));
			if(success)	{
				if(VelteViaImpl.isValidStr(_canvasData.getClickThroughURL())) {
					VelteViaImpl.getInstance().reportEngagementFlowEvent(EngagementFlowStatEvent.CANVAS_CLICK_THROUGH,
																		   _flowData.getSupportedPlacementID(),
							   											   _flowData.getFlowID(),
							   											   _canvasData.getCanvasID(),
							   											   1);	
						
					VelteViaImpl.getInstance().launchURL(_canvasData.getClickThroughURL());
				}
			}
		}
		
		_adAssetBtn.setVisibility(View.INVISIBLE);
		
		if(_headerAssetBtn != null)
			_headerAssetBtn.setVisibility(View.INVISIBLE);
		
		super.close(success, sendStats);
    }
		
	@Override
	public void onClick(View v)
	{
		// Remove the click listeners so the buttons can't be clicked again
		_adAssetBtn.setOnClickListener(null);
		
		if(_headerAssetBtn != null)
			_headerAssetBtn.setOnClickListener(null);
		
		super.onClick(v);
	}

    /**
     * A bitmap field is replaced and written to its path only when a resize returned a new bitmap.
     * A null result means the size already matched, so the field and file stay as they are. For
     * fullscreen, a 1920x1080 or a 1080x1920 display gives main assets 1080x1920 and alternates
     * 1920x1080.
     */
    private void resizeAndSaveImagesIfNecessary(Point screenSize) {
        Bitmap newCanvasAsset = null;
        Bitmap newHeaderAsset = null;
        Bitmap newAlternateCanvasAsset = null;
        Bitmap newAlternateHeaderAsset = null;

        if(_isFullScreen) {
            // The main assets are fitted to the screen held in portrait and the alternate ones to
            // it held in landscape, whatever the current orientation.
            Point portraitSize = new Point(Math.min(screenSize.x, screenSize.y), Math.max(screenSize.x, screenSize.y));
            ImagePair assets    = resizeFullscreenToFit(_canvasAsset, _headerAsset, false, portraitSize);
            ImagePair altAssets = resizeFullscreenToFit(_alternateCanvasAsset, _alternateHeaderAsset, true, new Point(portraitSize.y, portraitSize.x));

            newCanvasAsset = assets.canvas;
            newHeaderAsset = assets.header;
            newAlternateCanvasAsset = altAssets.canvas;
            newAlternateHeaderAsset = altAssets.header;

            if(altAssets.canvas != null) {
                _alternateCanvasAsset = newAlternateCanvasAsset;
                MSImageHelpers.writeToCacheFile(_alternateCanvasAsset, _alternateCanvasAssetPath);
            }

            if(altAssets.header != null) {
                _alternateHeaderAsset = newAlternateHeaderAsset;
                MSImageHelpers.writeToCacheFile(_alternateHeaderAsset, _alternateHeaderAssetPath);
            }
        }
        else {
            // Non-fullscreen flows resize only the main canvas and header, and leave the
            // alternates as loaded.
            newCanvasAsset = resizeNonfullscreen(_canvasAsset,false);
            newHeaderAsset = resizeNonfullscreen(_headerAsset,true);
        }

        if(newCanvasAsset != null) {
            _canvasAsset = newCanvasAsset;
            MSImageHelpers.writeToCacheFile(_canvasAsset, _canvasAssetPath);
        }

        if(newHeaderAsset != null) {
            _headerAsset = newHeaderAsset;
            MSImageHelpers.writeToCacheFile(_headerAsset, _headerAssetPath);
        }
    }

    /**
     * Targets a fixed size in display units times the display density: canvases 300x250 or
     * 640x480, headers 300x40 or 640x40. The largest-available types use the same 640 test as
     * setView, so the bitmap matches the chosen layout. Returns null when the image is null or
     * already exactly that size.
     */
    private Bitmap resizeNonfullscreen(Bitmap image, boolean isHeader) {
        Bitmap scaledImage = null;
        int newWidth;
        int newHeight;

        if(image == null)
            return null;

        Point screenDP = VelteViaImpl.getInstance().getDisplayDP();
        float density = VelteViaImpl.getInstance().getDisplayDensity();

        if(_flowData.getFlowType() == EngagementFlowType.FLOW_LARGEST_AVAILABLE_FRAMED ||
           _flowData.getFlowType() == EngagementFlowType.FLOW_LARGEST_AVAILABLE_UNFRAMED) {
            if (screenDP.x >= 640 && screenDP.y >= 640) {
                if (isHeader) {
                    // The int cast drops any fraction. For example, density 2.0 gives a 1280x80
                    // header and a 1280x960 canvas.
                    newWidth = (int)(640.0f * density);
                    newHeight = (int)(40.0f * density);
                } else {
                    newWidth = (int)(640.0f * density);
                    newHeight = (int)(480.0f * density);
                }
            } else {
                if (isHeader) {
                    newWidth = (int)(300.0f * density);
                    newHeight = (int)(40.0f * density);
                } else {
                    newWidth = (int)(300.0f * density);
                    newHeight = (int)(250.0f * density);
                }
            }
        }
        else if(_flowData.getFlowType() == EngagementFlowType.FLOW_300x250_FRAMED ||
                _flowData.getFlowType() == EngagementFlowType.FLOW_300x250_UNFRAMED) {
            if(isHeader) {
                newWidth  = (int)(300.0f * density);
                newHeight = (int)(40.0f * density);
            }
            else {
                newWidth = (int)(300.0f * density);
                newHeight = (int)(250.0f * density);
            }
        }
        else {
            if(isHeader) {
                newWidth  = (int)(640.0f * density);
                newHeight = (int)(40.0f * density);
            }
            else {
                newWidth = (int)(640.0f * density);
                newHeight = (int)(480.0f * density);
            }
        }

        // Scales when either dimension differs, without keeping the source aspect ratio.
        if(newWidth != image.getWidth() || newHeight != image.getHeight())
            scaledImage = Bitmap.createScaledBitmap(image, newWidth, newHeight, true);

        return scaledImage;
    }

	// Shrinks a fullscreen image (and its header) in aspect ratio steps until it fits the screen
	private ImagePair resizeFullscreenToFit(Bitmap image, Bitmap header, boolean isAlt, Point screenSize) {
        int numerator, denominator, headerHeight;
        double headerAspectRatio;

        int imgW = image.getWidth();
        int imgH = image.getHeight();

        // Example with FOUR_THREE, no header, and a 1200x1600 main image on a 1080x1920 screen: 40
        // passes of 3 by 4 give 1080x1440, which fits.
        if(_aspectRatio == AspectRatio.FOUR_THREE) {
            numerator   = isAlt ? 4 : 3;
            denominator = isAlt ? 3 : 4;
        }
        else {
            numerator   = isAlt ? 3 : 2;
            denominator = isAlt ? 2 : 3;
        }

        // The loop starts out counting the header at its bitmap's height.
        headerHeight = header != null ? header.getHeight() : 0;
        // The ratio divides the canvas width by the header's height, so the header shrinks by the
        // canvas width lost, divided by this ratio.
        headerAspectRatio = header != null ? (double)image.getWidth() / headerHeight : 0.0;
        int headerHeightReduction = 0;
        boolean imageResized = false;

        // Both conditions must clear, so the canvas fits the width and the canvas plus header fits
        // the height.
        while(imgW > screenSize.x || imgH + headerHeight > screenSize.y) {
            imgW -= numerator;
            imgH -= denominator;
            imageResized = true;

            if(header != null) {
                headerHeightReduction += numerator;
                // The header height is taken from its own bitmap height minus the width already
                // removed, scaled by the width-to-header ratio worked out above. Example: canvas
                // width 800 and a 100 px header give a ratio of 8, so after 3 passes of 4 each
                // (reduction 12) the header becomes 100 - 1.5 = 98 (truncated).
                headerHeight = (int)(header.getHeight() - (1.0 / headerAspectRatio) * headerHeightReduction);
            }
        }

        ImagePair newImages;

        // When no pass ran, the image already fits, so the caller leaves its bitmaps and files
        // unchanged.
        if(!imageResized)
            newImages = new ImagePair(null, null);
        else {
            // The header is scaled to the canvas's new width so the two line up.
            Bitmap newHeader = header != null ? Bitmap.createScaledBitmap(header, imgW, headerHeight, true) : header;
            Bitmap newCanvas = Bitmap.createScaledBitmap(image, imgW, imgH, true);
            newImages = new ImagePair(newCanvas, newHeader);
        }

        return newImages;
	}
	
	@Override
	protected boolean verifyLoadedImages()
	{
		boolean result = true;

		if(_flowData.getFlowType() == EngagementFlowType.FLOW_FULLSCREEN_FRAMED)	{
			if(_canvasAsset == null || _headerAsset == null || _alternateCanvasAsset == null || _alternateHeaderAsset == null) {
				Log.e("VelteVia", "ImageEngagementCanvas is unable to load all the requisite images for Full Screen w/ Header canvas with ID: " + _canvasData.getCanvasID() +
														  		   		   "Images retrieved: Canvas:" + (_canvasAsset != null) + ", Header:" + (_headerAsset != null) +
														  		   		   ", Alt Canvas:" + (_alternateCanvasAsset != null) + ", Alt Header:" + (_alternateHeaderAsset != null));
				result = false;
			}
		}
		
		else if(_flowData.getFlowType() == EngagementFlowType.FLOW_FULLSCREEN_UNFRAMED)	{	
			if(_canvasAsset == null || _alternateCanvasAsset == null) {
				Log.e("VelteVia", "ImageEngagementCanvas is unable to load all the requisite images for Full Screen w/o Header canvas with ID: " + _canvasData.getCanvasID() +
														  		   		   "Images retrieved: Canvas:" + (_canvasAsset != null) + ", Alt Canvas:" + (_alternateCanvasAsset != null));
				result = false;
			}
		}
		
		else if(_flowData.getFlowType() == EngagementFlowType.FLOW_300x250_FRAMED      || 
				_flowData.getFlowType() == EngagementFlowType.FLOW_640x480_FRAMED      ||
				_flowData.getFlowType() == EngagementFlowType.FLOW_LARGEST_AVAILABLE_FRAMED)   {
			if(_canvasAsset == null || _headerAsset == null) {
				Log.e("VelteVia", "ImageEngagementCanvas is unable to load all the requisite images for Header canvas with ID: " + _canvasData.getCanvasID() +
														  		   		   "Images retrieved: Canvas:" + (_canvasAsset != null) + ", Header:" + (_headerAsset != null));
				result = false;
			}
		}
		
		else if(_canvasAsset == null)	{
				Log.e("VelteVia", "ImageEngagementCanvas is unable to load canvas image for non-header canvas with ID: " + _canvasData.getCanvasID());
				result = false;
		}
		
		return result;
	}
	
	// For testing
	
	public void Interact__FOR_TEST(boolean successInteraction)
	{
        if(successInteraction)
            onClick(_adAssetBtn);

        else
            onClick(_closeBtn);
	}

    @Override
    public boolean isManualCachingSupported__FOR_TEST() { return true; }

	@Override
	public boolean isLoadedToMemCache__FOR_TEST(boolean loaded) throws Exception
	{
		boolean result = false;
		Vector<Bitmap> assetsWeCareAbout = new Vector<Bitmap>();
		
		if(_canvasAssetPath != null && !_canvasAssetPath.equals(""))
			assetsWeCareAbout.add(_canvasAsset);		
		
		if(_headerAssetPath != null && !_headerAssetPath.equals(""))
			assetsWeCareAbout.add(_headerAsset);	
		
		if(_alternateCanvasAssetPath != null && !_alternateCanvasAssetPath.equals(""))
			assetsWeCareAbout.add(_alternateCanvasAsset);
		
		if(_alternateHeaderAssetPath != null && !_alternateHeaderAssetPath.equals(""))
			assetsWeCareAbout.add(_alternateHeaderAsset);
		
		if(assetsWeCareAbout.size() == 0)
			throw new Exception("Image canvas has no asset paths defined");
		
		for(int i = 0; i < assetsWeCareAbout.size(); ++i) {
			if(loaded != (assetsWeCareAbout.get(i) != null))
				return result;
		}
		
		result = true;
		return result;
	}
	
	
	@Override
	public ArrayList<String> getAssetPaths__FOR_TEST()
	{
		ArrayList<String> assetsWeCareAbout = new ArrayList<String>();
		
		if(_canvasAssetPath != null && !_canvasAssetPath.equals(""))
			assetsWeCareAbout.add(_canvasAssetPath);		
		
		if(_headerAssetPath != null && !_headerAssetPath.equals(""))
			assetsWeCareAbout.add(_headerAssetPath);	
		
		if(_alternateCanvasAssetPath != null && !_alternateCanvasAssetPath.equals(""))
			assetsWeCareAbout.add(_alternateCanvasAssetPath);
		
		if(_alternateHeaderAssetPath != null && !_alternateHeaderAssetPath.equals(""))
			assetsWeCareAbout.add(_alternateHeaderAssetPath);

        return assetsWeCareAbout;
    }
}

package com.veltevia.ads;

import com.veltevia.ads.enums.AssetType;
import com.veltevia.ads.models.AdUnit;

/**
 * Ad data handed to the host: the asset is a Bitmap (PNG), a byte[] (BYTES) or a file path (MP3).
 */
public class VelteViaAdData {
	private AssetType _assetType;
	private Object _asset;
	private AdUnit _adUnit;

	/**
	 * The asset's runtime class follows assetType; getAsset returns Object, so callers cast by the
	 * type.
	 */
	public VelteViaAdData(AssetType assetType, Object asset, AdUnit adUnit) {
		_assetType = assetType;
		_asset = asset;
		_adUnit = adUnit;
	}

	public AssetType getAssetType() {
		return _assetType;
	}

	public Object getAsset() {
		return _asset;
	}

	public AdUnit getAdUnit() {
		return _adUnit;
	}
}

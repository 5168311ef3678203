/*
 * Base for requests sent through a server request manager. It keeps the request type, the
 * flush-now flag and the manager, and turns subclass parameters into a form-encoded body. The base
 * handlers only log an error, and the base getParamsToSerialize throws, so subclasses must
 * override them.
 */
package com.veltevia.ads.requests;

import android.util.Log;

import com.veltevia.ads.enums.ClientRequestTypeAds;
import com.veltevia.ads.managers.ServerRequestManagerBase;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;

public class ClientRequest {
	public static final String REQUEST_METHOD_POST_KEY = "z";

	protected ClientRequestTypeAds _clientRequestType;
	public ClientRequestTypeAds getClientRequestType(){
		return this._clientRequestType;
	}

	protected Boolean _flushNow;

	public boolean isFlushNow(){
		return this._flushNow;
	}

	public boolean isLogServerRequest(){
		return false;
	}

	protected ServerRequestManagerBase _serverRequestManagerBase;

	
	
	public ClientRequest(ServerRequestManagerBase serverRequestManagerBase, ClientRequestTypeAds clientRequestType, boolean flushNow){
		this._serverRequestManagerBase = serverRequestManagerBase;
		this._clientRequestType = clientRequestType;
		this._flushNow = flushNow;
	}

	// Builds a form-encoded body; returns an empty string on failure.
	public String serialize() {
		HashMap<String, Object> params;
		String data_params = "";
		// The request type always comes first, under key z, followed by each parameter as
		// &key=value in HashMap iteration order, which is not fixed. Only values are URL-encoded
		// in UTF-8; keys are written raw. For params {i: -1}, the body is z=<type value>&i=-1.
		try {
			String data = "", value = "";
			params = getParamsToSerialize();
			Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
			StringBuilder sb = new StringBuilder();
			sb.append(REQUEST_METHOD_POST_KEY).append("=").append(getClientRequestType().getValue());
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();
				data = entry.getKey();
				// A null parameter value throws a NullPointerException here, which the catch turns
				// into an empty body. The InternalError from the base getParamsToSerialize is an
				// Error, not an Exception, so it is not caught and reaches the caller.
				value = entry.getValue().toString();
				sb.append("&");
				sb.append(data);
				sb.append("=");
				sb.append(URLEncoder.encode(value, "UTF-8"));
			}
			data_params = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data_params;
	}

	public void mergeIntoQueue(Vector<ClientRequest> clientRequestQueue){
		Log.e("VelteVia", "Must be subclassed in a child class", new Exception());
	}

	public void serverFlushHandler(){
		Log.e("VelteVia", "Must be subclassed in a child class", new Exception());
	}

	public HashMap<String, Object> getParamsToSerialize(){
		throw new InternalError("Must be subclassed in a child class");
	};

	public void serverResponseHandler(JSONArray rawResponse, boolean loadedFromWeb){
		Log.e("VelteVia", "Must be subclassed in a child class", new Exception());
	}

	public void serverErrorHandler(){
		Log.e("VelteVia", "Must be subclassed in a child class");
	}
}

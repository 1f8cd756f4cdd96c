/*
 * Lazily created singleton for asynchronous HTTP calls. The form post adds each parameter, then a
 * sign field and a transactionid header; the JSON post sends the string body with only the header;
 * get sends a plain GET on a fresh client, while both posts share one client. Every received
 * response, whatever its status, goes to ICallBack.onSuccess on OkHttp's callback thread, and
 * transport errors go as text to onFailed, so callers close the response and switch threads
 * themselves.
 */
package com.zentefen.shufa.network;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {

	private static final String TAG = "OkHttpUtils";

	/**
	 * Appended after the sorted parameters when the form post is signed.
	 */
	public static final String secret = "SIGN_SECRET_PLACEHOLDER";

	/**
	 * volatile so the double-checked lock publishes a fully constructed instance to other threads.
	 */
	private static volatile OkHttpUtils mInstance;
	private OkHttpClient okHttpClient;

	private OkHttpUtils() {
		okHttpClient = new OkHttpClient();
	}

	public static OkHttpUtils getInstance() {
		if (mInstance == null) {
			synchronized (OkHttpUtils.class) {
				// The second check stops two threads that both passed the first one from building
				// two instances.
				if (mInstance == null)
					mInstance = new OkHttpUtils();
			}
		}
		return mInstance;
	}

	public <T> void post(String url, HashMap<String, Object> params, final ICallBack iCallBack) {

		String signature= "";
		FormBody.Builder bodyBuilder=new FormBody.Builder();
		Iterator<String> iterator=params.keySet().iterator();
		while(iterator.hasNext()) {
			String key=iterator.next();
			// A null value throws NullPointerException here.
			String value = params.get(key).toString();
			bodyBuilder.add(key, value);
		}

		try {
			signature = NetworkUtils.getSignature(params,secret);
		} catch (IOException e) {
			Log.d(TAG,"getSignature exception: "+e);
		}
		// Added after signing, so sign is not part of its own hash; if signing fails an empty sign
		// is sent.
		bodyBuilder.add("sign", signature);

		String transactionId = NetworkUtils.getTransactionId();
		RequestBody formBody = bodyBuilder.build();
		Request request = new Request.Builder().header("transactionid",transactionId).url(url).post(formBody).build();
		okHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				iCallBack.onSuccess(response);
			}

			@Override
			public void onFailure(Call call, IOException e) {
				iCallBack.onFailed(e.toString());
			}
		});
	}

	public <T> void post(String url, String data, final ICallBack iCallBack) {
		String transactionId = NetworkUtils.getTransactionId();
		RequestBody formBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),data);
		Request request = new Request.Builder().header("transactionid",transactionId).url(url).post(formBody).build();
		okHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				iCallBack.onSuccess(response);
			}

			@Override
			public void onFailure(Call call, IOException e) {
				iCallBack.onFailed(e.toString());
			}
		});

	}

	public <T> void get(String url, final ICallBack iCallBack) {
		Request.Builder builder = new Request.Builder().url(url);
		builder.method("GET",null);
		Request request= builder.build();
		new OkHttpClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				iCallBack.onFailed(e.toString());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				iCallBack.onSuccess(response);
			}
		});
	}

}

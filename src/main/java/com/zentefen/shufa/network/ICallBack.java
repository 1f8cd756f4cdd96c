/*
 * Receives an OkHttpUtils outcome: any received response, or a transport error's text.
 */
package com.zentefen.shufa.network;

import java.io.IOException;

import okhttp3.Response;

public interface ICallBack {
	//成功的回调
	public void onSuccess(Response response) throws IOException;
	//失败的回调
	public void onFailed(String errorMessage);
}

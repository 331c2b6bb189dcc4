/*
 * Gives CyberListener callbacks a default behaviour that shows short Toasts through the stored
 * Context and logs server errors. Subclasses still have to supply onSuccess and may override any
 * of these.
 */
package com.zalratec.cybercafe;

import android.content.Context;
import android.widget.Toast;

import java.net.URL;

public abstract class CyberAdapter implements CyberListener {

	/**
	 * Used only to show Toasts, and kept for the adapter's whole lifetime.
	 */
	private Context context;
	
	public CyberAdapter(Context context){
		this.context = context;
	}
	@Override
	public void onDisconnect(URL requestURL) {
		Toast.makeText(context, "连接超时,请检查网络!", Toast.LENGTH_SHORT).show();
		
	}

	@Override
	public void onStart() {
		Toast.makeText(context, "提交请求中...", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onFinish() {
		
	}
	
	@Override
	public void onError(int errCode, String errString) {
		Toast.makeText(context, "请求服务器出错，错误代码："+errCode+"\n"+"错误信息:"+errString, Toast.LENGTH_SHORT).show();
		FLog.e("请求服务器出错，错误代码："+errCode+"\n"+"错误信息:"+errString);
	}

}

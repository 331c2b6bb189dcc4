package com.zalratec.cybercafe;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * CyberClient calls every method on the main thread, and onFinish follows each outcome.
 */
public interface CyberListener {
	
	void onDisconnect(URL requestURL);
	
	void onStart();
	
	void onFinish();
	
	void onError(int errCode,String errString);
	
	/**
	 * errorCode is the integer parsed from the first sta entry's cod; response is the parsed reply.
	 */
	void onSuccess(int errorCode,List<Map<String,String>> datas, List<Map<String,String>> extras, ResponseBean response);
	
}

/*
 * Sends asynchronous HTTP requests with OkHttp and reports each outcome to a CyberListener on the
 * main thread. POST requests serialize a RequestBean to JSON with Gson and send it as a form field
 * named jsondata. When the bean holds files, the body switches to multipart, with the escaped JSON
 * plus one part per file. ListenerCallback receives OkHttp's result off the main thread, cleans
 * and parses the reply into a ResponseBean, then posts onDisconnect, onError or onSuccess through
 * the shared main-looper Handler, each followed by onFinish. The client, Gson instance, debug flag
 * and default URL and listener are shared by every request sent through one instance.
 */
package com.zalratec.cybercafe;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CyberClient {
    /**
     * Content type for every file part, so files are sent as raw bytes whatever their extension.
     */
    private static final MediaType MEDIA_OCTET_STREAM = MediaType.parse("application/octet-stream");
    /**
     * Used only in the Content-Type header set on multipart requests.
     */
    private static final String BOUNDARY = "--03sY1n9spgpaLDb7IRladdoCThsWeQ5";

    /**
     * When true, the outgoing JSON and the parsed reply are written to the debug log.
     */
    private boolean isDebugMode = false;
    private OkHttpClient client;
    private Gson gson;
    /**
     * Posts every listener call to the main thread, because OkHttp callbacks arrive on its own
     * worker threads.
     */
    private Handler deliver;

    private String defaultURL;
    private CyberListener defaultListener;

    /**
     * No default URL or listener is set. The Gson output stays pretty-printed until
     * setPrettyPrinting(false) is called.
     */
    public CyberClient() {
        client = new OkHttpClient();
        gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create();
        deliver = new Handler(Looper.getMainLooper());
    }

    /**
     * 设置默认URL的构造函数
     *
     * @param defaultURL 默认请求的URL
     */
    public CyberClient(String defaultURL) {
        this();
        this.defaultURL = defaultURL;
    }

    /**
     * 设置是否为Debug模式
     *
     * @param ifDebug 如设置为true，则在输入输出时打印输出信息
     */
    public void setDebugMode(boolean ifDebug) {
        this.isDebugMode = ifDebug;
    }

    /**
     * 设置输出是否使用格式化的JSON
     *
     * @param ifPretty 如设置为false，则生成的JSON不格式化
     */
    public void setPrettyPrinting(boolean ifPretty) {
        // Both branches keep the @Expose filter. The new Gson replaces the old one for all later
        // request bodies and reply parsing on this instance.
        if (ifPretty) {
            gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create();
        } else {
            gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        }
    }

    /**
     * 设置默认请求的URL。用于请求时不设置URL的情况。<br>
     * <b>注：可不必使用该方法，而直接输入URL</b>
     *
     * @param defaultURL 要设置的默认URL地址
     */
    public void setUrl(String defaultURL) {
        this.defaultURL = defaultURL;
    }

    /**
     * 设置默认监听器，用于需要监听器而未输入的情况。<br>
     * <b>注：该方法可不必使用，而直接输入Listener参数</b>
     *
     * @param listener 默认监听器
     */
    public void setListener(CyberListener listener) {
        this.defaultListener = listener;
    }
    /**
     * The timeout is in seconds and limits only connecting, not reading or writing. It changes the
     * shared client, so it applies to every later request.
     */
    public void setTimeOut(int timeout){
        this.client.setConnectTimeout(timeout,TimeUnit.SECONDS);
    }
    /**
     * Get方法请求数据<br>
     * <b>特别注意：使用该方法时，URL参数需要自己添加</b>
     *
     * @param url  请求URL
     * @param listener  构造好的监听器
     */
    public void getDataByGet(String url, final CyberListener listener) {
        // The request is enqueued, so this returns at once; results arrive through ListenerCallback
        // on the main thread.
        final Request request = new Request.Builder().url(url).build();
        // No onStart is sent on this GET path, unlike the POST path below.
        Call call = client.newCall(request);
        call.enqueue(new ListenerCallback(listener));
    }

    /**
     * Post方法请求数据，使用默认URL和默认LISTENER<br>
     * <b>注意：用该方法前必须先设置默认URL和默认LISTENER</b>
     *
     * @param bean
     */
    public void getDataByPost(RequestBean bean) {
        // handleError throws IllegalStateException, so a missing default stops the call here,
        // before anything is sent or any listener is called.
        if (this.defaultURL == null) {
            handleError("未设置默认请求URL");
        }
        if (this.defaultListener == null) {
            handleError("未设置默认监听");
        }
        getDataByPost(defaultURL, bean, defaultListener);
    }

    /**
     * Post方法请求数据，使用默认URL<br>
     * <b>注意：用该方法前必须先设置默认URL</b>
     *
     * @param bean     参数对象
     * @param listener 构造好的监听器
     */
    public void getDataByPost(RequestBean bean, CyberListener listener) {
        if (this.defaultURL == null) {
            handleError("未设置默认请求URL");
        }
        getDataByPost(defaultURL, bean, listener);
    }

    /**
     * Post方法请求数据<br>
     * <b>特别注意：使用该方法时，URL参数需要自己添加</b>
     *
     * @param url      请求URL
     * @param bean     参数对象
     * @param listener 构造好的监听器
     */
    public void getDataByPost(final String url, final RequestBean bean, final CyberListener listener) {
        // onStart is queued on the main thread first, so it runs before this request's later
        // callbacks, which are posted to the same queue.
        this.deliver.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });
        // A default bean gives
        // {"bus":[{"act":"search","des":"search"}],"pages":[{"pno":"1","psize":"10","tsize":"-1"}],"datas":[{...params}]},
        // spread over several lines while pretty printing is on.
        String json = this.gson.toJson(bean);
        if (this.isDebugMode) {
            FLog.d("请求参数json为:");
            FLog.json(json);
        }
        // The escaped form is used only as the jsondata part of a multipart body. The form-encoded
        // branch sends the raw JSON, which FormEncodingBuilder URL-encodes itself.
        String content = tchEscape(json);
        Request request;
        RequestBody requestBody;
        // hasFile is true only for a non-empty files map, so a bean whose files were cleared is
        // sent form-encoded.
        if (!bean.hasFile()) {
            //不包含文件
            requestBody = new FormEncodingBuilder().add("jsondata", json).build();
            request = new Request.Builder().url(url).post(requestBody).build();
        } else {
            //包含文件
            MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
            // The JSON part has no media type and is added first, ahead of any file parts.
            builder.addPart(
                    Headers.of("Content-Disposition", "form-data;name=\"jsondata\""),
                    RequestBody.create(null, content));
            Map<String, String> files = bean.getFiles();
            if(files!=null && !files.isEmpty()){
                for(Map.Entry<String,String> entry:files.entrySet()){
                    // Entries with a null path are dropped without a log. Paths that do not exist
                    // are logged and dropped, and the request is still sent with the remaining
                    // parts.
                    if(entry.getValue()!=null){
                        File picFile = new File(entry.getValue());
                        if(picFile.exists()){
                            // The map key becomes the form field name and the file's own name,
                            // without directories, becomes the filename: key photo with
                            // /sdcard/a/b.jpg gives name="photo";filename="b.jpg".
                            builder.addPart(Headers.of("Content-Disposition",
                                            "form-data; name=\""+entry.getKey()+"\";filename=\""+picFile.getName()+"\""
                                    ),
                                    RequestBody.create(MEDIA_OCTET_STREAM, picFile));
                        }else{
                            FLog.e(picFile.getName()+"文件不存在！");
                        }
                    }
                }
            }
            requestBody = builder.build();
            // OkHttp replaces this Content-Type with the multipart body's own type and boundary.
            request = new Request.Builder()
                    .url(url)
                    .header("Content-Type", "multipart/form-data;boundary=" + BOUNDARY)
                    .header("charset", "UTF-8")
                    .post(requestBody).build();
        }
        Call call = client.newCall(request);
        call.enqueue(new ListenerCallback(listener));
    }

    //以下为私有类和private方法

    private class ListenerCallback implements Callback {
        /**
         * Listener for this single request. Each outcome below is followed by onFinish.
         */
        private CyberListener listener;

        public ListenerCallback(CyberListener listener) {
            this.listener = listener;
        }

        @Override
        public void onFailure(Request request, IOException e) {
            final URL url = request.url();
            FLog.e("发送请求失败，地址为：" + url.toString());
            // getPort gives -1 when the URL names no explicit port.
            FLog.e("发送请求失败，端口为：" + url.getPort());
            deliver.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDisconnect(url);
                    listener.onFinish();
                }
            });
        }

        @Override
        public void onResponse(Response response) throws IOException {
            // The whole body is read before the status is checked, so error replies reach onError
            // with their text.
            final int responseCode = response.code();
                String content = response.body().string();

                //tip 删掉json开头的BOM和回车换行，防止json解析异常
                if (content.startsWith(new String(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}))) {
                    // The body is decoded as UTF-8, so the BOM is one char (U+FEFF).
                    content = content.substring(1);
                }
                // Strips any run of leading CR and LF, so "\r\n\r\n{...}" becomes "{...}". Other
                // leading whitespace is left for Gson.
                while (content.startsWith("\r") || content.startsWith("\n")) {
                    content = content.substring(1);
                }
                final String content_final = content;
                // Any status other than exactly 200, other 2xx codes included, goes to onError
                // with the HTTP code and the cleaned body.
                if (responseCode != 200) {
                    FLog.e("服务器接收请求失败，错误代码：" + response.code());
                    deliver.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(responseCode, content_final);
                            listener.onFinish();
                        }
                    });
                } else {
                    // Bad JSON, a null or empty sta list and a cod that is not an integer all land
                    // in the catch and become onError with code 0.
                    try {
                        final ResponseBean responseBean = gson.fromJson(content_final, ResponseBean.class);
                        // An empty reply or a null first status is reported by the catch below, as a
                        // reply that does not parse.
                        if (responseBean == null) {
                            throw new IllegalStateException("返回为空");
                        }
                        // The reply is logged as re-serialized by Gson, so only @Expose fields
                        // appear and the layout follows the pretty-printing setting.
                        if (isDebugMode) {
                            FLog.d("接收内容json为:");
                            FLog.json(gson.toJson(responseBean));
                        }
						ResponseBean.StaEntity sta = responseBean.getSta().get(0);
                        if (sta == null) {
                            throw new IllegalStateException("返回状态为空");
                        }
                        // cod is a string in the reply: "2" gives 2, which is handed to onSuccess
                        // as a server status, not the HTTP code.
                        final int code = Integer.parseInt(sta.getCod());
                        // datas and ext are null when the reply lacks those keys, and are passed
                        // on as they are.
                        final List<Map<String, String>> datas = responseBean.getDatas();
                        final List<Map<String, String>> ext = responseBean.getExt();
                        // Posted after the try completes, so an exception thrown inside the
                        // listener's onSuccess is not caught here.
                        deliver.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(code,datas,ext,responseBean);
                                listener.onFinish();
                            }
                        });
                    } catch (Exception e) {
                        FLog.e("无法将返回解析为GSON对象");
                        deliver.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(0, content_final);
                                listener.onFinish();
                            }
                        });
                        e.printStackTrace();
                    }
                }
        }

    }
    
    /**
     * Letters and digits pass through; other chars below 256 become %XX with two hex digits, e.g.
     * ' ' gives "%20" and '\n' gives "%0a"; wider chars become $u plus four hex digits, e.g. '中'
     * gives "$u4e2d".
     */
    private static String tchEscape(String src) { 
    	int i; 
    	char j; 
    	StringBuffer tmp = new StringBuffer(); 
    	// Each char yields at most six chars ($u plus four hex digits), so this capacity avoids
    	// regrowth.
    	tmp.ensureCapacity(src.length()*6); 
    	for (i=0;i<src.length();i++) { 
	    	j = src.charAt(i); 
	    	// These checks accept cased letters and digits beyond ASCII too, so 'é' is copied as
	    	// is, while a char with no case such as '中' is escaped.
	    	if (Character.isDigit(j) || Character.isLowerCase(j) 
	    			|| Character.isUpperCase(j)) 
	    	tmp.append(j); 
	    	else if (j<256) { 
		    	tmp.append("%");
		    	// Pads to two hex digits, and Integer.toString gives lowercase hex, so '/' (47)
		    	// becomes "%2f".
		    	if (j<16) 
		    		tmp.append("0"); 
		    	tmp.append(Integer.toString(j,16)); 
	    	} else { 
		    	tmp.append("$u"); 
		    	// Pads to four digits, so U+0100 gives "$u0100". A char never exceeds U+FFFF, so
		    	// four digits always suffice.
		    	if (j<4096) 
		    		tmp.append("0"); 
		    	tmp.append(Integer.toString(j,16)); 
	    	} 
    	} 
    	return tmp.toString(); 
    } 

    /**
     * Logs the message, then throws IllegalStateException, so the caller stops at the failing
     * check.
     */
    private void handleError(String msg) {
        FLog.e(msg);
        throw new IllegalStateException(msg);
    }

    //未做处理
    private void handleWarn(String msg) {
    
    }

}

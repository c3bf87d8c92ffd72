/*
 * Runs one streaming speech-recognition session over a WebSocket. connect builds a signed URL and
 * opens the socket. sendAudio, writeContent and sendEnd queue outgoing frames on a single-thread
 * executor, and a listener parses each server JSON message into results for a RecognizeCallback.
 * Results are stored by slice index in a concurrent map, so that when the server marks a packet
 * final their texts can be joined in index order. One atomic closed flag is shared by the
 * listener, the send paths and closeNow; once it is set, queued sends are dropped and incoming
 * events cancel the socket. Each event reads the callback field only when it fires, so a callback
 * set after connect misses any earlier events.
 */
package com.tencent.aai.task;

import android.util.Log;

import com.tencent.aai.auth.AbsCredentialProvider;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ClientExceptionType;
import com.tencent.aai.exception.ServerException;
import com.tencent.aai.log.AAILogger;
import com.tencent.aai.model.AudioRecognizeConfiguration;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.AudioRecognizeResult;
import com.tencent.aai.model.ContextPrompt;
import com.tencent.aai.task.config.AuthParams;
import com.tencent.aai.task.config.TimeoutConfig;
import com.tencent.aai.task.net.NetSession;
import com.tencent.aai.task.net.RequestBuilder2;
import com.tencent.aai.task.pool.BufferPool;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebSocketRecognizer {

    private static final String TAG = "e";

    /**
     * WebSocket 回调接口
     */
    public interface RecognizeCallback {
        // 当 WebSocket 连接成功时回调
        void onConnected();

        // 当收到识别结果时回调
        void onResult(AudioRecognizeResult result);

        // 当需要通知原始消息时回调
        void onRawMessage(String rawMessage);

        // 每收到一个识别结果时回调，参数表示该句是否识别完成
        void onSegmentEnd(boolean isLastSegment);

        // 当识别结束时回调
        void onFinish();

        // 收到最终包时，回调拼接好的完整识别文本
        void onFinalText(String finalText);

        // 当识别失败时回调
        void onFailure(
                AudioRecognizeRequest request, // 请求对象
                ClientException clientException, // 客户端异常
                ServerException serverException, // 服务端异常
                String message  // 原始消息
        );
    }

    // 配置和依赖
    private final AuthParams params; // 认证参数
    private final TimeoutConfig timeoutConfig; // 超时配置
    private final AbsCredentialProvider credentialProvider; // 认证提供者
    private final AudioRecognizeConfiguration configuration; // 识别配置

    private OkHttpClient httpClient;
    private WebSocket webSocket;
    private RecognizeCallback callback;
    /**
     * Maps the server's slice index, written as a decimal string, to the result for that slice. A
     * later message with the same index replaces the earlier entry, so only the newest text per
     * slice is joined at the end.
     */
    private final ConcurrentHashMap<String, AudioRecognizeResult> resultMap;

    // 关闭标志
    private final AtomicBoolean closed;

    /**
     * A single thread keeps outgoing frames in submission order, so audio chunks, prompts and the
     * end frame reach the socket in the order the send methods were called.
     */
    private final ExecutorService executor;

    // WebSocket 事件监听器
    private WebSocketListener socketListener = new WebSocketListener() {

        // If closeNow or a failure set closed before the handshake finished, the new socket is
        // cancelled at once and the callback never gets onConnected.
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            AAILogger.d(TAG, "onOpen");
            if (closed.get()) {
                AAILogger.d(TAG, "onOpen but task already cancelled, cancel websocket");
                webSocket.cancel();
                return;
            }
            if (callback != null) {
                callback.onConnected();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            AAILogger.d(TAG, "WebSocketListener onMessage String" + text);
            // Messages that arrive after close are not parsed, and the socket is cancelled so no
            // further events are handled.
            if (closed.get()) {
                AAILogger.d(TAG, "onMessage ignored because websocket already closed");
                webSocket.cancel();
                return;
            }

            // The raw text is passed on before parsing, so the callback sees it even when parsing
            // fails further down.
            if (callback != null) {
                callback.onRawMessage(text);
            }
            try {
                // 解析 WebSocket 消息
                JSONObject jsonObject = new JSONObject(text) ;
                // Both code and message must be present. If either is missing, getInt or getString
                // throws and the catch below reports a WEBSOCKET_NETWORK_FAILED client error.
                int code = jsonObject.getInt("code");
                String message = jsonObject.getString("message");

                // 检查是否包含 final 字段
                if (jsonObject.has("final")) {
                    Object finalValue = jsonObject.opt("final");
                    // The flag counts only as the number 1 or the string "1". For example, final:1
                    // and final:"1" both end the session, while final:0 or final:true return with
                    // no callbacks.
                    boolean isFinal = (finalValue instanceof Number && ((Number) finalValue).intValue() == 1)
                            || (finalValue instanceof String && "1".equals(finalValue));
                    if (isFinal) {
                        AAILogger.i(TAG, "received final packet from server");
                        if (callback == null) {
                            return;
                        }
                        // The joined text is delivered before onFinish, so a listener that ends
                        // the session in onFinish already has the full transcript.
                        callback.onFinalText(getRecognizedText());
                        callback.onFinish();
                    }
                    return;
                }
                // With code 0, a message that lacks voice_id or result produces no callbacks at
                // all.
                if (code == 0){
                    String voiceId;
                    if (jsonObject.has("voice_id")){
                        voiceId = jsonObject.getString("voice_id");
                        if (jsonObject.has("result")){
                            JSONObject result = jsonObject.getJSONObject("result");
                            String voiceTextStr = result.getString("voice_text_str");
                            // A slice_type of 2 is passed to onSegmentEnd below as true, meaning
                            // the sentence is complete; any other value gives false.
                            int slice_type = result.getInt("slice_type");
                            int index = result.getInt("index");
                            int startTime = result.getInt("start_time");
                            int endTime = result.getInt("end_time");
                            AudioRecognizeResult resultEntity = new AudioRecognizeResult(voiceId ,index,voiceTextStr,code,message,slice_type,startTime,endTime,text);

                            // A speaker_info that is not an array is logged and skipped. Each
                            // array element must carry all four fields, or the outer catch reports
                            // a failure for the whole message.
                            if (result.has("speaker_info")){
                                JSONArray jsonArray = null;
                                try {
                                    jsonArray = result.getJSONArray("speaker_info");
                                }catch (Exception E){
                                    AAILogger.d(TAG,"result json Parse json not has speaker_info ");
                                }
                                if (jsonArray!=null &&jsonArray.length()>0){
                                    for (int i = 0;i<jsonArray.length();i++){
                                        AudioRecognizeResult.SpeakerMessage speakerMessage = new AudioRecognizeResult.SpeakerMessage();
                                        JSONObject everySpeaker = jsonArray.getJSONObject(i);
                                        speakerMessage.speakerId=everySpeaker.getInt("speaker_id");
                                        speakerMessage.startTime=everySpeaker.getInt("start_time");
                                        speakerMessage.endTime=everySpeaker.getInt("end_time");
                                        speakerMessage.voiceTextStr=everySpeaker.getString("voice_text_str");

                                        resultEntity.setSpeakerMessageItem(speakerMessage);
                                    }
                                }
                            }
                            // The result is stored before the callbacks run, so getRecognizedText
                            // already includes this slice if the final packet comes next.
                            resultMap.put(""+index,resultEntity);
                            if (callback != null) {
                                callback.onResult(resultEntity);
                            }
                            if (callback != null) {
                                callback.onSegmentEnd(slice_type  == 2);
                            }
                        }
                    }
                }else if (callback != null) {
                    // Any nonzero code becomes a ServerException carrying the raw text. If no
                    // callback is set, the error produces no callback.
                    callback.onFailure(null, null, new ServerException(code, message),text);
                    return;
                }
            } catch (Exception e) {
                AAILogger.e(TAG, "result json Parse json test" + "=" + text + "| error="+ Log.getStackTraceString(e));
                if (callback != null) {
                    callback.onFailure(null, new ClientException(ClientExceptionType.WEBSOCKET_NETWORK_FAILED, e.toString()), null,null);
                }
            }
        }

        // Cancelling instead of answering with a close frame ends the connection at once, as soon
        // as the server starts closing.
        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            AAILogger.d(TAG, "onClosing");
            webSocket.cancel();
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            AAILogger.d(TAG, "onClosed");
        }

        // Only the first failure is reported. It sets closed, which suppresses later failures and
        // all sends, and a failure that arrives after closeNow is ignored entirely.
        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            if (closed.get()) {
                return;
            }
            AAILogger.d(TAG, "onFailure" + Log.getStackTraceString(t));
            closed.set(true);
            if (response != null) {
                AAILogger.e(TAG, "WebSocketListener onFailure" + response.message() + ":" + Log.getStackTraceString(t));
                if (callback != null) {
                    callback.onFailure(null, new ClientException(ClientExceptionType.WEBSOCKET_NETWORK_FAILED, response.message()),null,null);
                }
            } else {
                AAILogger.e(TAG, "WebSocketListener onFailure" + "throwable" + Log.getStackTraceString(t));
                if (callback != null) {
                    callback.onFailure(null, new ClientException(ClientExceptionType.WEBSOCKET_NETWORK_FAILED, t.toString()),null,null);
                }
            }
            // When a handshake response is present, it is closed after the failure has been
            // reported.
            if (response != null) {
                response.close();
            }
        }
    };

    public WebSocketRecognizer(
            AuthParams params,
            TimeoutConfig timeoutConfig,
            AudioRecognizeConfiguration configuration,
            AbsCredentialProvider credentialProvider) {
        this.params = params;
        this.timeoutConfig = timeoutConfig;
        this.credentialProvider = credentialProvider;
        this.configuration = configuration;
        this.resultMap = new ConcurrentHashMap<>();
        this.executor = Executors.newSingleThreadExecutor();
        this.closed = new AtomicBoolean(false);
    }

    /**
     * Returns at once if closed is already set. Otherwise it builds a client with no redirects or
     * cache and with millisecond timeouts from timeoutConfig, builds a signed URL through
     * RequestBuilder2, and opens the socket asynchronously; success arrives later through onOpen.
     */
    public void connect(AudioRecognizeRequest request) {
        AAILogger.d(TAG, "Websocket connection initializing");
        AAILogger.d(TAG, "Compression enabled: " + this.configuration.isCompress());

        // 如果已经关闭，直接返回
        if (closed.get()) {
            AAILogger.d(TAG, "websocketConnect skipped because task already cancelled");
            return;
        }

        // 创建 OkHttpClient
        httpClient = new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(true)
                .cache(null)
                .hostnameVerifier(new HostnameVerifier() {
                    // 始终按固定的服务域名校验证书主机名
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                        return hv.verify("asr.cloud.tencent.com", session);
                    }
                })
                .connectTimeout(timeoutConfig.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(timeoutConfig.getReadWriteTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutConfig.getReadWriteTimeout(), TimeUnit.MILLISECONDS)
                .build();

        // The voice id comes from shared NetSession state and goes into the request parameters
        // that are signed into the URL.
        String voiceId = NetSession.getVoiceId();
        AAILogger.i(TAG, "voiceId = " + voiceId);

        // 构建请求参数
        Map<String, String> requestParams = RequestBuilder2.buildParams(voiceId, request, params);
        String url = null;
        try {
            url = RequestBuilder2.buildUrl(requestParams, params, credentialProvider, request);
        } catch (UnsupportedEncodingException e) {
            if (callback != null) {
                callback.onFailure(null, new ClientException(ClientExceptionType.UNKNOWN_ERROR, e.toString()),null,null);
            }
            return;
        }

        // 构建 Request
        final Request.Builder builder = new Request.Builder();
        builder.url(url);
        if (this.params.getToken() != null) {
            builder.header("X-TC-Token", this.params.getToken());
        }
        // Replaces the default User-Agent with the SDK string. When the request's extra agent is
        // not empty it is appended after a hyphen; for example, extra "demo" gives
        // Android-sdk-v3.1.40-demo.
        builder.removeHeader("User-Agent")
                .addHeader("User-Agent", request.getExtraUserAgent()
                        .isEmpty() ? String.format("Android-sdk-%s", "v3.1.40") :
                        String.format("Android-sdk-%s-%s", "v3.1.40", request.getExtraUserAgent()));
        Request finalRequest = builder.build();
        AAILogger.d(TAG, "prepare send websocket connect." + url);

        // 创建并连接 WebSocket
        webSocket = httpClient.newWebSocket(finalRequest, socketListener);
    }

    // 发送上下文提示
    // 注意：在调用前必须已调用 connect
    public void writeContent(ContextPrompt contextPrompt) throws ClientException {
        // The null check, the connection check and JSON serialization run on the caller's thread,
        // so those errors are thrown to the caller. The send itself runs later, and its failures
        // are only logged.
        if (contextPrompt == null) {
            AAILogger.e(TAG, "writeContent error: contextPrompt is null");
            throw new ClientException(
                    ClientExceptionType.WRITE_CONTENT_PARAM_NULL,
                    ClientExceptionType.WRITE_CONTENT_PARAM_NULL.message
            );
        }
        if (this.webSocket == null || closed.get()) {
            AAILogger.e(TAG, "writeContent error: websocket not connected or already closed");
            throw new ClientException(
                    ClientExceptionType.WEBSOCKET_NOT_CONNECTED,
                    ClientExceptionType.WEBSOCKET_NOT_CONNECTED.message
            );
        }
        final String content;
        try {
            content = contextPrompt.toJson();
        } catch (Exception e) {
            AAILogger.e(TAG, "writeContent serialize error: " + Log.getStackTraceString(e));
            throw new ClientException(
                    ClientExceptionType.WRITE_CONTENT_FAILED,
                    e.toString()
            );
        }
        AAILogger.d(TAG, "writeContent prepare send: " + content);
        try {
            // submit throws once closeNow or a failed sendEnd has shut the executor down, and that
            // exception is turned into WRITE_CONTENT_FAILED below.
            this.executor.submit(() -> {
                if (Thread.interrupted()) {
                    return;
                }
                // The state is checked again inside the task, because closeNow may have run while
                // the task was queued.
                if (this.webSocket == null || closed.get()) {
                    return;
                }
                try {
                    this.webSocket.send(content);
                    AAILogger.d(TAG, "writeContent send success, size: " + content.length());
                } catch (Exception e) {
                    AAILogger.e(TAG, "writeContent send error: " + Log.getStackTraceString(e));
                }
            });
        } catch (Exception e) {
            AAILogger.e(TAG, "writeContent submit error: " + Log.getStackTraceString(e));
            throw new ClientException(
                    ClientExceptionType.WRITE_CONTENT_FAILED,
                    e.toString()
            );
        }
    }

    public void setCallback(RecognizeCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads the keys "0" up to one less than the map size, in numeric order, and skips any that
     * are absent. For example, with slices 0, 1 and 2 stored the size is 3, and the texts are
     * joined as slice 0, then 1, then 2.
     */
    private String getRecognizedText() {
        StringBuilder resultBuilder = new StringBuilder();
        int sliceIndex = 0;
        while (sliceIndex < this.resultMap.size()) {
            // 获取指定索引的语音识别结果
            AudioRecognizeResult sliceResult = resultMap.get("" + sliceIndex);
            if (sliceResult != null) {
                // 将当前识别结果的文本内容添加到结果字符串中
                resultBuilder.append(sliceResult.getText());
            }
            // 进入下一个切片索引
            sliceIndex++;
        }
        // 返回最终的识别结果
        return resultBuilder.toString();
    }

    /**
     * Returns silently when not connected or already closed, and a rejected submission is only
     * logged, so the caller gets no signal that audio was dropped.
     */
    public void sendAudio(AudioPacket audioPacket) {
        if (this.webSocket == null || closed.get()) {
            return;
        }
        try {
            this.executor.submit(() -> {
                if (Thread.interrupted()) {
                    return;
                }
                // 构建音频数据包：如果配置启用压缩则发送压缩数据，否则发送原始数据
                ByteString buffer = ByteString.of(this.configuration.isCompress() ? audioPacket.getCompressedData() : audioPacket.getData());
                // The bytes are already wrapped in a ByteString when the packet's buffer goes back
                // to the pool. The buffer is recycled even if the frame is then dropped by the
                // closed check.
                BufferPool.recycle(audioPacket.buffer);
                // A local copy is checked and used, because closeNow can set the field to null
                // between the check and the send.
                WebSocket ws = this.webSocket;
                if (ws == null || closed.get()) {
                    return;
                }
                ws.send(buffer);
                AAILogger.d(TAG, "send message,size:" + buffer.size());
            });
        } catch (Exception e) {
            AAILogger.e(TAG, "Send message error:" + Log.getStackTraceString(e));
        }
    }

    /**
     * The end frame is queued behind all audio already submitted, so the server receives it after
     * the last chunk.
     */
    public void sendEnd() {
        AAILogger.d(TAG, "send end");

        // 检查 WebSocket 连接是否有效
        if (this.webSocket == null || closed.get()) {
            return;
        }

        try {
            this.executor.submit(() -> {
                // closeNow may have run while this task was queued.
                if (this.webSocket == null || closed.get()) {
                    return;
                }
                // 正常发送结束帧
                try {
                    this.webSocket.send("{\"type\": \"end\"}");
                    AAILogger.d(TAG, "send end: end frame sent successfully");
                } catch (Exception e) {
                    AAILogger.e(TAG, "Send end message failed: " + Log.getStackTraceString(e));
                    // 发送失败，立即关闭连接
                    if (!closed.get()) {
                        // Close code 4102 tells the server that the end frame could not be sent.
                        // The closed check avoids closing a socket that closeNow has already torn
                        // down.
                        this.webSocket.close(4102, "send end message failed");
                    }
                }
            });
        } catch (Exception e) {
            // 任务提交失败，强制关闭连接并终止线程池
            AAILogger.e(TAG, "Send end submit failed: " + Log.getStackTraceString(e));
            // closed is set first so that the listener and the other send paths stop. Then the
            // socket is closed with 4103 and the executor is shut down, which makes every later
            // submit fail.
            closed.set(true);
            this.webSocket.close(4103, "submit send end task failed");
            this.executor.shutdown();
        }
    }

    /**
     * Tears the session down at once. Afterwards connect returns early, sendAudio and sendEnd
     * skip, and writeContent throws WEBSOCKET_NOT_CONNECTED, because closed is set (and webSocket
     * is set to null when this call does the teardown).
     */
    public void closeNow() {
        AAILogger.d(TAG, "websocketCloseNow called, isWebsocketClosed=" + closed.get());
        // The compare-and-set lets only the first call tear down; later calls only stop the
        // executors, since a network failure can set closed before any closeNow. The close
        // frame carries 4101, and the finally block cancels the socket and stops both executors
        // even if close throws.
        if (closed.compareAndSet(false, true)) {
            AAILogger.d(TAG, "websocketCloseNow: CAS success, closing websocket");
            try {
                if (this.webSocket != null) {
                    this.webSocket.close(4101, "user cancel recognize");
                }
            } finally {
                if (this.webSocket != null) {
                    this.webSocket.cancel();
                    this.webSocket = null;
                }
                if (this.httpClient != null) {
                    // connect builds a new client for each connection, so shutting down this
                    // client's dispatcher executor lets its threads end once their current work is
                    // done.
                    this.httpClient.dispatcher().executorService().shutdown();
                }
                if (this.executor != null && !this.executor.isShutdown()) {
                    this.executor.shutdown();
                }
            }
        } else {
            AAILogger.d(TAG, "websocketCloseNow: already closed, skip");
            if (this.httpClient != null) {
                this.httpClient.dispatcher().executorService().shutdown();
            }
            if (this.executor != null && !this.executor.isShutdown()) {
                this.executor.shutdown();
            }
        }
    }
}

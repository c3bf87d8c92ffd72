/*
 * Keeps at most one active recognition task and at most one stopping task, and locks on the
 * manager instance so that start, stop, cancel and context-prompt calls run one at a time.
 * Starting checks the request, force-cancels both older tasks, sets up shared network, buffer and
 * thread-pool state, copies timing settings into a RecognizeConfig, and starts a new
 * RecognitionTask with the caller's listeners. Stopping moves the active task into the terminating
 * slot so it can finish normally. Cancelling drops the active task at once. Context prompts reach
 * only the active task.
 */
package com.tencent.aai.task;

import com.tencent.aai.audio.data.PcmAudioDataSource;
import com.tencent.aai.auth.AbsCredentialProvider;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ClientExceptionType;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.listener.AudioRecognizeStateListener;
import com.tencent.aai.log.AAILogger;
import com.tencent.aai.model.AudioRecognizeConfiguration;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.ContextPrompt;
import com.tencent.aai.task.config.AuthParams;
import com.tencent.aai.task.config.TimeoutConfig;
import com.tencent.aai.task.net.NetSession;
import com.tencent.aai.task.pool.BufferPool;
import com.tencent.aai.task.pool.ThreadPoolManager;

public final class AudioRecognizeTaskManager {

    private static final String TAG = "com.tencent.aai.task.d";

    /**
     * The constructor is the only place these settings are set, and startRecognize passes them
     * unchanged to every RecognitionTask it builds.
     */
    private AuthParams params;
    private TimeoutConfig timeoutConfig;
    private final AbsCredentialProvider credentialProvider;

    /**
     * 当前活跃任务
     */
    private RecognitionTask recognizeTask;

    /**
     * 已停止但 watchdog 仍在运行的任务（仅用于取消）
     */
    private RecognitionTask terminatingTask;


    public AudioRecognizeTaskManager(
            AuthParams params,
            TimeoutConfig timeoutConfig,
            AbsCredentialProvider credentialProvider) {
        this.params = params;
        this.timeoutConfig = timeoutConfig;
        this.credentialProvider = credentialProvider;
    }

    public void startRecognize(
            AudioRecognizeRequest request,
            AudioRecognizeResultListener resultListener,
            AudioRecognizeStateListener stateListener,
            AudioRecognizeConfiguration configuration) {
        // The whole start runs under the monitor, so a concurrent stop or cancel sees either the
        // old task or the new one after start returned, never a task that is still being built.
        synchronized (this) {
            AAILogger.d(TAG, "startAudioRecognizeRequest: requestId=" + (request != null ? request.getRequestId() : "null") + ", hasOldTask=" + (recognizeTask != null) + ", hasTerminatingTask=" + (terminatingTask != null));
            // A null request is reported through the result listener, with the null request handed
            // back, instead of being thrown; neither task slot changes on this path or on the
            // missing-audio path below.
            if (request == null) {
                resultListener.onFailure(request, new ClientException(ClientExceptionType.AUDIO_RECOGNIZE_REQUEST_NULL), null, null);
                return;
            }
            PcmAudioDataSource audioSource = request.getPcmAudioDataSource();
            if (audioSource == null) {
                resultListener.onFailure(request, new ClientException(ClientExceptionType.AUDIO_SOURCE_DATA_NULL), null, null);
                return;
            }

            // 清理已终止但 watchdog 仍在运行的旧 terminatingTask - 强制取消
            if (terminatingTask != null) {
                AAILogger.w(TAG, "startAudioRecognizeRequest: terminatingTask still exists, force cancel its watchdog");
                terminatingTask.cancel();
                terminatingTask = null;
            }

            // 取消旧的 recognizeTask - 强制取消（新任务即将启动，watchdog 必须立即取消）
            if (recognizeTask != null) {
                AAILogger.w(TAG, "startAudioRecognizeRequest: old task still exists, force cancel");
                recognizeTask.cancel();
                recognizeTask = null;
            }

            // These static setups run after both old tasks are cancelled and before the new task
            // is built, so the new task starts with this request's id already set.
            NetSession.setRequestId(request.getRequestId());
            BufferPool.init();
            ThreadPoolManager.init();
            // Only the timing, silence and volume settings and the audio source go into the
            // RecognizeConfig; the full configuration is also passed to the task itself.
            RecognizeConfig config = new RecognizeConfig.Builder()
                    .audioFlowSilenceTimeOut(configuration.getAudioFlowSilenceTimeOut())
                    .minVolumeCallbackTime(configuration.getMinVolumeCallbackTime())
                    .silentDetectTimeOut(configuration.getSilentDetectTimeOut())
                    .sliceTime(configuration.getSliceTime())
                    .silentDetectTimeOutAutoStop(configuration.isSilentDetectTimeOutAutoStop())
                    .audioSource(audioSource)
                    .build();

            recognizeTask = new RecognitionTask(request, configuration, config, params, timeoutConfig, credentialProvider);
            recognizeTask.setResultListener(resultListener);
            recognizeTask.setStateListener(stateListener);
            // A start code of 0 means success. Any other value leaves the active slot empty, so a
            // later stop or cancel returns false.
            int startCode = recognizeTask.start();
            if (startCode != 0) {
                AAILogger.w(TAG, "startAudioRecognizeRequest: start failed, code=" + startCode + ", cancel task");
                recognizeTask.cancel();  // 强制取消（异常路径不存在正常终止）
                recognizeTask = null;
            } else {
                AAILogger.d(TAG, "startAudioRecognizeRequest: task started successfully");
            }
        }
    }

    /**
     * Returns false when no task is active. A task that stopRecognize already moved to the
     * terminating slot is not touched here; the next startRecognize cancels it.
     */
    public boolean cancelRecognize() {
        synchronized (this) {
            AAILogger.d(TAG, "cancelAudioRecognizeRequest: hasTask=" + (recognizeTask != null));
            if (recognizeTask == null) {
                AAILogger.w(TAG, "cancelAudioRecognizeRequest: no active task to cancel");
                return false;
            }
            recognizeTask.cancel();
            recognizeTask = null;
            return true;
        }
    }

    /**
     * Returns true after handing the active task to the terminating slot. A second call before the
     * next start returns false, because the active slot is then empty.
     */
    public boolean stopRecognize() {
        synchronized (this) {
            AAILogger.d(TAG, "stopAudioRecognizeRequest: hasTask=" + (recognizeTask != null));
            if (recognizeTask == null) {
                AAILogger.w(TAG, "stopAudioRecognizeRequest: no active task to stop");
                return false;
            }
            recognizeTask.stop();         // 正常终止：非强制取消，保留 watchdog 守护
            terminatingTask = recognizeTask;  // 加入 terminatingTask
            recognizeTask = null;
            return true;
        }
    }

    // 发送上下文提示
    public void sendContextPrompt(ContextPrompt prompt) throws ClientException {
        // Throws WEBSOCKET_NOT_CONNECTED when no task is active, which includes the time right
        // after stopRecognize, because the stopping task no longer takes prompts through this
        // manager.
        synchronized (this) {
            if (recognizeTask == null) {
                throw new ClientException(
                        ClientExceptionType.WEBSOCKET_NOT_CONNECTED,
                        "no available recognize task"
                );
            }
            recognizeTask.sendContextPrompt(prompt);
        }
    }

}

// Stand-in for Tencent Cloud speech recognition's AAIClient (com.tencent.aai, shipped by no
// registry; the cloud service cannot be had here). It records nothing: each recognition ends at
// once in onFailure with a ClientException that says so, as the SDK's listener allows.
package com.tencent.aai;

import android.content.Context;

import com.tencent.aai.exception.ClientException;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.listener.AudioRecognizeStateListener;
import com.tencent.aai.model.AudioRecognizeConfiguration;
import com.tencent.aai.model.AudioRecognizeRequest;

public class AAIClient {

    public AAIClient(Context context, int appId, int projectId, String secretId, String secretKey,
                     String token) throws ClientException {
    }

    public void startAudioRecognize(AudioRecognizeRequest request, AudioRecognizeResultListener resultListener,
                                    AudioRecognizeStateListener stateListener,
                                    AudioRecognizeConfiguration configuration) {
        String message = "speech recognition service not available";
        resultListener.onFailure(request, new ClientException(message), null, message);
    }

    public void stopAudioRecognize() {
    }
}

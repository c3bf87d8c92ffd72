// Stand-in for the speech SDK's AudioRecognizeStateListener.
package com.tencent.aai.listener;

import com.tencent.aai.model.AudioRecognizeRequest;

public interface AudioRecognizeStateListener {
    void onStartRecord(AudioRecognizeRequest request);

    void onStopRecord(AudioRecognizeRequest request);

    void onVoiceDb(float db);

    void onSilentDetectTimeOut();

    void onVoiceVolume(AudioRecognizeRequest request, int volume);

    void onNextAudioData(short[] audioDatas, int readBufferLength);
}

// Stand-in for the speech SDK's AudioRecordDataSource: audio from the microphone (never opened by
// the stand-in client).
package com.tencent.aai.audio.data;

public class AudioRecordDataSource implements PcmAudioDataSource {
    public AudioRecordDataSource(boolean isSaveAudioRecordFiles) {
    }
}

// Stand-in for the speech SDK's PcmAudioDataSource: where a recognition reads its audio from.
package com.tencent.aai.audio.data;

public interface PcmAudioDataSource {
}

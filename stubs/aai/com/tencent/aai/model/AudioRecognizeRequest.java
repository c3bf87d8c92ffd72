// Stand-in for the speech SDK's AudioRecognizeRequest and its Builder: the audio source and the
// recognition options the app sets.
package com.tencent.aai.model;

import com.tencent.aai.audio.data.PcmAudioDataSource;

public class AudioRecognizeRequest {
    private final PcmAudioDataSource pcmAudioDataSource;
    private final String engineModelType;

    private AudioRecognizeRequest(Builder builder) {
        pcmAudioDataSource = builder.pcmAudioDataSource;
        engineModelType = builder.engineModelType;
    }

    public static class Builder {
        private PcmAudioDataSource pcmAudioDataSource;
        private String engineModelType;
        /**
         * In this stub build() copies only the audio source and engine model type; the filter,
         * convert_num_mode and needvad values stay in the builder, whereas the SDK sends them with
         * the request.
         */
        private int filterDirty;
        private int filterModal;
        private int filterPunc;
        private int convertNumMode;
        private int needvad;

        public Builder pcmAudioDataSource(PcmAudioDataSource source) {
            pcmAudioDataSource = source;
            return this;
        }

        public Builder setEngineModelType(String type) {
            engineModelType = type;
            return this;
        }

        public Builder setFilterDirty(int value) {
            filterDirty = value;
            return this;
        }

        public Builder setFilterModal(int value) {
            filterModal = value;
            return this;
        }

        public Builder setFilterPunc(int value) {
            filterPunc = value;
            return this;
        }

        public Builder setConvert_num_mode(int value) {
            convertNumMode = value;
            return this;
        }

        public Builder setNeedvad(int value) {
            needvad = value;
            return this;
        }

        public AudioRecognizeRequest build() {
            return new AudioRecognizeRequest(this);
        }
    }
}

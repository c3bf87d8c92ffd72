// Stand-in for the speech SDK's AudioRecognizeResult: the text recognised.
package com.tencent.aai.model;

public class AudioRecognizeResult {
    private final String text;

    public AudioRecognizeResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

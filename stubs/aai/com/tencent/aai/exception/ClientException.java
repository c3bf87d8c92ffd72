// Stand-in for the speech SDK's ClientException: an error on the device's side.
package com.tencent.aai.exception;

public class ClientException extends Exception {
    public ClientException(String message) {
        super(message);
    }
}

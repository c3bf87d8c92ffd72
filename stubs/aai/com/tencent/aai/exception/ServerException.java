// Stand-in for the speech SDK's ServerException: an error the service answered with.
package com.tencent.aai.exception;

public class ServerException extends Exception {
    public ServerException(String message) {
        super(message);
    }
}

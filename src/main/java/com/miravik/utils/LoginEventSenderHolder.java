/*
 * Exposes a single shared INSTANCE that carries the accessors callers use to get and set the login
 * event sender.
 */
package com.miravik.utils;

public final class LoginEventSenderHolder {

    public static final LoginEventSenderHolder INSTANCE = new LoginEventSenderHolder();

    private LoginEventSenderHolder() {
        // utility
    }

    public final ILoginEventSender getSender() {
        return null;
    }

    public final void setSender(ILoginEventSender sender) {
    }

}

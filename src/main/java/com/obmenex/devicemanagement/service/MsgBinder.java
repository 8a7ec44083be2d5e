package com.obmenex.devicemanagement.service;

import android.os.Binder;

/**
 * An empty binder returned only so that binding succeeds; it offers no calls.
 */
public class MsgBinder extends Binder {
}

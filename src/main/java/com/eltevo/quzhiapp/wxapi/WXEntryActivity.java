/*
 * Exposes Umeng's WeChat callback activity under this package's wxapi name, inheriting all its
 * behaviour.
 */
package com.eltevo.quzhiapp.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}

package com.valdaro.ext.widgets

import org.json.JSONException

/**
 * window 相关消息监听接口
 */
interface WindowMessageListener {

    /**
     * 发生 window 相关消息时触发
     *
     * @param key                消息键(方法名)
     * @param message            方法参数(JSON 字符串)
     * @param msgId              请求 id(用于异步回调时标识唯一请求)
     * @param callbackMethodName 回调方法名
     *
     * @return 同步返回值(不需要时返回 null),对应 JS 调用时的返回值。
     */
    @Throws(JSONException::class)
    fun onMessage(key: String, message: String, msgId: String, callbackMethodName: String): String?
}

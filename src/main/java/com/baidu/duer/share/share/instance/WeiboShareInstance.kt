/*
 * Connects the Weibo SDK to the app's ShareInstance interface. It turns text, image and
 * title-summary-link shares into WeiboMultiMessage objects, and it passes the SDK's result intent
 * on to ShareManager.shareCallback. The app is registered with the SDK once, in init, using an
 * AuthInfo built from the default ShareConfig. Every send goes through sendRequest, which waits
 * for isInit before calling shareMessage. Image shares use the ShareImageObject's bitmap when it
 * has one; otherwise Glide loads pathOrUrl first, and the message is built when the image arrives.
 */
package com.baidu.duer.share.share.instance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.sina.weibo.sdk.a
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.TextObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.common.UiError
import com.sina.weibo.sdk.openapi.IWBAPI
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.sina.weibo.sdk.share.WbShareCallback
import com.jalvozo.xunyu.share.ShareConfig
import com.jalvozo.xunyu.share.ShareManager
import com.jalvozo.xunyu.share.share.ShareData
import com.jalvozo.xunyu.share.share.ShareImageObject
import com.jalvozo.xunyu.share.share.ShareListener
import com.jalvozo.xunyu.share.share.instance.ShareInstance
import com.orhanobut.logger.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Both context and appId may be null; they are passed unchanged to AuthInfo, createWBAPI and
 * registerApp.
 */
class WeiboShareInstance(context: Context?, appId: String?) : ShareInstance {
    /**
     * This becomes null after recycle. Every use is null-safe, so shares, results and isInstall
     * quietly do nothing from then on.
     */
    var mWBAPI: IWBAPI? = null

    init {
        // loadDefaults runs before the Weibo redirect URL and scope are read, so AuthInfo gets the
        // default values.
        val shareConfig = ShareConfig()
        shareConfig.loadDefaults()
        val mAuthInfo = AuthInfo(context, appId,shareConfig.getWeiboRedirectUrl(),shareConfig.getWeiboScope())
        // 创建微博 SDK 接口实例
        mWBAPI = WBAPIFactory.createWBAPI(context)
        // Registration happens at construction, so the instance is usable once a.b() stops
        // throwing.
        mWBAPI?.registerApp(context, mAuthInfo)
    }

    // Polls the SDK on a background dispatcher every 50 ms until it stops throwing, i.e. it is initialized
    private suspend fun isInit(): Boolean = suspendCoroutine { continuation ->
        CoroutineScope(Dispatchers.Default).launch {
            // There is no retry limit, so the caller stays suspended until a.b() stops throwing.
            // The continuation is resumed exactly once, on the first call that succeeds.
            while (true){
                try {
                    a.b()
                }catch (e: Exception){
                    delay(50)
                    continue
                }
                continuation.resume(true)
                return@launch
            }
        }
    }

    /**
     * Each call starts a new MainScope, so shareMessage runs on the main thread once isInit
     * resumes. isInit only ever returns true, so the check really depends on mWBAPI. Because `and`
     * does not short-circuit, isInit always runs first. If recycle happens while waiting, nothing
     * is sent.
     */
    internal fun sendRequest(activity: Activity, weiboMessage: WeiboMultiMessage?) {
        MainScope().launch {
            if (isInit() and (mWBAPI != null)){
                mWBAPI?.shareMessage(activity, weiboMessage, false)
            }
        }
    }

    /**
     * The text is attached only when it is non-empty. shareImage passes null, which gives an
     * image-only message, while shareMedia adds its combined text.
     */
    private fun shareTextOrImage(shareImageObject: ShareImageObject, text: String?, activity: Activity, listener: ShareListener?){
        val bitmap = shareImageObject.getBitmap()
        if (bitmap == null){
            // Glide loads the image asynchronously. The message is built and sent only when
            // onResourceReady delivers the bitmap, on the main thread.
            Glide.with(activity)
                    .asBitmap()
                    .load(shareImageObject.getPathOrUrl())
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            val weiboMessage:WeiboMultiMessage = WeiboMultiMessage()
                            val imageObject:ImageObject = ImageObject()
                            imageObject.setImageData(resource)
                            weiboMessage.imageObject = imageObject
                            if (!TextUtils.isEmpty(text)){
                                val textObject:TextObject = TextObject()
                                textObject.text = text
                                weiboMessage.textObject = textObject
                            }
                            sendRequest(activity, weiboMessage)
                        }

                        // The loaded bitmap has already been handed to the message, so there is
                        // nothing here to release.
                        override fun onLoadCleared(placeholder: Drawable?) {
                        }
                    })
        }else{
            // This branch does the same build as the Glide branch, but synchronously with the
            // bitmap already in memory.
            val weiboMessage:WeiboMultiMessage = WeiboMultiMessage().apply {
                imageObject = ImageObject().apply {
                    setImageData(bitmap)
                }
                if (!TextUtils.isEmpty(text)){
                    textObject = TextObject().apply {
                        this.text = text
                    }
                }
            }
            Logger.t("weiboshare").e("shareTextOrImage bitmap")
            sendRequest(activity, weiboMessage)
        }
    }

    // Video sharing is not supported here; does nothing
    override fun shareVideo(platform: Int, title: String, description: String, shareVideoObject: ShareData, activity: Activity, listener: ShareListener) {
    }



    /**
     * The SDK calls exactly one of these three callbacks, and each one is forwarded to the shared
     * ShareManager.shareCallback. If mWBAPI is null, no outcome is reported.
     */
    override fun handleResult(intent: Intent) {
        mWBAPI?.doResultIntent(intent , object : WbShareCallback{
            override fun onComplete() {
                ShareManager.shareCallback.onSuccess()
            }

            override fun onError(uiError: UiError) {
                Logger.t("weiboshare").e("handleResult onError errorCode=${uiError.errorCode}  errorMessage=${uiError.errorMessage}  errorDetail=${uiError.errorDetail}")
                // The SDK's code, message and detail are combined into one Exception message,
                // which is the same text that was just logged.
                ShareManager.shareCallback.onError(Exception("errorCode=${uiError.errorCode}  errorMessage=${uiError.errorMessage}  errorDetail=${uiError.errorDetail}"))
            }

            override fun onCancel() {
                ShareManager.shareCallback.onCancel()
            }

        })
    }

    override fun isInstall(context: Context): Boolean {
        // Returns false when the instance has been recycled.
        return mWBAPI?.isWBAppInstalled?:false
    }

    /**
     * This only drops the SDK reference. Registration happens in init, so a recycled instance
     * can't be reused; build a new one instead.
     */
    override fun recycle() {
        mWBAPI = null
    }

    /**
     * Builds a message with text only; no image object is set.
     */
    override fun shareText(platform: Int, text: String, activity: Activity, listener: ShareListener) {
        val textObject = TextObject()
        textObject.text = text

        val weiboMessage = WeiboMultiMessage()
        weiboMessage.textObject = textObject

        sendRequest(activity,weiboMessage)
    }

    override fun shareImage(platform: Int, shareImageObject: ShareImageObject, activity: Activity, listener: ShareListener) {
        shareTextOrImage(shareImageObject,null, activity, listener)
    }

    override fun shareMedia(platform: Int, title: String, summary: String, targetUrl: String, shareImageObject: ShareImageObject, activity: Activity, listener: ShareListener) {
        // The title is followed by a space, but the summary and targetUrl are joined with no
        // separator. For example, "A", "B" and "C" give "A BC".
        val text:String = String.format("%s %s%s", title, summary, targetUrl)
        shareTextOrImage(shareImageObject, text, activity, listener)
    }

    companion object {
        private val TARGET_SIZE:Int =  1024
        private val TARGET_LENGTH:Int =  1024*1024*2
    }
}

/*
 * Shows the user-agreement screen that gates login. The login button stays disabled until the
 * agreement checkbox is checked, and two clickable spans in the agreement text open the user and
 * privacy documents in a web page. Tapping login stores agreement in preferences and runs the
 * deferred application set-up. It then either starts the PassportSDK SMS web login or, if an
 * account is already logged in, opens the main page. A successful login posts a LoginEvent, which
 * this activity itself subscribes to so that it finishes; EventBus registration happens in
 * onCreate and is undone in onDestroy.
 */
package com.jalvozo.xunyu

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alibaba.android.arouter.utils.TextUtils
import com.baidu.sapi2.PassportSDK
import com.baidu.sapi2.SapiAccountManager
import com.baidu.sapi2.SapiWebView
import com.baidu.sapi2.dto.WebLoginDTO
import com.baidu.sapi2.shell.listener.WebAuthListener
import com.baidu.sapi2.shell.result.WebAuthResult
import com.common.base.web.navigation.NavigationUtils
import com.jalvozo.xunyu.event.LoginEvent
import com.jalvozo.xunyu.flutter.openMainPage
import com.jalvozo.xunyu.push.PushManager
import com.jalvozo.xunyu.utils.PreferenceUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as its own listener for the agreement checkbox and for clicks on both the login button and
 * the skip text, so onCheckedChanged and onClick tell sources apart by view identity.
 */
class LoginProtocolActivity : FragmentActivity(),
    CompoundButton.OnCheckedChangeListener,
    View.OnClickListener {
    val tag: String = "LoginProtocolActivity"
    /**
     * Assigned in initViews; onCheckedChanged and onClick both read it, so they rely on initViews
     * having run from onCreate.
     */
    private lateinit var mLoginBtn: Button
    private lateinit var mTvSkip: TextView

    /**
     * Must run after setContentView, since every lookup here goes through findViewById on the
     * inflated layout.
     */
    private fun initViews() {
        mLoginBtn = findViewById(R.id.btLogin)
        mLoginBtn.setOnClickListener(this)
        // Starts disabled so login can't be tapped before agreement; onCheckedChanged is the only
        // place that re-enables it.
        mLoginBtn.isEnabled = false
        // 用户协议选择按钮
        val protocolRb = findViewById<CheckBox>(R.id.rbProtocol)
        protocolRb.setOnCheckedChangeListener(this)
        // 用户协议
        val protocolTv = findViewById<TextView>(R.id.tvProtocol)
        val spannableString = SpannableString(getString(R.string.app_user_guide_protocol))
        val clickableSpanProtocol: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                openWebPage("https://app.example/webssr/protocol?id=7d726ff4-adcc-46ca-bf0a-950098eef869", "用户协议")
            }

            override fun updateDrawState(ds: TextPaint) {
                // Links take their color from the resource and drop the underline that
                // ClickableSpan would otherwise draw.
                ds.color = getResources().getColor(R.color.app_guide_links_color)
                ds.isUnderlineText = false
            }
        }
        // Offsets are character indices into the resource string, end exclusive: the user
        // agreement link covers characters 4 to 7 and the privacy link 9 to 12, so changing the
        // string's wording or translation means moving these numbers too.
        spannableString.setSpan(clickableSpanProtocol, 4, 8, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        val clickableSpanPrivacy: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                openWebPage("https://app.example/webssr/protocol?id=2a19633f-9add-4a5b-905a-1a7bedc9dd13", "隐私协议")
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = getResources().getColor(R.color.app_guide_links_color)
                ds.isUnderlineText = false
            }
        }
        spannableString.setSpan(clickableSpanPrivacy, 9, 13, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        // Covers the whole text with a span whose only effect is clearing the underline flag.
        spannableString.setSpan(NoUnderlineSpan(), 0, spannableString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
        protocolTv.movementMethod = LinkMovementMethod.getInstance()
        protocolTv.setText(spannableString)

        // 跳过按钮
        val llAnonymousLoginBody = findViewById<LinearLayout>(R.id.ll_anonymous_login_body)
        mTvSkip = findViewById(R.id.tv_skip)
        mTvSkip.setOnClickListener(this)

        // 通知提示
        val tvNoticeTitle = findViewById<TextView>(R.id.tv_notice_title)
        val tvNoticeContent = findViewById<TextView>(R.id.tv_notice_content)
    }

    /**
     * Any Throwable from the account manager, such as when it has not been initialized, is
     * reported as not logged in rather than crashing; onCreate and onClick both depend on this.
     */
    fun isLoggedIn(): Boolean {
        // 是否已登录账号
        return try {
            SapiAccountManager.getInstance().isLogin
        } catch (t: Throwable) {
            Log.e(tag, "SapiAccountManager not init")
            false
        }
    }

    /**
     * Builds the request (SMS login type, overseas numbers allowed, youth style off) and hands it
     * to PassportSDK; the outcome comes back only through the listener's onSuccess or onFailure.
     */
    fun startLogin() {
        // 唤起登录 UI 界面
        // 可以通过修改WebLoginDTO对象的属性来定制登录界面样式和功能。
        val sdk = PassportSDK.getInstance()
        val webLoginDTO = WebLoginDTO()
        webLoginDTO.loginType = "extra_login_with_sms"
        // 登录页支持海外手机号
        webLoginDTO.extraParams.add(SapiWebView.EXTRA_SUPPORT_OVERSEAS_PHONE_NUMBER)
        webLoginDTO.isWithYouthStyle = false
        sdk.startLogin(getApplicationContext(), object : WebAuthListener {
            override fun onFailure(result: WebAuthResult) {
                Log.i(tag, "login onFailed()" + String.format("  登录失败（%d:%s）=", result.resultCode, result.resultMsg))
            }

            // The posted LoginEvent reaches onLoginSuccessEvent, which finishes this activity, and
            // then the main page opens.
            override fun onSuccess(result: WebAuthResult) {
                // 发送登录成功通知
                EventBus.getDefault().post(LoginEvent())
                openMainPage()
                Log.i(
                    tag,
                    "login onSuccess()" + String.format("  登录成功（%d:%s）=", result.resultCode, result.resultMsg) +
                    "  account type = " + result.accountType + "  登录方式 = " + result.loginType
                )
                // Binding needs a channel id from PushManager; an empty id skips binding for this
                // login.
                if (!TextUtils.isEmpty(PushManager.getInstance().getChannelId())) {
                    PushManager.getInstance().bindPush(PushManager.getInstance().getChannelId())
                }
            }
        }, webLoginDTO)
    }

    /**
     * Starts the web page from BaseApplication.appContext rather than from this activity; the two
     * bundle keys carry the page title and address.
     */
    protected fun openWebPage(url: String?, title: String?) {
        val bundle = Bundle()
        bundle.putString("webview_title", title)
        bundle.putString("web_url", url)
        NavigationUtils.gotoWebActivity(BaseApplication.appContext, bundle)
    }

    /**
     * Keeps the login button's look and enabled state in step with the checkbox: checked gives the
     * selected background and a fixed text color, unchecked restores the selector background and
     * the resource color.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked == true) {
            mLoginBtn.setBackgroundResource(R.drawable.app_guide_login_selected)
            mLoginBtn.setTextColor(Color.parseColor("#7B0505"))
        } else {
            mLoginBtn.setBackgroundResource(R.drawable.app_guide_login_selector)
            mLoginBtn.setTextColor(getResources().getColor(R.color.colorGuideLoginBtn))
        }
        mLoginBtn.isEnabled = isChecked
    }

    /**
     * Compares by reference against the two stored views; the skip branch only records agreement.
     */
    override fun onClick(v: View) {
        if (v === mLoginBtn) {
            // 记录用户已同意协议
            PreferenceUtils.putPreference(
                getApplicationContext(),
                "key_user_protocol_agreed", true
            )
            // The SDK set-up (account, statistics, crash reporting) starts only after the user has agreed.
            BaseApplication.onCreateProxy.initialize()
            // initialize() runs before isLoggedIn so the account manager is set up before its
            // login state is read; otherwise the check could fall into its catch and report false.
            if (!isLoggedIn()) {
                startLogin()
            } else {
                finish()
                openMainPage()
            }
            // Reached on both branches, after the login UI has been requested or the main page
            // opened.
            SapiAccountManager.getInstance().getConfignation().setAgreeDangerousProtocol(true)
        } else if (v === mTvSkip) {
            // 记录用户已同意协议
            PreferenceUtils.putPreference(getApplicationContext(), "key_user_protocol_agreed", true)
        }
    }

    /**
     * Underline span used only to suppress underlines: it clears the flag instead of setting it,
     * so applying it over the full text leaves the whole agreement line without underlines.
     */
    class NoUnderlineSpan : UnderlineSpan() {
        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An already logged-in user skips the agreement screen: the activity finishes and the main
        // page opens.
        if (isLoggedIn()) {
            finish()
            openMainPage()
        }
        setContentView(R.layout.app_fragment_login_protocol)
        initViews()
        // The isRegistered check keeps EventBus from throwing on a second registration of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the register call in onCreate so EventBus stops holding a reference to this
        // destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread; receives the LoginEvent posted from startLogin's onSuccess, so
     * a successful login closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginSuccessEvent(loginEvent: LoginEvent?) {
        //login Activity finish
        finish()
    }
}

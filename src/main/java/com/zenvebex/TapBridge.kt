/*
 * Connects the host app to the TapTap SDK. It initializes the SDK on the UI thread, starts the
 * real-name compliance check, runs the forced-update check, and drives cloud-save login, list,
 * upload, download and delete. SDK callbacks arrive asynchronously and only write volatile fields,
 * so callers start an action and then read plain strings from poll, csstate and cslist. When the
 * SDK is not yet ready, checkupdate and csinit set pendingCheck or csEverRequested, and
 * onInitSuccess runs that work later. Every step is logged through mark to a file; lines are held
 * in memory until a Context is attached.
 */
package com.zenvebex

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import com.taptap.sdk.cloudsave.ArchiveData
import com.taptap.sdk.cloudsave.ArchiveMetadata
import com.taptap.sdk.cloudsave.TapTapCloudSave
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback
import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.core.TapTapLanguage
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.initializer.api.TapInitCallback
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.update.TapTapUpdate
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Implements the compliance callback so that the instance passed to registerComplianceCallback
 * during sdkinit receives onComplianceResult and can update state, code and msg.
 */
class TapBridge : TapTapComplianceCallback {

    /**
     * Set only after the UI-thread init block has called TapTapSdk.init and registered the
     * compliance callback without throwing. It makes later sdkinit calls return early, and only
     * reinit clears it.
     */
    private var inited = false
    /**
     * Guards startgate against starting the compliance flow twice. It is cleared by retry, by
     * reinit and when starting startup throws.
     */
    private var started = false
    /**
     * Becomes true only in onInitSuccess and false in onInitFail or reinit; checkupdate and csinit
     * use it to decide whether to run now or defer.
     */
    @Volatile
    var sdkReady = false
    /**
     * Set by checkupdate when the SDK is not ready and cleared by doCheckUpdate, so the deferred
     * update check runs once when onInitSuccess fires.
     */
    var pendingCheck = false

    /**
     * State moves from 0 to 1 after init. It becomes 2 only on compliance code 500, 3 on any init
     * failure, and -1 when no Activity is found. Both places that set 1 check first, so a 2 is
     * never lowered.
     */
    @Volatile
    var state = 0          // -1 错误 / 0 初始中 / 1 初始完成 / 2 认证通过 / 3 初始化失败
    @Volatile
    var code = -1          // 最近一次认证码
    /**
     * Holds the SDK's own code from onInitFail, -2 when the init block threw on the UI thread, or
     * -3 when posting to the UI thread failed.
     */
    @Volatile
    var initerr = 0        // 初始化失败时保存：SDK 回调码 或 Java 异常（负数）
    @Volatile
    var msg = "未初始化"

    // ── 存档桥 ────────────────────────────────────────
    // 阶段：idle 未做 / busy 进行中 / ok 成功 / err 失败
    @Volatile
    var csPhase = "idle"
    /**
     * Cloud-save result code. It holds SDK codes such as 300001 (not logged in), -1 for a local
     * failure, -2 for a cancelled login, and 0 for success or busy.
     */
    @Volatile
    var csCode = 0
    /**
     * Message shown to the player for the current cloud-save phase. Each cloud action overwrites
     * it when it starts and again when its callback finishes.
     */
    @Volatile
    var csMsg = ""
    // 列表：每行 "uuid\tfileId\tname\tsummary\tplaytime\tsaveSize\tmodifiedTime"
    @Volatile
    var csList = ""
    // 最近一次上传的 uuid + fileId
    @Volatile
    private var csUuid = ""
    /**
     * Written together with csUuid in csDone from the archive returned by a create or update.
     */
    @Volatile
    private var csFileId = ""
    // 是否已注册过 CloudSave 状态回调
    @Volatile
    var csInited = false
    // 云存档 CloudSave 初始化过程的回调码（300001/300002）；0 = 未报错
    @Volatile
    var csInitCode = 0
    /**
     * Kept so that csBlocked can repeat the same message for every blocked operation until csretry
     * clears it.
     */
    @Volatile
    var csInitMsg = ""
    // 是否请求过云存档初始化——SDK 未就绪时记下，就绪后自动补跑
    @Volatile
    var csEverRequested = false
    // 是否处于「重试连接」中：状态回调正常时据此报告就绪
    var csRetrying = false

    /**
     * Returns the state as it is at return time. Because the init block is posted to the UI
     * thread, this is usually 0, and the real outcome arrives later through poll. If called on the
     * UI thread, runOnUiThread runs the block inline, so 1 or 3 may be returned directly.
     */
    fun sdkinit(): Int {
        mark("sdkinit 被调用")
        val act = activityOrNull()
        if (act == null) {
            state = -1
            msg = "取不到运行环境（Activity），无法初始化"
            mark("取不到 Activity")
            return -1
        }
        mark("拿到 Activity：" + act.javaClass.name)
        // Attaches the Context first so that log lines buffered before any Activity existed are
        // flushed to the file.
        attachCtx(act)
        hookCrash(act.applicationContext)
        // Checked after attachCtx and hookCrash, so a repeated call still sets those up and then
        // just reports the current state.
        if (inited) {
            mark("已初始化过，跳过")
            return state
        }
        try {
            act.runOnUiThread {
                try {
                    mark("init 进入主线程")
                    val opt = TapTapSdkOptions(
                        CLIENT_ID,
                        CLIENT_TOKEN,
                        0,
                        "",
                        true,
                        TapTapLanguage.AUTO,
                        0
                    )
                    mark("options 构造完成")
                    val co = TapTapComplianceOptions(false, false)
                    mark("complianceOptions 构造完成")
                    // 注册初始化回调：SDK 真正就绪以此为准。
                    TapTapSdk.addInitCallback(object : TapInitCallback {
                        override fun onInitSuccess() {
                            sdkReady = true
                            // 留意：若认证已通过（state==2）就不能被这里降级覆盖
                            if (state != 2) state = if (state == 0) 1 else state
                            mark("TapSDK 真正就绪（onInitSuccess）")
                            // 若之前因 SDK 未就绪而暂存过"要自检强制更新"——此刻就绪了，立刻补跑
                            if (pendingCheck) {
                                val ai = activityOrNull()
                                if (ai != null) doCheckUpdate(ai)   // doCheckUpdate 内部已清 pendingCheck
                            }
                            // 之前请求过云存档而当时 SDK 未就绪 → 就绪后自动补跑一次 csinit
                            if (csEverRequested && !csInited) {
                                mark("就绪后补跑云存档初始化")
                                try { csinit() } catch (e: Throwable) { mark("补跑云存档失败：" + e.message) }
                            }
                        }

                        // inited is already true when this runs, so a later sdkinit returns 3
                        // without retrying; only reinit clears the flags for a fresh attempt.
                        override fun onInitFail(code: Int, m: String) {
                            sdkReady = false
                            state = 3
                            initerr = code
                            msg = "SDK 初始化失败：" + m
                            mark("TapSDK 初始化回调失败 code=" + code + " " + m)
                        }
                    })
                    TapTapSdk.init(act, opt, co)
                    // init 已被调用——注意 init 是异步的，真正就绪以上面 onInitSuccess 为准
                    mark("TapTapSdk.init 返回（异步，等待 onInitSuccess）")
                    // 确保全局崩溃被记录（hookCrash 幂等）
                    hookCrash(act.applicationContext)
                    // Publishes this instance in the companion so other code can reach the bridge
                    // that owns the registered compliance callback.
                    holder = this
                    TapTapCompliance.registerComplianceCallback(this)
                    mark("合规回调注册完成")
                    inited = true
                    // 已拿到 Activity 且 init/注册未抛异常，即视为初始化完成；
                    // 注意不要覆盖认证回调已置好的 state（可能已是 2）
                    if (state == 0) state = 1
                } catch (e: Throwable) {
                    state = 3
                    // Negative codes mark local failures and keep them apart from SDK callback
                    // codes: -2 means the block threw on the UI thread.
                    initerr = -2
                    msg = "SDK 初始化异常：" + (e.message ?: e.javaClass.simpleName)
                    mark("init 异常：" + e.javaClass.name + " " + e.message)
                }
            }
            mark("init 已投递到主线程")
        } catch (e: Throwable) {
            state = 3
            // -3 means the block never reached the UI thread because posting it threw.
            initerr = -3
            msg = "无法切到主线程：" + (e.message ?: e.javaClass.simpleName)
            mark("投递主线程失败：" + e)
        }
        return state
    }


    // 清空上次初始化/认证状态，然后重新走一遍 sdkinit
    fun reinit(): Int {
        // Resets the init, start, readiness and cloud-registration flags, plus code and initerr,
        // then calls sdkinit. pendingCheck, csEverRequested, msg and the cloud-save phase fields
        // are left unchanged.
        mark("reinit：清空上次状态并重新初始化")
        inited = false
        started = false
        sdkReady = false
        csInited = false      // 云存档状态回调也允许下次重新注入
        code = -1
        initerr = 0
        state = 0
        return sdkinit()
    }

    /**
     * Returns 0 both when the flow was already started and when startup was posted. It returns -1
     * only when no Activity is found or posting fails. The verification result arrives later in
     * onComplianceResult.
     */
    fun startgate(uid: String): Int {
        if (started) return 0
        val act = activityOrNull()
        if (act == null) {
            state = -1
            msg = "取不到运行环境（Activity），无法发起认证"
            mark("startgate 无 Activity")
            return -1
        }
        attachCtx(act)
        // Set before posting so a second call made before the UI thread runs does not start
        // another startup.
        started = true
        mark("startgate 被调用 uid=" + uid)
        try {
            act.runOnUiThread {
                try {
                    mark("startup 进入主线程")
                    // 关闭认证界面的"切换账号"按钮
                    TapTapCompliance.setShowSwitchAccount(false)
                    // Clears the previous result code so poll does not show a stale code while the
                    // new verification is in progress.
                    code = -1
                    msg = "已发起实名认证，请在弹窗中填写本人真实姓名与身份证号"
                    TapTapCompliance.startup(act, uid)
                    mark("startup 返回")
                } catch (e: Throwable) {
                    // Cleared on failure so the caller can invoke startgate again without calling
                    // retry first.
                    started = false
                    msg = "发起认证失败：" + (e.message ?: e.javaClass.simpleName)
                    mark("startup 异常：" + e.javaClass.name + " " + e.message)
                }
            }
            mark("startup 已投递到主线程")
            return 0
        } catch (e: Throwable) {
            started = false
            msg = "无法切到主线程：" + (e.message ?: e.javaClass.simpleName)
            mark("startup 投递失败：" + e)
            return -1
        }
    }

    // ── 强制更新检测 ────────────────────────────────────
    // 在主线程调用 TapTapUpdate.checkForceUpdate()；需要强更时由 SDK 弹窗拦路。
    // SDK 未就绪时先补初始化，就绪后在 onInitSuccess 里补跑。

    fun checkupdate(): Int {
        val act = activityOrNull()
        if (act == null) {
            mark("强制更新检查：取不到 Activity")
            return -1
        }
        if (sdkReady) {
            doCheckUpdate(act)
            return 0
        }
        pendingCheck = true
        mark("强制更新检查：SDK 未就绪，先补初始化")
        sdkinit()
        return 1
    }

    internal fun doCheckUpdate(act: Activity) {
        // Cleared before posting, so even a failed post is not retried automatically.
        pendingCheck = false
        try {
            act.runOnUiThread {
                try {
                    mark("强制更新检查：调用 checkForceUpdate")
                    TapTapUpdate.checkForceUpdate()
                    mark("强制更新检查：已发起（需要强更时由 SDK 弹窗拦路）")
                } catch (e: Throwable) {
                    mark("强制更新检查异常：" + e.javaClass.name + " " + e.message)
                }
            }
        } catch (e: Throwable) {
            mark("强制更新检查投递失败：" + e.message)
        }
    }

    // "state|code|initerr|msg|ready(1是/0否)"
    fun poll(): String {
        return state.toString() + "|" + code + "|" + initerr + "|" + msg + "|" +
            (if (sdkReady) "1" else "0")
    }

    /**
     * Returns -1 when the SDK call throws, for example before the SDK is initialized.
     */
    fun remain(): Int {
        var r = -1
        try {
            r = TapTapCompliance.getRemainingTime()
        } catch (e: Throwable) {
        }
        return r
    }

    /**
     * Clears the guard and the last code so the next startgate starts verification again. It does
     * not change state or touch the SDK.
     */
    fun retry() {
        started = false
        code = -1
        msg = "正在重试……"
        mark("retry")
    }

    /**
     * Returns the in-memory buffer before any Context exists. After that, it returns at most the
     * last 900 characters of the log file: a 2,000-character log returns characters 1,100 to the
     * end.
     */
    fun logtail(): String {
        try {
            val c = appCtx
            if (c == null) return pending.toString()
            val f = logFile(c)
            if (!f.exists()) return "（暂无日志）"
            val t = f.readText()
            return if (t.length > 900) t.substring(t.length - 900) else t
        } catch (e: Throwable) {
            return "（读取日志失败：" + e.message + "）"
        }
    }

    /**
     * Instance entry point for the companion's mark, so callers holding only the bridge can write
     * to the same log.
     */
    fun markd(s: String) {
        mark(s)
    }

    // 从系统 logcat 抓 Tap 相关日志行（保留末尾 1600 字符）
    fun logcat(): String {
        return try {
            val p = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "brief", "-t", "800"))
            val txt = p.getInputStream().bufferedReader().readText()
            p.destroy()
            var s = txt.split("\n")
                .filter { ln -> ln.contains("Tap", true) || ln.contains("compliance", true) }
                .joinToString("\n")
            if (s.length > 1600) s = s.substring(s.length - 1600)
            if (s.isBlank()) "（logcat 未返回 Tap 相关行）" else s
        } catch (e: Throwable) {
            "（读取 logcat 失败：" + e.message + "）"
        }
    }

    // 0 不予放行 / 1 可玩
    //
    // 先看 access token 判登录：未登录一律不放行；已登录时剩余可玩时长 > 0 才放行。
    fun playable(): Int {
        // Stays 0 if any SDK call throws, so an error always counts as not playable.
        var result = 0
        try {
            val token = TapTapCompliance.getCurrentAccessToken()   // 未登录一律 null
            if (token == null || token.isEmpty()) {
                mark("状态判定：未登录，不予放行")
                return 0
            }
            val remain = TapTapCompliance.getRemainingTime()
            mark("状态判定：已登录，剩余可玩 " + remain)
            result = if (remain > 0) 1 else 0
        } catch (e: Throwable) {
            mark("状态判定异常：" + e.message)
        }
        return result
    }


    // 返回：状态 | 年龄分级 | 剩余时长 | 最近回调码
    // —— 自检用，并写进日志 ——
    // 同样先看 access token 判登录。
    fun diag(): String {
        var phase = "未知"
        try {
            val token = TapTapCompliance.getCurrentAccessToken()
            phase = if (token == null || token.isEmpty()) "未登录" else "已登录"
        } catch (e: Throwable) {
        }
        var ageRange = -1
        var remain = -1
        try { ageRange = TapTapCompliance.getAgeRange() } catch (e: Throwable) {}
        try { remain = TapTapCompliance.getRemainingTime() } catch (e: Throwable) {}
        val s = phase + "｜年龄分级 " + ageRange + "｜剩余 " + remain + "｜回调码 " + code
        mark("状态自检：" + s)
        return s
    }

    // 把存档路径解析成真实 File：绝对路径直接用；相对路径拼到应用私有 files 目录
    private fun fileOf(path: String): File? {
        if (path.startsWith("/")) return File(path)
        val act = activityOrNull() ?: return null
        val base = act.filesDir ?: return null
        return File(base, path)
    }

    /**
     * Keeps the returned archive's ids so csuuid can return the uuid of a newly created archive
     * for later updates.
     */
    private fun csDone(a: ArchiveData, label: String) {
        csUuid = a.uuid
        csFileId = a.fileId
        csPhase = "ok"; csCode = 0; csMsg = label
        mark(label + "：" + a.name + " / " + a.uuid)
    }

    /**
     * Handles every cloud request error the same way: the SDK code goes to csCode and the message
     * is prefixed for display.
     */
    private fun csFail(eCode: Int, emsg: String) {
        csPhase = "err"; csCode = eCode; csMsg = "云端操作失败（" + eCode + "）：" + emsg
        mark("云存档请求失败：" + eCode + " " + emsg)
    }

    // 云存档调用统一投递到主线程 + 捕获异常
    private fun csRun(what: String, body: () -> Unit): Int {
        val act = activityOrNull()
        if (act == null) {
            csPhase = "err"; csCode = -1; csMsg = "取不到运行环境（Activity），" + what + "无法进行"
            mark("云存档无 Activity：" + what); return -1
        }
        try {
            act.runOnUiThread {
                try { body() } catch (e: Throwable) {
                    csPhase = "err"; csMsg = what + "异常：" + (e.message ?: e.javaClass.simpleName)
                    mark("云存档" + what + "异常：" + e)
                }
            }
            return 0
        } catch (e: Throwable) {
            csPhase = "err"; csMsg = what + "异常：" + (e.message ?: e.javaClass.simpleName)
            mark("云存档" + what + "异常：" + e)
            return -1
        }
    }

    // 注册 CloudSave 状态回调（首次调用时）
    fun csinit(): Int {
        csEverRequested = true
        if (csInited) return 0
        // SDK 未就绪时挂起，等 onInitSuccess 后自动补跑本函数（csEverRequested 已记下）
        if (!sdkReady) {
            mark("云存档初始化挂起：等待 TapSDK 就绪")
            return 0
        }
        csInited = true
        return csRun("注册回调") {
            try {
                TapTapCloudSave.registerCloudSaveCallback(object : TapCloudSaveCallback {
                    // Every result code is copied to csCode. Only 300001 and 300002 store an init
                    // error that makes csBlocked refuse later operations.
                    override fun onResult(resultCode: Int) {
                        csCode = resultCode
                        when (resultCode) {
                            300001 -> {
                                // 300001：未登录 TapTap 账号
                                csInitCode = resultCode
                                csInitMsg = "云端操作需要先登录 TapTap 账号（" + resultCode + "）"
                                csPhase = "err"; csMsg = csInitMsg
                            }
                            300002 -> {
                                // 300002：云存档初始化失败
                                csInitCode = resultCode
                                csInitMsg = "云存档初始化失败（300002）：请确认已在 TapTap 开发者中心开启「云存档服务」，开启后点「重试连接」"
                                csPhase = "err"; csMsg = csInitMsg
                                // 300002 时重新初始化 SDK
                                // reinit clears csInited and restarts SDK init. With
                                // csEverRequested cleared, onInitSuccess does not register the
                                // callback again: that waits for csretry().
                                csEverRequested = false
                                try { reinit() } catch (r: Throwable) {}
                            }
                            else -> {
                                // Any other code clears the stored init error. If csretry set
                                // csRetrying, the phase becomes ok so the retry shows as finished.
                                csInitCode = 0; csInitMsg = ""
                                if (csRetrying) {
                                    csRetrying = false
                                    csPhase = "ok"; csCode = 0; csMsg = "云存档已就绪"
                                }
                            }
                        }
                        mark("云存档状态回调：" + resultCode)
                    }
                })
                mark("云存档回调注册完成")
            } catch (e: Throwable) {
                csInited = false   // 失败就别永久标记已注册；下次再尝试
                mark("云存档回调注册失败：" + e.message)
            }
        }
    }

    // 登录状态："0|"=未登录 / "1|昵称"=已登录；同步读当前 TapTap 账号
    fun lgstate(): String {
        return try {
            val acc = TapTapLogin.getCurrentTapAccount()
            if (acc != null) "1|" + (acc.name ?: "") else "0|"
        } catch (e: Throwable) {
            "0|"
        }
    }

    // 云存档操作前先判登录，未登录写 csMsg 让界面提示（300001）
    private fun csNeedLogin(what: String): Int {
        // Any exception while reading the account counts as not logged in.
        val logged = try { TapTapLogin.getCurrentTapAccount() != null } catch (e: Throwable) { false }
        if (!logged) {
            csPhase = "err"; csCode = 300001
            csMsg = "云存档需要先登录 TapTap 账号（300001）：请点下方「登录 TapTap」完成登录，再试一次。"
            mark("云存档" + what + "被拦下：未登录 TapTap 账号")
            return -1
        }
        return 0
    }

    // 用 TapTapLogin.loginWithScopes 登录 TapTap 账号（云存档需要），结果写进 csPhase/csCode/csMsg。
    fun lglogin(): Int {
        val act = activityOrNull()
        if (act == null) {
            csPhase = "err"; csCode = -1; csMsg = "取不到运行环境，无法登录 TapTap"
            mark("取不到运行环境，无法登录 TapTap"); return -1
        }
        // Clears the retry marker so that a later status callback does not replace the login
        // result with the ready message.
        csRetrying = false
        csPhase = "busy"; csCode = 0; csMsg = "正在登录 TapTap……"
        mark("TapTap 登录：发起")
        act.runOnUiThread {
            try {
                TapTapLogin.loginWithScopes(act,
                    arrayOf("public_profile"),
                    object : TapTapCallback<TapTapAccount> {
                        override fun onSuccess(result: TapTapAccount) {
                            csPhase = "ok"; csCode = 0
                            val nick = result.name ?: "玩家"
                            csMsg = "已登录 TapTap：" + nick + "｜云存档可用了"
                            mark("TapTap 登录成功：" + (result.name ?: ""))
                        }
                        override fun onCancel() {
                            csPhase = "err"; csCode = -2; csMsg = "已取消 TapTap 登录"
                            mark(csMsg)
                        }
                        override fun onFail(error: TapTapException) {
                            csPhase = "err"; csCode = -1
                            csMsg = "TapTap 登录失败：" + (error.message ?: error.toString())
                            mark(csMsg)
                        }
                    })
            } catch (e: Throwable) {
                csPhase = "err"; csCode = -1
                csMsg = "登录调用异常：" + (e.message ?: e.javaClass.simpleName)
                mark(csMsg)
            }
        }
        return 0
    }

    // 云存档初始化报过错（csInitCode≠0）时拦下操作，沿用初始化时的错误信息
    private fun csBlocked(what: String): Int {
        val c = csInitCode
        if (c == 0) return 0
        csPhase = "err"; csCode = c; csMsg = csInitMsg
        mark("云存档" + what + "被拦下：" + csMsg)
        return -1
    }

    /**
     * reinit clears sdkReady and csInited, so the csinit call here normally only records the
     * request. Registration then happens in onInitSuccess, and the first normal status code with
     * csRetrying set reports the connection as ready.
     */
    fun csretry(): Int {
        csInitCode = 0; csInitMsg = ""
        // 标记"正在重试"——状态回调正常时据此报告就绪
        csRetrying = true
        csPhase = "busy"; csCode = 0; csMsg = "正在重新连接云存档……"
        mark("云存档重试：重新初始化 SDK")
        // 重跑 sdkinit 重新拉起 SDK；云存档回调在 SDK 就绪后补注册
        try {
            reinit()
            csInited = false   // 强制重新注册回调
            csinit()
            return 0
        } catch (e: Throwable) {
            csRetrying = false
            csPhase = "err"; csCode = -1; csMsg = "重新初始化失败：" + (e.message ?: e.javaClass.simpleName)
            mark(csMsg)
            return -1
        }
    }

    /**
     * Example while listing: "busy|0|<message>". The message is the last field, after the second
     * '|'.
     */
    fun csstate(): String {
        return csPhase + "|" + csCode + "|" + csMsg
    }

    fun cslist(): String {
        return csList
    }

    fun csuuid(): String {
        return csUuid
    }

    /**
     * csBlocked is checked before csNeedLogin, so a stored init error takes priority over the
     * login prompt. csList is replaced only on success, so after an error the previous list
     * remains.
     */
    fun csliststart(): Int {
        if (csBlocked("读取列表") != 0) return -1
        if (csNeedLogin("读取列表") != 0) return -1
        csPhase = "busy"; csCode = 0; csMsg = "正在读取云端存档"
        return csRun("读取列表") {
            TapTapCloudSave.getArchiveList(object : TapCloudSaveRequestCallback {
                override fun onArchiveListResult(archiveList: List<ArchiveData>) {
                    val sb = StringBuilder()
                    // Each archive becomes one tab-separated line ending in a newline; an empty
                    // list gives an empty string.
                    for (a in archiveList) {
                        sb.append(a.uuid).append('\t')
                            .append(a.fileId).append('\t')
                            .append(a.name).append('\t')
                            .append(a.summary).append('\t')
                            .append(a.playtime).append('\t')
                            .append(a.saveSize).append('\t')
                            .append(a.modifiedTime).append('\n')
                    }
                    csList = sb.toString()
                    csPhase = "ok"
                    csMsg = "云端共 " + archiveList.size + " 个存档"
                    mark("云存档列表：共 " + archiveList.size + " 个")
                }

                override fun onArchiveCreated(archive: ArchiveData) {}
                override fun onArchiveUpdated(archive: ArchiveData) {}
                override fun onArchiveDeleted(archive: ArchiveData) {}
                override fun onArchiveDataResult(archiveData: ByteArray) {}
                override fun onArchiveCoverResult(coverData: ByteArray) {}
                override fun onRequestError(errorCode: Int, errorMessage: String) {
                    csFail(errorCode, errorMessage)
                }
            })
        }
    }

    // 创建（uuid 为空）或更新（传入 uuid）云端存档
    fun csupload(uuid: String, name: String, summary: String, extra: String, playtime: Int, dataPath: String, coverPath: String): Int {
        if (csBlocked("上传") != 0) return -1
        if (csNeedLogin("上传") != 0) return -1
        val df = fileOf(dataPath)
        if (df == null || !df.exists()) {
            csPhase = "err"; csCode = -1
            csMsg = "本机存档文件不存在，无法上传"
            mark("云存档上传：本机文件不存在 " + dataPath); return -1
        }
        // An empty cover path is passed through as empty. A relative cover path that cannot be
        // resolved also becomes empty instead of failing the upload.
        val cp = if (coverPath.isEmpty()) "" else (fileOf(coverPath)?.absolutePath ?: "")
        csPhase = "busy"; csCode = 0; csMsg = "正在上传存档"
        mark("云存档上传：" + (if (uuid.isEmpty()) "创建" else "更新") + " name=" + name)
        return csRun("上传存档") {
            val meta = ArchiveMetadata.Builder()
                .setName(name).setSummary(summary).setExtra(extra).setPlaytime(playtime).build()
            val cb: TapCloudSaveRequestCallback = object : TapCloudSaveRequestCallback {
                override fun onArchiveCreated(archive: ArchiveData) { csDone(archive, "已上传到云") }
                override fun onArchiveUpdated(archive: ArchiveData) { csDone(archive, "云端存档已更新") }
                override fun onRequestError(errorCode: Int, errorMessage: String) { csFail(errorCode, errorMessage) }
                override fun onArchiveListResult(archiveList: List<ArchiveData>) {}
                override fun onArchiveDeleted(archive: ArchiveData) {}
                override fun onArchiveDataResult(archiveData: ByteArray) {}
                override fun onArchiveCoverResult(coverData: ByteArray) {}
            }
            if (uuid.isEmpty()) {
                TapTapCloudSave.createArchive(meta, df.absolutePath, cp, cb)
            } else {
                TapTapCloudSave.updateArchive(uuid, meta, df.absolutePath, cp, cb)
            }
        }
    }

    // 下载指定存档到 outPath
    fun csdownload(uuid: String, fileId: String, outPath: String): Int {
        if (csBlocked("下载") != 0) return -1
        if (csNeedLogin("下载") != 0) return -1
        csPhase = "busy"; csCode = 0; csMsg = "正在下载云端存档"
        return csRun("下载存档") {
            TapTapCloudSave.getArchiveData(uuid, fileId, object : TapCloudSaveRequestCallback {
                override fun onArchiveDataResult(archiveData: ByteArray) {
                    try {
                        val of = fileOf(outPath)
                        of?.writeBytes(archiveData)
                        csPhase = "ok"; csCode = 0
                        csMsg = "已下载 " + archiveData.size + " 字节"
                        mark("云存档下载完成：" + archiveData.size + " 字节 → " + outPath)
                    } catch (e: Throwable) {
                        csPhase = "err"; csMsg = "写入本机失败：" + (e.message ?: e.javaClass.simpleName)
                        mark("云存档写盘失败：" + e)
                    }
                }
                override fun onRequestError(errorCode: Int, errorMessage: String) { csFail(errorCode, errorMessage) }
                override fun onArchiveCoverResult(coverData: ByteArray) {}
                override fun onArchiveCreated(archive: ArchiveData) {}
                override fun onArchiveUpdated(archive: ArchiveData) {}
                override fun onArchiveDeleted(archive: ArchiveData) {}
                override fun onArchiveListResult(archiveList: List<ArchiveData>) {}
            })
        }
    }

    // 删除云端存档
    fun csdelete(uuid: String): Int {
        if (csBlocked("删除") != 0) return -1
        if (csNeedLogin("删除") != 0) return -1
        csPhase = "busy"; csCode = 0; csMsg = "正在删除云端存档"
        return csRun("删除存档") {
            TapTapCloudSave.deleteArchive(uuid, object : TapCloudSaveRequestCallback {
                override fun onArchiveDeleted(archive: ArchiveData) {
                    csPhase = "ok"; csCode = 0; csMsg = "云端存档已删除"
                    mark("云存档已删除：" + archive.uuid)
                }
                override fun onRequestError(errorCode: Int, errorMessage: String) { csFail(errorCode, errorMessage) }
                override fun onArchiveCreated(archive: ArchiveData) {}
                override fun onArchiveUpdated(archive: ArchiveData) {}
                override fun onArchiveDataResult(archiveData: ByteArray) {}
                override fun onArchiveCoverResult(coverData: ByteArray) {}
                override fun onArchiveListResult(archiveList: List<ArchiveData>) {}
            })
        }
    }

    /**
     * Only code 500 changes state, to 2. Every other code updates only msg and code, so state
     * keeps its init value. A null extra is logged as "null".
     */
    override fun onComplianceResult(code: Int, extra: Map<String, Any>?) {
        this.code = code
        val more = extra.toString()
        if (code == 500) {   // 500：认证通过
            state = 2
            msg = "认证通过，可正常游戏"
        } else if (code == 1100) {   // 1100：未达到可玩年龄
            msg = "你未达到本应用设定的可玩年龄"
        } else if (code == 1200) {   // 1200：数据请求失败（应用信息错误或网络异常）
            msg = "数据请求失败：应用信息错误或网络异常（请检查网络后重试）"
        } else if (code == 9002) {   // 9002：实名认证窗口被关闭，未完成认证
            msg = "实名认证未完成（窗口被关闭），无法进入游戏"
        } else if (code == 1000) {   // 1000：登录无效
            msg = "防沉迷认证凭证无效，请重新登录认证"
        } else if (code == 1001) {   // 1001：切换账号
            msg = "你选择了切换账号，请重新认证"
        } else {
            msg = "认证回调：" + code
        }
        mark("合规回调 code=" + code + " extra=" + more)
    }

    /**
     * Holds the process-wide logger, crash hook and Activity lookup, so they work before any
     * bridge instance finishes init.
     */
    companion object {
        const val CLIENT_ID = "YOUR_CLIENT_ID"
        const val CLIENT_TOKEN = "YOUR_CLIENT_TOKEN"

        private const val TAG = "ZiliTap"

        // 取当前 Activity：
        // 1) 通过 Godot.getInstance(应用 Context) 取，若本身不是 Activity 再试它的 getActivity()
        // 2) 否则从 ActivityThread 的 mActivities 列表里抽出 Activity
        @JvmStatic
        fun activityOrNull(): Activity? {
            // 1) 取到应用 Context → Godot.getInstance(ctx)
            try {
                // First strategy: get the Application by reflection, then ask Godot for its
                // instance. That instance is used directly if it is an Activity, otherwise through
                // its getActivity method.
                val app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null) as? Application
                if (app != null) {
                    val god = Class.forName("org.godotengine.godot.Godot").let {
                        it.getMethod("getInstance", Context::class.java).invoke(null, app)
                    }
                    if (god is Activity) return god
                    if (god != null) {
                        // 尝试 Godot.getActivity()
                        try {
                            val a = god.javaClass.getMethod("getActivity").invoke(god)
                            if (a is Activity) return a
                        } catch (e: Throwable) {
                            Log.w(TAG, "getActivity() 反射失败: " + e.message)
                        }
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "通过 Godot 取 Activity 失败: " + e.message)
            }
            // 2) 兜底：扫 ActivityThread.mActivities
            try {
                // Fallback: reads ActivityThread's internal activity records and returns the first
                // record, in the map's iteration order, that holds an Activity. It is not
                // necessarily the one in the foreground.
                val aThread = Class.forName("android.app.ActivityThread")
                val currentThread = aThread.getMethod("currentActivityThread").invoke(null)
                val f = currentThread?.javaClass?.getDeclaredField("mActivities")
                f?.setAccessible(true)
                // Returns null when the records field cannot be read, without trying further.
                val raw = f?.get(currentThread) ?: return null
                if (raw is Map<*, *>) {
                    for (rec in raw.values) {
                        if (rec == null) continue
                        val af = rec.javaClass.getDeclaredField("activity")
                        af.setAccessible(true)
                        val a = af.get(rec)
                        if (a is Activity) return a
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "mActivities 兜底失败: " + e.message)
            }
            return null
        }

        // 最近一次完成初始化并注册合规回调的实例
        @JvmStatic
        var holder: TapBridge? = null

        // —— 落盘日志：写到 外部files 目录/tapbridge.log ——
        private val lock = Any()
        /**
         * Holds log lines written before any Context is attached; attachCtx flushes it once and
         * clears it.
         */
        private val pending = StringBuilder()
        @Volatile
        private var appCtx: Context? = null
        @Volatile
        private var crashHooked = false

        /**
         * Writes each message to logcat and then adds an "HH:mm:ss  text" line, for example
         * "14:03:09  retry". The lock keeps file appends and buffer writes from interleaving, and
         * file errors are silently dropped.
         */
        @JvmStatic
        fun mark(s: String) {
            Log.i(TAG, s)
            val line = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()) + "  " + s + "\n"
            synchronized(lock) {
                val c = appCtx
                if (c != null) {
                    try { logFile(c).appendText(line) } catch (e: Throwable) {}
                } else {
                    pending.append(line)
                }
            }
        }

        /**
         * Uses the app's external files directory, or the internal files directory when external
         * storage is unavailable.
         */
        private fun logFile(c: Context): File {
            val d = c.getExternalFilesDir(null) ?: c.filesDir
            return File(d, "tapbridge.log")
        }

        // 首次拿到 Context 时把之前暂存的日志写盘
        private fun attachCtx(c: Context) {
            // The first Context wins and later calls return immediately. Only the application
            // context is kept, so no Activity is retained.
            if (appCtx != null) return
            appCtx = c.applicationContext
            synchronized(lock) {
                if (pending.length > 0) {
                    try { logFile(appCtx!!).appendText(pending.toString()) } catch (e: Throwable) {}
                    pending.setLength(0)
                }
            }
        }

        // 安装全局未捕获异常处理：把闪退前的异常与堆栈前 6 行落盘，再交给原处理器
        private fun hookCrash(ctx: Context) {
            // Installs the handler at most once per process. The handler logs the crash and then
            // passes it to the previous handler, so normal crash handling still happens.
            if (crashHooked) return
            crashHooked = true
            try {
                val prev = Thread.getDefaultUncaughtExceptionHandler()
                Thread.setDefaultUncaughtExceptionHandler { t, e ->
                    mark("FATAL 线程=" + t.name + " " + e.javaClass.name + ": " + e.message)
                    try {
                        // Logs only the top six stack frames, keeping the crash record short in
                        // the log file.
                        for (el in e.stackTrace.take(6)) mark("    at " + el)
                    } catch (x: Throwable) {}
                    prev?.uncaughtException(t, e)
                }
                mark("崩溃监听已装")
            } catch (e: Throwable) {
                mark("崩溃监听安装失败: " + e.message)
            }
        }
    }
}

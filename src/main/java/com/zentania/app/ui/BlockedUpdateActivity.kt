/*
 * Shows a blocking screen while the server's version policy forbids this build, and guides the
 * user through downloading, verifying and installing a qualifying release. The activity registers
 * as an UpdateManager listener in onCreate and redraws through render whenever the block state
 * changes, finishing its task once the block lifts. Download state arrives from a progress flow,
 * collected between onStart and onStop and drawn by applyProgress, which can also pass a verified
 * package to offerInstall. A coroutine re-checks the policy every 30 seconds until destroy, and
 * the companion's static handlers are the entry points for button clicks.
 */
package com.zentania.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.zentania.app.R
import com.zentania.app.data.SecureStore
import com.zentania.app.update.UpdateManager
import com.zentania.app.update.UpdateProgressText
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BlockedUpdateActivity : AppCompatActivity(), UpdateManager.Listener {
    private lateinit var title: TextView
    private lateinit var msg: TextView
    private lateinit var ver: TextView
    private lateinit var btnUpdate: Button
    private lateinit var btnRetry: Button
    private lateinit var progress: ProgressBar
    private lateinit var progressText: TextView
    /**
     * Release the screen is currently blocked on, set by render; applyProgress drops progress
     * events for any other release code.
     */
    private var target: UpdateManager.Release? = null

    private var progressJob: Job? = null
    private var retryJob: Job? = null

    /**
     * Cancels any earlier loop first so only one retry loop runs; the first re-check comes after
     * RETRY_MS rather than at once, since onResume already checks immediately.
     */
    private fun scheduleAutoRetry() {
        retryJob?.cancel()
        retryJob = lifecycleScope.launch {
            // isActive ends the loop when retryJob is cancelled in onDestroy or the lifecycle
            // scope closes.
            while (isActive) {
                delay(RETRY_MS)
                // 定期重新检查版本策略
                UpdateManager.checkVersionAsync(this@BlockedUpdateActivity)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_block)
        title = findViewById(R.id.blockTitle)
        msg = findViewById(R.id.blockMsg)
        ver = findViewById(R.id.blockVer)
        progress = findViewById(R.id.blockProgress)
        progressText = findViewById(R.id.blockProgressText)
        btnUpdate = findViewById(R.id.btnUpdate)
        btnRetry = findViewById(R.id.btnRetry)
        ver.text = "当前版本 1.0.0-beta.9（10）"

        // 非 owner 时清理待安装的测试版
        if (!SecureStore.get(this).isOwner()) {
            SecureStore.get(this).clearPendingBeta()
            UpdateManager.clearPendingInstall(this)
        }

        // The listener is added before the first render so a block-state change reported
        // afterwards reaches this screen; render falls back to UpdateManager.isBlocked when
        // lastPolicy is still null.
        UpdateManager.addListener(this)
        render(UpdateManager.lastPolicy)
        scheduleAutoRetry()

        // Back sends the user to the home screen instead of finishing, so this screen cannot be
        // dismissed with back.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                startActivity(
                    Intent(Intent.ACTION_MAIN).apply {
                        addCategory(Intent.CATEGORY_HOME)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    },
                )
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Re-checks on every return to the foreground, then restores the install state of any
        // package already downloaded.
        UpdateManager.checkVersionAsync(this)
        UpdateManager.pendingInstall?.let { p ->
            when {
                // A package on disk that was never handed to the installer, with no download
                // running, is offered straight away.
                p.apk.exists() && !UpdateManager.isDownloading() && !p.handedOff -> offerInstall()
                // Once the package was handed off, only an install button is re-armed, so the
                // installer is not relaunched on every resume.
                p.apk.exists() && p.handedOff -> {
                    btnUpdate.text = "安装 ${p.release.version}"
                    btnUpdate.isEnabled = true
                    btnUpdate.setOnClickListener(BlockedActionListener(this, 1))
                }
            }
        }
    }

    private fun render(policy: UpdateManager.VersionPolicy?) {
        // The policy's own flag wins; without a policy the stored block state decides, and if
        // neither says blocked the else branch finishes the task.
        val blocked = policy?.myBlocked ?: UpdateManager.isBlocked(this)
        val satisfying = policy?.satisfying
        when {
            blocked && satisfying != null -> {
                title.text = "需要升级到新版本"
                // policy!! holds here because satisfying is non-null only when policy is non-null.
                msg.text = "服务器要求最低版本 ${policy!!.minCode}，当前 10。\n" +
                    "新版本 ${satisfying.version}（${satisfying.code}）已发布，请下载安装后继续使用。" +
                    if (!satisfying.notes.isBlank()) "\n\n更新说明：${satisfying.notes}" else ""
                btnUpdate.visibility = View.VISIBLE
                btnRetry.visibility = View.GONE
                target = satisfying
                // 已有同版本且可安装的安装包：直接安装；否则显示下载按钮
                val pi = UpdateManager.pendingInstall
                // A package counts as ready only if its file still exists, its release code equals
                // the qualifying one, e.g. both 12, and installGateReason returns null; otherwise
                // the download button is shown.
                if (pi != null && pi.apk.exists() && pi.release.code == satisfying.code &&
                    UpdateManager.installGateReason(this, pi.release) == null
                ) {
                    btnUpdate.text = "安装 ${satisfying.version}"
                    btnUpdate.setOnClickListener(BlockedActionListener(this, 3))
                } else {
                    btnUpdate.text = "立即更新到 ${satisfying.version}"
                    btnUpdate.isEnabled = true
                    btnUpdate.setOnClickListener(BlockedPayloadListener(this, satisfying, 0))
                    // 同步显示当前下载进度
                    applyProgress(UpdateManager.progress.value)
                }
            }
            // Blocked with no qualifying release yet: only the retry button is shown, and the
            // auto-retry loop keeps checking.
            blocked -> {
                // 服务器已提高最低版本，但合格的新版本尚未发布
                title.text = "服务器要求升级"
                msg.text = "服务器已将最低版本提升到 ${policy?.minCode ?: "?"}，当前 10。\n" +
                    "合格的新版本尚未发布，请稍后重试。\n页面将自动重新检查。"
                btnUpdate.visibility = View.GONE
                btnRetry.visibility = View.VISIBLE
                btnRetry.setOnClickListener(BlockedActionListener(this, 2))
            }
            else -> finishAndRemoveTask()
        }
    }

    override fun onBlockStateChanged(blocked: Boolean, policy: UpdateManager.VersionPolicy?) {
        // Leaving the block removes the whole task rather than returning to whatever lies beneath
        // this screen.
        if (!blocked) finishAndRemoveTask() else render(policy)
    }

    private fun startDownload(r: UpdateManager.Release) {
        val pi = UpdateManager.pendingInstall
        // A file for the same release code is reused rather than downloaded again; e.g. requesting
        // code 12 while a code-12 package exists goes straight to offerInstall.
        if (pi != null && pi.apk.exists() && pi.release.code == r.code) {
            offerInstall()
            return
        }
        UpdateManager.startDownload(this, r)
        // Draws the current state at once instead of waiting for the collector started in onStart
        // to deliver it.
        applyProgress(UpdateManager.progress.value)
    }

    override fun onStart() {
        super.onStart()
        // Cancels the previous collector so a start after a stop never leaves two collectors
        // updating the views.
        progressJob?.cancel()
        progressJob = lifecycleScope.launch {
            UpdateManager.progress.collect { applyProgress(it) }
        }
    }

    override fun onStop() {
        // Progress is not drawn while stopped; the next onStart launches a new collector.
        progressJob?.cancel()
        progressJob = null
        super.onStop()
    }

    /**
     * Called from the collector and directly from render and startDownload, so it must accept any
     * state at any time.
     */
    fun applyProgress(p: UpdateManager.UpdateProgress) {
        // Activity 已 finishing/destroyed 时不再操作 View
        if (isFinishing || isDestroyed) return
        // 只处理与当前拦截目标版本相关的进度事件（或 Idle）
        val curCode = target?.code
        val evCode = when (p) {
            is UpdateManager.UpdateProgress.Downloading -> p.release.code
            is UpdateManager.UpdateProgress.Verifying -> p.release.code
            is UpdateManager.UpdateProgress.Ready -> p.release.code
            is UpdateManager.UpdateProgress.Failed -> p.release.code
            UpdateManager.UpdateProgress.Idle -> null
        }
        // With target code 12, a Downloading event for code 11 is dropped; Idle, or a null target,
        // always passes.
        if (evCode != null && curCode != null && evCode != curCode) return

        when (p) {
            is UpdateManager.UpdateProgress.Downloading -> {
                // A null percent switches the bar to indeterminate and the button to the plain
                // downloading label.
                val pct = UpdateProgressText.percent(p.downloaded, p.total)
                progress.visibility = View.VISIBLE
                progress.isIndeterminate = pct == null
                if (pct != null) progress.progress = pct
                progressText.visibility = View.VISIBLE
                progressText.text = listOf(
                    UpdateProgressText.percentLine(p.downloaded, p.total),
                    UpdateProgressText.bytesLine(p.downloaded, p.total),
                ).filter { it.isNotEmpty() }.joinToString(" · ")
                btnUpdate.visibility = View.VISIBLE
                // The button stays disabled through download and verification so a second download
                // cannot be started.
                btnUpdate.isEnabled = false
                btnUpdate.text = pct?.let { "下载中 $it%" } ?: "下载中…"
            }
            is UpdateManager.UpdateProgress.Verifying -> {
                progress.visibility = View.VISIBLE
                progress.isIndeterminate = true
                progressText.visibility = View.VISIBLE
                progressText.text = UpdateProgressText.statusLine(p)
                btnUpdate.visibility = View.VISIBLE
                btnUpdate.isEnabled = false
                btnUpdate.text = "正在校验…"
            }
            is UpdateManager.UpdateProgress.Ready -> {
                progress.isIndeterminate = false
                progress.progress = 100
                progressText.visibility = View.VISIBLE
                progressText.text = "下载完成，安装包校验通过"
                // Without a pending install the screen shows only the completion text.
                val pendingInstall = UpdateManager.pendingInstall ?: return
                when {
                    pendingInstall.handedOff -> Unit
                    // Auto-install only for the exact file just verified and only while resumed,
                    // so the installer is not launched with the screen in the background;
                    // otherwise the user gets a button.
                    pendingInstall.apk == p.apk && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) -> offerInstall()
                    !pendingInstall.handedOff -> {
                        btnUpdate.visibility = View.VISIBLE
                        btnUpdate.text = "安装 ${pendingInstall.release.version}"
                        btnUpdate.isEnabled = true
                        btnUpdate.setOnClickListener(BlockedActionListener(this, 4))
                    }
                }
            }
            is UpdateManager.UpdateProgress.Failed -> {
                // 若已有同版本的安装包，不要覆盖成失败提示
                val pi = UpdateManager.pendingInstall
                // A failure for a release whose package already exists on disk is ignored so the
                // working install button is not replaced by a retry prompt.
                if (pi != null && pi.apk.exists() && pi.release.code == p.release.code) return
                progress.visibility = View.GONE
                progressText.visibility = View.GONE
                msg.text = "更新失败：${p.reason}\n请点击「重试」。"
                btnUpdate.visibility = View.VISIBLE
                btnUpdate.text = "重试"
                btnUpdate.isEnabled = true
                // The failed event travels with the button so the retry can take its release from
                // it.
                btnUpdate.setOnClickListener(BlockedPayloadListener(this, p, 1))
            }
            UpdateManager.UpdateProgress.Idle -> {
                // Idle hides the bar but leaves the button and message as render set them.
                progress.visibility = View.GONE
                progressText.visibility = View.GONE
            }
        }
    }

    private fun offerInstall() {
        // Checks run in order: gate reason, missing file, then install permission; the first two
        // drop the pending package and redraw.
        val pendingInstall = UpdateManager.pendingInstall ?: return
        UpdateManager.installGateReason(this, pendingInstall.release)?.let { reason ->
            UpdateManager.clearPendingInstall(this)
            render(UpdateManager.lastPolicy)
            // Set after render, because render rewrites msg and would erase the reason; the reason
            // replaces the whole message.
            msg.text = "$reason\n"
            return
        }
        if (!pendingInstall.apk.exists()) {
            UpdateManager.clearPendingInstall(this)
            render(UpdateManager.lastPolicy)
            return
        }
        // The package is marked handed off before the installer starts, so onResume and the Ready
        // branch do not start it again.
        if (UpdateManager.canInstall(this)) {
            UpdateManager.markHandedOff(pendingInstall)
            UpdateManager.installApk(this, pendingInstall.apk)
            btnUpdate.text = "请完成安装"
            btnUpdate.isEnabled = true
        } else {
            // 按钮直接打开未知来源安装授权设置页
            UpdateManager.markHandedOff(pendingInstall)
            msg.text = "请允许安装未知来源应用后重试"
            btnUpdate.text = "去授权安装"
            btnUpdate.isEnabled = true
            // After returning from the settings, onResume finds the package handed off and shows
            // an install button.
            btnUpdate.setOnClickListener(BlockedActionListener(this, 0))
        }
    }

    override fun onDestroy() {
        // Unregistering here stops UpdateManager from calling back into a destroyed activity.
        UpdateManager.removeListener(this)
        retryJob?.cancel()
        super.onDestroy()
    }

    companion object {
        /** 自动重新检查版本的间隔（30 秒） */
        private const val RETRY_MS = 30_000L

        // Buttons, reached through BlockedActionListener and BlockedPayloadListener.
        @JvmStatic
        fun onUnknownSourcesClick(activity: BlockedUpdateActivity, view: View) = with(activity) {
            startActivity(UpdateManager.unknownSourcesIntent(this))
        }

        @JvmStatic
        fun onResumeInstallClick(activity: BlockedUpdateActivity, view: View) = activity.offerInstall()

        @JvmStatic
        fun onCheckVersionClick(activity: BlockedUpdateActivity, view: View) = with(activity) {
            UpdateManager.checkVersionAsync(this)
        }

        @JvmStatic
        fun onOfferInstallClick(activity: BlockedUpdateActivity, view: View) = activity.offerInstall()

        @JvmStatic
        fun onInstallClick(activity: BlockedUpdateActivity, view: View) = activity.offerInstall()

        @JvmStatic
        fun onDownloadClick(activity: BlockedUpdateActivity, satisfying: UpdateManager.Release, view: View) =
            activity.startDownload(satisfying)

        @JvmStatic
        fun onFailedRetryClick(activity: BlockedUpdateActivity, p: UpdateManager.UpdateProgress, view: View) = with(activity) {
            // Acknowledge and redraw before restarting so the failure text is cleared first; the
            // cast holds because the retry button is only set up with a Failed event.
            UpdateManager.acknowledgeProgress(); render(UpdateManager.lastPolicy)
            startDownload((p as UpdateManager.UpdateProgress.Failed).release)
        }

        private fun isInForeground(context: Context): Boolean {
            // A non-activity context, such as the application, counts as not in the foreground, so
            // show from it does nothing unless force is set.
            val activity = context as? AppCompatActivity ?: return false
            if (activity.isFinishing || activity.isDestroyed) return false
            return activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }

        /** 仅前台弹出；force 为 true 时总是弹出 */
        fun show(context: Context, reason: String, force: Boolean = false) {
            // By default the screen opens only over a resumed activity; force bypasses the check.
            if (!force && !isInForeground(context)) return
            val intent = Intent(context, BlockedUpdateActivity::class.java).apply {
                putExtra("reason", reason)
                // NEW_TASK allows starting from a non-activity context; CLEAR_TOP clears
                // activities above an existing instance instead of stacking another.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            context.startActivity(intent)
        }
    }
}

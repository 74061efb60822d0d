/*
 * Abstract base for launching an activity: subclasses build an Intent from untyped input and parse
 * its result code and returned Intent.
 */
package app.contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

abstract class ActivityContract {
    abstract fun createIntent(context: Context, input: Any?): Intent

    /**
     * Defaults to null, meaning no synchronous result is offered.
     */
    open fun getSynchronousResult(context: Context, input: Any?): ActivityResultContract.SynchronousResult<Any?>? = null

    abstract fun parseResult(resultCode: Int, intent: Intent?): Any?
}

package app.contract

import E0.f

import android.content.Context
import android.content.Intent

abstract class ActivityContract {
    abstract fun createIntent(context: Context, input: Any?): Intent

    /**
     * Defaults to null; only subclasses that override it return a value.
     */
    open fun getSynchronousResult(context: Context, input: Any?): f? = null

    abstract fun parseResult(resultCode: Int, intent: Intent?): Any?
}

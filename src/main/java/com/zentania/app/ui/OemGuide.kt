/*
 * Value holder pairing a title and manual path with an optional Intent.
 */
package com.zentania.app.ui

import android.content.Intent

data class OemGuide(val title: String, val manualPath: String, val intent: Intent?)

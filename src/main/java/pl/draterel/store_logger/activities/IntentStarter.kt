/*
 * Lets code outside ReportActivity launch an intent through its startActivity.
 */
package pl.draterel.store_logger.activities

import android.content.Intent

fun ReportActivity.startIntent(intent: Intent){
    startActivity(intent)
}

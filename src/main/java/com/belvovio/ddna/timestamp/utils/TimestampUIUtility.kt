/*
 * Maps timestamp format codes to localized descriptions and builds the spinner adapters for
 * choosing a format or a provider. Both adapters use the same right-aligned closed-item layout and
 * the same blue dropdown layout.
 */
package com.belvovio.ddna.timestamp.utils

import android.content.Context
import android.widget.ArrayAdapter

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.timestamp.R

object TimestampUIUtility {
    @JvmStatic
    fun getTimestampFormatDescription(context: Context, format: String): String = when (format) {
        "M7M" -> context.getString(R.string.timestamp_format_m7m)
        "TSD" -> context.getString(R.string.timestamp_format_tsd)
        "TSR" -> context.getString(R.string.timestamp_format_tsr)
        "TST" -> context.getString(R.string.timestamp_format_tst)
        else -> context.getString(R.string.timestamp_format_none)
    }

    @JvmStatic
    fun createTimestampFormatsAdapter(context: Context): ArrayAdapter<CharSequence> {
        // The rows come from the string array resource, so the spinner shows whatever entries that
        // array holds.
        val adapter = ArrayAdapter.createFromResource(context, R.array.timestamp_formats, R.layout.spinner_list_item_right_blue)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_blue)
        return adapter
    }

    @JvmStatic
    fun createTimestampProvidersAdapter(
        context: Context,
        providers: List<TimestampProviderModel>
    ): ArrayAdapter<TimestampProviderModel> {
        // ArrayAdapter shows each provider by its toString(), so that method sets the text of each
        // row.
        val adapter = ArrayAdapter<TimestampProviderModel>(context, R.layout.spinner_list_item_right_blue)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_blue)
        // An empty list gives an adapter with no rows.
        adapter.addAll(providers)
        return adapter
    }
}

/*
 * Shows the details of one recorded API call on a debug screen. onCreate reads an ApiInfo from the
 * "apiInfo" argument into apiInfo, the only shared state. onViewCreated then wires the title bar's
 * back button to navigate up and runs bindAll, which fills the base info, request, response and
 * header sections. Request and response bodies go through formatJson before display. Each section
 * gets a long-click listener that copies the text its views currently show to the clipboard, logs
 * it and shows a toast.
 */
package com.melvetor.bg.debug.request

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import app.toast.ToastUtil
import com.melvetor.bg.base.util.PasteboardUtils
import com.melvetor.bg.R
import com.melvetor.bg.mbasic.logger.Log
import com.melvetor.bg.uicontroller.fragment.BaseFragment
import com.melvetor.bg.uikit.widget.PTitleBar
import java.text.SimpleDateFormat

class ApiDetailFragment : BaseFragment() {
    private var apiInfo: ApiInfo? = null

    // Pretty-prints JSON text: line breaks and tab indentation around brackets and after commas
    private fun formatJson(text: String?): String {
        // A missing body shows as an empty object rather than an empty view.
        if (text == null) return "{}"

        val json = StringBuilder()
        var indentString = ""

        // Works one character at a time with no notion of quoted strings, so a brace, bracket or
        // comma inside a string value is also broken onto new lines. For example {"a":1,"b":[2]}
        // becomes "\n{\n\t\"a\":1,\n\t\"b\":\n\t[\n\t\t2\n\t]\n}", including the leading newline.
        for (i in text.indices) {
            val letter = text[i]
            when (letter) {
                '{', '[' -> {
                    json.append("\n$indentString$letter\n")
                    indentString += "\t"
                    json.append(indentString)
                }

                '}', ']' -> {
                    // Drops one tab. If a closing bracket has no matching opener, the indent is
                    // already empty and stays empty instead of failing.
                    indentString = indentString.replaceFirst("\t".toRegex(), "")
                    json.append("\n$indentString$letter")
                }

                ',' -> json.append("$letter\n$indentString")

                else -> json.append(letter)
            }
        }

        return json.toString()
    }

    /**
     * When apiInfo is null the text views keep their layout defaults, but the copy listener is
     * still attached.
     */
    private fun bindBaseInfo() {
        apiInfo?.let {
            requireView().findViewById<TextView>(R.id.tvApiPath).text = getString(R.string.debug_api_path, it.path)
            requireView().findViewById<TextView>(R.id.tvHost).text = getString(R.string.debug_api_host, it.host)
            requireView().findViewById<TextView>(R.id.tvMethod).text = getString(R.string.debug_api_method, it.method)
            requireView().findViewById<TextView>(R.id.tvType).text =
                getString(R.string.debug_api_type, getTypeLabel(it))
            // Unlike the other fields, this label is a literal and is not taken from a string
            // resource.
            requireView().findViewById<TextView>(R.id.tvCostDetail).text = "costDetail=${it.costDetailString}"
            // SimpleDateFormat reads a Number as epoch milliseconds. "SS" pads milliseconds to at
            // least two digits, so 5 ms prints as "05" and 500 ms as "500".
            requireView().findViewById<TextView>(R.id.tvStartTime).text =
                getString(
                    R.string.debug_api_start,
                    SimpleDateFormat("HH:mm:ss.SS").format(it.startTime)
                )

            // The end time is derived as start plus duration. For example, a start 1250 ms before
            // a whole second with a duration of 1250 gives that whole second with ".00".
            requireView().findViewById<TextView>(R.id.tvEndTime).text =
                getString(
                    R.string.debug_api_end,
                    SimpleDateFormat("HH:mm:ss.SS").format(it.startTime + it.duration)
                )
        }

        // Copies the formatted texts as displayed, resource labels included, not the raw ApiInfo
        // fields. Returning true marks the long click as consumed.
        requireView().findViewById<LinearLayout>(R.id.llBaseInfo).setOnLongClickListener {
            val apiPath = requireView().findViewById<TextView>(R.id.tvApiPath).text.toString()
            val host = requireView().findViewById<TextView>(R.id.tvHost).text.toString()
            val method = requireView().findViewById<TextView>(R.id.tvMethod).text.toString()
            val type = requireView().findViewById<TextView>(R.id.tvType).text.toString()
            val costDetail = requireView().findViewById<TextView>(R.id.tvCostDetail).text.toString()
            val startTime = requireView().findViewById<TextView>(R.id.tvStartTime).text.toString()
            val endTime = requireView().findViewById<TextView>(R.id.tvEndTime).text.toString()
            val baseInfo = "$apiPath\n$host\n$method\n$type\n$costDetail\n$startTime\n$endTime"
            PasteboardUtils.copyText(baseInfo)
            Log.d(TAG, "baseInfo=$baseInfo")
            ToastUtil.showToast(getString(R.string.debug_copy_to_clipboard, getString(R.string.debug_base_info)))
            true
        }
    }


    /**
     * Only type 0 maps to the HTTPS label; every other value, including unexpected ones, gets the
     * second label.
     */
    private fun getTypeLabel(info: ApiInfo): String {
        return if (info.type == 0) {
            getString(R.string.debug_https)
        } else {
            getString(R.string.debug_ant)
        }
    }

    private fun bindHeaders() {
        apiInfo?.let {
            requireView().findViewById<TextView>(R.id.tvHeaders).text =
                it.requestHeaderString
            requireView().findViewById<TextView>(R.id.tvRespHeaders).text =
                it.responseHeaderString
        }

        requireView().findViewById<TextView>(R.id.tvHeaders).setOnLongClickListener {
            PasteboardUtils.copyText(requireView().findViewById<TextView>(R.id.tvHeaders).text.toString())
            Log.d(TAG, "header=${requireView().findViewById<TextView>(R.id.tvHeaders).text}")
            ToastUtil.showToast(
                getString(
                    R.string.debug_copy_to_clipboard,
                    getString(R.string.debug_headers_request)
                )
            )
            true
        }

        requireView().findViewById<TextView>(R.id.tvRespHeaders).setOnLongClickListener {
            PasteboardUtils.copyText(requireView().findViewById<TextView>(R.id.tvRespHeaders).text.toString())
            Log.d(TAG, "header=${requireView().findViewById<TextView>(R.id.tvRespHeaders).text}")
            ToastUtil.showToast(
                getString(
                    R.string.debug_copy_to_clipboard,
                    getString(R.string.debug_headers_response)
                )
            )
            true
        }
    }

    private fun bindRequest() {
        // apiInfo?.request is null when apiInfo is null, so formatJson shows "{}".
        requireView().findViewById<TextView>(R.id.tvReq).text = formatJson(apiInfo?.request)
        requireView().findViewById<TextView>(R.id.tvReq).setOnLongClickListener {
            PasteboardUtils.copyText(requireView().findViewById<TextView>(R.id.tvReq).text.toString())
            Log.d(TAG, "Request=${requireView().findViewById<TextView>(R.id.tvReq).text}")
            ToastUtil.showToast(getString(R.string.debug_copy_to_clipboard, getString(R.string.debug_request)))
            true
        }
    }

    private fun bindResponse() {
        requireView().findViewById<TextView>(R.id.tvResp).text = formatJson(apiInfo?.response)
        requireView().findViewById<TextView>(R.id.tvResp).setOnLongClickListener {
            PasteboardUtils.copyText(requireView().findViewById<TextView>(R.id.tvResp).text.toString())
            Log.d(TAG, "Response=${requireView().findViewById<TextView>(R.id.tvResp).text}")
            ToastUtil.showToast(getString(R.string.debug_copy_to_clipboard, getString(R.string.debug_response)))
            true
        }
    }

    /**
     * Each bind step calls requireView(), so this must run only after the view exists, as it does
     * from onViewCreated.
     */
    private fun bindAll() {
        bindBaseInfo()
        bindRequest()
        bindResponse()
        bindHeaders()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key must match the one the caller used. A missing bundle or key gives null through
        // the nullable cast instead of throwing.
        apiInfo = arguments?.getSerializable("apiInfo") as ApiInfo?
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If getBackView returns null, no back handler is attached.
        requireView().findViewById<PTitleBar>(R.id.titleBar).getBackView()?.setOnClickListener {
            findNavController().navigateUp()
        }
        bindAll()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated layout is stored in rootView as well as returned, with attachToRoot false
        // so the fragment manager attaches it.
        rootView = inflater.inflate(R.layout.debug_fragment_api_detail, container, false)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "ApiDetailFragment"
    }
}

/*
 * Lists the API calls recorded by ApiRecorderApi in a RecyclerView and routes from that list to
 * the other debug screens. onViewCreated fetches the recorded list and builds the adapter. It then
 * wires the clear and back buttons in the title bar, the floating button that opens search, and
 * finally the item-click listener. A tapped item is passed as a Serializable under "apiInfo" to
 * the detail destination.
 */
package com.melvetor.bg.debug.request

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvetor.bg.debug.ApiRecorderApi
import com.melvetor.bg.R
import com.melvetor.bg.mbasic.moduleapi.ModuleApi
import com.melvetor.bg.uicontroller.fragment.BaseFragment
import com.melvetor.bg.uikit.widget.PTitleBar
import u0.ApiPreviewAdapter
import u0.OnItemClickListener

class ApiPreviewFragment : BaseFragment() {

    private lateinit var adapter: ApiPreviewAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupPlaceholder()
        val apiInfos = ModuleApi.getApi(ApiRecorderApi::class.java).apiInfoList as List<ApiInfo>
        adapter = ApiPreviewAdapter(apiInfos)
        requireView().findViewById<RecyclerView>(R.id.rvApiList).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rvApiList).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<PTitleBar>(R.id.titleBar).addTextButton(getString(R.string.debug_clear))?.setOnClickListener {
            ModuleApi.getApi(ApiRecorderApi::class.java).clearApi()
            // After clearing, the list is fetched again rather than emptied locally, and
            // notifyDataSetChanged rebinds every row.
            val other = ModuleApi.getApi(ApiRecorderApi::class.java).apiInfoList as List<ApiInfo>
            adapter.setApiInfos(other)
            adapter.notifyDataSetChanged()
        }
        requireView().findViewById<PTitleBar>(R.id.titleBar).getBackView()?.setOnClickListener {
            // The back button ends the whole hosting activity instead of navigating up.
            activity?.finish()
        }
        requireView().findViewById<ImageView>(R.id.fab).setOnClickListener {
            findNavController().navigate(R.id.action_api_search)
        }
        // This call must come after the adapter is assigned above, because calling it earlier
        // would read the uninitialized lateinit property and throw.
        setupAdapterListener()
    }

    private fun setupPlaceholder() {
    }

    private fun setupAdapterListener() {
        adapter.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, apiInfo: ApiInfo) {
                val bundle = Bundle()
                // The key must match the one ApiDetailFragment reads in onCreate.
                bundle.putSerializable("apiInfo", apiInfo)
                findNavController().navigate(R.id.action_api_detail, bundle)
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.debug_fragment_api_preview, container, false)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

package com.melvetor.bg.debug.request

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvetor.bg.R
import com.melvetor.bg.debug.ApiRecorderApi
import com.melvetor.bg.mbasic.moduleapi.ModuleApi
import com.melvetor.bg.uicontroller.fragment.BaseFragment
import com.melvetor.bg.uikit.widget.SearchView
import u0.ApiPreviewAdapter
import u0.OnItemClickListener

/**
 * Searches the recorded API calls by path (case-insensitive); a hit opens its details, cancel goes
 * back to the list.
 */
class ApiSearchFragment : BaseFragment() {

    private lateinit var adapter: ApiPreviewAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = ApiPreviewAdapter(emptyList())
        requireView().findViewById<RecyclerView>(R.id.rvApiList).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rvApiList).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<SearchView>(R.id.searchView).setSearchListener(object : SearchView.SearchListener {
            override fun onSubmit(keyword: String) {
                search(keyword)
            }

            override fun onKeywordChanged(keyword: String) {
                search(keyword)
            }
        })
        requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            findNavController().navigateUp()
        }
        adapter.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, apiInfo: ApiInfo) {
                val bundle = Bundle()
                bundle.putSerializable("apiInfo", apiInfo)
                findNavController().navigate(R.id.action_api_detail, bundle)
            }
        })
        search("")
    }

    /**
     * An empty keyword shows nothing; the empty page shows when nothing matches.
     */
    private fun search(keyword: String) {
        val apiInfos = ModuleApi.getApi(ApiRecorderApi::class.java).apiInfoList as List<ApiInfo>
        val found = if (keyword.isEmpty()) emptyList() else apiInfos.filter {
            it.path?.contains(keyword, ignoreCase = true) == true
        }
        adapter.setApiInfos(found)
        adapter.notifyDataSetChanged()
        requireView().findViewById<View>(R.id.emptyPage).visibility =
            if (found.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.debug_fragment_api_search, container, false)
        return rootView
    }
}

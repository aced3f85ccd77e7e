/*
 * Displays recorded API calls in a RecyclerView, one row per ApiInfo, and reports row clicks to an
 * optional OnItemClickListener. onCreateViewHolder inflates a row and attaches one click handler.
 * onBindViewHolder fills the row's text fields and stores the current ApiInfo in the row's tag,
 * which that handler reads when clicked. setApiInfos swaps the backing list that getItemCount and
 * binding read from.
 */
package u0

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvetor.bg.base.util.ResourceUtil
import com.melvetor.bg.R
import com.melvetor.bg.debug.request.ApiInfo
import java.text.SimpleDateFormat

class ApiPreviewAdapter(private var apiInfoList: List<ApiInfo>) :
    RecyclerView.Adapter<ApiViewHolder>() {
    private var listener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ApiViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.debug_item_api_preview,
            parent,
            false
        )
        // The bound ApiInfo is stored in the item view's tag by onBindViewHolder
        itemView.setOnClickListener {
            // The tag is read at click time, so a recycled row reports the item it currently
            // shows; with no listener set, the click does nothing.
            listener?.onItemClick(itemView, itemView.tag as ApiInfo)
        }
        return ApiViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ApiViewHolder, position: Int) {
        val apiInfo = apiInfoList[position]
        holder.itemView.tag = apiInfo
        (holder.itemView.findViewById<View>(R.id.apiName) as TextView).text = apiInfo.path
        (holder.itemView.findViewById<View>(R.id.type) as TextView).text = if (apiInfo.type == 0) {
            ResourceUtil.getStringById(R.string.debug_https)
        } else if (apiInfo.type == 1) {
            ResourceUtil.getStringById(R.string.debug_ant)
        } else {
            ResourceUtil.getStringById(R.string.debug_push)
        }
        (holder.itemView.findViewById<View>(R.id.code) as TextView).text = apiInfo.code.toString()
        (holder.itemView.findViewById<View>(R.id.method) as TextView).text = apiInfo.method
        (holder.itemView.findViewById<View>(R.id.duration) as TextView).text =
            ResourceUtil.getFormattedStringById(R.string.debug_duration, apiInfo.duration)
        (holder.itemView.findViewById<View>(R.id.reqTime) as TextView).text = SimpleDateFormat(
            "HH:mm:ss.SS"
        ).format(apiInfo.startTime)
        (holder.itemView.findViewById<View>(R.id.netTime) as TextView).text =
            ResourceUtil.getFormattedStringById(R.string.debug_duration, apiInfo.netCost)
    }

    fun setApiInfos(apiInfoList: List<ApiInfo>) {
        this.apiInfoList = apiInfoList
    }

    fun setListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        return apiInfoList.size
    }

    companion object
}

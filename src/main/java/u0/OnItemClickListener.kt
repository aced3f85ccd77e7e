/*
 * Callback that receives a clicked row's view and the ApiInfo bound to it.
 */
package u0

import android.view.View
import com.melvetor.bg.debug.request.ApiInfo

interface OnItemClickListener {
    fun onItemClick(view: View, apiInfo: ApiInfo)
}

/*
 * Holds one inflated API row; ApiPreviewAdapter reaches its fields through itemView.
 */
package u0

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ApiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

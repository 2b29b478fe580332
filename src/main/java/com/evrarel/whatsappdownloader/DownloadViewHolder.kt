/*
 * A plain RecyclerView holder for both file rows and ad rows.
 */
package com.evrarel.whatsappdownloader

import android.support.v7.widget.RecyclerView
import android.view.View

class DownloadViewHolder(view: View) : RecyclerView.ViewHolder(view)

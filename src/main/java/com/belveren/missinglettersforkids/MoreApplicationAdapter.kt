package com.belveren.missinglettersforkids

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

class MoreApplicationAdapter(
    context: Context,
    private val layoutId: Int,
    private val items: ArrayList<MoreAppImgItem>
) : ArrayAdapter<MoreAppImgItem>(context, layoutId, items) {

    private val resources: Resources = context.resources

    /**
     * Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when a row is
     * first inflated.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: ViewHolder
        if (convertView == null) {
            // context must be an Activity, or this cast throws.
            val inflater = (context as Activity).layoutInflater!!
            convertView = inflater.inflate(layoutId, parent, false)

            holder = ViewHolder()
            holder.textView = convertView!!.findViewById(R.id.MoreAppName)
            holder.imageView = convertView.findViewById(R.id.MoreAppScreen)
            convertView.tag = holder
        } else
            holder = convertView.tag as ViewHolder

        val item = items[position]
        if (holder.textView != null)
            holder.textView!!.text = item.name

        if (item.isLocalImage) {
            val imageName = item.imageName
            // imageName must name a drawable in this package. Otherwise getIdentifier returns 0
            // and getDrawable throws Resources.NotFoundException.
            val resourceId = resources.getIdentifier(imageName, "drawable", context.packageName)
            holder.imageView!!.setImageDrawable(ContextCompat.getDrawable(context, resourceId))
        } else {
            // Here imageName is a path Picasso can load. NO_CACHE skips the memory cache, so each
            // bind loads the image again, and Picasso cancels any earlier request on a recycled
            // ImageView.
            Picasso.get().load(item.imageName).memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(holder.imageView)
        }

        return convertView
    }

    class ViewHolder {
        var textView: TextView? = null
        var imageView: ImageView? = null
    }
}

/*
 * Shows a list of strings as rows built from a view binding. It ticks the row at
 * selectedItemPosition and passes the index of a tapped row to onclick. Row 1 is disabled in three
 * ways: isEnabled returns false for it, its text is drawn in the disabled color, and it gets no
 * click listener.
 */
package com.selvaria.leiatube

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.core.content.ContextCompat
import com.selvaria.leiatube.databinding.ViewholderViewTypeBinding

class ListAdapter(
    context: Context, private var selectedItemPosition: Int, private val items: List<String>,
    private val onclick: (position: Int) -> Unit,
) :ArrayAdapter<String>(context,0,items){

    /**
     * The count comes straight from items, the same list that is passed to the superclass.
     */
    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): String {
        return items[position]
    }

    // The item at position 1 is shown but cannot be selected
    override fun isEnabled(position: Int): Boolean {
        return position != 1
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
       // A new row is inflated on every call and convertView is not reused, so each row starts
       // with its default visibilities and only the conditions below change them.
       val binding =  ViewholderViewTypeBinding.inflate(LayoutInflater.from(parent.context),parent,false)
        // Only the row whose index equals selectedItemPosition shows the tick. For example, with
        // selectedItemPosition 0, only the first row is ticked.
        if (selectedItemPosition == position) binding.tickIv.visibility = View.VISIBLE
        if (position == 1) binding.videoTypeTv.setTextColor(ContextCompat.getColor(context,R.color.disabled))
        // Items at positions 2 and 3 are marked with a dot
        if (position == 2 || position == 3) binding.dotIv.visibility = View.VISIBLE
        binding.videoTypeTv.text = items[position]
        // The listener is set only on enabled rows. Tapping the third row calls onclick(2).
        if (position != 1) binding.root.setOnClickListener {
            onclick(position)
        }
        return binding.root
    }
}

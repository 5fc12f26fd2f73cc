/*
 * Builds one intro slide from a fragment arguments bundle. newInstance packs the title, two
 * optional texts, an image resource and four colours under fixed keys, and onCreateView unpacks
 * them into the inflated layout. Because everything is kept in the arguments rather than in
 * fields, the fragment framework can rebuild the slide after recreation from the same bundle.
 */
package com.garvelin.cast.webvideo.intro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.air.caster.R

/**
 * One intro slide: a title, an image and a text on a background colour. The text is the
 * description, or the trailing text when the description is null; it sits on the second colour.
 */
class IntroSlideFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws when the fragment was created without arguments, so instances must come from
        // newInstance.
        val args = requireArguments()
        val view = inflater.inflate(R.layout.intro_slide, container, false)
        // The colours are colour values passed through as ints, not resource ids.
        view.setBackgroundColor(args.getInt(ARG_BG_COLOR))
        val title = view.findViewById<TextView>(R.id.intro_slide_title)!!
        title.text = args.getString(ARG_TITLE)
        title.setTextColor(args.getInt(ARG_TITLE_COLOR))
        // Unlike the colours, this int is a drawable resource id.
        view.findViewById<ImageView>(R.id.intro_slide_image)!!.setImageResource(args.getInt(ARG_DRAWABLE))
        val description = view.findViewById<TextView>(R.id.intro_slide_description)!!
        // A null description falls back to the extra text; with both null, the text view shows
        // nothing.
        description.text = args.getString(ARG_DESCRIPTION) ?: args.getString(ARG_EXTRA)
        description.setTextColor(args.getInt(ARG_DESC_COLOR))
        description.setBackgroundColor(args.getInt(ARG_COLOR2))
        return view
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_DESCRIPTION = "description"
        private const val ARG_DRAWABLE = "drawable"
        private const val ARG_BG_COLOR = "bg_color"
        private const val ARG_TITLE_COLOR = "title_color"
        private const val ARG_DESC_COLOR = "desc_color"
        private const val ARG_COLOR2 = "color2"
        private const val ARG_EXTRA = "extra"

        /**
         * Only description and extra may be null; the remaining values are stored as given, under
         * the keys onCreateView reads.
         */
        fun newInstance(title: String, description: String?, @DrawableRes drawable: Int, bgColor: Int,
                        titleColor: Int, descColor: Int, color2: Int, extra: String?): Fragment {
            val fragment = IntroSlideFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_DESCRIPTION, description)
                putInt(ARG_DRAWABLE, drawable)
                putInt(ARG_BG_COLOR, bgColor)
                putInt(ARG_TITLE_COLOR, titleColor)
                putInt(ARG_DESC_COLOR, descColor)
                putInt(ARG_COLOR2, color2)
                putString(ARG_EXTRA, extra)
            }
            return fragment
        }
    }
}

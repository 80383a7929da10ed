package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.velmelix.icamera.cameraios.iphonecamera.R

/** The views of fragment_exit that ExitFragment uses, bound by id (fields, as f/F and e/E share getter names). */
class FragmentExitBinding private constructor(val root: View) {
    @JvmField val w: View = root.findViewById(R.id.w)
    @JvmField val z: TextView = root.findViewById(R.id.z)
    @JvmField val p: View = root.findViewById(R.id.p)
    @JvmField val r: View = root.findViewById(R.id.r)
    @JvmField val u: View = root.findViewById(R.id.u)
    @JvmField val t: View = root.findViewById(R.id.t)
    @JvmField val v: View = root.findViewById(R.id.v)
    @JvmField val c: View = root.findViewById(R.id.c)
    @JvmField val d: View = root.findViewById(R.id.d)
    @JvmField val e: View = root.findViewById(R.id.e)
    @JvmField val f: View = root.findViewById(R.id.f)
    @JvmField val s: ImageView = root.findViewById(R.id.s)
    @JvmField val E: ImageView = root.findViewById(R.id.E)
    @JvmField val x: ImageView = root.findViewById(R.id.x)
    @JvmField val h: ImageView = root.findViewById(R.id.h)
    @JvmField val g: ImageView = root.findViewById(R.id.g)
    @JvmField val y: View = root.findViewById(R.id.y)
    @JvmField val o: FrameLayout = root.findViewById(R.id.o)
    @JvmField val F: View = root.findViewById(R.id.F)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentExitBinding {
            val root = inflater.inflate(R.layout.fragment_exit, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentExitBinding(root)
        }
    }
}
